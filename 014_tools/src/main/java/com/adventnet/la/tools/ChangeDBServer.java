/*
 * Switches the product's backing database among PostgreSQL, MySQL and SQL Server. Connection
 * settings are collected either from a console prompt (update) or from a parameter map
 * (createELAPluginDB), and a JDBC connection is tried. The code then rewrites database_params,
 * customer-config.xml and the per-database file variants, and creates the database. All settings
 * live in public static fields that every method reads, so dbType and the connection fields must
 * be set before isDBServerRunning, updateDBConfigFile or createDB run. Files for an inactive
 * database sit beside the active one with a "_<dbtype>" suffix, and switching exchanges which copy
 * holds the plain name.
 */
package com.adventnet.la.tools;

import com.adventnet.la.util.DBServerStatusUtil;
import com.adventnet.tools.update.installer.JarCompressor;
import com.adventnet.tools.update.installer.JarExtractor;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Keeps all configuration in static state; the instance made in main exists only to reach the
 * private update method.
 */
public class ChangeDBServer {

	/**
	 * Selects the branch taken in URL building, name quoting and file naming. Most code compares
	 * it against "mssql", "mysql" and "postgres" exactly, while getDBParams ignores case.
	 */
	public static String dbType = "mysql";
	public static String dbServerName = "localhost";
	/**
	 * Host argument handed to bcp with -S. For SQL Server, update sets it to the host alone or
	 * host\instance; for example "db01" with instance "SQLEXPRESS" gives "db01\SQLEXPRESS".
	 */
	public static String dbBcpServerName = "localhost";	//to be used in bcp utility
	public static String dbInstanceName = "";
	public static String dbPort = "33335";
	public static String dbName = "eventlog";
	/**
	 * Read together with isMssqlSSO. Both true means connecting with no user name or password.
	 * Windows authentication without SSO adds a Domain entry to the URL and still sends the
	 * credentials.
	 */
	public static boolean isWindowsAuthentication = false;
	public static String domainName = "";
	public static String dbUserName = "root";
	public static String dbPassword = "";
	public static boolean isPlugin = false;
	public static boolean isMssqlSSO = false;
    	
	private static String osName = System.getProperty("os.name");
	/**
	 * Matching "indows" accepts os.name values that begin with "Windows" whatever the case of the
	 * first letter.
	 */
	private static boolean isWindows = osName.contains("indows") ? true : false;
    /**
     * Extension used for every script that is renamed or swapped, so only the current platform's
     * scripts are touched.
     */
    private static String fileExt = osName.contains("indows") ? ".bat" : ".sh";
	/**
	 * Root of every file path built here. If server.home is unset, string concatenation makes
	 * those paths start with "null".
	 */
	public static String serverDir = System.getProperty("server.home");
	/**
	 * "fw" is the default. It selects the firewall file set, the bulk-copy database option, the
	 * ODBC step and a fallback port of 33336 instead of 33335.
	 */
	public static String context = System.getProperty("Context", "fw");
	private static String separator = File.separator;

	static Logger logger = Logger.getLogger(ChangeDBServer.class.getName());

	static {
	    // The static initializer runs before update creates the logs folder. On a fresh install
	    // the handler can therefore fail, and log records then go to the default parent handlers.
	    FileHandler handler = null;
	    try {
		handler = new FileHandler(serverDir + File.separator + "logs"
		    + File.separator + "changedbserver.log", true);
		handler.setFormatter(new SimpleFormatter());
	    } catch (Exception e) {
		e.printStackTrace();
	    }

	    if (handler != null) {
		// Parent handlers are switched off only once the file handler exists, so records are never
		// lost entirely.
		logger.setUseParentHandlers(false);
		logger.addHandler(handler);
	    }
	}

	/**
	 * "--console" runs the text wizard and then exits. No argument, or any other single argument,
	 * opens the graphical wizard. Two or more arguments do nothing.
	 */
	public static void main(String[] args) throws Exception {
	    ChangeDBServer changeserver = new ChangeDBServer();
	    if (args.length == 1) {
		if ("--console".equals(args[0].trim())) {
		    changeserver.update();
		    System.exit(0);
		} else {
		    ChangeDBServerGUI.main(args);
		}
	    } else if (args.length == 0) {
		ChangeDBServerGUI.main(args);
	    }
	}
	/**
	 * Success is detected from the text executeQuery returns: its fixed message "Database
	 * successfully created !!!" contains "success" at index 9, while a failure returns the
	 * driver's exception message. The bulk-copy step then runs only in the fw context.
	 */
	public static String createDB() throws Exception {
	    String dbCreateResult = executeQuery("create database " + quoteDatabaseName(dbName));
	    if ((dbCreateResult.indexOf("success") > 0)
		&& ("fw".equals(context))) {
		enableBulkCopyDBParameter();
	    }
	    return dbCreateResult;
	}

	/**
	 * Wraps the name in the dialect's identifier quotes and doubles any closing quote inside it.
	 * For MySQL, a`b becomes `a``b`. A null name becomes the text "null", and unknown types get
	 * the name back unquoted.
	 */
	private static String quoteDatabaseName(String name) {
	    String value = String.valueOf(name);
	    if ("mssql".equals(dbType)) {
		return "[" + value.replace("]", "]]") + "]";
	    } else if ("mysql".equals(dbType)) {
		return "`" + value.replace("`", "``") + "`";
	    } else if ("postgres".equals(dbType)) {
		return "\"" + value.replace("\"", "\"\"") + "\"";
	    }
	    return value;
	}

	/**
	 * Doubles single quotes so the name stays one string literal. executeQuery reports its own
	 * failures through the returned message, which is ignored here.
	 */
	private static void enableBulkCopyDBParameter() {
	    try {
		String bulkCopyQuery = "EXEC sp_dboption '" + String.valueOf(dbName).replace("'", "''")
		    + "', 'select into/bulkcopy', 'TRUE'";
		executeQuery(bulkCopyQuery);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}

	/**
	 * Connects to the server itself rather than a database (the MySQL and PostgreSQL URLs end at
	 * "/") and runs one update statement. Connection and statement errors are caught and their
	 * message is returned in place of the success text, so callers must inspect the string.
	 */
	private static String executeQuery(String query) throws Exception {
	    String message = "Database successfully created !!!";
	    Connection conn = null;
	    Statement stmt = null;
	    String dbUrl = null;
	    try {
		if ("mssql".equals(dbType)) {
		    dbUrl = "jdbc:jtds:sqlserver://" + dbServerName
			+ ":" + dbPort;
		    // The Domain entry tells the jTDS driver to use Windows authentication. It is left out
		    // for SSO, where the URL alone carries the login.
		    if ((isWindowsAuthentication) && (!isMssqlSSO)) {
			dbUrl = dbUrl + ";Domain=" + domainName;
		    }
		    if (!"".equals(dbInstanceName)) {
			dbUrl = dbUrl + ";" + "instance" + "="
			    + dbInstanceName;
		    }
		    // ssl=request is always appended last, after the optional domain and instance entries.
		    dbUrl = dbUrl + ";ssl=request";
		    // Loading the driver class registers it, so DriverManager can match the URL prefix.
		    Class.forName("net.sourceforge.jtds.jdbc.Driver");
		} else if ("mysql".equals(dbType)) {
		    dbUrl = "jdbc:mysql://" + dbServerName + ":"
			+ dbPort + "/";
		    Class.forName("org.gjt.mm.mysql.Driver");
		} else if ("postgres".equals(dbType)) {
		    dbUrl = "jdbc:postgresql://" + dbServerName + ":"
			+ dbPort + "/";
		    Class.forName("org.postgresql.Driver");
		}
		// Only the SQL Server SSO case connects with the URL alone. Every other case passes the
		// static user name and password.
		if (("mssql".equals(dbType)) && (isWindowsAuthentication)
		    && (isMssqlSSO)) {
		    conn = DriverManager.getConnection(dbUrl);
		} else {
		    conn = DriverManager.getConnection(dbUrl,
			dbUserName,dbPassword);
		}
		stmt = conn.createStatement();
		stmt.executeUpdate(query);
	    } catch (Exception e) {
		message = e.getMessage();
	    } finally {
		if ((conn != null) && (!conn.isClosed())) {
		    stmt.close();
		    conn.close();
		}
	    }
	    return message;
	}

	/**
	 * Returns "yes" when a connection opens, and otherwise a hint chosen from the exception
	 * message. Driver-class loading sits outside the try, so a missing driver is thrown to the
	 * caller rather than returned. Callers compare the result against "yes".
	 */
	public static String isDBServerRunning() throws Exception {
	    String isRunning = "yes";
	    String dbUrl = null;
	    if ("mssql".equals(dbType)) {
		dbUrl = "jdbc:jtds:sqlserver://" + dbServerName
		    + ":" + dbPort;
		if ((isWindowsAuthentication) && (!isMssqlSSO)) {
		    dbUrl = dbUrl + ";Domain=" + domainName;
		}
		if (!"".equals(dbInstanceName)) {
		    dbUrl = dbUrl + ";" + "instance" + "="
			+ dbInstanceName;
		}
		dbUrl = dbUrl + ";ssl=request";
		Class.forName("net.sourceforge.jtds.jdbc.Driver");
	    } else if ("mysql".equals(dbType)) {
		dbUrl = "jdbc:mysql://" + dbServerName + ":" + dbPort
		    + "/";
		Class.forName("org.gjt.mm.mysql.Driver");
	    } else if ("postgres".equals((dbType))) {
		dbUrl = "jdbc:postgresql://" + dbServerName + ":"
		    + dbPort + "/";
		Class.forName("org.postgresql.Driver");
	    }
	    Connection conn = null;
	    try {
		if (("mssql".equals(dbType)) && (isWindowsAuthentication)
		    && (isMssqlSSO)) {
		    conn = DriverManager.getConnection(dbUrl);
		} else {
		    conn = DriverManager.getConnection(dbUrl,
			dbUserName, dbPassword);
		}
	    } catch (Exception e) {
		System.out
		    .println("--------------------------------------------------");
		System.out.println(e.getMessage());
		System.out
		    .println("--------------------------------------------------");

		// Checks run in a fixed order: "refused", then "access denied", "port out of range" and
		// "unknownhost". The first match wins. Only the "refused" check is case-sensitive.
		if (e.getMessage().indexOf("refused") > 0) {
		    if ("mssql".equals(dbType)) {
			isRunning = "Connection refused  exception is thrown by SQL server when it is unable to connect to the server. \n"
			    + "There may be a number of reasons why this could happen:\n"
			    + "\n"
			    + "1)  The server name is misspelled or the port number is incorrect. \n"
			    + "2)  SQL Server is not configured to use TCP/IP. "
			    + "Either enable TCP/IP from SQL Server's Network Utility app. \n"
			    + "3)  There is a firewall blocking port 1433 on "
			    + "the server. To check whether TCP/IP is enabled and \n"
			    + "the port is not blocked you can use \"telnet <server_host> 1433\"\n";
		    } else {
			isRunning = "Please verify the following\n\n1)  Please check the "
			    + dbType
			    + " server is running or not\n2)  The server name is misspelled or the port number is incorrect.\n"
			    + "3)  If the "
			    + dbType
			    + " server is remote machine may be the firewall "
			    + "blocking the port number you have entered\n4)  If none of the root causes matches please contact your system administrator";
		    }
		} else if (e.getMessage().toLowerCase().indexOf("access denied") > 0) {
		    isRunning = "Access denied :-( please check the User name and password";
		} else if (e.getMessage().toLowerCase().indexOf("port out of range") > 0) {
		    isRunning = "Out of range :-( Invalid port number";
		} else if (e.getMessage().toLowerCase().indexOf("unknownhost") > 0) {
		    isRunning = "Unknown Host "+ dbServerName +" : Please check the server name you have entered";
		} else {
		    // Any unrecognised failure passes the driver's message through unchanged.
		    isRunning = e.getMessage();
		}
	    } finally {
		if ((conn != null) && (!conn.isClosed())) {
		    conn.close();
		}
	    }
	    return isRunning;
	}

	/**
	 * Console wizard. It shows the menu, reads the settings for the chosen server into the static
	 * fields, reports whether the server is reachable, rewrites the configuration files and
	 * creates the database. Any exception is printed and logged, and update then returns normally.
	 */
	private void update() {
	    int iteration = 0;
	    try {
		File logFile = new File(serverDir + File.separator + "logs");
		if (!logFile.exists()) {
		    logFile.mkdir();
		}
		logger.info("************************************************************");
		logger.info("\t\t DB Server Setup wizard Error Log");
		logger.info("************************************************************");
		logger.info("");
		BufferedReader in = new BufferedReader(
		    new InputStreamReader(System.in));
		String command = "";
		String authType = "";
		iteration++;
		System.out
		    .println("************************************************************");
		System.out.println("\t\t DB Server Setup wizard");
		System.out
		    .println("************************************************************");
		System.out.println("");
		System.out
		    .println("NOTE: If you are not restoring your data, kindly delete the ES/Data folder.");
		System.out.println("");
		System.out
		    .println("\t 1) Setup POSTGRES Server");
		System.out
		    .println("\t 2) Setup MYSQL Server");
		if (isWindows) {
		    System.out
			.println("\t 3) Setup MSSQL Server");
		    System.out
			.println("\t 4) Quit");
		    System.out
			.print("\t\tGo to [1/2/3/4] : ");
		} else {
		    System.out.println("\t 3) Quit");
		    System.out.print("\t\tGo to [1/2/3] : ");
		}
		// At end of input readLine returns null. That matches no option and so ends the wizard.
		command = in.readLine();
		if (command != null) {
		    command = command.trim();
		}
		// Windows offers 1 to 3 and other systems 1 to 2. The quit number, a blank line or any
		// other answer returns without changing anything.
		if (isWindows) {
		    if (("1".equals(command)) || ("2".equals(command))
			|| ("3".equals(command))) {
		    } else {
			logger.info("Exit [selecting option 4]");
			return;
		    }
		} else if (("1".equals(command)) || ("2".equals(command))) {
		} else {
		    logger.info("Exit [selecting option 3]");
		    return;
		}
		if ("1".equals(command)) {
		    dbType = "postgres";
		} else if ("2".equals(command)) {
		    dbType = "mysql";
		} else {
		    dbType = "mssql";
		}
		System.out.println("");
		// SQL Server setup stops here unless checkBCPFiles returns exactly "BCP OK", which needs
		// bcp.exe and bcp.rll in bin and some output from running bcp.
		if ("mssql".equals(dbType)) {
		    //Check if bcp is present and has correct version
		    String alertMsg = checkBCPFiles();
		    //Abort unless bcp is present and usable
		    if (!"BCP OK".equals(alertMsg)) return;
		    System.out
			.println("\t 1) Windows Authentication");
		    System.out
			.println("\t 2) SQL Server Authentication");
		    System.out
			.print("\t\tGo to [1/2] : ");
		    authType = in.readLine();
		    if (authType != null) {
			authType = authType.trim();
		    }
		    System.out.print("\tHost Name : ");
		    dbServerName = in.readLine();
		    System.out.print("\tInstance Name : ");
		    dbInstanceName = in.readLine();
		    System.out.print("\tPort : ");
		    dbPort = in.readLine();
		    System.out.print("\tDatabase Name : ");
		    dbName = in.readLine();
		    // Only answer 1 turns on Windows authentication and asks for a domain. Any other
		    // answer leaves the flag as it was.
		    if ("1".equals(authType)) {
			isWindowsAuthentication = true;
			System.out
			    .print("\tDomain Name : ");
			domainName = in.readLine();
			domainName = domainName.trim();
		    }
		    System.out.print("\tUser Name : ");
		    dbUserName = in.readLine();
		    System.out.print("\tPassword : ");
		    dbPassword = in.readLine();
		    // Built after the host and instance are read, because bcp expects host\instance rather
		    // than the JDBC instance parameter.
		    dbBcpServerName = "".equals(dbInstanceName) ? dbServerName
			: dbServerName + "\\" + dbInstanceName;
		} else if ("mysql".equals(dbType)) {
		    System.out.println("Configuration of MySql DataBase\n");
		    System.out.print("\tHost Name : ");
		    dbServerName = in.readLine();
		    System.out.print("\tPort : ");
		    dbPort = in.readLine();
		    System.out.print("\tDatabase Name : ");
		    dbName = in.readLine();
		    System.out.print("\tUser Name : ");
		    dbUserName = in.readLine();
		    System.out.print("\tPassword : ");
		    dbPassword = in.readLine();
		}else{
		    System.out.println("Configuration of Postgres DataBase\n");
		    System.out.print("\tHost Name : ");
		    dbServerName = in.readLine();
		    System.out.print("\tPort : ");
		    dbPort = in.readLine();
		    System.out.print("\tDatabase Name : ");
		    dbName = in.readLine();
		    System.out.print("\tUser Name : ");
		    dbUserName = in.readLine();
		    System.out.print("\tPassword : ");
		    dbPassword = in.readLine();
		}
		System.out.println("Going to check & start DB Server ");
		// The result is only printed. The wizard goes on to write configuration and create the
		// database even when the server is unavailable.
		String running = isDBServerRunning();
		System.out.println("Started DB Server ");
		if (!("yes".equals(running))) {
		    System.out.println("");
		    System.out.println("DB Server status : [ Not Available ]");
		} else {
		    System.out.println("");
		    System.out.println("DB Server status : [ Available ]");
		}
		logger.info("Setting up "
		    + dbType.toUpperCase() + " Server");
		// Configuration files are rewritten before the database is created. createDB uses the
		// static fields, not the rewritten files.
		updateDBConfigFile();
		System.out
		    .println("---- Creating Database------");
		System.out.println(ChangeDBServer.createDB());
		System.out
		    .println("----------------------------");
		System.out
		    .println(dbType.toUpperCase()
			+ " Sever configuration added successfully");
		logger.info(dbType.toUpperCase()
		    + " Sever configuration added successfully");
	    } catch (Exception e) {
		e.printStackTrace();
		logger.severe(e.getMessage());
	    }
	}

    /**
     * Loads database_params.conf when serverType is the active database and
     * database_params_<type>.conf otherwise. A missing file throws. A read error is only printed,
     * which returns an empty or partly filled Properties.
     */
    public static Properties database_paramsToFile(String serverType) throws Exception {
	Properties dbParamsProp = new Properties();
	String dbfile = serverDir + separator + "conf" + separator + "database_params";
	String activeDB = DBServerStatusUtil.getActiveDatabaseName();
	if (activeDB.equals(serverType)) {
	    dbfile += ".conf";
	} else {
	    dbfile +=  "_"+serverType+".conf";
	}
	if (!(new File(dbfile)).isFile()) {
	    throw new Exception("database configuration file not found ["
		+ dbfile + "]");
	}
	FileInputStream fi = null;
	try {
	    fi = new FileInputStream(new File(dbfile));
	    dbParamsProp.load(fi);
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    try {
		if (fi != null) {
		    fi.close();
		}
	    } catch (Exception ee) {
		ee.printStackTrace();
	    }
	}
	return dbParamsProp;
    }

    /**
     * Parses HOST, PORT, DATABASE and, for SQL Server, DOMAIN_NAME and INSTANCE out of the stored
     * URL. It adds USER and the decrypted PASSWORD, each empty when its key is absent. A
     * LinkedHashMap keeps that insertion order for display.
     */
    public static HashMap getDBDetails(String serverType) throws Exception
    {
	HashMap<String, String> hash = new LinkedHashMap<String, String>();
	Properties dbParamsProp = database_paramsToFile(serverType);
	String connectionUrl = (String)dbParamsProp.getProperty("url");
	if (("mysql".equals(serverType)) || ("postgres".equals(serverType)))
	{
	    String[] tmp = connectionUrl.split(":");
	    hash.put("HOST", tmp[2].substring(2));
	    tmp = tmp[3].split("/");
	    hash.put("PORT", tmp[0]);
	    String dbname = tmp[1];
	    int ques = dbname.indexOf("?");
	    if (ques > 0)
	    {
		dbname = dbname.substring(0, ques);
	    }
	    hash.put("DATABASE", dbname);
	}
	else if ("mssql".equals(serverType))
	{
	    String[] tmp = connectionUrl.split(":");
	    hash.put("HOST", tmp[3].substring(2));
	    tmp = tmp[4].split(";");
	    hash.put("PORT", tmp[0]);
	    for (int i = 1; i < tmp.length; i++)
	    {
		String[] tmp1 = tmp[i].split("=");
		if ("DatabaseName".equals(tmp1[0]))
		{
		    hash.put("DATABASE", tmp1[1]);
		}
		else if ("Domain".equals(tmp1[0]))
		{
		    hash.put("DOMAIN_NAME", tmp1[1]);
		}
		else if ("instance".equals(tmp1[0]))
		{
		    hash.put("INSTANCE", tmp1[1]);
		}
	    }
	}
	hash.put("USER", !dbParamsProp.containsKey("username") ? "" : dbParamsProp.getProperty("username"));
	hash.put("PASSWORD", !dbParamsProp.containsKey("password") ? "" : CryptoUtil.decrypt(dbParamsProp.getProperty("password"), 2));
	return hash;
    }

    /**
     * Validates the host and port, writes the new connection settings into the database_params
     * file for dbType, updates customer-config.xml, and then renames file sets for the context.
     * activeDB is read once at the start, before any rename, so the old and new names stay
     * consistent throughout.
     */
    public static void updateDBConfigFile() throws Exception {
	String activeDB = DBServerStatusUtil.getActiveDatabaseName();
	logger.info("activeDB Name:::" + activeDB);
	// A blank host is rejected before any file is touched.
	if ((dbServerName == null) || (dbServerName.trim().equals(""))) {
	    throw new Exception("Invalid host name!!!");
	}
	Properties updateDBprams = null;
	int port_number = getPort();
	logger.info("port_number :::" + port_number);
	
	String separator = File.separator;
	String dbfile = serverDir + separator + "conf" + separator +
	"database_params";
	// When switching to another database, the settings go into database_params_<new>.conf. The
	// later rename step moves that file to database_params.conf and parks the old one under its
	// own suffix.
	if (activeDB.equals(dbType)) {
	    dbfile += ".conf";
	} else {
	    dbfile +=  "_"+dbType+".conf";
	}
	if (!(new File(dbfile)).isFile()) {
	    throw new Exception("database configuration file not found [" + dbfile + "]");
	}
	String connection_url = null;
	if ("mysql".equals(dbType)) {
	    // The fw context and other contexts get different MySQL driver options. Each URL ends with
	    // the database name taken from dbName.
	    String extraParams = "?useUnicode=false&characterEncoding=ISO-8859-1&jdbcCompliantTruncation=false&zeroDateTimeBehavior=round";
	    connection_url = "jdbc:mysql://" + dbServerName + ":" + port_number + "/" + dbName;
	    if ("fw".equals(context)) {
		connection_url = connection_url + extraParams;
	    }
	    else {
		connection_url = connection_url + "?useUnicode=false&characterEncoding=ISO-8859-1&zeroDateTimeBehavior=convertToNull";
	    }
	} else if ("postgres".equals(dbType)) {
	    connection_url = "jdbc:postgresql://" + dbServerName + ":" + port_number + "/" + dbName;
	    if ("fw".equals(context)) {
		connection_url = connection_url + "?charSet=UTF-8&stringtype=unspecified";
	    } else {
		
		connection_url = connection_url + "?stringtype=unspecified";
	    }
	} else if ("mssql".equals(dbType)) {
	    // SQL Server gets a complete property set instead of a URL. connection_url stays null, and
	    // handleDatabase_parmFile then uses the property set.
	    updateDBprams = getDBParams(dbType, dbServerName, port_number, dbUserName, dbPassword, dbInstanceName);
	}
	handleDatabase_parmFile(dbfile, connection_url, dbUserName, dbPassword, updateDBprams);
	logger.info("activeDB Name:::" + activeDB + "actual DB type:::" + dbType);
	logger.info("context::" + context);
	updatePersistenceConfFile();
	if (!"fw".equals(context)) {
	    updateEventLogXmlConfFiles(activeDB);
	} else {
	    updateFirewallXmlConfFiles(activeDB);
	    // The ODBC data source for bcp is created only for SQL Server in the fw context.
	    if ("mssql".equals(dbType)) {
		configureODBCForBCP();
	    }
	}
    }

    /**
     * A non-empty property set replaces the whole file, so keys it lacks are dropped. Otherwise
     * the file is edited as text: the first url=, username= and password= lines are replaced and
     * all other lines are kept. The method returns true or throws IOException.
     */
    private static boolean handleDatabase_parmFile(String dbfile, String connection_url, String dbUserName, String dbPassword, Properties parms) throws IOException {
	if ((parms != null) && (!parms.isEmpty())) {
	    writeDBProperties(dbfile, parms);
	} else {
	    FileOutputStream dbOutFile = null;
	    try {
		String dbParams = readPropertyFile(dbfile);
		// ".*" stops at the line end, so only the rest of that one line is replaced.
		dbParams = dbParams.replaceFirst("url=.*", "url=" + connection_url);
		// quoteReplacement keeps any "$" or "\" in the user name or the encrypted password from
		// being read as a group reference.
		dbParams = dbParams.replaceFirst("username=.*", Matcher.quoteReplacement("username=" + dbUserName));
		dbPassword = CryptoUtil.encrypt(dbPassword, 2);
		dbParams = dbParams.replaceFirst("password=.*", Matcher.quoteReplacement("password=" + dbPassword));
		dbOutFile = new FileOutputStream(new File(dbfile));
		dbOutFile.write(dbParams.getBytes());
		dbOutFile.close();
	    } catch (Exception e) {
		System.out.println("Exception while updating database params file " + e);
		e.printStackTrace();
		throw new IOException("Exception while updating database params file", e);
	    } finally {
		if (dbOutFile != null) {
		    dbOutFile.close();
		}
	    }
	}
	return true;
    }

    /**
     * Writes one key=value line per property in the Properties enumeration order, not in the order
     * set. Values are written as-is, without the escaping Properties.store would add.
     */
    private static void writeDBProperties(String file, Properties params) throws IOException {
	OutputStream out = new FileOutputStream(file);
	Enumeration<?> e = params.keys();
	while (e.hasMoreElements()) {
	    String key = (String)e.nextElement();
	    String configLine = key + "=" + params.getProperty(key) + "\n";
	    byte[] buf = configLine.getBytes();
	    out.write(buf);
	}
	out.close();
    }

    private static Properties getDBParams(String dbtype, String dbServerName, int portno, String dbUserName, String dbPassword, String dbInstanceName) {
	String driverName = "";
	String dbAdapter = "";
	String sqlGenerator = "";
	String connectionUrl = "";
	Properties updatedDBConfig = new Properties();
	if ("MSSQL".equalsIgnoreCase(dbtype)) {
	    connectionUrl = "jdbc:jtds:sqlserver://" + dbServerName + ":" + portno;
	    connectionUrl = connectionUrl + ";" + "DatabaseName" + "=" + dbName;
	    if ((isWindowsAuthentication) && (!isMssqlSSO)) {
		connectionUrl = connectionUrl + ";" + "Domain" + "=" + domainName;
	    }
	    if (!"".equals(dbInstanceName)) {
		connectionUrl = connectionUrl + ";" + "instance" + "=" + dbInstanceName;
	    }
	    connectionUrl = connectionUrl + ";" + "ssl=request";

	    driverName = "net.sourceforge.jtds.jdbc.Driver";
	    dbAdapter = "com.adventnet.db.adapter.mssql.MssqlDBAdapter";
	    sqlGenerator = "com.adventnet.db.adapter.mssql.MssqlSQLGenerator";
	    // Credentials are stored unless both Windows authentication and SSO are on, the one case
	    // where the connection carries no login.
	    if ((!isWindowsAuthentication) || (!isMssqlSSO)) {
		try {
		    dbPassword = CryptoUtil.encrypt(dbPassword, 2);
		} catch (Exception e) {
		    logger.log(Level.INFO, "Error occurred while encrypting dbPassword");
		    e.printStackTrace();
		}
		updatedDBConfig.setProperty("password", dbPassword);
		updatedDBConfig.setProperty("username", dbUserName);
	    }
	}
	updatedDBConfig.setProperty("exceptionsorterclassname", "com.adventnet.db.adapter.mssql.MssqlExceptionSorter");

	// Fixed connection-pool bounds of 1 to 20 and read-committed isolation are written for every
	// SQL Server setup.
	updatedDBConfig.setProperty("minsize", "1");
	updatedDBConfig.setProperty("maxsize", "20");
	updatedDBConfig.setProperty("transaction_isolation", "TRANSACTION_READ_COMMITTED");
	updatedDBConfig.setProperty("url", connectionUrl);
	updatedDBConfig.setProperty("drivername", driverName);
	updatedDBConfig.setProperty("dbadapter", dbAdapter);
	updatedDBConfig.setProperty("sqlgenerator", sqlGenerator);
	return updatedDBConfig;
    }

    /**
     * Reads the file line by line while bytes remain and ends every line with "\n", so CRLF files
     * come back with LF endings. If reading fails, the error is printed and null is returned.
     */
    public static String readPropertyFile(String propertyFile)
	throws Exception {
	DataInputStream infile = null;
	String params = null;
	try {
	    infile = new DataInputStream(new BufferedInputStream(
		    new FileInputStream(new File(propertyFile))));
	    StringBuffer paramsBuffer = new StringBuffer();
	    while (infile.available() != 0) {
		paramsBuffer.append(infile.readLine() + "\n");
	    }
	    infile.close();
	    params = paramsBuffer.toString();
	} catch (Exception e) {
	    System.out.println("Exception while reading the propert file " + e);
	    e.printStackTrace();
	} finally {
	    if (infile != null) {
		infile.close();
	    }
	}
	return params;
    }

    /**
     * Doubles each backslash. The loop counter counts the backslashes seen, and index tracks where
     * the next search starts. For "a\b": at i=1 the backslash is found at 1, another is inserted
     * there, and index moves to 3. At i=2 (the inserted one) nothing is found from 3, so the loop
     * stops with "a\\b".
     */
    public String escapeBackslash(String str)
	throws Exception
    {
	StringBuffer s = new StringBuffer(str);
	int index = 0;
	for (int i = 0; i < s.length(); i++)
	{
	    char c = s.charAt(i);
	    if (c != '\\') {
		continue;
	    }
	    index = s.indexOf("\\", index);
	    if (index < 0) {
		break;
	    }
	    s.insert(index, '\\');
	    index += 2;
	}
	return s.toString();
    }

    /**
     * Parses dbPort. If it is not a number (null included), SQL Server falls back to 1433 and the
     * others to 33336 in fw or 33335 elsewhere. For example, "abc" with MySQL in fw gives 33336.
     */
    private static int getPort()
	throws Exception
    {
	int port = "fw".equals(context) ? 33336 : 33335;
	try
	{
	    port = Integer.parseInt(dbPort);
	}
	catch (Exception e)
	{
	    logger.warning(e.getMessage());
	    if ("mssql".equals(dbType))
	    {
		port = 1433;
	    }
	    else
	    {
		port = "fw".equals(context) ? 33336 : 33335;
	    }
	}
	return port;
    }

    /**
     * Sets DBName, StartDBServer and DSAdapter in conf/customer-config.xml, creating the file if
     * absent, and writes the whole document back indented.
     */
    private static void updatePersistenceConfFile()
	throws Exception
    {
	String separator = File.separator;
	String fileName = "customer-config.xml";
	String conf_path = serverDir + separator + "conf" + separator;
	File conf_file = new File(conf_path + fileName);
	DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
	DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	// Any external entity, such as a DTD, resolves to localhost.dtd in the working directory. That
	// file is created if absent and read in place of the declared location.
	docBuilder.setEntityResolver(new EntityResolver()
	{
	    @Override
	    public InputSource resolveEntity(String publicId, String systemId)
	{
	    try
	    {
		new File("localhost.dtd").createNewFile();
		return new InputSource(
			new FileInputStream("localhost.dtd"));
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
	    }
	    return null;
	}
	});
	Document doc = null;
	// A missing file becomes a new extended-configurations root holding all three configuration
	// elements.
	if (!conf_file.exists())
	{
	    logger.log(Level.INFO,
		    "{0} does not exist. Creating customer-config.xml");

	    doc = docBuilder.newDocument();
	    Element extendedConf = doc
		.createElement("extended-configurations");
	    checkAndAddElement(extendedConf, doc, false, false, false);
	    doc.appendChild(extendedConf);
	}
	else
	{
	    doc = docBuilder.parse(new FileInputStream(conf_file));
	    NodeList configList = doc.getElementsByTagName("configuration");
	    boolean hasDBNameUpdated = false;
	    boolean hasStartDBServerUpdated = false;
	    boolean hasDSAdapterUpdated = false;
	    // Existing entries are updated in place, and the flags record which were found so that
	    // checkAndAddElement appends only the missing ones.
	    for (int i = 0; i < configList.getLength(); i++) {
		Element ele = (Element)configList.item(i);
		if ("DBName".equals(ele.getAttribute("name"))) {
		    ele.setAttribute("value", dbType);
		    hasDBNameUpdated = true;continue;
		}if ("StartDBServer".equals(ele.getAttribute("name"))) {
		    if (("mysql".equals(dbType)) || ("postgres".equals(dbType)))	{
			ele.setAttribute("value", "true");
		    } else if ("mssql".equals(dbType)) {
			ele.setAttribute("value", "false");
		    }
		    hasStartDBServerUpdated = true;continue;
		}if ("DSAdapter".equals(ele.getAttribute("name"))) {
		    ele.setAttribute("value", dbType);
		    hasDSAdapterUpdated = true;
		}
	    }
	    Element parrentElement = doc.getDocumentElement();
	    checkAndAddElement(parrentElement, doc, hasDBNameUpdated,
		hasStartDBServerUpdated, hasDSAdapterUpdated);
	}
	// The transformer overwrites conf_file with the modified document.
	doc.setXmlStandalone(true);
	Transformer transformer = TransformerFactory.newInstance()
	    .newTransformer();
	transformer.setOutputProperty("indent", "yes");
	StreamResult result = new StreamResult(conf_file);
	DOMSource source = new DOMSource(doc);
	transformer.transform(source, result);
    }

    /**
     * Appends a configuration element for each flag that is false. StartDBServer is "true" for
     * MySQL or PostgreSQL and "false" for SQL Server, and it gets no value attribute for any other
     * type.
     */
    private static void checkAndAddElement(Element parrentElement, Document doc, boolean hasDBNameUpdated, boolean hasStartDBServerUpdated, boolean hasDSAdapterUpdated)
    {
	if (!hasDBNameUpdated) {
	    Element contentElement = doc.createElement("configuration");
	    contentElement.setAttribute("name", "DBName");
	    contentElement.setAttribute("value", dbType);
	    parrentElement.appendChild(contentElement);
	}
	if (!hasStartDBServerUpdated) {
	    Element contentElement = doc.createElement("configuration");
	    contentElement.setAttribute("name", "StartDBServer");
	    if (("mysql".equals(dbType)) || ("postgres".equals(dbType))) {
		contentElement.setAttribute("value", "true");
	    } else if ("mssql".equals(dbType)) {
		contentElement.setAttribute("value", "false");
	    }
	    parrentElement.appendChild(contentElement);
	}
	if (!hasDSAdapterUpdated) {
	    Element contentElement = doc.createElement("configuration");
	    contentElement.setAttribute("name", "DSAdapter");
	    contentElement.setAttribute("value", dbType);
	    parrentElement.appendChild(contentElement);
	}
    }

    /**
     * For MySQL or PostgreSQL, swaps the bin scripts with their bin/dbscript variants. It then
     * renames the wrapper, database_params and report or search XML files, renames two XML sets
     * inside FirewallService.jar, and sets DBType in system_properties.conf. The first exception
     * is printed and skips the remaining steps.
     */
    private static void updateFirewallXmlConfFiles(String activeDB)
    {
	String newDBServer = dbType;
	String oldDBServer = activeDB;
	String bin_path = serverDir + separator + "bin" + separator;
	String dbs_path = serverDir + separator + "bin" + separator + "dbscript" + separator;
	String home_conf = serverDir + separator + "conf" + separator;
	String server_conf = serverDir + separator + "server" + separator + "conf" + separator;
	String lib_path = serverDir + separator + "lib" + separator;
	String la_path = serverDir + separator + "conf" + separator + "LogAnalyzer" + separator;
	String fa_path = serverDir + separator + "conf" + separator + "FirewallAnalyzer" + separator;
	try
	{
	    if ("mysql".equals(newDBServer))
	    {
		// Switching to MySQL moves the current bin script into dbscript under the postgres suffix
		// and brings in dbscript's mysql copy. The PostgreSQL branch mirrors this.
		renameDiffFolderFiles(bin_path, dbs_path, "setCommonEnv", newDBServer, "postgres", fileExt);
		renameDiffFolderFiles(bin_path, dbs_path, "startDB", newDBServer, "postgres", fileExt);
		renameDiffFolderFiles(bin_path, dbs_path, "stopDB", newDBServer, "postgres", fileExt);
		renameDiffFolderFiles(bin_path, dbs_path, "UpdateManager", newDBServer, "postgres", fileExt);
	    }
	    else if ("postgres".equals(newDBServer))
	    {
		renameDiffFolderFiles(bin_path, dbs_path, "setCommonEnv", newDBServer, "mysql", fileExt);
		renameDiffFolderFiles(bin_path, dbs_path, "startDB", newDBServer, "mysql", fileExt);
		renameDiffFolderFiles(bin_path, dbs_path, "stopDB", newDBServer, "mysql", fileExt);
		renameDiffFolderFiles(bin_path, dbs_path, "UpdateManager", newDBServer, "mysql", fileExt);
	    }
	    renameFile(oldDBServer, newDBServer, server_conf + "wrapper", ".conf");
	    renameFile(oldDBServer, newDBServer, home_conf + "database_params", ".conf");
	    renameFile(oldDBServer, newDBServer, la_path + "report-configuration", ".xml");
	    renameFile(oldDBServer, newDBServer, fa_path + "AdvancedSearch", ".xml");
	    renameFile(oldDBServer, newDBServer, fa_path + "reportconfigurations", ".xml");
	    renameFile(oldDBServer, newDBServer, fa_path + "SearchGroups", ".xml");
	    renameFile(oldDBServer, newDBServer, fa_path + "SearchViews", ".xml");
	    String tempDir = serverDir + separator + "FirewallService";
	    ArrayList fileList = new ArrayList();
	    fileList.add(tempDir + separator + "conf" + separator + "DataManagement");
	    fileList.add(tempDir + separator + "conf" + separator + "Autonumberfix");
	    updateJars(oldDBServer, newDBServer, fileList, lib_path + "FirewallService.jar", tempDir);
	    updateDBTypeValue();
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
    }

    /**
     * Runs only when the incoming copy exists. The current file is moved out first so its name is
     * free. For example, with setCommonEnv, mysql, postgres and ".sh": bin/setCommonEnv.sh becomes
     * dbscript/setCommonEnv_postgres.sh, then dbscript/setCommonEnv_mysql.sh becomes
     * bin/setCommonEnv.sh.
     */
    private static void renameDiffFolderFiles(String srcDir, String dstDir, String fileName, String currentDB, String moveDB, String fileExt)
	throws Exception
    {
	File currentFile = new File(srcDir + fileName + fileExt);
	File backupFile = new File(dstDir + fileName + "_" + currentDB + fileExt);
	File moveFile = new File(dstDir + fileName + "_" + moveDB + fileExt);
	if (backupFile.exists())
	{
	    currentFile.renameTo(moveFile);
	    backupFile.renameTo(currentFile);
	}
    }

    /**
     * Replaces the first DBType= line of conf/system_properties.conf with the current dbType.
     * Errors, including a missing file, are printed, and the method still returns true.
     */
    private static boolean updateDBTypeValue() {
	String sysProp = serverDir + separator + "conf" + separator + "system_properties.conf";
	FileOutputStream sysOutFile = null;
	try {
	    File sysFile = new File(sysProp);
	    if (!sysFile.exists()) throw new Exception("system_properties.conf file not found");
	    String sysProperties = readPropertyFile(sysProp);
	    sysProperties = sysProperties.replaceFirst("DBType=.*", "DBType=" + dbType);
	    sysOutFile = new FileOutputStream(new File(sysProp));
	    sysOutFile.write(sysProperties.getBytes());
	    sysOutFile.close();
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    try {
		if (sysOutFile != null) {
		    sysOutFile.close();
		}
	    } catch (Exception ee) {
		ee.printStackTrace();
	    }
	}
	return true;
    }

    /**
     * Starts bin/createDSN through cmd with the mssql type. The call does not wait for the process
     * to finish.
     */
    private static void configureODBCForBCP()
    {
	String[] odbcConnectStr = {"cmd", "/c", serverDir + separator + "bin" + separator + "createDSN", "-DBType", "mssql"};
	try
	{
	    Runtime.getRuntime().exec(odbcConnectStr);
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
    }

    /**
     * Renames the event-log context's scripts, wrapper, report configurations and database_params
     * to the new database. startDB and stopDB are handled in two passes: both current copies are
     * parked under the old suffix before either new copy is moved in.
     */
    private static void updateEventLogXmlConfFiles(String activeDB)
    {
	String newDBServer = dbType;
	String oldDBServer = activeDB;
	logger.info("oldDB:" + oldDBServer + ",newDB:" + newDBServer);
	String bin_path = serverDir + separator + "bin" + separator;
	String conf_path = serverDir + separator + "conf" + separator;
	String la_path = serverDir + separator + "conf" + separator + "LogAnalyzer" + separator;
	String sa_path = serverDir + separator + "conf" 
	+ separator + "EventLogAnalyzer" + separator;
	String lib_path = serverDir + separator + "lib" + separator;
	String server_conf = serverDir + separator + "server" + separator + "conf" + separator;
	try
	{
	    renameFile(oldDBServer, newDBServer, bin_path + "run", fileExt);
	    renameFile(oldDBServer, newDBServer, bin_path + "setCommonEnv", fileExt);
	    renameFile(oldDBServer, newDBServer, server_conf + "wrapper", ".conf");
	    renameFile(oldDBServer, newDBServer, la_path + "report-configuration", ".xml");
	    renameFile(oldDBServer, newDBServer, sa_path + "report-configuration", ".xml");
	    renameFile(oldDBServer, newDBServer, conf_path + "database_params", ".conf");

	    swapFile(oldDBServer, bin_path + "startDB", fileExt, true);
	    swapFile(oldDBServer, bin_path + "stopDB", fileExt, true);
	    swapFile(newDBServer, bin_path + "startDB", fileExt, false);
	    swapFile(newDBServer, bin_path + "stopDB", fileExt, false);
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
    }

    /**
     * Example with mysql, postgres, conf/database_params and ".conf": database_params.conf becomes
     * database_params_mysql.conf, then database_params_postgres.conf becomes database_params.conf.
     * When the old and new names are equal, the file is renamed to its suffixed name and straight
     * back. A missing file is skipped at either step.
     */
    private static void renameFile(String oldDBServer, String newDBServer, String filePath, String fileExtension)
	throws Exception
    {
	File fileObj = new File(filePath + fileExtension);
	logger.info("renaming(" + fileObj.exists() + ") file:" + fileObj);
	if (fileObj.exists()) {
	    fileObj.renameTo(new File(filePath + "_" + oldDBServer + fileExtension));
	}
	fileObj = new File(filePath + "_" + newDBServer + fileExtension);
	logger.info("renaming(" + fileObj.exists() + ") file:" + fileObj);
	if (fileObj.exists()) {
	    fileObj.renameTo(new File(filePath + fileExtension));
	}
    }

    /**
     * With the flag true (passed with the old server), the plain file is parked under the server's
     * suffix. With it false, the suffixed file takes the plain name.
     */
    private static void swapFile(String dbServer, String filePath, String fileExtension, boolean newDB)
	throws Exception
    {
	if (newDB)
	{
	    File fileObj = new File(filePath + fileExtension);
	    logger.info("swapping(" + fileObj.exists() + ") file:" + fileObj);
	    if (fileObj.exists()) {
		fileObj.renameTo(new File(filePath + "_" + dbServer + fileExtension));
	    }
	}
	else
	{
	    File fileObj = new File(filePath + "_" + dbServer + fileExtension);
	    logger.info("swapping(" + fileObj.exists() + ") file:" + fileObj);
	    if (fileObj.exists()) {
		fileObj.renameTo(new File(filePath + fileExtension));
	    }
	}
    }

    /**
     * Only when the jar exists: extracts it into the temporary directory, renames each listed XML
     * base path as renameFile does, repacks the directory over the jar, and deletes the directory
     * with the platform's remove command.
     */
    private static void updateJars(String oldDBServer, String newDBServer, ArrayList fileList, String jarPath, String tempDirPath)
	throws Exception
    {
	File jarFile = new File(jarPath);
	if (jarFile.exists())
	{
	    JarExtractor.extract(new File(jarPath), new File(tempDirPath));
	    for (int i = 0; i < fileList.size(); i++) {
		renameFile(oldDBServer, newDBServer, (String)fileList.get(i), ".xml");
	    }
	    JarCompressor.compress(new File(tempDirPath), new File(jarPath));
	    if (isWindows) {
		executeCommand(new String[] {"cmd", "/c", "rd", "/s", "/q", tempDirPath});
	    } else {
		executeCommand(new String[] {"rm", "-rf", tempDirPath});
	    }
	}
    }

    private static void executeCommand(String command)
	throws Exception
    {
	executeCommand(new String[] {command});
    }

    /**
     * Writes the command's standard output to logs/changeDB.log, replacing that file on each call.
     * Reading to end of stream holds the call until the process closes its output. A
     * single-element array goes through exec(String), which splits the text on whitespace.
     */
    private static void executeCommand(String[] command)
	throws Exception
    {
	BufferedReader in = null;
	FileOutputStream fos = new FileOutputStream(serverDir
		+ File.separator + "logs" + File.separator + "changeDB.log");
	Process p = command.length == 1 ? Runtime.getRuntime().exec(command[0]) : Runtime.getRuntime().exec(command);
	try
	{
	    in = new BufferedReader(new InputStreamReader(p.getInputStream()));
	    int c;
	    while ((c = in.read()) != -1)
	    {
		fos.write(c);
	    }
	}
	catch (IOException ioex)
	{
	    System.out.println("Problem in renaming the xml files");
	    ioex.printStackTrace();
	}
	finally
	{
	    if (in != null) {
		try {
		    in.close();
		} catch (Exception e) {
		}
	    }
	    if (fos != null) {
		try {
		    fos.close();
		} catch (Exception e) {
		}
	    }
	}
    }

    /**
     * Returns the Type attribute of the first Product element in lib/AdventNetLicense.xml, parsed
     * with external entities disabled. Any failure, such as a missing file or element, leaves
     * "Trial Edition".
     */
    public static String getLicenseType()
    {
	String licenseType = "Trial Edition";
	try
	{
	    String separator = File.separator;
	    String license_path = serverDir + separator +  "lib" + separator + "AdventNetLicense.xml";
	    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
	    docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	    Document doc = docBuilder.parse(new FileInputStream(license_path));
	    Element productElement = (Element)doc.getElementsByTagName("Product").item(0);
	    licenseType = productElement.getAttribute("Type");
	}
	catch (Exception e) {}
	return licenseType;
    }

    /**
     * Returns "BCP OK" when bin holds bcp.exe and bcp.rll and running "bcp.exe -?" prints at least
     * one line. The command uses the relative path bin\bcp.exe, so the working directory must be
     * the server home. An exception while running it also leaves "BCP OK".
     */
    public static String checkBCPFiles()
    {
	String bcpError = "BCP OK";
	String binDir = serverDir + File.separator + "bin" + File.separator;
	File bcpexe = new File(binDir + "bcp.exe");
	File bcprll = new File(binDir + "bcp.rll");
	if ((!bcpexe.exists()) || (!bcprll.exists()))
	{
	    bcpError = "Please copy the bcp.exe and bcp.rll from the SQL Server \ninstallation to " + serverDir + "\\bin folder";
	}
	else
	{
	    BufferedReader in = null;
	    try
	    {
		Process p = Runtime.getRuntime().exec("cmd /c bin\\bcp.exe -?");
		in = new BufferedReader(
			new InputStreamReader(p.getInputStream()));

		String bcpOut = in.readLine();
		if (bcpOut == null)
		{
		    String architecture = System.getProperty("os.arch");
		    // The architecture is judged by the last two characters of os.arch: "amd64" counts as
		    // 64-bit, "x86" does not. On 64-bit only the native-client advice is given.
		    if ("64".equals(architecture.substring(architecture.length() - 2)))
		    {
			bcpError = "";
		    }
		    else
		    {
			bcpError = "Please check if you're using a 64bit bcp.exe for your 32-bit architecture.\n";
		    }
		    bcpError += "If you are trying to configure SQL Server 2005 or above, please download and install the corresponding SQL Native Client.";
		}
	    }
	    catch (Exception e) {}
	    finally {
		if (in != null)
		    try {
			in.close();
		    } catch (Exception e) {
		    }
	    }
	}
        System.out.println("BCP Error..............:"+bcpError);
	return bcpError;
    }

    /**
     * Runs the query through bcp queryout into query.out in the working directory. The server is
     * given as host[\instance],port, with -T for Windows authentication or -U and -P otherwise. It
     * returns the tool's standard output lines joined without separators, or "" if running the
     * command fails.
     */
    private static String executeBCPQuery(String query) {
	String output = "";
	String commandToExecute = "cmd /c bin\\bcp.exe \"" + query + "\"" + " queryout query.out" + " -S " + dbBcpServerName + "," + dbPort + " -c";
	commandToExecute = commandToExecute + (isWindowsAuthentication ? " -T" : new StringBuilder().append(" -U ").append(dbUserName).append(" -P \"").append(dbPassword).append("\"").toString());
	BufferedReader in = null;
	try {
	    Process p = Runtime.getRuntime().exec(commandToExecute);
	    in = new BufferedReader(new InputStreamReader(p
		.getInputStream()));

	    String line = "";
	    while ((line = in.readLine()) != null)
	    {
		output = output + line;
	    }
	}
	catch (Exception e) {}
	finally
	{
	    if (in != null)
		try {
		    in.close();
		} catch (Exception e) {
		}
	}
	return output;
    }

    public static String checkBCPQuery() {
	String queryOut = executeBCPQuery("select * from INFORMATION_SCHEMA.Tables");
	// A "Named Pipes" mention in bcp's output is taken as the remote-connection setting being off.
	// Anything else counts as "BCP OK".
	return queryOut.indexOf("Named Pipes") != -1 ? "Please enable the option Using both TCP/IP and named pipes in Remote Connections.\n For more information click on OK" : "BCP OK";
    }

    public static String getLanguague()
    {
	String language = "us_english";
	executeBCPQuery("select @@language");
	BufferedReader br = null;
	try
	{
	    br = new BufferedReader(new FileReader(new 
		File(serverDir + File.separator + "query.out")));
	    if (br != null) {
		language = br.readLine();
	    }
	} catch (Exception e) {} finally {
	    try {
		if (br != null)
		    br.close();
	    } catch (Exception e) {
	    }
	}
	return language;
    }

    /**
     * Creates a SQL Server login and adds it to the sysadmin role, using the connection fields
     * already set. executeQuery reports failures through its return value, which is ignored here,
     * so a failed first statement does not stop the second.
     */
    public static void createUser(String newUser, String newPwd)
    {
	try
	{
	    // login name is bracket-quoted and literals have their quotes doubled
	    String loginName = String.valueOf(newUser);
	    String password = String.valueOf(newPwd).replace("'", "''");
	    executeQuery("CREATE LOGIN [" + loginName.replace("]", "]]") + "] WITH PASSWORD=" + "'" + password + 
		"'" + ", DEFAULT_LANGUAGE=us_english");

	    executeQuery("SP_ADDSRVROLEMEMBER" + " '" + loginName.replace("'", "''") + "'" + ", 'sysadmin'");
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
    }
    /**
     * Loads the static fields from the map keys DBSERVER, HOST, PORT, DOMAIN, USERNAME, PASSWORD,
     * INSTANCENAME, DBNAME and isPlugin, with Windows authentication forced off. It then
     * configures and creates the database. SQL Server proceeds only when reachable, but an
     * unreachable server still returns true. Only an exception returns false, including a null map
     * or a missing isPlugin entry that fails unboxing.
     */
    public static boolean createELAPluginDB(HashMap dbParams,BufferedWriter logout) {
	    try {
		// Logs a copy of the map with the password masked, leaving the caller's map unchanged.
		HashMap loggedParams = dbParams == null ? null : new LinkedHashMap(dbParams);
		if (loggedParams != null && loggedParams.containsKey("PASSWORD")) {
		    loggedParams.put("PASSWORD", "********");
		}
		logout.write("\n dbparams:::::" + loggedParams);
		dbType = ((String)dbParams.get("DBSERVER"));
		logout.write("\n dbType:::::" + dbType);
		dbServerName = ((String)dbParams.get("HOST"));
		dbPort = ((String)dbParams.get("PORT"));
		isWindowsAuthentication = false;
		domainName = ((String)dbParams.get("DOMAIN"));
		dbUserName = ((String)dbParams.get("USERNAME"));
		dbPassword = ((String)dbParams.get("PASSWORD"));
		dbInstanceName = dbParams.get("INSTANCENAME")==null ? "":(String)dbParams.get("INSTANCENAME");
		dbName = ((String)dbParams.get("DBNAME"));
		isPlugin = ((Boolean)dbParams.get("isPlugin"));
		String createDBMsg = "";

		if ("mssql".equalsIgnoreCase(dbType)) {
		    logout.write("\n isdbRunning::test");
		    String dbRunning = isDBServerRunning();
		    logout.write("\n isdbRunning::" + dbRunning);
		    if ("yes".equalsIgnoreCase(dbRunning)) {
			updateDBConfigFile();
			createDBMsg = createDB();
			logout.write("\n createDB value:" + createDBMsg);
		    } else {
			logout.write("\n MS SQL server Not running.");
		    }
		}else{
		    updateDBConfigFile();
		    createDBMsg = createDB();
		    logout.write(dbType + " server configured successfully.");
		}
	    } catch (Exception ex) {
		try {
		    logout.write("\n Trying to create the database but failed");
		} catch (IOException ioex) {
		    ioex.printStackTrace();
		}
		ex.printStackTrace();
		return false;
	    }
        return true;
    }
    /**
     * Trims every line of the common environment script and, on each line containing "isPlugin",
     * turns every "false" into "true". The whole file is read before the FileWriter opens it,
     * because opening truncates the file.
     */
    public static void updateELAEnvProperties() throws Exception{
	File f = new File(getCommonEnvFile());
	StringBuffer remoteBuffer = new StringBuffer();
	BufferedReader rembr = null;
	BufferedWriter rembw = null;
	try{
	    rembr = new BufferedReader(new FileReader(f));
	    String str = null;
	    while((str = rembr.readLine()) != null){
		str = str.trim();
		if(str.indexOf("isPlugin") !=-1)
		    remoteBuffer.append(str.replaceAll("false","true")+"\n");
		else	
		    remoteBuffer.append(str+"\n");
	    }
	    rembw = new BufferedWriter(new FileWriter(f));
	    rembw.write(remoteBuffer.toString());
	}catch(Exception ex){
	    ex.printStackTrace();
	    throw ex;
	}finally{
	    try{
		if (rembr!=null) rembr.close();
		if (rembw!=null) rembw.close();
	    }catch(IOException ioe){
		ioe.printStackTrace();
	    }
	}
    }
    /**
     * The Windows name is lower case. Windows file names are case-insensitive, so it still finds
     * setCommonEnv.bat.
     */
    public static String getCommonEnvFile(){
	if(!isWindows){
	    return serverDir + File.separator + "bin" + File.separator+"setCommonEnv.sh";
	}else{
	    return serverDir + File.separator + "bin" + File.separator+"setcommonenv.bat";
	}
    }
}
