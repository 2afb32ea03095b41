// Stand-in for the log search framework's search handler (com.adventnet.logsearch.search.BaseSearchHandler): runs a CombinedCriteria over the log index.
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.index.util.LuceneConstants;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.util.BytesRef;

/**
 * The search behind CombinedSearchHandler: the criteria's query text (and its additional clauses)
 * over the logs whose TIME lies in its time array, whose host field is one of its host ids (when
 * given) and that its access map allows; newest first (oldest first with searchOnDocIdASC). The
 * page starts after the doc position of the end pointer (next page), of the start pointer
 * (refresh), or a page before the start pointer (previous page), and holds up to the page length
 * of rows.
 */
public class BaseSearchHandler {

    /** Correlation results are logs of the same index: the same search. */
    public CombinedResult getCorrelSearchResults(CombinedCriteria criteria) {
        return search(criteria);
    }

    CombinedResult search(CombinedCriteria criteria) {
        long began = System.currentTimeMillis();
        long from = criteria.forward ? position(criteria.refresh ? criteria.startDocRow : criteria.endDocRow)
                : Math.max(0, position(criteria.startDocRow) - criteria.pageLength);
        Long cacheId = criteria.cacheId == null ? Long.valueOf(-1) : criteria.cacheId;
        if (SearchSessionChecker.getInstance().isCleared(criteria.flagId)) {
            return new CombinedResult(new ArrayList(), from, 0, 0, cacheId, new HashMap<>());
        }
        BooleanQuery.Builder query = new BooleanQuery.Builder();
        query.add(LogIndex.parseOrFail(criteria.query), BooleanClause.Occur.MUST);
        if (criteria.additionalQuery != null) {
            for (String clause : criteria.additionalQuery.split(",")) {
                if (!clause.trim().isEmpty()) {
                    query.add(LogIndex.parseOrFail(clause), BooleanClause.Occur.MUST);
                }
            }
        }
        if (criteria.hostIds.length > 0) {
            List<BytesRef> ids = new ArrayList<>();
            for (String id : criteria.hostIds) {
                ids.add(new BytesRef(id));
            }
            query.add(new TermInSetQuery(criteria.hostField, ids), BooleanClause.Occur.FILTER);
        }
        long[] time = criteria.time != null ? criteria.time : new long[]{Long.MIN_VALUE, Long.MAX_VALUE};
        Query window = LogIndex.window(query.build(), time[0], time[1], criteria.accessMap);
        LogIndex.Page page;
        Map<String, Set<String>> typeColumns = new HashMap<>();
        try {
            if (criteria.viewFields.isEmpty() && (criteria.logTypeBasedCSVExport || criteria.resultFormat == LuceneConstants.ResultFormat.LOGTYPE_MAP)) {
                // A log type export has one column list per type for the whole export: the fields of all its logs in the window.
                LogIndex.collect(window, log -> typeColumns.computeIfAbsent(type(log, criteria), t -> new LinkedHashSet<>()).addAll(fields(log, criteria).keySet()));
            }
            page = LogIndex.search(window, from, criteria.pageLength, criteria.ascending);
        } catch (IOException e) {
            throw new LogSearchException("The log index could not be read", e);
        }
        List rows = new ArrayList();
        HashMap<String, HashSet<String>> fieldNames = new HashMap<>();
        for (Document log : page.logs) {
            LinkedHashMap<String, String> all = fields(log, criteria);
            String type = type(log, criteria);
            fieldNames.computeIfAbsent(type, t -> new HashSet<>()).addAll(all.keySet());
            rows.add(row(all, names(log, typeColumns.getOrDefault(type, all.keySet()), criteria), type, criteria));
        }
        return new CombinedResult(rows, from, page.total, System.currentTimeMillis() - began, cacheId, fieldNames);
    }

    private static long position(int[] pointer) {
        return pointer == null || pointer[0] == Integer.MAX_VALUE ? 0 : Math.max(0, pointer[0]);
    }

    /** MESSAGE (the log's message) first, then every stored field; TIME in the criteria's format and zone. */
    private static LinkedHashMap<String, String> fields(Document log, CombinedCriteria criteria) {
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        String message = LogIndex.message(log);
        if (message != null) {
            fields.put("MESSAGE", message);
        }
        for (IndexableField field : log.getFields()) {
            if (fields.containsKey(field.name())) {
                continue;
            }
            if (LogIndex.TIME.equals(field.name()) && criteria.timeFormat != null) {
                SimpleDateFormat format = new SimpleDateFormat(criteria.timeFormat);
                format.setTimeZone(criteria.timeZoneID == null ? TimeZone.getDefault() : TimeZone.getTimeZone(criteria.timeZoneID));
                fields.put(field.name(), format.format(field.numericValue().longValue()));
            } else {
                fields.put(field.name(), field.numericValue() != null ? field.numericValue().toString() : field.stringValue());
            }
        }
        return fields;
    }

    /** The type of the log: its format's name (or id), else HOSTTYPE, else LOGTYPE, else "-". */
    private static String type(Document log, CombinedCriteria criteria) {
        String formatId = log.get("FORMATID");
        if (formatId != null) {
            try {
                String name = criteria.formatIdVsTypeName.get(Long.valueOf(formatId.trim()));
                return name != null ? name : formatId;
            } catch (NumberFormatException e) {
                return formatId;
            }
        }
        return log.get("HOSTTYPE") != null ? log.get("HOSTTYPE") : log.get("LOGTYPE") != null ? log.get("LOGTYPE") : "-";
    }

    /** The view fields, else MESSAGE and the log type's view fields, else the given fields but the message fields and the excluded ones. */
    private static List<String> names(Document log, Collection<String> fields, CombinedCriteria criteria) {
        if (!criteria.viewFields.isEmpty()) {
            return new ArrayList<String>(criteria.viewFields);
        }
        List<String> names = new ArrayList<>();
        Object typeFields = null;
        String type = type(log, criteria);
        for (String key : new String[]{log.get("FORMATID"), type, formatId(type, criteria)}) {
            if (typeFields == null && key != null) {
                typeFields = criteria.logTypeVsViewFields.get(key.trim().toLowerCase());
            }
        }
        if (typeFields != null) {
            names.add("MESSAGE");
            names.addAll((List<String>) typeFields);
        } else {
            names.addAll(fields);
            names.removeAll(Arrays.asList(LogIndex.MESSAGE, "RAWLOG"));
        }
        names.removeAll(criteria.excludeFields);
        return names;
    }

    /** The id of the format named like the log type, or null. */
    private static String formatId(String type, CombinedCriteria criteria) {
        for (Map.Entry<Long, String> format : criteria.formatIdVsTypeName.entrySet()) {
            if (type.equalsIgnoreCase(format.getValue())) {
                return String.valueOf(format.getKey());
            }
        }
        return null;
    }

    private static Object row(Map<String, String> all, List<String> names, String type, CombinedCriteria criteria) {
        LuceneConstants.ResultFormat format = criteria.logTypeBasedCSVExport ? LuceneConstants.ResultFormat.LOGTYPE_MAP : criteria.resultFormat;
        if (format == LuceneConstants.ResultFormat.LIST_OF_LIST) {
            List<String> values = new ArrayList<>();
            for (String name : names) {
                values.add(all.containsKey(name) ? all.get(name) : "-");
            }
            return values;
        }
        if (format == LuceneConstants.ResultFormat.LOGTYPE_MAP) {
            StringBuilder csv = new StringBuilder();
            for (String name : names) {
                csv.append(csv.length() > 0 ? "," : "").append(quoted(name));
            }
            csv.append('\n');
            for (int i = 0; i < names.size(); i++) {
                csv.append(i > 0 ? "," : "").append(quoted(all.containsKey(names.get(i)) ? all.get(names.get(i)) : "-"));
            }
            HashMap<String, StringBuilder> perType = new HashMap<>();
            perType.put(type, csv);
            return new ArrayList<Object>(Collections.singletonList(perType));
        }
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (String name : names) {
            if (all.containsKey(name)) {
                map.put(name, all.get(name));
            }
        }
        return new ArrayList<Object>(Collections.singletonList(map));
    }

    private static String quoted(String value) {
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
