/*
 * Handles a collector's registration with an admin server and answers with plain key=value lines.
 * It does nothing unless the JVM runs as an admin server. It then checks that the collector's
 * database type matches the admin's, enrolls the collector through AdminServerUtil to get its
 * start ID range, and writes that value back. In the "event" context it also reports the central
 * archive status and may create a per-collector archive folder. Finally it sends the list of
 * tables to sync. Once the writer exists, any failure is reported as error=true plus a stack
 * trace.
 */
package com.adventnet.la.enterprise.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.enterprise.AdminServerUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This Servlet is used to Register the Collector with the Admin Server.
 *
 */

public class Register extends HttpServlet {

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	    validateRequest(req,res);
    }
	

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		validateRequest(req,res);
    }

	private void validateRequest(HttpServletRequest req, HttpServletResponse res)
	{
		// With the isAdminServer system property absent or not exactly "true", the request gets an
		// empty response and nothing is enrolled.
		boolean isAdminServer = "true".equals(System.getProperty("isAdminServer"));
		if(!isAdminServer)
		{
			return;
		}

		String dnsName = req.getParameter("dName");
    	String ip = req.getRemoteAddr();
    	String name = req.getRemoteHost();
    	String protocol = req.getProtocol();
    	String webServerPort = req.getParameter("webServerPort");
    	String useHttps = req.getParameter("https");
    	String buildNumber = req.getParameter("buildNumber");
    	String dbType = req.getParameter("dbType");
    	String proxyConfig = req.getParameter("prox");
    	req.getParameter("action");
    	// When convDS is absent this stays null rather than false. Otherwise "true" in any case
    	// gives true and any other text gives false.
    	Boolean isConvertedDs = req.getParameter("convDS")!=null?new Boolean(req.getParameter("convDS")):null;

    	System.out.println(" Register: Request from Host "+dnsName+" with ip address "+ip+" received. Protocol= "+protocol
    										+ " Web Server Port= " + webServerPort + " Use Https= "+ useHttps + " Build Number= " + buildNumber + " isConvertedDs= " + isConvertedDs + " dbType= " + dbType);

    	PrintWriter writer = null;
    	try
    	{
			AdminServerUtil eUtil = AdminServerUtil.getInstance();
			writer = res.getWriter();

			// The admin side defaults to "mysql". A request without dbType never matches, because
			// equals(null) is false, so it gets the mismatch message and is not enrolled.
			String adminDBType = System.getProperty("DBType", "mysql");
			if( !adminDBType.equals(dbType) )
			{
				System.out.println("Error ::::: Database Type mismatch unable to register");
				writer.println("DBTypeMsg=Database Type mismatch unable to register");
				return;
			}

			// The returned range start is written to the collector and also used below to work out
			// the collector ID for the archive folder.
			long startIDRange = eUtil.enrollServerDetails(dnsName != null ? dnsName : name, webServerPort, buildNumber, proxyConfig, useHttps, isConvertedDs);
				
				System.out.println("Register: Obtained the startIDRange for this server .........");
				writer.println("startIDRange="+startIDRange);
				// Runs only when the Context property is "event"; the default "fw" skips the
				// archive handling.
				if( System.getProperty("Context", "fw").equals("event") )
				{
					DataObject obj = DataAccess.get("SystemConfigurations", (Criteria)null);
					// Failures here are caught locally, so the table list below is still sent even
					// if the archive lookup or folder creation fails.
					try {
						String cenArchStatus = (String)obj.getValue("SystemConfigurations", "CONF_VALUE", new Criteria( new Column("SystemConfigurations", "CONF_NAME"), "centralArchiveStatus", 0));
						writer.println("isCentralArchiveEnabled="+cenArchStatus);
						if( "true".equals(cenArchStatus) )
							createArchiveDirectory(obj, eUtil.getCollectorID(startIDRange));
		        		}
						catch (Exception ee) {
						ee.printStackTrace();
					}
				}
				
				DataObject tablesToSync = eUtil.getTablesToSync();
				System.out.println("Register: Sending TablesToSync ");
				// Each SystemConfigurations row in the sync result becomes one
				// "CONF_NAME=CONF_VALUE" line after a "tablesToSync=populate" marker. A null or
				// table-less result sends an error line instead.
				if( tablesToSync != null && tablesToSync.getTableNames().size() != 0 )
				{
					java.util.Iterator itr = tablesToSync.getRows("SystemConfigurations");
					writer.println("tablesToSync=populate");
					while(itr.hasNext())
					{
						Row r = (Row) itr.next();
						String tableName = (String)r.get("CONF_NAME");
						String columnName = (String)r.get("CONF_VALUE");
						writer.println(tableName+"="+columnName);
					}
				}
				else
				{						
						writer.println("error=Unable to reterive the list of table names to sync");
				}
			System.out.println("Register: Completed sending data to distributed fwa !!");
    	}
    	catch(Exception exp)
    	{
			exp.printStackTrace();
			// The writer is null only if getWriter itself failed; the error is then only printed
			// to the server log.
			if( writer != null )
			{
				writer.println("error=true");
				writer.print("errorMsg=");
				exp.printStackTrace(writer);
			}
    	}

	}
	
	/**
	 * Reads sysArchiveLocation from the same SystemConfigurations data. The literal value
	 * "archive" is resolved under server.home; any other value is used as given. For example,
	 * server.home /opt/s and collector 3 give /opt/s/archive/3. The mkdirs result is not checked.
	 */
	private void createArchiveDirectory(DataObject obj, long collectorID) throws Exception {
		String archiveHome = (String)obj.getValue("SystemConfigurations", "CONF_VALUE", new Criteria( new Column("SystemConfigurations", "CONF_NAME"), "sysArchiveLocation", 0));
		if( "archive".equals(archiveHome) )
			archiveHome = System.getProperty("server.home")+File.separator+archiveHome;
			File collectorDir = new File(archiveHome+File.separator+collectorID);
			if( !collectorDir.exists() )
			{
				System.out.println("Creating Directory for the registed Collector ::::::: "+collectorDir);
				collectorDir.mkdirs();
			}
	}
}
