// Stand-in for the framework's i18n service (com.calvodex.ads.fw.common.i18n.I18N): the resources/MessageResources bundle per locale.
package com.calvodex.ads.fw.common.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

public class I18N {

    private static final I18N INSTANCE = new I18N();

    public static I18N getInstance() {
        return INSTANCE;
    }

    public ADSResourceBundle getBundle(Locale locale) {
        Locale bundleLocale = locale == null || "--".equals(locale.getLanguage()) ? Locale.US : locale;
        return new ADSResourceBundle(ResourceBundle.getBundle("resources/MessageResources", bundleLocale));
    }
}
