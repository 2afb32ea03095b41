/*
 * Registers a managed server with this admin server and writes the outcome back as key=value lines
 * in the response body. It first checks the admin-server flag and the database type, then enrolls
 * the caller through AdminServerUtil to get a start ID range. It may also schedule a
 * collector-details reset for the enterprise sync migration. In the event context it also reports
 * whether central archiving is on, and if so creates a directory for the collector. Failures are
 * logged and answered with error=true and a stack trace.
 */
package com.adventnet.la.enterprise.servlet;

import com.adventnet.ds.query.Criteria;
import com.adventnet.la.LaUtil;
import com.adventnet.la.distributed.DistributedSystemProperties;
import com.adventnet.la.distributed.DistributedSystemUtil;
import com.adventnet.la.enterprise.AdminServerUtil;
import com.adventnet.la.enterprise.dc.DeleteCollectorDetails;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class that gets the startID Value for the managed server and sends back in the response.
 */
public class Register extends HttpServlet{

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        validateRequest(req,res);
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
       validateRequest(req,res);
    }

    private void validateRequest(HttpServletRequest req, HttpServletResponse res){

        // Only an isAdminServer property of exactly "true" passes; otherwise the request ends with
        // an empty response body.
        boolean isAdminServer = "true".equals(System.getProperty("isAdminServer"));
        //if this is not admin server we return.
        if(!isAdminServer){return;}
		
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
        String startID = req.getParameter("startID");
        String entReset = req.getParameter("EnterpriseMigration");
        // When convDS is absent, null is passed on instead of false; a present value becomes true
        // only for "true" in any letter case.
        Boolean isConvertedDs = req.getParameter("convDS")!=null?new Boolean(req.getParameter("convDS")):null;
        DistributedSystemProperties.LOGGER.log(Level.INFO, "Register request from Managed server HostName = {0}, startID = {1}", new Object[]{dnsName, startID}); 
        System.out.println(" Register: Request from Host "+dnsName+" with ip address "+ip+" received. "+
                                    "Protocol= "+protocol+" Web Server Port= "+webServerPort+" Use Https= "+
                                                            useHttps+" Build Number= "+buildNumber+" isConvertedDs= "+isConvertedDs+" dbType= "+dbType);
        PrintWriter writer = null;
        try{
            AdminServerUtil eUtil = AdminServerUtil.getInstance();
            writer = res.getWriter();
            // The admin side defaults to mysql; a caller that omits dbType (null) never matches,
            // so it gets only the DBTypeMsg line and is not enrolled.
            String adminDBType = System.getProperty("DBType", "mysql");
            
            if(!adminDBType.equals(dbType)){
                System.out.println("Error ::::: Database Type mismatch unable to register");
                writer.println("DBTypeMsg=Database Type mismatch unable to register");
                return;
            }
            
            // The remote host name stands in when dName is absent; the returned range is sent back
            // and also used to look up the collector ID for the archive directory.
            long startIDRange = eUtil.enrollServerDetails(dnsName!=null?dnsName:name, ip, webServerPort,buildNumber,proxyConfig, useHttps, isConvertedDs,startID);
            // Any EnterpriseMigration value, even an empty one, marks the migration as started.
            // The status is then read back from the configuration, so a "start" stored earlier
            // also schedules a reset on each later registration.
            if(entReset != null){
                LaUtil.updateConfigValue("EnterpriseSyncMigration_11130","start");
            }
            String enterpriseMigrationStatus = (String) LaUtil.getSysConfiguration("EnterpriseSyncMigration_11130");
            if(enterpriseMigrationStatus != null && enterpriseMigrationStatus.equals("start")) {
               DeleteCollectorDetails.getInstance().scheduleReset();
            }
            System.out.println("Register: Obtained the startIDRange for this server .........");
            writer.println("startIDRange="+startIDRange);
            // Context defaults to "fw", so this step runs only when Context is "event". The inner
            // catch keeps an archive failure from turning an already written startIDRange into an
            // error response.
            if(System.getProperty("Context", "fw").equals("event")){
                try{
                    Boolean cenArchStatus = DistributedSystemUtil.AdminServerUtil.isCentralArchiveEnabled();
                    writer.println("isCentralArchiveEnabled="+cenArchStatus);
                    if(cenArchStatus){
                        createArchiveDirectory(eUtil.getCollectorID(startIDRange));
                    }
                }catch(Exception ee){
                    ee.printStackTrace();
                }
            }
            System.out.println("Register: Completed sending data to distributed fwa !!");
            DistributedSystemProperties.LOGGER.log(Level.INFO, "Register succeeded for Managed server HostName = {0}, startID = {1}", new Object[]{dnsName, startID});
        }catch(Exception exp){
            exp.printStackTrace();
            DistributedSystemProperties.LOGGER.log(Level.SEVERE, "Register failed for Managed server HostName = {0}, startID = {1}", new Object[]{dnsName, startID});
            // The writer is null only when getWriter itself failed; in that case nothing is
            // written to the response.
            if (writer != null) {
                writer.println("error=true");
                writer.print("errorMsg=");
                exp.printStackTrace(writer);
            }
        }
    }
     
    private void createArchiveDirectory(long collectorID)throws Exception{
        // Only the first configuration row is used; with no rows, no directory is created.
        DataObject obj = PersistenceDBUtil.getPersistence().get("CentralizedArchiveSSHConfigurations",(Criteria)null);
        if(!obj.isEmpty()){
            String archiveHome = (String)obj.getFirstRow("CentralizedArchiveSSHConfigurations").get("ARCHIVE_LOCATION");
            // The literal value "archive" is taken relative to server.home, e.g. /opt/app gives
            // /opt/app/archive/<collectorID>; any other value is used as given.
            if("archive".equals(archiveHome)){
                archiveHome = System.getProperty("server.home")+File.separator+archiveHome;
            }
            File collectorDir = new File(archiveHome+File.separator+collectorID);
            if(!collectorDir.exists()){
                System.out.println("Creating Directory for the registed Collector ::::::: "+collectorDir);
                // mkdirs also creates any missing parent directories of the archive location.
                collectorDir.mkdirs();
            }

        }
    }

}
