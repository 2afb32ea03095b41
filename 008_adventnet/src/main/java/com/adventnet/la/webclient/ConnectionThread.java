package com.adventnet.la.webclient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Requests protocol://host:port/path on its own thread, started by the constructor; the caller
 * polls isActionComplete() and then reads whether the server answered with HTTP 200.
 */
public class ConnectionThread extends Thread {

    private static final Logger LOGGER = Logger.getLogger(ConnectionThread.class.getName());

    private final String url;
    private volatile boolean actionComplete = false;
    private volatile boolean serverStatus = false;

    public ConnectionThread(String protocol, String host, int port, String path) {
        super("ConnectionThread");
        url = protocol + "://" + host + ":" + port + path;
        // Daemon, so a stalled request cannot keep the JVM from exiting.
        setDaemon(true);
        start();
    }

    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any other code, for example 404 or 500, leaves the status false.
                serverStatus = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Unable to reach " + url + ": " + e);
        } finally {
            // Set in finally so a failed connection still ends the caller's polling, with the
            // status left false.
            actionComplete = true;
        }
    }

    public boolean isActionComplete() {
        return actionComplete;
    }

    public boolean getServerStatusFromConnectionThread() {
        return serverStatus;
    }
}
