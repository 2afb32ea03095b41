/*
 * Holds two process-wide flags, updateSession and adminServerDown, both false at start. They are
 * AtomicBoolean fields, so reads and writes from different threads see the latest value without
 * locking.
 */
package com.adventnet.la.distributed;

import java.util.concurrent.atomic.AtomicBoolean;

public class DistributedSystemParameters
{

	private static AtomicBoolean updateSession = new AtomicBoolean(false);

	private static AtomicBoolean adminServerDown = new AtomicBoolean(false);

	public static boolean isUpdateSession()
	{
		return updateSession.get();
	}

	public static void setUpdateSession(final boolean dataSynchronized)
	{
		updateSession.set(dataSynchronized);
	}

	public static boolean isAdminServerDown()
	{
		return adminServerDown.get();
	}

	public static void setAdminServerDown(final boolean adminServerDown)
	{
		DistributedSystemParameters.adminServerDown.set(adminServerDown);
	}

}
