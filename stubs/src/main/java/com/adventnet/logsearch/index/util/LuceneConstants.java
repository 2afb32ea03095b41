// Stand-in for the log search framework's constants (com.adventnet.logsearch.index.util.LuceneConstants): result shapes and counting modes of a search.
package com.adventnet.logsearch.index.util;

public class LuceneConstants {

    /**
     * The shape of each result row. LIST_OF_MAP: a list holding one map of the log's fields (name
     * to text, MESSAGE first). LIST_OF_LIST: the values of the view fields, in their order.
     * LOGTYPE_MAP: a list holding one map from the log's type to CSV text (header line, then the
     * log's line).
     */
    public enum ResultFormat { LIST_OF_MAP, LIST_OF_LIST, LOGTYPE_MAP }

    /** Whether a search counts its hits: APPROX counts them (exactly, here), NO does not. */
    public enum SearchCount { APPROX, NO }
}
