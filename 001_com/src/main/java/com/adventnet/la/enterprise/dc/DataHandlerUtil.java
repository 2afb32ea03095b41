package com.adventnet.la.enterprise.dc;

/**
 * The classes of the data collection: the admin server's collector task and the managed
 * server's answer to it.
 */
public class DataHandlerUtil
{
	private static DataHandlerUtil dataHandlerUtil = null;

	private final DefaultDataSynchronizer synchronizer = new ELADataSynchronizer();

	public static synchronized DataHandlerUtil getInstance()
	{
		if (dataHandlerUtil == null)
		{
			dataHandlerUtil = new DataHandlerUtil();
		}
		return dataHandlerUtil;
	}

	/**
	 * The DataCollector class DCManager schedules for each collector.
	 */
	public String getDataCollectorName()
	{
		return ELADataCollector.class.getName();
	}

	public DefaultDataSynchronizer getHandlerForDataSyncing()
	{
		return synchronizer;
	}
}
