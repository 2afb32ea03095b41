package com.adventnet.la.enterprise;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.la.enterprise.dc.DCManager;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.la.webclient.util.QueryDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Admin server: the managed servers (collectors) registered with it. Each collector has a start
 * ID; the keys of its rows lie from the start ID up to start ID + 999999999.
 */
public class AdminServerUtil
{
	private static final Logger LOGGER = Logger.getLogger(AdminServerUtil.class.getName());
	private static final long START_ID_RANGE = 1000000000L;

	private static AdminServerUtil adminServerUtil = null;

	private final Map<Long, Row> collectorDetails = new ConcurrentHashMap<Long, Row>();
	private boolean adminProxyConfig = false;

	/**
	 * On the admin server the first call schedules the data collection of every registered
	 * collector.
	 */
	public static synchronized AdminServerUtil getInstance()
	{
		if (adminServerUtil == null)
		{
			adminServerUtil = new AdminServerUtil();
			if ("true".equals(System.getProperty("isAdminServer")))
			{
				adminServerUtil.scheduleCollectors();
			}
		}
		return adminServerUtil;
	}

	private void scheduleCollectors()
	{
		try
		{
			for (Iterator rows = DataAccess.get("Collectors", (Criteria) null).getRows("Collectors"); rows.hasNext();)
			{
				DCManager.getInstance().addScheduleForSyncing((Row) rows.next());
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Unable to schedule the collectors", e);
		}
	}

	/**
	 * Registers a managed server and gives its start ID. A collector that sends the start ID it
	 * was given keeps it (its port and protocol are updated); without a start ID it gets the next
	 * free one (a multiple of 10^9). A start ID registered for another host is refused.
	 */
	public synchronized long enrollServerDetails(String hostName, String ip, String port, String buildNumber, String proxyConfig, String useHttps, Boolean isConverted, String startID) throws EnterpriseException
	{
		try
		{
			Long requested = startID == null || startID.trim().isEmpty() || "null".equals(startID.trim()) ? null : Long.valueOf(startID.trim());
			Row collector = null;
			if (requested != null)
			{
				collector = DataAccess.get("Collectors", new Criteria(new Column("Collectors", "START_ID"), requested, 0)).getFirstRow("Collectors");
				if (collector != null && !String.valueOf(collector.get("HOSTNAME")).equalsIgnoreCase(hostName))
				{
					throw new EnterpriseException("Start ID " + requested + " is registered for " + collector.get("HOSTNAME") + ", not " + hostName);
				}
			}
			DataObject dataObject = new WritableDataObject();
			boolean isNew = collector == null;
			if (isNew)
			{
				collector = new Row("Collectors");
				collector.set("START_ID", requested != null ? requested : nextStartID());
				collector.set("HOSTNAME", hostName);
				collector.set("DISPLAYNAME", hostName);
				collector.set("USERNAME", "admin");
				collector.set("ACCESS_KEY", "admin");
				dataObject.addRow(collector);
			}
			collector.set("USEHTTPS", Boolean.valueOf(useHttps));
			collector.set("WEBSERVERPORT", Integer.valueOf(port.trim()));
			collector.set("COLLECTOR_STATUS", Boolean.TRUE);
			if (!isNew)
			{
				dataObject.updateRow(collector);
			}
			DataAccess.update(dataObject);
			Long collectorID = (Long) collector.get("CID");
			collectorDetails.remove(collectorID);
			LOGGER.log(Level.INFO, "Collector {0} ({1}, {2}:{3}, build {4}) has start ID {5}", new Object[] { collectorID, hostName, ip, port, buildNumber, collector.get("START_ID") });
			if (isNew)
			{
				DCManager.getInstance().updateDataCollectionStatus(collectorID, 3, ProductBundle.getInstance().getBundle().getString("Collector.Setting.Request.Trig"));
				if ("true".equals(System.getProperty("isAdminServer")))
				{
					DCManager.getInstance().addScheduleForSyncing(collector);
				}
			}
			return (Long) collector.get("START_ID");
		}
		catch (DataAccessException | NumberFormatException | NullPointerException e)
		{
			throw new EnterpriseException("Unable to register " + hostName + ": " + e, e);
		}
	}

	private static long nextStartID()
	{
		long max = 0;
		for (Iterator rows = DataAccess.get("Collectors", (Criteria) null).getRows("Collectors"); rows.hasNext();)
		{
			max = Math.max(max, (Long) ((Row) rows.next()).get("START_ID"));
		}
		return (max / START_ID_RANGE + 1) * START_ID_RANGE;
	}

	/**
	 * The collector whose key range holds the ID; null when none does.
	 */
	public Long getCollectorID(long id)
	{
		try
		{
			for (Iterator rows = DataAccess.get("Collectors", (Criteria) null).getRows("Collectors"); rows.hasNext();)
			{
				Row row = (Row) rows.next();
				long startID = (Long) row.get("START_ID");
				if (id >= startID && id <= startID + START_ID_RANGE - 1)
				{
					return (Long) row.get("CID");
				}
			}
		}
		catch (DataAccessException e)
		{
			LOGGER.log(Level.SEVERE, "Unable to read the collectors", e);
		}
		return null;
	}

	public int getCollectorCount()
	{
		return DataAccess.get("Collectors", (Criteria) null).size("Collectors");
	}

	/**
	 * The collector's row, read once and kept.
	 */
	public Row getCollectorDetails(Long collectorID)
	{
		Row row = collectorDetails.get(collectorID);
		if (row == null)
		{
			row = DataAccess.get("Collectors", new Criteria(new Column("Collectors", "CID"), collectorID, 0)).getFirstRow("Collectors");
			if (row != null)
			{
				collectorDetails.put(collectorID, row);
			}
		}
		return row;
	}

	/**
	 * Collectors need the proxy of enterprise.txt (HTTPUtil.init has been given it).
	 */
	public void setAdminProxyConfig(boolean adminProxyConfig)
	{
		this.adminProxyConfig = adminProxyConfig;
	}

	public boolean isAdminProxyConfig()
	{
		return adminProxyConfig;
	}

	/**
	 * {start ID, last ID} of the collector.
	 */
	public Long[] getIDRangeForCollector(Long collectorID)
	{
		return LaUtil.getInstance().getIDRangeForCollectors(collectorID);
	}

	/** Criteria limiting tableName.columnName to the ID range of the managed server. */
	public static Criteria getRangeCriteria(Long collectorID, String tableName, String columnName)
	{
		return QueryDBUtil.getRangeCriteria(collectorID, tableName, columnName);
	}

	/**
	 * Collectors keep no time zone of their own: the admin server's is used.
	 */
	public String getCollectorTimeZone(long collectorID)
	{
		return TimeZone.getDefault().getID();
	}

	/**
	 * The hosts (comma-separated IDs) of the view's host groups (a comma-separated list of
	 * HostGroup IDs); "-2" (none) when the groups hold no host.
	 */
	public String getSelectedViewDevice(String viewResource)
	{
		List<Long> groups = new ArrayList<Long>();
		for (String id : viewResource.split(","))
		{
			if (id.trim().matches("-?\\d+"))
			{
				groups.add(Long.valueOf(id.trim()));
			}
		}
		StringBuilder hosts = new StringBuilder();
		if (!groups.isEmpty())
		{
			DataObject mapping = DataAccess.get("HostGroupMapping", new Criteria(new Column("HostGroupMapping", "GROUPID"), groups.toArray(new Long[0]), 8));
			for (Iterator rows = mapping.getRows("HostGroupMapping"); rows.hasNext();)
			{
				String host = String.valueOf(((Row) rows.next()).get("HOSTID"));
				if (!Arrays.asList(hosts.toString().split(",")).contains(host))
				{
					hosts.append(hosts.length() > 0 ? "," : "").append(host);
				}
			}
		}
		return hosts.length() > 0 ? hosts.toString() : "-2";
	}

	/**
	 * Rebuilds the view to host group mapping (ELAViewGroupMapping) from the users' views
	 * (UserResourceView), after users or their views changed.
	 */
	public void reloadUserConfig()
	{
		try
		{
			List<String> groups = new ArrayList<String>();
			for (Iterator rows = DataAccess.get("HostGroup", (Criteria) null).getRows("HostGroup"); rows.hasNext();)
			{
				groups.add(String.valueOf(((Row) rows.next()).get("ID")));
			}
			DataObject mapping = new WritableDataObject();
			DataObject views = DataAccess.get("UserResourceView", new Criteria(new Column("UserResourceView", "VIEW_RESOURCE"), "1=1", 1));
			for (Iterator rows = views.getRows("UserResourceView"); rows.hasNext();)
			{
				Row view = (Row) rows.next();
				for (String id : String.valueOf(view.get("VIEW_RESOURCE")).split(","))
				{
					if (groups.contains(id.trim()))
					{
						Row row = new Row("ELAViewGroupMapping");
						row.set("VIEW_ID", view.get("VIEW_ID"));
						row.set("GROUP_ID", Long.valueOf(id.trim()));
						mapping.addRow(row);
					}
				}
			}
			DataAccess.delete("ELAViewGroupMapping", (Criteria) null);
			DataAccess.add(mapping);
		}
		catch (DataAccessException e)
		{
			LOGGER.log(Level.SEVERE, "Unable to reload the user views", e);
		}
	}
}
