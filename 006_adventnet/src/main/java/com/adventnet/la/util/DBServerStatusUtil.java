/*
 * Reports through the process exit code whether the configured database can be reached. It first
 * reads the active database name from the persistence configuration XML. Only when that name is
 * mssql (any case) does it load the eventlog connection parameters from database_params.conf,
 * decrypt the password and open and close one JDBC connection through the jTDS driver. The exit
 * code is 0 when the database is not MSSQL or the connection opens, and -2 on any failure.
 */
package com.adventnet.la.util;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DBServerStatusUtil {
	/**
	 * Read once when the class loads; getActiveDatabaseName builds its path from this value, not
	 * from a fresh property lookup.
	 */
	private static String serverDir = System.getProperty("server.home");

	public static void main(String args[]) {
		int isRunning = 0;
		try {
			boolean isMssql = getDBStaus(getActiveDatabaseName());
			String dbUser = "";
			String dbPassword = "";
			String dbURL = "";

			if (isMssql) {
				String xmlFilePath = System.getProperty("server.home")
						+ File.separator + "conf" + File.separator
						+ "database_params.conf";
				HashMap dbParams = ResourceCheckerUtil.getConstraints(
						xmlFilePath, "eventlog");
				if (dbParams != null) {
					dbUser = (String) dbParams.get("DBUser");
					dbPassword = (String) dbParams.get("DBPass");
					dbURL = (String) dbParams.get("DBUrl");
					// A missing DBPass becomes an empty password; only a present value is passed
					// through decryption.
					if (dbPassword == null) {
						dbPassword = "";
					} else {
						dbPassword = EnDecryptImplSingleton
								.getDecryptedDBPassword(dbPassword);
					}
				}
				// Registers the jTDS driver before DriverManager looks up the URL; if the class is
				// absent, the outer catch turns this into exit code -2.
				Class.forName("net.sourceforge.jtds.jdbc.Driver");
				Connection conn = null;
				try {
					conn = DriverManager.getConnection(dbURL, dbUser,
							dbPassword);
				} catch (Exception e) {
					// A failed connection maps to -2 without a stack trace, unlike the outer
					// catch.
					isRunning = -2;

				} finally {
					if (conn != null && !conn.isClosed()) {
						conn.close();
					}
				}
			}
		} catch (Exception e) {
			isRunning = -2;
			e.printStackTrace();
		}
		System.exit(isRunning);
	}

	public static String getActiveDatabaseName() throws Exception {
		String config_path = serverDir + File.separator + "conf" + File.separator;
		config_path += "Persistence" + File.separator + "persistence-configurations.xml";

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		// Any external entity the document refers to, such as a DTD, is resolved to localhost.dtd
		// in the working directory, which is created empty first if it does not exist.
		docBuilder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				try {
					new File("localhost.dtd").createNewFile();
					return new InputSource(new FileInputStream("localhost.dtd"));
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		});

		Document doc = docBuilder.parse(new FileInputStream(config_path));
		NodeList configList = doc.getElementsByTagName("configuration");
		String dbName = "";

		// There is no break, so the last configuration named DBName wins; an empty string is
		// returned when none matches.
		for (int i = 0; i < configList.getLength(); i++) {
			Element ele = (Element) configList.item(i);
			if ("DBName".equals(ele.getAttribute("name"))) {
				dbName = ele.getAttribute("value");
			}
		}
		return dbName;
	}

	private static boolean getDBStaus(String dbName) {
		// equalsIgnoreCase returns false for a null name, so a null counts as not MSSQL.
		boolean status = "mssql".equalsIgnoreCase(dbName);

		return status;
	}

}
