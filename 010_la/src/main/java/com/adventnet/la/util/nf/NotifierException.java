package com.adventnet.la.util.nf;

/** A notifier could not deliver a notification; the message says why. */
public class NotifierException extends Exception {

	public NotifierException(String message) {
		super(message);
	}
}
