// Stand-in for the framework's product settings (com.calvodex.ads.fw.productsettings.ConnectionHandler): the URL of the web client.
package com.calvodex.ads.fw.productsettings;

import com.calvodex.ads.startup.util.StartupUtil;

public class ConnectionHandler {

    /** The local web server's URL with the web client's context (system property Context). */
    public static String getAccessURL() throws Exception {
        return StartupUtil.getProductURL(null) + "/" + System.getProperty("Context", "event");
    }
}
