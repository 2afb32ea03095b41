/*
 * Installer helper that rewrites the HTTP/HTTPS Connector ports in a Tomcat-style server.xml from
 * command-line key=value arguments and, when run as a plugin, prepares the plugin setup. For the
 * plugin it marks plugin mode in the properties and env files, copies an SSL server.xml that
 * carries the parent installation's keystore, and creates a plugin database from the parent's
 * database_params.conf. Every plugin path is built from the static elaconfDir, so getConfDir must
 * set it before any path helper or plugin step runs. The elaDBlogout writer is opened by main and
 * shared by the database methods as their progress log.
 */
package com.adventnet.la.util;

import com.adventnet.la.tools.ChangeDBServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * This file is used to calculate and update port no in server.xml
 */
public class LAInstallUtil { 

	/**
	 * Service key passed to the port checker when looking up the web server port from a binding
	 * file.
	 */
	private static final String WEB_SERVICE_NAME = "WEBSERVER";
	private static final String SSL_SERVICE_NAME = "SSL";
	/**
	 * Shared checker instance, reassigned from getInstance on each isPortUsable or
	 * getWebServerPort call.
	 */
	private static ELAPortCheckerUtil pcUtil =null;
	
	/**
	 * Result codes of isPortUsable; callers compare against these values.
	 */
	public static final int NO_PROBLEM = 0;
	public static final int PORT_OCCUPIED_BY_OTHERS = 1;
	public static final int PORT_OCCUPIED_BY_NETFLOW = 2;
	public static final int PORT_OUT_OF_RANGE = 3;
	/**
	 * Ports refused outright by isPortUsable with PORT_OCCUPIED_BY_NETFLOW, before any live
	 * availability check.
	 */
	private static final int[] NETFLOW_USE_PORTS = {13310};

	/**
	 * Default conf directory under the working directory; getConfDir overwrites it when started
	 * from bin, lib or troubleshooting.
	 */
	public static String confDir = System.getProperty("user.dir")+File.separator+"conf";

	public static String elaPluginDB = "elaPluginDB.log";
	/**
	 * Progress log for plugin database creation, opened and closed by main; the database methods
	 * write to it without a null check, so they need it open.
	 */
	public static BufferedWriter elaDBlogout = null;

	/**
	 * Base conf directory for every plugin path helper; it stays null until getConfDir's result is
	 * stored here.
	 */
	private static String elaconfDir = null;
	/**
	 * Database name from a DBNAME argument; when null, getOPMDBParams uses "eventlog".
	 */
	private static String pluginDBName = null;	
	private static boolean recreateDB = (System.getProperty("recreateDB") != null);
	
	/**
	 * Arguments are processed in order, so PROTOCOL=HTTPS must come before WEBSERVER=<port> to
	 * take effect; each numeric argument rewrites args[0] at once.
	 */
	public static void main(String[] args){
		String protocol = null;
		if (args.length < 2){
			System.out.println("USAGE: com.adventnet.la.util.LAInstallUtil <server.xml> WEBSERVER=<portno>");
			System.exit(1);
		}
		Element rootElement = LAInstallUtil.parseXml(args[0]);
		Properties p = new Properties();
		for (int i=1; i< args.length; i++){
			String val = args[i];
			// The -1 limit keeps a trailing empty value, so "isPlugin=" yields "" and is treated
			// like false.
			String[] valArr = val.split("=", -1);
			String key = valArr[0];
			if ("isPlugin".equalsIgnoreCase(key)){
				if ("false".equalsIgnoreCase(valArr[1]) || "".equalsIgnoreCase(valArr[1])){
				}else{
					// elaconfDir must be set before changePropertiesforPlugin, since that method
					// builds its file path from it.
					elaconfDir = getConfDir();
					changePropertiesforPlugin();
					p.setProperty("isPlugin","true");
				}
			}else if ("DBNAME".equalsIgnoreCase(key)){
				if(valArr[1].trim().length()>0){
					elaconfDir = getConfDir();
					pluginDBName = valArr[1];
					changePropertiesforPlugin();
					p.setProperty("isPlugin","true");
				}
			}else if("PROTOCOL".equalsIgnoreCase(key)){
				protocol = valArr[1];
			}
			else{
				try{
					// Any key other than WEBSERVER still needs a numeric value, but then only
					// rewrites the file unchanged.
					int port = Integer.parseInt(valArr[1]); //Checking whether entered port is numeric or no
					if (key.equals("WEBSERVER")){
						if(protocol != null && protocol.equalsIgnoreCase("HTTPS")){
							// In HTTPS mode the HTTP connector is kept but moved off the HTTPS
							// port and set to redirect there.
							String httpPort = getConnectionSettings("scheme", "http", "port", rootElement);
							if(httpPort != null){
								int http = Integer.parseInt(httpPort);
								// If both would share a port, HTTP takes the next one:
								// WEBSERVER=8443 with an http port of 8443 gives http 8444 and
								// redirectPort 8443.
								if(http == port) http++;
								updateConnectionSettings("scheme", "http", "port", "" + http, rootElement);
								updateConnectionSettings("scheme", "http", "redirectPort", valArr[1], rootElement);
							}
							updateConnectionSettings("scheme", "https", "port", valArr[1], rootElement);
						}
						else{
							updateConnectionSettings("scheme", "http", "port", valArr[1], rootElement);
						}
					}
					LAInstallUtil.writeToFile(args[0] ,rootElement);
				}catch (NumberFormatException nfe){
					// A non-numeric port value ends the whole run with status 0, and later
					// arguments are not processed.
					System.exit(0);
				}
			}
		}
		// Plugin setup runs only after all port arguments are written, and only when an isPlugin
		// or DBNAME argument enabled it.
		if("true".equals(p.getProperty("isPlugin"))){
			updateServerConf();
			boolean isPluginDBCreated = false;
			try{
				// The database log goes one level above the conf directory.
				File file = new File(elaconfDir+File.separator+".."+File.separator+elaPluginDB);
				elaDBlogout = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),"UTF8")); 
				isPluginDBCreated = createPluginDataBase();
			}catch(Exception pluginex){
				pluginex.printStackTrace();
			}finally{
				try{
					if(elaDBlogout != null){
						elaDBlogout.flush();
						elaDBlogout.close();
					}
				}catch(Exception ioex){
					ioex.printStackTrace();
				}
				// Exit status 1 tells the caller that the plugin database step did not finish;
				// otherwise the run ends with 0.
				if(!isPluginDBCreated) { System.exit(1); }
			}
		}
		System.exit(0);
	}

	/**
	 * Returns the document root, or null after printing the stack trace when the file is missing
	 * or unparsable.
	 */
	public static Element parseXml(String fileName){
		Element rootElement = null;
		try{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off, so a DOCTYPE cannot pull
			// other files or URLs into the parsed document.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			File portFile = new File(fileName);
			Document document = factory.newDocumentBuilder().parse(portFile);
			rootElement = document.getDocumentElement();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return rootElement;
	}

	/**
	 * Searches Connector elements under every Service in document order and returns the
	 * retrieveAttribute of the first one whose matchAttribute equals matchValue
	 * case-insensitively. Returns null when rootElement is null or no Connector matches; DOM
	 * getAttribute gives "" for an absent attribute, so a match without it returns "".
	 */
	private static String getConnectionSettings(String matchAttribute, String matchValue, String retrieveAttribute, Element rootElement){
		String retrieveValue = null;
		if (rootElement==null){
			return null;
		}
		NodeList nlist = rootElement.getElementsByTagName("Service");
		for (int j=0; j< nlist.getLength(); j++){
			Node nl = nlist.item(j);
			NodeList clist = ((Element)nl).getElementsByTagName("Connector");
			for (int k=0; k<clist.getLength();k++){
				Node cl = clist.item(k);

				String nodeName = ((Element)cl).getAttribute(matchAttribute);
				if ( (nodeName!=null) && (nodeName.equalsIgnoreCase(matchValue))){
					retrieveValue = ((Element)cl).getAttribute(retrieveAttribute);
					if (retrieveValue!=null)
						return retrieveValue;
				}
			}
		}
		return retrieveValue;
	}

	/**
	 * Sets the attribute on every matching Connector, not just the first, and returns true if at
	 * least one matched; rootElement must not be null.
	 */
	private static boolean updateConnectionSettings(String matchAttribute, String matchValue, String updateAttribute, String updateValue, Element rootElement){
		boolean result = false; //if connector is not found
		NodeList nlist = rootElement.getElementsByTagName("Service");
		for (int j=0; j< nlist.getLength(); j++){
			Node nl = nlist.item(j);
			NodeList clist = ((Element)nl).getElementsByTagName("Connector");
			for (int k=0; k<clist.getLength();k++){
				Node cl = clist.item(k);
				String nodeName = ((Element)cl).getAttribute(matchAttribute);
				if (nodeName.equalsIgnoreCase(matchValue)){
					String oldValue = ((Element)cl).getAttribute(updateAttribute);
					((Element)cl).setAttribute(updateAttribute, updateValue);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Serializes the element with indentation over the given file, replacing its previous
	 * contents; errors are only printed.
	 */
	private static void writeToFile(String fileName, Element rootElement){
		try{
			TransformerFactory fac = TransformerFactory.newInstance();
			Transformer trans = fac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");

			DOMSource domSource = new DOMSource(rootElement);

			FileWriter writer = new FileWriter(new File(fileName));

			StreamResult streamResult = new StreamResult(writer);

			trans.transform(domSource, streamResult);
			if (writer != null){
				writer.flush();
				writer.close();
			}			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * The flag string maps to TCP only for "true" in any case; anything else, including null,
	 * means UDP. Checks run in order: range, reserved list, live availability. For example "70000"
	 * gives PORT_OUT_OF_RANGE and "13310" gives PORT_OCCUPIED_BY_NETFLOW without probing. A
	 * non-numeric port or any exception is reported as PORT_OCCUPIED_BY_OTHERS.
	 */
	public static int isPortUsable(String portNumber, String t)
	{
		boolean tcp;
		int port;
		try{
			tcp = new Boolean(t).booleanValue();
			port = Integer.parseInt(portNumber);
			if(port > 65535){
				return PORT_OUT_OF_RANGE;
			}
			for(int i=0; i< NETFLOW_USE_PORTS.length; i++){
				int usedPort = NETFLOW_USE_PORTS[i];
				if(port==usedPort){
					return PORT_OCCUPIED_BY_NETFLOW;
				}
			}
			pcUtil = ELAPortCheckerUtil.getInstance();
			if (pcUtil.checkPortAvailability(port, tcp)){
				return NO_PROBLEM;
			}
			return PORT_OCCUPIED_BY_OTHERS;
		}catch(Exception e){ 
			return PORT_OCCUPIED_BY_OTHERS;
		}
	}


	/**
	 * Loads the given binding file into the shared checker and reads the WEBSERVER port from it.
	 */
	public static int getWebServerPort(String sampleBindingPath){
		pcUtil = ELAPortCheckerUtil.getInstance();
		pcUtil.parseXml(sampleBindingPath);
		return pcUtil.getPort(WEB_SERVICE_NAME);
	}

	/**
	 * In HTTP mode the existing server.xml is left as is. Otherwise the keystore values are
	 * written into the SSL template first and the template is then copied over conf/server.xml;
	 * the copy must come second, or it would carry the template's old keystore settings. A null
	 * protocol reaches the catch block and is only printed.
	 */
	private static void updateServerConf(){
		try{
			String protocol = getProtocol();
			if (protocol.equalsIgnoreCase("http"))
				return;
			String srcFile = getServerXML(protocol);
			getOPMKeystoreValue();
			copyFile(new File(srcFile), new File(getServerXMLFile()));
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the parent installation's startup properties two levels above elaconfDir. It returns
	 * "HTTPS" only when the https property equals "Enable" in any case and "HTTP" otherwise, or
	 * null if the file cannot be read.
	 */
	public static String getProtocol(){
		String opmProtocol = null;
		Properties opmProperties = null;
		FileInputStream opmIn = null;
		try{
			opmProperties = new Properties();
			opmIn = new FileInputStream(elaconfDir+File.separator+".."+File.separator+".."+File.separator+"conf"+File.separator+"OpManagerStartUp.properties");
			opmProperties.load(opmIn);
			if ("Enable".equalsIgnoreCase(opmProperties.getProperty("https")))
				opmProtocol="HTTPS";
			else
				opmProtocol="HTTP";
		}catch(Exception ee){
			ee.printStackTrace();
		}finally{
			try{
				if(opmIn != null) opmIn.close();
			}catch(IOException ioe){
				ioe.printStackTrace();
			}
		}
		return opmProtocol;		
	}

	/**
	 * Any protocol other than http, matched in any case, selects the SSL template under
	 * i18nscript.
	 */
	public static String getServerXML(String protocol){
		if (protocol.equalsIgnoreCase("http"))
			return getServerXMLFile();
		else
			return getSSLServerXMLFile();
	}

	/**
	 * Copies in 1 KB chunks, overwriting dst; errors are printed and can leave dst partially
	 * written.
	 */
	public static void copyFile(File src, File dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, and with a non-empty buffer it returns at least
			// one byte otherwise, so "> 0" stops only at the end.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}			
		}catch(IOException eex){
			eex.printStackTrace();
		}finally{
			try{
				if(in != null) in.close();
				if(out != null) out.close();
			}catch(IOException erx){
				erx.printStackTrace();
			}
		}
	}

	/**
	 * Takes the keystore settings from the parent installation's backup ssl_server.xml and hands
	 * them to updateELAServerxmlFile; any failure, such as a missing backup file, is only printed.
	 */
	public static void getOPMKeystoreValue(){
		try{
			String opmBackupPath = elaconfDir+File.separator+".."+File.separator+".." +File.separator+"tomcat"+ File.separator + "conf"+
			File.separator+"backup" + File.separator;
			String xmlPath = opmBackupPath + "ssl_server.xml";
			File xmlFile = new File(xmlPath);
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(new FileInputStream(xmlFile));
			NodeList configList = doc.getElementsByTagName("Connector"); 
			for(int i=0;i<configList.getLength();i++)
			{
				Element ele = (Element) configList.item(i);
				String keyFile = ele.getAttribute("keystoreFile");
				String keyPass = ele.getAttribute("keystorePass");
				// Both attributes must be present, because getAttribute alone returns "" for a
				// missing one.
				if(ele.hasAttribute("keystoreFile") && ele.hasAttribute("keystorePass")){
					// Every Connector with keystore attributes overwrites the same target, so the
					// last such Connector's keystore values are the ones kept.
					updateELAServerxmlFile(keyFile, keyPass);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites the SSL template in place so that every Connector gets the given keystorePass and
	 * keystoreFile; parse or write errors propagate to the caller.
	 */
	public static void updateELAServerxmlFile(String keyFile, String keyPass) throws Exception{		
		String elaXmlPath = getSSLServerXMLFile();
		File elaXmlFile = new File(elaXmlPath);
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.parse(new FileInputStream(elaXmlFile));
		NodeList configList = doc.getElementsByTagName("Connector"); 
		for(int i=0;i<configList.getLength();i++){
			Element ele = (Element) configList.item(i);
			ele.setAttribute("keystorePass", keyPass);			
			// A path starting with WEBNMS_ROOT_DIR becomes the canonical parent conf directory
			// plus the file name after the last '/'. For example
			// "WEBNMS_ROOT_DIR/conf/server.keystore" becomes "<canonical conf>/server.keystore".
			if (keyFile.startsWith("WEBNMS_ROOT_DIR")) {
				int position = keyFile.lastIndexOf("/");
				String keyFilepath = keyFile.substring(0, position);
				String fileName = keyFile.substring(position+1);
				File file = new File(getOPMConf());
				String opmConfpath=file.getCanonicalPath();
				// keyFile is reassigned, so later Connectors in this loop reuse the resolved path.
				keyFile=opmConfpath+File.separator+fileName;
			}
			ele.setAttribute("keystoreFile", keyFile);	
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StreamResult result = new StreamResult(new File(elaXmlPath));
		DOMSource source = new DOMSource(doc);
		transformer.transform(source, result);
	}

	// ELA Props start
	public static String getELAPropertiesFile(){
		// The plugin's build.properties sits in troubleshooting, a sibling of the conf directory.
		return elaconfDir+File.separator+".."+File.separator+"troubleshooting"+File.separator+"build.properties";
	}
	
	/**
	 * Started from bin, lib or troubleshooting, the sibling conf directory is chosen; for example
	 * a working directory of /app/bin gives /app/bin/../conf. From anywhere else the current value
	 * of confDir is kept and returned.
	 */
	public static String getConfDir(){
		String loc = System.getProperty("user.dir");
		if(loc.endsWith("bin") || loc.endsWith("lib") || loc.endsWith("troubleshooting")){
			confDir =  loc+File.separator+".."+File.separator+"conf";
		}
		return confDir;
	}

	public static String getServerXMLFile(){
		return elaconfDir+File.separator+"server.xml";
	}

	public static String getSSLServerXMLFile(){
		return elaconfDir+File.separator+".."+File.separator+"i18nscript"+File.separator+"server.xml";
	}

	/**
	 * Parent installation's database settings, read by getOPMDBParams; its absence makes plugin
	 * database creation fail.
	 */
	public static String getOPMDataParams(){
		return elaconfDir+File.separator+".."+File.separator+".."+File.separator+"conf"+File.separator+"database_params.conf";
	}
	public static String getOPMConf(){
		return elaconfDir+File.separator+".."+File.separator+".."+File.separator+"conf"+File.separator;	
	}

	/**
	 * Only an os.name of exactly "Linux", in any case, selects the shell script; every other OS
	 * gets the batch file.
	 */
	public static String getCommonEnvFile(){
		String OS = System.getProperty("os.name");
		if(OS.equalsIgnoreCase("LINUX")){
			return elaconfDir+File.separator+".."+File.separator+"bin"+File.separator+"setCommonEnv.sh";
		} else {
			return elaconfDir+File.separator+".."+File.separator+"bin"+File.separator+"setcommonenv.bat";
		}
	}


	/**
	 * Returns false when the parent database settings are missing or empty, or when an exception
	 * occurs. It returns true once creation has been attempted, even if ChangeDBServer reports
	 * failure, which is only logged. The PASSWORD entry is replaced by its decrypted form before
	 * being handed on, and the env file is updated only after a successful creation.
	 */
	public static boolean createPluginDataBase(){
		try{
			HashMap dbParams = getOPMDBParams();
			if(dbParams == null || dbParams.size() == 0){
				elaDBlogout.write("\n Exception while parsing OPM Configuration File.");
				elaDBlogout.write("\n Please check the Installation Location for Eventlog-Plugin.\n Eventlog-Plugin should be installed under OPM_HOME directory.");
				return false;	
			}
			String dbServer = (String)dbParams.get("DBSERVER");
			dbParams.put("PASSWORD", decryptPassword((String)dbParams.get("PASSWORD"), false));
			elaDBlogout.write("\n OPM DB Server is :"+dbServer);
			if(ChangeDBServer.createELAPluginDB(dbParams, elaDBlogout)){
				elaDBlogout.write("\n Database Created Successfully");
				updateELAEnvProperties();
			}else{
				elaDBlogout.write("\n Database Creation Failed. Please check the Configuration details");
			}
			return true;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Builds the map that ChangeDBServer receives: isPlugin (Boolean true), DBNAME, USERNAME,
	 * PASSWORD (still encrypted), DBSERVER, HOST, PORT and, for mssql, INSTANCENAME. Returns null
	 * if the file does not exist; a parse error is printed and the entries gathered so far are
	 * returned.
	 */
	public static HashMap getOPMDBParams(){
		HashMap dbParams = new HashMap();
		BufferedReader br = null;
		try{
			File opmDBF = new File(getOPMDataParams());
			if(!opmDBF.exists())
				return null;
			br = new BufferedReader(new FileReader(opmDBF));
			String strLine;
			dbParams.put("isPlugin", true);
			if(pluginDBName != null){
				dbParams.put("DBNAME", pluginDBName);
			}else{
				dbParams.put("DBNAME", "eventlog");
			}
			while ((strLine = br.readLine()) != null)   {
				if(strLine.matches("#")) {
					continue;
				}
				if(strLine.matches("(username)(=| ).*")) {
					// The value is the text after the first '=' or space, so "username value"
					// and "username=value" are both accepted.
					dbParams.put("USERNAME", strLine.split("=| ", 2)[1].trim());
				}else if(strLine.matches("(encryptedpassword)(=| ).*")) {
					// The password is stored exactly as read; createPluginDataBase decrypts it.
					dbParams.put("PASSWORD", strLine.split("=| ", 2)[1].trim());
				}else if(strLine.matches("(url)(=| ).*")) {
					String[] hostport;
					if((strLine.indexOf("sqlserver")) != -1){
						dbParams.put("DBSERVER", "mssql"); 
					}else if((strLine.indexOf("postgresql")) != -1){
						dbParams.put("DBSERVER", "postgres");
					}else{
						dbParams.put("DBSERVER", "mysql");// Default DB is MySql
					}
					hostport =strLine.split("//")[1].split("/")[0].split(":"); 
					String hostname = hostport[0].trim();
					// A localhost entry is resolved to its IP address before being stored.
					if(hostname.equalsIgnoreCase("localhost"))
						hostname = InetAddress.getByName(hostname).getHostAddress();					
					dbParams.put("HOST",hostname);
					dbParams.put("PORT",hostport[1].split(";")[0].trim());
				}
			}
			if("mssql".equalsIgnoreCase((String)dbParams.get("DBSERVER"))){
				// For an mssql server the instance name is looked up over UDP at the host; if none
				// is found the map simply has no INSTANCENAME entry.
				String mssqlInstance = getMSSQLInstanceName((String)dbParams.get("HOST"),(String)dbParams.get("PORT"));
				if(mssqlInstance != null){
					dbParams.put("INSTANCENAME", mssqlInstance);
				}
			}
		}catch(Exception err){
			err.printStackTrace();
		}finally{
			try{
				if(br != null) br.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return dbParams;
	}

	/**
	 * Uses only the first record from getNamedInstance, which has the form
	 * "server;instance;tcpport". For example "HOST1;INST1;1433" yields "INST1", while a record
	 * without an instance name, such as "HOST1;1433", has two parts and yields null. The port
	 * argument is not used in the lookup.
	 */
	public static String getMSSQLInstanceName(String host,String port){
		Object[] instance_details = null;
		try{
			instance_details = getNamedInstance(host);
			if(instance_details == null || instance_details.length <=0)
				return null;
			String[] values = ((String)instance_details[0]).split(";");
			if(values.length <=2)
				return null;
			return values[1];
		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Always queries UDP port 1433; returns null if the lookup throws.
	 */
	public static Object[] getNamedInstance(String hostName){
		try {
			return getNamedInstance(hostName, 1433); // default sql port
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends one request datagram and waits up to 6 seconds for one reply, which is split into
	 * ";;"-separated records of alternating key;value fields. Each record becomes
	 * "server;instance;tcpport", keeping those three keys in the order they appear. Network errors
	 * are logged or printed, and the buffer is still parsed afterwards.
	 */
	public static Object[] getNamedInstance(String hostName, int port){
		DatagramSocket ds = null;
		byte[] bytBuffer = new byte[1024];  // buffer

		try {
			ds = new DatagramSocket();
			// Without this timeout, receive would block indefinitely on a silent host.
			ds.setSoTimeout(6000); // default Socket Time Out is 6 Sec.
			InetAddress iadd = InetAddress.getByName(hostName);
			// Connecting the datagram socket lets an ICMP unreachable reply surface as
			// PortUnreachableException.
			ds.connect(iadd,port);
			byte[] msg = new byte[1];
			msg[0] = 2;  // sending the connection byte.
			DatagramPacket dp = new DatagramPacket(msg, msg.length); 
			ds.send(dp);   // send connection packet 
			DatagramPacket dpr = new DatagramPacket(bytBuffer, bytBuffer.length);
			ds.receive(dpr); // receive connection packet
		} catch (PortUnreachableException ure) {
			String msg = "Unable to fetch the SQL server instances\n\nRoot Causes:\n";
			msg += "1) SQL server is not installed in " + hostName + "\n";
			msg += "2) There is a firewall blocking port"+ port +" on the server\n";
			msg += "3) If you are using SQL Server 2005, Please start the 'SQL Server Browser' from the Services\n";
		} catch(UnknownHostException uhe) {
			try{
				elaDBlogout.write("\n Unknown host : " + hostName);
			}catch(Exception ex1){
				ex1.printStackTrace();
			}
		} catch(SocketTimeoutException ste) {
			try{
				elaDBlogout.write("\n Socket Time out while fetching the database instances from host : "+hostName);
			}catch(Exception ex2){
				ex2.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ds != null) ds.close();
		}
		String instances = new String(bytBuffer);
		String instance[] = instances.split(";;");
		int len = instance.length;
		Vector v = new Vector();
		for (int i = 0; i < len; i++ ) {
			// Blank records, including the padding left in the unused part of the buffer, are
			// skipped.
			if (instance[i].trim().equals("")) continue;
			String temp[] = instance[i].split(";");
			// every string will be in the format ServerName;NodeXXX;InstanceName;XXXX
			// Combination of Server Name and Instance Name gives the instance name present
			int l = temp.length;
			String val = "";
			// Fields are read in key/value pairs, so each key at an even index is followed by its
			// value at j+1.
			for (int j = 0; j < l; j+=2) {
				if (temp[j].indexOf("ServerName") >= 0)
					val += temp[j+1].trim();
				else if (temp[j].indexOf("InstanceName") >= 0)
					val += ";" + temp[j+1].trim();
				else if (temp[j].indexOf("tcp") >= 0)
					val += ";" + temp[j+1].trim();
			}
			v.add(val);
		}
		try{
			elaDBlogout.write("\n The vector array is  "+v);
		}catch(Exception ex4){
			ex4.printStackTrace();
		}
		return v.toArray();
	}

	/**
	 * Chooses the jar that holds the decryption class: the parent's NmsServerClasses.jar for its
	 * own passwords, or the plugin's framework-tools.jar when iselapass is true.
	 */
	public static String getEncDecFile(boolean iselapass){
		if(!iselapass){
			return elaconfDir+File.separator+".."+ File.separator+".." +File.separator+"classes"+ File.separator + "NmsServerClasses.jar";
		}else{
			return elaconfDir+File.separator+".."+ File.separator+"lib"+ File.separator + "framework-tools.jar";
		}
	}

	@SuppressWarnings("rawtypes")
	public static String decryptPassword(String encPass, boolean iselapass){
		try{
			if(encPass == null || encPass.equalsIgnoreCase("")) return "";
			File file  = new File(getEncDecFile(iselapass));
			String classToLoad = "com.zoho.framework.utils.crypto.EnDecryptImpl";
			String methodName = "decrypt";
			if(!iselapass){
				classToLoad = "com.adventnet.security.authorization.Coding";
				methodName = "convertFromBase";
			}
			URL jarUrl = new URL("file:" + file.getAbsolutePath());
			URLClassLoader cl = new URLClassLoader(new URL[]{jarUrl});
			Class loadedClass = cl.loadClass(classToLoad);
			Class[] paramTypes = new Class[] {String.class};
			Object instance  = loadedClass.newInstance();
			Method method = loadedClass.getMethod(methodName, paramTypes);
			Object[] args = new Object[] {encPass};

			return (String)method.invoke(instance, args);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * Reads the whole env file before opening the writer, because FileWriter truncates the file as
	 * soon as it is opened. Every line is written back trimmed, and any line mentioning isPlugin
	 * has each "false" replaced with "true". Errors are printed and rethrown to the caller.
	 */
	public static void updateELAEnvProperties() throws Exception{
		File f = new File(getCommonEnvFile());
		String str = "";
		StringBuffer remoteBuffer = new StringBuffer();
		BufferedReader rembr = null;
		BufferedWriter rembw = null;
		try{
			rembr = new BufferedReader(new FileReader(f));
			while((str =rembr.readLine()) != null){
				str = str.trim();
				if(str.indexOf("isPlugin")!= -1){
					remoteBuffer.append(str.replaceAll("false", "true")+"\n");
				}else{
					remoteBuffer.append(str+"\n");
				}
			}
			rembw = new BufferedWriter(new FileWriter(f));
			rembw.write(remoteBuffer.toString());
		}catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}finally{
			try{
				if(rembr != null) rembr.close();
				if(rembw != null) rembw.close();
			}catch(IOException ioe){
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Needs elaconfDir set first. It loads build.properties, sets isELAPlugIn to true, sets
	 * Protocol when it can be read and fixes EVENTLOG_LISTENER_PORT at 5001. Properties.store then
	 * rewrites the file without its original comments or key order.
	 */
	public static void changePropertiesforPlugin(){
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try{
			File elaPropFile = new File(getELAPropertiesFile());
			fis = new FileInputStream(elaPropFile);
			Properties p = new Properties();
			p.load(fis);
			p.setProperty("isELAPlugIn", "true");
			String protocol = getProtocol();
			if(protocol != null) p.setProperty("Protocol", protocol);
			p.setProperty("EVENTLOG_LISTENER_PORT", "5001");
			fos = new FileOutputStream(elaPropFile);
			p.store(fos, null);
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				if(fis != null) fis.close();
				if(fos != null) fos.close();
			}catch(Exception ee){
				ee.printStackTrace();
			}
		}
	}
	// ELA props end
}
