package com.adventnet.la;

import java.util.Arrays;
import java.util.List;

/** Cached lookups of the log data; here the syslog priority of a severity name. */
public class LaCacheManager {

	/** Syslog severities by their number (0 emergency ... 7 debug). */
	private static final List<String> SYS_SEVERITY = Arrays.asList("emergency", "alert", "critical", "error",
			"warning", "notice", "information", "debug");

	private static LaCacheManager instance = null;

	public static synchronized LaCacheManager getInstance() {
		if (instance == null) {
			instance = new LaCacheManager();
		}
		return instance;
	}

	/** The syslog number, as text, of a severity name (any case); other values come back unchanged. */
	public String getPriority(String severity) {
		int index = severity == null ? -1 : SYS_SEVERITY.indexOf(severity.trim().toLowerCase());
		return index < 0 ? severity : String.valueOf(index);
	}
}
