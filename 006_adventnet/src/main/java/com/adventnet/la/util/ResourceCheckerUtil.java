package com.adventnet.la.util;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * Reads the connection settings of the database parameters file (conf/database_params.conf).
 */
public class ResourceCheckerUtil {

	/**
	 * Returns DBUrl, DBUser and DBPass (still encrypted) from the file's url, username and password
	 * keys, or null when the file cannot be read.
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
		return constraints;
	}
}
