package com.adventnet.la.tray;

import java.util.Properties;

/**
 * An action of the tray launcher. The tray host creates the class named in its settings and calls
 * executeProgram with its own settings as additionalParams.
 */
public interface InvokeClass {

  public void executeProgram(Properties additionalParams, String[] args);
}
