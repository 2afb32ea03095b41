package com.adventnet.la;

import com.zoho.za.ela.logsearch.criteria.JSONCriteriaHandler;

/** Cached lookups of the log data; here the syslog priority of a severity name. */
public class LaCacheManager {

	private static LaCacheManager instance = null;

	public static synchronized LaCacheManager getInstance() {
		if (instance == null) {
			instance = new LaCacheManager();
		}
		return instance;
	}

	/** The syslog number, as text, of a severity name (any case); other values come back unchanged. */
	public String getPriority(String severity) {
		int index = severity == null ? -1 : JSONCriteriaHandler.SYS_SEVERITY.indexOf(severity.trim().toLowerCase());
		return index < 0 ? severity : String.valueOf(index);
	}
}
