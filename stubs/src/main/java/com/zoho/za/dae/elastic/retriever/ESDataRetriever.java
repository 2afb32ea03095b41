// Stand-in for the data engine's report data reader (com.zoho.za.dae.elastic.retriever.ESDataRetriever): counts of the logs of a report window, here over the Lucene log index.
package com.zoho.za.dae.elastic.retriever;

import com.adventnet.logsearch.facet.MEFacetResult;
import com.adventnet.logsearch.search.FacetingImpl;
import com.adventnet.logsearch.search.LogSearchAPI;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ESDataRetriever {

    /**
     * The Map form (the report side): reads type, eventName, fromTimeForESQuery and
     * toTimeForESQuery (ms), the optional selectedSubEvents (SEVERITY values, comma separated) and
     * additionalQuery (comma-separated clauses that must all hold), over the logs the access map
     * allows (a failed search throws IllegalStateException). Groups: ChartClick by HOSTID, AllHourlyTrendOverview per hour (as
     * LogSearchAPI.getTimeVsHitsValues buckets it), others by SEVERITY. Answers
     * {"aggregations":[{"name":eventName,"values":[{"name":k,"total":n}]}]}; the last argument
     * (format name to id) is not read.
     */
    public static JSONObject getESData(Map<String, Object> params, Map<String, Collection<?>> accessMap, Map<String, Object> formatNameVsId) {
        try {
            return count(params, accessMap);
        } catch (Exception e) {
            throw new IllegalStateException("The log index could not be searched: " + params, e);
        }
    }

    private static JSONObject count(Map<String, Object> params, Map<String, Collection<?>> accessMap) throws Exception {
        long from = Long.parseLong(String.valueOf(params.getOrDefault("fromTimeForESQuery", 0L)));
        long to = Long.parseLong(String.valueOf(params.getOrDefault("toTimeForESQuery", System.currentTimeMillis())));
        StringBuilder query = new StringBuilder();
        Object additional = params.get("additionalQuery");
        if (additional != null) {
            for (String clause : String.valueOf(additional).split(",")) {
                if (!clause.trim().isEmpty()) {
                    query.append(query.length() > 0 ? " AND " : "").append('(').append(clause).append(')');
                }
            }
        }
        Object subEvents = params.get("selectedSubEvents");
        if (subEvents != null && !String.valueOf(subEvents).trim().isEmpty()) {
            StringBuilder any = new StringBuilder();
            for (String value : String.valueOf(subEvents).replace("'", "").split(",")) {
                any.append(any.length() > 0 ? " OR " : "").append("SEVERITY:\"").append(value.trim().replace("\"", "\\\"")).append('"');
            }
            query.append(query.length() > 0 ? " AND " : "").append('(').append(any).append(')');
        }
        String type = String.valueOf(params.get("type"));
        JSONArray values = new JSONArray();
        if ("AllHourlyTrendOverview".equals(type)) {
            FacetingImpl.FacetHitsResultStorer hits = LogSearchAPI.getTimeVsHitsValues(query.toString(), from, to, TimeZone.getDefault(), accessMap, true, null);
            for (int i = 0; i < hits.getStorerKeyList().size(); i++) {
                values.put(new JSONObject().put("name", hits.getStorerKeyList().get(i)).put("total", hits.getStorerHitsCountList().get(i)));
            }
        } else {
            String field = "ChartClick".equals(type) ? "HOSTID" : "SEVERITY";
            MEFacetResult counts = LogSearchAPI.getUniqueValueFacetResult(query.toString(), from, to, TimeZone.getDefault(), accessMap, field, null);
            for (Object row : counts.getResultsListForExport(MEFacetResult.FacetResultOrder.TOP, Integer.MAX_VALUE, false, true)) {
                values.put(new JSONObject().put("name", ((List) row).get(0)).put("total", ((List) row).get(1)));
            }
        }
        return new JSONObject().put("aggregations", new JSONArray().put(new JSONObject().put("name", params.get("eventName")).put("values", values)));
    }
}
