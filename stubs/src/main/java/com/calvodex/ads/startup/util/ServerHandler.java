// Stand-in for the startup framework's ServerHandler (com.calvodex.ads.startup.util): asks the web server whether it answers.
package com.calvodex.ads.startup.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ServerHandler {

    /** True when an HTTP request to the URL gets any answer. */
    public static boolean isServerRunning(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            return connection.getResponseCode() > 0;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
