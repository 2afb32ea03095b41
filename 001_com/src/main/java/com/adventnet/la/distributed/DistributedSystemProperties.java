/*
 * A lazily built singleton that loads the distributed-system settings: build number, database
 * type, the enterprise file's properties, this server's role, and the tables to sync read from the
 * database. getInstance creates it under LOCK, and reinitialize drops it so the next getInstance
 * rebuilds everything. The other methods only return fields set in the constructor. If
 * construction fails with DataAccessException or InvalidEnterpriseFile, the error is logged and
 * the object is still returned, with isDSPropertiesLoaded false and the remaining fields left at
 * their defaults.
 */
package com.adventnet.la.distributed;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.zoho.za.commons.utils.properties.PropertiesHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DistributedSystemProperties
{
	public static final Logger LOGGER = Logger.getLogger(DistributedSystemConstants.Strings.DISTRIBUTED_LOGGER_NAME);

	private static DistributedSystemProperties distributedSystemProperties = null;

	private boolean distributedSystemPropertiesLoaded = false;

	private String buildNumber;
	private String dbType;

	private boolean isMsSql;

	private boolean distributedSystem;
	private boolean adminServer;
	private boolean managedServer;

	// Managed server properties
	private Long startID;

	// Properties
	private Properties enterpriseProperties;

	// DataObject
	private DataObject tablesToSyncDO;

	// ArrayList
	private ArrayList<String> tablesToSyncList;

	// LinkedHashMap
	private LinkedHashMap<String, String> tablesToSyncMap;

	// HashMap
	private HashMap<String, String> tablesToAddStartID;

	private String applicationContext;

	/**
	 * Static, unlike the other fields, so it survives reinitialize; it can only ever be set to
	 * true.
	 */
	private static AtomicBoolean distributedListenerBound = new AtomicBoolean(false);

	private static final Object LOCK = new Object();

	public static DistributedSystemProperties getInstance()
	{

		// Construction runs inside the lock, so concurrent first callers wait while the file and
		// tables load, and only one instance is built.
		synchronized (LOCK)
		{
			if (distributedSystemProperties == null)
			{
				distributedSystemProperties = new DistributedSystemProperties();
			}
			return distributedSystemProperties;
		}
	}

	/**
	 * Existing references keep the old instance and its values; only later getInstance calls see a
	 * fresh load.
	 */
	public static void reinitialize()
	{
		synchronized (LOCK)
		{
			distributedSystemProperties = null;
		}
	}

	private DistributedSystemProperties()
	{
		try
		{
			buildNumber = DistributedSystemUtil.getBuildNumber();
			dbType = System.getProperty("DBType");
			// The comparison is exact and case-sensitive; an unset DBType gives null, so isMsSql
			// is false.
			isMsSql = ("mssql".equals(dbType));
			final File enterpriseFile = new File(DistributedSystemConstants.Files.Enterprise.PATH);
			// The file's presence alone marks a distributed system; without it the role flags stay
			// false and no properties or tables load.
			if (enterpriseFile.exists())
			{
				distributedSystem = true;
			}

			if (distributedSystem)
			{
				enterpriseProperties = PropertiesHandler.getProperties(DistributedSystemConstants.Files.Enterprise.PATH);

				// A missing server.type becomes the empty string, which falls to the default
				// branch.
				switch (enterpriseProperties.getProperty(DistributedSystemConstants.Files.Enterprise.SERVER_TYPE, ""))
				{
				case DistributedSystemConstants.Files.Enterprise.ADMIN_SERVER_CODE:
					adminServer = true;
					break;

				case DistributedSystemConstants.Files.Enterprise.MANAGED_SERVER_CODE:
					managedServer = true;
					startID = DistributedSystemUtil.ManagedServerUtil.getStartID();
					break;

				default:
					// Thrown after distributedSystem is already true, so a bad file leaves a
					// distributed server with neither role set and with null tables.
					throw new DistributedSystemException.InvalidEnterpriseFile("Missing property : " + DistributedSystemConstants.Files.Enterprise.SERVER_TYPE);
				}

				// The list, the map and the start-ID map are all derived from this one DataObject,
				// so they reflect the same read.
				tablesToSyncDO = DistributedSystemUtil.getTablesToSyncDO();
				tablesToSyncList = DistributedSystemUtil.getTablesToSyncList(tablesToSyncDO);
				tablesToSyncMap = DistributedSystemUtil.getTablesToSyncMap(tablesToSyncDO);
				tablesToAddStartID = DistributedSystemUtil.getTablesToAddStartID(tablesToSyncDO);
				// Defaults to "fw" when the Context property is unset.
				applicationContext = System.getProperty("Context", "fw");
			}
			distributedSystemPropertiesLoaded = true;
			LOGGER.log(Level.FINE, "DistributedSystemProperties : isMsSql = {0}, distributedSystem = {1}, adminServer = {2}, enterpriseProperties = {3}, tablesToSyncList = {4}", new Object[] { isMsSql, distributedSystem, adminServer, enterpriseProperties, tablesToSyncList });
		}
		catch (final DataAccessException | DistributedSystemException.InvalidEnterpriseFile ex)
		{
			// Exceptions of other types are not caught here and propagate out of getInstance.
			DistributedSystemUtil.log("DistributedSystemProperties : Exception occurred during initialization", ex);
		}
	}

	boolean isDSPropertiesLoaded()
	{
		return distributedSystemPropertiesLoaded;
	}

	boolean isDistributedServer()
	{
		return distributedSystem;
	}

	public boolean isAdminServer()
	{
		return adminServer;
	}

	public boolean isManagedServer()
	{
		return managedServer;
	}

	String getBuildNumber()
	{
		return buildNumber;
	}

	String getDbType()
	{
		return dbType;
	}

	boolean getIsMsSql()
	{
		return isMsSql;
	}

	public Properties getEnterpriseProperties()
	{
		return enterpriseProperties;
	}

	public Long getStartID()
	{
		return startID;
	}

	public DataObject getTablesToSyncDO()
	{
		return tablesToSyncDO;
	}

	public ArrayList<String> getTablesToSyncList()
	{
		return tablesToSyncList;
	}

	public LinkedHashMap<String, String> getTablesToSyncMap()
	{
		return tablesToSyncMap;
	}

	HashMap<String, String> getTablesToAddStartID()
	{
		return tablesToAddStartID;
	}

	String getApplicationContext()
	{
		return applicationContext;
	}

	boolean isDistributedListenerBound()
	{
		return distributedListenerBound.get();
	}

	void setDistributedListenerBound()
	{
		distributedListenerBound.set(true);
	}
}
