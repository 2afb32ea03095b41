// Stand-in for the log search framework's batch search result (com.adventnet.logsearch.search.BatchResult): one page of a LuceneCriteria search.
package com.adventnet.logsearch.search;

import java.util.List;

/**
 * One page of logs, newest first. Each match is one text line: the log's values of the stored
 * columns (LogIndexingAPI's field delimiter between them, "-" for a missing value), then its raw
 * line pointer PATH_ID ("&lt;path id&gt;_&lt;offset&gt;", "-1" without one). The pointers are
 * positions in the whole ordered result: the page starts after StartDocID logs and ends after
 * DocID logs (index and row ids are 0, stored ids -1). TotalCount is the end of this page (the
 * previous-page end of the next request); RealDocsCount and ApproxCount are the exact number of
 * matches.
 */
public class BatchResult {

    private final List<String> matches;
    private final long from;
    private final long total;
    private final long searchTime;

    BatchResult(List<String> matches, long from, long total, long searchTime) {
        this.matches = matches;
        this.from = from;
        this.total = total;
        this.searchTime = searchTime;
    }

    public List getMatchResults() {
        return matches;
    }

    public long getApproxCount() {
        return total;
    }

    public long getRealDocsCount() {
        return total;
    }

    public long getTotalCount() {
        return from + matches.size();
    }

    public long getSearchTime() {
        return searchTime;
    }

    public int getStartIndexID() {
        return 0;
    }

    public long getStartDocID() {
        return from;
    }

    public int getStartRowID() {
        return 0;
    }

    public int getIndexID() {
        return 0;
    }

    public long getDocID() {
        return from + matches.size();
    }

    public int getRowID() {
        return 0;
    }

    public int getStoredIndexID() {
        return -1;
    }

    public int getStoredDocID() {
        return -1;
    }

    public boolean isEndReached() {
        return from + matches.size() >= total;
    }
}
