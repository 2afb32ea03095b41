// Stand-in for the log search framework's batch search criteria (com.adventnet.logsearch.search.LuceneCriteria): the conditions of one log search.
package com.adventnet.logsearch.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A log search: resources (any of them), the time window (a from and a to bound), the search
 * condition, the log types (any of them), a field condition, a message condition, a simple search
 * text (query text over the message) and time filters (any of the windows). All parts that are
 * set must hold.
 */
public class LuceneCriteria {

    private Constraint[] resources = new Constraint[0];
    private Constraint[] time = new Constraint[0];
    private Constraint search;
    private boolean basicSearch;
    private String simpleSearchTerm;
    private Constraint[] logTypes;
    private Constraint field;
    private Constraint message;
    private boolean messageFieldAvailable;
    private boolean approxCountNeeded;
    private Properties batchDelimiters;
    private long[] timeFilters = new long[0];

    public LuceneCriteria() {
    }

    public LuceneCriteria(Constraint[] resources, LongConstraint[] time, Constraint search, boolean basicSearch) {
        this.resources = resources == null ? new Constraint[0] : resources.clone();
        this.time = time == null ? new Constraint[0] : time.clone();
        this.search = search;
        this.basicSearch = basicSearch;
    }

    /** Query text (as CombinedSearchHandler reads it) that must match as well; used for a basic search. */
    public void setSimpleSearchTerm(String term) {
        simpleSearchTerm = term;
    }

    public void setLogTypeCriteria(Constraint[] logTypes) {
        this.logTypes = logTypes;
    }

    public void setLuceneFieldCriteria(Constraint field) {
        this.field = field;
    }

    public void setMsgFieldCriteria(Constraint message) {
        this.message = message;
    }

    /** Whether the block shows the message column; kept, the results hold it anyway. */
    public void setmsgFieldAvail(boolean available) {
        messageFieldAvailable = available;
    }

    public void setApproxCountNeeded(boolean needed) {
        approxCountNeeded = needed;
    }

    public boolean isApproxCountNeeded() {
        return approxCountNeeded;
    }

    /** FIELD_DELIMITER and LINE_DELIMITER of application logs; kept, rows use LogIndexingAPI's delimiter. */
    public void setBatchDelimitors(Properties delimiters) {
        batchDelimiters = delimiters;
    }

    /** Begin/end pairs (epoch ms): the log's TIME must lie in one of the windows. */
    public void setTimeFilters(long[] pairs, int timeColumnIndex) {
        timeFilters = pairs.clone();
    }

    public Constraint[] getResourceCriteria() {
        return resources;
    }

    public Constraint[] getTimeCriteria() {
        return time;
    }

    public Constraint getSearchCriteria() {
        return search;
    }

    /** The log type conditions joined with OR, or null without any. */
    public String getLogTypeKeyValueStr() {
        return logTypes == null ? null : any(logTypes);
    }

    public String getluceneFieldStr() {
        return field == null ? "" : field.getKeyValQueryStr();
    }

    public String getMsgFieldStr() {
        return message == null ? "" : message.getKeyValQueryStr();
    }

    private static String any(Constraint[] constraints) {
        return new Constraint(constraints, 0).getKeyValQueryStr();
    }

    /** The stored columns of the log type, as the time bounds carry them (empty without). */
    List columns() {
        return time.length > 0 ? time[0].columns : new ArrayList();
    }

    /** The whole search as query text: every part that is set, joined with AND. */
    String toQueryText() {
        List<String> parts = new ArrayList<>();
        parts.add(any(resources));
        parts.add(new Constraint(time, 1).getKeyValQueryStr());
        parts.add(search == null ? "" : search.getKeyValQueryStr());
        parts.add(logTypes == null ? "" : any(logTypes));
        parts.add(getluceneFieldStr());
        parts.add(getMsgFieldStr());
        if (basicSearch && simpleSearchTerm != null && !simpleSearchTerm.trim().isEmpty()) {
            parts.add(simpleSearchTerm.trim().equals("*") ? "*:*" : simpleSearchTerm);
        }
        StringBuilder windows = new StringBuilder();
        for (int i = 0; i + 1 < timeFilters.length; i += 2) {
            windows.append(windows.length() > 0 ? " OR " : "").append("TIME:[").append(timeFilters[i]).append(" TO ").append(timeFilters[i + 1]).append(']');
        }
        parts.add(windows.toString());
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (!part.isEmpty()) {
                text.append(text.length() > 0 ? " AND " : "").append('(').append(part).append(')');
            }
        }
        return text.toString();
    }

    public String toString() {
        return toQueryText();
    }
}
