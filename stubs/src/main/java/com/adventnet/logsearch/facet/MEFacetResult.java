// Stand-in for the log-search framework's facet result (com.adventnet.logsearch.facet.MEFacetResult): how many of the logs a search found hold each value of one field.
package com.adventnet.logsearch.facet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class MEFacetResult {

    public enum FacetResultOrder { TOP, LEAST }

    private final String fieldName;
    private final Map<String, Long> counts;
    private final long searchTotal;

    /** The count of each value of the field, among searchTotal logs found. */
    public MEFacetResult(String fieldName, Map<String, Long> counts, long searchTotal) {
        this.fieldName = fieldName;
        this.counts = counts;
        this.searchTotal = searchTotal;
    }

    /**
     * Rows [value, count] (Long), with withPercentage [value, count, percent of the logs found]
     * (Double, two decimals): the most frequent values first (TOP) or the least frequent (LEAST),
     * equal counts by value, at most limit rows. Every caller passes true as the last flag; what
     * it chooses is not known from them, and it is not read here.
     */
    public List getResultsListForExport(FacetResultOrder order, int limit, boolean withPercentage, boolean lastFlag) {
        Comparator<Map.Entry<String, Long>> byCount = Map.Entry.comparingByValue();
        if (order == FacetResultOrder.TOP) {
            byCount = byCount.reversed();
        }
        List<Map.Entry<String, Long>> entries = new ArrayList<>(counts.entrySet());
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

    public String toString() {
        return "MEFacetResult[" + fieldName + " " + counts + " of " + searchTotal + "]";
    }
}
