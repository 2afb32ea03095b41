// Stand-in for the log search framework's plain search result (com.adventnet.logsearch.search.LuceneResult): how long a search took.
package com.adventnet.logsearch.search;

public class LuceneResult {

    private final long searchTime;

    public LuceneResult(long searchTime) {
        this.searchTime = searchTime;
    }

    public long getSearchTime() {
        return searchTime;
    }
}
