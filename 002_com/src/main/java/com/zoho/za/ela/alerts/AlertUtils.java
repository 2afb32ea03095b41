/*
 * Static helpers for alerts: they read predefined alert queries, alert audit rows and UI column
 * settings through the persistence layer, change alert status, and delete alerts after storing an
 * audit copy. Predefined query text is parsed by private instance helpers reached through the
 * lazily built singleton. getSubStrings cuts the text into top-level parenthesised groups, each
 * keyed to the word that joins it, and makeJson turns those groups into a nested JSON tree,
 * calling getSubStrings again for compound groups. getAlerts, updateStatus and deleteAlert catch
 * exceptions, log them and return what they have so far, while the two column queries let
 * DataAccessException reach the caller.
 */
package com.zoho.za.ela.alerts;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.za.ela.correlation.CorrelationUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.translate.CharSequenceTranslator;
import org.apache.commons.lang3.text.translate.EntityArrays;
import org.apache.commons.lang3.text.translate.LookupTranslator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertUtils {
	private static final Logger LOGGER = Logger.getLogger(AlertUtils.class.getName());
	
    /**
     * Group 1 captures, non-greedily, the text between "value":" and the next ","key, so
     * {"value":"a,b","key":"x"} yields a,b even when later pairs follow.
     */
    public static Pattern alertSpecialCriteriaEncryptionPattern = Pattern.compile("\"value\":\"(.*?)\",\"key");
    public static final String ALERTENCRYPTEDCOMMA = "&comma;";
    public static final String ALERTENCRYPTEDSPACE = "&space;";
	
	private static AlertUtils alertUtilsInstance = null;
	public static final int ALERTTABLEID = 35;
	/**
	 * Synchronized lazy creation, so callers that arrive together on first use still share one
	 * instance; the parsing helpers below are instance methods and are reached only through it.
	 */
	public static synchronized AlertUtils getInstance()
	{
		if(alertUtilsInstance == null)
		{
			alertUtilsInstance = new AlertUtils();
		}
		return alertUtilsInstance;
	}
	

	/**
	 * Returns the criteria tree for a named predefined alert, or an empty array when no query text
	 * is found in either the correlation query map or DAE_ACTIONS.
	 */
	public static  JSONArray getPredefinedAlertCritera(String predefinedAlertName)
	{	
		JSONArray result = new JSONArray();
		String query;
		// The in-memory query map is consulted first; the database is read only when the name is
		// absent there.
		if( (query = (String) CorrelationUtils.getQueryMap().get(predefinedAlertName)) == null)
		{
			String tableName = "DAE_ACTIONS";
			Iterator<?> it = null;
			try 
			{
				Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
				SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
				sq.addSelectColumn(new Column(tableName,"QUERY"));
				sq.addSelectColumn(new Column(tableName,"ID"));
				Criteria c1 = new Criteria(new Column(tableName,"NAME"),predefinedAlertName,0);
				sq.setCriteria(c1);
				DataObject dobj = persistence.get(sq);
				it = dobj.getRows(tableName);
				// Only the first matching row's QUERY is used, so duplicate names resolve to
				// whichever row the query returns first.
				if(it.hasNext())
				{
					Row row = (Row) it.next();
					query = (String)row.get("QUERY");
				}	
			}
			catch (Exception exception)
			{
				LOGGER.log(Level.WARNING,"Error : ",exception);
			}
		}
		if(query != null)
		{
			// "and" is the condition type given to the first group. For example, "(host:web1) AND
			// (level:error)" gives {host:web1=and, level:error=and}, and makeJson turns these into
			// two leaf objects with empty child arrays.
			Map<String, String> temp = new HashMap(getInstance().getSubStrings(query.trim(),"and"));
			result=getInstance().makeJson(temp);
			
		}
		return result;
	}
	
	
	/**
	 * Builds one JSON object per LAAlertAudit row whose NF_ID equals profileID, renaming the
	 * columns to notifid, timegenerated, host, severity and message; a failure part way leaves the
	 * rows already added in the result.
	 */
	public static JSONArray getAlerts(int profileID)
	 {
		 JSONArray result = new JSONArray();
		 Iterator<?> it = null;
		 String tableName = "LAAlertAudit";
		try
		{
	    	 JSONObject resultObject =new JSONObject();
	    	 Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
	    	 SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
	    	 sq.addSelectColumn(new Column(tableName,"AUDIT_ID")); 
			 sq.addSelectColumn(new Column(tableName,"NOTIFIEDTIME"));
			 sq.addSelectColumn(new Column(tableName,"SOURCE"));
			 sq.addSelectColumn(new Column(tableName,"CRITICALITY"));
			 sq.addSelectColumn(new Column(tableName,"ERROR_DETAILS"));
			 sq.addSelectColumn(new Column(tableName,"NF_ID"));
			 Criteria c1 = new Criteria(new Column(tableName,"NF_ID"),profileID,0);
			 sq.setCriteria(c1);
			 DataObject dobj = persistence.get(sq);
			 it = dobj.getRows(tableName);
	  		 while(it.hasNext())
	  		 {
	  				 resultObject =new JSONObject();
	  				 Row row = (Row) it.next();
	  				 resultObject.put("notifid",(Long)row.get("NF_ID"));
	  				 resultObject.put("timegenerated",(Long)row.get("NOTIFIEDTIME"));
	  				 resultObject.put("host",(String)row.get("SOURCE"));
	  				 resultObject.put("severity",(String)row.get("CRITICALITY"));
	  				 resultObject.put("message",(String)row.get("ERROR_DETAILS"));
	  				 result.put(resultObject);
	  		 }
		}
		catch(Exception exception)
		{
			LOGGER.log(Level.WARNING,"Error : ",exception);
		}
	     return result;
	 }
	
	public static JSONArray getAlertsProfilesdetails(){
		JSONArray result = new JSONArray();
		return result;
	}
	
	public static  JSONArray getAlertsSeveritydetails(){
        JSONArray result = new JSONArray();
        return result;
}
	
	/**
	 * Adds one DAE_ALERTS_STATUS row per ID that exists in DAE_ALERTS; true means the list was
	 * empty or every ID was found. The status is lower-cased before the check, so it must not be
	 * null, and values outside the six allowed ones return false without touching the database.
	 */
	public static boolean updateStatus(List<Long> auditIDs, String status)
	{		
		boolean returnStatus = false;
		String alertTableName = "DAE_ALERTS";
		String statusTableName = "DAE_ALERTS_STATUS";
		Set<String> allowedStatus = new HashSet<>(Arrays.asList("new","assigned","in progress","on hold or pending","resolved","closed"));
		String loginName = "-";
		Long loginID = new Long(-1);
		status = status.toLowerCase();
		if (allowedStatus.contains(status))
		{
			try
			{	 
				 Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
				 
				 if(!auditIDs.isEmpty())
				{
					SelectQuery sq = new SelectQueryImpl(Table.getTable(alertTableName));
					sq.addSelectColumn(new Column(alertTableName,"ID"));
					
			    	// The IDs are ORed into one criteria, so a single query fetches every existing
			    	// alert among them.
			    	Criteria c1 = new Criteria(new Column(alertTableName,"ID"),auditIDs.get(0),0);
			    	
			    	int i;
			    	for (i = 1; i < auditIDs.size(); i++)
			    	{
			    		c1 = c1.or(new Criteria(new Column(alertTableName,"ID"),auditIDs.get(i),0));
			    	}
			    	sq.setCriteria(c1);
			    	DataObject dobj = persistence.get(sq);
			    	List<Long> alertIDsFromDB = new ArrayList<>();
			    	Iterator<?> it = dobj.getRows(alertTableName);
			    	while(it.hasNext())
			    	{
			    		Row row = (Row) it.next();
			    		alertIDsFromDB.add((Long)row.get("ID"));
			    	}
			    	// If some IDs are missing, the caller's list is trimmed in place to the
			    	// existing ones and the method returns false, yet still writes rows for those.
			    	// For example, [5, 7] with only 5 stored leaves the list as [5], writes one
			    	// row and returns false. The list must therefore support removal.
			    	if (alertIDsFromDB.containsAll(auditIDs))
					{
						returnStatus = true;
					}
					else
					{
						auditIDs.retainAll(alertIDsFromDB);
					}
			    	
			    	// Without a logged-in credential the rows record "-" and user ID -1.
			    	Credential userCredential = AuthUtil.getUserCredential();
			    	if(userCredential != null)
			    	{
			    		loginName = userCredential.getLoginName();
			    		loginID = userCredential.getLoginId();
			    	}
			    	DataObject dataObject = new WritableDataObject(); 
			    	// Each row is written by its own update call, so a failure midway keeps the
			    	// rows already written and returns the flag set above.
			    	for(i = 0; i < auditIDs.size(); i++)
					{
				    	Row r = new Row(statusTableName);
				    	
				    	r.set("ALERTID", auditIDs.get(i));
				    	r.set("STATUSCHANGEDTIME",System.currentTimeMillis());
				    	r.set("STATUSCHANGEDBY", loginName);
				    	r.set("USERID", loginID);
				    	r.set("STATUS", status);
				    	dataObject = new WritableDataObject();
				    	dataObject.addRow(r);
				    	DataAccess.update(dataObject);
					}
				}
				 else
				{
					LOGGER.log(Level.INFO,"Given audit IDs list has no data, so returning true. No data was added to Dae_alerts_status table");
					returnStatus = true;
				}
			}
			catch(Exception exception)
			{
				LOGGER.log(Level.WARNING,"Error : ",exception);
			} 
		}
		return returnStatus;		
		
	}

	/**
	 * Deletes only those requested alerts that DAE_ALERT_PROFILE_USER links to userID, first
	 * storing a copy of each row in DAE_INTERNAL_AUDIT.
	 */
	public static boolean deleteAlert(List<Long> auditIDs, Integer userID)
	{		
		boolean returnStatus = false;
		String alertTableName = "DAE_ALERTS";
		String auditTableName = "DAE_INTERNAL_AUDIT";
		String userTableName = "DAE_ALERT_PROFILE_USER";
		String alertCategory = "alert";
		String deleteType = "delete";
		String loginName = "-";
		Long loginID = new Long(-1);
		try
		{	 
			 Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
			 
			SelectQuery sq = new SelectQueryImpl(Table.getTable(userTableName));
			sq.addSelectColumn(new Column(userTableName,"ID"));
			sq.addSelectColumn(new Column(userTableName,"ALERTID"));
			sq.addSelectColumn(new Column(userTableName,"USERID"));
	    	Criteria c1 = new Criteria(new Column(userTableName,"USERID"),userID,0);
	    	sq.setCriteria(c1);
	    	DataObject dataObject = persistence.get(sq);
	    	List<Long> allowedAlertIDs = new ArrayList<>();
	    	Iterator<?> it = dataObject.getRows(userTableName);
	    	dataObject = new WritableDataObject(); 
	    	while(it.hasNext())
	    	{
	    		Row row = (Row) it.next();
	    		allowedAlertIDs.add((Long)row.get("ALERTID"));
	    	}
	    	if(!auditIDs.isEmpty())
	    	{
	    		// retainAll reports whether anything was removed, so true is set here only when
	    		// every requested ID was permitted. For example, [1, 2] with permitted [2, 3]
	    		// leaves [2], deletes alert 2 and returns false.
	    		if(!auditIDs.retainAll(allowedAlertIDs))
	    		{
	    			returnStatus = true;
	    		}
	    		// When filtering leaves nothing, no query or delete runs and the method returns
	    		// true.
	    		if(!auditIDs.isEmpty())
	    		{
					 sq = new SelectQueryImpl(Table.getTable(alertTableName));
					 sq.addSelectColumn(new Column(alertTableName,"ID"));
					 sq.addSelectColumn(new Column(alertTableName,"GENERATEDTIME"));
					 sq.addSelectColumn(new Column(alertTableName,"NAME"));
					 sq.addSelectColumn(new Column(alertTableName,"CONTENT"));
					 sq.addSelectColumn(new Column(alertTableName,"STATUS"));
					 c1 = new Criteria(new Column(alertTableName,"ID"),auditIDs.get(0),0);
					 
					 int i;
					 for (i = 1; i < auditIDs.size(); i++)
					 {
						 c1 = c1.or(new Criteria(new Column(alertTableName,"ID"),auditIDs.get(i),0));
					 }
					 sq.setCriteria(c1);
					 dataObject = persistence.get(sq);
					 List<Long> alertIDsFromDB = new ArrayList<>();
					 it = dataObject.getRows(alertTableName);
					 
				    	Credential userCredential = AuthUtil.getUserCredential();
				    	if(userCredential != null)
				    	{
				    		loginName = userCredential.getLoginName();
				    		loginID = userCredential.getLoginId();
				    	}
				    	// All audit rows are collected in one data object and added in a single
				    	// call before the delete, so every deleted alert already has its snapshot
				    	// stored.
				    	dataObject = new WritableDataObject(); 
				    	while(it.hasNext())
				    	{
				    		Row row = (Row) it.next();
				    		alertIDsFromDB.add((Long)row.get("ID"));
				    		Row r = new Row(auditTableName); 
				    		
				        	r.set("CATEGORY",alertCategory);
				        	r.set("TYPE",deleteType);
				        	r.set("TABLENAME",alertTableName);
				        	r.set("DELETED_TIME",System.currentTimeMillis());
				        	r.set("DELETED_BY",loginName);
				        	r.set("ROWID", (Long)row.get("ID"));
				        	// The full alert row is kept as its JSON text, encoded with the
				        	// platform default charset.
				        	r.set("ROW_CONTENT", new ByteArrayInputStream(row.getAsJSON().toString().getBytes()));
				        	dataObject.addRow(r);
				    	}
				    	DataAccess.add(dataObject);
						if (alertIDsFromDB.containsAll(auditIDs))
						{
						}
				    // The same ORed ID criteria used for the select removes the alerts, so rows
				    // that were not found cause no extra effect.
				    DataAccess.delete(c1);
	    		}
	    		else
	    		{
	    			LOGGER.log(Level.INFO,"Given audit IDs list has IDs that the user is not allowed to delete, so returning true. No data was deleted from Dae_alerts table");
	    			returnStatus = true;	
	    		}
	    	}
			else
			{
				LOGGER.log(Level.INFO,"Given audit IDs list has no data, so returning true. No data was deleted from Dae_alerts table");
				returnStatus = true;
			}
		}
		catch(Exception exception)
		{
			LOGGER.log(Level.WARNING,"Error : ",exception);
		}
		return returnStatus;
	}
	 /**
	  * Simple groups, which contain neither " AND " nor " OR ", become leaf objects. Each compound
	  * group is split again using its own condition type. One simple element of that split becomes
	  * the parent object, and the remaining pieces become its child array through recursion.
	  * HashMap order decides which simple element is chosen.
	  */
	 private JSONArray makeJson(Map<String,String> temp)
	 {
		JSONArray array = new JSONArray();
		Map<String,String> subStrings=new HashMap(temp);
		for(Map.Entry<String,String> subString : subStrings.entrySet())
		{
			if(!subString.getKey().contains(" AND ") && !subString.getKey().contains(" OR "))
			{
				JSONObject childNullObj;
				try {
					childNullObj = getJson(subString);
					childNullObj.put("child", new JSONArray());
					array.put(childNullObj);
				} catch (Exception exception) {
					LOGGER.log(Level.WARNING,"Error : ",exception);
				}
				continue;
			}
			Map<String,String> complexSubStrings=new HashMap(getSubStrings(subString.getKey(),subString.getValue()));
			Map<String, String> simpleElement = getOneSimpleELement(complexSubStrings);
			// A compound group whose split yields no simple element adds nothing to the array.
			if(!simpleElement.isEmpty())
			{
				Map.Entry<String,String> simple = simpleElement.entrySet().iterator().next();
				JSONObject complexObj = getJson(simple);
				complexSubStrings.remove(simple.getKey());
				try {
					complexObj.put("child", makeJson(complexSubStrings));
				} catch (JSONException e) {
					LOGGER.log(Level.WARNING,"Error : ",e);
				}
				array.put(complexObj);
			}
			
		}
		return array;
	 }
	
	 /**
	  * Parentheses are removed and the text is split at the first ':'. For example, "(host:web1)" gives key
	  * "host" and value "web1". Text without a colon throws inside the try, leaving an object
	  * holding only conditiontype.
	  */
	 private JSONObject getJson(Map.Entry<String, String> subString) 
	 {
		 JSONObject jsonObj = new JSONObject();
		try {
			String condition = subString.getKey();
			if(condition.contains("(") || condition.contains(")"))
			{
				condition = condition.replaceAll("\\(", "");
				condition = condition.replaceAll("\\)", "");
			}
			jsonObj.put("conditiontype", subString.getValue());
			// The limit of 2 keeps later colons in the value, so "path:c:x" gives key path and
			// value c:x.
			String[] qt = condition.split(":", 2);
			jsonObj.put("key",qt[0]);
			jsonObj.put("value",qt[1]);
			jsonObj.put("matchtype","equals");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"Error : ",e);
		}
		return jsonObj;
	}

	/**
	 * Returns a map holding at most one simple entry, namely the first one met in iteration order,
	 * or an empty map when every entry is compound.
	 */
	private Map<String, String> getOneSimpleELement(Map<String,String> temp)
	 {
		Map<String, String> subStrings = new HashMap<String, String>(temp);
		Map<String, String> simpleElement=new HashMap();
		for (Map.Entry<String, String> subString : subStrings.entrySet())
		{
			if (!subString.getKey().contains(" AND ") && !subString.getKey().contains(" OR "))
			{
				simpleElement.put(subString.getKey(),subString.getValue());
				break;
			}

		}
		return simpleElement;
	}

	/**
	 * Maps the inner text of each top-level parenthesised group to the lower-cased word that
	 * precedes it, with initialCondition used for the first group. Identical groups collapse into
	 * one key.
	 */
	private Map<String, String> getSubStrings(String rule, String initialCondition)
	{		
		
			Map<String, String> subStrings = new HashMap<String, String>();			
			int openParaIndex = rule.indexOf("(");
			int closeParaIndex = rule.indexOf(")");
			String conditionType=initialCondition;
			// Text without parentheses is returned whole, trimmed, as a single entry; blank text
			// gives an empty map.
			if (openParaIndex==-1 && closeParaIndex==-1)
			{
				if (rule.trim().length() > 0)
				{
					subStrings.put(rule.trim(), conditionType);
				}
				return subStrings;
			}
			do
			{
				// The candidate closing bracket is accepted only when the enclosed text has as
				// many '(' as ')'. Otherwise the search moves to the next ')', which extends the
				// group until its brackets balance, as in "((a:1) OR (b:2))".
				int noOfOpenPara = StringUtils.countMatches(rule.substring(openParaIndex+1,closeParaIndex), "(");
				int noOfClosePara = StringUtils.countMatches(rule.substring(openParaIndex+1,closeParaIndex), ")");
				if (noOfOpenPara==noOfClosePara)
				{
					subStrings.put(rule.substring(openParaIndex+1, closeParaIndex), conditionType);
					
					if (closeParaIndex!=-1 && closeParaIndex+1<rule.length()) 
					{
						// The joining word is the text between this group's ')' and the next '('.
						// For example, ") OR (" gives "or" for the following group.
						conditionType=rule.substring(closeParaIndex+1, rule.indexOf("(",closeParaIndex+1)).toLowerCase().trim();
					}
					
					
					// Parsing continues on the text after the accepted group, so the indexes
					// always refer to the shortened rule.
					rule=rule.substring(closeParaIndex+1);
					openParaIndex = rule.indexOf("(");
					closeParaIndex = rule.indexOf(")");
			     }
				else
				{
					closeParaIndex=rule.indexOf(")",closeParaIndex+1);
				}
				if (closeParaIndex==-1 && openParaIndex==-1)
				{
					break;
				}
				} while (true);

		return subStrings;
	}
/**
 * Escapes double quotes and backslashes, then Java control characters such as newline. For
 * example, a"b becomes a\"b.
 */
public static final CharSequenceTranslator ESCAPE_JAVA =
new LookupTranslator(
  new String[][]{
    {"\"", "\\\""},
    {"\\", "\\\\"},
  }).with(
  new LookupTranslator(EntityArrays.JAVA_CTRL_CHARS_ESCAPE()))
  ;
/**
 * A null value yields null rather than an empty string.
 */
public static String getEscapedString(String value) {
	String result = null;
	if(value != null) {
		result = ESCAPE_JAVA.translate(value);
	}
	return result;
}

/**
 * Returns the column configuration rows, joined to their table details on TABLEID, for the table
 * named Table035 whose display type is FIXED. The iterator comes from a data object that has
 * already been fetched.
 */
public static Iterator getFixedColumn()throws DataAccessException{
	SelectQuery fixedColumnQuery = new SelectQueryImpl(Table.getTable("ADSUIColumnConfigurations"));
	fixedColumnQuery.addSelectColumn(new Column(null, "*"));
	fixedColumnQuery.addJoin(new Join("ADSUIColumnConfigurations", "ADSUITableDetails", new String[]{"TABLEID"}, new String[]{"TABLEID"}, 2));
	Criteria tableCriteria = new Criteria(Column.getColumn("ADSUITableDetails","NAME"),"Table035",0);
	Criteria columnHidden = new Criteria(Column.getColumn("ADSUIColumnConfigurations","COLUMN_DISPLAY_TYPE"),"FIXED",0);
	fixedColumnQuery.setCriteria(tableCriteria.and(columnHidden));
	Iterator fixedColumnIt = PersistenceDBUtil.getPersistence().get(fixedColumnQuery).getRows("ADSUIColumnConfigurations");
	return fixedColumnIt;
}
/**
 * Applies the same join and table name, adds comparator 1 checks on CLASS and on
 * COLUMN_DISPLAY_TYPE against FIXED and HIDDEN, and orders the rows by CONFIG_ID.
 */
public static Iterator getDefaultColumn()throws DataAccessException{
	SelectQuery defaultListQuery = new SelectQueryImpl(Table.getTable("ADSUIColumnConfigurations"));
	defaultListQuery.addSelectColumn(new Column(null, "*"));
	defaultListQuery.addJoin(new Join("ADSUIColumnConfigurations", "ADSUITableDetails", new String[]{"TABLEID"}, new String[]{"TABLEID"}, 2));
	Criteria tableCriteria = new Criteria(Column.getColumn("ADSUITableDetails","NAME"),"Table035",0);
	Criteria classHidden = new Criteria(Column.getColumn("ADSUIColumnConfigurations","CLASS"),"hidden",1);
	Criteria columnFixed = new Criteria(Column.getColumn("ADSUIColumnConfigurations","COLUMN_DISPLAY_TYPE"),"FIXED",1);
	Criteria columnHidden = new Criteria(Column.getColumn("ADSUIColumnConfigurations","COLUMN_DISPLAY_TYPE"),"HIDDEN",1);
	defaultListQuery.setCriteria(tableCriteria.and(classHidden).and(columnFixed).and(columnHidden));
	defaultListQuery.addSortColumn(new SortColumn("ADSUIColumnConfigurations", "CONFIG_ID", true));
	Iterator defaultListIt = PersistenceDBUtil.getPersistence().get(defaultListQuery).getRows("ADSUIColumnConfigurations");
	return defaultListIt; 
}
}
