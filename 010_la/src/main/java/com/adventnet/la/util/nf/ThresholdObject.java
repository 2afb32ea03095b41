package com.adventnet.la.util.nf;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The threshold state of one alert profile: the times of its recent matching events, counted per
 * resource unless the profile matches multiple resources.
 */
public class ThresholdObject {

	private static final long MINUTE = 60 * 1000L;

	private final Map<Object, LinkedList<Long>> hits = new HashMap<Object, LinkedList<Long>>();

	public ThresholdObject(NotificationFilter filter, Notification n) {
	}

	/**
	 * Counts this event; true when THRESHOLD events came within the last PERIOD minutes (any time
	 * when PERIOD is 0), and the count then starts again.
	 */
	public synchronized boolean checkForThreshold(NotificationFilter filter, Notification n) {
		Object key = filter.matchMultipleResource() || n.getResource() == null ? "" : n.getResource();
		LinkedList<Long> times = hits.get(key);
		if (times == null) {
			times = new LinkedList<Long>();
			hits.put(key, times);
		}
		long now = System.currentTimeMillis();
		if (filter.getPeriod() > 0) {
			while (!times.isEmpty() && times.getFirst() <= now - filter.getPeriod() * MINUTE) {
				times.removeFirst();
			}
		}
		times.addLast(now);
		if (times.size() >= filter.getThreshold()) {
			times.clear();
			return true;
		}
		return false;
	}
}
