/*
 * Declares native methods, taking domain names, hosts and credentials, whose bodies live in two
 * native libraries loaded once at class initialization; getDomainFlatName is static, so only it
 * can be called without an instance. Text passed to agentLog is written to the class logger at
 * INFO level.
 */
package com.adventnet.servicedesk.asset.util;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkStationDiscoverUtil {

    private static final Logger LOGGER = Logger.getLogger(WorkStationDiscoverUtil.class.getName());

    static{
        // Both loads finish before any native call can link; if either library is absent from the
        // library path, class initialization throws UnsatisfiedLinkError and the class cannot be
        // used.
        System.loadLibrary("AssetUtil");
        System.loadLibrary("ADGroups");
    }

    public native String[] getDomains();

    /**
     * Returns a raw ArrayList, so callers must cast each element themselves.
     */
    public native ArrayList getOUsInDomain(String domainName1, String dcName, String domainuser, String password, boolean getuseroups);

    public native String[] getADUsers(String domainNamePath, String domainName, String user, String password, String attributeFilter, boolean isUserEnabled);

    public native String[] getADComputers(String domaName, String adIP, String user, String password) ;

    public native ArrayList GetGroups(String domaName, String adIP, String user, String password);

    public native String[] GetGroupBasedUsers(String GroupDomain,String domainName, String grpName, String user, String password);

    public native ArrayList getStaticOUsandGroups(String domaName, String adIP, String user, String password, String[] ous, boolean isOUs);

    public native boolean isvalidDomainName(String domainName, String login, String password, String domainDn);

    public static native String getDomainFlatName(String serverForSearch,String initialSearchDomain,String outOfForestAcperator, String outOfForestPass);


    public void agentLog(String log) {
        // The {0} placeholder is replaced by log when the record is formatted.
        LOGGER.log(Level.INFO, "Log message from Agent : {0}", log);
    }

    // Always reports no error, whatever the error string.
    public int getAdventNetErrorCode(String errStr) throws Exception {
        int errorCode = 0;
        return errorCode;
    }


}
