/*
 * Provides locale lookup and builds JavaScript message text for the client. Messages are read from
 * a per-locale properties file under server.home. They are turned into a parenthesised object
 * literal of string pairs and cached in ResourceBundleMgr, so each locale's file is read only when
 * the manager has no entry for it yet. getClientlocale checks the cache, loads on a miss through
 * loadClientLocale, and then returns the cached string.
 */
package com.adventnet.la;

import com.adventnet.la.i18n.ResourceBundleMgr;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class I18NUtil {

	private static ResourceBundleMgr rbundleMgr = ResourceBundleMgr.getInstance();


	/**
	 * The USER_LOCALE session attribute wins; otherwise the manager's locale is used.
	 */
	public static Locale getLocale(HttpServletRequest request) {
		Locale locale = (Locale) request.getSession().getAttribute("USER_LOCALE");
		if (locale == null) {
			return rbundleMgr.getLocale();
		}
		return locale;

	}

	public static String getClientlocale() {
		Locale locale = rbundleMgr.getLocale();
	// On a cache miss the file is read and stored before the lookup below, so the lookup returns
	// the freshly added text.
	if(!rbundleMgr.isClientKeypresent(locale)){
			loadClientLocale(locale);
	}
	return rbundleMgr.getClientMessage(locale);
	}

	public static String getClientlocale(Locale locale) {
		if (locale == null) {
			return getClientlocale();
		}
	if(!rbundleMgr.isClientKeypresent(locale)){
			loadClientLocale(locale);
	}
	return rbundleMgr.getClientMessage(locale);
	}

	public static void loadClientLocale(Locale locale){
		String filePath = getRbfilepath(locale.getLanguage(),locale.getCountry());
		String localeString = loadLocaleString(filePath);
		rbundleMgr.addClientMessage(localeString, locale);
	}

	public static String getRbfilepath(String language,String country){
		String FS = File.separator; 
		String jsRsrcBasePath      = System.getProperty("server.home") +FS+"lib"+FS+"resources"+FS+"jsMessage"+FS+"MessageResources_JS";

		// For language fr and country FR this gives MessageResources_JS_fr_FR.properties; with an
		// empty country it gives MessageResources_JS_fr_.properties. A null or "--" language
		// selects MessageResources_JS.properties.
		if((language != null) && !(language.equals("--"))){			
				jsRsrcBasePath += "_"+ language+ "_"+country +".properties";
		} else {
				jsRsrcBasePath += ".properties";	
		}
		return jsRsrcBasePath;
	}

	/**
	 * Synchronized, so only one thread at a time reads and formats a file.
	 */
	public static synchronized String loadLocaleString(String path){						
		
		Properties baseProp = loadProps(path);
		return readProperty(baseProp);

	}
	
	public static String addEscapeToStr(String text){
		String escpedStr = text.replace("\\", "\\\\")
                   				.replace("\"", "\\\"");		
		return escpedStr;
	}
	
	private static Properties loadProps(String path)
	{
		Properties localProp = new Properties();
		FileInputStream fis = null;	
		File file = new File(path);
		// A missing file, or one that fails to load, yields an empty or partly filled Properties
		// object, which formats as "({})".
		if(file.exists()) {			
			try {
				fis = new FileInputStream(file);
				localProp.load(fis);			 
			} catch(Exception iex) {
				iex.printStackTrace();
			} finally {	
				try {
					if(fis!=null)
					fis.close();
				} catch(Exception ioe) {
					ioe.printStackTrace();
				}							 
			}			
		}	
		return localProp;
	}
		
	/**
	 * Keys are written unescaped and values are escaped through addEscapeToStr. Pairs follow the
	 * Properties enumeration order, with no trailing comma after the last pair.
	 */
	private static String readProperty(Properties baseProp){
		
		Enumeration<?> baseKeys = baseProp.propertyNames();
		StringBuilder buff = new StringBuilder(512);					
		buff.append("({");
		
		 while (baseKeys.hasMoreElements()){
			String baseKey = (String)baseKeys.nextElement();
			String escapedValue = addEscapeToStr(baseProp.getProperty(baseKey));
			// A value of a"b is written as "a\"b", so embedded quotes and backslashes keep the
			// string literal intact.
			buff.append("\"" + baseKey + "\": " + "\"" + escapedValue +"\"");
			if (baseKeys.hasMoreElements()) {
				buff.append(", "); 					
			}															
		}
		
		buff.append("})");					
		return buff.toString();
    }	
}
