/*
 * Handles a managed server's registration request. It rejects the request when the server's
 * database type differs from this server's, and otherwise enrolls the host and returns the
 * assigned start-ID range in a JSON response. In the event context it also reports the central
 * archive status and, when archiving is on, makes sure an archive folder exists for the new
 * collector. `REGISTER_RESPONSE` is 1 on success and 0 on rejection or enrollment failure.
 */
package com.adventnet.la.distributed;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.enterprise.AdminServerUtil;
import com.adventnet.la.enterprise.EnterpriseException;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;

import java.io.File;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

class ManagedServerRegistration {

    static JSONObject registerManagedServerDetails(JSONObject managedServerDetails) throws JSONException {

        JSONObject registerResponse = new JSONObject();
        // `JSONObject.get` throws JSONException when a key is missing, so each of these required
        // fields aborts the method with that exception rather than with an error response.
        String dbType = (String) managedServerDetails.get("dbType");
        String adminDBType = DistributedSystemProperties.getInstance().getDbType();

        // A null `dbType` also counts as a mismatch, because `equals` returns false for it.
        if (!adminDBType.equals(dbType)) {
            DistributedSystemProperties.LOGGER.log(Level.INFO, "Error :::::" +
                    " Database Type mismatch unable to register");
            registerResponse.put("error", "Database Type mismatch unable to register");
            registerResponse.put("REGISTER_RESPONSE", 0);
            return registerResponse;
        }

        String hostIP = (String) managedServerDetails.get("remoteIP");
        String startID = (String) managedServerDetails.get("startID");
        String useHttps = (String) managedServerDetails.get("useHttps");
        String webServerPort = (String) managedServerDetails.get("webServer.port");
        String buildNumber = (String) managedServerDetails.get("buildNumber");
        // Only the text "true", in any case, makes `isConverted` true.
        boolean isConverted = Boolean.parseBoolean(managedServerDetails.get("isConverted").toString());
        String hostName = (String) managedServerDetails.get("hostName");
        hostName = DistributedSystemUtil.getHostNameFromFQDN(hostName);
        String proxyConfig = (String) managedServerDetails.get("proxyConfig");
        try {
            // An EnterpriseException thrown here is answered with the duplicate-StartID error
            // response below.
            long startIDRange = AdminServerUtil.getInstance().enrollServerDetails(
                    hostName, hostIP, webServerPort, buildNumber, proxyConfig, useHttps, isConverted, startID);
            DistributedSystemProperties.LOGGER.log(Level.INFO, "Register: Obtained the startIDRange for this server : " + startIDRange);
            registerResponse.put("server.startidrange", startIDRange);
            // Failures while reading the archive settings or creating the folder are logged and
            // swallowed, so registration still reports success.
            try {
                // This block runs when the `Context` property is unset or is exactly "event".
                if(System.getProperty("Context", "event").equals("event")){
                    DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get("SystemConfigurations", (Criteria) null);
                    String cenArchStatus = (String) dataObject.getValue("SystemConfigurations", "CONF_VALUE",  new Criteria(new Column("SystemConfigurations", "CONF_NAME"),"centralArchiveStatus",0));
                    registerResponse.put("isCentralArchiveEnabled", cenArchStatus);

                    // `"true".equals` also covers a missing status value, which simply skips
                    // folder creation.
                    if("true".equals(cenArchStatus)){
                        createArchiveDirectory(dataObject, DistributedSystemUtil.AdminServerUtil.getCollectorIDFromStartID(startIDRange));
                    }
                }
            } catch (Exception e) {
                DistributedSystemUtil.log(e);
            }

            registerResponse.put("REGISTER_RESPONSE", 1);
            DistributedSystemProperties.LOGGER.log(Level.INFO, "Register: Completed sending data to distributed EventLogAnalyzer !!");
            DistributedSystemProperties.LOGGER.log(Level.INFO, "Register succeeded for Managed server HostName = {0}, startID = {1}", new Object[]{hostName, startID});
        } catch (EnterpriseException e) {
            DistributedSystemProperties.LOGGER.log(Level.SEVERE, "Register failed for Managed server HostName = {0}, startID = {1}", new Object[]{hostName, startID});
            registerResponse.put("error", "Unable to Register with Admin Server .......... 1) "
                    + "Due to duplicate StartID, Contact Support");
            registerResponse.put("REGISTER_RESPONSE", 0);
            DistributedSystemUtil.log(e);
        }

        return registerResponse;
    }

    /**
     * The folder is `<archive location>/<collectorID>`, and the literal location "archive" is
     * resolved under `server.home`. For example, server.home /srv/app and collector 3 give
     * /srv/app/archive/3, and a folder that already exists is left alone.
     */
    private static void createArchiveDirectory(DataObject obj,long collectorID) throws Exception{

        String archiveHome = (String) obj.getValue("SystemConfigurations","CONF_VALUE", new Criteria(new Column("SystemConfigurations","CONF_NAME"),"sysArchiveLocation",0));
        if("archive".equals(archiveHome)){
            archiveHome = System.getProperty("server.home") + File.separator + archiveHome;
        }
        File collectorDir = new File(archiveHome + File.separator + collectorID);
        if ( !collectorDir.exists()){
            DistributedSystemProperties.LOGGER.log(Level.INFO, "Creating Directory for the registered Collector ::::::: " + collectorDir);
            collectorDir.mkdirs();
        }
    }
}
