/*
 * Shared helpers for distributed servers: properties files on disk, build, database and host
 * facts, logging, HTTP query strings, JDBC schema queries, the sync-table list in ASTableSyncInfo
 * and the server type in SystemConfigurations. AdminServerUtil looks up Collectors rows, checks
 * start IDs and passes status changes to DCManager. ManagedServerUtil finds the local start ID and
 * tells whether a sync has happened yet. It also registers a change listener that turns each
 * update or delete on a sync table into a JSON row in DeleteUpdateQueries. loadQueryToStream
 * writes those rows out and returns the highest ID, which is then passed to
 * clearDeleteUpdateQueries(type, maxID) so only the rows already sent are removed.
 */
package com.adventnet.la.distributed;

import HTTPClient.HTTPResponse;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.enterprise.HTTPUtil;
import com.adventnet.la.enterprise.dc.DCManager;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helpers of the admin and managed servers: enterprise.txt and build.properties, the sync tables
 * (ASTableSyncInfo), the server type kept in SystemConfigurations, logging and HTTP parameters.
 */
public class DistributedSystemUtil
{
	/**
	 * CONF_NAME under which the server type is kept in SystemConfigurations; getServerTypeFromDB
	 * and updateServerTypeInDB both use it, so they always read and write the same row.
	 */
	private static final String SERVER_TYPE = "server.type";

	// ---------------------------------------------------------------- files

	/**
	 * The properties of the file; empty when it cannot be read.
	 */
	public static Properties getPropertiesFromFile(String path)
	{
		// Created before the read, so a missing or unreadable file gives an empty Properties,
		// never null; callers then see null for every key.
		Properties properties = new Properties();
		// try-with-resources closes the stream even when load fails halfway; keys read before the
		// failure stay in the result.
		try (InputStream in = new FileInputStream(path))
		{
			properties.load(in);
		}
		catch (IOException e)
		{
			log("Unable to read " + path, e);
		}
		return properties;
	}

	/**
	 * Null when the key is absent or the file cannot be read, since both cases reach getProperty
	 * on a Properties without the key.
	 */
	public static String getPropertyValue(String path, String key)
	{
		return getPropertiesFromFile(path).getProperty(key);
	}

	/**
	 * Sets the key of enterprise.txt to the value (a null value removes the key).
	 */
	public static synchronized void updateEnterpriseProperties(String key, String value)
	{
		// A read-modify-write of the whole file. Both this method and
		// deleteKeyFromEnterpriseProperties are static synchronized, so they share the class lock
		// and cannot overwrite each other's change.
		String path = DistributedSystemConstants.Files.Enterprise.PATH;
		Properties properties = getPropertiesFromFile(path);
		if (value == null)
		{
			properties.remove(key);
		}
		else
		{
			properties.setProperty(key, value);
		}
		// Properties.store writes only the entries, so comments and key order in the original file
		// are not kept.
		storeProperties(path, properties);
	}

	/**
	 * Works on any path given, not only enterprise.txt; the file is rewritten only when the key
	 * was present, so an absent key leaves it untouched.
	 */
	public static synchronized void deleteKeyFromEnterpriseProperties(String path, String key)
	{
		Properties properties = getPropertiesFromFile(path);
		if (properties.remove(key) != null)
		{
			storeProperties(path, properties);
		}
	}

	/**
	 * Write failures are logged, not thrown, so callers cannot tell whether the change reached the
	 * disk.
	 */
	private static void storeProperties(String path, Properties properties)
	{
		try (OutputStream out = new FileOutputStream(path))
		{
			properties.store(out, null);
		}
		catch (IOException e)
		{
			log("Unable to write " + path, e);
		}
	}

	// ---------------------------------------------------------------- build, database, host

	/**
	 * The buildnumber of troubleshooting/build.properties.
	 */
	public static String getBuildNumber() throws DataAccessException
	{
		// Null when build.properties lacks the key or cannot be read.
		return getPropertyValue(DistributedSystemConstants.Files.Build.PATH, DistributedSystemConstants.Files.Build.BUILD_NUMBER);
	}

	/**
	 * The DBName of conf/Persistence/persistence-configurations.xml; null when it cannot be read.
	 */
	public static String getActiveDBName()
	{
		File file = new File(System.getProperty("server.home"), "conf" + File.separator + "Persistence" + File.separator + "persistence-configurations.xml");
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Stops the parser from fetching the DTD that the file may reference, so parsing needs
			// only the file itself.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			NodeList list = factory.newDocumentBuilder().parse(file).getElementsByTagName("configuration");
			for (int i = 0; i < list.getLength(); i++)
			{
				Element element = (Element) list.item(i);
				// The first configuration element whose name attribute is DBName wins; later ones
				// are ignored.
				if ("DBName".equals(element.getAttribute("name")))
				{
					return element.getAttribute("value");
				}
			}
		}
		catch (Exception e)
		{
			// Any failure (missing server.home, missing file, bad XML) ends here and gives null.
			log("Unable to read " + file, e);
		}
		return null;
	}

	public static String getHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (IOException e)
		{
			log(e);
			// getLocalHost signals an unresolvable host with UnknownHostException, an IOException,
			// so lookup failures fall back to this fixed name.
			return "localhost";
		}
	}

	/**
	 * The host name without its domain (web01.example.com gives web01); IP addresses are kept whole.
	 */
	public static String getHostNameFromFQDN(String hostName)
	{
		if (hostName == null || hostName.matches("[0-9.]+") || hostName.contains(":"))
		{
			return hostName;
		}
		int dot = hostName.indexOf('.');
		// dot > 0 keeps a name that starts with a dot, such as .local, whole; web01 has no dot, so
		// indexOf gives -1 and it is also returned whole.
		return dot > 0 ? hostName.substring(0, dot) : hostName;
	}

	// ---------------------------------------------------------------- logging and text

	public static void log(Throwable throwable)
	{
		// The throwable's string form (class name and message) becomes the log message, so the
		// entry is readable without the stack trace.
		DistributedSystemProperties.LOGGER.log(Level.SEVERE, String.valueOf(throwable), throwable);
	}

	public static void log(String message, Throwable throwable)
	{
		DistributedSystemProperties.LOGGER.log(Level.SEVERE, message, throwable);
	}

	public static String getStackTrace(Exception exception)
	{
		StringWriter text = new StringWriter();
		// The trace is printed into a StringWriter so it can be returned as text instead of going
		// to standard error.
		exception.printStackTrace(new PrintWriter(text));
		return text.toString();
	}

	/**
	 * The text of the key in the product bundle; the key itself when the bundle lacks it.
	 */
	public static String translateI18NKey(String key)
	{
		try
		{
			return ProductBundle.getInstance().getBundle().getString(key);
		}
		catch (MissingResourceException e)
		{
			// Falling back to the key keeps the UI showing something instead of failing when a
			// translation is missing.
			return key;
		}
	}

	// ---------------------------------------------------------------- HTTP

	/**
	 * The parameters as a query string, key=value joined with "&amp;" (values are not encoded).
	 */
	public static String formHttpParameters(ArrayList<DistributedSystemServletHandler.HttpParameter> parameters)
	{
		if (parameters == null || parameters.isEmpty())
		{
			// An empty or null list is rejected instead of giving an empty query string.
			throw new DistributedSystemException.EmptyParametersException();
		}
		StringBuilder query = new StringBuilder();
		for (DistributedSystemServletHandler.HttpParameter parameter : parameters)
		{
			// Each parameter is added through its string form; "&" is added only after something
			// has been written, so a, b, c gives a&b&c with no leading or trailing separator.
			query.append(query.length() > 0 ? "&" : "").append(parameter);
		}
		return query.toString();
	}

	public static void safeClose(InputStream in)
	{
		if (in != null)
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				log(e);
			}
		}
	}

	// ---------------------------------------------------------------- schema and SQL

	private static TableDefinition definition(String tableName) throws MetaDataException
	{
		// Every schema and SQL helper below goes through this lookup, so an unknown table name
		// fails with MetaDataException before any SQL runs.
		TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
		if (definition == null)
		{
			throw new MetaDataException("No table " + tableName, null);
		}
		return definition;
	}

	public static Set<String> getPrimaryKeyColumns(String tableName) throws MetaDataException
	{
		// LinkedHashSet keeps the primary key's column order and drops any repeat.
		Set<String> columns = new LinkedHashSet<String>();
		for (Object column : definition(tableName).getPrimaryKey().getColumnList())
		{
			columns.add((String) column);
		}
		return columns;
	}

	public static Iterable<String> getForeignKeyColumns(String tableName)
	{
		Set<String> columns = new LinkedHashSet<String>();
		for (TableDefinition.ForeignKey key : definition(tableName).getForeignKeys())
		{
			// Columns from all foreign keys are merged; a column shared by two keys appears once,
			// at its first position.
			columns.addAll(key.columns);
		}
		return columns;
	}

	/**
	 * Creates tempTableName with the columns of tableName (no keys, no rows).
	 */
	public static void createTempTable(String tableName, String tempTableName, String suffix) throws MetaDataException, DataAccessException, SQLException
	{
		String source = definition(tableName).getSQLName();
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement())
		{
			// LIKE ... INCLUDING DEFAULTS copies the column definitions and their defaults from
			// the source table, which gives the keyless, empty copy described above.
			statement.execute("CREATE TABLE " + Table.quote(tempTableName) + " (LIKE " + Table.quote(source) + " INCLUDING DEFAULTS)");
		}
		// Runs after the new table exists, so cached table metadata is dropped and read again on
		// its next lookup.
		MetaDataUtil.clearCache();
	}

	/**
	 * The largest value of the column above the given one; -1 when there is none.
	 */
	public static long getMaxID(String tableName, String columnName, long after)
	{
		// The lower bound is a bind parameter; table and column names cannot be bound, so they are
		// quoted into the text.
		String sql = "SELECT MAX(" + Table.quote(columnName) + ") FROM " + Table.quote(definition(tableName).getSQLName()) + " WHERE " + Table.quote(columnName) + " > ?";
		try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql))
		{
			statement.setLong(1, after);
			try (ResultSet rs = statement.executeQuery())
			{
				rs.next();
				long max = rs.getLong(1);
				// MAX over no rows is SQL NULL, which getLong reads as 0; wasNull separates that
				// from a real 0. With after = 5 and values 3, 7, 9 the result is 9; with after = 9
				// it is -1.
				return rs.wasNull() ? -1 : max;
			}
		}
		catch (SQLException e)
		{
			// SQLException is wrapped together with the SQL text so the log shows which statement
			// failed.
			throw new DataAccessException("Unable to run " + sql + ": " + e.getMessage(), e);
		}
	}

	public static long getRowsCount(String tableName, String columnName)
	{
		// COUNT(column) counts only rows where that column is not null, so a nullable column can
		// give less than the table's row count.
		String sql = "SELECT COUNT(" + Table.quote(columnName) + ") FROM " + Table.quote(definition(tableName).getSQLName());
		try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql); ResultSet rs = statement.executeQuery())
		{
			rs.next();
			return rs.getLong(1);
		}
		catch (SQLException e)
		{
			throw new DataAccessException("Unable to run " + sql + ": " + e.getMessage(), e);
		}
	}

	// ---------------------------------------------------------------- sync tables

	/**
	 * The ASTableSyncInfo rows in SYNC_ORDER.
	 */
	public static DataObject getTablesToSyncDO() throws DataAccessException
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ASTableSyncInfo"));
		query.addSelectColumn(Column.getColumn("ASTableSyncInfo", "*"));
		// Sorted by SYNC_ORDER so that the maps and lists built from this DataObject keep that
		// order.
		query.addSortColumn(new SortColumn(Column.getColumn("ASTableSyncInfo", "SYNC_ORDER"), true));
		return PersistenceDBUtil.getPersistenceLite().get(query);
	}

	public static ArrayList<String> getTablesToSyncList(DataObject tablesToSyncDO) throws DataAccessException
	{
		// The keys of a LinkedHashMap, so the list follows the rows' SYNC_ORDER.
		return new ArrayList<String>(getTablesToSyncMap(tablesToSyncDO).keySet());
	}

	/**
	 * TABLE_NAME to its key column (COLUMN_NAME), in sync order.
	 */
	public static LinkedHashMap<String, String> getTablesToSyncMap(DataObject tablesToSyncDO) throws DataAccessException
	{
		LinkedHashMap<String, String> tables = new LinkedHashMap<String, String>();
		for (Iterator rows = tablesToSyncDO.getRows("ASTableSyncInfo"); rows.hasNext();)
		{
			Row row = (Row) rows.next();
			// If a TABLE_NAME repeats, the later COLUMN_NAME replaces the earlier one, but the
			// table keeps its first position in the order.
			tables.put((String) row.get("TABLE_NAME"), (String) row.get("COLUMN_NAME"));
		}
		return tables;
	}

	/**
	 * TABLE_NAME to its START_ID_COLUMN, for the tables that have one.
	 */
	public static HashMap<String, String> getTablesToAddStartID(DataObject tablesToSyncDO) throws DataAccessException
	{
		// A plain HashMap, so unlike getTablesToSyncMap this result has no sync order.
		HashMap<String, String> tables = new HashMap<String, String>();
		for (Iterator rows = tablesToSyncDO.getRows("ASTableSyncInfo"); rows.hasNext();)
		{
			Row row = (Row) rows.next();
			if (row.get("START_ID_COLUMN") != null)
			{
				tables.put((String) row.get("TABLE_NAME"), (String) row.get("START_ID_COLUMN"));
			}
		}
		return tables;
	}

	// ---------------------------------------------------------------- server type

	private static String getSystemConfiguration(String name)
	{
		DataObject dataObject = DataAccess.get("SystemConfigurations", new Criteria(Column.getColumn("SystemConfigurations", "CONF_NAME"), name, 0));
		// CONF_VALUE of the first matching row; both read helpers depend on updateServerTypeInDB
		// keeping a single row per name.
		return (String) dataObject.getFirstValue("SystemConfigurations", "CONF_VALUE");
	}

	/**
	 * The server type (AS or DS) stored at the first start; null before it.
	 */
	public static String getServerTypeFromDB()
	{
		try
		{
			return getSystemConfiguration(SERVER_TYPE);
		}
		catch (DataAccessException e)
		{
			log(e);
			return null;
		}
	}

	public static void updateServerTypeInDB(String serverType)
	{
		// The old row is deleted before the new one is added, so SystemConfigurations holds one
		// server.type row and repeated calls do not pile up rows.
		DataAccess.delete(new Criteria(Column.getColumn("SystemConfigurations", "CONF_NAME"), SERVER_TYPE, 0));
		Row row = new Row("SystemConfigurations");
		row.set("CONF_NAME", SERVER_TYPE);
		row.set("CONF_VALUE", serverType);
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(row);
		DataAccess.add(dataObject);
	}

	/**
	 * Admin server side: the registered managed servers (Collectors) and their status.
	 */
	public static class AdminServerUtil
	{
		public static Long getCollectorIDFromStartID(Long startID)
		{
			// A null start ID returns null without a database read.
			if (startID == null)
			{
				return null;
			}
			try
			{
				DataObject dataObject = DataAccess.get("Collectors", new Criteria(Column.getColumn("Collectors", "START_ID"), startID, 0));
				return (Long) dataObject.getFirstValue("Collectors", "CID");
			}
			catch (DataAccessException e)
			{
				log(e);
				return null;
			}
		}

		public static Row getCollectorRow(Long collectorID)
		{
			if (collectorID == null)
			{
				return null;
			}
			DataObject dataObject = DataAccess.get("Collectors", new Criteria(Column.getColumn("Collectors", "CID"), collectorID, 0));
			return dataObject.getFirstRow("Collectors");
		}

		/**
		 * SystemConfigurations centralArchiveStatus is "true".
		 */
		public static Boolean isCentralArchiveEnabled()
		{
			try
			{
				// Only the exact text "true" counts; any other value, no row, or a read failure
				// gives false.
				return "true".equals(getSystemConfiguration("centralArchiveStatus"));
			}
			catch (DataAccessException e)
			{
				log(e);
				return false;
			}
		}

		/**
		 * The start ID of a request; null when none is given. A value that is not a start ID (a
		 * number from 10^9 up) is refused.
		 */
		public static Long validateStartID(String startID) throws DistributedSystemException.InvalidStartIDException
		{
			// Blank input and the literal text "null" (trimmed) both mean no start ID was sent,
			// and give null instead of an error.
			if (startID == null || startID.trim().isEmpty() || "null".equals(startID.trim()))
			{
				return null;
			}
			try
			{
				long value = Long.parseLong(startID.trim());
				// Only values at or above ENTERPRISE_START_COUNT are accepted; anything smaller is
				// refused below.
				if (value >= DistributedSystemConstants.Limits.ENTERPRISE_START_COUNT)
				{
					return value;
				}
			}
			catch (NumberFormatException e)
			{
				// refused below
			}
			// Reached both by text that does not parse and by numbers under the limit; "abc" and a
			// too-small number each end here.
			throw new DistributedSystemException.InvalidStartIDException("Invalid startID : " + startID);
		}

		public static void setDataCollectionStatus(Long collectorID, int status, String message)
		{
			if (collectorID != null)
			{
				// Calls with a null collector ID do nothing, so callers need not check first.
				DCManager.getInstance().updateDataCollectionStatus(collectorID, status, message);
			}
		}

		public static void setManagedServerStatus(Long collectorID, boolean up)
		{
			if (collectorID != null)
			{
				DCManager.getInstance().updateCollectorStatus(collectorID, up);
			}
		}

		/**
		 * Signs in to the managed server again with its Collectors user and access key.
		 */
		public static void login(Long collectorID) throws Exception
		{
			ManagedServerProperties properties = ManagedServerProperties.getManagedServerProperties(collectorID);
			HTTPUtil.getInstance().login(collectorID, properties.getBaseURL(), properties.getUserName(), properties.getAccessKey());
		}

		/**
		 * Drops the session with the managed server, signs in again and gives the HTTP status of
		 * the sign-in.
		 */
		public static int resetSession(Row collectorRow, Long collectorID) throws Exception
		{
			// The old session is dropped before the new sign-in, so the returned status reflects a
			// fresh login.
			HTTPUtil.getInstance().logoutSessionForCollector(collectorRow);
			ManagedServerProperties properties = ManagedServerProperties.getManagedServerProperties(collectorID);
			HTTPResponse response = HTTPUtil.getInstance().login(collectorID, properties.getBaseURL(), properties.getUserName(), properties.getAccessKey());
			return response.getStatusCode();
		}
	}

	/**
	 * Managed server side: its start ID, the sync state and the queue of updates and deletes
	 * (DeleteUpdateQueries) still to be sent.
	 */
	public static class ManagedServerUtil
	{
		/**
		 * server.startidrange of enterprise.txt, else the start ID kept in SeqGenState.
		 */
		public static Long getStartID() throws DataAccessException
		{
			String startID = getPropertiesFromFile(DistributedSystemConstants.Files.Enterprise.PATH).getProperty(DistributedSystemConstants.Files.Enterprise.START_ID);
			// The file value wins over SeqGenState whenever it is set; text in it that is not a
			// number makes Long.valueOf throw NumberFormatException.
			if (startID != null && !startID.trim().isEmpty() && !"null".equals(startID.trim()))
			{
				return Long.valueOf(startID.trim());
			}
			DataObject dataObject = DataAccess.get("SeqGenState", new Criteria(Column.getColumn("SeqGenState", "SEQNAME"), DistributedSystemConstants.Tables.SeqGenState.SERVER_START_ID_RANGE, 0));
			return (Long) dataObject.getFirstValue("SeqGenState", "CURRENTBATCHEND");
		}

		/**
		 * No table has been sent yet (every CRUNCHER_POINTER is 0).
		 */
		public static boolean isColdSync()
		{
			for (Iterator rows = getTablesToSyncDO().getRows("ASTableSyncInfo"); rows.hasNext();)
			{
				Object pointer = ((Row) rows.next()).get("CRUNCHER_POINTER");
				// A null pointer counts as 0; the first table with a nonzero pointer ends the
				// scan. An empty ASTableSyncInfo counts as a cold sync.
				if (pointer != null && ((Number) pointer).longValue() != 0)
				{
					return false;
				}
			}
			return true;
		}

		public static boolean isConverted()
		{
			return "true".equals(getPropertyValue(DistributedSystemConstants.Files.Enterprise.PATH, DistributedSystemConstants.Files.Enterprise.IS_CONVERTED));
		}

		public static boolean registerWithAdminServer()
		{
			return DistributedSystemProperties.getInstance().isManagedServer();
		}

		public static void startUp()
		{
			ManagedServerSyncScheduler.syncNow(DistributedSystemConstants.RequestFrom.DISTRIBUTED_STARTUP);
		}

		/**
		 * From now on each update and delete of a row of a sync table is queued in
		 * DeleteUpdateQueries (TYPE 1 update, 2 delete) in the form the admin server applies.
		 */
		public static synchronized void bindDeleteUpdateNotificationListener()
		{
			// The flag is checked and set inside this synchronized method, so repeated calls
			// register only one listener and each change is queued once.
			if (DistributedSystemProperties.getInstance().isDistributedListenerBound())
			{
				return;
			}
			Persistence.addChangeListener(new Persistence.ChangeListener()
			{
				public boolean isWatched(String tableName)
				{
					return isSyncTable(tableName);
				}

				public void rowUpdated(String tableName, Map<String, Object> key, Map<String, Object> changes)
				{
					if (isSyncTable(tableName))
					{
						// Example: an update of T with key ID = 5 setting NAME to x queues
						// {"tableName":"T","criteriaArray":[{"columnName":"ID","columnValue":5}],"updateActions":[{"columnName":"NAME","columnValue":"x"}]}.
						JSONObject query = new JSONObject().put("tableName", tableName).put("criteriaArray", columnValues(key)).put("updateActions", columnValues(changes));
						queue(DistributedSystemConstants.Tables.DeleteUpdateQueries.TYPE_UPDATE, query);
					}
				}

				public void rowDeleted(String tableName, Map<String, Object> key)
				{
					if (isSyncTable(tableName))
					{
						JSONObject action = new JSONObject().put("criteriaArray", columnValues(key));
						// A delete wraps its key criteria in a one-element deleteActions array,
						// e.g.
						// {"tableName":"T","deleteActions":[{"criteriaArray":[{"columnName":"ID","columnValue":5}]}]}.
						JSONObject query = new JSONObject().put("tableName", tableName).put("deleteActions", new JSONArray().put(action));
						queue(DistributedSystemConstants.Tables.DeleteUpdateQueries.TYPE_DELETE, query);
					}
				}
			});
			// Set only after addChangeListener returns, so a failed registration leaves the flag
			// unset and a later call tries again.
			DistributedSystemProperties.getInstance().setDistributedListenerBound();
		}

		private static boolean isSyncTable(String tableName)
		{
			List<String> tables = DistributedSystemProperties.getInstance().getTablesToSyncList();
			// Matching ignores case; before the sync list is loaded (null), no table counts as
			// synced and nothing is queued.
			for (String table : tables == null ? new ArrayList<String>() : tables)
			{
				if (table.equalsIgnoreCase(tableName))
				{
					return true;
				}
			}
			return false;
		}

		private static JSONArray columnValues(Map<String, Object> values)
		{
			JSONArray array = new JSONArray();
			for (Map.Entry<String, Object> entry : values.entrySet())
			{
				// Entries come out in the map's own iteration order, one {columnName, columnValue}
				// object each.
				array.put(new JSONObject().put("columnName", entry.getKey()).put("columnValue", entry.getValue()));
			}
			return array;
		}

		private static void queue(int type, JSONObject query)
		{
			Row row = new Row("DeleteUpdateQueries");
			row.set("TYPE", type);
			// Stored as JSON text; loadQueryToStream writes this text back out unchanged, one
			// query a line.
			row.set("QUERY", query.toString());
			DataObject dataObject = new WritableDataObject();
			dataObject.addRow(row);
			PersistenceDBUtil.getPersistenceLite().add(dataObject);
		}

		private static Criteria typeCriteria(int type) throws DistributedSystemException.InvalidCaseException
		{
			Column column = Column.getColumn("DeleteUpdateQueries", "TYPE");
			switch (type)
			{
				case DistributedSystemConstants.Tables.DeleteUpdateQueries.TYPE_UPDATE:
				case DistributedSystemConstants.Tables.DeleteUpdateQueries.TYPE_DELETE:
					return new Criteria(column, type, 0);
				case DistributedSystemConstants.Tables.DeleteUpdateQueries.TYPE_UPDATE_DELETE:
					// The combined type matches rows of both TYPE 1 and TYPE 2 at once.
					return new Criteria(column, new Integer[] { 1, 2 }, 8);
				default:
					// Any other type is refused, so the clear methods never run a delete with an
					// unknown type.
					throw new DistributedSystemException.InvalidCaseException("No DeleteUpdateQueries type " + type);
			}
		}

		/**
		 * Removes the queued queries of the type (1 update, 2 delete, 3 both).
		 */
		public static void clearDeleteUpdateQueries(int type) throws DataAccessException, DistributedSystemException.InvalidCaseException
		{
			PersistenceDBUtil.getPersistenceLite().delete(typeCriteria(type));
		}

		/**
		 * Removes the queued queries of the type up to the ID (those already sent).
		 */
		public static void clearDeleteUpdateQueries(int type, long maxID) throws DataAccessException, DistributedSystemException.InvalidCaseException
		{
			// The ID condition is added to the type condition, so rows queued after maxID was read
			// stay in the queue.
			PersistenceDBUtil.getPersistenceLite().delete(typeCriteria(type).and(Column.getColumn("DeleteUpdateQueries", "ID"), maxID, 6));
		}

		/**
		 * Writes the queued queries of the type, one a line, in queue order; returns the ID of the
		 * last one (0 when there is none).
		 */
		public static long loadQueryToStream(int type, OutputStream out) throws IOException, DataAccessException
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("DeleteUpdateQueries"));
			query.addSelectColumn(Column.getColumn("DeleteUpdateQueries", "*"));
			// Filters on TYPE equal to the given value directly, without typeCriteria, so each
			// call reads one type.
			query.setCriteria(new Criteria(Column.getColumn("DeleteUpdateQueries", "TYPE"), type, 0));
			// Sorted by ID so that the lines follow queue order.
			query.addSortColumn(new SortColumn(Column.getColumn("DeleteUpdateQueries", "ID"), true));
			// Starts at 0, so an empty queue writes nothing and returns 0.
			long maxID = 0;
			for (Iterator rows = PersistenceDBUtil.getPersistenceLite().get(query).getRows("DeleteUpdateQueries"); rows.hasNext();)
			{
				Row row = (Row) rows.next();
				out.write((row.get("QUERY") + "\n").getBytes(StandardCharsets.UTF_8));
				// Example: queued IDs 4 and 7 write two lines and return 7; passing 7 to
				// clearDeleteUpdateQueries then removes exactly those two rows.
				maxID = Math.max(maxID, (Long) row.get("ID"));
			}
			return maxID;
		}
	}
}
