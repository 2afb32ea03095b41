/*
 * Starts the server in-process while an optional splash window shows progress on a separate
 * thread. executeProgram reads the launch settings, starts the splash thread, and then calls
 * Starter.main. The volatile flag isServerAlreadyRunning is the only link between the two threads:
 * it is set once Starter.main returns or throws, and showProgress waits on it before closing the
 * splash. Without a display the window is never created and the splash step is skipped.
 */
package com.adventnet.la.tray;

import com.adventnet.la.util.LAClientUtil;
import com.adventnet.la.util.LAInstallUtil;
import com.adventnet.mfw.Starter;
import com.calvodex.ads.startup.util.PatchHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

public class StartServer implements InvokeClass {
  private JProgressBar progressBar;
  private JWindow jw = null;
  private java.util.Properties msgProps = new java.util.Properties();
  String urlStr = null;
  private String productLabel = "Server";
  /**
   * This is volatile because the server thread or the polling thread writes it while the splash
   * thread reads it in its loops.
   */
  private volatile boolean isServerAlreadyRunning;
  protected static Logger logger = Logger.getLogger("StartLog");
  

  /**
   * If no display is available, jw stays null and headless mode is forced, which is what makes
   * executeProgram skip the splash.
   */
  public StartServer() {
    try {
      jw = new JWindow();
    } catch (Exception e) { //no display available
      System.setProperty("java.awt.headless","true");
      logger.log(Level.INFO, "Cannot start display");
    }
  }

  /**
   * The window is 15 px taller than the image to leave room for the progress bar. This call blocks
   * its thread inside showProgress until the server is running.
   */
  public void showSplashScreen(java.util.Properties additionalParams) {
    jw.getContentPane().setLayout(new BorderLayout());
    JLabel imageLabel = new JLabel();
    ImageIcon splashIcon = new ImageIcon(additionalParams.getProperty("SplashImageFileName"));
    Image spImg = splashIcon.getImage();
    int width = spImg.getWidth(splashIcon.getImageObserver());
    int height = spImg.getHeight(splashIcon.getImageObserver());
    imageLabel.setIcon(splashIcon);
    imageLabel.setSize(width, height);
    progressBar = new JProgressBar();
    progressBar.setStringPainted(true);
    progressBar.setBackground(getColor(additionalParams.getProperty("BackgroundColor")));
    progressBar.setForeground(getColor(additionalParams.getProperty("ForegroundColor")));
    jw.setSize(width, height + 15);
    jw.getContentPane().add(imageLabel, BorderLayout.CENTER);
    jw.getContentPane().add(progressBar, BorderLayout.SOUTH);
    StartupUtil.centerWindow(jw);
    jw.setVisible(true);
        
    int webPort =LAInstallUtil.getWebServerPort(additionalParams.getProperty("WebServerPortFileName")); 
    urlStr = LAClientUtil.getWebProtocol()+"://localhost:"+webPort;
	showProgress(getMessageVector(additionalParams.getProperty("StartupMsgsFileName")));
  }

  /**
   * Colours are given as "R-G-B" decimal triples, for example "255-128-0". A missing value gives
   * white.
   */
  private Color getColor(String colorString) {
    if (colorString == null) {
      return Color.white;
    }
	StringTokenizer rgbTokens = new StringTokenizer(colorString, "-");
	int r = Integer.parseInt(rgbTokens.nextToken());
	int g = Integer.parseInt(rgbTokens.nextToken());
	int b = Integer.parseInt(rgbTokens.nextToken());
	return new Color(r, g, b);
  }

  /**
   * Each message is the text before the first comma of a line. If an error occurs, the messages
   * read so far are returned.
   */
  private ArrayList getMessageVector(String fileName) {
	ArrayList al = new ArrayList();
	try (RandomAccessFile ram = new RandomAccessFile(fileName,"r")) {
		String line = null;
		while ((line = ram.readLine()) != null) {
			// RandomAccessFile.readLine turns each byte into a char, so the bytes are recovered as
			// ISO-8859-1 and decoded again as UTF-8.
			line = new String(line.getBytes("ISO-8859-1"), "UTF-8");
			StringTokenizer str = new StringTokenizer(line, ",");
			if (str.hasMoreTokens()) {
				String msg = str.nextToken();
				al.add(msg);
			}
		}
	}
	catch (Exception e) {
	  System.err.println("Exception while reading Startup messages conf file");
	  e.printStackTrace();
	}
	return al;
  }
  
	/**
	 * The bar moves one percent every 1.5 s up to 89%, which takes at most 135 s, and the text
	 * changes every fifth step because count cycles from 0 to 4. Once the flag is set, percentage
	 * jumps to 90 and the loop ends after that pass. A dot is then added every 1.5 s until the
	 * flag is seen.
	 */
	public void showProgress(ArrayList msgs) {
		Iterator msgIte = msgs.iterator();
		int count = 0;
		int percentage = 0;
		for (; percentage < 90; percentage++) {
			if (isServerAlreadyRunning == true) {
				percentage = 90;
			}
			if (count == 0) {
				if (msgIte.hasNext()) {
					progressBar.setString(msgIte.next() + "");
				}
			}
			progressBar.setValue(percentage);
			try {
				Thread.sleep(1500);
				if (count < 4) {
					count++;
				}
				else {
					count = 0;
				}
			}
			catch (Exception e) {}
		}
		while (!isServerAlreadyRunning) {
			try {
				Thread.sleep(1500);
			}
			catch (Exception e) {}
			progressBar.setString(progressBar.getString() + ".");
		}
		progressBar.setString(productLabel + " Started.");
		progressBar.setValue(100);
		progressBar.setString(productLabel + " Started.");
		jw.setVisible(false);
		// The references are cleared after the window is hidden, so this method can finish only
		// once per instance.
		progressBar = null;
		jw = null;
	}

  /**
   * Polls the URL every 2.5 s on its own thread and writes each result into the shared flag,
   * stopping at the first positive answer.
   */
  private void startIsServerAlreadyRunningCheck(String urlStr) {
    //Start a new thread to check this
    final String urlStrToTest = urlStr;
    Thread serverRunningCheckThread = new Thread("ServerRunningCheckThread") {
      public void run() {
        do {
          try {    //Allow some thinking time
            Thread.sleep(2500);
          } catch (Exception e) {}
          LAClientUtil clientUtil = new LAClientUtil();
          isServerAlreadyRunning = clientUtil.isServerAlreadyRunning(urlStrToTest);
          logger.log(Level.INFO, "Splash Poll"+isServerAlreadyRunning + " "+urlStrToTest);
        }while(isServerAlreadyRunning == false);
      }
    };
    serverRunningCheckThread.start();
  }

  public void executeProgram(final java.util.Properties additionalParams,String[] args) {
    productLabel = (String) additionalParams.get("ProductLabel");
    String argStr = (String)additionalParams.get("ARGS");
    // The whole ARGS string is passed to Starter.main as a single argument.
    String[] params = { argStr };

    additionalParams.getProperty("SplashImageFileName");

    String confFileName = (String) additionalParams.get("client_startup_settings_filename");
    boolean showSplash = true;

    if (confFileName != null) {
      try {
        Properties props = StartupUtil.getProperties(confFileName);
        String launchSplashStr = props.getProperty("LAUNCH_SPLASH_SCREEN");
        // A missing setting parses as false and also suppresses the splash. A false value is reset
        // to true, so the suppression lasts for only one launch.
        showSplash = Boolean.parseBoolean(launchSplashStr);
        logger.log(Level.INFO, "LAUNCH_SPLASH_SCREEN = "+showSplash);
        if(showSplash == false){
           props.setProperty("LAUNCH_SPLASH_SCREEN", "true");
           StartupUtil.storeProperties(props, confFileName);
          }
       
      } catch (Exception ex) {
        logger.log(Level.INFO, "Caught exception while retrieving client parameter LAUNCH_BROWSER_CLIENT."+ex);
      }
    }
    
    try {
      if ((jw != null) && (showSplash) ) {
        logger.log(Level.INFO, "TRAYICON:::::Splash image is available...");
        // The anonymous thread starts itself in its instance initializer, so the splash runs
        // alongside the server startup below.
        new Thread("SplashThread") {
          {
            start();
          }
          public void run() {
            try {
              showSplashScreen(additionalParams);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        };
      }
    } catch (Exception e) {
      logger.log(Level.INFO, "TRAYICON:::::Splash image is not available...");
    }
    try {
        if(!com.calvodex.ads.startup.util.StartupUtil.isHAEnabled()) {
        	PatchHandler.loadStartupPatch();
        }
        logger.log(Level.INFO, "Invoking the main class: " + "com.adventnet.mfw.Starter" + ".main(): : ");

        Starter.main(params);
        // The flag is set both after a normal return and after an exception, so the splash loop
        // always ends once Starter.main finishes.
        isServerAlreadyRunning = true;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      isServerAlreadyRunning = true;
    }
  }
}
