// Stand-in for the installer host's message lookup (com.installshield.util.LocalizedStringResolver): a resource bundle key, formatted with its arguments; "" when missing.
package com.installshield.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocalizedStringResolver {

    public static String resolve(String bundle, String key) {
        return resolve(bundle, key, new String[0]);
    }

    public static String resolve(String bundle, String key, String[] args) {
        try {
            return MessageFormat.format(ResourceBundle.getBundle(bundle).getString(key), (Object[]) args);
        } catch (MissingResourceException e) {
            return "";
        }
    }
}
