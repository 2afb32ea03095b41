package com.adventnet.la.i18n;

import java.util.Locale;

/**
 * The locale of the request the current thread serves; ResourceBundleMgr.getLocale() falls back to
 * the server locale when none is set.
 */
public class LocaleThreadLocal {

	private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<Locale>();

	public static Locale get() {
		return LOCALE.get();
	}

	public static void set(Locale locale) {
		if (locale == null) {
			LOCALE.remove();
		} else {
			LOCALE.set(locale);
		}
	}
}
