// Stand-in for the framework's properties file reader (com.zoho.za.commons.utils.properties.PropertiesHandler).
package com.zoho.za.commons.utils.properties;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesHandler {

    /** The properties of the file; null when it cannot be read. */
    public static Properties getProperties(String path) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
            return properties;
        } catch (IOException e) {
            return null;
        }
    }
}
