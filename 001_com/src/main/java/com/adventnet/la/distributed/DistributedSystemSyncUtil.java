/*
 * Exports table rows as a line-oriented text stream and imports such streams back into the
 * database, and also applies update and delete requests sent as JSON strings. On export, each
 * table section starts with a `StartedProcessingFor=<table>` line, continues with one JSON object
 * per row, and ends with a `CompletedProcessingFor=<table>` line. Rows are fetched in pages of
 * BATCH_SIZE ordered by primary key. On import, `processInserts` writes rows straight into the
 * named table. `processInsertsMatchSync` instead loads each section into a temporary table through
 * AdminServerSyncStateReset and only reconciles those tables after the end line, first deletes,
 * then inserts and updates. The only state shared across calls is the per-instance
 * `tablesToAddStartID` map.
 */
package com.adventnet.la.distributed;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistributedSystemSyncUtil {

    /**
     * Number of rows to be processed per batch.
     */
    private static final int BATCH_SIZE = 500;

    /**
     * Maps a table name to the column whose values are rewritten with the collector start ID
     * during export; it is read once when the instance is created, so later property changes are
     * not seen by this instance.
     */
    private HashMap<String, String> tablesToAddStartID = DistributedSystemProperties.getInstance().getTablesToAddStartID();

    DistributedSystemSyncUtil() {
    }

    /**
     * Exports the rows whose `criteriaColumnName` is bounded by `range[0]` and `range[1]`, the two
     * conditions joined with AND; `range` must therefore hold at least two elements.
     */
    void copyDataToOutputStream(String tableName, String criteriaColumnName, long[] range, OutputStream outputStream) throws DataAccessException, IOException, MetaDataException {
        Criteria criteria = new Criteria(Column.getColumn(tableName, criteriaColumnName), range[0], 5);
        criteria = criteria.and(Column.getColumn(tableName, criteriaColumnName), range[1], 6);
        copyDataToOutputStream(outputStream, tableName, null, criteria);
    }

    /**
     * When `tableName` equals `joinTableName` (ignoring case) no join is added, and the criteria
     * column is then read from `tableName` itself; otherwise rows of `tableName` are selected
     * through a join on `criteriaColumnName` = `joinColumnName`.
     */
    void copyDataToOutputStream(String tableName, String criteriaColumnName, String joinTableName, String joinColumnName, String joinCriteriaColumnName, String joinCriteriaValue, OutputStream outputStream) throws DataAccessException, IOException, MetaDataException {
        Join join = null;
        if (!tableName.equalsIgnoreCase(joinTableName)) {
            join = new Join(tableName, joinTableName, new String[]{criteriaColumnName}, new String[]{joinColumnName}, 2);
        }

        Criteria criteria = new Criteria(Column.getColumn(joinTableName, joinCriteriaColumnName), joinCriteriaValue, 0);
        copyDataToOutputStream(outputStream, tableName, join, criteria);
    }

    private void copyDataToOutputStream(OutputStream outputStream, String tableName, Join join, Criteria criteria) throws DataAccessException, IOException, MetaDataException {
        // The receiving side recognises this marker by its prefix and takes the table name from
        // the part after "="; the table name must therefore contain no "=".
        outputStream.write(("StartedProcessingFor=" + tableName + "\n").getBytes());

        // `start` advances by BATCH_SIZE on each page: 1, 501, 1001 and so on.
        int start = 1;

        int size;

        // Fetch rows page by page, BATCH_SIZE rows at a time
        do {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
            if (join != null) {
                selectQuery.addJoin(join);
            }
            selectQuery.setCriteria(criteria);
            ArrayList<SortColumn> sortColumnList = new ArrayList<SortColumn>();
            // A fixed primary-key ordering is what keeps successive offset pages from repeating or
            // skipping rows between queries.
            for (String columnName : DistributedSystemUtil.getPrimaryKeyColumns(tableName)) {
                sortColumnList.add(new SortColumn(Column.getColumn(tableName, columnName), true));
            }
            selectQuery.addSortColumns(sortColumnList);
            selectQuery.setRange(new Range(start, DistributedSystemSyncUtil.BATCH_SIZE));

            DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
            copyDataObjectToOutputStream(outputStream, dataObject, tableName);
            // Only rows of `tableName` are counted, so rows that come in through the join do not
            // extend the paging loop.
            size = dataObject.size(tableName);
            start += DistributedSystemSyncUtil.BATCH_SIZE;
        } while (size >= DistributedSystemSyncUtil.BATCH_SIZE);

        outputStream.write(("CompletedProcessingFor=" + tableName + "\n").getBytes());
        outputStream.flush();
    }

    private void copyDataObjectToOutputStream(OutputStream outputStream, DataObject dataObject, String tableName) throws IOException, DataAccessException {
        // For tables with a start-ID column, each page is written in two passes: first the rows
        // matched against the collector start ID are written unchanged, then the rows matched
        // against 1000000000 are written after `addStartId` rewrites their column. Rows therefore
        // leave grouped by pass, not in primary-key order within the page.
        if (tablesToAddStartID.containsKey(tableName)) {
            Long collectorStartID = DistributedSystemProperties.getInstance().getStartID();
            Criteria criteria = new Criteria(Column.getColumn(tableName, tablesToAddStartID.get(tableName)), collectorStartID, 5);
            copyDataObjectToOutputStream(outputStream, tableName, dataObject, criteria);
            criteria = new Criteria(Column.getColumn(tableName, tablesToAddStartID.get(tableName)), 1000000000L, 7);
            copyDataObjectToOutputStream(outputStream, tableName, dataObject, criteria, collectorStartID);
        } else {
            copyDataObjectToOutputStream(outputStream, tableName, dataObject, null);
        }
    }

    private void copyDataObjectToOutputStream(OutputStream outputStream, String tableName, DataObject dataObject, Criteria criteria) throws DataAccessException, IOException {
        Iterator iterator = dataObject.getRows(tableName, criteria);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            copyRowToOutputStream(outputStream, row);
        }
    }

    /**
     * `addStartId` changes the Row held in the fetched DataObject itself before it is serialised.
     */
    private void copyDataObjectToOutputStream(OutputStream outputStream, String tableName, DataObject dataObject, Criteria criteria, Long startID) throws DataAccessException, IOException {
        Iterator iterator = dataObject.getRows(tableName, criteria);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            addStartId(row, tablesToAddStartID.get(tableName), startID);
            copyRowToOutputStream(outputStream, row);
        }
    }

    /**
     * Writes exactly one line per row, because the import methods read the stream with `readLine`
     * and treat each non-marker line as a single row.
     */
    private void copyRowToOutputStream(OutputStream outputStream, Row row) throws IOException {
        outputStream.write(row.getAsJSON().toString().getBytes());
        outputStream.write('\n');
    }

    private void addStartId(Row row, String columnName, Long collectorStartID) {
        // The value keeps its remainder modulo 1000000000 and the start ID is added to it; for
        // example, 3000000042 with start ID 7000000000 becomes 42 + 7000000000 = 7000000042. The
        // column must hold a non-null Long for the unboxing to succeed.
        row.set(columnName, (Long) row.get(columnName) % 1000000000L + collectorStartID);
    }

    /**
     * JSON keys are upper-cased to match the row's column names. BIGINT columns are read with
     * `getLong`, so a small number that org.json parses as an Integer is still stored as a long.
     */
    private static Row getRowFromJSONString(String tableName, String json) throws JSONException {
        Row row = new Row(tableName);

        // parse the Json
        JSONObject obj = new JSONObject(json);
        Iterator keys = obj.keys();

        while (keys.hasNext()) {
            // loop to get the dynamic key
            String key = keys.next().toString();

            if (row.getColumnType(key.toUpperCase()).equalsIgnoreCase("BIGINT")) {
                row.set(key.toUpperCase(), obj.getLong(key));
            } else {
                row.set(key.toUpperCase(), obj.get(key));
            }
        }
        return row;
    }

    /**
     * Each string is a JSON object with `tableName`, a `criteriaArray` of
     * `columnName`/`columnValue` pairs that are ANDed together, and `updateActions` giving the
     * columns to set. Requests run one at a time in list order, and an exception stops the
     * remaining ones.
     */
    void processUpdateQueries(List<String> updates) throws JSONException, DataAccessException {
        for (String strQuery : updates) {
            JSONObject obj = new JSONObject(strQuery);

            UpdateQuery updateQuery = new UpdateQueryImpl(obj.getString("tableName"));

            JSONArray criteriaArray = obj.getJSONArray("criteriaArray");
            Criteria criteria, finalCriteria = null;

            for (int i = 0; i < criteriaArray.length(); i++) {
                JSONObject criteriaObject = criteriaArray.getJSONObject(i);
                criteria = new Criteria(Column.getColumn(obj.getString("tableName"), criteriaObject.getString("columnName")), criteriaObject.get("columnValue"), 0);

                finalCriteria = finalCriteria == null ? criteria : finalCriteria.and(criteria);
            }

            // An empty `criteriaArray` leaves `finalCriteria` null, and that null is passed to
            // `setCriteria` as is.
            updateQuery.setCriteria(finalCriteria);

            JSONArray updateActions = obj.getJSONArray("updateActions");
            for (int i = 0; i < updateActions.length(); i++) {
                JSONObject upd = updateActions.getJSONObject(i);
                updateQuery.setUpdateColumn(upd.getString("columnName"), upd.get("columnValue"));
            }
            DistributedSystemProperties.LOGGER.log(Level.FINE, "DistributedSystemSyncUtil.processUpdateQueries :: updateQuery = {0}", updateQuery.toString());
            PersistenceDBUtil.getPersistence().update(updateQuery);
        }
    }

    /**
     * Each string has a `tableName` and a `deleteActions` array, where every action carries its
     * own `criteriaArray` of ANDed equality pairs. A single DeleteQuery is given each action's
     * criteria in turn and executed once per action.
     */
    void processDeleteQueries(List<String> deletes) throws JSONException, DataAccessException {
        for (String strQuery : deletes) {
            JSONObject obj = new JSONObject(strQuery);

            DeleteQuery deleteQuery = new DeleteQueryImpl(obj.getString("tableName"));

            JSONArray actions = obj.getJSONArray("deleteActions");
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);

                JSONArray criteriaArray = action.getJSONArray("criteriaArray");
                Criteria criteria, finalCriteria = null;
                for (int j = 0; j < criteriaArray.length(); j++) {
                    JSONObject crit = criteriaArray.getJSONObject(j);
                    criteria = new Criteria(Column.getColumn(obj.getString("tableName"), crit.getString("columnName")), crit.get("columnValue"), 0);

                    finalCriteria = finalCriteria == null ? criteria : finalCriteria.and(criteria);
                }

                deleteQuery.setCriteria(finalCriteria);

                DistributedSystemProperties.LOGGER.log(Level.FINE, "DistributedSystemSyncUtil.processDeleteQueries :: deleteQuery = {0}", deleteQuery.toString());
                PersistenceDBUtil.getPersistenceLite().delete(deleteQuery);
            }
        }
    }

    /**
     * Reads sections until the `end` line or end of stream, loading each table's rows into its own
     * temporary table. Once reading is done it clears data without a start ID, removes data for
     * tables reported as `NoDataFor`, runs the deletes for each completed table, and then runs
     * inserts and updates. Temporary tables are dropped in the finally block whether or not the
     * reconciliation succeeds.
     */
    void processInsertsMatchSync(BufferedReader bufferedReader, String end, Long startID, Long collectorID) throws IOException, MetaDataException, DataAccessException, SQLException, DistributedSystemException.DistributedException, JSONException {
        boolean centralArchiveEnabled = DistributedSystemUtil.AdminServerUtil.isCentralArchiveEnabled();
        ArrayList<AdminServerSyncStateReset> syncList = new ArrayList<AdminServerSyncStateReset>(DistributedSystemProperties.getInstance().getTablesToSyncList().size());
        ArrayList<String> deleteList = new ArrayList<String>(DistributedSystemProperties.getInstance().getTablesToSyncList().size());
        AdminServerSyncStateReset matchSync = null;
        String tableName = null;
        DataObject dataObject = new WritableDataObject();
        int counter = 0;

        try {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.startsWith("StartedProcessingFor")) {
                    DistributedSystemProperties.LOGGER.log(Level.FINE, "processInsertsMatchSync :: {0}", line);
                    tableName = line.split("=")[1];
                    // The temporary table has to exist before any row line of this section
                    // arrives, since rows are built against `getTempTableName()`.
                    matchSync = new AdminServerSyncStateReset(startID, collectorID, tableName);
                    matchSync.createTempTable();
                    dataObject = new WritableDataObject();
                    counter = 0;

                } else if (line.startsWith("CompletedProcessingFor")) {
                    DistributedSystemProperties.LOGGER.log(Level.FINE, "processInsertsMatchSync :: {0}", line);

                    // Writes the rows left over after the last full batch of 500.
                    CommonUtil.getPersistenceLite().add(dataObject);

                    // A `Completed` marker with no earlier `Started` marker ends the import with
                    // DistributedException; a row line in that situation does the same at the
                    // check below.
                    if (matchSync == null) {
                        throw new DistributedSystemException.DistributedException("Match sync object null for tableName : " + tableName + ", startID : " + startID);
                    }

                    // Only sections that reached their `Completed` marker join `syncList` and are
                    // reconciled later.
                    syncList.add(matchSync);
                } else if (line.startsWith("NoDataFor")) {
                    DistributedSystemProperties.LOGGER.log(Level.FINE, "processInsertsMatchSync :: {0}", line);
                    tableName = line.split("=")[1];
                    deleteList.add(tableName);

                } else if (line.equals(end)) {
                    DistributedSystemProperties.LOGGER.log(Level.FINE, "processInsertsMatchSync :: {0}", line);
                    break;
                } else {
                    DistributedSystemProperties.LOGGER.log(Level.FINER, "processInsertsMatchSync :: {0}", line);
                    if (matchSync == null) {
                        throw new DistributedSystemException.DistributedException("Match sync object null for tableName : " + tableName + ", startID : " + startID);
                    }

                    // Rows go into the temporary table, not the real one; the real table changes
                    // only in the handle* steps after reading.
                    dataObject.addRow(DistributedSystemSyncUtil.getRowFromJSONString(matchSync.getTempTableName(), line));
                    counter++;

                    // Every 500 rows the buffer is written and replaced, which bounds how many
                    // rows are held in memory.
                    if (counter >= DistributedSystemSyncUtil.BATCH_SIZE) {
                        CommonUtil.getPersistenceLite().add(dataObject);
                        dataObject = new WritableDataObject();
                        counter = 0;
                    }
                }
            }

            AdminServerSyncStateReset.clearDataWithoutStartID();

            // `NoDataFor` tables are cleared from the last one received back to the first.
            for (int i = deleteList.size() - 1; i >= 0; i--) {
                // When central archiving is enabled, data in SysArchivedFiles is never deleted
                // here, although the insert and update loop below still runs for it.
                if (checkIfNotCentralArchiveTable(centralArchiveEnabled, deleteList.get(i))) {
                    AdminServerSyncStateReset.deleteData(startID, deleteList.get(i));
                }
            }

            // Deletes also go from the last completed table back to the first, while inserts and
            // updates below go from first to last.
            for (int i = syncList.size() - 1; i >= 0; i--) {
                if (checkIfNotCentralArchiveTable(centralArchiveEnabled, (syncList.get(i)).getTableName())) {
                    syncList.get(i).handleDeletes();
                }
            }

            for (AdminServerSyncStateReset syncObject : syncList) {
                syncObject.handleInserts();
                syncObject.handleUpdates();
            }

        } finally {
            // Each drop is attempted separately and its failure only logged, so one failing drop
            // does not stop the others from being dropped.
            for (AdminServerSyncStateReset syncObject : syncList) {
                try {
                    syncObject.dropTempTable();
                } catch (Exception e) {
                    DistributedSystemUtil.log(e);
                    DistributedSystemProperties.LOGGER.log(Level.SEVERE, "processInsertsMatchSync : dropTempTable tableName = {0}", syncObject.getTempTableName());
                }
            }

            // Also drops the temporary table of the most recently started section, which covers a
            // section whose `Completed` marker never arrived.
            if (matchSync != null) {
                matchSync.dropTempTable();
            }
        }
    }

    /**
     * Writes rows directly into the table named by the latest `Started` marker, with no temporary
     * tables and no reconciliation; `NoDataFor` lines are only logged. Buffered rows are written
     * only on a `Completed` marker or on reaching 500, so rows read after the last of these when
     * the stream ends are not added.
     */
    void processInserts(BufferedReader bufferedReader, String end) throws IOException, DataAccessException, JSONException {
        String tableName = null;
        DataObject dataObject = new WritableDataObject();
        int counter = 0;

        String line;
        while ((line = bufferedReader.readLine()) != null) {
            if (line.startsWith("StartedProcessingFor")) {
                DistributedSystemProperties.LOGGER.log(Level.FINE, "processInserts :: {0}", line);
                tableName = line.split("=")[1];
                dataObject = new WritableDataObject();
                counter = 0;

            } else if (line.startsWith("CompletedProcessingFor")) {
                DistributedSystemProperties.LOGGER.log(Level.FINE, "processInserts :: {0}", line);
                CommonUtil.getPersistenceLite().add(dataObject);
            } else if (line.startsWith("NoDataFor")) {
                DistributedSystemProperties.LOGGER.log(Level.FINE, "processInserts :: {0}", line);
                DistributedSystemProperties.LOGGER.log(Level.FINE, "No Data Message Received. MSG is {0}", line);
            } else if (line.equals(end)) {
                DistributedSystemProperties.LOGGER.log(Level.FINE, "processInserts :: {0}", line);
                break;
            } else {
                DistributedSystemProperties.LOGGER.log(Level.FINER, "processInserts :: {0}", line);
                dataObject.addRow(DistributedSystemSyncUtil.getRowFromJSONString(tableName, line));
                counter++;

                if (counter >= DistributedSystemSyncUtil.BATCH_SIZE) {
                    CommonUtil.getPersistenceLite().add(dataObject);
                    dataObject = new WritableDataObject();
                    counter = 0;
                }
            }
        }
    }

    /**
     * Returns false only when central archiving is enabled and the table is SysArchivedFiles,
     * matched case-insensitively; for example (true, "sysarchivedfiles") gives false, while
     * (false, "SysArchivedFiles") gives true.
     */
    private static boolean checkIfNotCentralArchiveTable(boolean centralArchiveEnabled, String tableName) {
        return !centralArchiveEnabled || ! (tableName.equalsIgnoreCase("SysArchivedFiles"));
    }

}
