package com.adventnet.la.enterprise;

import java.util.concurrent.TimeUnit;

/**
 * Constants of the admin server's collector scheduling.
 */
public class EnterpriseConstants
{
	/**
	 * Unit of the collector task delays (120 before the first poll, 300 between polls).
	 */
	public static final TimeUnit TIMEUNIT = TimeUnit.SECONDS;
}
