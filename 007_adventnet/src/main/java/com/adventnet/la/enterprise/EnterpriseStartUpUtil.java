/*
 * Command-line tool that registers a Distributed Server with an Admin Server. main takes the
 * product home and an optional "converted" flag, and getStartID reads enterprise.txt as
 * properties. For type DS, registerWithAdminServer builds a Register servlet URL from those
 * properties plus the build number and database type read from other files under the product home,
 * POSTs it and loads the reply as properties. The start-id range or an error message is then
 * written back into enterprise.txt by saveStartIDInEntepriseTxtFile. Each branch of getStartID
 * ends in printUsage, which exits the JVM. The static fields collectorStartID and isConverted hold
 * state across calls.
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
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URL;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class EnterpriseStartUpUtil {

    /**
     * Stays -1 until a registration reply or an existing server.startidrange value supplies a
     * number.
     */
    private static long collectorStartID = -1;
    /**
     * Set by main or by the three-argument registerWithAdminServer, and sent to the Admin Server
     * as convDS.
     */
    private static boolean isConverted = false;

    /**
     * Reads 'enterprise.txt' from the given product-home. For a Distributed Server (DS),
     * registers with the Admin Server, stores the obtained start-id (or the error) in
     * 'enterprise.txt' and exits. Any other server type exits with a message.
     */
    public static void getStartID(String productHome) {
        File enterpriseTxtFile = new File(productHome, "enterprise.txt");
	// printUsage exits, so a missing file stops the run here.
	if( !enterpriseTxtFile.exists() ) {
		printUsage("Unable to find 'enterprise.txt' file in location " + productHome);
	}
        // Returns null when nothing was loaded, and the next line assumes a non-empty file.
        Properties eProps = getInstallProperties(enterpriseTxtFile);
        String sType = eProps.getProperty("server.type");
        if ("DS".equals(sType)) {
            //Register with the AdminServer to obtain the start-id.
            Properties registerProps = registerWithAdminServer(eProps, productHome);
            // A DBTypeMsg in the reply is treated as a refusal: it is saved as the error and the
            // run stops.
            String error = registerProps.getProperty("DBTypeMsg");
            if(error != null){
              registerProps.put("error", error);
              saveStartIDInEntepriseTxtFile(registerProps, enterpriseTxtFile, "error");
              printUsage(error);
              return;
            }
            String startID = registerProps.getProperty("startIDRange");

            if(startID == null ){
              // registerWithAdminServer stores a caught exception under "error" in eProps, the
              // caller's properties, not in the returned ones, so it is looked up there; its
              // toString becomes the saved error text.
              Object err = eProps.get("error");
              Exception exp = (err instanceof Exception) ? (Exception)err : null;
              String er = (exp != null) ? exp.toString() : "Unable to register and obtain start-id";
              registerProps.put("error", er);
              saveStartIDInEntepriseTxtFile(registerProps, enterpriseTxtFile, "error");
              StringBuffer expMesg = new StringBuffer();
              expMesg.append("Unable to connect with the Admin Server on given port and protocol. Kindly ensure the following");
              expMesg.append("\n");
              expMesg.append("1. Admin Server is accessible on given port and protocol.\n");
              expMesg.append("2. Is Admin Server behind Proxy-Server ? If so, has those details been configured ?\n");

              // printUsage exits, so the lines below run only when a start-id was returned.
              printUsage(expMesg.toString());
            }
            registerProps.put("server.startidrange", startID);
            // Without an error entry, saveStartIDInEntepriseTxtFile drops every line containing
            // "error=", clearing earlier failures from the file.
            registerProps.remove("error");
            saveStartIDInEntepriseTxtFile(registerProps, enterpriseTxtFile, "server.startidrange");
            // Success also ends through printUsage, so the exit status is -1 here too.
            printUsage("Successfully registered with the AdminServer");
            return;
        }else if ("AS".equals(sType)){
            printUsage("Not a Distributed Server. Quitting !!");
            return;
        }
        printUsage("UnKnown Server Type encountered. Quitting !!");
        return;
    }


    /**
     * Loads the file as Java properties. Failures are only printed, and null is returned whenever
     * no entries were loaded, so a missing file and an empty one look the same to callers.
     */
    public static Properties getInstallProperties(File enterPriseTxtFile) {

        Properties eProps = new Properties();
        FileInputStream in = null;
        try {
            in = new FileInputStream(enterPriseTxtFile);
            eProps.load(in);
        }catch(Exception exp) {
          exp.printStackTrace();
        }finally{
            try{
                if(in != null) in.close();
            }catch(Exception exp){
                exp.printStackTrace();
            }
        }
        return eProps.size() > 0 ? eProps : null;
    }

    /**
     * The flag is stored in the static field before delegating, so it also applies to later
     * two-argument calls.
     */
    public static Properties registerWithAdminServer(Properties eProps, String productHome, boolean isConvertedCollector) {
        isConverted = isConvertedCollector;
        return EnterpriseStartUpUtil.registerWithAdminServer(eProps, productHome);
    }
    
    /**
     * Exceptions are caught and put into eProps under "error". The returned properties are empty
     * unless the Admin Server answered 200. adminserver.hostname and adminserver.webserver.port
     * have no defaults, so if either is missing the text "null" ends up in the URL.
     */
    public static Properties registerWithAdminServer(Properties eProps, String productHome) {
        Properties returnedProps = new Properties();

        String adminSvr = eProps.getProperty("adminserver.hostname");
        String adminPort = eProps.getProperty("adminserver.webserver.port");

        BufferedOutputStream output = null;
        try
        {

            /***************************************
            * Registering with Admin Server here
            ***************************************/

            String installedAt = eProps.getProperty("context", "fw");
            String clsPort = eProps.getProperty("webserver.port", "8500");
            String tempURL;

            String collectorProtocol = eProps.getProperty("webserver.protocol", "http");
            // Tells the Admin Server whether this server's own web server uses https.
            String https = "https".equals(collectorProtocol) ? "true" : "false";
            String adminSvrProtocol = eProps.getProperty("adminserver.webserver.protocol", "http");
            String dNS = eProps.getProperty("CollectorIP");
            // A blank or missing CollectorIP falls back to this machine's host name.
            if( dNS == null || dNS.trim().length() == 0 ) {
                InetAddress localAddr = InetAddress.getLocalHost();
                dNS = localAddr.getHostName();
            }

        	CookieModule.setCookiePolicyHandler(null); //no i18n

            tempURL = adminSvrProtocol + "://" + adminSvr + ":" + adminPort + "/" + installedAt + "/servlet/Register" ;
	            tempURL = tempURL + "?action=register&webServerPort=" + clsPort + "&https="+https + "&dName=" + dNS;
            String buildNumberQuery = "&buildNumber=";
	            buildNumberQuery += "" + getBuildNumber(productHome);//NO I18N
            tempURL = tempURL + buildNumberQuery;
	            // getDatabaseType throws if the persistence configuration cannot be read or
	            // parsed; the catch below turns that into an "error" entry.
	            tempURL = tempURL + "&dbType="+getDatabaseType(productHome)+ "&convDS=" + isConverted;
		
			File old = new File( productHome + File.separator + "localhost.dtd");
				if (old.exists()) {	
					old.delete();
            }
			
           
	            HTTPBaseUtil httpUtil = HTTPBaseUtil.getInstance();
	            String proxy = eProps.getProperty("proxy.host");
	            // The proxy is configured, and prox=true added to the query, only when proxy.host
	            // is non-empty.
	            if(proxy!=null && !"".equals(proxy)) {
	            	 httpUtil.setProxyToHttpConnection(eProps);
	            	 tempURL+="&prox=true";
  	            }
	        	HTTPConnection con = httpUtil.getHTTPConnection(tempURL);
	  	// URL.getFile() yields the path plus query string, so every parameter travels in the query
	  	// of the POST.
	  	HTTPResponse bal = con.Post(new URL(tempURL).getFile());

            // Only status 200 loads the reply. Any other status leaves returnedProps empty, so the
            // caller finds no startIDRange.
            if (bal.getStatusCode() == 200) {
		returnedProps.load(bal.getInputStream());
            } else {
                System.out.println("WARNING: EnterpriseStartUpUtil.registerWithAdminServer() Unable to Register with Admin Server .......... ");
            }
            // A non-numeric start-id throws NumberFormatException, which is caught and recorded as
            // the error. Without a returned start-id, an existing server.startidrange from
            // enterprise.txt is used.
            String startID = returnedProps.getProperty("startIDRange");
            if (startID != null) {
                collectorStartID = Long.parseLong(startID);
            } else if (eProps.getProperty("server.startidrange") != null) {
                collectorStartID = Long.parseLong(eProps.getProperty("server.startidrange"));
            }
		
        } catch (Exception exp) {
        	exp.printStackTrace();
            // The exception object itself, not its text, is placed into the caller's Properties.
            eProps.put("error", exp);
        }
        return returnedProps;
    }

    public static void saveStartIDInEntepriseTxtFile(Properties installProps, File destinationFile, String key){
		EnterpriseStartUpUtil.saveStartIDInEntepriseTxtFile(installProps, destinationFile, key, null);
    }
    /**
     * Rewrites the file line by line and overwrites it. It drops "error=" lines unless
     * installProps has an error, drops "isDeleted=" lines unless it has isDeleted, and drops lines
     * containing delKey. Every line containing key becomes key=value; if none matched, key=value
     * is appended. Matching is by substring. For example, lines "server.type=DS" and "error=x"
     * with key server.startidrange=1000 and no error give
     * "server.type=DS\nserver.startidrange=1000\n".
     */
    public static void saveStartIDInEntepriseTxtFile(Properties installProps, File destinationFile, String key, String delKey){
		BufferedReader envPropReader = null;
        FileOutputStream fOut = null;
        boolean add = true;
        boolean execludeErrorTag = (installProps.get("error") == null);
		boolean excludeDelTag = (installProps.get("isDeleted") == null);

        try {
            envPropReader = new BufferedReader( new FileReader(destinationFile) );
            StringBuffer buff = new StringBuffer();
            String temp = null;
            while((temp = envPropReader.readLine()) != null){
                if(execludeErrorTag && temp.indexOf("error=") != -1){
                    //Execlude all other error-tags. We want only one tag.
                    continue;
                }
				if(excludeDelTag && temp.indexOf("isDeleted=") != -1){
                    continue;
                }
				if(delKey != null && temp.indexOf(delKey) != -1){
					continue;
				}
				// Each matching line is replaced, so two matching lines become two identical
				// key=value lines.
				if(temp.indexOf(key) != -1){
                    temp = key+"="+installProps.get(key);
                    add = false;
                }
                buff.append(temp);
                buff.append("\n");
            }
            envPropReader.close();
            envPropReader = null;
            if(add){
                buff.append(key+"="+installProps.getProperty(key));
                buff.append("\n");
            }
            // getBytes uses the platform default charset.
            byte[] d = buff.toString().getBytes();
            fOut = new FileOutputStream(destinationFile);
            fOut.write(d);

        }catch(Exception exp){
          exp.printStackTrace();
        }finally{
            try{
                if(envPropReader != null) envPropReader.close();
                if(fOut != null) fOut.close();
            }catch(Exception exp){
               fOut = null;
            }
        }
    }
    
    /**
     * Always exits with status -1, including after a success message.
     */
    private static void printUsage(String msg) {
        System.out.println(msg); //No I18N
        System.exit(-1);
    }

    public static void main(String[] args) {
    	// Zero or more than two arguments print usage and exit; a second argument has an effect
    	// only when it is exactly "converted".
    	if ((args.length == 0)|| (args.length > 2)) {
            String useage = "Usage: java EnterpriseStartUpUtil <Product Home Directory>";//No I18N 
            printUsage(useage); 
        }
        String installDirLoc = args[0];
	if ( args.length >= 2 && "converted".equals(args[1])){//no I18N
            isConverted = true;
        }
        getStartID(installDirLoc);
    }
	/**
	 * Reads buildnumber from troubleshooting/build.properties and keeps the text before the first
	 * underscore, so "1234_5" becomes "1234". Any failure is printed and yields an empty string.
	 */
	private static String getBuildNumber(String productHome) {
		String fileName = productHome + File.separator + "troubleshooting" + File.separator + "build.properties";//no i18n
		FileInputStream buildInput  = null;
		Properties buildProperty  = new Properties();
		try {
			String stringbuildnumber;
			buildInput  = new FileInputStream(new File(fileName));
			buildProperty .load(buildInput );
			stringbuildnumber = ((String)buildProperty.get("buildnumber"));//no i18n
			int underscoreIndex;
			if((underscoreIndex = stringbuildnumber.indexOf("_")) >= 0){//no i18n
				stringbuildnumber = stringbuildnumber.substring(0,underscoreIndex);
			}				
			return stringbuildnumber;
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				buildInput.close();
			} catch(Exception ee) {
				ee.printStackTrace();
			}
		}
		return new String();
	}

        /**
         * Parses conf/Persistence/persistence-configurations.xml and returns the value of the last
         * configuration element named DBName, or "" if there is none.
         */
        public static String getDatabaseType(String productHome) throws Exception {
            String dbName = "";
            String separator = File.separator;
            String conf_path = productHome + separator + "conf" + separator;//No I18N
            conf_path += "Persistence" + separator + "persistence-configurations.xml";//No I18N
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            docBuilder.setEntityResolver(new DefaultHandler(){
                   public InputSource resolveEntity (String publicId, String systemId){
                          // External entities whose system id contains db-config or
                          // persistence-configuration resolve to empty input, so they are not
                          // fetched; returning null leaves the rest to the parser's default
                          // resolution.
                          if(systemId.contains("db-config") || systemId.contains("persistence-configuration"))
                          {
                                 return new InputSource(new StringReader(""));
                          }
                          else
                          {
                                 return null; 
                          }
                   }

            });
            Document doc = docBuilder.parse(new FileInputStream(conf_path));
            NodeList configList = doc.getElementsByTagName("configuration");
            for (int i = 0; i < configList.getLength(); i++) {
                Element ele = (Element)configList.item(i);
                if ("DBName".equals(ele.getAttribute("name"))) {
                    dbName = ele.getAttribute("value");
                }
            }
            return dbName;
	}

        public static boolean isConvertedCollector() {
          return isConverted;
        }

        public static long getCollectorStartID() {
          return collectorStartID;
        }

        /**
         * Returns an empty string when the local host name cannot be looked up.
         */
        public static String getHostName() {
          String hName = "";
          try {
              hName = InetAddress.getLocalHost().getHostName();
          }catch(Exception e){
          }
          return hName;
        }

}
