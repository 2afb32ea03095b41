/*
 * Runs one sync cycle each time the scheduler fires. It builds the payload into a memory buffer
 * and, only when changes exist, posts it to the admin server with the build number and the sync
 * type. It then acts on the STATUS_CODE header in the reply. A static lock keeps runs from
 * overlapping, and the admin-server-down flag is updated from whether the connection succeeded.
 */
package com.adventnet.la.distributed;

import HTTPClient.HTTPResponse;

import com.adventnet.persistence.DataAccessException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * This class gets the appended query String from
 * <code>ManagedServerSyncHandler</code> & sends the Data to the AdminServer.
 * If the Result received is 200, the status code returned by the AdminServer
 * is handled, and on success <code>ManagedServerSyncHandler</code> is
 * requested to update the Cruncherpointer.
 */
public class ManagedServerSyncRunner implements Runnable
{
    @Override
    public void run()
    {
        DistributedSystemProperties.LOGGER.log(Level.FINE, "ManagedServerSyncRunner.run() : started running");
        // Each run uses a new runner and handler, so per-run fields never carry over between
        // scheduled runs.
        new ManagedServerSyncRunner().syncData();
        DistributedSystemProperties.LOGGER.log(Level.FINE, "ManagedServerSyncRunner.run() : finished running");
    }

    /**
     * Static, so it is shared by all instances. It also serializes a run started by the scheduler
     * with any other call to syncData.
     */
    private static final Object SYNC_RESET_LOCK = new Object();

    private ManagedServerSyncHandler syncHandler;

    ManagedServerSyncRunner()
    {
        syncHandler = new ManagedServerSyncHandler();
    }

    private void syncData()
    {
        synchronized (SYNC_RESET_LOCK)
        {
            DistributedSystemProperties.LOGGER.log(Level.FINE, "ManagedServerSynchronizer.syncData() : starting sync");

            try
            {
                // The whole payload is held in memory until it is sent.
                try (final OutputStream out = new ByteArrayOutputStream())
                {
                    // False means either no changes or an error while building. In both cases
                    // nothing is sent and no pointers move.
                    if (syncHandler.sync(out)) // is there any changes available for syncing to admin server
                    {
                        try
                        {
                            final DistributedSystemServletHandler.HttpParameter managedServerBuildHeader = new DistributedSystemServletHandler.HttpParameter("buildNumber", DistributedSystemProperties.getInstance().getBuildNumber());
                            // 2 = cold sync, 1 = warm sync
                            final DistributedSystemServletHandler.HttpParameter syncTypeHeader = new DistributedSystemServletHandler.HttpParameter("syncType", DistributedSystemUtil.ManagedServerUtil.isColdSync() ? (short) 2 : (short) 1);
                            
                            DistributedSystemProperties.LOGGER.log(Level.INFO, "ManagedServerSynchronizer.syncData() : {0} {1}", new Object[]
                            {
                                managedServerBuildHeader, syncTypeHeader
                            });
                            
                            final ArrayList<DistributedSystemServletHandler.HttpParameter> httpParameters = new ArrayList<>();
                            httpParameters.add(managedServerBuildHeader);
                            httpParameters.add(syncTypeHeader);

                            // Nothing is committed here. Without a success code, the next run
                            // reads the same pointers and sends the same data again.
                            final HTTPResponse httpResponse = DistributedSystemServletHandler.syncWithAdminServer(out, httpParameters);
                            if (httpResponse.getStatusCode() == 200)
                            {
                                if (httpResponse.getHeader("STATUS_CODE") != null)
                                {
                                    DistributedSystemProperties.LOGGER.log(Level.INFO, "ManagedServerSynchronizer.syncData() : AS response STATUS_CODE : {0}", httpResponse.getHeader("STATUS_CODE"));
                                    // A non-numeric STATUS_CODE makes Short.valueOf throw. The
                                    // generic catch below logs it, and the admin-server-down flag
                                    // is left unchanged.
                                    handleResponse(Short.valueOf(httpResponse.getHeader("STATUS_CODE")), httpResponse.getHeader("EXCEPTION_MESSAGE"));
                                }
                                else
                                {
                                    DistributedSystemProperties.LOGGER.log(Level.SEVERE, "ManagedServerSynchronizer.syncData() : {0} = {1}", new Object[]{"STATUS_CODE", httpResponse.getHeader("STATUS_CODE")});
                                }
                            }
                            else
                            {
                                DistributedSystemProperties.LOGGER.log(Level.SEVERE, "ManagedServerSynchronizer.syncData() : httpResponse StatusCode = {0}", httpResponse.getStatusCode());
                            }
                            // Reached only when a response came back and was handled without an
                            // exception.
                            DistributedSystemParameters.setAdminServerDown(false);
                        }
                        catch (ConnectException ce) {
                        	// The admin server could not be reached. No state is committed, so the
                        	// next scheduled run retries the same data.
                        	DistributedSystemParameters.setAdminServerDown(true);
                        	DistributedSystemProperties.LOGGER.log(Level.WARNING,"ManagedServerSyncRunner.syncData :: Admin server not reachable");
                        }
                        catch (Exception e)
                        {
                            DistributedSystemUtil.log(e);
                        }
                    }
                    else
                    {
                        // No changes available to sync
                        DistributedSystemProperties.LOGGER.log(Level.FINE, "ManagedServerSynchronizer.syncData() : No changes available to sync");
                    }
                }
            }
            catch (Exception e)
            {
                DistributedSystemUtil.log("ManagedServerSynchronizer.syncData() : Exception occurred during distributed table sync", e);
            }
            DistributedSystemProperties.LOGGER.log(Level.FINE, "ManagedServerSynchronizer.syncData() : finished sync");
        }
    }

    /**
     * Maps the admin server's status codes to actions. Code 1 commits progress. Codes 2, 6 and 7
     * reset everything and force an immediate full sync. Codes 3 and 4 restart the schedule after
     * a 30-unit delay. Codes 5, 8 and 9 and unknown codes are only logged, which leaves the
     * pointers unchanged for a retry.
     */
    private void handleResponse(final short statusCode, final String exceptionMessage) throws DataAccessException, DistributedSystemException.InvalidCaseException
    {
        switch (statusCode)
        {
            case 1: // sync succeeded
                {
                    DistributedSystemProperties.LOGGER.log(Level.FINE, "ManagedServerSynchronizer.syncData() : StatusMessage.SYNC_SUCCEEDED");
                    syncHandler.updateStatesOnSyncSuccess();
                    break;
                }
            case 2: //fall through
            case 6: //fall through
            case 7:
                {
                    DistributedSystemProperties.LOGGER.log(Level.SEVERE, "ManagedServerSynchronizer.syncData() : SYNC_FAILURE : {0} calling Reset",exceptionMessage);
                    // The reset zeroes the pointers and ISSYNCED flags and drops the queued
                    // queries. syncNow then replaces the schedule. cancel(false) does not
                    // interrupt this task, so the new run starts on the single scheduler thread
                    // once this one returns.
                    ManagedServerSyncStateReset.resetSyncStatus(DistributedSystemConstants.RequestFrom.DISTRIBUTED_SYNC_RUNNER);
                    ManagedServerSyncScheduler.syncNow(DistributedSystemConstants.RequestFrom.DISTRIBUTED_SYNC_RUNNER);
                }
                break;
            case 3: //fall through
            case 4:
                {
                	DistributedSystemProperties.LOGGER.log(Level.SEVERE, "ManagedServerSynchronizer.syncData() : Rescheduling after {0} {1}", new Object[]{30L, DistributedSystemConstants.Limits.TIMEUNIT.toString()});
                    // This replaces the periodic schedule with one whose first run comes after 30
                    // units, followed by the usual interval.
                    ManagedServerSyncScheduler.sync(DistributedSystemConstants.RequestFrom.DISTRIBUTED_SYNC_RUNNER, 30L);
                    break;
                }
            case 5: //fall through
            case 8: //fall through
            case 9:
                {
                    DistributedSystemProperties.LOGGER.log(Level.SEVERE, "ManagedServerSynchronizer.syncData() : SYNC_FAILURE : {0}",exceptionMessage);
                    break;
                }
            default:
                DistributedSystemProperties.LOGGER.log(Level.SEVERE, "ManagedServerSynchronizer.syncData() : no case matched = {0}",statusCode);
                break;
        }
    }

}
