// Stand-in for the log-search framework's search calls (com.adventnet.logsearch.search.LogSearchAPI), over the Lucene log index in <server.home>/index.
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.facet.MEFacetResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SimpleCollector;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class LogSearchAPI {

    /** Time of each log, epoch ms (a point field, also stored). */
    static final String TIME = "TIME";

    static Path indexDir() {
        return Paths.get(System.getProperty("server.home", "."), "index");
    }

    /**
     * Counts the values of fieldName among the logs whose TIME lies in [startTime, endTime] that
     * match criteria (Lucene query syntax over the fields as stored; null or blank: all logs) and
     * the access map (a log holding a field the map names must hold one of that field's values;
     * a null map allows all). No index yet means no logs. The result keeps every value (the caller
     * takes its top or least rows); the times are epoch ms, so the zone does not change the
     * counts. The last but one argument is null at every call site.
     */
    public static MEFacetResult getUniqueValueFacetResult(String criteria, long startTime, long endTime, TimeZone timeZone,
            Map<String, Collection<?>> accessMap, String fieldName, Object unused, int topCount) throws IOException, ParseException {
        Map<String, Long> counts = new HashMap<>();
        long[] total = {0};
        Path dir = indexDir();
        if (!Files.isDirectory(dir)) {
            return new MEFacetResult(fieldName, counts, 0);
        }
        try (Directory directory = FSDirectory.open(dir)) {
            if (!DirectoryReader.indexExists(directory)) {
                return new MEFacetResult(fieldName, counts, 0);
            }
            BooleanQuery.Builder query = new BooleanQuery.Builder();
            query.add(LongPoint.newRangeQuery(TIME, startTime, endTime), BooleanClause.Occur.FILTER);
            if (criteria != null && !criteria.trim().isEmpty()) {
                query.add(new QueryParser("MESSAGE", new KeywordAnalyzer()).parse(criteria), BooleanClause.Occur.MUST);
            }
            try (DirectoryReader reader = DirectoryReader.open(directory)) {
                new IndexSearcher(reader).search(query.build(), new SimpleCollector() {
                    private LeafReader leaf;

                    protected void doSetNextReader(LeafReaderContext context) {
                        leaf = context.reader();
                    }

                    public void collect(int doc) throws IOException {
                        Document log = leaf.document(doc);
                        if (!allowed(log, accessMap)) {
                            return;
                        }
                        total[0]++;
                        Set<String> values = new LinkedHashSet<>();
                        for (String value : log.getValues(fieldName)) {
                            values.add(value);
                        }
                        for (String value : values) {
                            counts.merge(value, 1L, Long::sum);
                        }
                    }

                    public boolean needsScores() {
                        return false;
                    }
                });
            }
        }
        return new MEFacetResult(fieldName, counts, total[0]);
    }

    private static boolean allowed(Document log, Map<String, Collection<?>> accessMap) {
        if (accessMap == null) {
            return true;
        }
        for (Map.Entry<String, Collection<?>> access : accessMap.entrySet()) {
            String[] values = log.getValues(access.getKey());
            if (values.length == 0) {
                continue;
            }
            boolean any = false;
            for (Object allowed : access.getValue()) {
                for (String value : values) {
                    any = any || value.equals(String.valueOf(allowed));
                }
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }
}
