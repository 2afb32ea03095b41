// Stand-in for the log search framework's search session registry (com.adventnet.logsearch.search.SearchSessionChecker): searches called off by their flag.
package com.adventnet.logsearch.search;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A search whose flag id was cleared is called off: it finds nothing. The last 1000 cleared flags are kept. */
public class SearchSessionChecker {

    private static final SearchSessionChecker INSTANCE = new SearchSessionChecker();

    private final Map<String, Boolean> cleared = Collections.synchronizedMap(new LinkedHashMap<String, Boolean>() {
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return size() > 1000;
        }
    });

    public static SearchSessionChecker getInstance() {
        return INSTANCE;
    }

    public void clearFlag(String flagId) {
        cleared.put(flagId, Boolean.TRUE);
    }

    boolean isCleared(String flagId) {
        return flagId != null && cleared.containsKey(flagId);
    }
}
