/*
 * Switches the application's backing database between the "postgres", "mysql" and "mssql" types,
 * either through a text wizard (main with --console) or through calls from a GUI class and a
 * plugin installer. All methods share the public static connection fields, so a caller fills those
 * first and then calls isDBServerRunning, updateDBConfigFile and createDB in that order, as update
 * and createELAPluginDB do. updateDBConfigFile reads the active type from the persistence XML,
 * rewrites the matching database_params file and sets the new type in the persistence XML files.
 * It then swaps per-database variants of scripts and configuration files by renaming them to and
 * from a "_<type>" suffix. Other helpers probe the bcp tool, read the license type and edit the
 * shared environment script.
 */
package com.adventnet.la.tools;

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
import java.util.Locale;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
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
 * Static-only state: every method reads or writes the fields below, so one configuration run at a
 * time is assumed.
 */
public class ChangeDBServer
{
	/**
	 * Chooses the branch in every URL builder and rename step; most checks compare against exactly
	 * "mysql", "postgres" or "mssql" (case-sensitive), while quoteIdentifier and getDBParams
	 * ignore case.
	 */
	public static String dbType         =   "mysql";
	public static String dbServerName   =   "localhost";
	/**
	 * Value for bcp's -S option; the wizard sets it to the host, or host\instance when an instance
	 * is given, and executeBCPQuery appends ",port".
	 */
	public static String dbBcpServerName = "localhost";
	/**
	 * An empty value means no ";instance=" part is added to MSSQL URLs.
	 */
	public static String dbInstanceName = "";
	/**
	 * Kept as text; getPort parses it and falls back to a default port when it is not a number.
	 */
	public static String dbPort		    =	"33335";
	public static String dbName         =   "eventlog";
	/**
	 * With isMssqlSSO, picks the MSSQL login: Windows auth without SSO adds ";Domain=" and still
	 * sends user and password; Windows auth with SSO connects with the URL alone and writes no
	 * username or password to the params file.
	 */
	public static boolean isWindowsAuthentication =  false;
	public static String domainName = "";

	public static String dbUserName     =   "root";
	public static String dbPassword     =   "";

	public static boolean isPlugin		=	false;
    public static boolean isMssqlSSO	=	false;

    private static String osName = System.getProperty("os.name");
	/**
	 * A substring test on os.name, so any name containing "indows" counts as Windows; this also
	 * gates the MSSQL menu option and the cmd-based commands.
	 */
	private static boolean isWindows = osName.contains("indows");
	/**
	 * Extension of the start, stop and environment scripts that the rename steps move around.
	 */
	private static String fileExt = osName.contains("indows") ? ".bat" : ".sh";
	/**
	 * Every file path in this class is built from this directory.
	 */
	public static String serverDir = System.getProperty("server.home");
	/**
	 * "fw" selects the bulk-copy option after database creation, the "fw" URL parameters, port
	 * default 33336 instead of 33335, and updateFirewallXmlConfFiles instead of
	 * updateEventLogXmlConfFiles.
	 */
	public static String context = System.getProperty("Context", "fw");
	private static String separator = File.separator;
    static Logger logger = Logger.getLogger(ChangeDBServer.class.getName());
    static {
    	FileHandler handler = null;
		try {
			handler = new FileHandler(serverDir+File.separator+"logs"+File.separator+"changedbserver.log", true);
			handler.setFormatter(new SimpleFormatter());
		} catch(Exception e) {
			e.printStackTrace();
		}
		if(handler != null) {
			// Stops records from also reaching the parent console handler once the file handler is
			// in place.
			logger.setUseParentHandlers(false);
			logger.addHandler(handler);
		}
    }
    
	
	/**
	 * "--console" runs the text wizard; any other single argument, or none, opens the GUI; with
	 * two or more arguments nothing happens.
	 */
	public static void main(String[] args) throws Exception
	{
		if(args.length == 1) {
			if("--console".equals(args[0].trim())) {
				new ChangeDBServer().update();
				// update catches its own exceptions, so the process ends with status 0 whether or
				// not the wizard succeeded.
				System.exit(0);
			} else {
				ChangeDBServerGUI.main(args);
			}
		} else if(args.length == 0) {
			ChangeDBServerGUI.main(args);
		}
	}
	/**
	 * Issues CREATE DATABASE over a server-level connection; executeQuery's URLs name no database.
	 * executeQuery returns its fixed success text on success and the exception message otherwise,
	 * so this result is shown to the user as-is.
	 */
	public static String createDB() throws Exception
	{
  		String dbCreateResult =  executeQuery("create database "+quoteIdentifier(dbName));
  		// "Database successfully created !!!" has "success" at index 9, so it passes; a failure
  		// message passes only if it happens to contain "success" after its first character.
  		if(dbCreateResult.indexOf("success") > 0) {
  			if("fw".equals(context)) {
  				enableBulkCopyDBParameter();
  			}
  		}
  		return dbCreateResult;
	}

	/**
	 * Quoting follows dbType: mssql turns a]b into [a]]b]; postgres turns EventLog into
	 * "eventlog"; anything else uses backticks with doubled backticks. A null name becomes the
	 * text "null".
	 */
	private static String quoteIdentifier(String name) {
		String value = String.valueOf(name);
		if("mssql".equalsIgnoreCase(dbType)) {
			return "[" + value.replace("]", "]]") + "]";
		} else if("postgres".equalsIgnoreCase(dbType)) {
			// Lowercasing gives the same name PostgreSQL would produce for an unquoted identifier.
			return "\"" + value.toLowerCase(Locale.ENGLISH).replace("\"", "\"\"") + "\"";
		}
		return "`" + value.replace("`", "``") + "`";
	}
    
    /**
     * Sets the MSSQL bulk-copy option for the new database; a name such as o'db becomes 'o''db'.
     * executeQuery reports failures in its return value, which is discarded here.
     */
    private static void enableBulkCopyDBParameter() {
    	try {
			String bulkCopyQuery = "EXEC sp_dboption '"+String.valueOf(dbName).replace("'", "''")+"', 'select into/bulkcopy', 'TRUE'";
			executeQuery(bulkCopyQuery);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Opens a fresh server-level connection, runs one update statement and closes it; any failure
	 * (driver load, connect or statement) is returned as the exception message instead of being
	 * thrown. A dbType outside the three known values leaves dbUrl null.
	 */
	private static String executeQuery(String query) throws Exception
	{
		String message= "Database successfully created !!!";
		String dbUrl=null;
		Connection conn=null;
		Statement  stmt=null;
		try {
			if("mssql".equals(dbType)) {
				
				dbUrl = "jdbc:jtds:sqlserver://"+dbServerName+":"+dbPort; //NO I18N
				// The Domain property makes the jTDS driver log in with Windows credentials built
				// from domainName plus the user and password.
				if(isWindowsAuthentication && !isMssqlSSO)
				dbUrl+=";Domain="+domainName;
				if(!"".equals(dbInstanceName)){
				dbUrl+=";instance="+dbInstanceName;
				}
				// Asks the jTDS driver to use SSL when the server offers it.
				dbUrl+=";ssl=request";
	
				Class.forName("net.sourceforge.jtds.jdbc.Driver"); //No I18N
			} else if("mysql".equals(dbType)) {
				dbUrl = "jdbc:mysql://"+dbServerName+":"+dbPort+"/"; //NO I18n
				Class.forName("org.gjt.mm.mysql.Driver"); //NO I18n
			} else if("postgres".equals(dbType)) {
				dbUrl = "jdbc:postgresql://"+dbServerName+":"+dbPort+"/"; //NO I18n
				Class.forName("org.postgresql.Driver"); //NO I18n
			}
			// SSO passes no user or password and relies on the Windows identity of the running
			// process.
			if("mssql".equals(dbType) && isWindowsAuthentication && isMssqlSSO) {
				conn=DriverManager.getConnection(dbUrl);
			} else {
				conn=DriverManager.getConnection(dbUrl,dbUserName,dbPassword);
			}
			stmt=conn.createStatement();
			stmt.executeUpdate(query);
		}catch (Exception e) {
			message=e.getMessage();
		} finally {
			// Closes only a connection that was opened and is still open.
			if(conn!=null && !conn.isClosed()){
				stmt.close();
				conn.close();
			}
		}
		return message;
	}
	
	/**
	 * Returns "yes" when a server-level connection opens, otherwise a readable diagnosis built
	 * from the exception message; the connection is closed right away. A missing JDBC driver class
	 * throws out of this method, because Class.forName sits outside the try.
	 */
	public static String isDBServerRunning() throws Exception {
		String isRunning = "yes";	//NO I18n
		String dbUrl=null;
		if("mssql".equals(dbType))
		{
			dbUrl = "jdbc:jtds:sqlserver://"+dbServerName+":"+dbPort;	//NO I18n
			if(isWindowsAuthentication && !isMssqlSSO )
			dbUrl+=";Domain="+domainName;
			if(!"".equals(dbInstanceName)){
			dbUrl+=";instance="+dbInstanceName;
			}
			dbUrl+=";ssl=request";
			Class.forName("net.sourceforge.jtds.jdbc.Driver"); //No I18N
			
		} else if("mysql".equals(dbType)) {
			dbUrl = "jdbc:mysql://"+dbServerName+":"+dbPort+"/";	//NO I18n
			Class.forName("org.gjt.mm.mysql.Driver"); //NO I18n
		} else if("postgres".equals(dbType)) {
			dbUrl = "jdbc:postgresql://"+dbServerName+":"+dbPort+"/";	//NO I18n
			Class.forName("org.postgresql.Driver"); //NO I18n
		}
		Connection conn=null;
		try {
			if("mssql".equals(dbType) && isWindowsAuthentication && isMssqlSSO){
				conn=DriverManager.getConnection(dbUrl);
			} else {
				conn=DriverManager.getConnection(dbUrl,dbUserName,dbPassword);
			}
		} catch(Exception e) {
			// Prints the raw message to the console before it is mapped to a friendlier text.
			System.out.println("--------------------------------------------------");
			System.out.println(e.getMessage());
			System.out.println("--------------------------------------------------");
			// Checked in this order and the first match wins; "refused" is matched
			// case-sensitively, the others on the lowercased message. A match must start after
			// position 0: "Connection refused: connect" has "refused" at 11 and matches.
			if(e.getMessage().indexOf("refused")>0) {
				if("mssql".equals(dbType)) {
					isRunning = "Connection refused  exception is thrown by SQL server when it is unable to connect to the server. \n"+
       		"There may be a number of reasons why this could happen:\n\n"+
       		"1)  The server name is misspelled or the port number is incorrect. \n"+
       		"2)  SQL Server is not configured to use TCP/IP. Either enable TCP/IP from SQL Server's Network Utility app. \n"+
       		"3)  There is a firewall blocking port 1433 on the server. To check whether TCP/IP is enabled and \n"+
       		"the port is not blocked you can use \"telnet <server_host> 1433\"\n";	//No I18N
				} else {
					isRunning = "Please verify the following\n\n"+
					"1)  Please check the "+dbType+" server is running or not\n"+	//NO I18n
					"2)  The server name is misspelled or the port number is incorrect.\n"+
					"3)  If the "+dbType+" server is remote machine may be the firewall blocking the port number you have entered\n"+	//NO I18n
					"4)  If none of the root causes matches please contact your system administrator";	//NO I18n
				}
			} else if(e.getMessage().toLowerCase().indexOf("access denied")>0) {
				isRunning = "Access denied :-( please check the User name and password";	//NO I18n
			}
			else if(e.getMessage().toLowerCase().indexOf("port out of range")>0) {
				isRunning = "Out of range :-( Invalid port number";	//NO I18n
			}
			else if(e.getMessage().toLowerCase().indexOf("unknownhost")>0) {
				isRunning = "Unknown Host "+dbServerName+" : Please check the server name you have entered";	//NO I18n
			}
			else {
				// Messages that match no known pattern are returned unchanged, so callers only
				// treat exactly "yes" as success.
				isRunning = e.getMessage();
			}
		} finally {
			if(conn!=null && !conn.isClosed()) {
				conn.close();
			}
		}
		return isRunning;
	}
	/**
	 * Text wizard: pick a type, enter connection details, check the server, then write
	 * configuration and create the database. Input outside the offered numbers, including end of
	 * input, ends the wizard without changing anything.
	 */
	private void update() {
		int iteration = 0;
		try {
			File logFile = new File(serverDir+File.separator+"logs");
			if(!logFile.exists()) {
				logFile.mkdir();
			}
			logger.info("************************************************************");
			logger.info("\t\t DB Server Setup wizard Error Log");	//NO I18n
			logger.info("************************************************************");
			logger.info("");
		BufferedReader in=new BufferedReader(new InputStreamReader(System.in));
    	iteration ++;
    	System.out.println("************************************************************");
		System.out.println("\t\t DB Server Setup wizard");	//NO I18n
		System.out.println("************************************************************");
		System.out.println("");
		System.out.println("\t 1) Setup POSTGRES Server");	//NO I18n
		System.out.println("\t 2) Setup MYSQL Server");		//NO I18n
		// MSSQL is offered only on Windows, which moves Quit from 3 to 4.
		if(isWindows) {
			System.out.println("\t 3) Setup MSSQL Server");	//NO I18n
			System.out.println("\t 4) Quit");	//NO I18n
			System.out.print("\t\tGo to [1/2/3/4] : ");	//NO I18n
		} else {
			System.out.println("\t 3) Quit");	//NO I18n					
			System.out.print("\t\tGo to [1/2/3] : ");	//NO I18n
		}
		String command=in.readLine();
		if(command!=null){
			command=command.trim();
		}

		// Anything but the listed choices returns here, so the type selection below only sees
		// valid numbers.
		if(isWindows){
			if("1".equals(command)||"2".equals(command)||"3".equals(command)){
			}else{
				logger.info("Exit [selecting option 4]");	//NO I18n
				return;
			}
		}else{
			if("1".equals(command)||"2".equals(command)){
			}else{
				logger.info("Exit [selecting option 3]");	//NO I18n
				return;
			}
		}
		// The final else is reached only by "3" on Windows, because other platforms returned for
		// it above.
		if("1".equals(command)) {
			dbType = "postgres";	//NO I18n
		} else if("2".equals(command)) {
			dbType = "mysql";	//NO I18n
		} else {
			dbType = "mssql";	//NO I18n
		}
		System.out.println("");
		String authType = "";
		if("mssql".equals(dbType)){
			System.out.println("\t 1) Windows Authentication");	//NO I18n
			System.out.println("\t 2) SQL Server Authentication");	//NO I18n
			System.out.print("\t\tGo to [1/2] : ");	//NO I18n
			// Only "1" turns on Windows authentication; any other answer keeps the current flag
			// value, false by default.
			authType=in.readLine();
			if(authType!=null){
				authType=authType.trim();
			}
		}
		if("mssql".equals(dbType)){
				
			System.out.print("\tHost Name : ");	//NO I18n
			dbServerName=in.readLine();
			
			System.out.print("\tInstance Name : ");	//NO I18n
			dbInstanceName=in.readLine();
					
			System.out.print("\tPort : ");	//NO I18n
			dbPort=in.readLine();
			
			System.out.print("\tDatabase Name : ");	//NO I18n
			dbName=in.readLine();
			
			if("1".equals(authType)){
				isWindowsAuthentication = true;
				System.out.print("\tDomain Name : ");	//NO I18n
				domainName = in.readLine();
				domainName = domainName.trim();
			}
			System.out.print("\tUser Name : ");	//NO I18n
			dbUserName=in.readLine();
			
			System.out.print("\tPassword : ");	//NO I18n
			dbPassword=in.readLine();
			
			// Example: host db1 and instance INST give db1\INST; an empty instance gives just db1.
			dbBcpServerName = "".equals(dbInstanceName)?dbServerName : dbServerName + "\\" + dbInstanceName;
		} else if("mysql".equals(dbType)) {
			System.out.println("Configuration of MySql DataBase\n");	//NO I18n
			System.out.print("\tHost Name : ");	//NO I18n
			dbServerName=in.readLine();
			
			System.out.print("\tPort : ");	//NO I18n
			dbPort=in.readLine();
			
			System.out.print("\tDatabase Name : ");	//NO I18n
			dbName=in.readLine();
			
			System.out.print("\tUser Name : ");	//NO I18n
			dbUserName=in.readLine();
			
			System.out.print("\tPassword : ");	//NO I18n
			dbPassword=in.readLine();
		} else {
			System.out.println("Configuration of Postgres DataBase\n");	//NO I18n
			System.out.print("\tHost Name : ");	//NO I18n
			dbServerName=in.readLine();
			
			System.out.print("\tPort : ");	//NO I18n
			dbPort=in.readLine();
			
			System.out.print("\tDatabase Name : ");	//NO I18n
			dbName=in.readLine();
			
			System.out.print("\tUser Name : ");	//NO I18n
			dbUserName=in.readLine();
			
			System.out.print("\tPassword : ");	//NO I18n
			dbPassword=in.readLine();
		}
		System.out.println("Going to check & start DB Server ");	//NO I18n
		// Configuration is written only after this check, so a server that cannot be reached
		// leaves all files untouched.
		String running = isDBServerRunning();
		System.out.println("Started DB Server ");	//NO I18n
		// Configuration and database creation below run only when the server answered.
		if("yes".equals(running)) {
			System.out.println("");
			System.out.println("DB Server status : [ Available ]");	//NO I18n
		}else { 
			System.out.println("");
			System.out.println("DB Server status : [ Not Available ]");	//NO I18n
			return;
		}

		logger.info("Setting up "+dbType.toUpperCase()+" Server");	//NO I18n
		// Configuration files are rewritten before the database is created, and the closing
		// success lines print whatever createDB returned.
		updateDBConfigFile();
		System.out.println("---- Creating Database------");	//NO I18n
		System.out.println(createDB());
		System.out.println("----------------------------");	//NO I18n
		System.out.println(dbType.toUpperCase()+" Sever configuration added successfully");	//NO I18n
		logger.info(dbType.toUpperCase()+" Sever configuration added successfully");	//NO I18n
		}catch(Exception e) {
			e.printStackTrace();
			logger.severe(e.getMessage());
		}
	}
	
	/**
	 * Picks database_params.conf when serverType is the active type, otherwise
	 * database_params_<type>.conf, matching the names renameFile uses for parked variants. A
	 * missing file throws; a read error is printed and an empty or partial Properties is returned.
	 */
	public static Properties database_paramsToFile(String serverType) throws Exception{
		Properties dbParamsProp  = new Properties();
        String dbfile           = serverDir+separator+ "conf"+separator+"database_params";	//NO I18n
        String activeDB = getActiveDBName();
        if(activeDB.equals(serverType)){
        	dbfile = dbfile +".conf";	//NO I18n
        }else{
        	dbfile = dbfile +"_"+serverType +".conf";	//NO I18n
        }
        File file = new File(dbfile);
        if(!file.isFile()) {
        	throw new Exception("database configuration file not found ["+dbfile+"]");
        }
        FileInputStream fi =null;
        try {
            fi = new FileInputStream(file);
            dbParamsProp.load(fi);
        } catch(Exception e) { e.printStackTrace(); 
        }
        finally{
        	try { if (fi != null) { fi.close(); } } catch (Exception ee) { ee.printStackTrace(); }
        }
		return dbParamsProp;
	}
	
	 public static HashMap getDBDetails(String serverType) throws Exception{	//NO I18n
		 HashMap<String, String> hash = new LinkedHashMap<String, String>(); 
	        Properties dbParamsProp = database_paramsToFile(serverType);
	        String connectionUrl = dbParamsProp.getProperty("url");	//NO I18n
	        String[] tmp;
	        if("mysql".equals(serverType) || "postgres".equals(serverType)) {
	        	tmp = connectionUrl.split(":");
	        	hash.put("HOST", tmp[2].substring(2));//NO I18N
	        	tmp = tmp[3].split("/");
	        	hash.put("PORT", tmp[0]);//NO I18N
	        	String dbname = tmp[1];
	        	int ques = dbname.indexOf("?");//NO I18N
	        	// A "?" at index 0 is not stripped; otherwise everything from the first "?" is
	        	// dropped.
	        	if(ques >  0) {
	        		dbname = dbname.substring(0,ques);
	        	}
	        	hash.put("DATABASE", dbname);//NO I18N
	        } else if("mssql".equals(serverType)) {
	        	tmp = connectionUrl.split(":");
	        	hash.put("HOST", tmp[3].substring(2));//NO I18N
	        	tmp = tmp[4].split(";");
	        	hash.put("PORT", tmp[0]);//NO I18N
	        	for(int i=1; i<tmp.length; i++) {
	        		String[] tmp1 = tmp[i].split("=");
	        		if("DatabaseName".equals(tmp1[0])) {
	        			hash.put("DATABASE", tmp1[1]);
	        		} else if("Domain".equals(tmp1[0])) {//NO I18N
	        			hash.put("DOMAIN_NAME", tmp1[1]);
	        		} else if("instance".equals(tmp1[0])) {
	        			hash.put("INSTANCE", tmp1[1]);
	        		}
	        	}
	        }
	        hash.put("USER", !dbParamsProp.containsKey("username") ? "" : dbParamsProp.getProperty("username")); //NOI18N
	        // Missing keys give empty strings; the stored password is decrypted with CryptoUtil
	        // mode 2, the mode the writers in this class encrypt with.
	        hash.put("PASSWORD",!dbParamsProp.containsKey("password") ? "" : CryptoUtil.decrypt(dbParamsProp.getProperty("password"),2));//NO I18N
	        return hash;
	  }
	/**
	 * Captures the active type before anything changes it, because that value decides which params
	 * file is edited and which suffix the old files are parked under. Order matters: params file
	 * first, then the persistence XML (which overwrites DBName), then the file swaps that still
	 * use the captured old type.
	 */
	public static void updateDBConfigFile() throws Exception {	//NO I18n
		String activeDB = getActiveDBName();
		logger.info("activeDB Name:::"+activeDB);
		if(dbServerName==null || dbServerName.trim().equals("")) {	//NO I18n
			throw new Exception("Invalid host name!!!");	//NO I18n
		}

		Properties updateDBprams = null;
		// Invalid port text falls back to a default here rather than failing.
		int port_number = getPort();
		logger.info("port_number :::"+ port_number);
		String separator    = File.separator;

	    String dbfile = serverDir+separator+ "conf"+separator+"database_params";	//NO I18n
		
		// When the type stays the same the live file is edited; otherwise the parked _<type>
		// variant is edited and later renamed into place.
		if(activeDB.equals(dbType)){
        	dbfile = dbfile +".conf";	//NO I18n
        }else{
        	dbfile = dbfile +"_"+dbType +".conf";	//NO I18n
        }
		
	    File file = new File(dbfile);
	    if(!file.isFile()) {
	    	throw new Exception("database configuration file not found ["+dbfile+"]");
	    }

	    String connection_url = null;
	    if("mysql".equals(dbType)) {	//NO I18N
	    	String extraParams = "?useUnicode=false&characterEncoding=ISO-8859-1&jdbcCompliantTruncation=false&zeroDateTimeBehavior=round";
			connection_url  = "jdbc:mysql://"+dbServerName+":"+port_number+"/"+dbName;	//NO I18N
			if("fw".equals(context)) {
	    		connection_url = connection_url + extraParams;
	    	} else {
	    		connection_url = connection_url + "?useUnicode=false&characterEncoding=ISO-8859-1&zeroDateTimeBehavior=convertToNull";
	    	}
	    } else if("postgres".equals(dbType)) {	//NO I18N
	    	connection_url  = "jdbc:postgresql://"+dbServerName+":"+port_number+"/"+dbName;	//NO I18N
			if("fw".equals(context)) {
	    		connection_url = connection_url + "?charSet=UTF-8&stringtype=unspecified";
	    	} else {
	    		connection_url = connection_url + "?stringtype=unspecified";
	    	}
	    } else if("mssql".equals(dbType)) {
	    	updateDBprams = getDBParams(dbType,dbServerName,port_number,dbUserName,dbPassword,dbInstanceName);
	    }
	    handleDatabase_parmFile(dbfile,connection_url,dbUserName,dbPassword,updateDBprams);

	    logger.info("activeDB Name:::"+activeDB+"actual DB type:::"+dbType);

	    logger.info("context::"+context);
	    // Runs after the params write so DBName in the persistence files names the new type.
	    updatePersistenceConfFile();
	    if(!"fw".equals(context)) {
	    	updateEventLogXmlConfFiles(activeDB);
	    } else {
	    	updateFirewallXmlConfFiles(activeDB);
	    	// The ODBC data source for bcp is created only for mssql in the fw context.
	    	if("mssql".equals(dbType)) {
		    	configureODBCForBCP();
		    }

	    }
	}
	/**
	 * A non-empty parms replaces the whole file with those keys only. Otherwise the existing file
	 * is edited in place, keeping its other lines, and only the first url, username and password
	 * lines change. Always returns true; rewrite errors are printed and rethrown as IOException.
	 */
	private static boolean handleDatabase_parmFile(String dbfile,String connection_url,String dbUserName,String dbPassword,Properties parms ) throws IOException {
		// getDBParams always fills some keys, so for mssql this branch replaces the file; mysql
		// and postgres pass null and reach the in-place edit.
		if(parms!=null && !parms.isEmpty()) {
    		writeDBProperties(dbfile,parms);
    	} else {
    		FileOutputStream dbOutFile=null;
        	try {	
       	 		String dbParams =readPropertyFile(dbfile);
       	 		// ".*" stops at the line end, so only the rest of the first line containing "url="
       	 		// is replaced.
       	 		dbParams = dbParams.replaceFirst("url=.*","url="+connection_url);
       		 	// quoteReplacement keeps "$" or "\" in the name literal instead of reading them as
       		 	// group references.
       		 	dbParams = dbParams.replaceFirst("username=.*",Matcher.quoteReplacement("username="+dbUserName));
		    	// The file holds the encrypted form, which getDBDetails decrypts with the same
		    	// mode.
		    	dbPassword=	CryptoUtil.encrypt(dbPassword,2);
       		 	dbParams = dbParams.replaceFirst("password=.*",Matcher.quoteReplacement("password="+dbPassword));
       		 	dbOutFile = new FileOutputStream(new File(dbfile));
       		 	dbOutFile.write(dbParams.getBytes());
       		 	dbOutFile.close();
    		} catch(Exception e) {
    			System.out.println("Exception while updating database params file "+e);
    			e.printStackTrace();
    			throw new IOException("Exception while updating database params file", e);
    		} finally {
    			if(dbOutFile!=null) dbOutFile.close();
    		}
    	}
		return true;
	}
	/**
	 * Truncates the file and writes one key=value line per entry with no escaping; entries come
	 * out in the Properties table's hash order, and lines not in params are lost.
	 */
	private static void writeDBProperties(String file, Properties params) throws IOException
	{
		OutputStream out=new FileOutputStream(file);

		Enumeration<?> e=params.keys();
		String key=null,configLine=null;

		while(e.hasMoreElements())
		{
			key=(String)e.nextElement();
			configLine=key+"="+(params.getProperty(key))+"\n";

			byte[] buf=configLine.getBytes();
			out.write(buf);
		}

		out.close();
	}
	private static Properties getDBParams(String dbtype,String dbServerName,int portno,String dbUserName,String dbPassword,String dbInstanceName)
    {
		String driverName = "",dbAdapter="",sqlGenerator="",connectionUrl ="";
		Properties updatedDBConfig = new Properties();
		if("MSSQL".equalsIgnoreCase(dbtype))
        {
			connectionUrl = "jdbc:jtds:sqlserver://"+dbServerName+":"+portno;
			// Uses the static dbName, not a parameter, so callers must set the field first.
			connectionUrl+=";DatabaseName="+dbName;
			if(isWindowsAuthentication && !isMssqlSSO )
			connectionUrl+=";Domain="+domainName;
			if(!"".equals(dbInstanceName)){
			connectionUrl+=";instance="+dbInstanceName;
			}
			connectionUrl+=";ssl=request";
			driverName  = "net.sourceforge.jtds.jdbc.Driver";
			dbAdapter   = "com.adventnet.db.adapter.mssql.MssqlDBAdapter";
			sqlGenerator= "com.adventnet.db.adapter.mssql.MssqlSQLGenerator";
			// Credentials are stored unless both Windows auth and SSO are on; with SSO the file
			// keeps no username or password keys at all.
			if(!isWindowsAuthentication || !isMssqlSSO ) {
				dbPassword=CryptoUtil.encrypt(dbPassword,2);
				updatedDBConfig.setProperty("password",dbPassword);
				updatedDBConfig.setProperty("username",dbUserName);
			}
        }

		updatedDBConfig.setProperty("exceptionsorterclassname","com.adventnet.db.adapter.mssql.MssqlExceptionSorter");
		updatedDBConfig.setProperty("minsize","1");
		updatedDBConfig.setProperty("maxsize","20");
		updatedDBConfig.setProperty("transaction_isolation","TRANSACTION_READ_COMMITTED");

		updatedDBConfig.setProperty("url",connectionUrl);
		updatedDBConfig.setProperty("drivername",driverName);
		updatedDBConfig.setProperty("dbadapter",dbAdapter);
		updatedDBConfig.setProperty("sqlgenerator",sqlGenerator);

		return updatedDBConfig;
    }
	/**
	 * Returns the file as text with each line ending in "\n", so a later regex replace works line
	 * by line. On a read failure it prints the error and returns null.
	 */
	public static String readPropertyFile(String propertyFile) throws Exception
	{
		 DataInputStream infile=null;
		 String params=null;
		 try {
			 infile    = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(propertyFile))));
			 StringBuffer   paramsBuffer = new StringBuffer();
			 while ( infile.available() != 0){
				 paramsBuffer.append(infile.readLine()+"\n");
			 }
			  infile.close();
			  params=paramsBuffer.toString();
		} catch(Exception e) {
			System.out.println("Exception while reading the propert file "+e);
			e.printStackTrace();
		} finally {
			if(infile!=null) infile.close();
		}
		return params;
	}
	/**
	 * Doubles every backslash. The index cursor stays past each inserted pair, so each original
	 * backslash is handled once: "a\b\c" becomes "a\\b\\c", and the loop breaks when no backslash
	 * is left ahead of the cursor.
	 */
	public String escapeBackslash(String str) throws Exception
	{
		StringBuffer s=new StringBuffer(str);
		char c;
		int index=0;

		for(int i=0;i<s.length();i++)
		{
			c=s.charAt(i);
			if(c=='\\')
			{
				index = s.indexOf("\\",index);
				if(index<0)
					break;
				s.insert(index,'\\');
				index+=2;
			}
		}
		return s.toString();
	}
	/**
	 * Parses dbPort; on failure uses 1433 for mssql, otherwise 33336 in fw context and 33335
	 * elsewhere. Example: " 1433" with a space fails parseInt, so mssql gets 1433 anyway and mysql
	 * gets 33335 outside fw.
	 */
	private static int getPort() throws Exception {
		int port = "fw".equals(context)?33336:33335 ;
		try {
			port=Integer.parseInt(dbPort);
		} catch(Exception e) {
			logger.warning(e.getMessage());
			if("mssql".equals(dbType)) {
				port = 1433;
			} else {
				port = "fw".equals(context)?33336:33335 ;
			}
		}
		return port;
	}
	
	/**
	 * Reads the value of the configuration element named DBName in persistence-configurations.xml;
	 * if several match the last one wins, and none yields "". This is the type in use before a
	 * switch.
	 */
	public static String getActiveDBName() throws Exception{

		String separator    = File.separator;
		String conf_path = serverDir+separator+ "conf"+separator; 
		conf_path = conf_path + "Persistence"+separator+"persistence-configurations.xml"; //No I18N
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		// external entities resolve to an empty local DTD
		docBuilder.setEntityResolver( new EntityResolver() {
			// localhost.dtd is a relative path, resolved against the process working directory;
			// createNewFile leaves an existing file as it is.
			public InputSource resolveEntity(String publicId, String systemId) {
				try {
					File file = new File("localhost.dtd");
					file.createNewFile();
					return new InputSource(new FileInputStream(
							"localhost.dtd"));	//NO I18n
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		});
		Document doc = docBuilder.parse (new FileInputStream(conf_path));
		NodeList configList =  doc.getElementsByTagName("configuration");	//NO I18n
		Element ele = null;
		String dbName = "";
		for(int i=0;i<configList.getLength();i++) {
			ele = (Element)configList.item(i);
			if("DBName".equals(ele.getAttribute("name")))	//NO I18N
			{
				dbName = ele.getAttribute("value");	//NO I18N
			}
		}
		return dbName;
	}

	/**
	 * Runs over three persistence files, skipping missing ones. DBName and DSAdapter get dbType,
	 * StartDBServer becomes true for mysql or postgres and false for mssql, and each file is
	 * rewritten indented. After this, getActiveDBName returns the new type.
	 */
	private static void updatePersistenceConfFile() throws Exception{	//NO I18n

		String separator    = File.separator;
		String conf_path;
		String fileName; 
		String[] persistFiles = new String[] { "persistence-configurations.xml",
				"persistence-configurations_as.xml",
				"persistence-configurations_ds.xml" };	//NO I18n
		int fiLength = persistFiles.length;
		for(int j=0;j<fiLength;j++) {
			fileName = persistFiles[j];
			conf_path = serverDir+separator+ "conf"+separator+"Persistence"+separator;
			File conf_file = new File(conf_path+fileName);
			if(conf_file.exists()) {
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder = docFactory.newDocumentBuilder ();
				docBuilder.setEntityResolver( new EntityResolver() {
					public InputSource resolveEntity(String publicId, String systemId) {
						try {
							File file = new File("localhost.dtd");
							file.createNewFile();
							return new InputSource(new FileInputStream("localhost.dtd"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}
				});
				Document doc = docBuilder.parse (new FileInputStream(conf_file));
				NodeList configList =  doc.getElementsByTagName("configuration");	//NO I18n
				Element ele = null;
				for(int i=0;i<configList.getLength();i++) {
					ele = (Element)configList.item(i);
					if("DBName".equals(ele.getAttribute("name")))	{//NO I18N
						ele.setAttribute("value", dbType);	//NO I18N
					}
					else if("StartDBServer".equals(ele.getAttribute("name"))) {
						if("mysql".equals(dbType) || "postgres".equals(dbType)) {
							ele.setAttribute("value", "true"); //NO I18N
						} else if("mssql".equals(dbType)) {
							ele.setAttribute("value", "false");//NO I18N
						}
					} else if("DSAdapter".equals(ele.getAttribute("name"))) {	//NO I18N
						ele.setAttribute("value", dbType);	//NO I18N
					}
				}
				//write the content into xml file
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //NO I18N
				StreamResult result = new StreamResult(conf_file);
				DOMSource source = new DOMSource(doc);
				transformer.transform(source, result);
			}
		}

	}
	/**
	 * Fw-context switch: swaps scripts between bin and bin/dbscript for mysql or postgres, parks
	 * and restores config variants, updates XML inside FirewallService.jar, then writes DBType
	 * into system_properties.conf. The first exception is printed and stops the remaining steps.
	 */
	private static void updateFirewallXmlConfFiles(String activeDB) {
		String newDBServer = dbType;
		String oldDBServer = activeDB;
		String bin_path = serverDir+separator+"bin"+separator;
		String dbs_path = serverDir+separator+"bin"+separator+"dbscript"+separator;
		String home_conf = serverDir+separator+"conf"+separator;
		String server_conf = serverDir+separator+"server"+separator+"conf"+separator;
		String lib_path = serverDir+separator+"lib"+separator;
		String la_path = serverDir+separator+"conf"+separator+"LogAnalyzer"+separator;
		String fa_path = serverDir+separator+"conf"+separator+"FirewallAnalyzer"+separator;
		try {
			if("mysql".equals(newDBServer)) {	//NO I18N
				// The scripts are assumed to be in their postgres form: for example bin/startDB
				// moves to dbscript/startDB_postgres and dbscript/startDB_mysql moves into bin.
				renameDiffFolderFiles(bin_path,dbs_path,"setCommonEnv",newDBServer,"postgres",fileExt);
				renameDiffFolderFiles(bin_path,dbs_path,"startDB",newDBServer,"postgres",fileExt);
				renameDiffFolderFiles(bin_path,dbs_path,"stopDB",newDBServer,"postgres",fileExt);
				renameDiffFolderFiles(bin_path,dbs_path,"UpdateManager",newDBServer,"postgres",fileExt);
			} else if("postgres".equals(newDBServer)) {	//NO I18N
				renameDiffFolderFiles(bin_path,dbs_path,"setCommonEnv",newDBServer,"mysql",fileExt);
				renameDiffFolderFiles(bin_path,dbs_path,"startDB",newDBServer,"mysql",fileExt);
				renameDiffFolderFiles(bin_path,dbs_path,"stopDB",newDBServer,"mysql",fileExt);
				renameDiffFolderFiles(bin_path,dbs_path,"UpdateManager",newDBServer,"mysql",fileExt);
			}
			renameFile(oldDBServer, newDBServer, server_conf+"wrapper", ".conf"); //NO I18N
			// Example switching mysql to postgres: the file just written,
			// database_params_postgres.conf, becomes database_params.conf and the old one becomes
			// database_params_mysql.conf. When both types match, the file is parked and moved
			// straight back.
			renameFile(oldDBServer, newDBServer, home_conf+"database_params", ".conf"); //NO I18N
			
			renameFile(oldDBServer, newDBServer, la_path+"report-configuration", ".xml"); //NO I18N
			
			renameFile(oldDBServer, newDBServer, fa_path+"AdvancedSearch", ".xml"); //NO I18N
			renameFile(oldDBServer, newDBServer, fa_path+"reportconfigurations", ".xml"); //NO I18N
			renameFile(oldDBServer, newDBServer, fa_path+"SearchGroups", ".xml"); //NO I18N
			renameFile(oldDBServer, newDBServer, fa_path+"SearchViews", ".xml"); //NO I18N

			String tempDir = serverDir+separator+"FirewallService";
			ArrayList fileList = new ArrayList();
			fileList.add(tempDir+separator+"conf"+separator+"DataManagement");
			fileList.add(tempDir+separator+"conf"+separator+"Autonumberfix");
			updateJars(oldDBServer, newDBServer, fileList, lib_path+"FirewallService.jar", tempDir);

			updateDBTypeValue();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only when the variant for currentDB exists in dstDir: the live script is parked there
	 * under moveDB, then the variant replaces it. renameTo results are not checked.
	 */
	private static void renameDiffFolderFiles(String srcDir,String dstDir,String fileName,String currentDB,String moveDB,String fileExt)throws Exception{
		File currentFile = new File(srcDir+fileName+fileExt);
	    File backupFile = new File(dstDir+fileName+"_"+currentDB+fileExt);
	    File moveFile = new File(dstDir+fileName+"_"+moveDB+fileExt);

	    if(backupFile.exists()) {
		    currentFile.renameTo(moveFile);
	    	backupFile.renameTo(currentFile);
	    }
	}

	/**
	 * Replaces the first DBType= line of system_properties.conf with dbType. Errors are printed
	 * and the method returns true in every case.
	 */
	private static boolean updateDBTypeValue() {
		String sysProp = serverDir+separator+"conf"+separator+"system_properties.conf";
		FileOutputStream sysOutFile = null;
		try {
			File sysFile = new File(sysProp);
			if(!sysFile.exists()) {
				throw new Exception("system_properties.conf file not found");
			}
			String sysProperties = readPropertyFile(sysProp);
			sysProperties = sysProperties.replaceFirst("DBType=.*","DBType="+dbType);
			sysOutFile = new FileOutputStream(new File(sysProp));
			sysOutFile.write(sysProperties.getBytes());
			sysOutFile.close();
			return true;
		} catch(Exception e) {
			e.printStackTrace();
		} finally{
			try { if (sysOutFile != null) { sysOutFile.close(); } } catch (Exception ee) { ee.printStackTrace(); }
		}
		return true;
	}

	/**
	 * Runs bin\createDSN through cmd, so it works only on Windows; the process is started without
	 * waiting for it to finish.
	 */
	private static void configureODBCForBCP(){
			String[] odbcConnectStr = {"cmd", "/c", serverDir+separator+"bin"+separator+"createDSN", "-DBType", "mssql"};
			try {
				Runtime.getRuntime().exec(odbcConnectStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}



	/**
	 * Non-fw switch: parks and restores run, setCommonEnv, wrapper, both report configurations and
	 * database_params via renameFile. startDB and stopDB use two separate swapFile passes, parking
	 * all scripts first and then bringing in the new ones. Errors are printed and stop the
	 * remaining steps.
	 */
	private static void updateEventLogXmlConfFiles(String activeDB) {
		String newDBServer = dbType;
		String oldDBServer = activeDB;
		logger.info("oldDB:"+oldDBServer+",newDB:"+newDBServer);
		String bin_path = serverDir+separator+"bin"+separator;
		String conf_path = serverDir+separator+"conf"+separator;
		String la_path = serverDir+separator+"conf"+separator+"LogAnalyzer"+separator;
		String sa_path = serverDir+separator+"conf"+separator+"EventLogAnalyzer"+separator;
		String lib_path = serverDir+separator+"lib"+separator;
		String server_conf = serverDir+separator+"server"+separator+"conf"+separator;
		try {
			//bin
			renameFile(oldDBServer, newDBServer, bin_path+"run", fileExt); //NO I18N
			renameFile(oldDBServer, newDBServer, bin_path+"setCommonEnv", fileExt); //NO I18N
			//conf
			renameFile(oldDBServer, newDBServer, server_conf+"wrapper", ".conf"); //NO I18N
			renameFile(oldDBServer, newDBServer, la_path+"report-configuration", ".xml"); //NO I18N
			renameFile(oldDBServer, newDBServer, sa_path+"report-configuration", ".xml"); //NO I18N
			renameFile(oldDBServer, newDBServer, conf_path+"database_params", ".conf"); //NO I18N
			//start/stop scripts
			swapFile(oldDBServer, bin_path+"startDB", fileExt, true); //NO I18N
			swapFile(oldDBServer, bin_path+"stopDB", fileExt, true); //NO I18N
			
			swapFile(newDBServer, bin_path+"startDB", fileExt, false); //NO I18N
			swapFile(newDBServer, bin_path+"stopDB", fileExt, false); //NO I18N
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Two steps: park the live file as _<old>, then move _<new> into the plain name. Example:
	 * database_params.conf becomes database_params_mysql.conf, then database_params_postgres.conf
	 * becomes database_params.conf. Parking first frees the plain name before the variant takes
	 * it; missing files are only logged.
	 */
	private static void renameFile(String oldDBServer,String newDBServer,String filePath,String fileExtension) throws Exception{
		File fileObj = new File(filePath+fileExtension);
		logger.info("renaming("+fileObj.exists()+") file:"+fileObj);
		if(fileObj.exists()) {
			fileObj.renameTo(new File(filePath+"_"+oldDBServer+fileExtension));
		}
		fileObj = new File(filePath+"_"+newDBServer+fileExtension);
		logger.info("renaming("+fileObj.exists()+") file:"+fileObj);
		if(fileObj.exists()){
			fileObj.renameTo(new File(filePath+fileExtension));
		}
	}

	/**
	 * When newDB is true, the live file is parked under the dbServer suffix; when false, the
	 * dbServer variant is moved into the plain name.
	 */
	private static void swapFile(String dbServer,String filePath,String fileExtension, boolean newDB) throws Exception{
		File fileObj = null;
		if(newDB) {
			fileObj = new File(filePath+fileExtension);
			logger.info("swapping("+fileObj.exists()+") file:"+fileObj);
			if(fileObj.exists()) {
				fileObj.renameTo(new File(filePath+"_"+dbServer+fileExtension));
			}
		} else {
			fileObj = new File(filePath+"_"+dbServer+fileExtension);
			logger.info("swapping("+fileObj.exists()+") file:"+fileObj);
			if(fileObj.exists()){
				fileObj.renameTo(new File(filePath+fileExtension));
			}
		}
	}

	/**
	 * Extracts the jar into tempDirPath, renames the XML variants named in fileList (paths inside
	 * that directory), recompresses the directory onto the same jar path, and deletes the
	 * directory. If the jar is missing nothing happens.
	 */
	private static void updateJars(String oldDBServer,String newDBServer,ArrayList fileList, String jarPath,String tempDirPath) throws Exception{
		File jarFile = new File(jarPath);
		if(jarFile.exists()) {
			JarExtractor.extract(new File(jarPath), new File(tempDirPath));
			for(int i=0;i<fileList.size();i++) {
				renameFile(oldDBServer, newDBServer, (String)fileList.get(i), ".xml"); //NO I18N
			}
			JarCompressor.compress(new File(tempDirPath),new File(jarPath));
			if(isWindows) {
				executeCommand(new String[] {"cmd", "/c", "rd", "/s", "/q", tempDirPath}); //NO I18N
			} else {
				executeCommand(new String[] {"rm", "-rf", tempDirPath}); //NO I18N
			}
		}
	}

	/**
	 * Runs the command and copies its standard output to logs/changeDB.log, overwriting it on each
	 * call. Reading until end of stream waits for the process to close its output; standard error
	 * is not read.
	 */
	private static void executeCommand(String[] command) throws Exception {
		BufferedReader in = null;
		FileOutputStream fos = new FileOutputStream(serverDir+File.separator+"logs"+File.separator+"changeDB.log"); //NO I18N
		Process p = Runtime.getRuntime().exec(command);
		try {
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			int c ;
			while((c=in.read())!=-1)
			{
				fos.write(c);
			}
		}
		catch (IOException ioex) {
			System.out.println("Problem in renaming the xml files"); //NO I18N
			ioex.printStackTrace();
		}finally {
			if(in != null) {
				try {
					in.close();
				}catch(Exception e){}
			}
			if(fos != null) {
				try{
					fos.close();
				}catch(Exception e){}
			}
		}
	}
	/**
	 * Reads the Type attribute of the first Product element in the license XML under lib, with
	 * external entities and DTD loading off. Any failure, including a missing file or element,
	 * returns "Trial Edition".
	 */
	public static String getLicenseType() {
		String licenseType = "Trial Edition";	//NO I18n
		try  {
			String separator    = File.separator;
			String license_path = serverDir+separator+ "lib"+separator+"AdventNetLicense.xml";
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse (new FileInputStream(license_path));
			Element ele = (Element)doc.getElementsByTagName("Product").item(0);	//NO I18n
			licenseType = ele.getAttribute("Type");	//NO I18n
		}catch(Exception e) {}
		return licenseType;
	}
	/**
	 * Requires bcp.exe and bcp.rll in serverDir's bin, then runs bcp.exe -? from the relative path
	 * bin\bcp.exe. No first output line means the installed bcp does not work, and a missing file
	 * gives a copy instruction; exceptions leave "BCP OK".
	 */
	public static String checkBCPFiles() {
		String bcpError = "BCP OK";	//NO I18n
		String binDir = serverDir + File.separator+"bin"+File.separator;	//NO I18n
		File bcpexe = new File(binDir+"bcp.exe");	//NO I18n
		File bcprll = new File(binDir+"bcp.rll");	//NO I18n
		if(bcpexe.exists() && bcprll.exists()) {
			BufferedReader in = null;
			try {
				Process p = Runtime.getRuntime().exec("cmd /c bin\\bcp.exe -?");	//NO I18n
				in = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String bcpOut = in.readLine();
				if(bcpOut == null) {
					bcpError = "You are trying to configure SQL Server 2005 or above version,\n to support the same please download and install the SQL Native Client.\n Cick on OK for further information";	//NO I18n
				}
			} catch(Exception e) {

			}finally {
				if(in != null) {
					try {
						in.close();
					} catch(Exception ex) {}
				}
			}
		} else {
			bcpError = "Please copy the bcp.exe and bcp.rll from the SQL Server \ninstallation to "+serverDir+"\\bin folder";	//NO I18n
		}
		System.out.println("BCP Error..............:"+bcpError);
		return bcpError;
	}

	/**
	 * Builds a bcp queryout command that writes results to query.out in the working directory,
	 * with the server as dbBcpServerName,dbPort, for example db1\INST,1433. Windows auth uses -T,
	 * otherwise -U and -P. Returns all stdout lines joined without separators, or "" on failure.
	 */
	private static String executeBCPQuery(String query) {
		String output = "";
		String commandToExecute = "cmd /c bin\\bcp.exe \""+query+"\" queryout query.out -S "+dbBcpServerName+","+dbPort+" -c";	//NO I18n
		commandToExecute += isWindowsAuthentication ? " -T" : " -U "+dbUserName+" -P \""+dbPassword+"\"";	//NO I18n
		BufferedReader in = null;
		try {
			Process p = Runtime.getRuntime().exec(commandToExecute);
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = "";	//NO I18n
			while((line = in.readLine())!=null) {
				output += line;
			}
		} catch(Exception e) {

		} finally {
			if(in != null) {
				try {
					in.close();
				}catch(Exception e){}
			}
		}
		return output;
	}

	/**
	 * bcp output naming Named Pipes is the only failure this check reports; anything else counts
	 * as "BCP OK".
	 */
	public static String checkBCPQuery() {
		String queryOut = executeBCPQuery("select * from INFORMATION_SCHEMA.Tables");	//NO I18n
		if(queryOut.indexOf("Named Pipes")!= -1) {
			return "Please enable the option Using both TCP/IP and named pipes in Remote Connections.\n For more information click on OK";	//NO I18n
		}
		return "BCP OK";	//NO I18n
	}

	public static String getLanguague() {
		String language = "us_english";	//NO I18n
		executeBCPQuery("select @@language");	//NO I18n
		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(new File(serverDir+ File.separator +"query.out")));
			if(br != null) {
				language = br.readLine();
			}
		} catch(Exception e) {
		} finally {
			try {
				if(br != null) {
					br.close();
				}
			} catch(Exception e) {}
		}
		return language;
	}

	/**
	 * MSSQL-only: creates a login and adds it to sysadmin. The name is bracket-quoted in CREATE
	 * LOGIN (a]b becomes [a]]b]) and single-quote-doubled in the role call. executeQuery reports
	 * failures in return values that are discarded here.
	 */
	public static void createUser(String newUser,String newPwd) {
    	try {
			// quote the login name and escape the literals
			String loginName = "[" + String.valueOf(newUser).replace("]", "]]") + "]";
			executeQuery("CREATE LOGIN "+loginName+" WITH PASSWORD='"+String.valueOf(newPwd).replace("'", "''")+"', DEFAULT_LANGUAGE=us_english");	//NO I18n
			executeQuery("SP_ADDSRVROLEMEMBER '"+String.valueOf(newUser).replace("'", "''")+"', 'sysadmin'");	//NO I18n
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the installer's map into the static fields (DBSERVER, HOST, PORT, DOMAIN, USERNAME,
	 * PASSWORD, INSTANCENAME, DBNAME, isPlugin) and forces SQL authentication. Only mssql is
	 * checked for a running server first. Returns true even when the server is unreachable or
	 * createDB returned an error text; false only when an exception is thrown.
	 */
	public static boolean createELAPluginDB (HashMap dbParams, BufferedWriter logout) {
		try {
			logout.write("\n dbparams:::::"+dbParams);
			dbType = (String)dbParams.get("DBSERVER");
			logout.write("\n dbType:::::"+dbType);
			dbServerName = (String)dbParams.get("HOST");
			dbPort = (String)dbParams.get("PORT");
			isWindowsAuthentication	=	false;
			domainName = (String)dbParams.get("DOMAIN");
			dbUserName = (String)dbParams.get("USERNAME");
			dbPassword = (String)dbParams.get("PASSWORD");
	    	// A missing INSTANCENAME becomes "" so no instance part is added to MSSQL URLs.
	    	dbInstanceName = dbParams.get("INSTANCENAME") == null ? "" : (String)dbParams.get("INSTANCENAME");
	    	dbName = (String)dbParams.get("DBNAME");
	    	isPlugin = (Boolean)dbParams.get("isPlugin");
	    	
			
			String createDBMsg = "";
		    if ("mssql".equalsIgnoreCase(dbType)){
		    	logout.write("\n isdbRunning::test");
		    	String dbRunning = isDBServerRunning();
		    	logout.write("\n isdbRunning::"+dbRunning);
		    	if("yes".equalsIgnoreCase(dbRunning)){
		    		updateDBConfigFile();
		    		createDBMsg   = createDB();
		    		logout.write("\n createDB value:"+createDBMsg);
		    	}else{
		    		logout.write("\n MS SQL server Not running."); //NO I18N
		    	}
		    	
		    }else{
		    	
		    	updateDBConfigFile();
	    		createDBMsg   = createDB();
		    	logout.write(dbType+" server configured successfully.");	//NO I18n
		    	
		    }
	      	   
	        return true;
		}catch(Exception ex){
			try{			
				logout.write("\n Trying to create the database but failed");
	        }catch(IOException ioex){
	        	ioex.printStackTrace();
	        }
	        ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Rewrites the environment script: each line is trimmed, and on lines containing "isPlugin"
	 * every "false" becomes "true", so "set isPlugin=false" becomes "set isPlugin=true". The whole
	 * file is read first, then written back.
	 */
	public static void updateELAEnvProperties() throws Exception {
		File f = new File(getCommonEnvFile());
		StringBuffer remoteBuffer = new StringBuffer();
		BufferedReader rembr = null;  
		BufferedWriter rembw = null;
		String str;
		try {
			rembr = new BufferedReader(new FileReader(f));
			while((str = rembr.readLine()) != null) {
				str = str.trim();
				if(str.indexOf("isPlugin") != -1) {
					remoteBuffer.append(((str).replaceAll("false","true")) + "\n");
				} else {
					remoteBuffer.append(str+ "\n");
				}
			}
			rembw= new BufferedWriter(new FileWriter(f));
			rembw.write(remoteBuffer.toString());
		} catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			try {
				if(rembr != null) {
					rembr.close(); 
				}
				if(rembw != null) {
					rembw.close();
				}
			}catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}
	/**
	 * Script file name per platform: setCommonEnv.sh elsewhere, setcommonenv.bat on Windows.
	 */
	public static String getCommonEnvFile() {
    	if(!isWindows) {
    		return serverDir+File.separator+"bin"+File.separator+"setCommonEnv.sh";		//NO I18n
    	} else {
    		return serverDir+File.separator+"bin"+File.separator+"setcommonenv.bat";	//NO I18n
    	}    	    
    }

}
