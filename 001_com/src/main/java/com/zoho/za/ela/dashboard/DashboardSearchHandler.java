/*
 * Builds the data for a dashboard chart click. It takes per-host event counts from an
 * Elasticsearch aggregation result and looks up each host's name, image, type and group with one
 * joined query over Hosts, HostDetails, HostGroupMapping and HostGroup. It then emits a table row
 * per fully described host and a graph entry per group name with the summed counts. mapToJson is a
 * standalone helper that wraps a map in a JSONObject.
 */
package com.zoho.za.ela.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.za.dae.elastic.retriever.ESDataRetriever;
import com.zoho.za.ela.utils.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardSearchHandler {
	private static final Logger LOGGER			= Logger.getLogger(DashboardSearchHandler.class.getName());
	/**
	 * Key names used both to read the aggregation values (name, total) and to write the output
	 * objects.
	 */
	private static String totalString 			= "total";
	private static String nameString 			= "name";
	private static String graphString 			= "graph";
	private static String tableString			= "table";
	private static String logoString			= "logo";
	private static String hostIDString 			= "hostID";
	private static String hostNameString 		= "hostName";
	private static String hostGroupString 		= "hostGroup";
	private static String osTypeString 			= "osType";
	private static String rptIdString 			= "rptId";

	/**
	 * Function to convert the map to JSONObject
	 * @param map Map<?,?>
	 * @return JSONObject
	 */
	public static JSONObject mapToJson(Map<?, ?> map) {
		return new JSONObject(map);
	}

	/**
	 * Function is used to get details of the selected item in dashboard
	 * @param request HttpServletRequest
	 * @param accessMap Map<String, Collection<?>> 
	 * @return JSONObject
	 * 
	 **/
	public static JSONObject getChartClickDetails(HttpServletRequest request, Map<String, Collection<?>> accessMap) {
		JSONObject result = new JSONObject();
		// Called outside the try block, so an exception thrown here reaches the caller instead of
		// being logged.
		JSONObject returnedJSON = ESDataRetriever.getESData(request,accessMap,Utils.getAllFormatNameVsId());
		JSONArray graphResult = new JSONArray();
		JSONArray tableResult = new JSONArray();
		Map<Long, Long> hostIDvsCount= new HashMap<>();
		Map<String, Long> hostGroupIDvsCount= new HashMap<>();
		try {
			// With no result or no "aggregations" key, the method still returns empty graph and
			// table arrays.
			if(returnedJSON!=null && returnedJSON.has("aggregations")) {
				JSONArray aggregations = (JSONArray) returnedJSON.get("aggregations");
				for (int i = 0; i < aggregations.length(); i++) {
					JSONObject aggregation = (JSONObject)aggregations.get(i);
					if(aggregation.has("values"))
					{
						JSONArray aggDetails = (JSONArray)aggregation.get("values");
						for (int j = 0; j < aggDetails.length(); j++) {
							JSONObject aggDetail = (JSONObject) aggDetails.get(j);
							// Each value's name is parsed as a host ID. A repeated ID across
							// aggregations keeps the last total, and a non-numeric name throws,
							// which is caught below.
							if(aggDetail.has(nameString) && aggDetail.has(totalString))
							{
								Long hostID = Long.valueOf(String.valueOf(aggDetail.get(nameString)));
								Long total = Long.valueOf(String.valueOf(aggDetail.get(totalString)));
								hostIDvsCount.put(hostID, total);
							}
						}
					}
				}

				//JDBC
				SelectQuery query = new SelectQueryImpl(Table.getTable("Hosts"));
		        query.addSelectColumn(Column.getColumn("Hosts","*"));
		        query.addSelectColumn(Column.getColumn("HostDetails","*"));
		        query.addSelectColumn(Column.getColumn("HostGroupMapping","*"));
		        query.addSelectColumn(Column.getColumn("HostGroup","*"));
			    query.addJoin(new Join("Hosts","HostDetails",new String [ ]{"HOST_ID"},new String [ ]{"HOST_ID"},2));
			    query.addJoin(new Join("Hosts","HostGroupMapping",new String [ ]{"HOST_ID"},new String [ ]{"HOSTID"},2));
			    query.addJoin(new Join("HostGroupMapping","HostGroup",new String [ ]{"GROUPID"},new String [ ]{"ID"},2));
			    Set<Long> hostIDs = hostIDvsCount.keySet();
			    Criteria hostsCriteria = new Criteria(Column.getColumn("Hosts","HOST_ID"),hostIDs.toArray(new Long[hostIDs.size()]),8);
			    query.setCriteria(hostsCriteria);
			    // One query fetches every matching host, and the loop below filters the returned
			    // DataObject in memory per host.
			    DataObject dataObject = DataAccess.get(query);
			    for(Long hostID: hostIDs) {
			    	String hostName = "";
			    	String logo = "";
			    	String osType = "";
			    	String group = "";
			    	// Only the first matching row of each table is used for a host.
			    	Iterator<?> hostRows = dataObject.getRows("Hosts",new Criteria(Column.getColumn("Hosts","HOST_ID"),hostID, 0));
			    	if(hostRows.hasNext()) {
			    		Row hostRow = (Row) hostRows.next();
			    		hostName = String.valueOf(hostRow.get("HOST_NAME"));
			    		Iterator<?> hostDetailsRows = dataObject.getRows("HostDetails",new Criteria(Column.getColumn("HostDetails","HOST_ID"),hostID, 0));
			        	if(hostDetailsRows.hasNext()) {
			        		Row hostDetailsRow = (Row) hostDetailsRows.next();
			        		logo = String.valueOf(hostDetailsRow.get("IMAGE"));
			        		osType = String.valueOf(hostDetailsRow.get("TYPE"));
			        	}
			        	Iterator<?> hostGroupMappingRows = dataObject.getRows("HostGroupMapping",new Criteria(Column.getColumn("HostGroupMapping","HOSTID"),hostID, 0));
			    		// -1 marks a host with no group mapping, which skips the HostGroup lookup
			    		// and leaves the group empty.
			    		Long groupID= Long.valueOf(-1L);
			    		if(hostGroupMappingRows.hasNext()) {
			    			Row hostGroupMappingRow = (Row) hostGroupMappingRows.next();
			    			groupID = Long.valueOf(String.valueOf(hostGroupMappingRow.get("GROUPID")));
			    		}
			    		if(groupID!=-1L) {
			    			Iterator<?> hostGroupRows = dataObject.getRows("HostGroup",new Criteria(Column.getColumn("HostGroup","ID"),groupID, 0));
			    			if(hostGroupRows.hasNext()) {
			    				Row hostGroupRow = (Row) hostGroupRows.next();
			    				group = String.valueOf(hostGroupRow.get("NAME"));
			    			}
			    		}
			        	// A host is listed only when all four strings are non-empty.
			        	// String.valueOf turns a null column into "null", which passes this check.
			        	if(!hostName.equalsIgnoreCase("") && !logo.equalsIgnoreCase("") && !osType.equalsIgnoreCase("") && !group.equalsIgnoreCase("")) {
			        		JSONObject tempTableDetail = new JSONObject();
			            	Long total = hostIDvsCount.get(hostID);
				        	tempTableDetail.put(hostIDString, hostID);
				        	tempTableDetail.put(totalString, total);
				        	tempTableDetail.put(hostNameString, hostName);
				        	tempTableDetail.put(logoString, logo);
				        	tempTableDetail.put(osTypeString, osType);
				        	tempTableDetail.put(hostGroupString, group);
				        	// The report ID is looked up by host name, not by host ID.
				        	tempTableDetail.put(rptIdString, Utils.getReportID(hostName));
				        	tableResult.put(tempTableDetail);
				        	
				        	// Counts are summed per group name. For example, hosts 5 (total 3) and
				        	// 7 (total 4) in group "A" give {"total":7,"name":"A"} in the graph.
				        	if(hostGroupIDvsCount.containsKey(group)) {
				        		hostGroupIDvsCount.put(group, (hostGroupIDvsCount.get(group)+total));
				        	} else {
				        		hostGroupIDvsCount.put(group,  total);
				        	}
			        	} 
			    	}
			    }

			    // These keys are group names, not numeric IDs.
			    Set<String> groupIDs = hostGroupIDvsCount.keySet();
			    for(String groupID : groupIDs) {
			    	JSONObject tempGraphDetail = new JSONObject();
		        	tempGraphDetail.put(totalString, hostGroupIDvsCount.get(groupID));
		        	tempGraphDetail.put(nameString, groupID);
			    	graphResult.put(tempGraphDetail);
			    }
			}
			// Reached only when nothing above threw. If an exception occurs, the caught path
			// returns an object with neither the graph key nor the table key.
			result.put(graphString, graphResult);
			result.put(tableString, tableResult);
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception : ", exception);
		}
		return result;
	}
}
