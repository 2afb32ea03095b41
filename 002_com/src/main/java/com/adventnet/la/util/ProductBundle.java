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

/**
 * <code>ProductBundle </code> retrieves the string associated with the given key from the resource bundle
 * of the locale. Bundles are loaded once per locale and kept in the <code>ResourceBundleMgr</code>.
 **/
public class ProductBundle {

	private static ProductBundle bundle = null;
	private Hashtable<Object, Object> rebrandingHash = null;

	private static ResourceBundleMgr rbundleMgr = null;
	public String country = "";
	private static final Logger LOGGER = Logger.getLogger(ProductBundle.class.getName());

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
		if (locale.getLanguage().equals("--")) {
			resBundle = ResourceBundle.getBundle("resources/MessageResources", Locale.US);
		} else {
			resBundle = ResourceBundle.getBundle("resources/MessageResources", locale);
		}

		rbundleMgr.addServerBundle(resBundle, locale);
	}

	public ResourceBundle getBundle() {

		Locale locale = rbundleMgr.getLocale();

		if (!(rbundleMgr.isServerKeypresent(locale))) {
			loadRsBundle(locale);
		}

		return (rbundleMgr.getServerBundle(locale));
	}

	/*
	 * Method takes the locale as the parameter, checks whether the locale is null or not, if not null, then checks whether that
	 * particular locale bundle is already loaded, if not loads and returns the loaded bundle
	 */

	public ResourceBundle getBundle(Locale locale) {
		if (locale == null) {
			return getBundle();
		}

		if (!(rbundleMgr.isServerKeypresent(locale))) {
			loadRsBundle(locale);
		}

		return (rbundleMgr.getServerBundle(locale));

	}

	/*
	 * Returns bundle from server locale.
	 */
	public ResourceBundle getServerBundle() {
		Locale locale = rbundleMgr.getServerLocale();

		if (locale == null) {
			locale = new Locale("--", "--");
		}

		return getBundle(locale);
	}

	/*
	 * Method returns string corresponding to the key in the given locale bundle
	 */
	public String getString(Locale locale, String key) {
		ResourceBundle resBundle = getBundle(locale);
		return getString(resBundle,key);
	}


	private String getString(ResourceBundle resBundle,String key)
	{


		String value = null;
		try {
			try {
				value = resBundle.getString(key);
			} catch(MissingResourceException exp) {
				value = resBundle.getString(key.toLowerCase());
			}
		} catch (MissingResourceException exp) {
			value = key;
		}

		return value;
	}
	/*
	 * Method returns the string corresponding to the key in the locale obtained from rbundleMgr.getLocale().
	 * If key is not found, key itself is returned.
	 */
	public String getString(String key) {

		if (key == null ) return null;

		ResourceBundle resBundle = getBundle();
		return getString(resBundle, key);
	}

	/*
	 * Method to load Rebranding.txt to a Hashtable.
	 */
	public void populateRebrandingHash() {
		this.rebrandingHash = null;
		String rebrandFile = System.getProperty("server.home") + File.separator + "server" + File.separator + "conf" + File.separator + "Rebranding.txt";
		File file = new File(rebrandFile);
		if (file.exists()) {

			// Loading Rebranding.txt to a Hashtable...
			FileInputStream fi = null;
			Properties rebrandProp = new Properties();

			try {
				fi = new FileInputStream(new File(rebrandFile));
				rebrandProp.load(fi);
				this.rebrandingHash = rebrandProp;
			} 
			catch (Exception e) {
				LOGGER.info("Rebranding file does not exists so it takes the data from the Message Resources");
			}
			finally
			{
				try 
				{
					if(fi!=null)
					fi.close();
				} catch (Exception e) 
				{
					//do nothing
				}
			}	
		}
	}

	/*
	 * Method returns the whole string_key value pairs from the Rebranding.txt file.
	 */
	public Hashtable<Object, Object> getRebrandingHash() {
		return this.rebrandingHash;
	}

	/* method which returns the rebranding string */
	public String getRebrandingString(final String rebrandKey) {
		String result = null;
		if (rebrandingHash != null && !rebrandingHash.isEmpty()) {
			result = (String) rebrandingHash.get(rebrandKey);
		} else  {
			// otherwise returning string from Message Resource...
			result = getString(rebrandKey);
		}
		return result;
	}

	/* method which loads the rebrandingHash again */
	public void refreshString() {
		populateRebrandingHash();
	}
}
