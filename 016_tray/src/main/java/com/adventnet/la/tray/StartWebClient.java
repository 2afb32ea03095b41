/*
 * Opens the product's web client in a browser after startup, unless the launch settings or the
 * service mode say not to. executeProgram checks a one-time suppression flag in the client
 * settings file, then checks whether the wrapper reports a running service. It then builds the
 * access URL and runs the configured command with the URL appended. isRunningAsService asks
 * wrapper.exe for its status and reads the query's output.
 */
package com.adventnet.la.tray;

import com.adventnet.la.util.LAClientUtil;
import com.adventnet.la.util.LAInstallUtil;
import com.calvodex.ads.fw.common.security.ProcessBuilderWrapper;
import com.calvodex.ads.fw.productsettings.ConnectionHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StartWebClient implements InvokeClass {

  private static final Logger LOGGER = Logger.getLogger("StartLog");
  
  public void executeProgram(java.util.Properties additionalParams,String[] args) 
  {
	  String productLocation = System.getProperty("server.home");
	  boolean isServiceRunning = isRunningAsService(productLocation == null ? null : productLocation.trim());
	  String command;
	  String confFileName = (String)additionalParams.get("client_startup_settings_filename");
	    if (confFileName != null) {
	      try {
	        Properties props = StartupUtil.getProperties(confFileName);
	        String launchClientStr = props.getProperty("LAUNCH_BROWSER_CLIENT");
	        boolean launchClient = Boolean.parseBoolean(launchClientStr);
	        LOGGER.log(Level.INFO, "LAUNCH_BROWSER_CLIENT = "+launchClient);
	       
	        // A missing or false LAUNCH_BROWSER_CLIENT skips this one launch and resets all three
	        // launch flags to true for the next start.
	        if(launchClient == false){
	        	//reset the browser launch properties
	        	props.setProperty("LAUNCH_BROWSER_CLIENT", "true");
	        	props.setProperty("LAUNCH_TRAY_ICON", "true");
	        	props.setProperty("LAUNCH_SPLASH_SCREEN", "true");
	            StartupUtil.storeProperties(props, confFileName);
	            return;
	          }
	       
	      } catch (Exception ex) {
	        LOGGER.log(Level.INFO, "Caught exception while retrieving client parameter LAUNCH_BROWSER_CLIENT."+ex);
	      }
	    }
	    
		  String launchWebClient = (String)additionalParams.get("launchWebClient");
		  // In service mode the browser opens only when the launchWebClient parameter is "true",
		  // compared without regard to case.
		  if(isServiceRunning && ((launchWebClient == null) || (!launchWebClient.equalsIgnoreCase("true"))))
	       {
	         LOGGER.log(Level.INFO, "Webclient not allowed to start at service mode");
	       }
	       else
	       {
	    	  command = (String) additionalParams.get("command");
		      String webUrl;
		      try
			{
			  webUrl = ConnectionHandler.getAccessURL();
			}
			catch(Exception e) 
			{
				   // If the configured access URL cannot be read, a localhost URL is built from
				   // the protocol and the port file instead.
				   webUrl = LAClientUtil.getWebProtocol()+"://localhost:"+LAInstallUtil.getWebServerPort(additionalParams.getProperty("WebServerPortFileName"));
				   LOGGER.log(Level.INFO, "TRAYICON:::::executeProgram:::::StartWebClient :: Exception while fetching product access url, switching to localhost", e);    
		    }
		    
		    command = command + " "+ webUrl;
		      
		    LOGGER.log(Level.INFO, "TRAYICON:::::executeProgram:::::StartWebClient {0}", command);
		      
		    try
		    {
		    	// Runtime.exec with a single string splits it on whitespace, so the URL becomes
		    	// the command's last argument.
		    	Runtime.getRuntime().exec(command);
		    }
		    catch(Exception e) 
			{
				   LOGGER.log(Level.INFO, "TRAYICON:::::executeProgram:::::StartWebClient Failed", e);    
		    }
	   }
  }
  
  /**
   * Runs "wrapper.exe -q" on the conf path, which is relative and quoted, in homeDir when one is
   * given. It returns true only if an output line contains "Running: Yes". Reaching the end of the
   * output, or any exception, gives false.
   */
  public static boolean isRunningAsService(String homeDir) 
  {
      try
      {
          String line = null;
          Process startUpModequery=null;
          String wrapperConf = ".."+ File.separator +"server"+ File.separator +"conf"+ File.separator +"wrapper.conf";
          if( homeDir == null) {
              startUpModequery = ProcessBuilderWrapper.executeCommand("wrapper.exe", new ArrayList(Arrays.asList(new String[] {"-q" , "\""+wrapperConf+"\""})));
          } else {
            startUpModequery = ProcessBuilderWrapper.executeCommand("wrapper.exe", new ArrayList(Arrays.asList(new String[] {"-q" , "\""+wrapperConf+"\""})) ,null, new File(homeDir));
          }
         
          BufferedReader in = new BufferedReader(new InputStreamReader(startUpModequery.getInputStream()));
          try
          {
              do
              {
                 line = in.readLine();
                 if( line == null)
                 {
                     return false;
                 }
              } while ( !line.contains("Running: Yes"));
              return true;
          }
          finally
          {
              try
              {
                  in.close();
                  startUpModequery.getErrorStream().close();
                  startUpModequery.getOutputStream().close();
              }
              catch (Exception ignored)
              {
              }
              // The query process is destroyed whatever the result, after its streams are closed.
              startUpModequery.destroy();
          }
      }
      catch (Exception e)
      {
          LOGGER.log(Level.INFO, "TRAYICON:::::executeProgram:::::isRunningAsService::", e);
      }
      return false;
  }
}
