package com.adventnet.la.util;

/** Server-wide helpers. */
public class ServerUtil {

	/** The time in milliseconds after the given wait in minutes from now (alert profiles' ADV_NOTIFIER). */
	public static long calculateNextNotificationTime(String wait) {
		return System.currentTimeMillis() + Long.parseLong(wait.trim()) * 60 * 1000L;
	}
}
