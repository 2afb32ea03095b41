/*
 * Runs Elasticsearch searches over a TIME range for host dashboards. hostdetails counts documents
 * per HOSTID with per-SEVERITY sub-counts, and allEvents counts documents per SOURCE with
 * per-SEVERITY sub-counts for one host. importantEvents asks getImportandHostDetails for eight hit
 * counts. That helper ANDs the time range, the host, optional extra filters and an optional
 * event-ID list into one bool filter query and returns the total hit count.
 */
package com.zoho.za.ela.dashboard;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms.Bucket;
import org.json.JSONObject;

public class HostTable {

	/**
	 * Names given to the outer and inner terms aggregations, used again to read the results back
	 * by name.
	 */
	private static final String AGGREGATION_CONSTANT_0 			= "0";
	private static final String AGGREGATION_CONSTANT_1 			= "1";
	private static final String TYPE_CONSTANT 					= "TYPE";
	private static final String HOSTID_CONSTANT 				= "HOSTID";
	private static final String EVENTID_CONSTANT 				= "EVENTID";
	private static final String SOURCE_CONSTANT 				= "SOURCE";
	private static final String TIME_CONSTANT 					= "TIME";
	private static final String SEVERITY_CONSTANT 				= "SEVERITY";
	private static final String TOTAL_CONSTANT 					= "TOTAL";
	private static final String MESSAGE_CONSTANT 				= "MESSAGE";
	private static final String SCECLI_CONSTANT 				= "scecli";
	private static final String SECURITY_CONSTANT 				= "security";
	private static final String AUDI_LOG_CLEARED_MESSAGE 		= "The audit log was cleared";
	private static final String AUDI_LOG_CLEARED_SEVERITY 		= "Information";
	
	/**
	 * Event IDs matched as exact terms on EVENTID, where a document with any listed ID counts.
	 */
	private static final String[] SUCCESSFUL_USER_LOGONS_EVENTIDS			= new String [] {"528","540","4624"};
	private static final String[] SUCCESSFUL_USER_LOGOFFS_EVENTIDS			= new String [] {"538","4634"};
	private static final String[] UNSUCCESSFUL_LOGIN_ATTEMPTS_EVENTIDS		= new String [] {"529","4625"};
	private static final String[] AUDIT_POLICY_CHANGED_EVENTIDS				= new String [] {"612","4719"};
	
	private static final String[] USER_ACCOUNT_CHANGES_EVENTIDS				= new String [] {"624","625","626","627","628","629","630","642","4720","4721","4722","4723","4724","4725","4726","4738"};
	private static final String[] LOCKED_USER_ACCOUNTS_EVENTIDS				= new String [] {"644","4740"};
	
	private static final String[] SCECLI_GROUP_POLICY_EVENTIDS				= new String [] {"1704","6144"};
	
	/**
	 * The size argument caps the number of buckets at both aggregation levels.
	 */
	public static Map<String,JSONObject> hostdetails(Client client,long from,long to,int size,String... indexs) {
		
		RangeQueryBuilder timeRangeQueryBuilder = QueryBuilders.rangeQuery(TIME_CONSTANT).from(from).to(to);
		SearchResponse response = client.prepareSearch(indexs).setQuery(timeRangeQueryBuilder)
				.addAggregation(AggregationBuilders.terms(AGGREGATION_CONSTANT_0).field(HOSTID_CONSTANT).size(size)
						.subAggregation(AggregationBuilders.terms(AGGREGATION_CONSTANT_1).field(SEVERITY_CONSTANT).size(size))).execute().actionGet();

		// Each host maps to a JSON object of severity counts plus TOTAL. For example, host "12"
		// with 10 documents, 7 "Error" and 3 "Warning", gives {"TOTAL":10,"Error":7,"Warning":3}.
		if (response != null && response.getAggregations()!= null) {
			Terms agg = response.getAggregations().get(AGGREGATION_CONSTANT_0);
			Map<String, JSONObject> map = new HashMap<String, JSONObject>();
			
			for (Bucket buc : agg.getBuckets()) {
				Terms agg1 = buc.getAggregations().get(AGGREGATION_CONSTANT_1);
				Map<String, Long> subMap = new HashMap<>();
				// TOTAL is written first, so a severity bucket whose key is literally "TOTAL"
				// would replace it.
				subMap.put(TOTAL_CONSTANT, buc.getDocCount());
				for (Bucket buc1 : agg1.getBuckets()) {
					subMap.put(buc1.getKeyAsString(), buc1.getDocCount());
				}
				map.put(buc.getKeyAsString(), new JSONObject(subMap));
			}
			return map;
		}else {
			// Collections.EMPTY_MAP is immutable, so callers cannot add to the empty result.
			return Collections.EMPTY_MAP;
		}
	}
	
	/**
	 * Works like hostdetails but is limited to one host, groups by SOURCE, and adds no TOTAL
	 * entry.
	 */
	public static Map<String,JSONObject> allEvents(Client client,String hostID,long from,long to,int size,String... indexs) {
		
		RangeQueryBuilder timeRangeQueryBuilder = QueryBuilders.rangeQuery(TIME_CONSTANT).from(from).to(to);
		
		TermsQueryBuilder hostQuery = QueryBuilders.termsQuery(HOSTID_CONSTANT,hostID);
		
		// Both clauses are filters, so they must both match and do not affect scoring.
		BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery().filter(timeRangeQueryBuilder).filter(hostQuery);
		
		SearchResponse response = client.prepareSearch(indexs).setQuery(queryBuilder)
				.addAggregation(AggregationBuilders.terms(AGGREGATION_CONSTANT_0).field(SOURCE_CONSTANT).size(size)
						.subAggregation(AggregationBuilders.terms(AGGREGATION_CONSTANT_1).field(SEVERITY_CONSTANT).size(size))).execute().actionGet();

		if (response != null && response.getAggregations()!= null) {
			Terms agg = response.getAggregations().get(AGGREGATION_CONSTANT_0);
			Map<String, JSONObject> map = new HashMap<String, JSONObject>();
			
			for (Bucket buc : agg.getBuckets()) {
				Terms agg1 = buc.getAggregations().get(AGGREGATION_CONSTANT_1);
				Map<String, Long> subMap = new HashMap<>();
				for (Bucket buc1 : agg1.getBuckets()) {
					subMap.put(buc1.getKeyAsString(), buc1.getDocCount());
				}
				map.put(buc.getKeyAsString(), new JSONObject(subMap));
			}
			return map;
		}else {
			return Collections.EMPTY_MAP;
		}
	}
	
	/**
	 * Issues eight separate searches in sequence, one per category. Each value is that category's
	 * total hit count under a fixed display label.
	 */
	public static Map<String,Long> importantEvents(Client client,String hostID,long from,long to,int size,String... indexs) {
		
		Map<String,Long> resultMap = new HashMap<>();
		
		resultMap.put("Successful User Logons", getSuccessfullUserLogons(client, hostID, from, to, size, indexs));
		resultMap.put("Successful User Logoffs", getSuccessfullUserLogoffs(client, hostID, from, to, size, indexs));
		resultMap.put("Unsuccessful User Logons", getUnSuccessfullUserLogons(client, hostID, from, to, size, indexs));
		resultMap.put("Audit Policy Changed", getAuditPolicyChanges(client, hostID, from, to, size, indexs));
		resultMap.put("Audit Logs Cleared", getAuditLogsCleared(client, hostID, from, to, size, indexs));
		resultMap.put("User Account Changes", getUserAccountChanges(client, hostID, from, to, size, indexs));
		resultMap.put("Locked User Accounts", getLockedUserAccounts(client, hostID, from, to, size, indexs));
		resultMap.put("SceCli Group Policy", getSceCliGroupPolicy(client, hostID, from, to, size, indexs));
		
		return resultMap;
	}

	private static long getSuccessfullUserLogons(Client client,String hostID,long from,long to,int size,String [] indexs) {
		
		Long result = getImportandHostDetails(client, hostID, from, to, size, indexs, SUCCESSFUL_USER_LOGONS_EVENTIDS);
		
		return result;
	}
	
	private static long getSuccessfullUserLogoffs(Client client,String hostID,long from,long to,int size,String [] indexs) {
		
		Long result = getImportandHostDetails(client, hostID, from, to, size, indexs, SUCCESSFUL_USER_LOGOFFS_EVENTIDS);
		
		return result;
	}
	
	private static long getUnSuccessfullUserLogons(Client client,String hostID,long from,long to,int size,String [] indexs) {
		
		Long result = getImportandHostDetails(client, hostID, from, to, size, indexs, UNSUCCESSFUL_LOGIN_ATTEMPTS_EVENTIDS);
		
		return result;
	}
	
	private static long getAuditPolicyChanges(Client client,String hostID,long from,long to,int size,String [] indexs) {
		
		Long result = getImportandHostDetails(client, hostID, from, to, size, indexs, AUDIT_POLICY_CHANGED_EVENTIDS);
		
		return result;
	}
	
	private static long getAuditLogsCleared(Client client,String hostID,long from,long to,int size,String [] indexs) {
		
		// Terms queries match the exact indexed value, so severity must equal "Information" as
		// stored.
		TermsQueryBuilder severityQuery	= QueryBuilders.termsQuery(SEVERITY_CONSTANT,AUDI_LOG_CLEARED_SEVERITY);
		
		// A match phrase query requires these words in this order, so other phrasing
		// does not match.
		QueryBuilder msgQuery			= QueryBuilders.matchPhraseQuery(MESSAGE_CONSTANT,AUDI_LOG_CLEARED_MESSAGE);
		
		// eventIDS is null here, so no EVENTID filter is added and the two builders fill the
		// varargs.
		Long result = getImportandHostDetails(client, hostID, from, to, size, indexs, null,severityQuery,msgQuery);
		
		return result;
	}
	
	private static long getUserAccountChanges(Client client,String hostID,long from,long to,int size,String [] indexs) {
		
		// Limits the account-change event IDs to documents whose TYPE is "security".
		TermsQueryBuilder typeQuery = QueryBuilders.termsQuery(TYPE_CONSTANT,SECURITY_CONSTANT);
		
		Long result = getImportandHostDetails(client, hostID, from, to, size, indexs, USER_ACCOUNT_CHANGES_EVENTIDS,typeQuery);
		
		return result;
	}
	
	private static long getLockedUserAccounts(Client client,String hostID,long from,long to,int size,String [] indexs) {

		TermsQueryBuilder typeQuery = QueryBuilders.termsQuery(TYPE_CONSTANT,SECURITY_CONSTANT);
		
		Long result = getImportandHostDetails(client, hostID, from, to, size, indexs, LOCKED_USER_ACCOUNTS_EVENTIDS,typeQuery);
		
		return result;
	}
	
	private static long getSceCliGroupPolicy(Client client,String hostID,long from,long to,int size,String [] indexs) {
		
		// Limits the listed event IDs to documents whose SOURCE is "scecli".
		TermsQueryBuilder sourceQuery = QueryBuilders.termsQuery(SOURCE_CONSTANT,SCECLI_CONSTANT);
		
		Long result = getImportandHostDetails(client, hostID, from, to, size, indexs, SCECLI_GROUP_POLICY_EVENTIDS,sourceQuery);
		
		return result;
	}
	
	/**
	 * Every criterion is added as a filter, so all must hold. For example, logons need the time
	 * range, the host, and an EVENTID of 528, 540 or 4624.
	 */
	private static long getImportandHostDetails(Client client,String hostID,long from,long to,int size,String [] indexs,String[] eventIDS,QueryBuilder... aditionalCriteria) {
		
		RangeQueryBuilder timeRangeQueryBuilder = QueryBuilders.rangeQuery(TIME_CONSTANT).from(from).to(to);
		
		TermsQueryBuilder hostQuery = QueryBuilders.termsQuery(HOSTID_CONSTANT,hostID);
		
		BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery().filter(timeRangeQueryBuilder).filter(hostQuery);
		
		// Callers that pass no extra builders get an empty array, so this loop then adds nothing.
		if (aditionalCriteria!=null) {
			for(int i=0; i<aditionalCriteria.length;i++) {
				queryBuilder=queryBuilder.filter(aditionalCriteria[i]);
			}
		}
		
		if (eventIDS != null) {
			TermsQueryBuilder eventQuery = QueryBuilders.termsQuery(EVENTID_CONSTANT,eventIDS);
			
			queryBuilder=queryBuilder.filter(eventQuery);
		}
		
		// No aggregation is requested; only the hit total is read.
		SearchResponse response = client.prepareSearch(indexs).setQuery(queryBuilder).execute().actionGet();
		
		return response.getHits().getTotalHits();
	}
}
