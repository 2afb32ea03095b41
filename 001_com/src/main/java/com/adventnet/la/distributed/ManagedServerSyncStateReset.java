package com.adventnet.la.distributed;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;

import java.util.logging.Level;

/**
 * This class resets the distributed system sync state of the managed-server's DB before attempting Full sync with Admin server.
 * <p>
 * The steps in this process happen in this order:
 * 		<ol>
 * 			<li> CRUNCHER_POINTER is set to 0 for all records of ASTableSyncInfo table
 * 			<li> "ISSYNCED" is set to 0 for all records of HostDetails table
 * 			<li> Pending delete and update queries are cleared
 * 			<li> Re-initialize DistributedSystemProperties and AdminServerProperties
 * 		</ol>
 * <p>
 * On failure, the exception is logged and false is returned.
 */
public class ManagedServerSyncStateReset
{

    public static boolean resetSyncStatus(final DistributedSystemConstants.RequestFrom requestFrom)
    {
        try
        {
            DistributedSystemProperties.LOGGER.log(Level.INFO,"ManagedServerSyncStateReset.resetSyncStatus : requestFrom = " + requestFrom);

            // If a step throws, the later steps and both reinitialize calls are skipped and false
            // is returned, leaving the reset partial.
            resetCruncherPointer();
            resetHostDetailsIsSynced();
            resetUpdateDeleteSQLs();

            DistributedSystemProperties.reinitialize();

            AdminServerProperties.reinitialize();

            return true;
        }
        catch (final Exception e)
        {
            DistributedSystemUtil.log(e);
        }
        return false;
    }

    private static void resetCruncherPointer() throws DataAccessException
    {
        final UpdateQuery updateQuery = new UpdateQueryImpl("ASTableSyncInfo");
        updateQuery.setUpdateColumn("CRUNCHER_POINTER", 0L);
        DistributedSystemProperties.LOGGER.log(Level.FINE,"resetCruncherPointer : updateQuery = {0}", updateQuery.toString());
        PersistenceDBUtil.getPersistence().update(updateQuery);

        // Runs after the database update, so a failed update leaves the in-memory pointers
        // untouched.
        ManagedServerSyncHandler.resetCruncherPointerInMemory();
    }

    private static void resetHostDetailsIsSynced() throws DataAccessException
    {
        final UpdateQuery updateQuery = new UpdateQueryImpl("HostDetails");
        // Every host becomes pending, so the next HostDetails sync resends the special-table rows
        // for all hosts.
        updateQuery.setUpdateColumn("ISSYNCED", 0);
        DistributedSystemProperties.LOGGER.log(Level.FINE,"resetHostDetailsIsSynced : updateQuery = {0}", updateQuery.toString());
        PersistenceDBUtil.getPersistenceLite().update(updateQuery);
    }

    /**
     * Pending queries are dropped because, with every pointer at 0, the next sync resends the
     * tables from the start.
     */
    private static void resetUpdateDeleteSQLs() throws DataAccessException, DistributedSystemException.InvalidCaseException
    {
        // 3 = delete (2) + update (1) queries
        DistributedSystemUtil.ManagedServerUtil.clearDeleteUpdateQueries(3);
        DistributedSystemProperties.LOGGER.log(Level.FINE, "resetUpdateDeleteSQLs done");
    }
}
