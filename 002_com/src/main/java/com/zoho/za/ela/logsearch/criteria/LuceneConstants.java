package com.zoho.za.ela.logsearch.criteria;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

/** Lucene settings of the criteria handling. */
public class LuceneConstants {

    /** Splits search text into lower-cased words (no stop words are dropped). */
    public static final Analyzer KEYWORD_ANALYZER = new StandardAnalyzer(CharArraySet.EMPTY_SET);
}
