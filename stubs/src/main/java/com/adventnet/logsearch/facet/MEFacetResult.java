// Stand-in for the log-search framework's facet result (com.adventnet.logsearch.facet.MEFacetResult): how many of the logs a search found hold each value of one or more fields.
package com.adventnet.logsearch.facet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class MEFacetResult {

    public enum FacetResultOrder { TOP, LEAST }

    private final String fieldName;
    private final Map<String, Map<String, Long>> counts;
    private final long searchTotal;
    private String timeFieldName;

    /** The count of each value of the field, among searchTotal logs found. */
    public MEFacetResult(String fieldName, Map<String, Long> counts, long searchTotal) {
        this.fieldName = fieldName;
        this.counts = new LinkedHashMap<>();
        this.counts.put(fieldName, counts);
        this.searchTotal = searchTotal;
    }

    /** Per field (the first one is the main field), the count of each of its values. */
    public MEFacetResult(Map<String, Map<String, Long>> counts, long searchTotal) {
        this.fieldName = counts.keySet().iterator().next();
        this.counts = counts;
        this.searchTotal = searchTotal;
    }

    /**
     * Rows [value, count] (Long) of the main field, with withPercentage [value, count, percent of
     * the logs found] (Double, two decimals): the most frequent values first (TOP) or the least
     * frequent (LEAST), equal counts by value, at most limit rows. Every caller passes true as the
     * last flag; what it chooses is not known from them, and it is not read here.
     */
    public List getResultsListForExport(FacetResultOrder order, int limit, boolean withPercentage, boolean lastFlag) {
        Comparator<Map.Entry<String, Long>> byCount = Map.Entry.comparingByValue();
        if (order == FacetResultOrder.TOP) {
            byCount = byCount.reversed();
        }
        List<Map.Entry<String, Long>> entries = new ArrayList<>(counts.get(fieldName).entrySet());
        entries.sort(byCount.thenComparing(Map.Entry.comparingByKey()));
        List<List<Object>> rows = new ArrayList<>();
        for (Map.Entry<String, Long> entry : entries.subList(0, Math.min(Math.max(limit, 0), entries.size()))) {
            List<Object> row = new ArrayList<>();
            row.add(entry.getKey());
            row.add(entry.getValue());
            if (withPercentage) {
                row.add(searchTotal == 0 ? 0.0 : Math.round(entry.getValue() * 10000.0 / searchTotal) / 100.0);
            }
            rows.add(row);
        }
        return rows;
    }

    /** The number of logs the search found. */
    public long getSearchTotal() {
        return searchTotal;
    }

    /** For counts per time bucket: the bucket's name (MI_TIME, H_TIME, D_TIME, MON_TIME); else null. */
    public String getTimeFieldName() {
        return timeFieldName;
    }

    /** Marks the counts as counts per time bucket of the named kind. */
    public MEFacetResult asTimeFacet(String timeFieldName) {
        this.timeFieldName = timeFieldName;
        return this;
    }

    /** Field to value to count, for every field counted. */
    public Map<String, Map<String, AtomicLong>> getInMemoryResultMap() {
        Map<String, Map<String, AtomicLong>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Long>> field : counts.entrySet()) {
            Map<String, AtomicLong> values = new LinkedHashMap<>();
            field.getValue().forEach((value, count) -> values.put(value, new AtomicLong(count)));
            result.put(field.getKey(), values);
        }
        return result;
    }

    public String toString() {
        return "MEFacetResult[" + counts + " of " + searchTotal + "]";
    }
}
