package com.adventnet.la;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The queue of events waiting for the notification engine, first in first out. retrieveEvent
 * waits a while for an event, so the engine's loop does not spin.
 */
public class EventAutoFile {

	private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	private volatile boolean shutDown = false;

	public void storeEvent(Object event) {
		if (!shutDown && event != null) {
			events.offer(event);
		}
	}

	/** The oldest event; null when none came within a second, or after shutdown. */
	public Object retrieveEvent() {
		if (shutDown) {
			return null;
		}
		try {
			return events.poll(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/** Drops the waiting events; later ones are not kept. */
	public void shutdown() {
		shutDown = true;
		events.clear();
	}
}
