/*
 * Builds JSON for cloud-usage dashboard widgets, device dropdowns, export links and the cloud
 * service repository, and applies add, edit and delete requests to that repository with an
 * optional mail notice. A request first goes through prePopulateReportContext, which fills a
 * shared mutable report-context map from request parameters, session time values and a report id.
 * For each building block of the dashboard group, getCloudDashboardData then calls
 * populateXYcolumns, which puts column and label names into that same map. populateJSONObject then
 * reads those names to shape the rows returned by SQLConstructor.generateReport. Apart from the
 * passed map, all state is static: lookup maps of titles and SMTP settings loaded once when the
 * class initialises. Most methods print and swallow exceptions, returning an empty, partial or
 * null result instead of throwing.
 */
package com.adventnet.la;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.IPRange;
import com.adventnet.la.util.SmtpMailer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudDataUtil {
	/**
	 * Maps report keys to display titles. These maps are filled once in the static block, and the
	 * getters below hand out the same mutable instances, not copies.
	 */
	protected static final Map<String, String> CLOUD_USAGE_MAP = new HashMap<String, String>();
	protected static final Map<String, String> CLOUD_DRILLDOWN_MAP = new HashMap<String, String>();
	protected static final Map<String, String> PDF_EXPORT_MAP = new HashMap<String, String>();
	protected static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Defaults for the notification mail. checkMailSettings replaces the host, port, credentials
	 * and TLS flag when a matching settings row exists; the recipient stays fixed.
	 */
	private static String mail_to= "cloud-support@vendor.example";
	private static String mail_Host= "smtp";
	private static String mail_Port = "25";
	private static String user =  null, password = null; 
	private static String tls = "no";
	
	static{
		CLOUD_USAGE_MAP.put("serviceUsage", "Cloud Service - Usage");
		CLOUD_USAGE_MAP.put("appUsage", "Cloud Applications - Usage");
		CLOUD_USAGE_MAP.put("userUsage", "Cloud Users - Usage");
		
		CLOUD_DRILLDOWN_MAP.put("serviceUser", "Cloud Service - Top Users");
		CLOUD_DRILLDOWN_MAP.put("serviceApp", "Cloud Service - Top Applications");
		CLOUD_DRILLDOWN_MAP.put("appUser", "Cloud Applications - Top Users");
		CLOUD_DRILLDOWN_MAP.put("appService", "Cloud Applications - Top Services");
		CLOUD_DRILLDOWN_MAP.put("userService", "Cloud Users - Top Services");
		CLOUD_DRILLDOWN_MAP.put("userApp", "Cloud Users - Top Applications");
		CLOUD_DRILLDOWN_MAP.put("usageTable", "Cloud Category Usage Table");
		CLOUD_DRILLDOWN_MAP.put("catDrill", "Cloud Category Usage Drilldown Details");
		CLOUD_DRILLDOWN_MAP.put("catSerDrill", "Cloud Category-Service Drilldown");
		
		PDF_EXPORT_MAP.put("dash", "CloudControl-Dashboard");
		PDF_EXPORT_MAP.put("usage", "Cloud Category Usage1");
		// Runs at class initialisation, after the maps are filled, so the database lookup happens
		// once per class load and later edits to the settings table are not seen by this class.
		checkMailSettings();
	}
	
	/**
	 * Reads the first MailServerSettings row whose TYPE is FIREWALL and copies its SMTP fields
	 * into the static mail settings. When no row matches the defaults remain, and when a cast
	 * fails midway, fields already assigned keep their new values. The port column is read as a
	 * Long and turned into its decimal string, so 587 becomes "587".
	 */
	private static void checkMailSettings() {
		try {
			SelectQuery sql = new SelectQueryImpl(new Table("MailServerSettings"));
			sql.addSelectColumn(new Column("MailServerSettings", "*"));
			Criteria crt = new Criteria(new Column("MailServerSettings", "TYPE"), "FIREWALL", 0);
			sql.setCriteria(crt);
			DataObject doo = DataAccess.get(sql);
			if(!doo.isEmpty()){
				Row r = doo.getFirstRow("MailServerSettings");
				mail_Host = (String) r.get("SMTPSERVER");
				mail_Port = ((Long) r.get("SMTPSERVERPORT")).toString();
				user = (String) r.get("USERNAME");
				password = (String)r.get("PASSWORD");
				tls = (String) r.get("ACTIVE_TLS");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	protected static Map getCloudUsageMap(){
		return CLOUD_USAGE_MAP;
	}
	
	protected static Map getCloudDrilldownMap(){
		return CLOUD_DRILLDOWN_MAP;
	}

	protected static Map getPDFExportMap(){
		return PDF_EXPORT_MAP;
	}
	
	/**
	 * Returns one entry per building block of the dashboard group, in the ORDERID sort order, each
	 * holding the widget built from that block's data. formatDate is passed through to
	 * populateJSONObject to select epoch-second points. Any exception ends the loop and returns
	 * the widgets built so far.
	 */
	protected static JSONObject getCloudDashboardData(Map reportCtxt,boolean formatDate) {
		JSONObject dashboardJson = new JSONObject();
		Long rbbgId = LaUtil.getRBBGID("CloudControl-Dashboard");
		DataObject dobj = null;
		try{
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportBuildingBlock"));
			sql.addSelectColumn(new Column("ReportBuildingBlock", "*"));
			Criteria crt = new Criteria(new Column("ReportBuildingBlock", "RBBGID"),rbbgId, 0);
			sql.setCriteria(crt);
			sql.addSortColumn(new SortColumn("ReportBuildingBlock", "ORDERID",true));
			dobj = DataAccess.get(sql);
			// Read on each call from a JVM system property, defaulting to "true". It is stored in
			// the shared context because populateJSONObject switches to the Perc_Bytes column and
			// list output when it equals "true".
			String show_percent =  System.getProperty("CloudPercent", "true");
			if(!dobj.isEmpty()){
				Iterator rowIt = dobj.getRows("ReportBuildingBlock");
				int i =0;
				while(rowIt.hasNext()){
					i++;
					Row row = (Row) rowIt.next();
					String rbb_Name = (String) row.get("RBBNAME");
					String rbb_Title = (String) row.get("TITLE");
					reportCtxt.put("show_percent", show_percent);
					// Must run before populateJSONObject: it writes xCol, yCol, mCol and the
					// labels into reportCtxt, which populateJSONObject then reads for this block.
					populateXYcolumns(rbb_Name,reportCtxt);
					Object dataObj = populateJSONObject(rbb_Name,reportCtxt,formatDate);
					List dataJsonArr = null;
					// populateJSONObject returns a JSONArray in the plain case, a List in percent
					// mode and null when there is no data. Both shapes are turned into a List
					// here; null passes through, so the widget becomes an empty object.
					if(dataObj instanceof JSONArray){
						JSONArray dataArr = (JSONArray) dataObj;
						dataJsonArr = new ArrayList();
						for(int k = 0; k < dataArr.length(); k++){
							dataJsonArr.add(dataArr.get(k));
						}
					} else {
						dataJsonArr = (List) dataObj;
					}
					// The key is the 1-based position, so the third block read is stored under
					// "3".
					dashboardJson.put(i+"",getDashboardWidgetJsonObject(rbb_Name, rbb_Title,dataJsonArr));
				}
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return dashboardJson;
	}
	
	/**
	 * Turns the session's appDevMap, a TreeMap from Long ids to Properties, into an array of
	 * DeviceName and DisplayName objects taken from the rName and dName properties, in the map's
	 * key order. A missing or empty map, or a failure while reading it, yields an empty array
	 * rather than null.
	 */
	protected static JSONArray getDropdownDeviceList(HttpSession session) {
		TreeMap deviceMap = (TreeMap) session.getAttribute("appDevMap");
		JSONArray devJsonArray=null;
		List<JSONObject> devList = null;
		try{
	        if((deviceMap != null) && (!deviceMap.isEmpty())) {
	        	Iterator iter = deviceMap.entrySet().iterator();
	        	devList = new ArrayList<JSONObject>();
	        	while(iter.hasNext()){
	        		JSONObject devJSON = new JSONObject();
		        	Map.Entry entry = (Map.Entry) iter.next();
		            Long id =  (Long) entry.getKey();
		            Properties prop = (Properties) entry.getValue();
		            String devName = (String) prop.get("rName");
		            String disName = (String) prop.get("dName");
		            devJSON.put("DeviceName", devName);
		            devJSON.put("DisplayName", disName);
		            devList.add(devJSON);
		            devJSON = null;
	        	}
	        	devJsonArray = new JSONArray(devList);
	        	devList = null;
	        }
		} catch(Exception ee){
			ee.printStackTrace();
		}
		if(devJsonArray == null){
        	devJsonArray = new JSONArray();
        }
		return devJsonArray;
	}
	
	/**
	 * Runs the report for rbbName and turns each row into an object keyed by column name, with
	 * every cell passed through the dataset's default formatter and stored as a string. The result
	 * is null when generateReport yields nothing, or when any cell fails, since the array is only
	 * built after all rows succeed. Exceptions thrown by generateReport itself are not caught
	 * here.
	 */
	protected static JSONArray getTableJsonArrayObject(String rbbName,Map reportCtxt) {
		JSONArray tabaleJSON=null;
		List<JSONObject> jsonList = null;
		RSDatasetModel data = (RSDatasetModel) SQLConstructor.generateReport(rbbName, reportCtxt);
		try{
			if(data!=null){
				jsonList = new ArrayList<JSONObject>();
				List tableData = data.tableData;
				List colNames = data.columnNames;
				DataFormatter dataFormatter=data.defaultFormatter;
				int dataSize = tableData.size();
				int colSize = colNames.size();
				// Cells are matched to columns by position, so each row list must hold at least as
				// many entries as columnNames.
				for(int ii =0;ii<dataSize;ii++){
					List dataList= (List) tableData.get(ii);
					JSONObject dataMap = new JSONObject();
					for(int jj=0;jj<colSize;jj++){
						String columnName=(String) colNames.get(jj);
						Object dataValue= dataList.get(jj);
						Object formatVal = dataFormatter.format(columnName, dataValue);
						dataMap.put(columnName, formatVal.toString());
					}
					jsonList.add(dataMap);
					dataMap = null;
				}
				tabaleJSON = new JSONArray(jsonList); 
				jsonList = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return tabaleJSON;
	}
	
	/**
	 * Wraps a block's data in a WidgetDetails object that holds its title and name, fixed critical
	 * 80 and attention 60 thresholds, forward page TopNUtil, and empty headers and type. A null
	 * data list gives an empty object, which is what the dashboard stores for blocks without
	 * report data.
	 */
	private static JSONObject getDashboardWidgetJsonObject(String rbb_Name,String rbb_Title,List rbb_json) {
		JSONObject returnJson = new JSONObject();
		try{
			if(rbb_json != null){
				HashMap<String,Object> dataMap = new HashMap<String,Object>();
				dataMap.put("WidgetName", rbb_Title);
				dataMap.put("Name", rbb_Name);
				JSONObject temObj = new JSONObject();
				temObj.put("criticalValue", 80);
				temObj.put("attentionValue", 60);
				dataMap.put("WidgetAdditionalData", temObj);
				dataMap.put("WidgetForwardPage", "TopNUtil");
				dataMap.put("WidgetHeaders", "");
				dataMap.put("WidgetType", "");
				JSONObject widgetJson = new JSONObject(dataMap);
				// The data is added after the map-based constructor, so it is stored as a
				// JSONArray built from the list.
				widgetJson.put("WidgetData", new JSONArray(rbb_json));
				returnJson.put("WidgetDetails", widgetJson);
			} 
		} catch(Exception e){
			e.printStackTrace();
		}
		return returnJson;
	}
	
	/**
	 * Collects the parameters for a PDF export of the given building-block group. These are the
	 * report id and name from the context prepared by prePopulateReportContext, the start and end
	 * dates that HtmlTimePack resolves from the request, a fixed row count of 10, and the group's
	 * RBBGID. The id is joined with an empty string, so a missing id becomes the text "null".
	 */
	protected static JSONObject getExportLinkDetails(String rbbgName,Map reportCtxt, HttpServletRequest request) {
		JSONObject expoJSON = new JSONObject();
		try {
			HtmlTimePack hPack = new HtmlTimePack(request);
			TimePack pack = hPack.getTimePack();
			String startDate = pack.getStartDate();
			String endDate = pack.getEndDate();
			expoJSON.put("reportId", (Long) reportCtxt.get("reportId")+"");
			expoJSON.put("reportName", (String) reportCtxt.get("res_name"));
			expoJSON.put("rowCount", "10");
			expoJSON.put("applyTimeCriteria", "true");
			expoJSON.put("DateRange", "true");
			expoJSON.put("startDate", startDate);
			expoJSON.put("endDate", endDate);
			expoJSON.put("FORMAT", "pdf");
			expoJSON.put("qRBBGID", LaUtil.getRBBGID(rbbgName)+"");		
		} catch(Exception e){
			e.printStackTrace();
		}
		return expoJSON;
	}
	
	/**
	 * Lists every CloudRepository row as an object with service name, category, displayed IP range
	 * and add date, sorted on USER_MODIFIED. Any exception, including unboxing a null
	 * USER_MODIFIED or SHOW_SERVICE value, discards the rows read so far and returns an empty
	 * array.
	 */
	protected static JSONArray getCloudRepository() {
		JSONArray returnJSON = null;
		List<JSONObject> dataList = null;
		try{
			SelectQuery selectSQL = new SelectQueryImpl(new Table("CloudRepository"));
			selectSQL.addSelectColumn(new Column("CloudRepository", "*"));
			SortColumn sortCol = new SortColumn(new Column("CloudRepository","USER_MODIFIED"),false);
			selectSQL.addSortColumn(sortCol);
			DataObject doo = DataAccess.get(selectSQL);
			if(!doo.isEmpty()){
				dataList = new ArrayList<JSONObject>();
				Iterator itr = doo.getRows("CloudRepository");
				while(itr.hasNext()){
					JSONObject dataMap = new JSONObject();
					Row row = (Row) itr.next();
					String  serviceName = (String)row.get("SERVICE_NAME");
					String serviceCat = (String)row.get("SERVICE_CATEGORY");
					String ip_dis_start = (String)row.get("DISPLAY_START");
					String ip_dis_end = (String)row.get("DISPLAY_END");
					boolean user_edit  =(Boolean) row.get("USER_MODIFIED");
					boolean showService = (Boolean) row.get("SHOW_SERVICE");
					String addDate = (String) row.get("ADD_DATE");
					dataMap.put("ServiceName", serviceName);
					dataMap.put("Category", serviceCat);
					dataMap.put("Network_Start", ip_dis_start);
					dataMap.put("Network_End", ip_dis_end);
					dataMap.put("Add Date", addDate);
					dataList.add(dataMap);
					dataMap = null;
				}
				returnJSON = new JSONArray(dataList);
				dataList = null;
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		if(returnJSON == null){
			returnJSON = new JSONArray();
		}
		return returnJSON;
	}
	
	/**
	 * Returns each distinct SERVICE_CATEGORY once; the HashSet removes duplicates but gives no
	 * defined order. When the query fails this returns null, not an empty array.
	 */
	protected static JSONArray getCloudCategoryList() {
		JSONArray categoryJSON = null;
		try{
			Set<String> categorySet = new HashSet<String>();
			SelectQuery selectSQL = new SelectQueryImpl(new Table("CloudRepository"));
			selectSQL.addSelectColumn(new Column("CloudRepository", "*"));
			DataObject result = DataAccess.get(selectSQL);
            Iterator itr = result.getRows("CloudRepository");
            while (itr.hasNext()) {
                 Row row = (Row) itr.next();
                 String category = (String) row.get("SERVICE_CATEGORY");
                 categorySet.add(category);
            }
            List<String> catList = new ArrayList<String>();
            for(String cat: categorySet){
            	catList.add(cat);
            }
            categoryJSON = new JSONArray(catList);
		}catch(Exception ee){
			ee.printStackTrace();
		}
		return categoryJSON;
	}
	
	/**
	 * Applies a repository change from request parameters and reports status "success" or "fail".
	 * action delete removes every row named serName. action edit without oldSer only looks up
	 * serName and returns its name, category and IP range. Any other action, including null, and
	 * edit with oldSer write a new row. For edit, the old row is deleted first and put back if the
	 * insert fails.
	 */
	protected static JSONObject handleRepositoryChanges(HttpServletRequest request) {
		JSONObject actionJSON = new JSONObject();
		try{
				String action = request.getParameter("action");
				String serName = request.getParameter("serName");
				if("delete".equals(action)){
					actionJSON.put("status", deleteCloudService(serName));
					return actionJSON;
				} 
				String category = request.getParameter("cat");
				String startip = request.getParameter("startip");
				String endip = request.getParameter("endip");
				String email = request.getParameter("email");
				String comment = request.getParameter("comment");
				//Perform Edit action,delete service and add the new one with edit attributes
				String oldSerName = null;
				if("edit".equals(action)){
					oldSerName = request.getParameter("oldSer");
					// Request from Details, return final details;
					if(oldSerName == null) {
						SelectQuery selectSQL = new SelectQueryImpl(new Table("CloudRepository"));
						selectSQL.addSelectColumn(new Column("CloudRepository", "*"));
						Criteria crt = new Criteria(new Column("CloudRepository", "SERVICE_NAME"), serName, 0);
						selectSQL.setCriteria(crt);
						DataObject doo = DataAccess.get(selectSQL);
						if(!doo.isEmpty()){
							Row row = (Row) doo.getFirstRow("CloudRepository");
							String ser_name = (String)row.get("SERVICE_NAME");
							String cat_name = (String)row.get("SERVICE_CATEGORY");
							// START_IP and END_IP hold numeric addresses as decimal strings, so
							// they are parsed to long and turned back into address text by
							// IPRange.convertAddr.
							String start_ip = (String)row.get("START_IP");
							String end_ip = (String)row.get("END_IP");
							actionJSON.put("serviceName", ser_name);
							actionJSON.put("category", cat_name);
							actionJSON.put("startip",  IPRange.convertAddr(Long.parseLong(start_ip)));
							actionJSON.put("endip",  IPRange.convertAddr(Long.parseLong(end_ip)));
						}
						// Returned even when no row matched, in which case the object is empty and
						// carries no status key.
						return actionJSON;
					}
				}
				DataObject newDO = DataAccess.constructDataObject();
				Row newRow = new Row("CloudRepository");
				newRow.set("SERVICE_NAME", serName);
				// SERVICE_DOMAIN always receives the same value as SERVICE_NAME.
				newRow.set("SERVICE_DOMAIN", serName);
				newRow.set("SERVICE_CATEGORY", category);
				newRow.set("DISPLAY_START", startip);
				newRow.set("DISPLAY_END", endip);
				// The numeric form is stored as decimal text, which is what the edit lookup parses
				// back with Long.parseLong. The DISPLAY columns keep the address text as entered.
				newRow.set("START_IP", IPRange.getAddrLong(startip)+"");
				newRow.set("END_IP", IPRange.getAddrLong(endip)+"");
				newRow.set("USER_MODIFIED", Boolean.TRUE);
				// ADD_DATE is today's date as yyyy-MM-dd text in the server's default time zone.
				newRow.set("ADD_DATE",new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis())));
				newDO.addRow(newRow);
				DataObject oldDO = null;
				if(oldSerName != null){
					// The old row is fetched before deletion so it can be re-added if the insert
					// below fails. If the deletion fails, the method returns status fail without
					// inserting.
					oldDO = DataAccess.get("CloudRepository", new Criteria(new Column("CloudRepository", "SERVICE_NAME"), oldSerName, 0));
					String stat = deleteCloudService(oldSerName);
					if("fail".equals(stat)){
						actionJSON.put("status", "fail");
						return actionJSON;
					}
				}
				try{
					DataAccess.add(newDO);
				}catch(Exception addExp){
					// put the deleted entry back before reporting the failure
					if(oldDO != null && !oldDO.isEmpty()){
						// Copies each column of the snapshot into a new row and inserts it. The
						// original add exception is then rethrown, so the outer catch reports
						// fail.
						Row oldRow = oldDO.getFirstRow("CloudRepository");
						Row restoreRow = new Row("CloudRepository");
						for(Object col : oldRow.getColumns()){
							restoreRow.set((String) col, oldRow.get((String) col));
						}
						DataObject restoreDO = DataAccess.constructDataObject();
						restoreDO.addRow(restoreRow);
						DataAccess.add(restoreDO);
					}
					throw addExp;
				}
				// Mail is sent only after the insert succeeded and only when an email parameter
				// was given. A mail failure is swallowed inside sendMailNotification, so the
				// status is still success.
				if(email != null) {
					sendMailNotification(action, serName, category, startip, endip, email, comment);
				}
				actionJSON.put("status", "success");
				return actionJSON;
		}catch(Exception e){
				e.printStackTrace();
				try{
					actionJSON.put("status", "fail");
				}catch(Exception ee){
					ee.printStackTrace();
				}
		}
		return actionJSON;
	}
	
	/**
	 * Deletes every CloudRepository row whose SERVICE_NAME equals serName. Returns "success", or
	 * "fail" when DataAccess.delete throws; callers compare against these two strings.
	 */
	public static String deleteCloudService(String serName) {
		try {
			Criteria crit = new Criteria(new Column("CloudRepository",
					"SERVICE_NAME"), serName, 0);
			DataAccess.delete(crit);
			return "success";
		} catch (Exception e) {
			e.printStackTrace();
			return "fail";
		}
	}
	
	/**
	 * Builds an HTML body listing the service fields, each passed through escapeHtml, and sends it
	 * using the SMTP settings loaded at class initialisation. The subject text says added, or
	 * modified when action is edit. A null field prints as the text null. Failures are printed and
	 * not reported to the caller.
	 */
	private static void sendMailNotification(String action,String serName,String category,String startip,String endip,String email,String comment){
		String subject = "Cloud-Control database update notification";
		String user_action = "added";
		if("edit".equals(action)){
			user_action = "modified";
		}
		try{
			String messages = "Cloud Control service <b>" + escapeHtml(serName) + "</b> is "+user_action+" as below," +
							  "<br><br><ul><li>ServiceName : "+escapeHtml(serName)+"</li>"+
							  "<li>Category : "+escapeHtml(category)+"</li>"+"<li>Start Ip : "+escapeHtml(startip)+"</li>"+
							  "<li>End Ip : "+escapeHtml(endip)+"</li>"+"<li>E-Mail : "+escapeHtml(email)+"</li>"+
							  "<li>User Comment : "+escapeHtml(comment)+"</li>";
			SmtpMailer mailer = new SmtpMailer(mail_Host, email,mail_to, subject, null,user,password,mail_Port,tls);
			mailer.sendMessage(messages);
		}catch(Exception e){
				e.printStackTrace();
			}
	}
	
	/**
	 * Replaces the five HTML-special characters with entities and leaves all others unchanged, so
	 * Tom's <b> becomes Tom&#39;s &lt;b&gt;. A null input returns null.
	 */
	private static String escapeHtml(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Finds the report id for a resource name by joining Resources to ResourcesToReportConfig on
	 * RESOURCEID. When several mapping rows match, the last one iterated wins. No match or an
	 * error gives null.
	 */
	private static Long getReportId(String resourceName) {
        Long rptId = null;
        try {
            SelectQuery selectSQL = new SelectQueryImpl(new Table("Resources"));
            selectSQL.addSelectColumn(new Column("Resources", "*"));
            selectSQL.addSelectColumn(new Column("ResourcesToReportConfig", "*"));
            Join myJoin = new Join("Resources", "ResourcesToReportConfig", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 2);
            selectSQL.addJoin(myJoin);
            Criteria crt = new Criteria(new Column("Resources", "RESOURCENAME"), resourceName, 0);
            selectSQL.setCriteria(crt);
            DataObject result = DataAccess.get(selectSQL);
            Iterator itr = (Iterator)result.getRows("ResourcesToReportConfig");
            while (itr.hasNext()) {
            Row row = (Row)itr.next();
            rptId = (Long)row.get("REPORTID");
            }
         }
		 catch (Exception exp) {
            exp.printStackTrace();
         }
        return rptId;
    }
	
	
	/**
	 * Loads the building block named rbbname for the context's report and writes its title and
	 * graph options into reportCtxt under Title, xCol, yCol, xLabel, yLabel and linkingRbbgname.
	 * mCol is written only when MCOLUMN is non-null. Errors are printed and leave whatever keys
	 * were already written.
	 */
	protected static void populateXYcolumns(final String rbbname,Map reportCtxt) {
		try {
			final Long reportId = (Long) reportCtxt.get("reportId");
			DataObject dobj = LaUtil.getDO(rbbname, reportId);
			if(!dobj.isEmpty()) {
				Row row = (Row) dobj.getFirstRow("ReportBuildingBlock");
				final String rbb_name = (String) row.get("RBBNAME");
				reportCtxt.put("Title", (String) row.get("TITLE"));
				Row graphRow = dobj.getFirstRow("RBBGraphOptions", row);
				reportCtxt.put("xCol", (String) graphRow.get("XCOLUMN"));
				reportCtxt.put("yCol", (String) graphRow.get("YCOLUMN"));
				if(graphRow.get("MCOLUMN")!=null) {
					reportCtxt.put("mCol", (String) graphRow.get("MCOLUMN"));
				}
				reportCtxt.put("xLabel", (String) graphRow.get("XLABEL"));
				reportCtxt.put("yLabel", (String) graphRow.get("YLABEL"));
				reportCtxt.put("linkingRbbgname", (String) graphRow.get("LINKINGRBBGNAME"));
			}
		}catch(Exception exp){
			exp.printStackTrace();
		}
	}
	
	/**
	 * Runs the report and turns each row into chart points, using the x and y columns named in
	 * reportCtxt. In percent mode (show_percent "true"), y comes from Perc_Bytes, the label
	 * becomes %Usage and a List is returned; otherwise the result is a JSONArray. For repType
	 * cloudUsage each point is a label-keyed object with a util value. Otherwise percent mode
	 * gives x,y arrays, and plain mode gives label-keyed objects, or epoch-second x,y points with
	 * formatDate. Null is returned when there is no dataset or any row fails.
	 */
	protected static Object populateJSONObject(String rbbName,Map reportCtxt,boolean formatDate) {
		RSDatasetModel data = (RSDatasetModel) SQLConstructor.generateReport(rbbName, reportCtxt);
		JSONArray returnJSON= null;
		List<Object> dataList = null,tempList=null;
		boolean returnArrayList = false;
		try{
			if(data==null){
				return returnJSON;
			}
			dataList = new ArrayList<Object>();
			String xColumn = (String) reportCtxt.get("xCol");
			String yColumn = (String) reportCtxt.get("yCol");
			String mColumn = null;
			String xLabel = (String) reportCtxt.get("xLabel");
			String yLabel = (String) reportCtxt.get("yLabel");
			if("true".equals(reportCtxt.get("show_percent"))){
				yColumn = "Perc_Bytes";
				yLabel= "%Usage";	
				returnArrayList = true;
			}
			List tableData = data.tableData;
			// indexOf gives -1 for a column name that is absent; the first rowData.get then
			// throws, so the method returns null.
			int xcolumnid = data.columnNames.indexOf(xColumn);
			int ycolumnid = data.columnNames.indexOf(yColumn);
			int mcolumnid = 0;
			Iterator iter = tableData.iterator();
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
			DecimalFormat df = new DecimalFormat("#.00");
			boolean bubbleC = false;
			// Only repType cloudUsage reads the third column named by mCol, which is written as
			// util.
			if("cloudUsage".equals(reportCtxt.get("repType"))){
				bubbleC = true;
				mColumn = (String) reportCtxt.get("mCol");
				mcolumnid = data.columnNames.indexOf(mColumn);
			}
			while(iter.hasNext()){
				JSONObject dataMap = new JSONObject();
				List rowData = (List)iter.next();
				String xvalue = rowData.get(xcolumnid).toString();
				String yvalue = rowData.get(ycolumnid).toString();
				// y is parsed as a float and cast to long, which truncates toward zero, so "42.7"
				// becomes 42.
				Long longY = (long) Float.parseFloat(yvalue);
				if(bubbleC){
					dataMap.put(xLabel, xvalue);
					// Percent mode keeps the plain number; otherwise the byte count is shown with
					// a unit, so 5000000 becomes "4 MB".
					dataMap.put(yLabel, returnArrayList ? longY+"" : getByteValueUnits(longY));
					String mvalue = rowData.get(mcolumnid).toString();
					Double doVal = Double.valueOf(mvalue);
					// Math.round returns a long that is widened to double, so "42.6" is written as
					// "43.0".
					double perValue=Math.round(doVal);
					dataMap.put("util", perValue+"");
					dataList.add(dataMap);
					dataMap = null;
				}else{
					if(returnArrayList){
						tempList = new ArrayList<Object>();
						tempList.add(xvalue);
						tempList.add(longY+"");
						JSONArray temJSONArray = new JSONArray(tempList);
						dataList.add(temJSONArray);
					} else {
						if(formatDate){
							// x must parse with the pattern yyyy-MM-dd HH:mm:ss.S in the default
							// time zone. Dividing the milliseconds by 1000 gives epoch seconds and
							// drops the sub-second part.
							Date date = formatter.parse(xvalue);
							long dateInLong = date.getTime()/1000;
							dataMap.put("x", dateInLong);
							dataMap.put("y", longY);
						}else {
							dataMap.put(xLabel, xvalue);
							dataMap.put(yLabel, longY+"");
						}
						dataList.add(dataMap);
						dataMap = null;
					}
				}
			}
			// In percent mode the List is returned unchanged; getCloudDashboardData accepts either
			// type.
			if(!returnArrayList){
				returnJSON = new JSONArray(dataList);
				dataList = null;
				return returnJSON;
			} else{
			return dataList;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return returnJSON;
	}
	
	/**
	 * Picks the largest unit the value strictly exceeds and divides with integer division, so 1536
	 * gives "1 KB" and exactly 1024 gives "1024 Bytes". Zero and negative values fall through to
	 * Bytes.
	 */
	private static String getByteValueUnits(long byteValue){
		if(byteValue >(1024 * 1024 * 1024)){
            return((byteValue/(1024 * 1024 * 1024))+" GB");
        }else if(byteValue >(1024 * 1024)){
            return((byteValue/(1024 * 1024))+" MB");
        }else if(byteValue >(1024)){
            return((byteValue/(1024))+" KB");
        }else{
            return(byteValue +" Bytes");
        }
	}
	
	/**
	 * Fills reportCtxt for a request in this order: reportId looked up from resName, res_name and
	 * applyTimeCriteria; then the first value of every request parameter; then the time keys; then
	 * the decoded value parameter. Each step writes after the one before, so a request parameter
	 * with the same name replaces an earlier entry. value always ends as the twice-decoded,
	 * backslash-doubled text, or as an empty string when absent.
	 */
	protected static void prePopulateReportContext(Map reportCtxt, HttpServletRequest request,HttpSession session) {
		String resName = request.getParameter("resName");
        Long reportId = getReportId(resName);
		reportCtxt.put("reportId", reportId);
        reportCtxt.put("res_name", resName);
        reportCtxt.put("applyTimeCriteria", "true");
        Map map = request.getParameterMap();
        Iterator it = map.keySet().iterator();
        while(it.hasNext()){
        	String key=(String)it.next();
        	String array[]=(String[]) map.get(key);
        	// Only the first value of a repeated parameter is kept.
        	String value = array[0];
        	reportCtxt.put(key, value);
        }
        updateTimeParams(reportCtxt, request, session);
        reportCtxt.put("value", getDecodedString(request, "value"));
	}
	
	//Decode the parameter twice and escape back slashes
	private static String getDecodedString(HttpServletRequest request,String paramName) {
		// Reads the raw query string so the value is decoded exactly twice here; for example %255C
		// becomes %5C and then a backslash. When the name occurs more than once, the last
		// occurrence wins. If a decode throws, outputString keeps what it held before that call.
		String queryStr = request.getQueryString();
		String outputString = "";
		if(queryStr!=null){
				String[] params = queryStr.split("&");
				for (int i = 0; i < params.length; i++) {
					if (params[i].startsWith(paramName + "=")) {
						try{
							outputString = URLDecoder.decode(params[i].split("=", 2)[1], "UTF-8");
							outputString = URLDecoder.decode(outputString, "UTF-8");
						}catch(Exception e){
								e.printStackTrace();
							}
					}
				}
			}
		outputString = escapeBackslash(outputString);
		return outputString;
	}
	
	/**
	 * Doubles each backslash, tracking index (the position just past the last inserted pair)
	 * separately from the loop counter. Take the three characters a, backslash, b: the backslash
	 * is found at 1, another is inserted there, and index moves to 3. The loop then meets the
	 * original backslash at 2, but indexOf from 3 finds none and the loop breaks, giving a, two
	 * backslashes, b.
	 */
	private static String escapeBackslash(String str) {
		StringBuffer s = new StringBuffer(str);
		int index = 0;
		try{
			for(int i=0;i<s.length();i++){
				char c = s.charAt(i);
				// Handle backslash, -- place extra backslash with the previous backslash
				if (c == '\\') {
					index = s.indexOf("\\", index);
					if (index < 0) {
						break;
					}
					s.insert(index, '\\');
					index += 2;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return s.toString(); 
	}
	
	/**
	 * Sets DateRange, startDate, endDate and timeFrame in reportCtxt from the request parameter
	 * or, when it is absent, from the session attribute of the same name. A key found in neither
	 * place keeps any value already in the map.
	 */
	private static void updateTimeParams(Map reportCtxt,HttpServletRequest request,HttpSession session) {
		String array[]={"DateRange", "startDate", "endDate", "timeFrame"};
		String value = null;
		for (int i = 0; i < array.length; i++) {
			value = getTimeParameter(array[i], request, session);
			if (value != null) {
				reportCtxt.put(array[i], value);
			}
		}
	}
	
	/**
	 * The request value wins even when it is empty; only a missing parameter falls back to the
	 * session, and a session attribute that is not a String makes the cast throw.
	 */
	private static String getTimeParameter(final String key,HttpServletRequest request,HttpSession session){
		String value = request.getParameter(key);
		if (value == null) {
			value = (String) session.getAttribute(key);
		}
		return (value);
	}

}
