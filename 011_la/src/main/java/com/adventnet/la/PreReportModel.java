/*
 * Builds the rows and column headers for predefined report exports, doing all of the work inside
 * the constructor. The constructor picks one of three paths. An integrated compliance report is
 * fetched from another product through RestAPI. A native compliance report comes from
 * ESDataRetriever. Otherwise a top, least or trend graph is built from LogSearchAPI facets. Every
 * path writes into fields inherited from ReportDS (tableData, columnNames, headerCount) and may
 * report progress through reportStatusUpdater. The static helpers are shared by these paths and
 * can be called on their own: they build the joined policy DataObject, a host-based access map,
 * the reshaped compliance JSON and the per-product check that decides whether integrated reports
 * may be shown.
 */
package com.adventnet.la;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.Reports.ReportStatusUpdater;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.logsearch.facet.MEFacetResult;
import com.adventnet.logsearch.search.LogSearchAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.zoho.za.dae.elastic.retriever.ESDataRetriever;
import com.zoho.za.dae.elastic.retriever.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Report data source whose results exist as soon as the constructor returns; callers read
 * tableData and columnNames afterwards. Results of the compliance paths are also written back into
 * the shared context map under mapForDetail.
 */
public class PreReportModel extends ReportDS {

    private static final Logger LOGGER = Logger.getLogger(PreReportModel.class.getName());

    /**
     * Per-user access map from LaUtil that limits LogSearchAPI facet queries to what the user may
     * see. It is set in the constructor before any branch runs, so each graph method can rely on
     * it. The static compliance helpers do not use it; they build their own local map from the
     * selected hosts and groups.
     */
    private Map<String, Collection<?>> accessMap;
    /**
     * Converts the time field name reported by a time facet into a column header. Both E_TIME and
     * WM_TIME give "Week". A name that is missing from the map yields a null header.
     */
    private static Map timeMap = new HashMap();

    /**
     * Context key whose value is a compliance policy ID. It is read back with
     * Long.valueOf(String.valueOf(...)), so a missing key becomes the string "null" and throws
     * NumberFormatException.
     */
    static final String COMTYPE_LABEL = "COMTYPE";
    public static final String  GDPR_POLICY_NAME = "GDPR";
    /**
     * These three names are compared case-insensitively against the Rbb_Name context value to
     * choose how chart rows are built and how integrated totals are merged.
     */
    static final String COMPLIANCE_OVERVIEW_REPORT_LABEL = "ComplianceOverview_Report";
    static final String COMPLIANCE_OVERVIEW_GROUP_LABEL = "ComplianceOverview_Group";
    static final String COMPLIANCE_OVERVIEW_LABEL = "ComplianceOverview";
    private static final String RBB_NAME_LABEL = "Rbb_Name";
    private static final String SELECTED_COMP_GROUPS_LABEL = "selectedCompGroups";
    private static final String SELECTED_COMP_RBBS_LABEL = "selectedCompRbbs";
    private static final String SELECTED_COMP_EVENTS_LABEL = "selectedCompEvents";
    private static final String MAP_FOR_DETAIL_LABEL = "mapForDetail";
    private static final String HOST_NAME_LABEL = "HOST_NAME";
    /**
     * Same text as HOST_NAME_LABEL. It serves as the first header of native compliance tables
     * unless the RBB lists users.
     */
    private static final String HOST_NAME_FROM_MAP_LABEL = "HOST_NAME";
    private static final String COMPLIANCE_INDIVIDUAL_USER_ACTION_RBBNAME = "Compliance_IndividualUserAction";
    private static final String USER_NAME_LABEL = "USER_NAME";
    private static final String COUNT_LABEL = "COUNT";
    private static final String GRAPH_EXPORT_LABEL = "GraphExport";
    private static final String CHART_CLICK_LABEL = "ChartClick";
    private static final String GROUP_LIST = "groupList";
    private static final String SELECTED_HOST_GROUP_IDS_LABEL = "selectedHostGroupIDs";
    private static final String SELECTED_HOSTS_LABEL = "selectedHosts";
    private static final String SELECTED_GROUPS_LABEL = "selectedGroups";
    private static final String START_DATE_LABEL = "startDate";
    private static final String END_DATE_LABEL = "endDate";
    /**
     * Separator inside an RBB name. The text before it is the report name used for the policy
     * lookups. Its presence in rbbname switches the integrated path into detail mode. The text
     * contains no regex metacharacters, so String.split treats it literally.
     */
    static final String DETAILS_LABEL_FOR_RBBNAME = "_Details_";
    private static final String REQUEST_CRITERIA_LABEL = "requestCriteria";
    private static final String SOURCE_LABEL = "SOURCE";
    private static final String VIEW_FIELDS_LABEL = "viewFields";
    private static final String REPORT_NAME_LABEL = "reportName";
    /**
     * The request keys share their text with the context keys START_DATE_LABEL and END_DATE_LABEL.
     * The request values, however, are epoch seconds, not the original date strings.
     */
    private static final String START_DATE_LABEL_FOR_REQUEST = "startDate";
    private static final String END_DATE_LABEL_FOR_REQUEST = "endDate";
    private static final String PRODUCT_ID_LABEL = "productId";
    private static final String IS_AGGREGATE_LABEL = "isAggregate";
    private static final String AGGREGATE_COLUMN_NAME_LABEL = "aggregateColumnName";
    private static final String DEFAULT_OS_TYPE = "Windows";
    private static final String GET_INTEGRATED_REPORT_DATA_LABEL = "GET_INTEGRATED_REPORT_DATA";
    private static final String ROW_COUNT_LABEL = "ROW_COUNT";
    private static final String TIME_GENERATED_LABEL = "TIME_GENERATED";
    static final String SHOW_INTEGRATED_PRODUCT_REPORTS_MAP_LABEL = "showIntegratedProductReportsMap";
    /**
     * Added in front of each detail-mode header after the rows are filled. For example
     * "TIME_GENERATED" becomes "Compliance.TIME_GENERATED".
     */
    private static final String COMPLIANCE_PREFIX_FOR_I18N_LABEL = "Compliance.";
    private static final String GET_PRODUCT_VERSION_LABEL = "GET_PRODUCT_VERSION";
    private static final String BUILD_NUMBER_LABEL = "BUILD_NUMBER";
    private static final String STATUS_MESSAGE_LABEL = "STATUS_MESSAGE";
    /**
     * Matched as a substring of the STATUS_MESSAGE that JumpToHandler returns for a product.
     */
    private static final String SERVER_UP_LABEL = "server_up";
    /**
     * Sent as the PUBLISH_TOALL request value. TRUE_LABEL, by contrast, is lower-case "true" and
     * is sent as isAggregate.
     */
    private static final String FALSE_LABEL = "FALSE";
    private static final String TRUE_LABEL = "true";
    private static final String HOSTID_LABEL = "HOSTID";
    /**
     * critCols and values are parallel pipe-separated lists. Together they add extra column
     * filters to a detail-mode integrated request.
     */
    private static final String CRIT_COLS_LABEL = "critCols";
    private static final String VALUES_LABEL = "values";

    private static final String COMPLIANCE_SUMMARY_REPORT_LABEL = "ComplianceReport_Summary";
    private static final String COMPLIANCE_LABEL = "Compliance";
    
    private static final String DISPLAY_NAME_STRING = "displayname";
    private static final String APP_ID_STRING = "appId";
    private static final String APP_ID_FIELD_STRING = "APP_ID_FIELD";
    private static final String OS_TYPE_STRING = "osType";
    private static final String USER_STRING = "user";
    private static final String PARTS_STRING = "parts";
    private static final String RBBS_STRING = "RBBs";
    private static final String ALL_RBBS_STRING = "allRBBs";
    private static final String ALL_PARTS_STRING = "allParts";
    private static final String HOSTID_STRING = "HOSTID";
    private static final String APPID_STRING = "APPID";
    /**
     * Used both as a key read from the policy group details and as a key written into the
     * formatted compliance result.
     */
    private static final String I18N_NAME = "I18N_NAME";

    static {
        // Each time-bucket field name maps to the header shown in trend exports. For example, a
        // facet on "H_TIME" gets the header "Hour".
        timeMap.put("MI_TIME", "Minute");
        timeMap.put("H_TIME", "Hour");
        timeMap.put("D_TIME", "Day");
        timeMap.put("E_TIME", "Week");
        timeMap.put("WM_TIME", "Week");
        timeMap.put("MON_TIME", "Month");
    }

    /**
     * Resolves the user, fixes the export row window, then fills the table through exactly one
     * branch. The branches are checked in order: integrated compliance (COMTYPE present and the
     * policy links the RBB to a product report), native compliance (summary report type or an RBB
     * name starting with "Compliance"), and otherwise graph data. The first two branches return
     * early.
     */
    public PreReportModel(String rbbName, DataObject dobj, Map reportCtxt) {
        super(rbbName, dobj, reportCtxt);
        LOGGER.log( Level.FINE, "in PreReportModel() :  rbbName : "+rbbName+" : dobj : "+dobj+" : reportCtxt : "+reportCtxt );
        // USER_ID must be a Long or absent; any other type throws ClassCastException here.
        Long userId = (Long) reportCtxt.get("USER_ID");
        if(userId == null) {
            // Without USER_ID, the context must carry a ReportStatusUpdater under STATUSUPDATER,
            // and its report-user mapping ID stands in for the user. This is the only place in
            // this class that assigns reportStatusUpdater.
            reportStatusUpdater = (ReportStatusUpdater)reportCtxt.get("STATUSUPDATER");
            Long userID = reportStatusUpdater.getReportUserMapID();
            accessMap = LaUtil.getAccessMap(userID);
        } else {
            accessMap = LaUtil.getAccessMap(userId);
        }
        // Kept in the inherited field because getResultSet reads the time settings later through
        // this.reportCtxt rather than through a parameter.
        this.reportCtxt = reportCtxt;
        String rptType = (String) reportCtxt.get("rptType");
        // The window size comes from rowCount, then the EC_pdfDirect system property, then
        // "20000". For example, rowCount 500 sets End_Index to "500" and rependIndex to 500. A
        // non-numeric value makes parseInt throw out of the constructor.
        String rowCount = reportCtxt.get("rowCount") == null ? System.getProperty("EC_pdfDirect", "20000") : String.valueOf(reportCtxt.get("rowCount"));
        reportCtxt.put("End_Index", rowCount);
        reportCtxt.put("Start_Index", "0");
        repstartIndex = 0;
        rependIndex = Integer.parseInt(rowCount);
        // Uses the inherited rbbname field and drops any detail suffix. For example,
        // "Compliance_Logon_Details_x" gives "Compliance_Logon", which is the name the policy
        // tables hold.
        String rbbNameForChecking = rbbname.split(DETAILS_LABEL_FOR_RBBNAME)[0];
        // The integrated check runs a full policy join query, and it is skipped when COMTYPE is
        // absent.
        if( reportCtxt.get(COMTYPE_LABEL) != null && isIntegratedComplianceReport(Long.valueOf(String.valueOf(reportCtxt.get(COMTYPE_LABEL))), rbbNameForChecking) ) {
            getIntegratedComplianceTableData(reportCtxt);
            return;
        } else if (COMPLIANCE_SUMMARY_REPORT_LABEL.equals(rptType) || (rbbName != null && rbbName.startsWith(COMPLIANCE_LABEL))) {
            getComplianceData(reportCtxt);
            return;
        } else {
            // Reads GRAPH_CRITERIA, FIELDNAME and UNITS for this RBB. When no row exists, all
            // three are null; generateTopGraph then fails on parseInt, catches and prints the
            // error, and leaves tableData untouched.
            Map graphProp = loadGraphMap(rbbName, reportCtxt, dobj);
            String repType = (String) reportCtxt.get("pre_report_type");
            String dbquery = (String) graphProp.get("graphcriteria");
            String fieldName = (String) graphProp.get("fieldname");
            String units = (String) graphProp.get("units");
            // Only "top" and "least" give a ranked facet. Any other value, including null, falls
            // through to the time trend.
            if ("top".equals(repType) || "least".equals(repType)) {
                boolean isTop = "top".equals(repType);
                generateTopGraph(rbbName, dbquery, fieldName, units, reportCtxt, isTop);
            } else {
                generateTrendGraph(rbbName, dbquery, fieldName, reportCtxt);
            }
        }
    }

    /**
     * Produces rows of value, count and percentage for the distinct values of fieldName that match
     * the stored query within the report time window. The headers are added before the query runs,
     * so they exist even when the query fails. UNITS sets how many values are kept; for example
     * "10" asks the facet for 10 values and exports at most 10 rows.
     */
    private void generateTopGraph(String rbbname, String luceneQuery, String fieldName, String units, Map reportCtxt, boolean isTop) {
        try {
            columnNames.add(fieldName);
            columnNames.add("SCount");
            columnNames.add("SPercentage");
            TimePack pack = getTimeArray(reportCtxt);
            int topC = Integer.parseInt(units);
            MEFacetResult facetResult = LogSearchAPI.getUniqueValueFacetResult(luceneQuery,
                      pack.getStartTimeInLong(),
                      pack.getEndTimeInLong(),
                      pack.getTimeZone(),
                      accessMap,
                      fieldName.trim(),
                      null,
                      topC);
            // TOP or LEAST decides which end of the value ranking the export rows come from.
            this.tableData = facetResult.getResultsListForExport(isTop ? MEFacetResult.FacetResultOrder.TOP : MEFacetResult.FacetResultOrder.LEAST, topC, true, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

   /**
    * Returns a map holding graphcriteria, fieldname and units for the RBB. When predef_export is
    * "true", the supplied DataObject is read instead of the database, so that export carries its
    * own graph row. A missing row or any error gives an empty map.
    */
   private HashMap loadGraphMap(String rbbName, Map context, DataObject dbj) {
          HashMap retMap = new HashMap();
          try{
              SelectQuery query = new SelectQueryImpl(new Table("ImpGraphProperties"));
              query.addSelectColumn(new Column("ImpGraphProperties", "*"));
              Criteria crit = new Criteria(new Column("ImpGraphProperties", "RBBNAME"), rbbName,0);
              query.setCriteria(crit);
              DataObject doo = "true".equals((String)context.get("predef_export")) ? dbj : DataAccess.get(query);
              // Reads a single row. When several rows share the RBB name, only the one getRow
              // returns is used; when none exist, r is null and nothing is copied.
              Row r = doo.getRow("ImpGraphProperties");
              if(r != null) {
                    retMap.put("graphcriteria",(String)r.get("GRAPH_CRITERIA"));
                    retMap.put("fieldname",(String)r.get("FIELDNAME"));
                    retMap.put("units",(String)r.get("UNITS"));
              }
              LOGGER.log( Level.FINE, "Graph properties is "+retMap.toString() );
          } catch(Exception e) {
              e.printStackTrace();
          }
          return retMap;
     }

    /**
     * Builds the TimePack for every search in this class. The time zone comes from
     * clientTimeZoneID, or the JVM default when that is absent.
     */
    private TimePack getTimeArray(Map reportCtxt) {
        TimePack pack = null;
        String zoneID = (String) reportCtxt.get("clientTimeZoneID");
        TimeZone timeZone = zoneID == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneID);
        // Only the exact string "false" selects a relative timeFrame. A missing DateRange is
        // treated as range mode.
        if("false".equals(reportCtxt.get("DateRange"))) {
            pack = new TimePack((String) reportCtxt.get("timeFrame"), timeZone);
        } else {
            String start = (String)reportCtxt.get(START_DATE_LABEL);
            String end = (String)reportCtxt.get(END_DATE_LABEL);
            // Explicit dates are used only when both are present; if either is missing, the
            // TimePack constructor that takes only a zone is used.
            if( start != null && end != null ) {
                pack = new TimePack(start, end, timeZone);
            } else {
                pack = new TimePack(timeZone);
            }
        }
        return pack;
    }

    /**
     * Produces rows of time bucket, count and percentage for the stored query, keeping up to 100
     * buckets from the TOP end. The headers are added only after the facet returns, so on failure
     * columnNames stays empty.
     */
    private void generateTrendGraph(String rbbname, String luceneQuery, String fieldName, Map reportCtxt) {
        try {
            TimePack pack = getTimeArray(reportCtxt);
            MEFacetResult facetResult = LogSearchAPI.getTimeFacetResult(luceneQuery,
                    pack.getStartTimeInLong(),
                    pack.getEndTimeInLong(),
                    pack.getTimeZone(),
                    accessMap,
                    null);
            List rowsList = facetResult.getResultsListForExport(MEFacetResult.FacetResultOrder.TOP, 100, true, true);
            // The first header follows the bucket size the facet picked. For example, "D_TIME"
            // gives "Day", and a field missing from timeMap adds null.
            this.columnNames.add(timeMap.get(facetResult.getTimeFieldName()));
            this.columnNames.add("SCount");
            this.columnNames.add("SPercentage");
            this.tableData = rowsList;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds rows of "Event Name" and SCount, one row per report counted through getResultSet. The
     * counts use this.reportCtxt and accessMap, so this method relies on the constructor having
     * run. Which reports are counted depends on which selections are present in the context; see
     * the branches below.
     */
    public void getGPGReportModel(Map reportCtxt) {
        List mainlist = new ArrayList();
        try {
            String selectCompGroup = (String) reportCtxt.get("selectedCompGroups");
            String selectCompRbb = (String) reportCtxt.get("selectedCompRbbs");
            SelectQueryImpl reportSql = new SelectQueryImpl(new Table("GPGComplianceGroupsToReport"));
            Column col = new Column("GPGComplianceGroupsToReport", "*");
            Criteria policyCrit2 = null;
            reportSql.addSelectColumn(col);
            // Loads every GPGComplianceGroupsToReport row once, so the group filters below work on
            // this in-memory DataObject.
            DataObject doo = DataAccess.get(reportSql);
            if (selectCompGroup != null) {
                String[] selGroups = selectCompGroup.split(",");
                for (String selGroup : selGroups) {
                    // When explicit reports are selected, they are counted once for each selected
                    // group. For example, groups "A,B" and reports "R1,R2" give four rows: R1, R2,
                    // R1, R2.
                    if (selectCompRbb != null) {
                        String[] selectedReports = selectCompRbb.split(",");
                        for (String report : selectedReports) {
                            getResultSet(report, mainlist);
                        }
                    } else {
                        policyCrit2 = new Criteria(new Column("GPGComplianceGroupsToReport", "GROUPNAME"), selGroup, 0);
                        Iterator itr = doo.getRows("GPGComplianceGroupsToReport", policyCrit2);
                        while (itr.hasNext()) {
                            Row row = (Row) itr.next();
                            // REPORTS holds a comma-separated list of report names, and each name
                            // becomes one counted row.
                            String[] reports = ((String) row.get("REPORTS")).split(",");
                            for (String report : reports) {
                                getResultSet(report, mainlist);
                            }
                        }
                    }
                }
            } else {
                // With no group selection, every group's reports are counted.
                Iterator itr = doo.getRows("GPGComplianceGroupsToReport");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String[] reports = ((String) row.get("REPORTS")).split(",");
                    for (String report : reports) {
                        getResultSet(report, mainlist);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Assigned even after an exception, so any rows gathered before the failure are kept.
        this.tableData = mainlist;
        this.columnNames.add("Event Name");
        this.columnNames.add("SCount");
        // The total entry count equals the number of rows built.
        reportStatusUpdater.setStatus(2);
        updateTotalEntries(this.tableData.size());
    }

    /**
     * Appends [report, hit count] to mainlist. The hit count is the search total of the report's
     * stored criteria over the current time window, not the number of facet buckets. A report
     * missing from ImportantReports adds no row, and an error for one report does not stop the
     * others.
     */
    private void getResultSet(String report , List mainlist){
        try {
            String indexCriteria = null;
            String fieldName = null;
            List tempList = new ArrayList();
            Row reportRow = getReportCriteria(report);
            if(reportRow != null){
                indexCriteria = (String) reportRow.get("REPORTCRITERIA");
                fieldName = (String) reportRow.get("GRAPH_FIELD");
                // Re-reads the time window from the stored context on each call, so every report
                // in one export uses the same window settings.
                TimePack pack = getTimeArray(this.reportCtxt);
                long[] timeArr = {pack.getStartTimeInLong(),pack.getEndTimeInLong()};
                MEFacetResult facetResult = LogSearchAPI.getUniqueValueFacetResult(indexCriteria,
                                                                                   timeArr[0],
                                                                                   timeArr[1],
                                                                                   pack.getTimeZone(),
                                                                                   accessMap,
                                                                                   fieldName,
                                                                                   null);
                long count = facetResult.getSearchTotal();
                tempList.add(report);
                tempList.add(count);
                mainlist.add(tempList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the ImportantReports row whose IMP_REPORTNAME matches. It returns null both when no
     * row exists and when the query fails.
     */
    private Row getReportCriteria(String rep_Name) {
        Row row = null;
        try {
            SelectQuery query = new SelectQueryImpl(new Table("ImportantReports"));
            query.addSelectColumn(new Column("ImportantReports", "*"));
            Criteria crit = new Criteria(new Column("ImportantReports", "IMP_REPORTNAME"), rep_Name, 0);
            query.setCriteria(crit);
            DataObject doo = DataAccess.get(query);
            row = doo.getRow("ImportantReports");
        } catch(Exception e) {
            e.printStackTrace();
        }    
        return row;
    }

    /**
     * Adds integrated product totals to chart rows that were already built elsewhere. Rbb_Name
     * chooses a merge: report or group overview appends one row per RBB, while ComplianceOverview
     * folds totals into group rows. Any other name leaves tableData unchanged. The null DataObject
     * makes the helper build the policy data from the context selections.
     */
    static void updateIntegratedComplianceGraphCount(Map reportCtxt, List tableData) {
        String Rbb_Name = reportCtxt.containsKey(RBB_NAME_LABEL) ? String.valueOf( reportCtxt.get(RBB_NAME_LABEL) ) : null;
        LOGGER.log( Level.FINE, "in updateIntegratedComplianceDetails() : Rbb_Name : "+Rbb_Name+" : reportCtxt : "+reportCtxt+" : tableData : "+tableData );
        if(COMPLIANCE_OVERVIEW_REPORT_LABEL.equalsIgnoreCase(Rbb_Name) || COMPLIANCE_OVERVIEW_GROUP_LABEL.equalsIgnoreCase(Rbb_Name)) {
            updateIntegratedGroupGraphData(null, reportCtxt, tableData);
        } else if(COMPLIANCE_OVERVIEW_LABEL.equalsIgnoreCase(Rbb_Name)) {
            updateIntegratedOverviewGraphData(null, reportCtxt, tableData);
        }
    }

    /**
     * Appends one [RBB name, total] row for each enabled integrated report whose product passes
     * showIntegratedProductReports. The total is the sum of the per-device counts that the other
     * product returns for the selected hosts. Rows are added even when the total is 0. An
     * exception stops the remaining reports, but rows already appended stay in tableData.
     */
    private static void updateIntegratedGroupGraphData(DataObject policyDetailsDO, Map reportCtxt, List tableData) {
        try {
            LOGGER.log( Level.FINE, "in updateIntegratedGroupGraphData() : initally tableData : "+tableData );
            HashMap<Long, Boolean> showIntegratedProductReportsMap = new HashMap<>();
            if(policyDetailsDO == null) {
                // Context selections are stored quote-joined. For example, "G1','G2" splits into
                // G1 and G2; a missing key leaves the filter off.
                String[] selectedCompGroupsArray = reportCtxt.get(SELECTED_COMP_GROUPS_LABEL) == null ? null : String.valueOf(reportCtxt.get(SELECTED_COMP_GROUPS_LABEL)).split("','");
                String[] selectedCompRbbsArray = reportCtxt.get(SELECTED_COMP_RBBS_LABEL) == null ? null : String.valueOf(reportCtxt.get(SELECTED_COMP_RBBS_LABEL)).split("','");
                String[] selectedCompEventsArray = reportCtxt.get(SELECTED_COMP_EVENTS_LABEL) == null ? null : String.valueOf(reportCtxt.get(SELECTED_COMP_EVENTS_LABEL)).split("','");
                // COMTYPE must hold a numeric policy ID; otherwise the exception is caught at the
                // end and nothing is appended.
                long policyID = Long.valueOf(String.valueOf( reportCtxt.get(COMTYPE_LABEL) ));
                policyDetailsDO = getPolicyDetailsDO(policyID, selectedCompGroupsArray, selectedCompRbbsArray, selectedCompEventsArray);
            }
            LOGGER.log( Level.FINE, "in updateIntegratedGroupGraphData() : policyDetailsDO : "+policyDetailsDO );
            String selectedHosts = reportCtxt.containsKey(SELECTED_HOSTS_LABEL) ? String.valueOf( reportCtxt.get(SELECTED_HOSTS_LABEL) ) : null;
            String selectedGroups = reportCtxt.containsKey(SELECTED_GROUPS_LABEL) ? String.valueOf( reportCtxt.get(SELECTED_GROUPS_LABEL) ) : null;
            String selectedHostGroupIDs = reportCtxt.containsKey(SELECTED_HOST_GROUP_IDS_LABEL) ? String.valueOf( reportCtxt.get(SELECTED_HOST_GROUP_IDS_LABEL) ) : null;
            // HOSTID is the fallback only when neither hosts nor groups were selected. Group IDs
            // alone never trigger it.
            if(selectedHosts == null && selectedGroups == null) {
                selectedHosts = reportCtxt.containsKey(HOSTID_LABEL) ? String.valueOf( reportCtxt.get(HOSTID_LABEL) ) : null;
            }
            Map<String, Collection<?>> accessMap = getAccessMapForCompliance(selectedHosts, selectedGroups, selectedHostGroupIDs);
            // The names are lower-cased so they can match the device keys of the response without
            // regard to case.
            Set<String> selectedHostNameSet = getHostNameFromIDs( (Set) accessMap.get(HOSTID_LABEL), true );
            LOGGER.log( Level.FINE, " in updateIntegratedGroupGraphData() : selectedHostNameSet : "+selectedHostNameSet );
            Iterator<?> integratedRows = policyDetailsDO.getRows( "InternalProductReportDetails", new Criteria( Column.getColumn("InternalProductReportDetails", "ISENABLED"), 1, 0 ) );
            while( integratedRows.hasNext() ) {
                Row integratedRow = (Row) integratedRows.next();
                String productIDString = String.valueOf( integratedRow.get("PRODUCT_ID") );
                // The product check makes REST calls. The map caches its result per product ID
                // within this call, so several reports from one product trigger only one check.
                boolean showIntegratedReportCheck = showIntegratedProductReportsMap.get(Long.valueOf(productIDString)) == null ? showIntegratedProductReports( Long.valueOf(productIDString), showIntegratedProductReportsMap ) : showIntegratedProductReportsMap.get(Long.valueOf(productIDString)).booleanValue();
                if(showIntegratedReportCheck) {
                    String reportName =  String.valueOf( integratedRow.get("REPORT_NAME") );
                    Long reportID =  Long.valueOf( String.valueOf( integratedRow.get("REPORT_ID") ) );
                    // The dates are parsed again for every report and sent as whole seconds. For
                    // example, 12345 ms becomes 12.
                    Date startDate = DateFormatUtil.getCalendarDate( String.valueOf( reportCtxt.get(START_DATE_LABEL) ) );
                    long from = startDate.getTime();
                    Date endDate = DateFormatUtil.getCalendarDate( String.valueOf( reportCtxt.get(END_DATE_LABEL) ) );
                    long to = endDate.getTime();
                    // The aggregation column defaults to SOURCE and is replaced only when the
                    // first aggregate-field link leads to a field row.
                    String aggColumnName = SOURCE_LABEL;
                    Iterator<?> integratedAggFieldRows = policyDetailsDO.getRows( "InternalReportsToAggregateFields", new Criteria( Column.getColumn("InternalProductReportDetails", "REPORT_ID"), reportID, 0 ) );
                    if( integratedAggFieldRows.hasNext() ) {
                        Row integratedAggFieldRow = (Row) integratedAggFieldRows.next();
                        Iterator<?> integratedFieldRows = policyDetailsDO.getRows( "InternalProductFields", new Criteria( Column.getColumn("InternalProductFields", "FIELD_ID"), integratedAggFieldRow.get("FIELD_ID"), 0 ) );
                        if( integratedFieldRows.hasNext() ) {
                            Row integratedFieldRow = (Row) integratedFieldRows.next();
                            aggColumnName = String.valueOf( integratedFieldRow.get("FIELD_NAME") );
                        }
                    }
                    RestAPI restAPI = new RestAPI();
                    Properties restAPIRequestParams = new Properties();
                    restAPIRequestParams.put( REPORT_NAME_LABEL, reportName );
                    restAPIRequestParams.put( START_DATE_LABEL_FOR_REQUEST, from/1000 );
                    restAPIRequestParams.put( END_DATE_LABEL_FOR_REQUEST, to/1000 );
                    restAPIRequestParams.put( PRODUCT_ID_LABEL, productIDString );
                    restAPIRequestParams.put( IS_AGGREGATE_LABEL, TRUE_LABEL );
                    restAPIRequestParams.put( AGGREGATE_COLUMN_NAME_LABEL, aggColumnName );
                    Criteria integratedProductCriteria = new Criteria( Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productIDString, 0 );
                    Criteria currentProductCriteria = new Criteria( Column.getColumn("ADSProductDetails", "PRODUCT_ID"), CommonUtil.getProductId(), 0 );
                    // One query loads both product rows. The integrated product's SEQUENCE_ID
                    // becomes the destination and the current product's becomes the source; if
                    // either row is missing, getRow returns null and the exception handler ends
                    // the loop.
                    DataObject productDetailsDO = CommonUtil.getPersistence().get("ADSProductDetails", integratedProductCriteria.or(currentProductCriteria));
                    String integratedSeqID = String.valueOf(productDetailsDO.getRow("ADSProductDetails", integratedProductCriteria).get("SEQUENCE_ID"));
                    String currentSeqID = String.valueOf(productDetailsDO.getRow("ADSProductDetails", currentProductCriteria).get("SEQUENCE_ID"));
                    restAPIRequestParams.put("DESTINATION_SEQUENCE_NUMBER", integratedSeqID);
                    restAPIRequestParams.put("SEQUENCE_ID", currentSeqID);
                    restAPIRequestParams.put("PUBLISH_TOALL", FALSE_LABEL);
                    LOGGER.log( Level.FINE, "in updateIntegratedGroupGraphData() : restAPIRequestParams : "+restAPIRequestParams );
                    // The request is sent to the parent application's product ID, with the
                    // integrated product named inside the parameters.
                    restAPI.execute(CommonUtil.getProductId(CommonUtil.getParentAppName()), GET_INTEGRATED_REPORT_DATA_LABEL, restAPIRequestParams);
                    String responseText = restAPI.getResponseText();
                    LOGGER.log( Level.FINE, "in updateIntegratedGroupGraphData() : responseText : "+responseText );
                    // The response is a JSON object from device name to count. For example,
                    // {"HostA":5,"hostb":3} with selected hosts {"hosta"} gives a total of 5.
                    JSONObject responseJSON = new JSONObject(responseText.trim());
                    Long reportTotal = 0L;
                    Iterator<?> responseKey = responseJSON.keys();
                    while(responseKey.hasNext()) {
                        String device = String.valueOf(responseKey.next());
                        if(selectedHostNameSet.contains(device.toLowerCase())) {
                            reportTotal += Long.valueOf(String.valueOf(responseJSON.get(device)));
                        }
                    }
                    // The report is traced back through its first category to that category's
                    // first RBB, and that RBB's name labels the row.
                    Iterator<?> categoryRows = policyDetailsDO.getRows( "AuditPolicyCategory", new Criteria( Column.getColumn("AuditPolicyCategoryToProduct", "PRODUCT_REPORT_ID"), reportID, 0 ) );
                    if( categoryRows.hasNext() ) {
                        Row categoryRow = (Row) categoryRows.next();
                        Iterator<?> rbbRows = policyDetailsDO.getRows( "AuditPolicyRBBs", new Criteria( Column.getColumn("AuditPolicyRBBsToCategory", "CATEGORYID"), categoryRow.get("CATEGORY_ID"), 0 ) );
                        if(rbbRows.hasNext()) {
                            Row rbbRow = (Row) rbbRows.next();
                            List singleRow = new ArrayList();
                            singleRow.add( String.valueOf( rbbRow.get("RBB_NAME")) );
                            singleRow.add( reportTotal );
                            tableData.add(singleRow);
                        }
                    }
                }
            }
        } catch(Exception exception) {
            LOGGER.log( Level.SEVERE, "Exception occurred while getting total", exception );
        }
        LOGGER.log( Level.FINE, "in updateIntegratedGroupGraphData() : tableData : "+tableData );
    }

    /**
     * Like the group variant, this gets a filtered total for each enabled integrated report. It
     * then follows the report's first category and RBB to the owning group and adds the total into
     * the row that has that group name. For example, an existing ["Logon",10] plus a report total
     * of 4 becomes ["Logon",14]; a group with no row gets a new one. A null tableData returns
     * before any query or request.
     */
    private static void updateIntegratedOverviewGraphData(DataObject policyDetailsDO, Map reportCtxt, List tableData) {
        LOGGER.log( Level.FINE, "in updateIntegratedOverviewGraphData() : initally tableData : "+tableData );
        if(tableData == null) {
            return;
        }   
        try {
            HashMap<Long, Boolean> showIntegratedProductReportsMap = new HashMap<>();
            if(policyDetailsDO == null) {
                String[] selectedCompGroupsArray = reportCtxt.get(SELECTED_COMP_GROUPS_LABEL) == null ? null : String.valueOf(reportCtxt.get(SELECTED_COMP_GROUPS_LABEL)).split("','");
                String[] selectedCompRbbsArray = reportCtxt.get(SELECTED_COMP_RBBS_LABEL) == null ? null : String.valueOf(reportCtxt.get(SELECTED_COMP_RBBS_LABEL)).split("','");
                String[] selectedCompEventsArray = reportCtxt.get(SELECTED_COMP_EVENTS_LABEL) == null ? null : String.valueOf(reportCtxt.get(SELECTED_COMP_EVENTS_LABEL)).split("','");
                LOGGER.log( Level.FINE, "in updateIntegratedOverviewGraphData() : selectedCompGroups : "+String.valueOf(reportCtxt.get(SELECTED_COMP_GROUPS_LABEL))+" : selectedCompRbbs : "+String.valueOf(reportCtxt.get(SELECTED_COMP_RBBS_LABEL))+" : selectedCompEvents : "+String.valueOf(reportCtxt.get(SELECTED_COMP_EVENTS_LABEL)) );
                long policyID = Long.valueOf(String.valueOf( reportCtxt.get(COMTYPE_LABEL) ));
                // Without a supplied DataObject, the context selections narrow the policy join
                // exactly as the group variant does.
                policyDetailsDO = getPolicyDetailsDO(policyID, selectedCompGroupsArray, selectedCompRbbsArray, selectedCompEventsArray);
            }
            LOGGER.log( Level.FINE, "in updateIntegratedOverviewGraphData() : policyDetailsDO : "+policyDetailsDO );
            String selectedHosts = reportCtxt.containsKey(SELECTED_HOSTS_LABEL) ? String.valueOf( reportCtxt.get(SELECTED_HOSTS_LABEL) ) : null;
            String selectedGroups = reportCtxt.containsKey(SELECTED_GROUPS_LABEL) ? String.valueOf( reportCtxt.get(SELECTED_GROUPS_LABEL) ) : null;
            String selectedHostGroupIDs = reportCtxt.containsKey(SELECTED_HOST_GROUP_IDS_LABEL) ? String.valueOf( reportCtxt.get(SELECTED_HOST_GROUP_IDS_LABEL) ) : null;
            if(selectedHosts == null && selectedGroups == null) {
                selectedHosts = reportCtxt.containsKey(HOSTID_LABEL) ? String.valueOf( reportCtxt.get(HOSTID_LABEL) ) : null;
            }
            // Builds the same host filter as the group variant: selected hosts or groups, falling
            // back to HOSTID when neither is given.
            Map<String, Collection<?>> accessMap = getAccessMapForCompliance(selectedHosts, selectedGroups, selectedHostGroupIDs);
            Set<String> selectedHostNameSet = getHostNameFromIDs( (Set) accessMap.get(HOSTID_LABEL), true );
            LOGGER.log( Level.FINE, "in updateIntegratedOverviewGraphData() : selectedHostNameSet : "+selectedHostNameSet );
            Iterator<?> integratedRows = policyDetailsDO.getRows( "InternalProductReportDetails", new Criteria( Column.getColumn("InternalProductReportDetails", "ISENABLED"), 1, 0 ) );
            while( integratedRows.hasNext() ) {
                Row integratedRow = (Row) integratedRows.next();
                String productIDString = String.valueOf( integratedRow.get("PRODUCT_ID") );
                // Each product ID is checked at most once per call; later reports from the same
                // product reuse the cached answer.
                boolean showIntegratedReportCheck = showIntegratedProductReportsMap.get(Long.valueOf(productIDString)) == null ? showIntegratedProductReports( Long.valueOf(productIDString), showIntegratedProductReportsMap ) : showIntegratedProductReportsMap.get(Long.valueOf(productIDString)).booleanValue();
                if(showIntegratedReportCheck) {
                    String reportName =  String.valueOf( integratedRow.get("REPORT_NAME") );
                    Long reportID =  Long.valueOf( String.valueOf( integratedRow.get("REPORT_ID") ) );
                    Date startDate = DateFormatUtil.getCalendarDate( String.valueOf( reportCtxt.get(START_DATE_LABEL) ) );
                    long from = startDate.getTime();
                    Date endDate = DateFormatUtil.getCalendarDate( String.valueOf( reportCtxt.get(END_DATE_LABEL) ) );
                    long to = endDate.getTime();
                    String aggColumnName = SOURCE_LABEL;
                    // The aggregation field lookup matches the group variant, defaulting to SOURCE
                    // when no linked field is found.
                    Iterator<?> integratedAggFieldRows = policyDetailsDO.getRows( "InternalReportsToAggregateFields", new Criteria( Column.getColumn("InternalProductReportDetails", "REPORT_ID"), reportID, 0 ) );
                    if( integratedAggFieldRows.hasNext() ) {
                        Row integratedAggFieldRow = (Row) integratedAggFieldRows.next();
                        Iterator<?> integratedFieldRows = policyDetailsDO.getRows( "InternalProductFields", new Criteria( Column.getColumn("InternalProductFields", "FIELD_ID"), integratedAggFieldRow.get("FIELD_ID"), 0 ) );
                        if( integratedFieldRows.hasNext() ) {
                            Row integratedFieldRow = (Row) integratedFieldRows.next();
                            aggColumnName = String.valueOf( integratedFieldRow.get("FIELD_NAME") );
                        }
                    }
                    RestAPI restAPI = new RestAPI();
                    Properties restAPIRequestParams = new Properties();
                    restAPIRequestParams.put( REPORT_NAME_LABEL, reportName );
                    restAPIRequestParams.put( START_DATE_LABEL_FOR_REQUEST, from/1000 );
                    restAPIRequestParams.put( END_DATE_LABEL_FOR_REQUEST, to/1000 );
                    restAPIRequestParams.put( PRODUCT_ID_LABEL, productIDString );
                    restAPIRequestParams.put( IS_AGGREGATE_LABEL, TRUE_LABEL );
                    restAPIRequestParams.put( AGGREGATE_COLUMN_NAME_LABEL, aggColumnName );
                    Criteria integratedProductCriteria = new Criteria( Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productIDString, 0 );
                    Criteria currentProductCriteria = new Criteria( Column.getColumn("ADSProductDetails", "PRODUCT_ID"), CommonUtil.getProductId(), 0 );
                    DataObject productDetailsDO = CommonUtil.getPersistence().get("ADSProductDetails", integratedProductCriteria.or(currentProductCriteria));
                    String integratedSeqID = String.valueOf(productDetailsDO.getRow("ADSProductDetails", integratedProductCriteria).get("SEQUENCE_ID"));
                    String currentSeqID = String.valueOf(productDetailsDO.getRow("ADSProductDetails", currentProductCriteria).get("SEQUENCE_ID"));
                    restAPIRequestParams.put("DESTINATION_SEQUENCE_NUMBER", integratedSeqID);
                    restAPIRequestParams.put("SEQUENCE_ID", currentSeqID);
                    restAPIRequestParams.put("PUBLISH_TOALL", FALSE_LABEL);
                    LOGGER.log( Level.FINE, "in updateIntegratedOverviewGraphData() : restAPIRequestParams : "+restAPIRequestParams );
                    // The parent application receives the request, with the destination and source
                    // sequence IDs identifying the two products.
                    restAPI.execute(CommonUtil.getProductId(CommonUtil.getParentAppName()), GET_INTEGRATED_REPORT_DATA_LABEL, restAPIRequestParams);
                    String responseText = restAPI.getResponseText();
                    LOGGER.log( Level.FINE, "in updateIntegratedOverviewGraphData() : responseText : "+responseText );
                    JSONObject responseJSON = new JSONObject(responseText);
                    Long reportTotal = 0L;
                    // Only devices whose lower-cased name is among the selected host names add to
                    // the report total.
                    Iterator<?> responseKey = responseJSON.keys();
                    while(responseKey.hasNext()) {
                        String device = String.valueOf(responseKey.next());
                        if(selectedHostNameSet.contains(device.toLowerCase())) {
                            reportTotal += Long.valueOf(String.valueOf(responseJSON.get(device)));
                        }
                    }
                    Iterator<?> categoryRows = policyDetailsDO.getRows( "AuditPolicyCategory", new Criteria( Column.getColumn("AuditPolicyCategoryToProduct", "PRODUCT_REPORT_ID"), reportID, 0 ) );
                    if( categoryRows.hasNext() ) {
                        Row categoryRow = (Row) categoryRows.next();
                        Iterator<?> rbbRows = policyDetailsDO.getRows( "AuditPolicyRBBs", new Criteria( Column.getColumn("AuditPolicyRBBsToCategory", "CATEGORYID"), categoryRow.get("CATEGORY_ID"), 0 ) );
                        if(rbbRows.hasNext()) {
                            Row rbbRow = (Row) rbbRows.next();
                            // Only the first group linked to the RBB receives the total.
                            Iterator<?> groupRows = policyDetailsDO.getRows( "AuditPolicyGroups", new Criteria( Column.getColumn("AuditPolicyGroupsToRBB", "RBBID"), rbbRow.get("RBB_ID"), 0 ) );
                            if(groupRows.hasNext()) {
                                Row groupRow = (Row) groupRows.next();
                                String groupName = String.valueOf( groupRow.get("GROUP_NAME") );
                                boolean addToList = true;
                                // The group name is matched exactly against the first column. Rows
                                // with fewer than two entries are skipped so that index 1 exists.
                                for(int i=0; i<tableData.size(); i++) {
                                    List singleRow = (List) tableData.get(i);
                                    if( singleRow.size() > 1 && groupName.equals(singleRow.get(0)) ) {
                                        Long existingTotal = Long.valueOf(String.valueOf(singleRow.get(1)));
                                        // Whatever type the existing count has, it is read through
                                        // its string form, and the sum is stored back as a Long.
                                        singleRow.set( 1, (existingTotal + reportTotal) );
                                        addToList = false;
                                        break;
                                    }
                                }
                                if(addToList) {
                                    List singleRow = new ArrayList();
                                    singleRow.add( groupName );
                                    singleRow.add( reportTotal );
                                    tableData.add(singleRow);
                                }
                            }
                        }
                    }
                }
            }
        } catch(Exception exception) {
            LOGGER.log( Level.SEVERE, "Exception occurred while getting total", exception );
        }
        LOGGER.log( Level.FINE, "in updateIntegratedOverviewGraphData() : tableData : "+tableData );
    }

    /**
     * Builds the table for one integrated compliance RBB from the first enabled integrated report
     * linked to it. In detail mode (the RBB name contains "_Details_"), raw rows are fetched for
     * one host using the report's view fields as columns. In summary mode, per-device counts are
     * fetched and recorded in mapForDetail. Nothing is fetched when the product fails
     * showIntegratedProductReports. headerCount is set from columnNames at the end in every case,
     * including after an exception.
     */
    private void getIntegratedComplianceTableData(Map reportCtxt) {
        try {
            HashMap<Long, Boolean> showIntegratedProductReportsMap = new HashMap<>();
            String[] selectedCompGroupsArray = reportCtxt.get(SELECTED_COMP_GROUPS_LABEL) == null ? null : String.valueOf(reportCtxt.get(SELECTED_COMP_GROUPS_LABEL)).split("','");
            String[] selectedCompEventsArray = reportCtxt.get(SELECTED_COMP_EVENTS_LABEL) == null ? null : String.valueOf(reportCtxt.get(SELECTED_COMP_EVENTS_LABEL)).split("','");
            LOGGER.log( Level.FINE, "in getIntegratedComplianceTableData() : selectedCompGroups : "+String.valueOf(reportCtxt.get(SELECTED_COMP_GROUPS_LABEL))+" : rbbname selected : "+rbbname+" : selectedCompEvents : "+String.valueOf(reportCtxt.get(SELECTED_COMP_EVENTS_LABEL)) );
            long policyID = Long.valueOf(String.valueOf( reportCtxt.get(COMTYPE_LABEL) ));
            // The policy lookup must use the RBB name without the detail suffix, because the
            // policy tables store only the base name.
            String rbbNameForDO = rbbname.split(DETAILS_LABEL_FOR_RBBNAME)[0];
            DataObject policyDetailsDO = getPolicyDetailsDO(policyID, selectedCompGroupsArray, new String[] { rbbNameForDO }, selectedCompEventsArray);
            SortColumn viewOrderSort = new SortColumn("InternalReportsToViewFields", "VIEW_ORDER", false);
            policyDetailsDO.sortRows("InternalReportsToViewFields", new SortColumn[] { viewOrderSort });
            LOGGER.log( Level.FINE, "in getIntegratedComplianceTableData() : policyDetailsDO : "+policyDetailsDO );
            Iterator<?> integratedRows = policyDetailsDO.getRows( "InternalProductReportDetails", new Criteria( Column.getColumn("InternalProductReportDetails", "ISENABLED"), 1, 0 ) );
            // Only the first matching report is used, unlike the graph helpers, which loop over
            // every report.
            if( integratedRows.hasNext() ) {
                Row integratedRow = (Row) integratedRows.next();
                String productIDString = String.valueOf( integratedRow.get("PRODUCT_ID") );
                boolean showIntegratedReportCheck = showIntegratedProductReportsMap.get(Long.valueOf(productIDString)) == null ? showIntegratedProductReports( Long.valueOf(productIDString), showIntegratedProductReportsMap ) : showIntegratedProductReportsMap.get(Long.valueOf(productIDString)).booleanValue();
                LOGGER.log( Level.FINE, "in getIntegratedComplianceTableData() : showIntegratedProductReportsMap : "+showIntegratedProductReportsMap );
                if(showIntegratedReportCheck) {
                    String reportName =  String.valueOf( integratedRow.get("REPORT_NAME") );
                    Long reportID =  Long.valueOf( String.valueOf( integratedRow.get("REPORT_ID") ) );
                    Date startDate = DateFormatUtil.getCalendarDate( String.valueOf( reportCtxt.get(START_DATE_LABEL) ) );
                    long from = startDate.getTime();
                    Date endDate = DateFormatUtil.getCalendarDate( String.valueOf( reportCtxt.get(END_DATE_LABEL) ) );
                    long to = endDate.getTime();
                    RestAPI restAPI = new RestAPI();
                    Properties restAPIRequestParams = new Properties();
                    restAPIRequestParams.put( REPORT_NAME_LABEL, reportName );
                    restAPIRequestParams.put( START_DATE_LABEL_FOR_REQUEST, from/1000 );
                    restAPIRequestParams.put( END_DATE_LABEL_FOR_REQUEST, to/1000 );
                    restAPIRequestParams.put( PRODUCT_ID_LABEL, productIDString );
                    Criteria integratedProductCriteria = new Criteria( Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productIDString, 0 );
                    Criteria currentProductCriteria = new Criteria( Column.getColumn("ADSProductDetails", "PRODUCT_ID"), CommonUtil.getProductId(), 0 );
                    DataObject productDetailsDO = CommonUtil.getPersistence().get("ADSProductDetails", integratedProductCriteria.or(currentProductCriteria));
                    String integratedSeqID = String.valueOf(productDetailsDO.getRow("ADSProductDetails", integratedProductCriteria).get("SEQUENCE_ID"));
                    String currentSeqID = String.valueOf(productDetailsDO.getRow("ADSProductDetails", currentProductCriteria).get("SEQUENCE_ID"));
                    restAPIRequestParams.put("DESTINATION_SEQUENCE_NUMBER", integratedSeqID);
                    restAPIRequestParams.put("SEQUENCE_ID", currentSeqID);
                    restAPIRequestParams.put("PUBLISH_TOALL", FALSE_LABEL);
                    if(rbbname.contains(DETAILS_LABEL_FOR_RBBNAME)) {
                        String viewFields = null;
                        Iterator<?> integratedViewFieldRows = policyDetailsDO.getRows( "InternalReportsToViewFields", new Criteria( Column.getColumn("InternalProductReportDetails", "REPORT_ID"), reportID, 0 ) );
                        while( integratedViewFieldRows.hasNext() ) {
                            Row integratedViewFieldRow = (Row) integratedViewFieldRows.next();
                            Iterator<?> integratedFieldRows = policyDetailsDO.getRows( "InternalProductFields", new Criteria( Column.getColumn("InternalProductFields", "FIELD_ID"), integratedViewFieldRow.get("FIELD_ID"), 0 ) );
                            if( integratedFieldRows.hasNext() ) {
                                Row integratedFieldRow = (Row) integratedFieldRows.next();
                                String field = String.valueOf( integratedFieldRow.get("FIELD_NAME") );
                                // Each field is placed in front of the earlier ones. For example,
                                // iterating A, B, C gives "C, B, A", which is both the header
                                // order and the viewFields request value.
                                if(viewFields == null) {
                                    viewFields = field;
                                } else {
                                    viewFields = field + ", " + viewFields;
                                }
                            }
                        }
                        String[] viewFieldsArray = viewFields.split(", ");
                        for(int i=0; i<viewFieldsArray.length; i++) {
                            columnNames.add( viewFieldsArray[i] );
                        }
                        LOGGER.log( Level.FINE, "in getIntegratedComplianceTableData() : columnNames initially : "+columnNames );
                        // The count is taken before the headers get their prefix, because the
                        // response rows are keyed by the raw field names.
                        int numberOfColumns = columnNames.size();
                        // Rows are requested only when HOST_NAME is in the context; without it the
                        // export has headers but no rows.
                        if(reportCtxt.get(HOST_NAME_LABEL) != null && viewFields != null) {
                            String hostName = String.valueOf( reportCtxt.get(HOST_NAME_LABEL) );
                            JSONObject requestCriteria = new JSONObject();
                            // The criteria always filter on SOURCE equal to the host. Pairs from
                            // critCols and values are added by position; for example, "A|B" with
                            // "x|y" adds A=x and B=y. A pair without a value fails alone and is
                            // logged.
                            requestCriteria.put(SOURCE_LABEL, hostName);
                            if(reportCtxt.containsKey(CRIT_COLS_LABEL) && reportCtxt.containsKey(VALUES_LABEL)) {
                                String[] criteriaColumns = String.valueOf( reportCtxt.get(CRIT_COLS_LABEL)).split("\\|");
                                String[] criteriavalues = String.valueOf( reportCtxt.get(VALUES_LABEL)).split("\\|");
                                int numberOfCriterias = criteriaColumns.length;
                                for(int i=0; i<numberOfCriterias; i++) {
                                    try {
                                        requestCriteria.put(criteriaColumns[i],criteriavalues[i]);
                                    }catch(Exception exception) {
                                        LOGGER.log( Level.WARNING, "Exception while setting critCols : ", exception );
                                    }
                                }
                            }
                            restAPIRequestParams.put(REQUEST_CRITERIA_LABEL, String.valueOf(requestCriteria));
                            restAPIRequestParams.put(VIEW_FIELDS_LABEL, viewFields);
                            LOGGER.log( Level.FINE, "in getIntegratedComplianceTableData() : restAPIRequestParams : "+restAPIRequestParams );
                            restAPI.execute(CommonUtil.getProductId(CommonUtil.getParentAppName()), GET_INTEGRATED_REPORT_DATA_LABEL, restAPIRequestParams);
                            String responseText = restAPI.getResponseText();
                            LOGGER.log( Level.FINE, "in getIntegratedComplianceTableData() : responseText : "+responseText );
                            JSONObject responseJSON = new JSONObject(responseText.trim());
                            // Every response key except ROW_COUNT (in any case) holds an array of
                            // row objects, and the rows of all such keys are appended.
                            Iterator<?> responseKeys = responseJSON.keys();
                            while(responseKeys.hasNext()) {
                                String key = String.valueOf( responseKeys.next() );
                                if(!ROW_COUNT_LABEL.equalsIgnoreCase(key)) {
                                    JSONArray rows = (JSONArray) responseJSON.get(key);
                                    for( int rowCount =0; rowCount < rows.length(); rowCount++ ) {
                                        JSONObject row = (JSONObject) rows.get(rowCount);
                                        List singleRow = new ArrayList();
                                        // Cells are read in header order. The first missing column
                                        // stops the row, and only complete rows are kept.
                                        for( int columnCount=0; columnCount < numberOfColumns; columnCount++ ) {
                                            String currentColumnName = String.valueOf( columnNames.get(columnCount) );
                                            if(row.has(currentColumnName)) {
                                                String columnValue = String.valueOf( row.get(currentColumnName) );
                                                if( TIME_GENERATED_LABEL.equalsIgnoreCase(currentColumnName) ) {
                                                    // TIME_GENERATED arrives in epoch seconds and is
                                                    // multiplied by 1000 before formatting. For example,
                                                    // 1234 becomes 1234000 ms.
                                                    columnValue = DateFormatUtil.getCalendarDateString( new Date( (Long.valueOf(columnValue) )*1000 ) );
                                                }
                                                singleRow.add(columnValue);
                                            } else {
                                                break;
                                            }
                                        }
                                        if( singleRow.size() == numberOfColumns ) {
                                            tableData.add(singleRow);
                                        }
                                    }
                                }
                            }
                        }
                        // The prefix is applied only after the rows are read, since row lookup
                        // needs the unprefixed names.
                        for( int i=0; i<numberOfColumns; i++ ) {
                            columnNames.set( i, (COMPLIANCE_PREFIX_FOR_I18N_LABEL+columnNames.get(i)) );
                        }
                    } else {
                        // Summary mode asks for counts aggregated on the report's first linked
                        // aggregate field, or SOURCE when there is none.
                        String aggColumnName = SOURCE_LABEL;
                        Iterator<?> integratedAggFieldRows = policyDetailsDO.getRows( "InternalReportsToAggregateFields", new Criteria( Column.getColumn("InternalProductReportDetails", "REPORT_ID"), reportID, 0 ) );
                        if( integratedAggFieldRows.hasNext() ) {
                            Row integratedAggFieldRow = (Row) integratedAggFieldRows.next();
                            Iterator<?> integratedFieldRows = policyDetailsDO.getRows( "InternalProductFields", new Criteria( Column.getColumn("InternalProductFields", "FIELD_ID"), integratedAggFieldRow.get("FIELD_ID"), 0 ) );
                            if( integratedFieldRows.hasNext() ) {
                                Row integratedFieldRow = (Row) integratedFieldRows.next();
                                aggColumnName = String.valueOf( integratedFieldRow.get("FIELD_NAME") );
                            }
                        }
                        restAPIRequestParams.put( IS_AGGREGATE_LABEL, TRUE_LABEL );
                        restAPIRequestParams.put( AGGREGATE_COLUMN_NAME_LABEL, aggColumnName );
                        LOGGER.log( Level.FINE, "in getIntegratedComplianceTableData() : restAPIRequestParams : "+restAPIRequestParams );
                        restAPI.execute(CommonUtil.getProductId(CommonUtil.getParentAppName()), GET_INTEGRATED_REPORT_DATA_LABEL, restAPIRequestParams);
                        String responseText = restAPI.getResponseText();
                        LOGGER.log( Level.FINE, "in getIntegratedComplianceTableData() : responseText : "+responseText );
                        JSONObject responseJSON = new JSONObject(responseText.trim());
                        // The response is filtered by the same selected-host rules as the graph
                        // helpers, with HOSTID as the fallback.
                        String selectedHosts = reportCtxt.containsKey(SELECTED_HOSTS_LABEL) ? String.valueOf( reportCtxt.get(SELECTED_HOSTS_LABEL) ) : null;
                        String selectedGroups = reportCtxt.containsKey(SELECTED_GROUPS_LABEL) ? String.valueOf( reportCtxt.get(SELECTED_GROUPS_LABEL) ) : null;
                        String selectedHostGroupIDs = reportCtxt.containsKey(SELECTED_HOST_GROUP_IDS_LABEL) ? String.valueOf( reportCtxt.get(SELECTED_HOST_GROUP_IDS_LABEL) ) : null;
                        if(selectedHosts == null && selectedGroups == null) {
                            selectedHosts = reportCtxt.containsKey(HOSTID_LABEL) ? String.valueOf( reportCtxt.get(HOSTID_LABEL) ) : null;
                        }
                        Map<String, Collection<?>> accessMap = getAccessMapForCompliance(selectedHosts, selectedGroups, selectedHostGroupIDs);
                        Set<String> selectedHostNameSet = getHostNameFromIDs( (Set) accessMap.get(HOSTID_LABEL), true );
                        LOGGER.log( Level.FINE, "in getIntegratedComplianceTableData() : selectedHostNameSet : "+selectedHostNameSet );
                        ArrayList<ArrayList> detailMapForRbb = new ArrayList<>();
                        Iterator<?> responseKey = responseJSON.keys();
                        while(responseKey.hasNext()) {
                            String device = String.valueOf(responseKey.next());
                            // Each selected device adds a [device, count] row. It also adds a
                            // detail entry whose OS type is always "Windows", since the response
                            // gives only names and counts.
                            if(selectedHostNameSet.contains(device.toLowerCase())) {
                                List singleRow = new ArrayList();
                                singleRow.add(device);
                                singleRow.add(Long.valueOf(String.valueOf(responseJSON.get(device))));
                                tableData.add(singleRow);
                                ArrayList<String> detailEntry = new ArrayList<>();
                                detailEntry.add(device);
                                detailEntry.add(DEFAULT_OS_TYPE);
                                detailMapForRbb.add(detailEntry);
                            }
                        }
                        // Adds this RBB's detail entries to any mapForDetail already in the
                        // context, so entries stored for other RBBs in the same export are kept.
                        HashMap<String, ArrayList<ArrayList>> mapForDetail = new HashMap<String, ArrayList<ArrayList>>();
                        if(reportCtxt.containsKey(MAP_FOR_DETAIL_LABEL)) {
                            mapForDetail = (HashMap<String, ArrayList<ArrayList>>) reportCtxt.get(MAP_FOR_DETAIL_LABEL);
                        }
                        mapForDetail.put(rbbname, detailMapForRbb);
                        reportCtxt.put(MAP_FOR_DETAIL_LABEL, mapForDetail);
                        LOGGER.log( Level.FINE, "in getIntegratedComplianceTableData() : this.mapForDetail : "+mapForDetail );
                        columnNames.add(HOST_NAME_LABEL);
                        columnNames.add(COUNT_LABEL);
                    }
                    // Status and entry count are updated only after a fetch has been attempted,
                    // which happens when the product passed its check.
                    reportStatusUpdater.setStatus(2);
                    updateTotalEntries(this.tableData.size());
                } else if (!rbbname.contains(DETAILS_LABEL_FOR_RBBNAME)) {
                    columnNames.add(HOST_NAME_LABEL);
                    columnNames.add(COUNT_LABEL);
                }
            }
        } catch(Exception exception) {
            LOGGER.log( Level.SEVERE, "Exception occurred while getting summary ", exception );
        }
        this.headerCount = columnNames.size();
        LOGGER.log( Level.FINE, "in getIntegratedComplianceTableData() : tableData : "+tableData );
        return;
    }

    /**
     * isChart is inherited. Charts have exactly two headers, while tables set headerCount from
     * their column list.
     */
    private void getComplianceData(Map reportCtxt) {
        if(isChart) {
            headerCount = 2;
            getComplianceChartData(reportCtxt);
        } else {
            getComplianceTableData(reportCtxt);
        }
    }

    /**
     * Chooses the chart builder from the Rbb_Name context value, not from rbbname. Report overview
     * gives per-category or per-RBB rows, group overview gives per-RBB rows, and any other name,
     * including a missing one, gives per-group rows. Every builder also merges integrated product
     * totals. The entry total is set to 0 for charts.
     */
    private void getComplianceChartData(Map reportCtxt) {
        String Rbb_Name = reportCtxt.get(RBB_NAME_LABEL) != null ? String.valueOf(reportCtxt.get(RBB_NAME_LABEL)) : null;
        List finalList = new ArrayList();
        if(COMPLIANCE_OVERVIEW_REPORT_LABEL.equalsIgnoreCase(Rbb_Name) ) {
            finalList = getReportGraphData(reportCtxt);
        } else if(COMPLIANCE_OVERVIEW_GROUP_LABEL.equalsIgnoreCase(Rbb_Name) ) {
            finalList = getGroupGraphData(reportCtxt);
        } else {
            finalList = getOverviewGraphData(reportCtxt);
        }
        this.tableData = finalList;
        this.columnNames.add(xColumn);
        this.columnNames.add(yColumn);
        updateTotalEntries(0L);
        LOGGER.log( Level.FINE, "in getComplianceChartData() : tableData : "+tableData+" : columnNames : "+columnNames );
    }

    /**
     * Builds the host table for one native compliance RBB. The first group row linked to the RBB
     * names the event passed to ESDataRetriever. The result is reshaped by formatComplianceResult,
     * and each host or user aggregation becomes a row of name, total and, when the RBB has two or
     * more categories, one count per category. Detail entries of name and OS type are stored under
     * rbbname in mapForDetail. Any exception is logged, and tableData is then left as the
     * superclass set it.
     */
    private void getComplianceTableData(Map reportCtxt) {
        List finalList = new ArrayList();
        JSONObject formattedResult = null;
        String[] selectedCompGroupsArray = reportCtxt.get(SELECTED_COMP_GROUPS_LABEL) == null ? null : String.valueOf(reportCtxt.get(SELECTED_COMP_GROUPS_LABEL)).split("','");
        String[] selectedCompEventsArray = reportCtxt.get(SELECTED_COMP_EVENTS_LABEL) == null ? null : String.valueOf(reportCtxt.get(SELECTED_COMP_EVENTS_LABEL)).split("','");
        long policyID = Long.valueOf(String.valueOf( reportCtxt.get(COMTYPE_LABEL) ));
        try {
            DataObject dataObject = getPolicyDetailsDO( policyID, selectedCompGroupsArray, new String[]{rbbname}, selectedCompEventsArray );
            // The group is taken from the DataObject filtered by this RBB. When no group row
            // matches, getFirstRow yields no row and the resulting exception skips the whole
            // table.
            Row AuditPolicyNamesRow = dataObject.getFirstRow("AuditPolicyGroups");
            String groupName = String.valueOf( AuditPolicyNamesRow.get("GROUP_NAME") );
            JSONObject returnedJSON = getComplianceResult(reportCtxt, groupName, dataObject,CHART_CLICK_LABEL);
            LOGGER.log( Level.FINE, "in getComplianceTableData() : eventName : "+groupName+" : returnedJSON : "+returnedJSON );
            formattedResult = formatComplianceResult( returnedJSON, null, null ); 
            ArrayList<ArrayList> detailMapForRbb = new ArrayList<>();
            if( formattedResult != null ) {
                // Categories are read again without the event filter, so that every category of
                // the RBB gets a column even when only some were selected.
                String categories = getCategoriesForCompliance( getPolicyDetailsDO( policyID, selectedCompGroupsArray, new String[]{rbbname}, null ), groupName );
                String [] allCategories = categories.split(",");

                //Leave out the category columns when there is only one category
                boolean includeCategories = true;
                if( allCategories.length < 2 ) {
                    includeCategories = false;
                }

                // Aggregations without osType are skipped. formatComplianceResult stores osType
                // from a map lookup, and org.json drops a key whose value is null, so hosts with
                // no type record produce no row.
                if(formattedResult.has("subevent")) {
                    JSONArray subEvents = (JSONArray) formattedResult.get("subevent");
                    for (int j = 0; j < subEvents.length(); j++) {
                        JSONObject subEvent = (JSONObject) subEvents.get(j);
                        if (subEvent.has("aggregations")) {
                            JSONArray aggregations = (JSONArray) subEvent.get("aggregations");
                            for (int k = 0; k < aggregations.length(); k++) {
                                JSONObject aggregation = (JSONObject) aggregations.get(k);
                                if (aggregation.has("name") && aggregation.has("total") && aggregation.has("osType")) {
                                    List groupList = new ArrayList();
                                    groupList.add(String.valueOf(aggregation.get("name")));
                                    groupList.add(Long.valueOf(String.valueOf(aggregation.get("total"))));

                                    ArrayList<String> detailEntry = new ArrayList<>();
                                    detailEntry.add(String.valueOf(aggregation.get("name")));
                                    detailEntry.add(String.valueOf(aggregation.get("osType")));
                                    detailMapForRbb.add(detailEntry);
                                    
                                    if(includeCategories) {
                                        // A category missing from the aggregation counts as 0. For
                                        // example, categories "Success,Failure" and {name:h1,
                                        // total:7, Success:5} give ["h1",7,5,0].
                                        for (int l = 0; l < allCategories.length; l++) {
                                            String selectedCompEvent = allCategories[l];
                                            if(aggregation.has(selectedCompEvent)) {
                                                groupList.add(Long.valueOf(String.valueOf(aggregation.get(selectedCompEvent))));
                                            } else {
                                                groupList.add(0L);
                                            }
                                        }
                                    }
                                    finalList.add(groupList);
                                }
                            }
                        }
                    }
                }
                HashMap<String, ArrayList<ArrayList>> mapForDetail = new HashMap<String, ArrayList<ArrayList>>();
                if(reportCtxt.containsKey(MAP_FOR_DETAIL_LABEL)) {
                    mapForDetail = (HashMap<String, ArrayList<ArrayList>>) reportCtxt.get(MAP_FOR_DETAIL_LABEL);
                }
                mapForDetail.put(rbbname, detailMapForRbb);
                reportCtxt.put(MAP_FOR_DETAIL_LABEL, mapForDetail);
                LOGGER.log( Level.FINE, "in getComplianceTableData() : this.mapForDetail : "+mapForDetail );

                this.tableData = finalList;

                String columnname = HOST_NAME_FROM_MAP_LABEL;
                // The individual user action RBB lists users rather than hosts, so its first
                // header changes to USER_NAME.
                if(COMPLIANCE_INDIVIDUAL_USER_ACTION_RBBNAME.equalsIgnoreCase(rbbname)) {
                    columnname = USER_NAME_LABEL;
                }
                columnNames.add(columnname);
                columnNames.add(COUNT_LABEL);
                if(includeCategories) {
                    for (int j = 0; j < allCategories.length; j++) {
                        this.columnNames.add(allCategories[j]);
                    }
                }
                // headerCount is set only when a formatted result exists, matching the number of
                // values in each row.
                this.headerCount = columnNames.size();
                reportStatusUpdater.setStatus(2);
                updateTotalEntriesAdd(this.tableData.size());
            }
        } catch(Exception exception) {
            LOGGER.log( Level.SEVERE, "Exception occurred while getting summary ", exception );
        }
        LOGGER.log( Level.FINE, "in getComplianceTableData() : this.tableData : "+tableData );
        LOGGER.log( Level.FINE, "in getComplianceTableData() : this.columnNames : "+columnNames );
    }

    /**
     * For each selected group, the GraphExport result is flattened into [name, total] rows. An RBB
     * with nested category subevents contributes one row per category; otherwise the RBB itself
     * gives one row. Integrated product totals are then appended per RBB. Without a
     * selectedCompGroups value, the loop throws at once and the method returns an empty list.
     */
    private List getReportGraphData(Map reportCtxt) {
        List finalList = new ArrayList();
        String[] selectedCompGroupsArray = reportCtxt.get(SELECTED_COMP_GROUPS_LABEL) == null ? null : String.valueOf(reportCtxt.get(SELECTED_COMP_GROUPS_LABEL)).split("','");
        String[] selectedCompRbbsArray = reportCtxt.get(SELECTED_COMP_RBBS_LABEL) == null ? null : String.valueOf(reportCtxt.get(SELECTED_COMP_RBBS_LABEL)).split("','");
        String[] selectedCompEventsArray = reportCtxt.get(SELECTED_COMP_EVENTS_LABEL) == null ? null : String.valueOf(reportCtxt.get(SELECTED_COMP_EVENTS_LABEL)).split("','");
        long policyID = Long.valueOf(String.valueOf( reportCtxt.get(COMTYPE_LABEL) ));
        try {
            // A single DataObject narrowed by all three selections serves both the category lookup
            // for every group and the integrated merge.
            DataObject dataObject = getPolicyDetailsDO( policyID, selectedCompGroupsArray, selectedCompRbbsArray, selectedCompEventsArray );
            for(int i = 0; i < selectedCompGroupsArray.length; i++) {
                JSONObject result = getComplianceResult(reportCtxt, selectedCompGroupsArray[i], dataObject,GRAPH_EXPORT_LABEL);
                LOGGER.log( Level.FINE, "in getReportGraphData() : eventName : "+selectedCompGroupsArray[i]+" : result : "+result );
                if(result.has("subevent")) {
                    JSONArray subEvents = (JSONArray) result.get("subevent");
                    for(int j=0;j<subEvents.length();j++) {
                        JSONObject subeEvent = (JSONObject) subEvents.get(j);
                        if(subeEvent.has("subevent")) {
                            JSONArray categoryEvents = (JSONArray) subeEvent.get("subevent");
                            for(int k=0;k<categoryEvents.length();k++) {
                                JSONObject categoryEvent = (JSONObject) categoryEvents.get(k);
                                if(categoryEvent.has("name") && categoryEvent.has("total")){
                                    List groupList = new ArrayList();
                                    groupList.add(String.valueOf(categoryEvent.get("name")));
                                    groupList.add(Long.valueOf(String.valueOf(categoryEvent.get("total"))));
                                    finalList.add(groupList);
                                }
                            }
                        } else if (subeEvent.has("name") && subeEvent.has("total")) {
                            List groupList = new ArrayList();
                            groupList.add(String.valueOf(subeEvent.get("name")));
                            groupList.add(Long.valueOf(String.valueOf(subeEvent.get("total"))));
                            finalList.add(groupList);
                        }
                    }
                }
            }
            // The same DataObject is passed so that the integrated merge does not query the policy
            // tables again.
            updateIntegratedGroupGraphData(dataObject, reportCtxt, finalList);
        } catch(Exception exception) {
            LOGGER.log( Level.SEVERE, "Exception occurred while getting total", exception );
        }
        return finalList;
    }

    /**
     * For each selected group, every RBB subevent gives one [label, total] row. The label is taken
     * from "event" when present, otherwise from "name". Integrated totals are then appended as RBB
     * rows.
     */
    private List getGroupGraphData(Map reportCtxt) {
        List finalList = new ArrayList();
        String[] selectedCompGroupsArray = reportCtxt.get(SELECTED_COMP_GROUPS_LABEL) == null ? null : String.valueOf(reportCtxt.get(SELECTED_COMP_GROUPS_LABEL)).split("','");
        String[] selectedCompRbbsArray = reportCtxt.get(SELECTED_COMP_RBBS_LABEL) == null ? null : String.valueOf(reportCtxt.get(SELECTED_COMP_RBBS_LABEL)).split("','");
        String[] selectedCompEventsArray = reportCtxt.get(SELECTED_COMP_EVENTS_LABEL) == null ? null : String.valueOf(reportCtxt.get(SELECTED_COMP_EVENTS_LABEL)).split("','");
        long policyID = Long.valueOf(String.valueOf( reportCtxt.get(COMTYPE_LABEL) ));
        try {
            DataObject dataObject = getPolicyDetailsDO( policyID, selectedCompGroupsArray, selectedCompRbbsArray, selectedCompEventsArray );
            for(int i = 0; i < selectedCompGroupsArray.length; i++) {
                JSONObject result = getComplianceResult(reportCtxt, selectedCompGroupsArray[i], dataObject,GRAPH_EXPORT_LABEL);
                LOGGER.log( Level.FINE, "in getGroupGraphData() : eventName : "+selectedCompGroupsArray[i]+" : result : "+result );
                if(result.has("subevent")) {
                    JSONArray subEvents = (JSONArray) result.get("subevent");
                    for(int j=0;j<subEvents.length();j++) {
                        JSONObject subeEvent = (JSONObject) subEvents.get(j);
                        if(subeEvent.has("event") && subeEvent.has("total")) {
                            List groupList = new ArrayList();
                            groupList.add(String.valueOf(subeEvent.get("event")));
                            groupList.add(Long.valueOf(String.valueOf(subeEvent.get("total"))));
                            finalList.add(groupList);
                        } else if (subeEvent.has("name") && subeEvent.has("total")) {
                            List groupList = new ArrayList();
                            groupList.add(String.valueOf(subeEvent.get("name")));
                            groupList.add(Long.valueOf(String.valueOf(subeEvent.get("total"))));
                            finalList.add(groupList);
                        }
                    }
                }
            }
            updateIntegratedGroupGraphData(dataObject, reportCtxt, finalList);
        } catch(Exception exception) {
            LOGGER.log( Level.SEVERE, "Exception occurred while getting total", exception );
        }
        return finalList;
    }

    /**
     * Gives one [group, total] row per selected group from the top-level event and total of each
     * GraphExport result. Integrated product totals are then folded into rows with the same group
     * name, or added as new group rows.
     */
    private List getOverviewGraphData(Map reportCtxt) {
        List finalList = new ArrayList();
        String[] selectedCompGroupsArray = reportCtxt.get(SELECTED_COMP_GROUPS_LABEL) == null ? null : String.valueOf(reportCtxt.get(SELECTED_COMP_GROUPS_LABEL)).split("','");
        String[] selectedCompRbbsArray = reportCtxt.get(SELECTED_COMP_RBBS_LABEL) == null ? null : String.valueOf(reportCtxt.get(SELECTED_COMP_RBBS_LABEL)).split("','");
        String[] selectedCompEventsArray = reportCtxt.get(SELECTED_COMP_EVENTS_LABEL) == null ? null : String.valueOf(reportCtxt.get(SELECTED_COMP_EVENTS_LABEL)).split("','");
        long policyID = Long.valueOf(String.valueOf( reportCtxt.get(COMTYPE_LABEL) ));
        try {
            DataObject dataObject = getPolicyDetailsDO( policyID, selectedCompGroupsArray, selectedCompRbbsArray, selectedCompEventsArray );
            for(int i = 0; i < selectedCompGroupsArray.length; i++) {
                JSONObject result = getComplianceResult(reportCtxt, selectedCompGroupsArray[i], dataObject, GRAPH_EXPORT_LABEL);
                LOGGER.log( Level.FINE, "in getOverviewGraphData() : eventName : "+selectedCompGroupsArray[i]+" : result : "+result );
                if(result.has("event") && result.has("total")) {
                    List groupList = new ArrayList();
                    groupList.add(String.valueOf(result.get("event")));
                    groupList.add(Long.valueOf(String.valueOf(result.get("total"))));
                    finalList.add(groupList);
                }
            }
            updateIntegratedOverviewGraphData(dataObject, reportCtxt, finalList);
        }catch(Exception exception) {
            LOGGER.log( Level.SEVERE, "Exception occurred while getting total ", exception );
        }
        return finalList;
    }

    /**
     * Assembles the query parameters for ESDataRetriever.getESData and returns its JSON. The
     * parameters are the result type, the window in epoch milliseconds, the group name as
     * eventName, the group's categories as selectedSubEvents, and an optional additionalQuery that
     * narrows by hour of day and weekday. The host access map is built from the selected hosts and
     * groups, falling back to HOSTID.
     */
    private static JSONObject getComplianceResult(Map reportCtxt, String eventName, DataObject dataObject, String type) {
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        String selectedHosts = reportCtxt.containsKey(SELECTED_HOSTS_LABEL) ? String.valueOf( reportCtxt.get(SELECTED_HOSTS_LABEL) ) : null;
        String selectedGroups = reportCtxt.containsKey(SELECTED_GROUPS_LABEL) ? String.valueOf( reportCtxt.get(SELECTED_GROUPS_LABEL) ) : null;
        String selectedHostGroupIDs = reportCtxt.containsKey(SELECTED_HOST_GROUP_IDS_LABEL) ? String.valueOf( reportCtxt.get(SELECTED_HOST_GROUP_IDS_LABEL) ) : null;
        if(selectedHosts == null && selectedGroups == null) {
            selectedHosts = reportCtxt.containsKey(HOSTID_LABEL) ? String.valueOf( reportCtxt.get(HOSTID_LABEL) ) : null;
        }
        Map<String, Collection<?>> accessMap = getAccessMapForCompliance(selectedHosts,selectedGroups,selectedHostGroupIDs);
        parameterMap.put("type",type);
        try {
            // If a date fails to parse, the time keys are simply left out; the error is logged and
            // the call continues.
            Date startDate = DateFormatUtil.getCalendarDate( String.valueOf( reportCtxt.get(START_DATE_LABEL) ) );
            long from = startDate.getTime();
            Date endDate = DateFormatUtil.getCalendarDate( String.valueOf( reportCtxt.get(END_DATE_LABEL) ) );
            long to = endDate.getTime();
            parameterMap.put("fromTimeForESQuery", from);
            parameterMap.put("toTimeForESQuery", to);
        } catch(Exception exception) {
            LOGGER.log( Level.SEVERE, "Exception occurred while formatting time ", exception );
        }
        parameterMap.put("eventName", eventName);
        String categories = getCategoriesForCompliance(dataObject, eventName);
        // Categories are sent only when the group has at least one, as the comma list built by
        // getCategoriesForCompliance.
        if(categories != null && categories.length() > 0) {
            parameterMap.put("selectedSubEvents", categories);
        }

        String additionalQuery = "";
        // An advancedHourRange string takes precedence; startHour and endHour are then ignored.
        if (reportCtxt.containsKey("advancedHourRange")) {
            LOGGER.log(Level.FINE, "advancedHourRange : {0}", ((String) reportCtxt.get("advancedHourRange")));
            additionalQuery = Utils.getWorkingHourQuery((String) reportCtxt.get("advancedHourRange"));
        } else {
            Long startHour = (Long) reportCtxt.get("startHour");
            Long endHour = (Long) reportCtxt.get("endHour");

            // Both hours must be Long values and endHour must be positive. Equal hours add no hour
            // filter.
            if (endHour != null && startHour != null && endHour > 0) {
                if (startHour < endHour) {
                    LOGGER.log(Level.FINE, "timerange : {0} - {1}", new Object[]{reportCtxt.get("startHour"), reportCtxt.get("endHour")});
                    additionalQuery = Utils.getWorkingHourQuery(startHour + "-" + endHour);
                    LOGGER.log(Level.FINE, "workinghour script is : {0}", additionalQuery);
                } else if (endHour < startHour) {
                    // A range that crosses midnight is split in two. For example, start 22 and end
                    // 6 gives "0-6,22-23".
                    String timeRange = "0-" + endHour + "," + startHour + "-23";
                    LOGGER.log(Level.FINE, "timerange : {0}", timeRange);
                    additionalQuery = Utils.getWorkingHourQuery(timeRange);
                    LOGGER.log(Level.FINE, "workinghour script is : {0}", additionalQuery);
                }
            }
        }
        // Week days query
        if (reportCtxt.containsKey("daysOfWeek")) {
            // The weekday clause is joined to any hour clause with a comma. daysOfWeek must be a
            // String array.
            if (!("".equals(additionalQuery))) {
                additionalQuery += ",";
            }
            additionalQuery += Utils.getWeekDaysQuery(Long.valueOf(String.valueOf(parameterMap.get("fromTimeForESQuery"))), Long.valueOf(String.valueOf(parameterMap.get("toTimeForESQuery"))), ((String[]) reportCtxt.get("daysOfWeek")));
        }
        if (!"".equals(additionalQuery)) {
            parameterMap.put("additionalQuery", additionalQuery);
        }
        JSONObject returnedJSON = ESDataRetriever.getESData(parameterMap,accessMap, com.zoho.za.ela.utils.Utils.getAllFormatNameVsId());
        return returnedJSON;
    }

    /**
     * Follows the group's RBB links to their category links and joins the category names with
     * commas, in the order the DataObject returns them. For example, a group whose RBB has
     * categories C1 and C2 gives "C1,C2". A category reached through several RBBs appears more
     * than once. The result is null when nothing links or when an error occurs.
     */
    private static String getCategoriesForCompliance(DataObject dataObject, String eventName) {
        String categories = null;
        try {
            Iterator<?> groupRows = dataObject.getRows( "AuditPolicyGroupsToRBB", new Criteria( Column.getColumn("AuditPolicyGroups", "GROUP_NAME"), eventName, 0 ) );
            while( groupRows.hasNext() ) {
                Row groupRow = (Row) groupRows.next();
                Iterator<?> rbbRows = dataObject.getRows( "AuditPolicyRBBsToCategory", new Criteria( Column.getColumn("AuditPolicyRBBs", "RBB_ID"), groupRow.get("RBBID"), 0 ) );
                while( rbbRows.hasNext() ) {
                    Row rbbRow = (Row) rbbRows.next();
                    Iterator<?> categoryRows = dataObject.getRows( "AuditPolicyCategory", new Criteria( Column.getColumn("AuditPolicyCategory", "CATEGORY_ID"), rbbRow.get("CATEGORYID"), 0 ) );
                    while( categoryRows.hasNext() ) {
                        Row categoryRow = (Row) categoryRows.next();
                        if( categories == null ) {
                            categories = String.valueOf( categoryRow.get("CATEGORY_NAME") );
                        } else {
                            categories = categories+","+String.valueOf( categoryRow.get("CATEGORY_NAME") );
                        }
                    }
                }
            }
        } catch( Exception exception ) {
            LOGGER.log( Level.SEVERE, "Exception occurred while getting categories", exception );
        }
        return categories;
    }

    /**
     * The servlet variant takes the view-group limit from the session attribute groupList, which
     * must be a String. HttpServletRequest.getSession() creates a session when none exists.
     */
    public static Map<String, Collection<?>> getAccessMapForCompliance(String selectedDevices, String slectedDeviceGroups,HttpServletRequest request) {
        String viewGroupIDs = (String) request.getSession().getAttribute(GROUP_LIST);
        return getAccessMapForCompliance(selectedDevices, slectedDeviceGroups, viewGroupIDs);
    }

    /**
     * Returns a map with HOSTID set to the selected host IDs as strings and APPID set to the app
     * IDs that LaUtil finds for those hosts. Selected device IDs are taken as given. Selected
     * groups add the hosts mapped to them, limited to viewGroupIDs unless that is empty or "-1". A
     * database error during the group expansion is logged, and only the direct devices remain.
     */
    public static Map<String, Collection<?>> getAccessMapForCompliance( String slectedDevices, String slectedDeviceGroups, String viewGroupIDs ) {
        Map<String, Collection<?>> accessMap = new HashMap<String, Collection<?>>();
        Set<String> hostIdSet = new HashSet<String>();
        // Both null and "" skip this step. Quotes are removed before splitting, so "'1','2'" gives
        // 1 and 2.
        if ( ! "".equalsIgnoreCase( slectedDevices ) && slectedDevices != null ) {
            slectedDevices = slectedDevices.replaceAll( "'", "" );
            String[] slectedDevicesArray = slectedDevices.split( "," );
            Collections.addAll( hostIdSet, slectedDevicesArray );
        }
        if ( !"".equalsIgnoreCase( slectedDeviceGroups ) && slectedDeviceGroups != null ) {
            slectedDeviceGroups = slectedDeviceGroups.replaceAll( "'", "" );
            String[] slectedDeviceGroupsArray = slectedDeviceGroups.split( "," );
            SelectQuery query = new SelectQueryImpl( Table.getTable( "HostGroupMapping" ) );
            query.addSelectColumn( Column.getColumn( "HostGroupMapping", "*" ) );
            Criteria groupCriteria = new Criteria( Column.getColumn( "HostGroupMapping", "GROUPID" ), slectedDeviceGroupsArray, 8 );
            // A view-group list narrows the group criteria through and(), so a group is expanded
            // only when it is both selected and viewable.
            if( viewGroupIDs != null && !viewGroupIDs.equalsIgnoreCase("") && !viewGroupIDs.equalsIgnoreCase("-1") ) {
                String[] viewGroupIDsArray = viewGroupIDs.split(",");
                Criteria viewGroupCriteria = new Criteria( Column.getColumn( "HostGroupMapping", "GROUPID" ), viewGroupIDsArray, 8 );
                groupCriteria = groupCriteria.and( viewGroupCriteria );
            }
            query.setCriteria( groupCriteria );
            DataObject dataObject = null;
            try {
                dataObject = DataAccess.get(query);
                Iterator<?> hostGroupMappingRows = dataObject.getRows("HostGroupMapping");
                while( hostGroupMappingRows.hasNext() ) {
                    Row hostGroupMappingRow = (Row) hostGroupMappingRows.next();
                    hostIdSet.add( String.valueOf( hostGroupMappingRow.get("HOSTID") ) );
                }
            }catch(Exception exception) {
                LOGGER.log( Level.SEVERE, "Exception occurred while getting host IDs for access map", exception );
            }
        }
        accessMap.put(HOSTID_LABEL, hostIdSet);
        Set<Long> hostIdSetLong = new HashSet<Long>();
        // Every ID must be numeric; otherwise parseLong throws to the caller.
        for( String hostId : hostIdSet ) {
            hostIdSetLong.add( Long.parseLong(hostId) );
        }
        accessMap.put(APPID_STRING, LaUtil.getDistinctAppIDsFor(hostIdSetLong));
        LOGGER.log( Level.FINE, "in getAccessMapForCompliance() : returning : accessMap : "+accessMap );
        return accessMap;
    }

    public static Set<String> getHostNameFromIDs(Set<String> hostIDs) {
        return getHostNameFromIDs(hostIDs, false);
    }

    /**
     * Looks up the HOST_NAME of every given host ID and can lower-case the names for matching
     * without regard to case. A query error is logged, and the names read so far are returned.
     */
    public static Set<String> getHostNameFromIDs(Set<String> hostIDs, boolean convertToLowerCase) {
        Set<String> selectedHostNameSet = new HashSet<String>();
        try {
            DataObject selectedHostsDO = DataAccess.get( "Hosts", new Criteria( Column.getColumn( "Hosts", "HOST_ID" ), hostIDs.toArray( new String[hostIDs.size()] ), 8 ) );
            if( ! selectedHostsDO.isEmpty() ) {
                Iterator<Row> selectedHostIterator = selectedHostsDO.getRows( "Hosts" );
                while( selectedHostIterator.hasNext() ) {
                    Row selectedHostRow = selectedHostIterator.next();
                    if( convertToLowerCase ) {
                        selectedHostNameSet.add( String.valueOf( selectedHostRow.get( "HOST_NAME" ) ).toLowerCase() );
                    } else {
                        selectedHostNameSet.add( String.valueOf( selectedHostRow.get( "HOST_NAME" ) ) );
                    }
                }
            }
        } catch(Exception exception) {
            LOGGER.log( Level.SEVERE, "Exception occurred while getting host names from IDs ", exception );
        }
        return selectedHostNameSet;
    }

    /**
     * One query joins a policy to its groups, RBBs and categories, and through the categories to
     * any linked product reports, product details, view, aggregate and available fields. Each
     * filter array is applied only when it is non-null. All callers then read related rows from
     * this single DataObject instead of querying again. Errors are logged and rethrown.
     */
    public static DataObject getPolicyDetailsDO(long policyID, String[] selectedCompGroupsArray, String[] selectedCompRbbsArray, String[] selectedCompEventsArray) throws Exception {
        SelectQuery query = new SelectQueryImpl( Table.getTable("AuditPolicyNames") );
        query.addSelectColumn( Column.getColumn("AuditPolicyNames", "*") );
        query.addSelectColumn( Column.getColumn("AuditPolicyNamesToGroup", "*") );
        query.addSelectColumn( Column.getColumn("AuditPolicyGroups", "*") );
        query.addSelectColumn( Column.getColumn("AuditPolicyGroupsToRBB", "*") );
        query.addSelectColumn( Column.getColumn("AuditPolicyRBBs", "*") );
        query.addSelectColumn( Column.getColumn("AuditPolicyRBBsToCategory", "*") );
        query.addSelectColumn( Column.getColumn("AuditPolicyCategory", "*") );
        query.addSelectColumn( Column.getColumn("AuditPolicyCategoryToProduct", "*") );
        query.addSelectColumn( Column.getColumn("InternalProductReportDetails", "*") );
        query.addSelectColumn( Column.getColumn("ADSProductDetails", "*") );
        query.addSelectColumn( Column.getColumn("InternalReportsToViewFields", "*") );
        query.addSelectColumn( Column.getColumn("InternalReportsToAggregateFields", "*") );
        query.addSelectColumn( Column.getColumn("InternalReportsToAvailableFields", "*") );
        query.addSelectColumn( Column.getColumn("InternalProductFields", "*") );

        // The first six joins form the policy, group, RBB and category chain. The later joins add
        // the product report and field tables hanging off each category.
        query.addJoin( new Join("AuditPolicyNames", "AuditPolicyNamesToGroup", new String[]{"POLICY_ID"}, new String[]{"POLICYID"}, 2) );
        query.addJoin( new Join("AuditPolicyNamesToGroup", "AuditPolicyGroups", new String[]{"GROUPID"}, new String[]{"GROUP_ID"}, 2) );
        query.addJoin( new Join("AuditPolicyGroups", "AuditPolicyGroupsToRBB", new String[]{"GROUP_ID"}, new String[]{"GROUPID"}, 2) );
        query.addJoin( new Join("AuditPolicyGroupsToRBB", "AuditPolicyRBBs", new String[]{"RBBID"}, new String[]{"RBB_ID"}, 2) );
        query.addJoin( new Join("AuditPolicyRBBs", "AuditPolicyRBBsToCategory", new String[]{"RBB_ID"}, new String[]{"RBBID"}, 2) );
        query.addJoin( new Join("AuditPolicyRBBsToCategory", "AuditPolicyCategory", new String[]{"CATEGORYID"}, new String[]{"CATEGORY_ID"}, 2) );
        query.addJoin( new Join("AuditPolicyCategory", "AuditPolicyCategoryToProduct", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1) );
        query.addJoin( new Join("AuditPolicyCategoryToProduct", "InternalProductReportDetails", new String[]{"PRODUCT_REPORT_ID"}, new String[]{"REPORT_ID"}, 1) );
        query.addJoin( new Join("InternalProductReportDetails", "ADSProductDetails", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1) );
        query.addJoin( new Join("InternalProductReportDetails", "InternalReportsToViewFields", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1) );
        query.addJoin( new Join("InternalProductReportDetails", "InternalReportsToAggregateFields", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1) );
        query.addJoin( new Join("InternalProductReportDetails", "InternalReportsToAvailableFields", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1) );
        query.addJoin( new Join("InternalReportsToAvailableFields", "InternalProductFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 1) );

        // The policy ID filter is always present; the group, RBB and category name filters are
        // added to it with and().
        Criteria policyIDCriteria = new Criteria( Column.getColumn("AuditPolicyNames", "POLICY_ID"), Long.valueOf(policyID), 0 );
        if( selectedCompGroupsArray != null ) {
            Criteria groupCriteria = new Criteria( Column.getColumn("AuditPolicyGroups", "GROUP_NAME"), selectedCompGroupsArray, 8 );
            policyIDCriteria = policyIDCriteria.and( groupCriteria );
        }
        if( selectedCompRbbsArray != null ) {
            Criteria rbbCriteria = new Criteria( Column.getColumn("AuditPolicyRBBs", "RBB_NAME"), selectedCompRbbsArray, 8 );
            policyIDCriteria = policyIDCriteria.and( rbbCriteria );
        }
        if( selectedCompEventsArray != null ) {
            Criteria categoryCriteria = new Criteria( Column.getColumn("AuditPolicyCategory", "CATEGORY_NAME"), selectedCompEventsArray, 8 );
            policyIDCriteria = policyIDCriteria.and( categoryCriteria );
        }
        query.setCriteria( policyIDCriteria );
        LOGGER.log( Level.FINE, "in getPolicyDetailsDO() : query : "+query );
        DataObject dataObject = null;
        try {
            dataObject = DataAccess.get(query);
        } catch (Exception exception) {
            LOGGER.log( Level.SEVERE, "Exception occurred while getting policy DO for policy ID : "+policyID, exception );
            throw exception;
        }
        return dataObject;
    }

    /**
     * Reshapes a raw compliance result into name, total, subevent, allRBBs, I18N_NAME and RBBs. An
     * RBB with nested category subevents has its host counts merged across categories. A flat RBB
     * keeps its host or per-user entries, turning app IDs into host IDs. Host IDs are then
     * replaced with name, display name and OS type. Entries that carry users are collapsed by user
     * and OS type. When the input lacks event or total, an empty object is returned.
     */
    public static JSONObject formatComplianceResult(JSONObject returnedJSON, SortedMap policyMap, Long policy_id) throws Exception {
        JSONObject resultJSON = new JSONObject();
        Set<String> hostIDs = new HashSet<String>();
        try {
            if( returnedJSON.has("event") && returnedJSON.has("total")) {
                String groupName = String.valueOf( returnedJSON.get("event") );
                String i18nName = null;
                Long groupTotal = Long.valueOf( String.valueOf( returnedJSON.get("total") ) );
                SortedMap policyGroupDetails = new TreeMap();
                ArrayList<String> allRbbList = new ArrayList<String>(); 
                // Policy details are optional. When given, they supply the full RBB list, the
                // localized name and, for each RBB, its comma-separated parts.
                if (policyMap != null && policy_id != null) {
                    SortedMap policyDetails = (SortedMap) policyMap.get(policy_id);
                    SortedMap policyGroupsCrit = (SortedMap) policyDetails.get("POLICY_DETAILS_CRIT");
                    Iterator groupItr = policyGroupsCrit.keySet().iterator();
                    while (groupItr.hasNext()) {
                        Long groupId = Long.valueOf(String.valueOf(groupItr.next()));
                        SortedMap groupDetails = (SortedMap) policyGroupsCrit.get(groupId);
                        String groupNameFromPolicyDetails = String.valueOf(groupDetails.get("GROUP_NAME"));
                        if (groupNameFromPolicyDetails.equalsIgnoreCase(groupName)) {
                            policyGroupDetails = groupDetails;
                            allRbbList = (ArrayList<String>) policyGroupDetails.get("RBB_LIST_CRIT");
                            i18nName = (String) policyGroupDetails.get(I18N_NAME);
                            break;
                        }   
                    }
                }
                JSONArray resultArray = new JSONArray();
                ArrayList<String> rbbList = new ArrayList<String>();
                if(returnedJSON.has("subevent")) {
                    JSONArray subeventArray = (JSONArray) returnedJSON.get("subevent");
                    for(int l=0; l<subeventArray.length(); l++) {
                        JSONObject subeventObject = (JSONObject)subeventArray.get(l);
                        // Nested shape: the inner subevents are categories, each holding host
                        // aggregations.
                        if( subeventObject.has("event") && subeventObject.has("total") && subeventObject.has("subevent") ) {
                            String rbbName = String.valueOf( subeventObject.get("event") );
                            Long rbbTotal = Long.valueOf( String.valueOf( subeventObject.get("total") ) );
                            rbbList.add(rbbName);
                            JSONObject resultSubeventJSON = new JSONObject();
                            String event_category = policyGroupDetails.containsKey(rbbName) ? String.valueOf( policyGroupDetails.get(rbbName) ) : null;
                            if( event_category != null ) {
                                String[] allParts = event_category.split(",");
                                // The policy lists parts as a comma string; for example,
                                // "Success,Failure" becomes a two-item allParts list.
                                ArrayList<String> arrayList = new ArrayList<String>(Arrays.asList(allParts));
                                resultSubeventJSON.put( ALL_PARTS_STRING, arrayList );
                            }
                            JSONArray innerSubeventArray = (JSONArray) subeventObject.get("subevent");
                            JSONArray resultAgg = new JSONArray();
                            ArrayList<String> parts = new ArrayList<String>();
                            HashMap partsObject = new HashMap();
                            for(int k=0; k<innerSubeventArray.length(); k++) {
                                JSONObject innerSubeventObject = (JSONObject) innerSubeventArray.get(k);
                                if( innerSubeventObject.has("aggregations") && innerSubeventObject.has("name") && innerSubeventObject.has("total") ) {
                                    String partName = String.valueOf( innerSubeventObject.get("name") );
                                    Long partTotal = Long.valueOf( String.valueOf( innerSubeventObject.get("total") ) );
                                    resultSubeventJSON.put( partName, partTotal );
                                    parts.add(partName);
                                    JSONArray aggregations = (JSONArray) innerSubeventObject.get("aggregations");
                                    for( int j =0; j< aggregations.length(); j++) {
                                        JSONObject aggregation = (JSONObject)aggregations.get(j);
                                        if( aggregation.has("values") ) {
                                            JSONArray aggregationValues = (JSONArray) aggregation.get("values");
                                            for( int i =0; i< aggregationValues.length(); i++) {
                                                JSONObject aggregationValue = (JSONObject)aggregationValues.get(i);
                                                if( aggregationValue.has("name") && aggregationValue.has("total") ) {
                                                    String name = String.valueOf( aggregationValue.get("name") );
                                                    Long total =  Long.valueOf( String.valueOf( aggregationValue.get("total") ) );
                                                    int m;
                                                    // Merges a host across categories. For example, host
                                                    // 5 with Success 3 and Failure 2 gives {name:"5",
                                                    // total:5, Success:3, Failure:2}. Only new hosts go
                                                    // into hostIDs.
                                                    for( m = 0; m < resultAgg.length(); m++) {
                                                        JSONObject existingPart = (JSONObject) resultAgg.get(m);
                                                        if( existingPart.has("name") && existingPart.has("total") ) {
                                                            String existingName =  String.valueOf( existingPart.get("name") );
                                                            if( existingName.equalsIgnoreCase(name) ) {
                                                                Long existingTotal = Long.valueOf( String.valueOf( existingPart.get("total") ) );
                                                                existingPart.put( "total", ( existingTotal + total ) );
                                                                existingPart.put( partName, total );
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    if( m == resultAgg.length() ) {
                                                        JSONObject temp = new JSONObject();
                                                        temp.put("name", name);
                                                        temp.put("total", total);
                                                        temp.put(partName, total);
                                                        resultAgg.put(temp);
                                                        hostIDs.add(name);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } 
                            }
                            resultSubeventJSON.put("aggregations",resultAgg);
                            resultSubeventJSON.put(PARTS_STRING, parts);
                            resultSubeventJSON.put( "name", rbbName );
                            resultSubeventJSON.put( "total", rbbTotal );
                            resultArray.put(resultSubeventJSON);
                            resultJSON.put( rbbName, rbbTotal );
                        } else if (subeventObject.has("name") && subeventObject.has("total") ) {
                            JSONArray resultAgg = new JSONArray();
                            if( subeventObject.has("aggregations") ) {
                                JSONArray aggregations = (JSONArray) subeventObject.get("aggregations");
                                for( int j =0; j< aggregations.length(); j++) {
                                    JSONObject aggregation = (JSONObject)aggregations.get(j);
                                    if( aggregation.has("values") ) {
                                        String aggregationName = aggregation.has("name") ? String.valueOf( aggregation.get("name") ) : "";
                                        Boolean isAppId = false;
                                        // Flat shape: an aggregation named APP_ID_FIELD (in any
                                        // case) is keyed by app ID instead of host ID.
                                        if (aggregationName.equalsIgnoreCase("APP_ID_FIELD")) {
                                            isAppId = true; 
                                        }	    
                                        JSONArray aggregationValues = (JSONArray) aggregation.get("values");
                                        for( int i =0; i< aggregationValues.length(); i++) {
                                            JSONObject aggregationValue = (JSONObject)aggregationValues.get(i);
                                            if( aggregationValue.has("name") && aggregationValue.has("total") ) {
                                                String appIdString = "";
                                                if( isAppId ) {
                                                    appIdString= String.valueOf( aggregationValue.get("name") );
                                                    // The app ID is replaced by the host that owns the
                                                    // app. When no host is found, the value is null,
                                                    // org.json removes the name key, and the check below
                                                    // then skips the entry.
                                                    aggregationValue.put("name", getHostIdForApp(aggregationValue.get("name")));

                                                }
                                                if(aggregationValue.has("name")){
                                                    String name = String.valueOf( aggregationValue.get("name") );
                                                    Long total =  Long.valueOf( String.valueOf( aggregationValue.get("total") ) );
                                                    // A nested aggregation splits the host's count by
                                                    // user. Each user gets its own entry carrying the
                                                    // host, the user and the user's count, while the
                                                    // host total is not used.
                                                    if( aggregationValue.has("aggregations") ) {
                                                        JSONArray innerAggregations = (JSONArray) aggregationValue.get("aggregations");
                                                        for( int k = 0; k < innerAggregations.length(); k++) {
                                                            JSONObject innerAggregation = (JSONObject) innerAggregations.get(k);
                                                            if( innerAggregation.has("values") ) {
                                                                JSONArray innerAggregationValues = (JSONArray) innerAggregation.get("values");
                                                                for( int m =0; m< innerAggregationValues.length(); m++) {
                                                                    JSONObject innerAggregationValue = (JSONObject)innerAggregationValues.get(m);
                                                                    if( innerAggregationValue.has("name") && innerAggregationValue.has("total") ) {
                                                                        String user = String.valueOf( innerAggregationValue.get("name") );
                                                                        Long userTotal =  Long.valueOf( String.valueOf( innerAggregationValue.get("total") ) );
                                                                        JSONObject temp = new JSONObject();
                                                                        temp.put("name", name);
                                                                        if( isAppId ) { 
                                                                            temp.put(APP_ID_STRING,appIdString);
                                                                        }
                                                                        temp.put("total", userTotal);
                                                                        temp.put(USER_STRING,user);
                                                                        resultAgg.put(temp);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        JSONObject temp = new JSONObject();
                                                        if( isAppId ) { 
                                                            temp.put(APP_ID_STRING,appIdString);
                                                        }
                                                        temp.put("name", name);
                                                        temp.put("total", total);
                                                        resultAgg.put(temp);
                                                    }
                                                    hostIDs.add(name);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            String name = String.valueOf( subeventObject.get("name") );
                            Long total = Long.valueOf( String.valueOf( subeventObject.get("total") ) );
                            rbbList.add(name);
                            JSONObject resultSubeventJSON = new JSONObject();
                            resultSubeventJSON.put( "name", name );
                            resultSubeventJSON.put( "total", total );
                            resultSubeventJSON.put("aggregations",resultAgg);
                            resultArray.put( resultSubeventJSON );
                            resultJSON.put( name, total );
                        }
                    }
                    // Every host ID collected above is looked up once, together with its
                    // HostDetails row, before the IDs are replaced with names.
                    SelectQuery query = new SelectQueryImpl(Table.getTable("Hosts"));
                    query.addSelectColumn(Column.getColumn("Hosts", "*"));
                    query.addSelectColumn(Column.getColumn("HostDetails", "*"));
                    query.addJoin( new Join( "Hosts", "HostDetails", new String[]{"HOST_ID"}, new String[]{"HOST_ID"}, 2) );
                    Criteria hostsCriteria = new Criteria( Column.getColumn("Hosts", "HOST_ID"), hostIDs.toArray( new String[hostIDs.size()] ), 8 );
                    query.setCriteria(hostsCriteria);
                    DataObject dataObject = DataAccess.get(query);
                    Map<String, String> hostIDvsName = new HashMap<String, String>();
                    Map<String, String> hostIDvsDisplayName = new HashMap<String, String>();
                    Map<String, String> hostIDvsType = new HashMap<String, String>();
                    for(String hostID : hostIDs) {
                        String hostName = "";
                        String hostDisplayName = "";
                        String osType = "";
                        // The maps are filled only for IDs that have a Hosts row, and the OS type
                        // only when a HostDetails row exists too.
                        Iterator<?> hostRows = dataObject.getRows( "Hosts", new Criteria( Column.getColumn("Hosts", "HOST_ID"), hostID, 0 ) );
                        if(hostRows.hasNext()) {
                            Row hostRow = (Row) hostRows.next();
                            hostName = String.valueOf( hostRow.get("HOST_NAME") );
                            hostDisplayName = String.valueOf( hostRow.get("DISPLAY_NAME") );
                            hostIDvsName.put( hostID, hostName );
                            hostIDvsDisplayName.put( hostID, hostDisplayName );
                            Iterator<?> hostDetailsRows = dataObject.getRows( "HostDetails", new Criteria( Column.getColumn("HostDetails", "HOST_ID"), hostID, 0 ) );
                            if(hostDetailsRows.hasNext()) {
                                Row hostDetailsRow = (Row) hostDetailsRows.next();
                                osType = String.valueOf( hostDetailsRow.get("TYPE") );
                                hostIDvsType.put( hostID, osType );
                            }
                        }
                    }
                    for(int i=0; i<resultArray.length(); i++) {
                        JSONObject subevent = (JSONObject) resultArray.get(i);
                        if( subevent.has("aggregations") ) {
                            JSONArray aggregationsArray = (JSONArray) subevent.get("aggregations");
                            JSONArray userDetailsArray = new JSONArray();
                            for( int j = 0; j < aggregationsArray.length(); j++) {
                                JSONObject aggregation = (JSONObject)aggregationsArray.get(j);
                                if( aggregation.has("name") ) {
                                    String hostID = String.valueOf( aggregation.get("name") );
                                    if( hostIDvsName.containsKey(hostID) ) {
                                        // Per-user entries are summed by user name and OS type.
                                        // For example, u1 on two Windows hosts with 3 and 4 gives
                                        // one entry, {name:u1, osType:Windows, total:7}.
                                        if( aggregation.has("user") && aggregation.has("total") ) {
                                            String currentOSType = hostIDvsType.get(hostID);
                                            String currentUserName = String.valueOf( aggregation.get("user") );
                                            Long currentTotal = Long.valueOf( String.valueOf( aggregation.get("total") ) );
                                            int l;
                                            for (l = 0; l < userDetailsArray.length(); l++) {
                                                JSONObject userDetailsObject = (JSONObject) userDetailsArray.get(l);
                                                if( userDetailsObject.has("name") && userDetailsObject.has("osType") && userDetailsObject.has("total") ) {
                                                    String userName = String.valueOf( userDetailsObject.get("name") );
                                                    String osType = String.valueOf( userDetailsObject.get("osType") );
                                                    if( userName.equals(currentUserName) && osType.equals(currentOSType) ) {
                                                        Long total = Long.valueOf( String.valueOf( userDetailsObject.get("total") ) );
                                                        Long newTotal = (total + currentTotal);
                                                        userDetailsObject.put("total", newTotal);
                                                        break;
                                                    }
                                                }
                                            }
                                            if(l == userDetailsArray.length()) {
                                                JSONObject temp = new JSONObject();
                                                temp.put("name", String.valueOf( aggregation.get("user") ));
                                                temp.put("osType", hostIDvsType.get(hostID));
                                                temp.put("total", Long.valueOf( String.valueOf( aggregation.get("total") ) ));
                                                userDetailsArray.put( temp );
                                            }
                                        }else{
                                            // Host entries are updated in place. IDs that have no
                                            // Hosts row keep the raw ID as their name.
                                            aggregation.put("name", hostIDvsName.get(hostID));
                                            aggregation.put(DISPLAY_NAME_STRING, hostIDvsDisplayName.get(hostID));
                                            aggregation.put(OS_TYPE_STRING, hostIDvsType.get(hostID));
                                        }
                                    }
                                }
                            }
                            // When any per-user entry exists, the subevent's aggregations are
                            // replaced by the user list alone.
                            if(userDetailsArray.length() > 0) {
                                subevent.put("aggregations", userDetailsArray);
                            }
                        }
                    }
                }
                resultJSON.put("name", groupName);
                resultJSON.put("total", groupTotal);
                resultJSON.put("subevent", resultArray);
                resultJSON.put(ALL_RBBS_STRING, allRbbList);
                // With no matching policy group, i18nName is null and org.json leaves the key out.
                resultJSON.put(I18N_NAME,i18nName);
                resultJSON.put(RBBS_STRING,rbbList);
            }
        } catch (Exception exception){
            throw exception;
        }
        LOGGER.log( Level.FINE, "in formatComplianceResult() :  resultJSON : "+resultJSON );
        return resultJSON;
    }

    
    
     /**
      * Finds the Hosts row joined to the AppResources row with this APPID and returns its HOST_ID
      * as a Long. It returns null when nothing matches or when the query fails.
      */
     public static Long getHostIdForApp(Object object) {

        Table table = new Table("AppResources");
        SelectQueryImpl query = new SelectQueryImpl(table);
        query.addSelectColumn(new Column("AppResources", "*"));
        query.addSelectColumn(new Column("Hosts", "*"));
        query.addJoin(new Join("AppResources", "Hosts", new String[]{ "HOSTID"}, new String[]{"HOST_ID"}, 2));
        query.setCriteria(new Criteria(new Column("AppResources", "APPID"), object, 0));
       
        Long hostId = null;
        try {
            DataObject dataObject = DataAccess.get(query);
             hostId = (Long) dataObject.getFirstValue("Hosts", "HOST_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
		return hostId;
    }
    /**
     * Reads POLICY_NAME for the policy ID. If the ID is not numeric or the query throws, the fixed
     * name "HIPAA" is returned instead.
     */
    public static String getComplianceName(String policyId) {
        try {
            DataObject policyDO = DataAccess.get("AuditPolicyNames", new Criteria(new Column("AuditPolicyNames", "POLICY_ID"), new Long(policyId), 0));
            return (String) policyDO.getFirstValue("AuditPolicyNames", "POLICY_NAME");
        } catch(Exception e) {
            e.printStackTrace();
        }
        return "HIPAA";
    }

    /**
     * Returns true when the policy join, narrowed to this RBB name, holds any
     * AuditPolicyCategoryToProduct row, which means the RBB's categories point at another
     * product's reports. Any error counts as not integrated.
     */
    public static boolean isIntegratedComplianceReport(long policyID, String reportName) {
        boolean isIntegrated = false;
        try {
            DataObject policyDetailsDO = getPolicyDetailsDO( policyID, null, new String[]{reportName}, null );
            if( policyDetailsDO.containsTable("AuditPolicyCategoryToProduct") ) {
                isIntegrated = true;
            }
        } catch(Exception exception) {
            LOGGER.log( Level.SEVERE, " Exception while checking if report is an integrated report or not (returning false) : ", exception );
        }
        LOGGER.log( Level.FINE, "in isIntegratedComplianceReport() : isIntegrated : "+isIntegrated );
        return isIntegrated;
    }

    /**
     * A product's reports are shown only when three checks pass. First, both this product's and
     * the parent app's build numbers (fetched through GET_PRODUCT_VERSION) must be non-zero and at
     * least the minimums in InternalProductReportSupport. Second, the product status message must
     * contain "server_up". Third, isProductIntegrated must be true for the parent app. The answer
     * is stored in the optional cache map either way.
     */
    public static boolean showIntegratedProductReports(Long productId, HashMap<Long, Boolean> showIntegratedProductReportsMap) {
        Long childProductBuildNumber = 0L;
        Long childProductSupportedBuildNumber = 0L;
        Long parentProductBuildNumber = 0L;
        Long parentProductSupportedBuildNumber = 0L;
        boolean buildNumberCheck = false;
        boolean productStatus = false;
        boolean isLog360Integrated = false;
        Long parentAppId = 0L;
        RestAPI buildNumberCheckRestAPI = new RestAPI();
        try {
            parentAppId = CommonUtil.getProductId(CommonUtil.getParentAppName());
            buildNumberCheckRestAPI.execute(productId, GET_PRODUCT_VERSION_LABEL);
            // The response must have BUILD_NUMBER as a numeric string. A failure here keeps the
            // zero defaults, which makes the build check false.
            childProductBuildNumber = Long.valueOf( (String) new JSONObject( buildNumberCheckRestAPI.getResponseText() ).get(BUILD_NUMBER_LABEL) );
            buildNumberCheckRestAPI.execute(parentAppId, GET_PRODUCT_VERSION_LABEL);
            parentProductBuildNumber = Long.valueOf( (String) new JSONObject( buildNumberCheckRestAPI.getResponseText() ).get(BUILD_NUMBER_LABEL) );
            LOGGER.fine("childProductBuildNumber is  : "+childProductBuildNumber);
            Criteria childProductCriteria = new Criteria( Column.getColumn("InternalProductReportSupport", "CHILD_PRODUCT_ID"), productId, 0 );
            DataObject dataObject = DataAccess.get("InternalProductReportSupport", childProductCriteria);
            // Only one support row is read; without one, the supported numbers stay 0 and the
            // build check fails.
            if(dataObject.containsTable("InternalProductReportSupport")) {
                Row supportedBuildRow = dataObject.getRow("InternalProductReportSupport");
                childProductSupportedBuildNumber = (Long) supportedBuildRow.get("CHILD_PRODUCT_BUILD_NUMBER");
                parentProductSupportedBuildNumber = (Long) supportedBuildRow.get("PARENT_PRODUCT_BUILD_NUMBER");
           }
           LOGGER.fine("childProductSupportedBuildNumber : "+childProductSupportedBuildNumber);
           LOGGER.fine("parentProductSupportedBuildNumber : "+parentProductSupportedBuildNumber);
           LOGGER.fine("childProductBuildNumber : "+childProductBuildNumber);
           LOGGER.fine("parentProductBuildNumber : "+parentProductBuildNumber);
        } catch(Exception ex) {
            LOGGER.warning("Exception while executing for build number check :"+ex.toString());
        }
        // For example, child build 6100 against a supported 6000, and parent 5200 against a
        // supported 5100, passes; any zero fails.
        if( (childProductBuildNumber != 0) && (childProductSupportedBuildNumber != 0) && (parentProductBuildNumber != 0) && (parentProductSupportedBuildNumber != 0) && (childProductBuildNumber >= childProductSupportedBuildNumber) && (parentProductBuildNumber >= parentProductSupportedBuildNumber) ) {
            buildNumberCheck = true; 
        }
        String buildStatus = "";
        try {
            buildStatus = JumpToHandler.getProductStatus(CommonUtil.getProductName(String.valueOf(productId))).getString(STATUS_MESSAGE_LABEL);
            LOGGER.fine("BuildStatus : "+buildStatus);
        } catch(Exception ex) {
            LOGGER.warning("Exception while getting buildStatus : "+ex.toString());
        }
        // A failed status lookup leaves "" and so marks the product as not running.
        if(!"".equals(buildStatus) && buildStatus.contains(SERVER_UP_LABEL)) {
            productStatus = true;
        }
        try {
            // If the first lookup failed, parentAppId is still 0 when this check runs.
            isLog360Integrated = CommonUtil.isProductIntegrated(parentAppId);
        } catch(Exception e) {
            LOGGER.warning("Exception while getting log360 integrated status : "+e.toString());
        }
        if(buildNumberCheck && productStatus && isLog360Integrated) {
            if( showIntegratedProductReportsMap != null ) {
                showIntegratedProductReportsMap.put(productId, true);
            }
            return true;
        }
        if( showIntegratedProductReportsMap != null ) {
            showIntegratedProductReportsMap.put(productId, false);
        }
        return false;
    }

    /**
     * Maps a list of values in one column of a table to the values of another column. The input is
     * quote-joined and split on commas, matching rows are read, and the results are joined with
     * "','". For example, "'1','2'" can become "NameA','NameB", the quote-joined form that other
     * methods split on "','". The output follows the row order, not the input order. Null or ""
     * returns "", and query errors are logged and rethrown.
     */
    public static String convertBetweenComplianceIDAndNames(String tableName, String fromColumnName, String toColumnName, String complianceEvents) throws Exception {
        String complianceEventsForReturn = "";
        LOGGER.log( Level.FINE, "in convertBetweenComplianceIDAndNames() : tableName : "+tableName+" : fromColumnName : "+fromColumnName+" : toColumnName : "+toColumnName+" : compliance events received for conversion : "+complianceEvents );
        if( complianceEvents != null && !"".equals(complianceEvents) ) {
            complianceEvents = complianceEvents.replaceAll( "'", "" );
            String[] complianceEventsArray = complianceEvents.split(",");
            Criteria complianceEventsCriteria = new Criteria( Column.getColumn(tableName, fromColumnName), complianceEventsArray, 8 );
            try {
                DataObject complianceEventsDO = DataAccess.get( tableName, complianceEventsCriteria );
                Iterator<?> complianceEventsRows = complianceEventsDO.getRows( tableName );
                while(complianceEventsRows.hasNext()) {
                    Row complianceEventsRow = (Row) complianceEventsRows.next();
                    if("".equalsIgnoreCase(complianceEventsForReturn)) {
                        complianceEventsForReturn = String.valueOf( complianceEventsRow.get(toColumnName) );
                    } else {
                        complianceEventsForReturn = complianceEventsForReturn+"','"+String.valueOf( complianceEventsRow.get(toColumnName) );
                    }
                }
            } catch(Exception exception) {
                LOGGER.log( Level.SEVERE, "Exception while getting category_id : ", exception );
                throw exception;
            }
        }
        LOGGER.log( Level.FINE, "in convertBetweenComplianceIDAndNames() : compliance events returned : "+complianceEventsForReturn );
        return complianceEventsForReturn;
    }

}
