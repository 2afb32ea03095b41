/*
 * Singleton that decides which collectors still need a license pushed to them. Pushing is pending
 * once Wield's user type is "R", either when the singleton is created or when reApplyLicense runs;
 * nothing sets it back to false. isApplyLicense returns true for a collector until
 * updateLicenseStatus records it. reApplyLicense clears those records and restarts the collector
 * tasks, so each collector is licensed again.
 */
package com.adventnet.la.enterprise.dc;

import com.adventnet.la.distributed.DistributedSystemProperties;
import com.adventnet.la.distributed.DistributedSystemUtil;
import com.adventnet.tools.prevalent.Wield;

import java.util.HashSet;
import java.util.logging.Level;

public class SyncUtil {
    private static SyncUtil sUtil = null;
    private boolean upgradeLicense = false;
    private HashSet licenseAppliedCollectors = null;

    /**
     * Creates the instance on first call; the lock makes concurrent first calls share one
     * instance.
     */
    public static synchronized SyncUtil getInstance(){
        if(sUtil == null){
            sUtil = new SyncUtil();
        }
        return sUtil;
    }

    private SyncUtil(){
        licenseAppliedCollectors = new HashSet();
        String licenseType = Wield.getInstance().getUserType();
        if("R".equals(licenseType)){
            upgradeLicense = true;
        }
    }

    public void reApplyLicense(){
        String licenseType = Wield.getInstance().getUserType();
        if("R".equals(licenseType)){
            upgradeLicense = true;
            licenseAppliedCollectors.clear();
            try{
                DistributedSystemProperties.LOGGER.log(Level.INFO,"SyncUtil.reApplyLicense :: Applying licence to Managed server");
                DCManager dcm = DCManager.getInstance();
                dcm.restartCollectorTask();
            }catch(Exception e){
                DistributedSystemUtil.log(e);
            }
        }
    }
    
    boolean isApplyLicense(long collectorID){
        // Example: with pushing pending and collector 5 unrecorded this gives true; after
        // updateLicenseStatus(5) it gives false.
        if(upgradeLicense && !licenseAppliedCollectors.contains(new Long(collectorID))){
            return true;
        }
        return false;
    }

    void updateLicenseStatus(long collectorID){
        licenseAppliedCollectors.add(new Long(collectorID));
    }

}
