/*
 * Serves localized message strings and optional rebranding overrides from one lazily created
 * instance. Each locale's resources/MessageResources bundle is loaded on first request and cached
 * in the shared ResourceBundleMgr, which later calls check before loading again. A lookup tries
 * the exact key, then its lowercase form, then falls back to the key itself. When the
 * Rebranding.txt properties file under the server conf folder loads and is non-empty,
 * getRebrandingString reads it in place of the bundles.
 */
package com.adventnet.la.util;

import com.adventnet.la.i18n.ResourceBundleMgr;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public class ProductBundle {

	private static ProductBundle bundle = null;
	private Hashtable<Object, Object> rebrandingHash = null;

	private static ResourceBundleMgr rbundleMgr = null;

	public String country = "";
	private static final Logger LOGGER = Logger.getLogger(ProductBundle.class.getName());
	/**
	 * Sets the static rbundleMgr that every bundle method uses, so those methods depend on
	 * getInstance having run first; country stays empty when no server locale is set.
	 */
	private ProductBundle() {
		rbundleMgr = ResourceBundleMgr.getInstance();
		if (rbundleMgr.getServerLocale() != null) {
			country = rbundleMgr.getServerLocale().getCountry();
		}
		populateRebrandingHash();
	}

	public static ProductBundle getInstance() {
		if (bundle == null) {
			bundle = new ProductBundle();
		}
		return bundle;
	}

	private synchronized void loadRsBundle(Locale locale) {
		ResourceBundle resBundle = null;
		// The language "--" comes from getServerBundle's placeholder when no server locale exists,
		// and it loads the bundle for the JVM default locale instead of a named one.
		if (locale.getLanguage().equals("--")) {
			resBundle = ResourceBundle.getBundle("resources/MessageResources");
		} else {
			resBundle = ResourceBundle.getBundle("resources/MessageResources",
					locale);
		}
		rbundleMgr.addServerBundle(resBundle, locale);

	}

	public ResourceBundle getBundle() {
		Locale locale = rbundleMgr.getLocale();
		if (!rbundleMgr.isServerKeypresent(locale)) {
			loadRsBundle(locale);
		}
		return rbundleMgr.getServerBundle(locale);
	}

	public ResourceBundle getBundle(Locale locale) {
		if (locale == null) {
			return getBundle();
		}
		if (!rbundleMgr.isServerKeypresent(locale)) {
			loadRsBundle(locale);
		}
		return rbundleMgr.getServerBundle(locale);

	}

	public ResourceBundle getServerBundle() {
		Locale locale = rbundleMgr.getServerLocale();

		if (locale == null) {
			locale = new Locale("--", "--");
		}

		return getBundle(locale);
	}

	public String getString(Locale locale, String key) {
		ResourceBundle resBundle = getBundle(locale);
		return getString(resBundle, key);
	}

	
	

	/**
	 * Never throws for a missing key: for "Save" it tries "Save", then "save", and if both are
	 * absent it returns "Save" unchanged.
	 */
	private String getString(ResourceBundle resBundle, String key) {
		String value = null;
		try {
			try {
				value = resBundle.getString(key);
			} catch (MissingResourceException exp) {
				value = resBundle.getString(key.toLowerCase());
			}
		} catch (MissingResourceException exp) {
			value = key;
		}
		return value;
	}
	public String getString(String key) {
		if (key == null) {
			return null;
		}
		ResourceBundle resBundle = getBundle();
		return getString(resBundle, key);
	}
	
	public void populateRebrandingHash() {
		// Cleared first so that a missing or unreadable file leaves rebranding off rather than
		// keeping an older table.
		rebrandingHash = null;
		String rebrandFile = System.getProperty("server.home") + File.separator + "server" + File.separator + "conf"
				+ File.separator + "Rebranding.txt";
		File file = new File(rebrandFile);
		if(!file.exists()) {
			return;
		}
		FileInputStream fi = null;
		Properties rebrandProp = new Properties();
		try {
			fi = new FileInputStream(new File(rebrandFile));
			rebrandProp.load(fi);
			rebrandingHash = rebrandProp;
		} catch (Exception e) {
			LOGGER.info("Rebranding file does not exists so it takes the data from the Message Resources");
		} finally {
			try { if(fi != null) {fi.close();} } catch(Exception e) { 
				 /*do nothing*/
			};
		}
	}
	
	public Hashtable<Object, Object> getRebrandingHash() {
		return rebrandingHash;
	}

	public String getRebrandingString(String rebrandKey) {
		String result = null;
		// Once a non-empty rebranding table is loaded it is the only source, so a key it lacks
		// yields null instead of the bundle text.
		if (rebrandingHash != null && !rebrandingHash.isEmpty() ) {
			result = (String) rebrandingHash.get(rebrandKey);
		} else {
			result = getString(rebrandKey);
		}
		return result;
	}
	public void refreshString() {
		populateRebrandingHash();
	}
}
