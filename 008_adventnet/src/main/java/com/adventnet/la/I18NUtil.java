/*
 * Resolves the user's locale and builds the JavaScript message text for a locale. The text comes
 * from a MessageResources_JS properties file under server.home. It is turned into a parenthesised
 * object literal of escaped key/value pairs and cached in ResourceBundleMgr, so the file is read
 * only when the cache lacks that locale. The session attribute USER_LOCALE takes precedence over
 * the manager's default locale.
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
		
	public static Locale getLocale(HttpServletRequest request){
		// getSession() creates a session if the request has none.
		Locale locale = (Locale)request.getSession().getAttribute("USER_LOCALE");
			if(locale==null)
			return rbundleMgr.getLocale();
		else
			return locale;
	}
	
	public static String getClientlocale() {

		Locale locale = rbundleMgr.getLocale();

		// The file is read only when the manager has no client messages for this locale.
		if(!rbundleMgr.isClientKeypresent(locale)){
		
			loadClientLocale(locale);
		}
		
		return rbundleMgr.getClientMessage(locale);
	}
	
	public static String getClientlocale(Locale locale) {

		if(locale == null){
			return getClientlocale(); // This will be extracted from Static
										// locale
		}

		if (!rbundleMgr.isClientKeypresent(locale)) {

			loadClientLocale(locale);
		}

		return rbundleMgr.getClientMessage(locale);
	}
	
	public static void loadClientLocale(Locale locale){
		String filePath = getRbfilepath(locale.getLanguage(),locale.getCountry());
		
		String localeString = loadLocaleString(filePath);
		
		rbundleMgr.addClientMessage(localeString,locale);
	}
	
	public static String getRbfilepath(String language, String country){
        String FS = File.separator;
        String jsRsrcBasePath = System.getProperty("server.home") + FS + "lib" + FS + "resources" + FS + "jsMessage" + FS + "MessageResources_JS";
        // ("fr","FR") gives MessageResources_JS_fr_FR.properties, and a null or "--" language
        // falls back to en_US. An empty country produces "_fr_.properties".
        if (language != null && !language.equals("--")) {
            jsRsrcBasePath = jsRsrcBasePath + "_" + language+"_"+country+".properties";
        } else {
            jsRsrcBasePath = jsRsrcBasePath + "_en_US.properties";
        }
        return jsRsrcBasePath;
	}

	
	/**
	 * Synchronized on the class, so only one file is read and converted at a time.
	 */
	public static synchronized String loadLocaleString(String path){
		Properties baseProp = loadProps(path);
		return readProperty(baseProp);
		
	}
	
	public static String addEscapeToStr(String text){
		// Backslashes are escaped first so the escapes added next are not doubled; for example a"b
		// becomes a\"b.
		String escpedStr = text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
		return escpedStr;
	}
	
	private static Properties loadProps(String path){
        Properties localProp = new Properties();
        FileInputStream fis = null;
        File file = new File(path);
        // A missing file yields empty Properties, which readProperty turns into "({})".
        if (file.exists()) {
            try {
                fis = new FileInputStream(file);
                localProp.load(fis);
            } catch (Exception iex) {
                iex.printStackTrace();
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        return localProp;
    }
	
	private static String readProperty(Properties baseProp){
		
		Enumeration<?> baseKeys = baseProp.propertyNames();
		StringBuilder buff = new StringBuilder(512);
		// For a=1 and b=x"y this builds ({"a": "1", "b": "x\"y"}). Only values are escaped, and
		// the key order follows propertyNames(), which need not match the file order.
		buff.append("({");
		while (baseKeys.hasMoreElements()) {
			String baseKey = (String) baseKeys.nextElement();
			// escape "\" and """ with the preceding "\".
			String escapedValue = addEscapeToStr(baseProp.getProperty(baseKey));
			buff.append("\""+baseKey+"\": \""+escapedValue+"\"");
			if (baseKeys.hasMoreElements()) {
				buff.append(", ");
			}
		}
		buff.append("})");
		return buff.toString();

	}
}
