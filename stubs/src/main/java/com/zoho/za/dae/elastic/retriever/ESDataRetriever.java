// Stand-in for the data engine's query (com.zoho.za.dae.elastic.retriever.ESDataRetriever): event counts of the log index, for the dashboard and the reports.
package com.zoho.za.dae.elastic.retriever;

import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.json.JSONArray;
import org.json.JSONObject;

public class ESDataRetriever {

    private static final String GROUP = "group";

    /**
     * Counts the events of the logs_ indices between fromTimeForESQuery and toTimeForESQuery (ms) of the
     * hosts in the access map's HOSTID (and alert profiles in NF_ID, when present), grouped for the graph
     * eventName: ChartClick by HOSTID, AllHourlyTrendOverview by a TIME histogram, others by SEVERITY;
     * selectedSubEvents (comma separated) keeps those severities. No index in range gives {}.
     */
    public static JSONObject getESData(HttpServletRequest request, Map<String, Collection<?>> accessMap, Map<String, Object> formatNameVsId) {
        return count(request.getParameter("type"), request.getParameter("eventName"), Long.parseLong(request.getParameter("fromTimeForESQuery")),
                Long.parseLong(request.getParameter("toTimeForESQuery")), request.getParameter("selectedSubEvents"), null, accessMap);
    }

    /**
     * The same for the reports, from a map of those parameters; additionalQuery holds comma-separated
     * Lucene clauses (working hours, week days) that must all hold.
     */
    public static JSONObject getESData(Map<String, Object> params, Map<String, Collection<?>> accessMap, Map<String, Object> formatNameVsId) {
        Object subEvents = params.get("selectedSubEvents");
        Object additional = params.get("additionalQuery");
        return count(String.valueOf(params.get("type")), String.valueOf(params.get("eventName")),
                Long.parseLong(String.valueOf(params.get("fromTimeForESQuery"))), Long.parseLong(String.valueOf(params.get("toTimeForESQuery"))),
                subEvents == null ? null : String.valueOf(subEvents).replace("'", ""), additional == null ? null : String.valueOf(additional), accessMap);
    }

    private static JSONObject count(String type, String eventName, long from, long to, String subEvents, String additionalQuery,
            Map<String, Collection<?>> accessMap) {
        HashSet<String> indices = LogSearchUtils.getIndicesInRange(LogIndexer.getLogIndicesSet(), from / 1000, to / 1000);
        if (indices.isEmpty()) {
            return new JSONObject();
        }
        Collection<?> hosts = accessMap.get("HOSTID");
        BoolQueryBuilder query = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery("TIME").from(from).to(to))
                .filter(QueryBuilders.termsQuery("HOSTID", hosts == null ? Collections.emptyList() : hosts));
        if (accessMap.containsKey("NF_ID")) {
            query.filter(QueryBuilders.termsQuery("NF_ID", accessMap.get("NF_ID")));
        }
        if (subEvents != null && !subEvents.isEmpty()) {
            query.filter(QueryBuilders.termsQuery("SEVERITY", List.of(subEvents.split(","))));
        }
        if (additionalQuery != null) {
            for (String clause : additionalQuery.split(",")) {
                if (!clause.trim().isEmpty()) {
                    query.filter(QueryBuilders.queryStringQuery(clause));
                }
            }
        }
        AggregationBuilder grouping;
        if ("ChartClick".equalsIgnoreCase(type)) {
            grouping = AggregationBuilders.terms(GROUP).field("HOSTID").size(10000);
        } else if ("AllHourlyTrendOverview".equalsIgnoreCase(eventName)) {
            String interval = Utils.analyzerForHistogram(to - from);
            grouping = AggregationBuilders.dateHistogram(GROUP).field("TIME")
                    .dateHistogramInterval(new DateHistogramInterval(interval == null ? "second" : interval));
        } else {
            grouping = AggregationBuilders.terms(GROUP).field("SEVERITY").size(1000);
        }
        SearchResponse response = Node.getClient().prepareSearch(indices.toArray(new String[0]))
                .setQuery(query).setSize(0).addAggregation(grouping).get();

        JSONArray values = new JSONArray();
        MultiBucketsAggregation buckets = response.getAggregations().get(GROUP);
        for (MultiBucketsAggregation.Bucket bucket : buckets.getBuckets()) {
            values.put(new JSONObject().put("name", bucket.getKeyAsString()).put("total", bucket.getDocCount()));
        }
        JSONObject aggregation = new JSONObject().put("name", eventName).put("values", values);
        return new JSONObject().put("aggregations", new JSONArray().put(aggregation));
    }
}
