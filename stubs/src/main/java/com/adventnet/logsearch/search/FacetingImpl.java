// Stand-in for the log search framework's faceting (com.adventnet.logsearch.search.FacetingImpl): hits per time bucket.
package com.adventnet.logsearch.search;

import java.util.List;

public class FacetingImpl {

    /**
     * Hits per time bucket, oldest first: each key is the bucket's start in getTimePattern, the
     * bucket named by getTimeFieldName (MI_TIME minute, H_TIME hour, D_TIME day, MON_TIME month).
     */
    public static class FacetHitsResultStorer {

        private final List<String> keys;
        private final List<Integer> hits;
        private final String timeFieldName;
        private final String timePattern;

        FacetHitsResultStorer(List<String> keys, List<Integer> hits, String timeFieldName, String timePattern) {
            this.keys = keys;
            this.hits = hits;
            this.timeFieldName = timeFieldName;
            this.timePattern = timePattern;
        }

        public List<String> getStorerKeyList() {
            return keys;
        }

        public List<Integer> getStorerHitsCountList() {
            return hits;
        }

        public String getTimeFieldName() {
            return timeFieldName;
        }

        public String getTimePattern() {
            return timePattern;
        }

        /** Every bucket of the window is counted over the whole index. */
        public boolean isCompleteGraph() {
            return true;
        }
    }
}
