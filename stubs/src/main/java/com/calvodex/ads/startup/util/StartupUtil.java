// Stand-in for the startup framework's StartupUtil (com.calvodex.ads.startup.util): the HA flag and the product URL, read from the server home's conf.
package com.calvodex.ads.startup.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StartupUtil {

    private static File conf(String name) {
        return new File(System.getProperty("server.home", "."), "conf" + File.separator + name);
    }

    /** True when conf/system_properties.conf sets HAEnabled=true. */
    public static boolean isHAEnabled() {
        Properties props = new Properties();
        File file = conf("system_properties.conf");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return Boolean.parseBoolean(props.getProperty("HAEnabled", "false").trim());
    }

    /** The local URL of the web server of conf/server.xml: its https Connector if it has one, else its http one. */
    public static String getProductURL(String productName) throws Exception {
        NodeList connectors = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conf("server.xml"))
                .getElementsByTagName("Connector");
        String url = null;
        for (int i = 0; i < connectors.getLength(); i++) {
            Element connector = (Element) connectors.item(i);
            boolean https = "https".equalsIgnoreCase(connector.getAttribute("scheme"));
            if (https || url == null) {
                url = (https ? "https" : "http") + "://localhost:" + connector.getAttribute("port");
            }
            if (https) {
                break;
            }
        }
        if (url == null) {
            throw new IllegalStateException("No Connector in " + conf("server.xml"));
        }
        return url;
    }
}
