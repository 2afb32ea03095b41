// Stand-in for the framework's resource bundle wrapper (com.calvodex.ads.fw.common.i18n.ADSResourceBundle).
package com.calvodex.ads.fw.common.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ADSResourceBundle {

    private final ResourceBundle bundle;

    public ADSResourceBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /** The key's text, or the key itself when the bundle lacks it. */
    public String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
