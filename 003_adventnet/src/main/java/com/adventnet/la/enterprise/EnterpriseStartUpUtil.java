/*
 * Registers a collector installation with its Admin Server over HTTP and keeps the returned start
 * id in enterprise.txt. getStartID loads the file and calls registerWithAdminServer. It then
 * rewrites the file through saveStartIDInEntepriseTxtFile, writing either an error entry or
 * server.startidrange. Finally it ends in printUsage, which always exits the JVM. The register URL
 * combines the file's settings, the build number from build.properties and the database name from
 * persistence-configurations.xml. Two static fields hold the converted flag, which must be set
 * before registering, and the last start id parsed; both are read back through the static getters.
 */
package com.adventnet.la.enterprise;

import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.URL;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This is a stand alone utility module for Firewall Analyzer - Enterprise Version.
 * This class has a main method which takes two argumnets. One is the Product Directory
 * and the Second aragument is whether it is a converted collector or not.
 * This class will read the values from the enterprise.txt file and connect to the Admin Server
 * with the context,port,address set.  From the context,port,address of the Admin Server the
 * EnterpriseStartUpUtil will form the URL for the AdminServlet. On a Connection is made between
 * the Collector and Server , the register action will be performed which will include
 * Context,Port and IP and the converted collector or not value.
 * In response the partagated startidrange will be returned.
 * Subsequently this value will be inserted into an enterprise.txt file against the key
 * 'server.startidrange' thus it will be available for the VM.
 */

public class EnterpriseStartUpUtil {

	/**
	 * Stays -1 until registerWithAdminServer parses a start id from the response or, failing that,
	 * from enterprise.txt.
	 */
	private static long collectorStartID = -1;

	/**
	 * Sent as convDS on each registration; main sets it only when the second argument is exactly
	 * "converted".
	 */
	private static boolean isConverted = false;

	/**
	 * Every branch ends in printUsage and so in System.exit(-1), success included. Only a DS
	 * server contacts the Admin Server.
	 */
	public static void getStartID(String location){
		File enterpriseFileLoc = new File(location , "enterprise.txt");
		if(!enterpriseFileLoc.exists()){
			printUsage("Unable to find 'enterprise.txt' file in location " + location);
		}
		Properties eProps = getInstallProperties(enterpriseFileLoc);
		String serverType = eProps.getProperty("server.type");
		if("DS".equals(serverType)){
			Properties registerProps = registerWithAdminServer(eProps, location);
			// A DBTypeMsg in the response is stored under error in enterprise.txt, and
			// HandleCollectorConversion.main checks for that key before converting anything.
			String errorMsg = registerProps.getProperty("DBTypeMsg");
			if(errorMsg != null){
				registerProps.put("error", errorMsg);
				saveStartIDInEntepriseTxtFile(registerProps, enterpriseFileLoc, "error");
				printUsage(errorMsg);
				return;
			}
			String startID = registerProps.getProperty("startIDRange");
			if(startID == null){
				// registerWithAdminServer stores a caught exception in eProps under error; its
				// text becomes the reason when present, and otherwise a generic message is used.
				Object err = eProps.get("error");
				Exception exc = (err instanceof Exception)? (Exception)err : null;
				String reason  = (exc != null)? exc.toString() : "Unable to register and obtain start-id";
				registerProps.put("error", reason);
				saveStartIDInEntepriseTxtFile(registerProps, enterpriseFileLoc, "error");
				StringBuffer sb = new StringBuffer();
				sb.append("Unable to connect with the Admin Server on given port and protocol. Kindly ensure the following");
				sb.append("\n");
				sb.append("1. Admin Server is accessible on given port and protocol.\n");
				sb.append("2. Is Admin Server behind Proxy-Server ? If so, has those details been configured ?\n");
				
				// printUsage exits, so the lines below run only when startID is non-null.
				printUsage(sb.toString());
			}
			registerProps.put("server.startidrange", startID);
			// With error removed, the save also drops any error= line left in the file by an
			// earlier failed run.
			registerProps.remove("error");
			saveStartIDInEntepriseTxtFile(registerProps, enterpriseFileLoc, "server.startidrange");
			printUsage("Successfully registered with the AdminServer");
		}else if("AS".equals(serverType)){
			printUsage("Not a Distributed Server. Quitting !!");
		}
		else{
			printUsage("UnKnown Server Type encountered. Quitting !!");
		}
	}

	/**
	 * Returns null, not an empty set, when the file is missing, unreadable or empty; load errors
	 * are only printed.
	 */
	public static Properties getInstallProperties(File enterpriseTxtFile){
		Properties eProps = new Properties();
		FileInputStream in = null;
		try {
			in = new FileInputStream(enterpriseTxtFile);
			eProps.load(in);
		}catch(Exception exp){
			exp.printStackTrace();
		}finally{
			try{
				if(in != null){
					in.close();
				}
			}catch(Exception exp){
				exp.printStackTrace();
			}
		}
		return (eProps.size() > 0) ? eProps : null;
	}

	/**
	 * The flag stays set for later calls of the two-argument form as well.
	 */
	public static Properties registerWithAdminServer(Properties eProps, String productHome, boolean isConvertedCollector){
		isConverted = isConvertedCollector;
		return registerWithAdminServer(eProps, productHome);
	}

	/**
	 * Returns the response body parsed as properties. On a non-200 status the result is empty, and
	 * on any exception it is empty too, with the exception also stored in eProps under error.
	 */
	public static Properties registerWithAdminServer(Properties eProps, String productHome){
		Properties returnedProps = new Properties();
		String adminHostname = eProps.getProperty("adminserver.hostname");
		String adminPort = eProps.getProperty("adminserver.webserver.port");
		File localhostDtd = null;
		BufferedOutputStream bufferedoutputstream = null;
		try{
			String context = eProps.getProperty("context" , "fw");
			String webPort = eProps.getProperty("webserver.port" , "8500");
			String webProtocol = eProps.getProperty("webserver.protocol" , "http");
			String useHttps = "https".equals(webProtocol)? "true": "false";
			String adminWebProtocol = eProps.getProperty("adminserver.webserver.protocol", "http");
			String dnsName = eProps.getProperty("CollectorIP");
			// A missing or blank CollectorIP falls back to the local host name.
			if(dnsName == null || dnsName.trim().length()==0){
				InetAddress iAddress = InetAddress.getLocalHost();
				dnsName = iAddress.getHostName();
			}
			CookieModule.setCookiePolicyHandler(null);
			String urlBase = adminWebProtocol + "://" + adminHostname + ":" + adminPort + "/" + context + "/servlet/Register";
			String urlParams = "?action=register&webServerPort=" + webPort + "&https=" + useHttps + "&dName=" + dnsName ;
			String buildParam = "&buildNumber=";
			String buildVal = getBuildNumber(productHome);
			buildParam += ""+buildVal;
			String completeURL = urlBase + urlParams + buildParam;
			// getDatabaseType throws if the XML cannot be read or parsed, which jumps to the catch
			// before any request is sent.
			completeURL = completeURL + "&dbType="+getDatabaseType(productHome);
			completeURL = completeURL + "&convDS="+isConverted;
			// Removes the localhost.dtd in the working directory that getDatabaseType's entity
			// resolver may have just created.
			localhostDtd = new File("localhost.dtd");
			if(localhostDtd.exists()){
				localhostDtd.delete();
			}

			HTTPBaseUtil baseUtil = HTTPBaseUtil.getInstance();

			String proxyHost = eProps.getProperty("proxy.host");
			if(proxyHost != null && !"".equals(proxyHost)){
				baseUtil.setProxyToHttpConnection(eProps);
				completeURL = completeURL + "&prox=true";
			} 

			HTTPConnection conn = baseUtil.getHTTPConnection(completeURL);
			// Post is given only the path and query of the URL; the host and port come from the
			// connection.
			HTTPResponse rsp = conn.Post(new URL(completeURL).getFile());		

			if(rsp.getStatusCode() == 200){
				returnedProps.load(rsp.getInputStream());
			}else{
				System.out.println("WARNING: EnterpriseStartUpUtil.registerWithAdminServer() " +
				"Unable to Register with Admin Server .......... ");
			}

			// Prefers the response's startIDRange and falls back to a value already saved in
			// enterprise.txt. Either value must parse as a long, or the catch records the error.
			String startID = returnedProps.getProperty("startIDRange");
			if(startID != null){
				collectorStartID = Long.parseLong(startID);
			}else if(eProps.getProperty("server.startidrange") !=  null){
				collectorStartID = Long.parseLong(eProps.getProperty("server.startidrange"));
			}
		}catch(Exception exception){
			exception.printStackTrace();
			eProps.put("error", exception);
		}
		return returnedProps;
	}

	public static void saveStartIDInEntepriseTxtFile(Properties installProps, File destinationFile, String key){
		saveStartIDInEntepriseTxtFile(installProps, destinationFile, key, null);
	}

	/**
	 * Rewrites the file line by line. A line containing key becomes key=value from installProps;
	 * if no line matches, that pair is appended. Lines with error= or isDeleted= are dropped
	 * unless installProps has that key, and lines containing deleteKey are dropped. Matching uses
	 * indexOf, so key "error" would also replace a line such as lasterror=1.
	 */
	public static void saveStartIDInEntepriseTxtFile(Properties installProps, File destinationFile, String key, String deleteKey){
		BufferedReader envPropReader = null;
		FileOutputStream fOut = null;
		boolean add = true;
		boolean execludeErrorTag = (installProps.get("error") == null);
		boolean excludeDelTag = (installProps.get("isDeleted") == null);
		try{
			envPropReader = new BufferedReader(new FileReader(destinationFile));
			StringBuffer buffer = new StringBuffer();
			String line = null;
			while((line = envPropReader.readLine()) != null){
				if((execludeErrorTag && line.indexOf("error=") != -1)
						|| (excludeDelTag && line.indexOf("isDeleted=") != -1)
						|| (deleteKey != null && line.indexOf(deleteKey) != -1)){
					continue;
				}
				if(line.indexOf(key) != -1){
					// Every matching line becomes the same key=value, so several matches leave
					// that line repeated.
					line = key + "=" + installProps.get(key);
					add = false;
				}
				buffer.append(line);
				buffer.append("\n");
			}
			envPropReader.close();
			envPropReader = null;
			if(add){
				buffer.append(key + "=" + installProps.getProperty(key));
				buffer.append("\n");
			}
			// getBytes encodes with the platform default charset.
			byte[] contents = buffer.toString().getBytes();
			fOut = new FileOutputStream(destinationFile);
			fOut.write(contents);
		}
		catch(Exception exp){
			exp.printStackTrace();
		}finally{
			try{
				if(envPropReader != null){
					envPropReader.close();
				}
				if(fOut != null){
					fOut.close();
				}
			}catch(Exception exp){
				fOut = null;
			}
		}
	}

	/**
	 * Prints msg and always exits with status -1, even for success messages, so a call to it never
	 * returns.
	 */
	private static void printUsage(String msg){
		System.out.println(msg);
		System.exit(-1);
	}

	public EnterpriseStartUpUtil(){}

	/**
	 * With no arguments, or more than two, printUsage exits before args[0] is read.
	 */
	public static void main(String[] args){
		if(args.length == 0 || args.length > 2){
			String useage = "Usage: java EnterpriseStartUpUtil <Product Home Directory>";
			printUsage(useage);
		}

		String installDirLoc = args[0];

		if(args.length >= 2 && "converted".equals(args[1]) ){
			isConverted = true;
		}

		getStartID(installDirLoc);
	}

	/**
	 * Returns buildnumber cut at the first underscore: 1234_5 gives 1234, and 1234 stays 1234. Any
	 * failure, including a missing key, gives an empty string.
	 */
	private static String getBuildNumber(String productHome){
		String buildFile = productHome + File.separator + "troubleshooting" + File.separator + "build.properties";
		FileInputStream fi = null;
		Properties buildProp = new Properties();
		String build = null;
		try{
			fi = new FileInputStream(new File(buildFile));
			buildProp.load(fi);
			int endIndex = -1;
			build = (String)buildProp.get("buildnumber");
			endIndex = (endIndex = build.indexOf("_")) >= 0 ? endIndex : build.length();
			String buildNumber = build.substring(0, endIndex);
			return buildNumber;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				fi.close();
			}catch(Exception ee){
				ee.printStackTrace();
			}

		}
		return new String();
	}

	/**
	 * Returns the value attribute of the last configuration element named DBName, or an empty
	 * string if none matches. Read and parse failures are thrown to the caller.
	 */
	public static String getDatabaseType(String productHome) throws Exception{
		String separator = java.io.File.separator;
		String conf_path = productHome+separator+"conf"+separator;
		conf_path += "Persistence"+separator+"persistence-configurations.xml";
		javax.xml.parsers.DocumentBuilderFactory docFactory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		javax.xml.parsers.DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		// every external entity is resolved to an empty local localhost.dtd
		docBuilder.setEntityResolver(new EntityResolver(){
			public InputSource resolveEntity(String publicId, String systemId){
				try{
					// createNewFile leaves an existing file as it is, so whatever localhost.dtd
					// already holds is what the parser reads.
					new File("localhost.dtd").createNewFile();
					return new InputSource(new FileInputStream("localhost.dtd"));
				}catch(Exception e){
					e.printStackTrace();
					return null;
				}
			}
		});
		org.w3c.dom.Document doc = docBuilder.parse(new FileInputStream(conf_path));
		org.w3c.dom.NodeList configList = doc.getElementsByTagName("configuration");
		String dbName="";
		for (int i=0;i<configList.getLength();i++){
			org.w3c.dom.Element ele =  (org.w3c.dom.Element)configList.item(i);
			if("DBName".equals(ele.getAttribute("name"))){
				dbName = ele.getAttribute("value");
			}
		}
		return dbName;
	}

	/**
	 * Returns true in case this Instance is supposed to be converted Collector.
	 **/
	public static boolean  isConvertedCollector(){
		return isConverted;
	}

	/**
	 * Returns the startIDRange as long which is maintained in the
	 * Collector side , hence applicable only for Collectors - Converted or NOT.
	 **/
	public static long  getCollectorStartID(){
		return collectorStartID;
	}

	/**
	 * Returns an empty string if the lookup fails.
	 */
	public static String getHostName(){
		String hName = "";
		try{
			hName = InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e){}
		return hName;
	}

}
