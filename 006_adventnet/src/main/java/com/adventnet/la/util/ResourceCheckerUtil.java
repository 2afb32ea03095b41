package com.adventnet.la.util;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the connection settings of the database parameters file (conf/database_params.conf).
 */
public class ResourceCheckerUtil {

	/** Host, port and database of a URL such as jdbc:postgresql://host:port/db?props. */
	private static final Pattern URL_PARTS = Pattern.compile("//([^:/;?]+)(?::(\\d+))?(?:/([^?;]*))?");

	/**
	 * Returns DBUrl, DBUser and DBPass (still encrypted) from the file's url, username and password
	 * keys, and DBServer, DBPort and DBName from the url, or null when the file cannot be read.
	 */
	public static HashMap getConstraints(String fileName, String dbName) {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(fileName)) {
			props.load(in);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		HashMap constraints = new HashMap();
		constraints.put("DBUrl", props.getProperty("url"));
		constraints.put("DBUser", props.getProperty("username"));
		constraints.put("DBPass", props.getProperty("password"));
		Matcher url = URL_PARTS.matcher(String.valueOf(props.getProperty("url")));
		if (url.find()) {
			constraints.put("DBServer", url.group(1));
			constraints.put("DBPort", url.group(2));
			constraints.put("DBName", url.group(3));
		}
		return constraints;
	}

	/** One value of getConstraints, or null. */
	public static String getConstraint(String fileName, String dbName, String name) {
		HashMap constraints = getConstraints(fileName, dbName);
		return constraints == null ? null : (String) constraints.get(name);
	}
}
