/*
 * Reconciles one admin-server table with a snapshot from a managed server, held in a temporary
 * copy named after the table and the collector. Rows are matched on the table's primary-key
 * columns. handleDeletes removes main rows in this startID's range that have no temp counterpart,
 * handleInserts copies temp rows missing from the main table, and handleUpdates rewrites columns
 * that differ. The temp table must be created and filled before the three handle methods run, and
 * dropTempTable removes it afterwards. Static helpers delete one startID's rows from a table, or
 * the rows whose keys lie below 10^9 in the cleanable tables.
 */
package com.adventnet.la.distributed;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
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
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

/**
 * Handles Match Sync for a particular StartID
 * 
 *
 */
public class AdminServerSyncStateReset {

	/**
	 * Rows per page in handleInserts and handleUpdates.
	 */
	private static int batchSize = 200;
	private Long startID;
	private String suffix;
	private String tableName;
	private String tempTableName;
	/**
	 * Serve both as join columns between the main and temp tables and as columns checked against
	 * the startID range.
	 */
	private Set<String> primaryKeys;

	/**
	 * Initializes data variables for Sync State Reset 
	 * @param startID
	 * @param collectorID
	 * @param tableName
	 * @throws MetaDataException 
	 */
	AdminServerSyncStateReset(Long startID, Long collectorID, String tableName) throws MetaDataException
	{
		this.startID = startID;
		// Example: collectorID 42 and table "T" give suffix "_temp_42" and temp table "T_temp_42".
		suffix = "_temp_"+collectorID;
		this.tableName = tableName;
		this.tempTableName = this.tableName+suffix;
		primaryKeys = DistributedSystemUtil.getPrimaryKeyColumns(tableName);
	}

	/**
	 * @return tableName
	 */
	String getTableName()
	{
		return tableName;
	}

	/**
	 * @return tempTableName
	 */
	String getTempTableName()
	{
		return tempTableName;
	}

	/**
	 * Creates Temp Tables
	 * @throws MetaDataException, DataAccessException, SQLException
	 */
	void createTempTable() throws MetaDataException, DataAccessException, SQLException
	{
	  // An existing temp table from an earlier run is emptied rather than recreated, so stale rows
	  // are not read as part of the new snapshot.
	  if (MetaDataUtil.getTableDefinitionByName(tempTableName) != null)
		{
			DistributedSystemProperties.LOGGER.log(Level.FINE, "MatchSync.createTempTable : {0} already exists", tempTableName);
			deleteData(tempTableName);
			return;
		}
		DistributedSystemUtil.createTempTable(tableName,tempTableName,suffix);
	}
	
	/**
	 * Handles Deletes in Sync State reset
	 * @throws DataAccessException
	 */
	void handleDeletes() throws DataAccessException
	{
		// Again Deleting records which are inserted from ManagedServer
		DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
		// join type 1 : left join
		Join join = new Join(tableName, tempTableName, primaryKeys.toArray(new String[primaryKeys.size()]), primaryKeys.toArray(new String[primaryKeys.size()]), 1);
		deleteQuery.addJoin(join);
		Criteria finalCriteria = null;
		Criteria finalCriteria2 = null;
		// A main row is deleted when the left join found no temp row (a temp key column compared
		// with null) and at least one of its key columns lies in this startID's range.
		for (String columnName : primaryKeys) {
			Criteria criteria = new Criteria(Column.getColumn(tempTableName, columnName), null, 0);
			finalCriteria = (finalCriteria == null) ? criteria : finalCriteria.or(criteria);
			criteria = getStartEndCriteria(startID, tableName, columnName);
			finalCriteria2 = (finalCriteria2 == null ? criteria :finalCriteria2.or(criteria));
		}
		finalCriteria = (finalCriteria == null ? finalCriteria2 : finalCriteria.and(finalCriteria2));
		deleteQuery.setCriteria(finalCriteria);
		DataAccess.delete(deleteQuery);
	}
	
	/**
	 * Handles inserts in Sync State Reset
	 * @throws DataAccessException
	 */
	void handleInserts() throws DataAccessException
	{
		// Again Inserting records which are deleted from ManagedServer
		boolean hasNext = true;
		// Each pass queries again from row 1, because rows copied in the previous pass now have a
		// match and drop out of the result. The loop stops on the first pass that copies fewer
		// than batchSize rows. Example: 450 missing rows give passes of 200, 200 and 50; exactly
		// 400 give 200, 200 and an empty pass.
		while(hasNext)
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tempTableName));
			selectQuery.addSelectColumn(Column.getColumn(tempTableName, "*"));
			Join join = new Join(tempTableName, tableName, primaryKeys.toArray(new String[primaryKeys.size()]), primaryKeys.toArray(new String[primaryKeys.size()]), 1);
			selectQuery.addJoin(join);
			Criteria finalCriteria = null;
			for (String columnName : primaryKeys) 
			{
				Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), null, 0);
				finalCriteria = (finalCriteria == null) ? criteria : finalCriteria.or(criteria);
				selectQuery.addSortColumn(new SortColumn(Column.getColumn(tempTableName,columnName),true));
			}
			selectQuery.setCriteria(finalCriteria);
			selectQuery.setRange(new Range(1, batchSize));
			DataObject obj = CommonUtil.getPersistence().get(selectQuery);
			DataObject dataObject = new WritableDataObject();
			Iterator itr = obj.getRows(tempTableName);
			while(itr.hasNext())
			{
				Row row = (Row) itr.next();
				Row newRow = new Row(tableName);
				// Copies every column by name into a new row for the main table.
				for (int i = 0; i < row.getColumns().size(); i++)
				{
					String columnName = (String) row.getColumns().get(i);
					newRow.set(columnName, row.get(columnName));
				}
				dataObject.addRow(newRow);
			}
			CommonUtil.getPersistence().add(dataObject);
			if (dataObject.size(tableName) < batchSize)
			{
				hasNext = false;
			}
		}
	}

	/**
	 * Handles Updates in Sync State Reset
	 * @throws DataAccessException
	 */

	void handleUpdates() throws DataAccessException
	{
		boolean hasNext = true;
		// Unlike inserts, updates do not shrink the result set, so the window advances by
		// batchSize each pass. Both queries sort by the key columns and read the same window. Each
		// temp row's counterpart is then looked up by key inside that main-table page.
		int start = 1;
		
		while(hasNext)
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable(tempTableName));
			query.addSelectColumn(Column.getColumn(tempTableName, "*"));
			query.setRange(new Range(start, batchSize));
			Criteria finalCriteria = null;
			for(String columnName : primaryKeys)
			{
				query.addSortColumn(new SortColumn(Column.getColumn(tempTableName, columnName), true));
				Criteria criteria = getStartEndCriteria(startID, tempTableName, columnName);
				finalCriteria = finalCriteria == null ? criteria :finalCriteria.or(criteria);
			}
			query.setCriteria(finalCriteria);
			DataObject obj = CommonUtil.getPersistence().get(query);
			SelectQuery query2 = new SelectQueryImpl(Table.getTable(tableName));
			query2.addSelectColumn(Column.getColumn(tableName, "*"));
			query2.setRange(new Range(start, batchSize));

			Criteria finalCriteria2 = null;
			for(String columnName : primaryKeys)
			{
				query2.addSortColumn(new SortColumn(Column.getColumn(tableName, columnName), true));
				Criteria criteria = getStartEndCriteria(startID, tableName, columnName);
				finalCriteria2 = finalCriteria2 == null ? criteria :finalCriteria2.or(criteria);
			}
			query2.setCriteria(finalCriteria2);
			DataObject obj2 = CommonUtil.getPersistence().get(query2);
			Iterator itr = obj.getRows(tempTableName);
			ArrayList<UpdateQuery> updatelist = new ArrayList<>();
			while (itr.hasNext())
			{
				Row row = (Row) itr.next();
				Criteria rowCriteria = null;
				for (String columnName : primaryKeys) 
				{
					// Matches one row exactly by combining all key columns with AND.
					Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), row.get(columnName), 0);
					rowCriteria = rowCriteria == null ? criteria :rowCriteria.and(criteria);
				}
				Row oldRow = obj2.getRow(tableName, rowCriteria);
				// Temp rows with no counterpart in this page are skipped here.
				if (oldRow != null)
				{
					UpdateQuery upd = null;
					for (int i = 0; i < row.getColumns().size(); i++)
					{
						String colname = (String) row.getColumns().get(i);
						// Objects.equals treats two nulls as equal. Only columns that differ are
						// written, with at most one UpdateQuery per changed row.
						if (!Objects.equals(row.get(colname), oldRow.get(colname)))
						{
							if (upd == null)
							{
								upd = new UpdateQueryImpl(tableName);
							}
							upd.setCriteria(rowCriteria);
							upd.setUpdateColumn(colname, row.get(colname));

						}
					}
					if (upd != null)
					{
						updatelist.add(upd);
					}
				}
			}
			DataAccess.update(updatelist);
			// Example: windows start at 1, 201, 401 and so on until a temp page returns fewer than
			// 200 rows.
			if (obj.size(tempTableName) < batchSize)
			{
				hasNext = false;
			}
			start += batchSize;
		}
	}

	/**
	 * Drops the Temp Tables
	 * @throws DataAccessException, SQLException, MetaDataException
	 */
	void dropTempTable() throws DataAccessException, SQLException, MetaDataException
	{
		// Dropping only when the definition exists makes a repeated call, or a call without
		// createTempTable, do nothing.
		if (MetaDataUtil.getTableDefinitionByName(tempTableName) != null)
		{
			PersistenceDBUtil.getPersistenceLite().dropTable(tempTableName);
		}
	}
	
	// startID <= value < startID + 10^9
	private static Criteria getStartEndCriteria(Long startID,String tableName, String columnName)
	{
		// Example: startID 3000000000 covers 3000000000 up to, but not including, 4000000000.
		Criteria startCriteria = new Criteria(Column.getColumn(tableName, columnName), startID, 4);
		Criteria endCriteria = new Criteria(Column.getColumn(tableName, columnName), startID + 1000000000L, 7);
		return startCriteria.and(endCriteria);
	}

	/**
	 * A null criteria deletes every row of the named table; this is used only to empty the temp
	 * table.
	 */
	private void deleteData(String tableName) throws DataAccessException
	{
		DataAccess.delete(tableName,(Criteria)null);
	}

	
	/**
	 * Deletes rows with startID in Given table
	 * @param startID
	 * @param tableName
	 * @throws DataAccessException
	 * @throws MetaDataException
	 */
	static void deleteData(Long startID,String tableName) throws DataAccessException, MetaDataException
	{
		// Primary-key and foreign-key ranges are combined with OR, so a row is deleted if any one
		// of those columns lies in the startID's range.
		Criteria finalCriteria = null;
		for (String columnName : DistributedSystemUtil.getPrimaryKeyColumns(tableName)) 
		{
			Criteria criteria = getStartEndCriteria(startID, tableName, columnName);
			finalCriteria = finalCriteria == null ? criteria : finalCriteria.or(criteria);
		}
		for (String columnName : DistributedSystemUtil.getForeignKeyColumns(tableName)) 
		{
			Criteria criteria = getStartEndCriteria(startID, tableName, columnName);
			finalCriteria = finalCriteria == null ? criteria : finalCriteria.or(criteria);
		}
    PersistenceDBUtil.getPersistenceLite().delete(finalCriteria);
	}

	
	/**
	 *   If the managed server was cleaned before, its stand alone records were deleted,
	 *   so delete all the records whose primary keys are below 1x10^9 (records without a startID).
	 *   
	 *   Only tables listed in DistributedSystemConstants.Lists.CLEANABLE_TABLE_NAMES are cleaned.
	 * @throws MetaDataException
	 * @throws DataAccessException
	 */
	
	static void clearDataWithoutStartID() throws MetaDataException, DataAccessException
	{
		Set<String> cleanableTableNames = new HashSet<>(Arrays.asList(DistributedSystemConstants.Lists.CLEANABLE_TABLE_NAMES));
		ArrayList<String> tablesToSyncList = DistributedSystemProperties.getInstance().getTablesToSyncList();
		// Walks the sync table list from last to first.
		for (int i = tablesToSyncList.size() - 1; i >= 0; i--)
		{
			String tableName = tablesToSyncList.get(i);
			if(cleanableTableNames.contains(tableName))
			{
				Criteria finalCriteria = null;
				for (String columnName : DistributedSystemUtil.getPrimaryKeyColumns(tableName))
				{
					// Key conditions are combined with AND, so a row is deleted only when every
					// key column is below 10^9. Example: key 5 is removed, while key 2000000005 is
					// kept.
					Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), 1000000000L, 7);
					finalCriteria = finalCriteria == null ? criteria : finalCriteria.and(criteria);
				}
				PersistenceDBUtil.getPersistenceLite().delete(finalCriteria);
			}
		}
	}

}
