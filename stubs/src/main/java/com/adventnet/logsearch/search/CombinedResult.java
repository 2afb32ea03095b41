// Stand-in for the log search framework's search result (com.adventnet.logsearch.search.CombinedResult): one page of a CombinedCriteria search and its paging pointers.
package com.adventnet.logsearch.search;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * One page of rows. The pointers are "doc_row" pairs whose doc part is a position in the ordered
 * result: StartDoc_Row_Ids the position of the first row, EndDoc_Row_Ids the position after the
 * last one (row parts 0); index ids are 0 (one index), stored ids -1;
 * RealDoc_Current_Approx_total "total_end_total". Counts are exact.
 */
public class CombinedResult {

    private final List rows;
    private final long from;
    private final long total;
    private final long searchTime;
    private final Long cacheId;
    private final HashMap<String, HashSet<String>> fieldNames;

    CombinedResult(List rows, long from, long total, long searchTime, Long cacheId, HashMap<String, HashSet<String>> fieldNames) {
        this.rows = rows;
        this.from = from;
        this.total = total;
        this.searchTime = searchTime;
        this.cacheId = cacheId;
        this.fieldNames = fieldNames;
    }

    /** The rows, shaped as the criteria's ResultFormat says. */
    public List getSearchResultList() {
        return rows;
    }

    public int getAvailResultCount() {
        return rows.size();
    }

    public long getTotalCount() {
        return total;
    }

    public long getSearchTime() {
        return searchTime;
    }

    /** Log type to the names of the fields its logs on this page hold. */
    public HashMap<String, HashSet<String>> getAllFieldNamesForKVPair() {
        return fieldNames;
    }

    public int getPrevStartIndexId() {
        return 0;
    }

    public int getPrevEndIndexId() {
        return 0;
    }

    public String getStartDoc_Row_Ids() {
        return from + "_0";
    }

    public String getEndDoc_Row_Ids() {
        return (from + rows.size()) + "_0";
    }

    public String getRealDoc_Current_Approx_total() {
        return total + "_" + (from + rows.size()) + "_" + total;
    }

    public String getStored_Index_Doc_Ids() {
        return "-1_-1";
    }

    public String getPrevDocIdArrForBasicSearch() {
        return "-1_" + Integer.MAX_VALUE;
    }

    public long getBasicSearchCount() {
        return total;
    }

    /** "count_pointer": the exact count, counted through every index (pointer 0). */
    public String getBasicPartialCountDetails() {
        return total + "_0";
    }

    public Long getCacheId() {
        return cacheId;
    }
}
