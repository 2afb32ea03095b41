/*
 * Builds the parameter maps, template names and data sources used to produce reports, plus a few
 * file and database lookups around them. Callers put values into a params map through getParams,
 * which fills in ${name} placeholders, escapes quotes, converts compliance category ids to names,
 * and then rebuilds the "subreportParams" map from the keys in list. The getXmlName overloads
 * adjust the report context, rename the building block for some log formats, ask SQLConstructor
 * for a ReportDS and store it under "DATA_SOURCE" before returning its template name. The
 * getJasperName family chooses a .jasper template from report type, OS, report id and format, with
 * earlier checks taking priority over later ones.
 */
package com.adventnet.la;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ReportUtil {
    
    public enum scheduleType {
        REPORT,
        COMPLIANCE
    };
    
    private static final Logger LOGGER = Logger.getLogger(ReportUtil.class.getName());
    
    
    // Parameter keys copied into the "subreportParams" map
    String[] list ={"STATUSUPDATER","exportData","reportId","rbbInter","rbbname","rbb","reportName","groupName",
    "Group_Id","RBBNAME","HOST_ID","fix_HOST_ID","baseURL","imageURL","qCrit","SOURCE","TYPE",
    "baseURL","HOST_NAME","hostName","userName","resourceBundle","applyTimeCriteria",
    "timeRange","rowCount","timeFrame","startDate","endDate","DateRange","TimeCriteria",
    "type","OS","genTime","reportList","isExporting","weekDay","startHour","endHour","nonworkHour",
    "ImportantEvents","SEVERITY","Severity","severity","rptType","rbbCriteria","value","currentDate",
    "RBBGNAME","RBBGNAME_DETAILS","HourTimeCriteria","cdSearch","EventLogSummaryType",
    "SyslogSummaryType","SEVERITY_CNT","srcTimeCriteria","crit","SQLSTRING",
    "formatId","appId","rId","rName","jasperName","FORMATID",
    "table","tableName","fName","aName","rptTname","lrptTname","TC","EventIDs",
    "SysLogTypes","masterQuery","eventlogTypeSql","compUserSql","compReportTitle",
    "rbbCriteria_sql","FORMAT","premiumCrt","topSql","limitSql",
    "msgTerm","critCols","values","cons","ac","grpCrit","grpMapCrit","genReportFor",
    "loginUserIDSA","REPORTID","winHosts","unixHosts","ciscoHosts",
    "typeSevQuery","typeSevQueryTail","host_group_pdf","PG_ID","ifCrit","series","rbbName",
    "MESSAGE","EVENTID","lop","loop","userQuery","reportQuery","reportCrit","grpIds","hostIds",
    "col1","col2","col3","col4","title","pdf_NoData","pdf_To","appRepId","tablename",
   	 "Facility",
   	 "RBBCHECK","COMTYPE","COMGROUP",
   	 //Compliance Report Related
   	 "graphRBB",
   	 "selectedCompGroups","selectedCompRbbs","selectedCompEvents",
   	 "CATEGORY_NAME","HOSTID","SummaryTitle","DetailTitle",
   	 "currentRBB","FACILITY","rCrit","isChangeMgmtResSpecific",
   	 "pdfRBBG","dataObj","selectedGroups","selectedHosts",
   	 "printer","appQuery","AGENT_ID","createdCnt","deletedCnt","modifiedCnt","renamedCnt","permissionCnt",
   	 "allEvent","occurence","created_title","modified_title","deleted_title","renamed_title","permission_title",
   	 "luceneCriteria","fieldName","liveappQuery","sevString","columnName","eventCrit",
   	 "SOURCEFIM","fimCriteria","RULEID","term",
   	 "hostSessionCriteria","LOGONID",
   	 "ruleids",
   	 "userSessionCriteriatbl","USERNAME",
	 "auditsearch","Correlation","userSessionCriteria","iscorrelationSearch",
	 "searchCrt","titleContent","tCount","Predefined","predef_new_report","pre_report_type",
	 "predef_export","predataObj","graphdataObj","DISPLAYFIELDS","iscustomrule","childruleid","alertProfile",
	 "ISSOURCEAPPLIED","ISSEVERITYAPPLIED","ISMESSAGEAPPLIED","ISEVENTIDAPPLIED","ISTYPEAPPLIED","ISFACILITYAPPLIED","mapForDetail","connection",
     "selectedHostGroupIDs","daysOfWeek", "advancedHourRange", "dateFormat"};

    /**
     * Maps the id suffix of an "OracleImpReport<id>" block name to a terminal server block name;
     * getXmlName falls back to "TS6" for ids not listed here.
     */
    private static final Map<String,String> TERMINALSERVER = new HashMap<>();
    static{
    TERMINALSERVER.put("303","TS9");
    TERMINALSERVER.put("202","TS9");
    TERMINALSERVER.put("201","TS7");
    TERMINALSERVER.put("200","TS7");
    }
    protected boolean debug = false;
	public ReportUtil() {
		// Debug logging in getSubParams is on whenever the DEBUG system property is set, whatever
		// its value.
		if (System.getProperty("DEBUG") != null) debug = true;
		
	}

	/**
	 * Applies each key/value pair in order through the String overload, so every value gets
	 * placeholder and quote handling; values must be at least as long as keys.
	 */
	public HashMap getParams(HashMap params,String[] keys,String[] values) {
		
	    for(int i=0;i<keys.length;i++) {
	        getParams(params,keys[i],values[i]);
	    }
	    return params;
	}
	
	/**
	 * Placeholders are resolved against the map as it is before this key is stored, so a value
	 * cannot refer to itself.
	 */
	public HashMap getParams(HashMap params,String key, String value) {
	    value = value == null ? null : replaceString(value,params);
	    if(value != null) {
    	    StringBuffer sf = new StringBuffer(value);
    	    if("userName".equals(key)) {
        	    // Single quotes are doubled for user names only, e.g. O'Neil becomes O''Neil, so
        	    // the name can sit inside a quoted SQL literal.
        	    value=value.replaceAll("[']","''");
    	    }
    	    
	    }
	    if("rbb".equals(key)){  
	    	// An "rbb" value is passed through appendTimeCriteria even when it is null.
	    	value=LaUtil.getInstance().appendTimeCriteria(value,params);
	    }
	   
	    // The cast to Object selects the storing overload rather than calling this method again.
	    return getParams(params,key,(Object)value);
	        
	}
	
	public HashMap getParams(HashMap params,String key, Object value) {
		LOGGER.log(Level.FINER, "[ReportUtil.getParams()] Called<->{0}<->{1}<->{2}", new Object[]{key,value,params});
	    // Every call stores the value first; the work after this runs on each call, not only when
	    // the key is one of the special ones.
	    params.put(key,value);
		// Convert selected compliance category ids to their category names, after the new value
		// is stored, so ids passed in this call are converted too
		if (params.containsKey("selectedCompEvents")) {
        	Object selectedCompEventsvalue = params.get("selectedCompEvents");
        	//selectedCompEvents : ['31','30','18','18']
        	if (selectedCompEventsvalue != null) {
        		// Quotes are stripped before conversion, so a value already turned into
        		// "CatA','CatB" becomes "CatA,CatB" and is joined back to the same form on the
        		// next call; the stored value must be a String.
        		selectedCompEventsvalue = convertSelectedCompIdsToEvents(((String) selectedCompEventsvalue).replaceAll("'", ""));
        	}
        	params.put("selectedCompEvents",selectedCompEventsvalue);
        	LOGGER.fine("replacing in ReportUtil : " + selectedCompEventsvalue);
        }
	    LOGGER.log(Level.FINER, "Params<->{0}",params);
	    // Any "mapForDetail" in the current subreport map, one or two levels deep, is lifted into
	    // params before putSubParams replaces that map, so the rebuilt subreport map still carries
	    // it.
	    if(params.containsKey("subreportParams")) {
		    HashMap subreportParams= (HashMap)params.get("subreportParams");
		    if(subreportParams.containsKey("mapForDetail")) {
		        params.put("mapForDetail",subreportParams.get("mapForDetail"));
		    } else if(subreportParams.containsKey("subreportParams")) {
		        HashMap innerSubreportParams= (HashMap)subreportParams.get("subreportParams");
		        if(innerSubreportParams.containsKey("mapForDetail")) {
		            params.put("mapForDetail",innerSubreportParams.get("mapForDetail"));
		        }
		    }
		}
	    putSubParams(params);
	    return params;
	}
	
	// Replaces ${name} placeholders with values from the map
	private String replaceString(String title,Map subReportParams) {
	    String findPattern = "\\$\\{(\\w+)\\}";
	    Pattern p= Pattern.compile(findPattern);

	    StringBuffer sb=new StringBuffer();
	    Matcher m=p.matcher(title);

		while(m.find()) {
		    String toBeReplaced = m.group(1);
		    Object replacement = subReportParams.get(toBeReplaced);
		    if(replacement==null)replacement=toBeReplaced;
		    String result = replacement.toString();
		    // Escapes backslashes and $ for appendReplacement; as written, each backslash in a
		    // value comes out doubled in the result, while $ stays literal.
		    result=result.replaceAll("\\\\","\\\\\\\\\\\\\\\\");
		    result=result.replace("$","\\$");
		    m.appendReplacement(sb,result );
		}
		m.appendTail(sb);
		title=sb.toString();
		return title;
	}
	
	/**
	 * Stores the value, rebuilds the subreport map, then builds a data source for the block named
	 * by RBBNAME with dataset type 1.
	 */
	public HashMap getSubParams(HashMap params,String key, String value) {
	    if(debug) LOGGER.log(Level.FINER, "[ReportUtil().getSubParams] Called2< ->{0}<->{1}<->{2}", new Object[]{key,value,params});
	    params.put(key,value);
	    putSubParams(params);

	    // The returned map is the one produced by init from the subreport map, not the params map
	    // passed in, so callers must use the return value.
	    params=((ReportDS)SQLConstructor.generateReport((String)params.get("RBBNAME"), (HashMap)params.get("subreportParams"), 1)).init ((HashMap)params.get("subreportParams"));
	    if(debug) LOGGER.log(Level.FINER, "Params2<->{0}",params);
	    
	    return params;
	}
	
	/**
	 * Builds a fresh map on every call holding only the listed keys whose values are non-null, and
	 * replaces any earlier "subreportParams"; the values themselves are shared with params, not
	 * copied.
	 */
	public void putSubParams(HashMap params) {
	    HashMap myparams = new HashMap();
	    for(int i=0;i<list.length;i++) {
	        if(params.get(list[i])!=null) {
	            myparams.put(list[i],params.get(list[i]));
	        }
	    }
	    params.put("subreportParams",myparams);
	}
	
	/**
	 * Looks under <server.home>/server/reports/<reportId>/; for example id 5, name Daily and
	 * format PDF gives .../reports/5/Daily.PDF, while format HTML gives .../reports/5/Daily.zip.
	 */
	public static String getFilePath(Long reportId,String reportName,String format)throws Exception {
	    String filePath=null;
	    filePath = System.getProperty("server.home")+java.io.File.separator+"server"+java.io.File.separator+"reports"+java.io.File.separator;
	    if(format.equalsIgnoreCase("HTML")) {
		    filePath = filePath + reportId + java.io.File.separator + reportName +".zip";
		} else {
	    	filePath = filePath + reportId + java.io.File.separator + reportName+"."+format ;
		}
	    LOGGER.log(Level.FINER, " DEBUG : File Path in ReportUtil : {0}", filePath);
	    java.io.File f = new java.io.File(filePath);
	    if(f.exists()){
	    		return filePath;
		} else {
		    // Callers must check for the "no file" marker instead of a null result.
		    return "no file";
		}
	}
	
public static String getLastModifiedTime(String absFilePath)throws Exception{
	    java.io.File file = new java.io.File(absFilePath);
	    long modifiedTime= file.lastModified();
	    // File.lastModified returns 0 when the file does not exist or cannot be read, which is
	    // reported as "no file".
	    if(modifiedTime==0){
		    return "no file";
		}
	    java.util.Date date12 = new java.util.Date(modifiedTime);
	    String showDate=DateFormatUtil.getDisplayDateString(date12);
	    return showDate;
	}
	
public static String getXmlName(String rbbname,String rbbgname,Map reportCtxt,int datasetType)
    {
      
       // Records the block group name in the context before delegating.
       reportCtxt.put("rbbgName",rbbgname);
	    return getXmlName(rbbname,reportCtxt,datasetType);
	}

public static String getXmlName(String params[],String values[],Map reportCtxt,int datasetType) {
    for(int i=0;i<params.length;i++) {
		reportCtxt.put(params[i],values[i]);
	}
    // The block name is taken from the context after the pairs are copied, so RBBNAME may come
    // from the arrays or from an earlier entry.
    return getXmlName((String)reportCtxt.get("RBBNAME"),reportCtxt,datasetType);
}

/**
 * Switches the report's building block between an area graph and a table on a clone of "dataObj",
 * and stores the clone back into the context.
 */
public static String getXmlName(String rbbname,String rbbgname,Map reportCtxt,int datasetType,boolean isSearchGraph) {
		reportCtxt.put("rbbgName",rbbgname);
        if(reportCtxt.get("dataObj")!=null) {
				DataObject dobj = (DataObject)((DataObject)reportCtxt.get("dataObj")).clone();
			if(isSearchGraph) {
				// Graph mode adds a graph options row named <RBBNAME>_Graph with Time on the x
				// axis and Count on the y axis, and points the block at the graph template.
				Row graphRow = new Row("RBBGraphOptions");
				try {
						Row rbbRow = dobj.getRow("ReportBuildingBlock");
						graphRow.set("RBBNAME",rbbRow.get("RBBNAME")+"_Graph");
						graphRow.set("GRAPHTYPE","areaxy");
						graphRow.set("XCOLUMN","Time");
						graphRow.set("YCOLUMN","Count");
						graphRow.set("XLABEL","Time");
						graphRow.set("YLABEL","Count");
						dobj.addRow(graphRow);
						rbbRow.set("DISPLAYTYPE","GRAPH");
						rbbRow.set("JASPERNAME","newSearch_graph.jasper");
						rbbRow.set("JASPER_CSV","newSearch_graph.jasper");
						reportCtxt.put("dataObj",dobj);
						// A second reference is kept as "dataObj_copy" so the graph object can be
						// restored when "dataObj" is later removed from the context.
						reportCtxt.put("dataObj_copy",dobj);
					} catch(Exception ee) {
						// On failure the context keeps the original, unchanged data object.
						ee.printStackTrace();
					}
			} else {
					try {
						// Table mode removes the area graph rows added by graph mode and points
						// the block back at the table template.
						dobj.deleteRows("RBBGraphOptions",new Criteria(new Column("RBBGraphOptions","GRAPHTYPE"),"areaxy",0));
						Row rbbRow = dobj.getRow("ReportBuildingBlock");
						rbbRow.set("DISPLAYTYPE","TABLE");
						rbbRow.set("JASPERNAME","report1_table.jasper");
						rbbRow.set("JASPER_CSV","report1_table.jasper");
						reportCtxt.put("dataObj",dobj);
					} catch(Exception ee) {
						ee.printStackTrace();
					}
		}
        }  else if(reportCtxt.get("dataObj_copy")!=null) {
				// Restores the saved object and recurses once; "dataObj" is now set, so the
				// recursive call takes the branch above and does not recurse again.
				reportCtxt.put("dataObj",reportCtxt.remove("dataObj_copy"));
				return getXmlName(rbbname,rbbgname,reportCtxt,datasetType,isSearchGraph);

		}


        return getXmlName(rbbname,reportCtxt,datasetType);
    

}
public static String getXmlName(String rbbname,Map reportCtxt,int datasetType)
    {

			// Set only for the two "UnUsed Rules" blocks; when set it is returned instead of the
			// data source's template, although the data source is still built.
			String jasperName = null;
        if("UnUsed Rules".equals(rbbname) || "UnUsed Rules With ACEs".equals(rbbname) ) {
			jasperName = "unUsedRules.jasper";
		}
		// "UnUsed Rules" is built from the "UnUsed ACEs" block, while "UnUsed Rules With ACEs"
		// keeps its own name.
		rbbname = ("UnUsed Rules".equals(rbbname))?"UnUsed ACEs":rbbname;
		
        if("Printer Logs".equals((String)reportCtxt.get("fName"))) {
	    	// For printer logs a name such as "OracleImpReport,12" becomes "PrintJob12"; without a
	    	// comma after the first character, "OracleImpReport" is swapped for "PrintJob" in
	    	// place.
	    	int index = rbbname.indexOf(",");
	    	if(index > 0 ) {
			    rbbname = "PrintJob" + rbbname.substring(index + 1);
			} else {
			    rbbname = rbbname.replaceAll("OracleImpReport","PrintJob");
			}
		} else if("MSSQL Audit Logs".equals((String)reportCtxt.get("fName"))) {
	    	// Same renaming as the printer case, using the "SQLImpReport" prefix.
	    	int index = rbbname.indexOf(",");
	    	if(index > 0 ) {
			    rbbname = "SQLImpReport" + rbbname.substring(index + 1);
			} else {
			    rbbname = rbbname.replaceAll("OracleImpReport","SQLImpReport");
			}
		}
		else if("TerminalServer Logs".equals((String)reportCtxt.get("fName")) && rbbname.startsWith("OracleImpReport")) {
		    String orcl = "OracleImpReport";
			// The text after the prefix is the event id, e.g. "OracleImpReport303" gives id "303",
			// block "TS9" and EVENTID "303" in the context.
			String id = rbbname.substring(orcl.length(),rbbname.length());
			rbbname=TERMINALSERVER.get(id)==null?"TS6":TERMINALSERVER.get(id);
		    reportCtxt.put("EVENTID",id);
		}
       		ReportDS ds = (ReportDS)SQLConstructor.generateReport(rbbname, reportCtxt, datasetType);
		// The data source is stored in the context on every call, so callers can read it after
		// taking the template name.
		reportCtxt.put("DATA_SOURCE",ds);
	    if(jasperName !=null){
			return jasperName;
		} 
		LOGGER.log(Level.INFO, "Rbbname : "+rbbname+" | JaperUsed is : "+ds.getXMLName());
	    return ds.getXMLName();
    

	
	}
	/**
	 * Resolves the resource for the report before building the data source; resourceID must be
	 * non-null.
	 */
	public static String getXmlName(String rbbName,String rbbgName,Long resourceID,Map reportCtxt,int datasetType)
	{
		Long resID = new Long(0L);
		reportCtxt.put("rbbgName",rbbgName);
		// A resource id of 0 means none was given, so the first resource configured for reportId
		// is used; it stays 0 when reportId is missing or the lookup fails.
		if(resourceID.equals(new Long(0L))) {
				if(reportCtxt.get("reportId") !=null) {
					// reportId must be stored as a Long or this cast fails.
					Long rptID = (Long)reportCtxt.get("reportId");
					try {
					SelectQueryImpl sql = new SelectQueryImpl(new Table("ResourcesToReportConfig"));
					sql.addSelectColumn(new Column("ResourcesToReportConfig","*"));
					Criteria crit = new Criteria(new Column("ResourcesToReportConfig","REPORTID"),rptID,0);
					sql.setCriteria(crit);
					DataObject rbbgDO = DataAccess.get(sql);
					resID = (Long)rbbgDO.getFirstValue("ResourcesToReportConfig","RESOURCEID");
					}
					catch(Exception ee) {
					    ee.printStackTrace();
					}
					reportCtxt.put("selResourceId",resID);
				}
				else {
					reportCtxt.put("selResourceId",resID);
				}
			}
			else {
				// An explicit resource id also puts its display name into the context as
				// "resName".
				reportCtxt.put("selResourceId",resourceID);
				String resName = getResNameForResId(resourceID);
				reportCtxt.put("resName",resName);
			}
	    ReportDS ds = (ReportDS)SQLConstructor.generateReport(rbbName, reportCtxt, datasetType);
		reportCtxt.put("DATA_SOURCE",ds);
	    return ds.getXMLName();
    
    }
    
    /**
     * Returns null when the lookup throws.
     */
    private static String getResNameForResId(Long resourceID)
    {
	String dispName = null;
	try {
	    SelectQueryImpl sql = new SelectQueryImpl(new Table("Resources"));
	    sql.addSelectColumn(new Column("Resources","*"));
	    Criteria crit = new Criteria(new Column("Resources","RESOURCEID"),resourceID,0);
	    sql.setCriteria(crit);
	    DataObject rbbgDO = DataAccess.get(sql);
	    dispName = (String)rbbgDO.getFirstValue("Resources","DISPLAYNAME");
	}
	catch(Exception ee) {
	    ee.printStackTrace();
	}
	return dispName;
    } 
	
    //Returns the RBBGID if the report is mapped to the "Change_Mgmt Across All Devices" group, else 0
    public Long checkRbbgidForReportConfig(Long reportId)
    {
	try {
	    Long returnId = new Long(0L);
	    Table table = new Table("ReportConfigToRBBGMapping");
	    SelectQueryImpl sql = new SelectQueryImpl(table);
	    Column col = new Column("ReportConfigToRBBGMapping", "*");
	    sql.addSelectColumn(col);
	    String[] jCols = {"RBBGID"};
	    Join j = new Join("ReportConfigToRBBGMapping","ReportBuildingBlockGroup",jCols,jCols,2);
	    sql.addJoin(j);
	    Criteria crit = new Criteria(new Column("ReportConfigToRBBGMapping","REPORTID"),reportId,0);
	    crit = crit.and(new Criteria(new Column("ReportBuildingBlockGroup","RBBGNAME"),"Change_Mgmt Across All Devices",0));
	    sql.setCriteria(crit);
	    DataObject rDobj = DataAccess.get(sql);
	    if(!rDobj.isEmpty()) {
		returnId = (Long)rDobj.getFirstValue("ReportConfigToRBBGMapping","RBBGID");
	    }
	    return returnId;
	}
	catch(Exception ee) {
	    ee.printStackTrace();
	}
	return new Long(0L);
    }
    
    /**
     * Builds a SQL condition limiting change management reports to the resources named in the
     * report's filters.
     */
    public String getresCritForChangeMgmt(Long reportId)
    {
	DataObject rCritDobj = null;
	StringBuffer sb = new StringBuffer();
	String value = "";
	String resList = "";
	String rCrit = "1=1"; //default
	try {
	    Persistence persistence = PersistenceDBUtil.getPersistence();
	    Row row = new Row("ReportConfig");
	    row.set("REPORTID",reportId);
	    List tableNames = new ArrayList();
	    tableNames.add("Filters");
	    tableNames.add("FilterToLAExpression");
	    tableNames.add("LAExpression");
	    tableNames.add("ReportConfigToFilters");
	    tableNames.add("ReportConfig");
	    tableNames.add("ReportConfigToRBBGMapping");
	    tableNames.add("ReportBuildingBlockGroup");
	    tableNames.add("ReportBuildingBlock");
	    tableNames.add("ReportBuildingBlockParams");
	    tableNames.add("RBBGraphOptions");

	    // One flag per table name above, in the same order.
	    boolean[] boolArray = {false, false, false, false, false, false, false, false, true, true};

	    SelectQuery sq = QueryConstructor.get(tableNames, boolArray, QueryConstructor.formCriteria(row));

	    rCritDobj = persistence.get(sq);
	    Criteria crit = new Criteria(new Column("LAExpression","TABLE_NAME"),"Resources",0);
	    Iterator itr = rCritDobj.getRows("LAExpression",crit);
	    while(itr.hasNext()){
		Row laRow = (Row)itr.next();
		String columnName = (String)laRow.get("COLUMN_NAME");
		String comparator = (String)laRow.get("COMPARATOR");
		value = (String)laRow.get("VALUE");
		// Only filter expressions of the form RESOURCEID = value on the Resources table count; for
		// values 3 and 7 the result is "Resources.RESOURCEID IN (3,7)".
		if("RESOURCEID".equals(columnName) && "=".equals(comparator)){
		    sb.append(value);
		    sb.append(",");
		}
	    }

	    resList = sb.toString();
	}
	catch(Exception ee) {
	    ee.printStackTrace();
	    // A failure gives a condition that matches no rows, while finding no filters gives "1=1",
	    // which matches every row.
	    return "1=0";
	}
	if(sb.length() > 0) {
	    int lastComma = resList.lastIndexOf(",");
	    // Drops the trailing comma left by the loop.
	    resList  = resList.substring(0,lastComma);
	    rCrit = "Resources.RESOURCEID IN ("+resList+")";
	}
	return rCrit;
    }

    public String getJasperName(String type, String osType,Long repId,String rptType)
    {
        return getJasperName(null,type,osType,repId,rptType);
    }
    /**
     * Checks run in order and the first match wins: a search data object, then the type codes,
     * then report id 0 by report type, then the OS of a saved report.
     */
    public String getJasperName(DataObject dobj ,String type,String osType,Long repId,String rptType)
    {
        if(dobj !=null ) {
            return "OnDemandSearchReport.jasper";
        }

        String template = "Syslog_win_master.jasper";
        if("SYSLOG-CN".equals(type)) {
            template = "SyslogMaster_ComplianceReport.jasper";
        } else if("SYSLOG-ER".equals(type) || "toprep".equals(type) || "DashboardExport".equals(rptType)) template = "ScheduleNow.jasper";
        else if("SYSLOG-TR".equals(type) || "SYSLOG-HR".equals(type) || "SYSLOG-FIM".equals(type) || "trendreport".equals(type) || "hostreport".equals(type)) template = "PredefinedReports_Summary.jasper";
        else if("SYSLOG-RS".equals(type)) template = "Syslog_RawSearch.jasper";
        else if("SYSLOG-COR".equals(type) || "SYSLOG-PRE".equals(type)) template = "CompleteData_Report.jasper";
        else if("SYSLOG-SESACT".equals(type)) template = "CompleteData_Report.jasper";
        else if("SYSLOG-USER".equals(type)&&"iseries".equals(rptType)) { //for user reports
            template="Syslog_User_as400.jasper";
        } else if("SYSLOG-USER".equals(type)) { //for user reports
                template="Syslog_User.jasper";
    } else if("SYSLOG-USEROVR".equals(type)) { //for user overview reports
            template="Syslog_UserOverview.jasper";
            } else if("SYSLOG-USERSUMMARY".equals(type)) { //for user summary reports
            template="Syslog_UserSummary.jasper";
        } else if("SYSLOG-NRS".equals(type)) template = "NewRawLogSearchMaster.jasper";
        else if("TopOrLeast".equals(type)) template = "SearchDistinctFields.jasper";

        else if(repId.equals(new Long(0L))) {
            if("ComplianceReport_Summary".equals(rptType)) template = "SyslogMaster_ComplianceReport.jasper";
            else if("TrendReports".equals(rptType) || "FIM_report".equals(rptType) || "DashDrill".equals(rptType)) {
                template = "PredefinedReports_Summary.jasper";
	    }
	    else if("EventReport_Summary".equals(rptType)){
			template="Event_Report.jasper";
		}
            else template = "CompleteData_Report.jasper";
        }
        else {
            // A comma in osType means several OS types and picks the combined master; for example
            // repId 12 with "Windows,Linux" gives SyslogMaster.jasper, while osType must be
            // non-null here.
            if(osType.indexOf(",")>0) {
                template = "SyslogMaster.jasper";
            }
            else if("Windows".equals(osType)) {
                template = "Syslog_win_master.jasper";
            }else{
		template = "Syslog_src_unix.jasper";
	    } 
            // For a saved report "completeData" overrides the OS-based choice.
            if("completeData".equals(rptType)) {
                template = "CompleteData_Report.jasper";
            }
        }
        return template;
    }
    /**
     * For a non-zero report id the result is only the master template for the format; id 0 chooses
     * by type: "report", "overview" or the complete data template.
     */
    public String  getJasperName(Long repId,String type,String formatId)
    {
        String template = "AppMaster.jasper";
        //Oracle, Print Server, MSSQL and Terminal Server formats use the application templates
        if(formatId.equals(LaUtil.getOrclFormatId()) || formatId.equals(LaUtil.getPrintServerFormatId()) || formatId.equals(LaUtil.getMssqlFormatId())|| formatId.equals(LaUtil.getappHostFormatId("TerminalLogs")) )    {
            template = "ApplicationMaster.jasper";
        }
        // repId and formatId must be non-null; type may be null and then yields the complete data
        // template.
        if(repId.equals(Long.valueOf("0"))) {
            if(type !=null && "report".equals(type)) {
                if(!(formatId.equals(LaUtil.getOrclFormatId()) || formatId.equals(LaUtil.getPrintServerFormatId()) || formatId.equals(LaUtil.getMssqlFormatId())|| formatId.equals(LaUtil.getappHostFormatId("TerminalLogs")))) {
                    template = "AppReport.jasper";
                } else  {
                    template = "ApplicationReport.jasper";
                }
            } else if(type!=null && "overview".equals(type))	{
                template = "AppOverview.jasper";
            } else {
                template = "CompleteDataReport.jasper";
            }
        }
        return template;

    }
  
 	/**
 	 * A data object takes priority over the change management flag, which must be exactly "true".
 	 */
 	public String getFAJasperName(DataObject dObj, String isChangeMgmtResSpecific) {
 	    String template = "MasterReport.jasper";
		if(dObj != null) {
	    	template = "LoadSearchReport.jasper";
        } else if("true".equals(isChangeMgmtResSpecific)) {
        	template = "changeMgmtRptOnly.jasper";
        } 	
 	    return template;
 	}
   
    /**
     *Returns the XML name for the EventLogAnalyser TopOrLeast search
	 *@param params parameters Map
	 *@param isTop true for the highest counts, false for the lowest counts
     */
    public static String getELATopOrLeastXmlName(HashMap params,boolean isTop) {
		LOGGER.log(Level.INFO, "ReportUtil.getELATopOrLeastXmlName() Called ... ");
		// This name is returned whether or not building the data source succeeds.
		String toReturn = "Distinct_3Col_table.jasper";
		try{
		    String luceneCriteria = (String) params.get("luceneCriteria");
		    String fieldName = (String) params.get("fieldName");
		    // The flags tell the data source layer to produce a distinct-value top or least
		    // listing.
		    params.put("isDistinctTopOrLeast",Boolean.TRUE); 
		    params.put("isTop",isTop);
		    DataObject dobj = new WritableDataObject();
		    Row reportConfigRow = new Row("ReportConfig");
		    // Builds an in-memory report with id 0 and a single building block, linked through a
		    // mapping row, and hands it to getXmlName under "_DO".
		    reportConfigRow.set("REPORTID", new Long(0));
		    dobj.addRow(reportConfigRow);
		    Row rbbRow = new Row("ReportBuildingBlock");
		    rbbRow.set("RBBNAME", "Distinct_Fields_LSR");
		    rbbRow.set("JASPERNAME", "Distinct_3Col_table.jasper");
		    
		    ResourceBundle rb = (ResourceBundle) params.get("resourceBundle");
		    String reportTitle = (isTop)?"Top Distinct Value for Field":"Least Distinct Value for Field";
		    rbbRow.set("TITLE",reportTitle+" : "+fieldName); //No I18N
		    dobj.addRow(rbbRow);
		    
		    Row rcTorbbMap = new Row("ReportConfigToRBBMapping");
		    rcTorbbMap.set("RBBNAME","Distinct_Fields_LSR");
		    rcTorbbMap.set("REPORTID",(Long) reportConfigRow.get("REPORTID"));
		    dobj.addRow(rcTorbbMap);
		    
		    params.put("_DO", dobj);
		    // Called for its effect of storing the data source under "DATA_SOURCE" in params; its
		    // template name is not used.
		    getXmlName("Distinct_Fields_LSR",params,1);
		}
		catch(Exception exp){
		    exp.printStackTrace();
		}
		return toReturn;	
    }
/**
 * Turns "31,30,18" into quoted category names such as "CatA','CatB" from the AuditPolicyCategory
 * table, or joins names that are already given; input must be non-null, and empty input returns
 * "".
 */
public static String convertSelectedCompIdsToEvents(String selectedCompIds) {
	String selectedCompEvents = "";
	LOGGER.fine("selectedCompIds : "+selectedCompIds);
	if (!"".equals(selectedCompIds)) {
		String selectedCompEventsArray[] = selectedCompIds.split(",");
		// Only the first entry is tested, so a list starting with a number is handled entirely as
		// ids.
		if (selectedCompEventsArray.length > 0 && StringUtils.isNumeric(selectedCompEventsArray[0])) {
			// Numeric ids: look up the category names
			Criteria selectedCompEventsCriteria = new Criteria(Column.getColumn("AuditPolicyCategory", "CATEGORY_ID"), selectedCompEventsArray, 8);
			try {
		        DataObject selectedCompEventsDO = DataAccess.get("AuditPolicyCategory",selectedCompEventsCriteria);
		        if(!selectedCompEventsDO.isEmpty()) {
		            Iterator<Row> selectedCompEventsItr = selectedCompEventsDO.getRows("AuditPolicyCategory");
		            while(selectedCompEventsItr.hasNext()) {
		                Row auditPolicyRow = selectedCompEventsItr.next();
		                // Each name has its quotes doubled and is followed by "','", so the names
		                // can be placed inside a quoted SQL IN list.
		                selectedCompEvents = selectedCompEvents+escapeQuotes((String)auditPolicyRow.get("CATEGORY_NAME"))+"','";
		            }
		        }
	        }
	        catch(Exception e) {
	        	LOGGER.severe("Exception while getting category_id : "+e.toString());
	            e.printStackTrace();
	        }
	        // Removes the trailing "','" left by the loop; when no rows are found the result stays
	        // "".
	        selectedCompEvents = "".equals(selectedCompEvents) || "'".equals(selectedCompEvents)?selectedCompEvents : selectedCompEvents.substring(0, selectedCompEvents.length() - 3);//selectedCompEvents : CatName1','CatName2
		}
		else {
			// Names already given: join them with quote separators
			selectedCompIds = escapeQuotes(selectedCompIds).replaceAll(",", "','");
			if(selectedCompIds.endsWith("','")){
			// A trailing comma in the input leaves a trailing "','", which is cut off here, so
			// "Logon," gives "Logon".
			selectedCompIds = "".equals(selectedCompIds) && "'".equals(selectedCompIds)?selectedCompIds : selectedCompIds.substring(0, selectedCompIds.length() - 3);
			}
			LOGGER.fine("selectedCompIds returned : "+selectedCompIds);
			return selectedCompIds;
		}
	}
	LOGGER.fine("selectedCompEvents returned : "+selectedCompEvents);
	return selectedCompEvents;
}

private static String escapeQuotes(String value) {
	// Doubles each single quote, e.g. it's becomes it''s; null is returned unchanged.
	return value == null ? null : value.replaceAll("[']", "''");
}
}
