// Stand-in for the log search framework's combined search (com.adventnet.logsearch.search.CombinedSearchHandler): one page of logs for a CombinedCriteria.
package com.adventnet.logsearch.search;

/** See BaseSearchHandler for what is searched and how the page is chosen. */
public class CombinedSearchHandler extends BaseSearchHandler {

    public CombinedResult getSearchResults(CombinedCriteria criteria) {
        return search(criteria);
    }
}
