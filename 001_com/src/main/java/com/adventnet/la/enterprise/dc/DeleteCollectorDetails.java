package com.adventnet.la.enterprise.dc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.distributed.DistributedSystemProperties;
import com.adventnet.la.distributed.DistributedSystemServletHandler;
import com.adventnet.la.distributed.DistributedSystemUtil;
import com.adventnet.la.distributed.ManagedServerProperties;
import com.adventnet.la.enterprise.HTTPUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.List;
import java.util.logging.Level;

/**
 * Admin server: removing and resetting collectors (managed servers).
 */
public class DeleteCollectorDetails
{
	private static DeleteCollectorDetails deleteCollectorDetails = null;

	public static synchronized DeleteCollectorDetails getInstance()
	{
		if (deleteCollectorDetails == null)
		{
			deleteCollectorDetails = new DeleteCollectorDetails();
		}
		return deleteCollectorDetails;
	}

	/**
	 * Stops each collector's task and deletes the rows synced from it (keys in its range), its
	 * DataCollectionStatus, CollectorToURVMapping and Collectors rows.
	 */
	public void handleDelete(String[] collectorIDs) throws Exception
	{
		for (String id : collectorIDs)
		{
			Long collectorID = Long.valueOf(id.trim());
			Row collector = DistributedSystemUtil.AdminServerUtil.getCollectorRow(collectorID);
			if (collector == null)
			{
				continue;
			}
			DCManager.getInstance().stopCollectorTask(collectorID, true, false);
			deleteSyncedRows((Long) collector.get("START_ID"));
			for (String table : new String[] { "DataCollectionStatus", "CollectorToURVMapping", "Collectors" })
			{
				DataAccess.delete(table, new Criteria(new Column(table, "CID"), collectorID, 0));
			}
			ManagedServerProperties.reinitialize(collectorID);
			HTTPUtil.getInstance().logoutSessionForCollector(collector);
			DistributedSystemProperties.LOGGER.log(Level.INFO, "Collector {0} deleted", collectorID);
		}
	}

	/**
	 * Deletes the rows synced from each collector, has the collector reset its sync state and
	 * send everything again, and polls it now.
	 */
	public void handleReset(String[] collectorIDs) throws Exception
	{
		for (String id : collectorIDs)
		{
			Long collectorID = Long.valueOf(id.trim());
			Row collector = DistributedSystemUtil.AdminServerUtil.getCollectorRow(collectorID);
			if (collector == null)
			{
				continue;
			}
			deleteSyncedRows((Long) collector.get("START_ID"));
			DistributedSystemServletHandler.resetManagedServerSync(collectorID, true);
			DCManager.getInstance().restartCollectorTask(collectorID, true);
		}
	}

	/**
	 * Runs the reset of every collector after a migration (ResetDataCollectors) on its own thread.
	 */
	public void scheduleReset()
	{
		Thread thread = new Thread(new ResetDataCollectors(), "ResetDataCollectors");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Rows of the sync tables (last synced first) whose key lies in the range of the start ID.
	 */
	private static void deleteSyncedRows(long startID)
	{
		List<String> tables = DistributedSystemProperties.getInstance().getTablesToSyncList();
		for (int i = tables.size() - 1; i >= 0; i--)
		{
			String table = tables.get(i);
			Criteria range = null;
			for (String column : DistributedSystemUtil.getPrimaryKeyColumns(table))
			{
				Criteria inRange = new Criteria(Column.getColumn(table, column), startID, 4).and(Column.getColumn(table, column), startID + 1000000000L, 7);
				range = range == null ? inRange : range.or(inRange);
			}
			if (range != null)
			{
				DataAccess.delete(table, range);
			}
		}
	}
}
