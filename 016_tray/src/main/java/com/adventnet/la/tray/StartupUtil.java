/*
 * Reads and writes a startup settings file as java.util.Properties, and places a window in the
 * middle of the screen.
 */
package com.adventnet.la.tray;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Loads and stores the client startup settings file, and centres the splash window.
 */
public class StartupUtil {

  public static Properties getProperties(String fileName) throws IOException {
    Properties props = new Properties();
    // The stream opens before the try, so a missing file throws at once; closing in finally
    // releases the file when load fails on bad input.
    FileInputStream in = new FileInputStream(fileName);
    try {
      props.load(in);
    } finally {
      in.close();
    }
    return props;
  }

  public static void storeProperties(Properties props, String fileName) throws IOException {
    FileOutputStream out = new FileOutputStream(fileName);
    try {
      // With a null comment only the timestamp line that Properties.store always writes heads the
      // file.
      props.store(out, null);
    } finally {
      out.close();
    }
  }

  public static void centerWindow(Window window) {
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension size = window.getSize();
    // Splits the leftover space in half: a 400x300 window on a 1920x1080 screen goes to (760,
    // 390).
    window.setLocation((screen.width - size.width) / 2, (screen.height - size.height) / 2);
  }
}
