/*
 * Builds a per-request report context map for a raw-log table or graph tag, runs the report
 * through RawTableModel, and publishes the results and paging links as page and request
 * attributes. doStartTag fills reportCtxt in a fixed order. First come time values from the
 * request or session and the session-held access criteria. Then come the request parameters, which
 * are Base64-checked when HANDSHAKE_KEY is present, followed by paging indexes, the chosen
 * DataObject, and the user and view ids. The model is then exposed as is or converted to JSON
 * arrays, and for tables fillRangeComponentData builds forwarding URLs from the search-result
 * cursor and selected request parameters. reportCtxt is instance state shared by the private
 * helpers; it lives only from doStartTag until doEndTag clears it.
 */
package com.adventnet.la;

import com.adventnet.la.util.RawExtracter;
import com.adventnet.logsearch.search.BatchResult;
import com.adventnet.logsearch.search.CombinedResult;
import com.adventnet.logsearch.search.SearchSessionChecker;
import com.adventnet.persistence.DataObject;

import de.laures.cewolf.ChartPostProcessor;
import de.laures.cewolf.links.LinkGenerator;
import de.laures.cewolf.tooltips.ToolTipGenerator;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tag that builds a RawTableModel from the request and session values
 * and exposes it to the page.
 */
public class RawTag extends TagSupport {
   private static final Logger LOGGER = Logger.getLogger(RawTag.class.getName());
    
    /**
     * Session attribute names whose values doStartTag copies into reportCtxt under the same key.
     */
    public static final String SESSION_KEY_TIMEZONE_ID = "clientTimeZoneID";
    public static final String SESSION_KEY_ADMINSERVER_ACCESSMAP_ID = "adminServerAccessMap";
    
    /**
     * Page sizes published as the RANGE_LIST request attribute by fillRangeComponentData;
     * Arrays.asList gives a fixed-size list, so nothing can be added to it.
     */
    private static List rangeList = Arrays.asList(new Integer[] { new Integer(5), new Integer(10), new Integer(20),
                                                                  new Integer(25), new Integer(50),
                                                                  new Integer(75), new Integer(100), new Integer(250),
                                                                  new Integer(500) });

    /**
     * Columns whose values formjsonArray escapes, turning < and > into entities, before putting
     * them into the predefined-report JSON; other columns pass through unchanged.
     */
    private List excludeColumns = Arrays.asList(new String[]{"PASSWORDLASTSET","ACCOUNTEXPIRES","cs_uri_query"});
    /**
     * Request parameter names that neither copy loop in doStartTag puts into reportCtxt, so the
     * session-derived values stored under these keys cannot be replaced from the request.
     */
    private static final List sessionCriteriaKeys = Arrays.asList(new String[]{"devCrit","grpMapCrit","userDNSSession",
                                                                               SESSION_KEY_ADMINSERVER_ACCESSMAP_ID});
    private String rbbname = null;
    private String attribute = null;
    private boolean useParams = true;
    /**
     * Built fresh in every doStartTag and handed to RawTableModel; the private helpers write into
     * it, so they must run after it is created.
     */
    private Map reportCtxt = null;
    /**
     * Only the exact value "Graph" switches doStartTag to the chart attributes and makes it put
     * completeGraph "false" into the context.
     */
    private String reportType = "Table";
    private String type = null;

    public void setRbbname(String value) {
        rbbname = value;
    }

    public void setAttribute(String value) {
        attribute = value;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public void setUseparams(String value) {
        // new Boolean(String) is true only for "true" in any letter case; any other text, or null,
        // turns off parameter copying and paging.
        useParams = new Boolean(value);
    }

    /**
     * Returns null when neither the request nor the session holds a value, and updateTimeParams
     * then leaves that key out of reportCtxt.
     */
    private String getTimeParameter(String key) {
        /* 
         * When excludeFromSession is set, startDate and endDate are read
         * from the startTime and endTime request parameters instead.
         * The session fallback still uses the original key.
         */
        String keyCopy = key;
        switch (key) {
            case "startDate" :
                keyCopy = Boolean.valueOf(pageContext.getRequest().getParameter("excludeFromSession")) ?
                    "startTime":key;
                break;
            case "endDate" :
                keyCopy = Boolean.valueOf(pageContext.getRequest().getParameter("excludeFromSession")) ?
                    "endTime":key;
                break;
            default:
                break;
        }
        String value = pageContext.getRequest().getParameter(keyCopy);
        HttpSession session = pageContext.getSession();
        // Only a missing parameter triggers the session fallback; a parameter sent empty is
        // returned as the empty string.
        if (value == null) {
            value = (String)session.getAttribute(key);
        }
        return value;
        
    }
    
    /**
     * This method return the userDNSSession List
     *@return userDNSSession List
     */
    private List getUserSessionDNSList()
    {
      HttpSession session = pageContext.getSession(); 
      // May be null when the session has no userDNSSession; doStartTag stores that null in
      // reportCtxt unchanged.
      List userSessionDNSList = (List)session.getAttribute("userDNSSession");
      return userSessionDNSList;
    }
    
    
    /**
     * This method returns the deviceList to be used by the resource level securities.
     * @return the resource criteria, or null if no device list is in the session
     */
     private String getUserSpecificResourceList(){

	// Unlike setUserSpecificDeviceList, this returns null rather than "1=1" when deviceList is
	// absent, and doStartTag then leaves devCrit out. Example: deviceList "4,9" gives "
	// Resources.RESOURCEID IN (4,9) ", while "-1" gives the always-true " 1=1 ".
	HttpSession session = pageContext.getSession(); 
		
	String sessionUserCriteria = null;

	if (session.getAttribute("deviceList") != null) {
	    String userDevList = (String)session.getAttribute("deviceList");
	    if("-1".equals(userDevList)) {
		sessionUserCriteria = " 1=1 ";
	    }else{
		sessionUserCriteria = " Resources.RESOURCEID IN ("+userDevList+") ";
	    }
	}

	return sessionUserCriteria;
     }

     
     /**
     * This methods updates the time related params which were stored in session
     */
    private void updateTimeParams() {
        // Each key found in the request or session is stored, and missing ones are skipped. This
        // runs before the request-parameter loop, which may later overwrite these keys with raw
        // request values.
        String[] array = { "DateRange", "startDate", "endDate", "timeFrame" };
        for (int i = 0; i < array.length; i++) {
            String value = getTimeParameter(array[i]);
            if (value != null) {
                reportCtxt.put(array[i], value);
            }
        }
    }
     
    /**
     * Stores a criteria string under mapKey, built from the list held in session attribute
     * sessionKey. Example: groupList "3,5" gives "HostGroupMapping.GROUPID IN (3,5) ", and "-1"
     * gives " 1=1 ". A missing attribute gives "1=1", so mapKey is always present.
     */
    private void setUserSpecificDeviceList(String sessionKey,String mapKey, String tableName, String columnName)
    {
	HttpSession session = pageContext.getSession(); 
	String sessionCriteria = null;

	if (session.getAttribute(sessionKey) != null) {
	    String userDevList = (String)session.getAttribute(sessionKey); 
	    if("-1".equals(userDevList)) {
		sessionCriteria = " 1=1 ";
	    }else{
		sessionCriteria = tableName+"."+columnName+" IN ("+userDevList+") ";
	    }
	}else {
	    sessionCriteria = "1=1";
	}
	reportCtxt.put(mapKey,sessionCriteria);
    }
    
    public int doStartTag() throws JspException {

        String frm_index = null, to_index = null;

        // A new map on each call, so no values carry over from an earlier use of this handler.
        reportCtxt = new HashMap();

	/* Get time params and add to reportCtxt */
        updateTimeParams();
        HttpSession session = pageContext.getSession();
	// A missing timezone or access map is stored as null; HashMap accepts null values.
	String timezone = (String) session.getAttribute(SESSION_KEY_TIMEZONE_ID);
	
	reportCtxt.put(  SESSION_KEY_TIMEZONE_ID, timezone ); 
	
	String asfID = (String) session.getAttribute(SESSION_KEY_ADMINSERVER_ACCESSMAP_ID);
	reportCtxt.put(  SESSION_KEY_ADMINSERVER_ACCESSMAP_ID, asfID ); 
	
	//adding userDNSSession to reportCtxt.
	reportCtxt.put("userDNSSession",this.getUserSessionDNSList());
	
	/*Adding Device list for resource level securities*/
	String myDeviceCriteria = getUserSpecificResourceList();
	if(myDeviceCriteria != null)
	{
		reportCtxt.put("devCrit",myDeviceCriteria);
	}

	/* Add log format to reportCtxt if it is explicity mentioned */
	String logFormat = pageContext.getRequest().getParameter("logFormat");
	if(logFormat != null ) {
	    // Example: logFormat "x" with indexVari=1 becomes "lt", while "s" is kept; without
	    // indexVari=1 the given format is stored unchanged under "table".
	    if("1".equals(pageContext.getRequest().getParameter("indexVari")) && !"s".equals(logFormat)) {
		logFormat = "lt";  
	    }
	    reportCtxt.put("table",logFormat);
	}
	
	 // Always puts grpMapCrit, defaulting to "1=1" when the session has no groupList.
	 setUserSpecificDeviceList("groupList","grpMapCrit","HostGroupMapping","GROUPID");
	 
	 if("Graph".equals(reportType)){
	     reportCtxt.put("completeGraph","false");
	 }
	 
	// When useParams is false, no request parameters, flag ids or paging indexes reach reportCtxt,
	// and frm_index stays null for the rest of the call.
	if (useParams) {

            Map map = pageContext.getRequest().getParameterMap();
	   
	   /**
	     * If the request carries HANDSHAKE_KEY (ADS UI), request parameter values 
	     * may be base64 encoded. This block will take care of retrieving
	     * the values as per our application format.
	     */
	   boolean isRequestFromADS = map.containsKey("HANDSHAKE_KEY");
	   if(isRequestFromADS){
	       //If the request is from ADS, Do Base64 decode for all request values
	       Iterator it =map.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String)it.next();
                    String[] array = (String[])map.get(key);
                    // Only the first value of a repeated parameter is used, here and in the other
                    // loop.
                    String value = array[0];
		    if(sessionCriteriaKeys.contains(key)) {
			continue;
		    }
		    try{
			if(value != null){
			    String decodedValue = new String(Base64.decodeBase64(value),"UTF-8");
			    // A value is replaced by its decoding only when re-encoding that decoding as
			    // URL-safe, unpadded Base64 gives back exactly the original text; values that do
			    // not round-trip stay as sent. Any decoding exception is printed and the raw value
			    // is kept.
			    if(value.equals(Base64.encodeBase64URLSafeString(decodedValue.getBytes("UTF-8")))){
				value = decodedValue;
			    }
			}
		    }catch(Exception e){
			e.printStackTrace();
		    }
		    if("selectedCompEvents".equalsIgnoreCase(key)){
			// Single quotes are stripped before the ids are converted; a null value passes through
			// unchanged.
			value = (value != null)?ReportUtil.convertSelectedCompIdsToEvents(value.replaceAll("'", "")):value;	    
		    }
                    reportCtxt.put(key, value);
                }
	    
	   }else{
		/* If the request is from other place obtain the values as it is */
		Iterator it =map.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String)it.next();
                    String[] array = (String[])map.get(key);
                    String value = array[0];
		    if("selectedCompEvents".equalsIgnoreCase(key)){
			value = (value != null)?ReportUtil.convertSelectedCompIdsToEvents(value.replaceAll("'", "")):value;	    
		    }
		    // With excludeFromSession set, startDate and endDate from the request are not copied,
		    // so the values updateTimeParams read from startTime and endTime stay in place.
		    if(Boolean.valueOf(pageContext.getRequest().getParameter("excludeFromSession")) &&
		       (key.equals("startDate")  || key.equals("endDate"))) {
			continue;  
		    }
		    if(sessionCriteriaKeys.contains(key)) {
			continue;
		    }
                    reportCtxt.put(key, value);
                }	   
	   }

	   /* Prefix Lucene flag IDs with the session id */
	   if (reportCtxt.get("flagId") != null){
	       // Example: session id "abc" and flagId "7" give "abc_7", which scopes flags to the
	       // session. The previous flag, built the same way, is cleared here, before RawTableModel
	       // is built.
	       String flagId = pageContext.getSession().getId() + "_" + reportCtxt.get("flagId");;
	       reportCtxt.put("flagId",flagId);
	       if (reportCtxt.get("prevFlagId") != null){
		   String prevFlagId = pageContext.getSession().getId() + "_" + reportCtxt.get("prevFlagId"); 
		   SearchSessionChecker.getInstance().clearFlag(prevFlagId); 
	       } 
	   }

	   /* Obtain the hostname if the machine name contains special character */
	   if(reportCtxt.get("hostName") != null) {
		// getDecodedString reads the raw query string, so a percent-encoded name is decoded once
		// as UTF-8; any failure leaves the value already copied from the parameter map.
		try{
		    String hostName = getDecodedString("hostName");
		    reportCtxt.put("hostName",hostName);
		}catch(Exception e){}
	   }

	   /* Obtain the username if the username contains special character */
	   if(reportCtxt.get("userName") != null ) {
		try{
		    String userName = getDecodedString("userName");
		    reportCtxt.put("userName",userName);
		}catch(Exception e){}
	   }

	   // HOST_NAME and RBBNAME get the same raw-query decoding as hostName and userName.
	   if( reportCtxt.get("HOST_NAME") != null) { 
		try{
		    String hostName = getDecodedString("HOST_NAME");
		    reportCtxt.put("HOST_NAME",hostName);
		}catch(Exception e){}
	   }

	   if ( reportCtxt.get("RBBNAME") != null) {
		try {
		    String rbbValue = getDecodedString("RBBNAME");
		    reportCtxt.put("RBBNAME",rbbValue);
		}catch(Exception e){}
	   }

            frm_index = pageContext.getRequest().getParameter("FROM_INDEX");
            to_index = pageContext.getRequest().getParameter("TO_INDEX");

            // Example: FROM_INDEX=11 becomes "10", and 0 or -3 becomes "0", turning the one-based
            // request value into a zero-based index; non-numeric text makes parseLong throw out of
            // doStartTag.
            if (frm_index == null) {

		   frm_index = "0";

	    } else {

                long l = Long.parseLong(frm_index);

                if (l > 0) {
                    frm_index = "" + (l - 1);
                } else {
                    frm_index = "0";
                }
	    }

            // Without TO_INDEX, the end is the adjusted FROM plus RANGE, e.g. 10 and 25 give "35";
            // with neither, the EC_range system property, default "10", is used. A TO_INDEX of 0
            // or below becomes "10".
            if (to_index == null) {

		String range = pageContext.getRequest().getParameter("RANGE");

		if (range ==  null) {
		    to_index = System.getProperty("EC_range", "10");
		} else {
		     to_index = (Long.parseLong(frm_index) + Long.parseLong(range)) + "";
		}

	    } else {

                long l = Long.parseLong(to_index);

                if (l > 0) {
                    to_index = "" + l;
                } else {
                    to_index = "10";
                }
            }
          
            reportCtxt.put("Start_Index", frm_index);
            reportCtxt.put("End_Index", to_index);
        }

	/* Add the DataObject to the reportCtxt if exists */

        DataObject doo = (DataObject)pageContext.findAttribute("_RDO");
        // The last matching step decides _DO: first _RDO from any scope, then _PDO for predefined
        // reports, then the request's searchRBB on search-result pages.
        if (doo != null) {
            reportCtxt.put("_DO", doo);
        }
                
        /* This is new search implementation during Predefined report creation */

        if("true".equals((String) reportCtxt.get("predef_new_report"))) {
            DataObject predef_doo = (DataObject) pageContext.findAttribute("_PDO");

            if(predef_doo != null) {
                reportCtxt.put("_DO", predef_doo);
            }
        }

	/* This is new search implementation */

	String isSearchResultPage = (String)pageContext.getRequest().getAttribute("isSearchResultPage");
	LOGGER.log(Level.FINE, "RawTag: isSearchResultPage value is {0}   ", isSearchResultPage);
	if (isSearchResultPage != null) {

	    DataObject searchRbbs = (DataObject) pageContext.getRequest().getAttribute("searchRBB");
	    // searchText is copied to value even when it is null, which stores a null under value.
	    String searchText = (String)reportCtxt.get("searchText");
	    reportCtxt.put("value",searchText);

	    if (searchRbbs != null) {
		reportCtxt.put("_DO", searchRbbs);
	    }

	}

	if( reportCtxt.get("values") != null ) {
	    // Replaces the copied values parameter with the version decoded from the raw query string.
	    reportCtxt.put("values",getDecodedString("values"));
	}

	/* Set the reportType to the report context*/ 
	reportCtxt.put("reportType",reportType);
        
	//Let LaUtil adjust special time ranges in the report context
        LaUtil.handleSpecialTimeEnd(rbbname,reportCtxt,pageContext);

        //Whether the last page is requested
        String isLastPage = pageContext.getRequest().getParameter("isLastPage");
        // An absent isLastPage defaults to "false"; any given text is passed on unchanged.
        if (isLastPage == null) {
            isLastPage = "false";
	}
	reportCtxt.put("isLastPage",isLastPage);
            
        //For multiple views
        Long userId = (Long)pageContext.getSession().getAttribute("USER_ID");
        // USER_ID is null when the session lacks it, and VIEW_ID stays "0" when no selectedView is
        // stored.
        reportCtxt.put("USER_ID", userId);
        String viewId = "0";
        try {
            if(pageContext.getSession().getAttribute("selectedView") != null) {
                viewId = String.valueOf(pageContext.getSession().getAttribute("selectedView"));
            }
        }catch(NumberFormatException ex) {
            LOGGER.log(Level.INFO," Exception caught : ", ex);
        }
        reportCtxt.put("VIEW_ID", viewId);

	/* Construct the main class RawTableModel for formatting raw tables */
	RawTableModel data = new RawTableModel(reportCtxt);

        if (data != null) {
	    // Correlation and predef_new_report come from reportCtxt, so request parameters choose the
	    // output form; Correlation wins when both are "true".
	    if("true".equals((String) reportCtxt.get("Correlation"))) {
		// These rows carry EVID_TO_INDEX values URL-encoded, and the field list goes to the
		// attribute name with "_fields" appended.
		JSONArray finalArray = constructJson(data.columnNames, data.tableData);
		List rawTagList = CorrelationField.getRawTagList(data.columnNames);
		pageContext.setAttribute(attribute+"_fields",rawTagList);
		pageContext.setAttribute(attribute, finalArray);
            } else if("true".equals((String)reportCtxt.get("predef_new_report"))) {
		// This array escapes angle brackets in the excludeColumns fields, and the raw column name
		// list is exposed as predef_fields.
		JSONArray predefRepArr = formjsonArray(data.columnNames, data.tableData);
		pageContext.setAttribute(attribute, predefRepArr);
		pageContext.setAttribute("predef_fields", data.columnNames);
	    } else { 
		/*add the raw tag  to context scope*/
		pageContext.setAttribute(attribute, data);	
	    }
	    
	    /* Set the report context on the RawTableModel */

	    data.setReportContext(reportCtxt);  
	    
	    if(!"Graph".equals(reportType)) {
		/* Expose the path list to the page */
		pageContext.setAttribute("pathList",data.getPathList());
	    
		/* Range component data */
		fillRangeComponentData(pageContext.getRequest(),data,frm_index);

		pageContext.setAttribute("msgIndex",data.getMsgIndex());
	    
		pageContext.setAttribute("time",new Long(data.getSearchTime()));

		HashMap<String,HashSet<String>> kvpairFields = data.getKvpairFields();
	    
		if(kvpairFields != null){
		    pageContext.setAttribute("StandardFields",kvpairFields);
		}

	    } else {
		// timeField is also the field given to getLinkGeneratorForAdvSearch below, and both values
		// are stored into reportCtxt.
		String timePattern = data.getTimePattern();
		String timeField = data.getTimeFieldName();
		/* Set the type (type of graph) on the RawTableModel */
		data.setType(type);
		reportCtxt.put("timePattern",timePattern);
		reportCtxt.put("timeField",timeField);

		pageContext.setAttribute("completeGraph",data.isCompleteGraph()+"");
                              
                ChartPostProcessor cpp = data.getPP();
                LOGGER.log(Level.FINER,"RawTag.doStartTag() ChartPostProcessor Object obtained is ::::::::::::::: {0}",cpp);
                // The post processor, tooltip generator and link generator are each published only
                // when non-null, so the page must cope with any of them being absent.
                if(cpp!=null){
                    pageContext.setAttribute("Hour_vs_Count_chart_pp", cpp);
                }
		//Get the ToolTipGenerator from the result obj
		ToolTipGenerator tt = (ToolTipGenerator) data.getToolTipGenerator();  
		LinkGenerator lg = data.getLinkGeneratorForAdvSearch(timeField);   
		if(tt != null) {
		    pageContext.setAttribute("ELA_Hour_Vs_Count_toolTip",tt);
		}
		if(lg != null) { 
		    pageContext.setAttribute("ELA_Hour_Vs_Count_glink",lg);
		}
	    }
    
        } else {
            System.err.println("Data Null TableDatasetModel in Tag");
        }
        return EVAL_BODY_INCLUDE;
    }

    /**
     * Pairs the jth value of each row with the jth column name, looping over the row's values, so
     * a row longer than showkeys throws. Any exception is printed, and the rows built so far are
     * returned. Example: column EVID_TO_INDEX with value "a b" gives {"EVID_TO_INDEX":"a+b"}.
     */
    private JSONArray constructJson(List showkeys, List values) {
        JSONArray jsArr = new JSONArray();

        try {
            for(int i=0;i<values.size();i++) {
                JSONObject jsObj = new JSONObject();
                List valuesList = (List) values.get(i);
                for(int j=0;j<valuesList.size();j++) {
                    String showkey = (String) showkeys.get(j);
                    String value = (String) valuesList.get(j);
                    if("EVID_TO_INDEX".equals(showkey)) {
			value = URLEncoder.encode(value,"UTF-8");
                    }
                    jsObj.put(showkey, value);
                }
                jsArr.put(jsObj);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return jsArr;
    }

    /**
     * Loops over keys rather than row values, so every column name is looked up in each row. A
     * null value in an escaped column throws on replaceAll, which stops the loop and returns the
     * rows already added. Example: "<b>" in PASSWORDLASTSET becomes "&lt;b&gt;".
     */
    private JSONArray formjsonArray(List keys,List values) {
        JSONArray retArray=new JSONArray();
        try {
            for(int i=0;i<values.size();i++){
               JSONObject jsObj=new JSONObject();
	       List valuesList=(List)values.get(i);

	       for(int j=0;j<keys.size();j++){
		   String key=(String)keys.get(j);
                   if(excludeColumns.contains(key)){
		       String value=(String)valuesList.get(j);
		       value = value.replaceAll("<", "&lt;");
		       value = value.replaceAll(">", "&gt;");
		       jsObj.put(key,value);
                   }else{
		        String value=(String)valuesList.get(j);
		        jsObj.put(key,value);
                   }
	        }
               retArray.put(jsObj);
            }
        } catch(Exception e) {
                   e.printStackTrace();
        }
        return retArray;
    }

    /**
     * This method fills the component data to the Request
     * attribute
     *
     * @param request 
     * @param data
     * @param frm_index
     */
    private void fillRangeComponentData(ServletRequest request,RawTableModel data, String frm_index) {
        // Sets the paging-panel request attributes; SPN is always "0".
        request.setAttribute("RANGE_PANEL_ENABLED","true");
        request.setAttribute("RANGE_LIST",rangeList);

        request.setAttribute("RECORDS_COUNT",""+data.getTotalRecordsCount());
        request.setAttribute("SPN","0");

	/* Add highlight String */
	request.setAttribute("hLS",data.highLightString()); 

	/* Add Page number */
	String pageNumber = request.getParameter("PAGE_NUMBER");

	// Example: PAGE_NUMBER=3 with refresh=true and no selectedCols becomes "2"; without
	// PAGE_NUMBER the page is "1". Non-numeric text in the refresh case throws.
	if(pageNumber == null){
	    pageNumber = "1";
	} else {
	    if("true".equals(request.getParameter("refresh")) && request.getParameter("selectedCols") == null){
		pageNumber = Integer.parseInt(pageNumber)-1 + "";
	    }
	}

	request.setAttribute("PAGE_NUMBER",pageNumber);

	/* Add RBBNAme */
	String rbbOrderId = request.getParameter("RBBORDERID");
	String rbbName = null;
	// rbbName is read only when no RBBORDERID is given, and it is URL-encoded later only when a
	// search result exists.
	if(rbbOrderId == null) {
	    rbbName = getDecodedString("RBBNAME");
	}

	String reportId = request.getParameter("reportId");

	String baseUrl = request.getParameter("baseUrl"); 

	String searchResultParams = "";	

	Object luceneResult = data.getLuceneResultObj();
	// baseUrl is rebuilt only when the model holds a search result; otherwise the baseUrl
	// parameter is used unchanged, or an empty string if it is absent.
	if(luceneResult != null) {
	    if(luceneResult instanceof BatchResult) {
		BatchResult batchResult = (BatchResult)luceneResult;
		// Each point joins three values with underscores, e.g. index 2, doc 40 and row 3 give
		// "2_40_3", and all four points are appended to the URL.
		String startPoint = batchResult.getStartIndexID()+"_"+ batchResult.getStartDocID() +"_"+batchResult.getStartRowID();
		String endPoint = batchResult.getIndexID()+"_"+ batchResult.getDocID()+"_"+batchResult.getRowID();
		String totalPoint = batchResult.getRealDocsCount()+"_"+ batchResult.getTotalCount() + "_" + batchResult.getApproxCount();
		String storedPoint = batchResult.getStoredIndexID() + "_"+ batchResult.getStoredDocID();
		// rc is set to "1" only when the result reports its end reached; otherwise it stays unset.
		if(batchResult.isEndReached()) {
		    request.setAttribute("rc", "1");
		}
		LOGGER.log(Level.FINER," Result::: startPoint ::{0} endPoint {1} totalPoint ::{2} storedPoint ::{3} isEndReached {4}"
                                                                                           , new Object[] {startPoint,endPoint,totalPoint,storedPoint, new Boolean(batchResult.isEndReached())});
		searchResultParams = "&startPoint="+startPoint+"&endPoint="+endPoint+"&totalPoint="+totalPoint+"&storedPoint="+storedPoint;
	    
	    } else if(luceneResult instanceof CombinedResult) {

                // CombinedResult supplies positions as ready-made strings, plus basic-search and
                // cache fields that the BatchResult branch does not add.
                CombinedResult combRes = (CombinedResult) luceneResult;
		String startIndex   = combRes.getPrevStartIndexId()+"";
		String endIndex   = combRes.getPrevEndIndexId()+"";
                String startPoint   = combRes.getStartDoc_Row_Ids();
                String endPoint     = combRes.getEndDoc_Row_Ids();
                String totalPoint   = combRes.getRealDoc_Current_Approx_total();
                String storedPoint  = combRes.getStored_Index_Doc_Ids();
		String basicPrevDocIdArr = combRes.getPrevDocIdArrForBasicSearch();
		String basicCount   = combRes.getBasicSearchCount()+"";
		String partialCountDetails = combRes.getBasicPartialCountDetails();
		String cacheId      = combRes.getCacheId()+"";

                LOGGER.log(Level.FINER," Result::: startPoint ::{0} endPoint {1} totalPoint ::{2} storedPoint ::{3} basicPrevDocIdArr ::{4} partialCountDetails ::{5}"
                                                                                           , new Object[] { startPoint, endPoint, totalPoint, storedPoint, basicPrevDocIdArr, partialCountDetails });
                searchResultParams = "&startIndex="+startIndex+"&endIndex="+endIndex+"&startPoint="+startPoint+"&endPoint="+endPoint+"&totalPoint="+totalPoint+"&storedPoint="+storedPoint
		                         + "&basicDocIdArr=" + basicPrevDocIdArr + "&basicCount=" + basicCount + "&partialCountDetails=" + partialCountDetails + "&cacheId=" + cacheId;
	    }

	    // setPath runs only when a search result exists, so the path attribute is not set
	    // otherwise.
	    setPath(request,data);

	    if(rbbName != null) {
		try{
		    rbbName = URLEncoder.encode(rbbName,"UTF-8"); 
		}catch(UnsupportedEncodingException e){
		    e.printStackTrace();
		} 
	    }

		
	    // Example: no baseUrl, no RBBORDERID, RBBNAME "A B" and reportId 7 give
	    // "mindex.do?url=rgroup&RBBNAME=A+B&reportId=7". A given baseUrl keeps its text and gets
	    // the same parameters joined by & or ?, depending on whether it already has a query; it
	    // also carries itself, URL-encoded, as baseUrl.
	    if (baseUrl == null) {
		baseUrl =  (rbbOrderId != null)? "mindex.do?url=rgroup&RBBORDERID="+rbbOrderId+"&reportId="+reportId: "mindex.do?url=rgroup&RBBNAME="+rbbName+"&reportId="+reportId;
	    } else if (baseUrl.indexOf("?") > -1) { 
		baseUrl += (rbbOrderId != null)?"&RBBORDERID="+rbbOrderId+"&reportId="+reportId + "&baseUrl="+URLEncoder.encode(baseUrl)+"&subTab=rawLog":
		"&RBBNAME="+rbbName+"&reportId="+reportId+"&baseUrl="+URLEncoder.encode(baseUrl)+"&subTab=rawLog";
	    } else {
		baseUrl += (rbbOrderId != null)? "?RBBORDERID="+rbbOrderId+"&reportId="+reportId+ "&baseUrl="+URLEncoder.encode(baseUrl)+"&subTab=rawLog":
		"?RBBNAME="+rbbName+"&reportId="+reportId+"&baseUrl="+URLEncoder.encode(baseUrl)+"&subTab=rawLog";
	    }

//Add Search Result Params if any is present
	    baseUrl += searchResultParams;
	}
   
        String[] arr = { "PAGE_NUMBER","FROM_INDEX","TO_INDEX","RANGE","orderBy","mode","url"};
        List list = Arrays.asList(arr);

        Enumeration enume = request.getParameterNames();
        // eeFwd=true is appended even when baseUrl is empty, so the URL then starts with "&".
        StringBuffer parameterBuffer = new StringBuffer(baseUrl != null ? baseUrl : "");
	parameterBuffer.append("&eeFwd=true");
        // Only the first of aCC, aSC and learnme that equals "true" is appended.
        if("true".equals(request.getParameter("aCC"))){
	    parameterBuffer.append("&aCC=true");
	    String sTerm = request.getParameter("sTerm");
	    if(sTerm != null){ 
		request.setAttribute("sTerm",sTerm);
	    }
        } else if("true".equals(request.getParameter("aSC"))) { 
	    parameterBuffer.append("&aSC="+request.getParameter("aSC"));
	} else if("true".equals(request.getParameter("learnme"))) {
	    parameterBuffer.append("&learnme=true");
	}
        // The dates are forwarded URL-encoded with DateRange=true whenever startDate is a request
        // parameter, while startTime and endTime are forwarded only together with
        // excludeFromSession=true.
        if(request.getParameter("startDate")!=null) {
            parameterBuffer.append("&startDate="+URLEncoder.encode(request.getParameter("startDate"))+"&endDate="+URLEncoder.encode(request.getParameter("endDate"))
            +"&DateRange=true");
        }
	if( Boolean.valueOf(pageContext.getRequest().getParameter("excludeFromSession")) &&
	    request.getParameter("startTime") != null && request.getParameter("endTime") != null ) {
	    parameterBuffer.append("&excludeFromSession=true").append("&startTime=").append(URLEncoder.encode(request.getParameter("startTime")))
	    .append("&endTime=").append(URLEncoder.encode(request.getParameter("endTime")));
	}
	if(request.getParameter("logFormat") != null ) {
	    parameterBuffer.append("&logFormat="+URLEncoder.encode(request.getParameter("logFormat")));
	}
	if(request.getParameter("showExport") != null ) {
	    parameterBuffer.append("&showExport="+URLEncoder.encode(request.getParameter("showExport")));
	}
        String strRange = request.getParameter("RANGE");
        if(strRange==null){
            // Without RANGE, the EC_range system property, default "10", sets the page size; new
            // Integer throws on non-numeric text.
            strRange = System.getProperty("EC_range","10");
        }
        Integer rangeToShow = strRange!=null?new Integer(strRange):new Integer(10);
        request.setAttribute("RANGE",rangeToShow);


	appendDrillDownParameters(parameterBuffer,reportCtxt,request); 
        request.setAttribute("fwdUrl",parameterBuffer.toString());
        
        //header form url
        String  headerLink= parameterBuffer.toString()+"&FROM_INDEX=" + 0 + "&RANGE=" + rangeToShow;
        // The header URL restarts at FROM_INDEX=0, while cUrl keeps the current zero-based index
        // and page number.
        String columnConfigUrl = parameterBuffer.toString() + "&FROM_INDEX=" + frm_index + "&RANGE=" + rangeToShow + "&PAGE_NUMBER=" +pageNumber;
	
	request.setAttribute("logFormat",request.getParameter("logFormat"));

	request.setAttribute("colChanged",request.getParameter("colChanged")); 

	request.setAttribute("selectedCols", data.getSelectedColumnIndexes());
	request.setAttribute("cUrl", columnConfigUrl); 
        request.setAttribute("hUrl",headerLink);
    }

    /**
     * Finds the first query-string pair starting with paramName= and URL-decodes its value as
     * UTF-8. The container's parameter value is used only when the query string lacks that pair,
     * e.g. for a form-posted value, and the result is null when neither has it. A decoding error
     * on a match is swallowed, and the search moves on to later pairs.
     */
    private String getDecodedString(String paramName) {
	HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
   	String queryStr = request.getQueryString();
 	String outputString = null;
	if(queryStr != null) {
	String[] params = queryStr.split("&");
   	for(int i=0;i<params.length;i++){
    	    if(params[i].startsWith(paramName + "=")){
		try{
		    outputString = URLDecoder.decode(params[i].substring(paramName.length() + 1),"UTF-8");
		    break;
		}catch(Exception e){}
	    }
	    
	}
	}
	if(outputString == null && request.getParameter(paramName) != null) {
	    outputString = request.getParameter(paramName);
	}

	return outputString;

    }

    /**
     * With rtab set, each entry in the model's path list is replaced by RawExtracter.getRawLog of
     * it, and rtab is echoed back; otherwise the path list is exposed as is.
     */
    private void setPath(ServletRequest request, RawTableModel data) {

	String tab = request.getParameter("rtab");

        if(tab != null){
	    List pathList = data.getPathList();
	    List logs = new ArrayList();
	    Iterator iter = pathList.iterator();

	    while(iter.hasNext()) {
		logs.add(RawExtracter.getRawLog((String)iter.next()));
	    }

	    request.setAttribute("rtab",tab);
            request.setAttribute("path",logs);

	} else {
	    request.setAttribute("path",data.getPathList());
	}
    }

    /**
     * Appends value, prevValue, series and prevSeries from the request, URL-encoded, and skips
     * absent ones; the reportCtxt argument is not read.
     */
    private void appendDrillDownParameters(StringBuffer query,Map reportCtxt,ServletRequest request) {

	String[] values = { "value", "prevValue", "series", "prevSeries" };
	for(int i=0; i < values.length; i++) {
	    String temp = request.getParameter(values[i]);
	    if(temp != null ) {
		query.append("&");
		query.append(values[i]);
		query.append("=");
		query.append(URLEncoder.encode(temp));
	    }

	}

    }

    public int doEndTag() {
        // Resets the per-use fields so that a reused handler starts again from the defaults.
        init();
        return EVAL_PAGE;
    }

    private void init() {
        rbbname = null;
        attribute = null;
        useParams = true;
        reportCtxt = null;
        reportType = "Table";
    }
}
