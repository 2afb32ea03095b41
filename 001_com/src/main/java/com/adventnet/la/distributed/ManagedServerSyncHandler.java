/*
 * Collects a managed server's pending changes into one stream for the admin server, and records
 * what was sent so that progress is saved only after the admin server confirms it. sync() clears
 * the per-run state, then writes the delete SQLs, the inserted rows of each configured table and
 * the update SQLs, each section framed by Start and Completed marker lines.
 * updateStatesOnSyncSuccess() then saves the new cruncher pointers and HostDetails ISSYNCED flags,
 * and clears the sent delete and update queries. The static cruncherPointerInMemory map holds each
 * table's last synced key and is shared by every instance. sync must run before
 * updateStatesOnSyncSuccess on the same instance, because the second method reads the fields the
 * first one fills.
 */
package com.adventnet.la.distributed;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * This class is responsible for fetching data from different tables & writing
 * the data into the stream which is passed from the invoked class.
 * <p>
 * The following steps are done by this class
 * <ol>
 * <li>If the table was not synced before, its cruncher pointer starts at 0
 * and the initial sync is done.(Full Sync)</li>
 * <li>If HostDetails table is to be synced, the rows marked as 'ISSYNCED=0'
 * are marked as 'ISSYNCED=1' in HostDetails table & the tables marked as
 * special tables are synced for those hosts</li>
 * <li>For other tables,the range of data is fetched between CRUNCHER_POINTER &
 * the maximum value of the primary key in that table & written to stream.
 * </ol>
 */
public class ManagedServerSyncHandler
{
    private DistributedSystemSyncUtil distributedSystemSyncUtil;
    /**
     * Maps each host-related table to its host id column. These tables skip the key-range path and
     * are written together only when HostDetails comes up in the configured list, so they are
     * synced only if HostDetails is configured.
     */
    private static HashMap<String, String> specialTables = new HashMap<String, String>();

    static
    {
        specialTables.put("Hosts","HOST_ID");
        specialTables.put("HostDetails","HOST_ID");
        specialTables.put("HostGroupMapping","HOSTID");
        // The static field declared further down has no initializer, so the map built here is
        // kept.
        initializeCruncherPointerInMemory();
    }

    /**
     * Loads TABLE_NAME to CRUNCHER_POINTER from ASTableSyncInfo. If the read fails, the map stays
     * empty, and getCruncherPointer then starts every table at 0, which means a full sync.
     */
    private static void initializeCruncherPointerInMemory()
    {
        cruncherPointerInMemory = new HashMap<String, Long>();

        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ASTableSyncInfo"));
        selectQuery.addSelectColumn(Column.getColumn("ASTableSyncInfo", "*"));

        try
        {
            final DataObject dataObject = PersistenceDBUtil.getPersistenceLite().get(selectQuery);
            final Iterator rows = dataObject.getRows("ASTableSyncInfo");
            while (rows.hasNext())
            {
                final Row row = (Row) rows.next();
                cruncherPointerInMemory.put(row.get("TABLE_NAME").toString(), (Long) row.get("CRUNCHER_POINTER"));
            }
        }
        catch (DataAccessException e)
        {
            DistributedSystemUtil.log(e);
        }
    }

    /**
     * After this, every table reads pointer 0 on its next sync.
     */
    static void resetCruncherPointerInMemory()
    {
        cruncherPointerInMemory = new HashMap<String, Long>();
    }

    private static HashMap<String, Long> cruncherPointerInMemory;

    static HashMap<String, Long> getCruncherPointerInMemory()
    {
        return cruncherPointerInMemory;
    }

    /**
     * Pointers gathered during one sync run. They are applied only by updateStatesOnSyncSuccess,
     * so a run that is never confirmed changes nothing.
     */
    private HashMap<String, Long> cruncherPointerToBeUpdated;
    private boolean changesAvailable;

    /**
     * HostDetails rows whose ISSYNCED flag is changed to 1 only in memory. They are written to the
     * database on success.
     */
    private DataObject syncedHostDetailsDO;

    /**
     * The highest delete and update query ids written to the stream. A value of 0 means none were
     * written and nothing is cleared.
     */
    private long deleteMaxID;
    private long updateMaxID;

    ManagedServerSyncHandler()
    {
        distributedSystemSyncUtil = new DistributedSystemSyncUtil();
    }

    /**
     * This method appends DeleteSQL, UpdateSQL & data required for insert to
     * the output stream. This method returns true, if changes need to be synced
     * to the admin server.
     *
     * @param out
     *            stream, to which the SQLs/Data is appended.
     * @return Returns true, if changes available. False, otherwise
     */
    boolean sync(final OutputStream out)
    {
        // Clears the previous run's pending state so that it cannot be committed with this run.
        cruncherPointerToBeUpdated = new HashMap<String, Long>();
        changesAvailable = false;
        syncedHostDetailsDO = null;
        deleteMaxID = 0L;
        updateMaxID = 0L;

        try
        {
            syncDeletes(out);
            syncInserts(out);
            syncUpdates(out);
        }
        catch (Exception e)
        {
            DistributedSystemUtil.log(e);
            // Any exception forces false. The caller then sends nothing and commits nothing, even
            // though part of the output was written.
            changesAvailable = false;
        }

        return changesAvailable;
    }

    private void syncDeletes(final OutputStream out) throws IOException, DataAccessException
    {
        out.write("deleteSQLsProcessing=Start\n".getBytes());
        // Kind 2 selects the delete queries, and kind 1 selects the update queries. The returned
        // maximum id is above 0 only when something was queued. The |= keeps an earlier true.
        deleteMaxID = DistributedSystemUtil.ManagedServerUtil.loadQueryToStream(2, out);
        changesAvailable |= deleteMaxID > 0;
        out.write("deleteSQLsProcessing=Completed\n".getBytes());
    }

    private void syncUpdates(final OutputStream out) throws IOException, DataAccessException
    {
        out.write("updateSQLsProcessing=Start\n".getBytes());
        updateMaxID = DistributedSystemUtil.ManagedServerUtil.loadQueryToStream(1, out);
        changesAvailable |= updateMaxID > 0;
        out.write("updateSQLsProcessing=Completed\n".getBytes());
    }

    private void syncInserts(final OutputStream out) throws IOException, DataAccessException, MetaDataException, QueryConstructionException, SQLException
    {
        out.write("insertSQLsProcessing=Start\n".getBytes());

        final LinkedHashMap<String, String> tablesToSyncMap = DistributedSystemProperties.getInstance().getTablesToSyncMap();
        // The LinkedHashMap keeps the configured table order. Each table's range starts from its
        // in-memory pointer.
        for (final String tableName : tablesToSyncMap.keySet())
        {
            syncTables(out, tableName, tablesToSyncMap.get(tableName), getCruncherPointer(tableName));
        }

        out.write("insertSQLsProcessing=Completed\n".getBytes());
        out.flush();
    }

    private void syncTables(final OutputStream out, final String tableName, final String primarycolumnName, final long cruncherPointer) throws DataAccessException, IOException, MetaDataException,
            QueryConstructionException, SQLException
    {
        // Special tables other than HostDetails write nothing at this point; HostDetails writes
        // all of them.
        if (specialTables.containsKey(tableName))
        {
            if ("HostDetails".equalsIgnoreCase(tableName))
            {
                syncTablesWithISSYNCED(out);
            }
        }
        else
        {
            syncTablesWithUVH(out, tableName, primarycolumnName, cruncherPointer);
        }
    }

    private void syncTablesWithISSYNCED(final OutputStream out) throws DataAccessException, IOException, MetaDataException, QueryConstructionException, SQLException
    {
        final Criteria criteria = new Criteria(Column.getColumn("HostDetails", "ISSYNCED"), 0, 0);
        syncedHostDetailsDO = PersistenceDBUtil.getPersistenceLite().get("HostDetails", criteria);

        // When no host is pending, a NoDataFor line is written for each special table and
        // changesAvailable is left unchanged.
        if (syncedHostDetailsDO.size("HostDetails") < 1)
        {
            for (final String tableName : specialTables.keySet())
            {
                pushNoDataMsg(out, tableName);
            }
            return;
        }

        // ISSYNCED is changed only inside the DataObject. The database still holds 0 until
        // success, so the ISSYNCED "0" filter passed in the copy below still matches these hosts.
        for (final Iterator iterator = syncedHostDetailsDO.getRows("HostDetails"); iterator.hasNext();)
        {
            final Row row = (Row) iterator.next();
            row.set("ISSYNCED", 1);
            syncedHostDetailsDO.updateRow(row);
        }

        // The HostDetails row count becomes the recorded pointer for every special table. Which
        // rows are sent depends on the ISSYNCED filter, not on this pointer.
        final long totalRows = DistributedSystemUtil.getRowsCount("HostDetails", "HOST_ID");
        for (final String tableName : specialTables.keySet())
        {
            distributedSystemSyncUtil.copyDataToOutputStream(tableName, specialTables.get(tableName), "HostDetails", "HOST_ID", "ISSYNCED", "0", out);
            cruncherPointerToBeUpdated.put(tableName, totalRows);
        }

        changesAvailable = true;
    }

    private void syncTablesWithUVH(final OutputStream out, final String tableName, final String primarycolumnName, final long cruncherPointer) throws DataAccessException, IOException, MetaDataException,
            QueryConstructionException, SQLException
    {
        // A return of -1 means there are no rows beyond the pointer. Example: with pointer 100 and
        // a highest key of 150, the range 100 to 150 is copied and 150 is stored as the pending
        // pointer.
        final long maxID = DistributedSystemUtil.getMaxID(tableName, primarycolumnName, cruncherPointer);

        if (maxID == -1)
        {
            pushNoDataMsg(out, tableName);
            return;
        }

        distributedSystemSyncUtil.copyDataToOutputStream(tableName, primarycolumnName, new long[] { cruncherPointer, maxID }, out);
        cruncherPointerToBeUpdated.put(tableName, maxID);

        changesAvailable = true;
    }

    /**
     * A table seen for the first time gets a pointer of 0, so all of its rows are synced.
     */
    private long getCruncherPointer(final String tableName)
    {
        cruncherPointerInMemory.putIfAbsent(tableName, 0L);
        return cruncherPointerInMemory.get(tableName);
    }

    /**
     * Call this only after the admin server confirms success. Queries are cleared only up to the
     * maximum ids that were sent, so queries queued after the read stay for the next run.
     */
    void updateStatesOnSyncSuccess() throws DataAccessException, DistributedSystemException.InvalidCaseException
    {
        updateCruncherPointers(cruncherPointerToBeUpdated);

        if (syncedHostDetailsDO != null && syncedHostDetailsDO.size("HostDetails") > 0)
        {
            PersistenceDBUtil.getPersistenceLite().update(syncedHostDetailsDO);
            // Cleared so that a second call does not repeat the update.
            syncedHostDetailsDO = null;
        }

        if (deleteMaxID > 0)
        {
            DistributedSystemUtil.ManagedServerUtil.clearDeleteUpdateQueries(2, deleteMaxID);
        }
        if (updateMaxID > 0)
        {
            DistributedSystemUtil.ManagedServerUtil.clearDeleteUpdateQueries(1, updateMaxID);
        }
    }

    /**
     * Only tables that already have an ASTableSyncInfo row are updated, in both the database and
     * memory. Failures are logged and not rethrown, so the caller still saves the host flags and
     * clears the queries.
     */
    private void updateCruncherPointers(final Map<String, Long> cruncherPointerToBeUpdated)
    {
        try
        {
            if (cruncherPointerToBeUpdated.isEmpty())
            {
                DistributedSystemProperties.LOGGER.log(Level.FINE, "updateCruncherPointers() : cruncherPointerToBeUpdated is empty");
                return;
            }
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ASTableSyncInfo"));
            selectQuery.addSelectColumn(new Column("ASTableSyncInfo", "*"));
            final DataObject dataObject = DataAccess.get(selectQuery);
            final Iterator rows = dataObject.getRows("ASTableSyncInfo");
            while (rows.hasNext())
            {
                final Row row = (Row) rows.next();
                final String tableName = row.get("TABLE_NAME").toString();
                if (cruncherPointerToBeUpdated.containsKey(tableName))
                {
                    row.set("CRUNCHER_POINTER", cruncherPointerToBeUpdated.get(tableName));
                    dataObject.updateRow(row);
                    cruncherPointerInMemory.put(tableName, cruncherPointerToBeUpdated.get(tableName));
                }
            }
            PersistenceDBUtil.getPersistenceLite().update(dataObject);
        }
        catch (Exception e)
        {
            DistributedSystemUtil.log(e);
        }
    }

    /**
     * A marker line that tells the receiver this table has no data in this run.
     */
    private void pushNoDataMsg(final OutputStream out, final String tableName) throws IOException
    {
        out.write(("NoDataFor=" + tableName + "\n").getBytes());
        out.flush();
    }

}
