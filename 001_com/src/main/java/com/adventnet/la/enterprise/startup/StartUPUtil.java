/*
 * Starts this server in the role stored in the database or, on a first start, in the enterprise
 * properties file. A "DS" server binds a notification listener, registers with the admin server
 * and, on a cold start, records its start ID and drops the isConverted key before starting up. An
 * "AS" server marks itself as admin server and turns on proxy use when a proxy host is set. Any
 * other role aborts startup. After a cold start the chosen role is saved to the database, so later
 * starts are warm and ignore server.type in the file.
 */
package com.adventnet.la.enterprise.startup;

import com.adventnet.la.distributed.DistributedStartUpUtil;
import com.adventnet.la.distributed.DistributedSystemConstants;
import com.adventnet.la.distributed.DistributedSystemException;
import com.adventnet.la.distributed.DistributedSystemProperties;
import com.adventnet.la.distributed.DistributedSystemUtil;
import com.adventnet.la.enterprise.AdminServerUtil;
import com.adventnet.la.enterprise.EnterpriseException;
import com.adventnet.la.enterprise.HTTPUtil;
import com.adventnet.la.enterprise.dc.DataHandlerUtil;

import java.util.Properties;

public class StartUPUtil {

    private static StartUPUtil sUtil = null;

    private StartUPUtil() {

    }

    /**
     * Lazily builds the single instance; synchronized so two concurrent first calls cannot each
     * create one.
     */
    public static synchronized StartUPUtil getInstance() {
        if ( sUtil == null ) {
            sUtil = new StartUPUtil();
        }

        return sUtil;
    }

    public void initialize ()  throws 
              DistributedSystemException.DistributedException, EnterpriseException {
              
        Properties enterpriseProperties = DistributedSystemProperties.getInstance ().getEnterpriseProperties ();
        String serverTypeFromDB = DistributedSystemUtil.getServerTypeFromDB();
        
        // A role already in the database means a warm start; null means a cold start, e.g. a first
        // launch with server.type=DS in the file gives serverType "DS".
        boolean isWarmStart = ( serverTypeFromDB != null ) ? true : false;
        
        String serverType = ( isWarmStart == true ) ? serverTypeFromDB : enterpriseProperties.getProperty ("server.type");
        
        if ( "DS".equals ( 
                                        serverType ) ) {
        	DistributedSystemUtil.ManagedServerUtil.bindDeleteUpdateNotificationListener();
        	
            boolean isConverted = DistributedSystemUtil.ManagedServerUtil.isConverted();

            String startID = String.valueOf (DistributedSystemProperties.getInstance ().getStartID ());
            
            boolean registerStatus = DistributedStartUpUtil.registerWithAdminServer( startID, isConverted );
            
            // A failed registration throws before startup and before the role is saved, so the
            // next start is treated as cold again.
            if ( registerStatus == false ) {
                throw new DistributedSystemException.DistributedException("Error occured while registering with Admin Server !!");
            }           
            
            if ( isWarmStart == false ) { //If Cold Start
                // Only on a cold start is the current start ID written to the file as
                // server.startidrange.
                DistributedSystemUtil.updateEnterpriseProperties ( 
                                        "server.startidrange", 
                String.valueOf(DistributedSystemProperties.getInstance ().getStartID ()) );

                DistributedSystemUtil.deleteKeyFromEnterpriseProperties ( 
                                        DistributedSystemConstants.Files.Enterprise.PATH,
                                        "isConverted"
                                                                        );
                
            }
            System.setProperty("server.type", "DS");
            DistributedSystemUtil.ManagedServerUtil.startUp();
            DataHandlerUtil.getInstance ();
        }
        else if ( "AS".equals ( 
                                                                    serverType ) ) {
            System.setProperty("server.type", "AS");
            System.setProperty("isAdminServer", "true");
            
            AdminServerUtil.getInstance();
            final String proxyHost = enterpriseProperties.getProperty("proxy.host");
            // A missing or empty proxy.host leaves HTTPUtil uninitialized and the admin proxy
            // setting untouched.
            if (proxyHost != null && !"".equals(proxyHost))
            {
                HTTPUtil.getInstance().init(enterpriseProperties);
                AdminServerUtil.getInstance().setAdminProxyConfig( true );
            }
        }
        else {
            // Also reached when serverType is null, as on a cold start with no server.type in the
            // file.
            throw new DistributedSystemException.DistributedException ("Invalid Server Type value " +
                                "encountered, hence quitting.");
        }

        // Reached only for "DS" or "AS", since every other role has already thrown.
        if ( isWarmStart == false ) { //If Cold Start
            DistributedSystemUtil.updateServerTypeInDB(serverType);
        }    

    }


}
