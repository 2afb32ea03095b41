// Stand-in for the log-search framework's search calls (com.adventnet.logsearch.search.LogSearchAPI), over the Lucene log index in <server.home>/index.
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.facet.MEFacetResult;
import com.adventnet.logsearch.index.api.LogIndexingAPI;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

/** Query text is read as LogIndex describes; the time window is [start, end] in epoch ms, so the zone changes no count. */
public class LogSearchAPI {

    /**
     * Counts the values of fieldName among the logs whose TIME lies in [startTime, endTime] that
     * match criteria (null or blank: all logs) and the access map (a log holding a field the map
     * names must hold one of that field's values; a null map allows all). No index yet means no
     * logs. The result keeps every value (the caller takes its top or least rows). The last but
     * one argument is null at every call site.
     */
    public static MEFacetResult getUniqueValueFacetResult(String criteria, long startTime, long endTime, TimeZone timeZone,
            Map<String, Collection<?>> accessMap, String fieldName, Object unused, int topCount) throws IOException, ParseException {
        return count(criteria, startTime, endTime, accessMap, new String[]{fieldName});
    }

    /** As above, with every value. */
    public static MEFacetResult getUniqueValueFacetResult(String criteria, long startTime, long endTime, TimeZone timeZone,
            Map<String, Collection<?>> accessMap, String fieldName, Object unused) throws IOException, ParseException {
        return count(criteria, startTime, endTime, accessMap, new String[]{fieldName});
    }

    /**
     * The logs per time bucket (as getTimeVsHitsValues chooses them) as facet counts: each bucket
     * with logs is a value (its key) with its count; getTimeFieldName names the bucket kind.
     */
    public static MEFacetResult getTimeFacetResult(String criteria, long startTime, long endTime, TimeZone timeZone,
            Map<String, Collection<?>> accessMap, Object unused) throws IOException, ParseException {
        FacetingImpl.FacetHitsResultStorer hits = getTimeVsHitsValues(criteria, startTime, endTime, timeZone, accessMap, true, null);
        Map<String, Long> counts = new LinkedHashMap<>();
        long total = 0;
        for (int i = 0; i < hits.getStorerKeyList().size(); i++) {
            if (hits.getStorerHitsCountList().get(i) > 0) {
                counts.put(hits.getStorerKeyList().get(i), hits.getStorerHitsCountList().get(i).longValue());
                total += hits.getStorerHitsCountList().get(i);
            }
        }
        return new MEFacetResult(hits.getTimeFieldName(), counts, total).asTimeFacet(hits.getTimeFieldName());
    }

    /** The counts of the values of each field (MEFacetResult.getInMemoryResultMap), as getUniqueValueFacetResult without an access map. */
    public static MEFacetResult getMultipleValueFacetResult(String criteria, long startTime, long endTime, String[] fieldNames, Object unused)
            throws IOException, ParseException {
        return count(criteria, startTime, endTime, null, fieldNames);
    }

    private static MEFacetResult count(String criteria, long startTime, long endTime, Map<String, Collection<?>> accessMap, String[] fieldNames)
            throws IOException, ParseException {
        Map<String, Map<String, Long>> counts = new LinkedHashMap<>();
        for (String fieldName : fieldNames) {
            counts.put(fieldName, new LinkedHashMap<>());
        }
        long[] total = {0};
        LogIndex.collect(LogIndex.window(LogIndex.parse(criteria), startTime, endTime, accessMap), log -> {
            total[0]++;
            for (String fieldName : fieldNames) {
                Set<String> values = new LinkedHashSet<>();
                for (String value : log.getValues(fieldName)) {
                    values.add(value);
                }
                for (String value : values) {
                    counts.get(fieldName).merge(value, 1L, Long::sum);
                }
            }
        });
        return new MEFacetResult(counts, total[0]);
    }

    /**
     * Hits per time bucket of the window [startTime, endTime] (every bucket, empty ones too) for
     * the logs matching query that the access map allows. Buckets: minutes up to a 2-hour window,
     * hours up to 2 days, days up to 62 days, else months; in the given zone. The search covers
     * the whole index at once, so the graph is always complete.
     */
    public static FacetingImpl.FacetHitsResultStorer getTimeVsHitsValues(String query, long startTime, long endTime, TimeZone timeZone,
            Map<String, Collection<?>> accessMap, boolean completeGraph, String flagId) throws IOException, ParseException {
        long span = endTime - startTime;
        int unit;
        String field;
        String pattern;
        if (span <= 2 * 3_600_000L) {
            unit = Calendar.MINUTE;
            field = "MI_TIME";
            pattern = "yyyyMMddHHmm";
        } else if (span <= 2 * 86_400_000L) {
            unit = Calendar.HOUR_OF_DAY;
            field = "H_TIME";
            pattern = "yyyyMMddHH";
        } else if (span <= 62 * 86_400_000L) {
            unit = Calendar.DATE;
            field = "D_TIME";
            pattern = "yyyyMMdd";
        } else {
            unit = Calendar.MONTH;
            field = "MON_TIME";
            pattern = "yyyyMM";
        }
        TimeZone zone = timeZone == null ? TimeZone.getDefault() : timeZone;
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(zone);
        Map<String, Integer> hits = new LinkedHashMap<>();
        Calendar bucket = Calendar.getInstance(zone);
        bucket.setTimeInMillis(startTime);
        int[] lower = {Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DATE};
        for (int i = 0; i < lower.length && lower[i] != unit; i++) {
            bucket.set(lower[i], bucket.getActualMinimum(lower[i]));
        }
        while (bucket.getTimeInMillis() <= endTime) {
            hits.put(format.format(bucket.getTime()), 0);
            bucket.add(unit, 1);
        }
        Query window = LogIndex.window(LogIndex.parse(query), startTime, endTime, accessMap);
        if (!SearchSessionChecker.getInstance().isCleared(flagId)) {
            LogIndex.collect(window, log -> {
                Long time = LogIndex.time(log);
                if (time != null) {
                    hits.merge(format.format(time), 1, Integer::sum);
                }
            });
        }
        return new FacetingImpl.FacetHitsResultStorer(new ArrayList<>(hits.keySet()), new ArrayList<>(hits.values()), field, pattern);
    }

    /**
     * One page of the logs matching criteria, newest first (see BatchResult for the rows and the
     * pointers). The page starts after startDocId logs, or for the previous page hits logs before
     * that; the other pointers and totals are not needed (the count is exact).
     */
    public static Object getBatchResult(LuceneCriteria criteria, int hits, int startIndexId, int startDocId, int startRowId,
            int storedIndexId, int storedDocId, int realDocsTotal, int previousPageEnd, int approxTotal, boolean previousPage) {
        return getBatchResult(criteria, hits, startIndexId, startDocId, startRowId, storedIndexId, storedDocId, realDocsTotal,
                previousPageEnd, approxTotal, previousPage, new String[0]);
    }

    /** As above; the last argument (further fields to return, empty at every call site) is not read. */
    public static Object getBatchResult(LuceneCriteria criteria, int hits, int startIndexId, int startDocId, int startRowId,
            int storedIndexId, int storedDocId, int realDocsTotal, int previousPageEnd, int approxTotal, boolean previousPage,
            String[] moreFields) {
        long began = System.currentTimeMillis();
        long from = previousPage ? Math.max(0, startDocId - hits) : Math.max(0, startDocId);
        LogIndex.Page page;
        try {
            page = LogIndex.search(LogIndex.parseOrFail(criteria.toQueryText()), from, hits, false);
        } catch (IOException e) {
            throw new LogSearchException("The log index could not be read", e);
        }
        String delimiter = LogIndexingAPI.getInstance().getFieldDelimiter();
        List<String> matches = new ArrayList<>();
        for (Document log : page.logs) {
            StringBuilder line = new StringBuilder();
            for (Object column : criteria.columns()) {
                String name = String.valueOf(column);
                String value = LogIndex.TIME.equals(name) ? String.valueOf(LogIndex.time(log))
                        : "MESSAGE".equals(name) ? LogIndex.message(log) : firstOf(log, name);
                line.append(value == null ? "-" : value.replace(delimiter, " ")).append(delimiter);
            }
            line.append(log.get("PATH_ID") == null ? "-1" : log.get("PATH_ID"));
            matches.add(line.toString());
        }
        return new BatchResult(matches, from, page.total, System.currentTimeMillis() - began);
    }

    /** The first value of the field, or of the fields it is an alias of. */
    private static String firstOf(Document log, String name) {
        for (String field : LogIndex.fieldsOf(name)) {
            if (log.get(field) != null) {
                return log.get(field);
            }
        }
        return null;
    }
}
