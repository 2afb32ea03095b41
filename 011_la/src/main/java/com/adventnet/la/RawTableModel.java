/*
 * Turns a stored report definition and a request context map into search criteria, runs the log
 * search, and fills the inherited tableData and columnNames for a report, search page or export.
 * The constructors load or receive the definition DataObject and then updateModel picks one path:
 * a time-vs-hits graph, a paged UI search (updateBatchDataSA), a batched export
 * (updateSearchDataSAForExport), the pipe-separated form (updateBatchData), or a top/least
 * distinct-value table. Criteria text is parsed by getConstraint, parseBase and
 * getLuceneCriteriaForBatchSearch into nested Constraint trees, after ${name} placeholders are
 * filled from the context. In exports a ThreadedSearcherForExport fetches the next batch on a
 * background thread while next() hands out the current one, so combinedCritForExport,
 * remainingRowsToExport and isEndOfSearch are shared between the two threads. Paging positions
 * travel in and out of the context as underscore-joined integer strings that splitPointer decodes.
 */
package com.adventnet.la;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.Reports.ReportStatusUpdater;
import com.adventnet.la.fieldgen.SystemCustomPatternHandler;
import com.adventnet.la.util.DNSResolverThread;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.logsearch.facet.MEFacetResult;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.util.LuceneConstants;
import com.adventnet.logsearch.search.BaseSearchHandler;
import com.adventnet.logsearch.search.BatchResult;
import com.adventnet.logsearch.search.CombinedCriteria;
import com.adventnet.logsearch.search.CombinedResult;
import com.adventnet.logsearch.search.CombinedSearchHandler;
import com.adventnet.logsearch.search.Constraint;
import com.adventnet.logsearch.search.FacetingImpl;
import com.adventnet.logsearch.search.LogSearchAPI;
import com.adventnet.logsearch.search.LongConstraint;
import com.adventnet.logsearch.search.LuceneCriteria;
import com.adventnet.logsearch.search.LuceneResult;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.zoho.za.dae.elastic.retriever.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the ReportDS fields tableData, columnNames, rowIndex, reportCtxt and reportStatusUpdater;
 * most parsing results (column indexes, time window, derived query) are kept in instance fields,
 * so the order in which updateModel calls its helpers matters.
 */
public class RawTableModel extends ReportDS {

    private static final Logger LOGGER = Logger.getLogger(RawTableModel.class.getName());

    private final Map map = null;
    /**
     * Set by updateModel to the building block's SQLTYPE value, the same number stored in sqlType;
     * it stays -1 if updateModel fails before that step.
     */
    private Integer msgIndex = new Integer(-1);
    /**
     * Gets one entry per result row, only in updateBatchData: the row's CATEGORY column when that
     * column is stored and present in the row, otherwise the row's last column.
     */
    private List pathList = null;
    /**
     * Read from the building block's SQLTYPE; the value 51 sends both the UI search and each
     * export batch to BaseSearchHandler.getCorrelSearchResults instead of CombinedSearchHandler.
     */
    private int sqlType = 4;
    private final LuceneResult luceneResult = null;
    /**
     * Result format chosen by the SA search paths; it must be set before the export thread starts
     * because ThreadedSearcherForExport.run passes it to the report converter.
     */
    private LuceneConstants.ResultFormat searchResultFormat;
    /**
     * Definition rows: always ReportBuildingBlock (SQLTYPE, SQLSTRING, DISPLAYTYPE), optionally
     * ReportConfigToRBBMapping with a GENSQL criteria string, and for CSV export LAExpression
     * rows.
     */
    private DataObject dobj = null;
    /**
     * One formatter serves both directions: replaceString uses it to format criteria values, and
     * the row builders use it to format stored values and function columns.
     */
    private LuceneFormatter format = null;
    /**
     * Set when MESSAGE is among the selected columns; getLuceneCriteriaForBatchSearch then calls
     * setmsgFieldAvail on the criteria.
     */
    private boolean hasMessage = false;
    /**
     * Created on first use in handleColumnChange; a selected indexed field gets the negative index
     * -size, so the first such field is -1 and the second -2.
     */
    private List fieldsInSelect = null;
    /**
     * Read from LogIndexingAPI once when the class loads; updateBatchData splits each stored row
     * string with it, and String.split reads it as a regular expression.
     */
    private static String fieldDelimiter;
    /**
     * Matches a ${word} placeholder, capturing the word: "${Severity}" yields group 1 "Severity".
     */
    private static Pattern replacePattern;
    private static Pattern linkAll;
    /**
     * Matches a leaf criterion "(COLUMN:condition:value)" whose value may contain parenthesised
     * parts without an inner ')'; group 1 drops the outer parentheses, so
     * "(SEVERITY:1:${Severity})" yields "SEVERITY:1:${Severity}".
     */
    private static Pattern constraintPattern;
    /**
     * Matches a parenthesised group with no nested parentheses, so each pass in
     * getConstraint(String) reduces only the innermost groups.
     */
    private static Pattern bracesPattern;
    /**
     * Fields that are not stored row columns but are still filterable; they become field criteria
     * rather than search criteria and get negative column indexes.
     */
    private static List indexedFields;
    /**
     * Captures the text inside the first parentheses of a column name, so "FN(COL)" yields "COL";
     * used to find the stored column behind a function-style column.
     */
    private static Pattern funcPattern;
    /**
     * Maps a function-style column name to its position in columnNames; when it is non-empty,
     * every result row is passed with it to format.formatFunction.
     */
    private final Hashtable formatColumn = new Hashtable();
    /**
     * Values of these criteria columns are replaced through DNSResolverThread before the
     * constraint is built, only in the pipe-form updateBatchData.
     */
    private static HashSet dnsColumns;

    /**
     * Evaluated per instance from the DBType system property; a missing property counts as true
     * because the default matches.
     */
    boolean isPostgres = "postgres".equals(System.getProperty("DBType", "postgres"));

    static {
        fieldDelimiter = null;
        replacePattern = null;
        linkAll = null;
        constraintPattern = null;
        bracesPattern = null;
        indexedFields = null;
        funcPattern = null;
        dnsColumns = new HashSet();

        replacePattern = Pattern.compile("\\$\\{(\\w+)\\}");
        constraintPattern = Pattern.compile("[(]([^(:]*:[^:]*:([^()]*(?:[(][^)]+[)])?)+)[)]");
        bracesPattern = Pattern.compile("[(]([^()]*)[)]");
        funcPattern = Pattern.compile("\\(([^)]*)\\)");

        // Assigned once per class load, so the delimiter in force at that moment is used for every
        // instance afterwards.
        fieldDelimiter = LogIndexingAPI.getInstance().getFieldDelimiter();
        indexedFields = Arrays.asList(new String[]{"HOSTNAME", "HOSTID", "HOSTTYPE"});

        dnsColumns.add("SRC");
        dnsColumns.add("DST");
    }
    /**
     * One searcher per export, reused for every batch; searchThread is the thread currently
     * running or last run with it, and next() joins it before taking a batch.
     */
    private ThreadedSearcherForExport threadedSearcherForExport = null;
    private Thread searchThread = null;
    // flag to indicate export request
    private boolean isExportReq = false;
    // flag to indicate correlation request 
    private boolean isCorrelReq = false;
    /**
     * Both come from the graph result in handleGraphData and are also written to the context under
     * timeField and timePattern.
     */
    private String timeFieldName = null;
    private String timePattern = null;
    /**
     * Set by handleGraphData; next() then uses the parent's iteration, because graph rows are
     * loaded all at once.
     */
    private boolean isGraphData = false;
    /**
     * Set for the distinct-value and pipe-form paths, which load every row at once, so next()
     * falls back to the parent iteration even for an export.
     */
    private boolean skipBatchExportHandling = false;
    /**
     * Read in the export constructor; it switches the export result format to LOGTYPE_MAP and
     * makes each batch skip the string conversion of getResultStringForExport.
     */
    private boolean isLogTypeBasedCSVExport = false;
    private final boolean isGroupBy = false;

    /**
     * Constructor for a non-export request: isExportReq stays false, so next() uses the parent
     * iteration. loadDataObject must run before updateModel, which reads dobj and fails inside its
     * own catch when dobj is null.
     */
    public RawTableModel(Map reportCtxt) {
        this.reportCtxt = reportCtxt;
        super.findReportStatusUpdater(reportCtxt);
        format = new LuceneFormatter();
        pathList = new ArrayList();
        loadDataObject();
        updateModel();

    }

    /**
     * Constructor for an export: the definition is given directly, isExportReq makes next() stream
     * batches, and the row window written to the context decides how many rows the export fetches
     * in total.
     */
    public RawTableModel(String rbbName, DataObject dobj, Map reportCtxt) {
        super(rbbName, dobj, reportCtxt);
        isExportReq = true;
        super.findReportStatusUpdater(reportCtxt);
        // Appending "" turns a missing key into the text "null", which Boolean.parseBoolean reads
        // as false.
        String logTypeBasedCSVExport = reportCtxt.get("isLogTypeBasedCSVExport") + "";
        if (logTypeBasedCSVExport != null) {
            isLogTypeBasedCSVExport = Boolean.parseBoolean(logTypeBasedCSVExport);
        }
        if ("true".equals((String) reportCtxt.get("Correlation"))) {
            isCorrelReq = true;
        }
        this.reportCtxt = reportCtxt;
        // The status updater from the STATUSUPDATER key replaces whatever findReportStatusUpdater
        // set; the export paths read the user, view and access map from it.
        reportStatusUpdater = (ReportStatusUpdater) this.reportCtxt.get("STATUSUPDATER");
        String rowCount = null;
        // In the default "fw" context a given rowCount is doubled only while the result stays
        // under 30: "10" becomes "20", while "20" (doubled 40) stays "20". A missing rowCount uses
        // rawPdfCount (default 5000); in other contexts the given value is used and a missing one
        // falls back to EC_pdfDirect (default 20000).
        if ("fw".equals(System.getProperty("Context", "fw"))) {
            Integer count = null;
            if (reportCtxt.get("rowCount") != null) {
                rowCount = (String) reportCtxt.get("rowCount");
                count = Integer.parseInt(rowCount) * 2;
                if (count < 30) {
                    rowCount = count.toString();
                }
            } else {
                rowCount = System.getProperty("rawPdfCount", "5000");
            }
        } else {
            rowCount = (String) reportCtxt.get("rowCount");
        }
        if (rowCount == null) {
            rowCount = System.getProperty("EC_pdfDirect", "20000");
        }
        // updateModel copies these into repstartIndex and rependIndex, and the export path fetches
        // end minus start rows, so the export always starts at row 0.
        reportCtxt.put("End_Index", rowCount);
        reportCtxt.put("Start_Index", "0");
        format = new LuceneFormatter();
        pathList = new ArrayList();
        this.dobj = dobj;
        LogIndexingAPI.getInstance().fflush();

        // A top/least request replaces updateModel: the criteria come from the topLeastCrtObj
        // member of the luceneCriteria JSON text.
        Object temp = reportCtxt.get("isDistinctTopOrLeast");

        if (temp != null && (Boolean) temp) {
            String topLeastCriteria = (String) reportCtxt.get("luceneCriteria");
            JSONObject jsObj = null;
            try {
                jsObj = new JSONObject(topLeastCriteria);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String crit = jsObj.optString("topLeastCrtObj");
            updateModelForDistinctValues(crit, (Boolean) reportCtxt.get("isTop"), (String) reportCtxt.get("fieldName"), reportCtxt);
        } else {
            updateModel();
        }
    }

    /**
     * Builds a three-column table (value, count, percentage) of the most or least frequent values
     * of one field, using a facet search over the time window and the user's access map. At most
     * EC_showRowsTopN rows are returned (default 10). Any failure is printed and leaves the table
     * with only the three column names.
     */
    private void updateModelForDistinctValues(String luceneQuery, boolean isTop, String fieldName, Map reportCtxt) {
        LOGGER.log(Level.INFO, "RawTableModel Called with luceneQuery=" + luceneQuery + " isTop=" + isTop + " fieldName = " + fieldName + " and reportCtxt = " + reportCtxt);
        // The rows are complete after this method, so next() must use the parent iteration rather
        // than the batch logic.
        skipBatchExportHandling = true;
        int topCount = Integer.parseInt(System.getProperty("EC_showRowsTopN", "10"));

        this.reportCtxt = reportCtxt;

        String i18N_fieldName = fieldName;
        try {
            columnNames.add("SValue");
            columnNames.add("SCount");
            columnNames.add("SPercentage");

            TimePack pack = null;
            String zoneID = (String) reportCtxt.get("clientTimeZoneID");
            // A missing clientTimeZoneID uses the JVM default zone for both the window and the
            // facet.
            TimeZone timeZone = zoneID == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneID);

            // DateRange "false" selects a named timeFrame; otherwise explicit startDate and
            // endDate are used when both exist, else TimePack's default window.
            if ("false".equals(reportCtxt.get("DateRange"))) {
                pack = new TimePack((String) reportCtxt.get("timeFrame"), timeZone);
            } else {
                String start = (String) reportCtxt.get("startDate");
                String end = (String) reportCtxt.get("endDate");

                if (start != null && end != null) {
                    pack = new TimePack(start, end, timeZone);
                } else {
                    pack = new TimePack(timeZone);
                }
            }

            LOGGER.log(Level.INFO, "RawTableModel.updateModelForDistinctValues() StartTime=" + pack.getStartTimeInLong() + " and endTime=" + pack.getEndTimeInLong());

            Map<String, Collection<?>> accessMap = null;
            MEFacetResult facetResult = null;

            // Access map choice: an admin access map as JSON, from the context or else from the
            // status updater, wins; otherwise it is looked up by user and view. A missing view id
            // becomes 0. This path needs a status updater.
            Long userID = reportStatusUpdater.getReportUserMapID();
            Long viewId = reportStatusUpdater.getReportUserViewID();
            if (viewId == null) {
                String tempViewId = (String) reportCtxt.get("VIEW_ID");
                viewId = Long.parseLong(tempViewId != null ? tempViewId : "0");
            }

            String adminServerID = (String) reportCtxt.get("adminServerAccessMap");
            if (adminServerID == null) {
                adminServerID = reportStatusUpdater.getReportAccessMap();
            }
            Map<String, Collection<?>> adminAccessMap = (adminServerID != null) ? LaUtil.jsonToAccessMap(new JSONObject(adminServerID)) : null;
            accessMap = (adminAccessMap == null) ? LaUtil.getAccessMap(userID, viewId) : adminAccessMap;

            facetResult = LogSearchAPI.getUniqueValueFacetResult(luceneQuery, pack.getStartTimeInLong(), pack.getEndTimeInLong(), timeZone, accessMap, fieldName.trim(), null, topCount);

            // The facet result gives exactly as many rows as exist up to topCount, ordered by
            // descending or ascending count depending on isTop.
            tableData = facetResult.getResultsListForExport(isTop ? MEFacetResult.FacetResultOrder.TOP : MEFacetResult.FacetResultOrder.LEAST, topCount, true, true);

            // The status is set only after the facet rows are in place; on failure the catch below
            // skips it.
            reportStatusUpdater.setStatus(2);

            updateTotalEntries(tableData.size());
            LOGGER.log(Level.INFO, "RawTableModel: final Data Set is ::::: " + tableData);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Chooses where the definition comes from. RBBORDERID is preferred over RBBNAME; with neither
     * (or the text "null"), or on a search result page, the DataObject in the context under _DO is
     * used. Without a real reportId the block is read by getRBB; with one it is read via LaUtil,
     * falling back to getRBB when that result lacks ReportBuildingBlock. Errors are printed and
     * may leave dobj null.
     */
    private void loadDataObject() {

        try {
            String colName = "ORDERID";
            Object val = (String) reportCtxt.get("RBBORDERID");
            if (val == null) {
                val = (String) reportCtxt.get("RBBNAME");
                colName = "RBBNAME";
            }
            String isSearchResultPage = (String) reportCtxt.get("isSearchResultPage");
            if (val == null || "null".equals(val)) {
                dobj = (DataObject) reportCtxt.get("_DO");
            } else if ("true".equals(isSearchResultPage)) {
                dobj = (DataObject) reportCtxt.get("_DO");
            } else {

                String reportId = (String) reportCtxt.get("reportId");
                if (reportId == null || "null".equals(reportId) || "0".equals(reportId)) {
                    dobj = getRBB(colName, val);
                } else {
                    Long l = new Long(reportId);
                    dobj = (reportCtxt.get("RBBORDERID") != null) ? LaUtil.getDOFromRBBOrderId(Long.valueOf(val + ""), l) : LaUtil.getDO((String) reportCtxt.get("RBBNAME"), l);
                    if (!dobj.containsTable("ReportBuildingBlock")) {
                        dobj = getRBB(colName, val);
                    }
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Reads a building block by name through getRBB("RBBNAME", name).
     */
    public DataObject getRBB(String rbbName) {
        return getRBB("RBBNAME", rbbName);
    }

    /**
     * Loads the ReportBuildingBlock row matching the given column and value together with its
     * ReportBuildingBlockParams rows in one query. Returns null after printing the exception when
     * the query fails.
     */
    public DataObject getRBB(String colName, Object value) {

        try {
            List tableNames = new ArrayList();
            boolean[] boolArray = new boolean[]{false, true};
            tableNames.add("ReportBuildingBlock");
            tableNames.add("ReportBuildingBlockParams");
            Criteria rbb = new Criteria(new Column("ReportBuildingBlock", colName), value, 0);
            SelectQuery query = (SelectQuery) QueryConstructor.get(tableNames, boolArray, rbb);
            DataObject result = DataAccess.get(query);
            return result;
        } catch (Exception ee) {
            ee.printStackTrace();
            return null;
        }
    }

    public Integer getMsgIndex() {
        return msgIndex;
    }

    private List storedColumns = null;
    private int pathIndex = -1;

    /**
     * Finds the log table whose stored column list gives the meaning of every column index used
     * later. The context key table wins; otherwise the value after "LOGTYPE:1:" in the query is
     * taken up to the next comma (10 is the length of that prefix), e.g. "LOGTYPE:1:Syslog,X:1:y"
     * gives "Syslog". Without either the table "s" is used. pathIndex is -1 when CATEGORY is not
     * stored.
     */
    private void loadStoredColumns(String query) {
        String tableName = (String) reportCtxt.get("table");

        if (tableName == null) {
            if (query.indexOf("LOGTYPE:1:") >= 0) {
                int startIndex = query.indexOf("LOGTYPE:1:");
                int endIndex = query.indexOf(",", startIndex + 10);
                if (endIndex < 0) {
                    endIndex = query.length();
                }
                if (startIndex >= 0) {
                    tableName = query.substring(startIndex + 10, endIndex).trim();
                }
            }
            tableName = (tableName == null) ? "s" : tableName;
        }
        storedColumns = LuceneUtil.getColumnsList(tableName);
        pathIndex = storedColumns.indexOf("CATEGORY");
    }

    /**
     * Copies block parameters into the context via LaUtil.updateParams; the flag is true only when
     * the definition has no ReportConfigToRBBMapping table. Failures are printed and the search
     * continues with the context as it is.
     */
    private void loadRbbParamsIfAny() {

        try {
            if (dobj.containsTable("ReportConfigToRBBMapping")) {
                LaUtil.updateParams(dobj, reportCtxt, false);
            } else {
                LaUtil.updateParams(dobj, reportCtxt, true);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Here actual functionality of Query and Report formation into a Table
     * Model takes place.
     */
    protected void updateModel() {

        // Order matters: parameters first (they fill placeholders), then the time window, the
        // criteria string, stored columns, then the selected columns, then the search, and finally
        // the function column headers.
        try {
            loadRbbParamsIfAny();

            TimePack pack = null;
            String zoneID = (String) reportCtxt.get("clientTimeZoneID");
            TimeZone timeZone = zoneID == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneID);

            if ("false".equals(reportCtxt.get("DateRange"))) {
                pack = new TimePack((String) reportCtxt.get("timeFrame"), timeZone);
            } else {
                String start = (String) reportCtxt.get("startDate");
                String end = (String) reportCtxt.get("endDate");

                if (start != null && end != null) {
                    pack = new TimePack(start, end, timeZone);
                } else {
                    pack = new TimePack(timeZone);
                }
            }

            String query = null;
            String originalQuery = null;
            // A mapping table supplies the criteria as GENSQL. Otherwise the text after "where:"
            // in SQLSTRING is used: with "_|_" it is taken as is, else it is appended to "|1|".
            // For SQLSTRING "A:B:where:X:1:v" the query becomes "|1|X:1:v", which updateBatchData
            // reads as no resources, match condition 1 and criterion X:1:v.
            if (dobj.containsTable("ReportConfigToRBBMapping")) {
                query = (String) dobj.getFirstValue("ReportConfigToRBBMapping", "GENSQL");
                originalQuery = query;
            } else {
                query = "|" + "1" + "|";
                String dbquery = (String) dobj.getFirstValue("ReportBuildingBlock", "SQLSTRING");
                originalQuery = dbquery;
                int whereIndex = dbquery.indexOf("where:");
                if (whereIndex > 0) {
                    String defaultCriteria = dbquery.substring(whereIndex + 6);
                    if (defaultCriteria.indexOf("_|_") >= 0) {
                        query = defaultCriteria;
                    } else {
                        query += defaultCriteria;
                    }
                }
            }

            // Positions in the unmodified definition text, -1 when absent. handleColumnChange uses
            // groupByIndex to cut the column list, and the SA paths use both to slice the group-by
            // part out of completeQuery, so they must be set before either.
            groupByIndex = originalQuery.indexOf(":groupby");
            calculateIndex = originalQuery.indexOf(":Calculate");

            // Must run before handleColumnChange, because the column indexes it records are
            // positions in storedColumns.
            loadStoredColumns(query);
            Row rbb = dobj.getFirstRow("ReportBuildingBlock");
            sqlType = ((Integer) rbb.get("SQLTYPE")).intValue();
            String ruleId = (String) reportCtxt.get("RULEID");

            handleColumnChange(rbb, ruleId);
            msgIndex = ((Integer) rbb.get("SQLTYPE"));
            
            // Without both keys the parent's own start and end indexes are kept; rependIndex minus
            // repstartIndex is the page size or export row count.
            String startIndex = (String) reportCtxt.get("Start_Index");
            String endIndex = (String) reportCtxt.get("End_Index");
            if (startIndex != null && endIndex != null) {
                super.repstartIndex = Integer.parseInt(startIndex);
                super.rependIndex = Integer.parseInt(endIndex);
            }

            // The "_|_" separator marks the newer criteria form; a graph display type or a Graph
            // report type always takes the graph path, whatever the export flag.
            if (query.indexOf("_|_") >= 0) {
                if ("Graph".equals(reportCtxt.get("reportType")) || "GRAPH".equals( (String) rbb.get("DISPLAYTYPE"))) {
                    handleGraphData(query, pack);
                } else {
                    if (isExportReq) {
                        String additionalQuery = "";
                        // Extra hour and weekday filters apply only to exports. With startHour 9
                        // and endHour 17 the range is "9-17"; with startHour 22 and endHour 6 it
                        // wraps as "0-6,22-23". Equal hours, or an endHour of 0, add no hour
                        // filter.
                        if (reportCtxt.containsKey("advancedHourRange")) {
                            LOGGER.log(Level.FINE, "advancedHourRange : {0}", (String) reportCtxt.get("advancedHourRange"));
                            additionalQuery = Utils.getWorkingHourQuery((String) reportCtxt.get("advancedHourRange"));

                        } else {
                            Long startHour = (Long) reportCtxt.get("startHour");
                            Long endHour = (Long) reportCtxt.get("endHour");
                            if (endHour != null && startHour != null && endHour > 0) {
                                if (startHour < endHour) {
                                    LOGGER.log(Level.FINE, "timerange : {0} - {1}", new Object[]{reportCtxt.get("startHour"), reportCtxt.get("endHour")});
                                    additionalQuery = Utils.getWorkingHourQuery(startHour + "-" + endHour);
                                    LOGGER.log(Level.FINE, "workinghour script is : {0}", additionalQuery);
                                } else if (endHour < startHour) {
                                    String timeRange = "0" + "-" + endHour + "," + startHour + "-" + "23";
                                    LOGGER.log(Level.FINE, "timerange : {0}", timeRange);
                                    additionalQuery = Utils.getWorkingHourQuery(timeRange);
                                    LOGGER.log(Level.FINE, "workinghour script is : {0}", additionalQuery);
                                }
                            }
                        }

                        // The weekday filter is joined to any hour filter with a comma.
                        if (reportCtxt.containsKey("daysOfWeek")) {
                            if (!"".equals(additionalQuery)) {
                                additionalQuery += ",";
                            }
                            additionalQuery += Utils.getWeekDaysQuery(pack.getStartTimeInLong(), pack.getEndTimeInLong(), (String[]) reportCtxt.get("daysOfWeek"));
                        }
                        LOGGER.log(Level.FINE, "addtional query is : {0}", additionalQuery);
                        updateSearchDataSAForExport(query, pack, repstartIndex, rependIndex, originalQuery, additionalQuery);
                    } else {
                        updateBatchDataSA(query, pack, repstartIndex, rependIndex, originalQuery);
                    }
                }
            } else {
                // The pipe form loads its rows at once, so next() uses the parent's iteration.
                skipBatchExportHandling = true;
                updateBatchData(query, pack, repstartIndex, rependIndex);
            }

            //Update Function column names 
            Iterator<Map.Entry<Integer, String>> fnItr = ela_Desc_Fn_Cols.entrySet().iterator();
            while (fnItr.hasNext()) {
                Map.Entry<Integer, String> entry = fnItr.next();
                columnNames.set(entry.getKey(), entry.getValue());
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Position of ":groupby" in the definition text, -1 when there is no group by; calculateIndex
     * below is the same for ":Calculate".
     */
    int groupByIndex;
    /**
     * Column position to function-style column name, filled only when the inner column of that
     * function is stored.
     */
    private final HashMap<Integer, String> ela_Desc_Fn_Cols = new HashMap<Integer, String>();
    int calculateIndex;

    /**
     * Fills columnNames and, in parallel, selectedColumnIndexesList, the stored-column position
     * that each output column reads. Three sources in order: an explicit selection from the
     * context, a correlation rule's field list, or the column list of the definition.
     */
    private void handleColumnChange(Row rbb, String ruleId) {
        String colChanged = (String) reportCtxt.get("colChanged");

        selectedColumnIndexesList = new ArrayList();
        // selectedCols is a dash-separated list of stored-column positions, e.g. "0-3-7". The
        // position equal to storedColumns.size() stands for STARTTIME, and -10 for MESSAGE.
        if ("true".equals(colChanged)) {

            String selectedCols = (String) reportCtxt.get("selectedCols");
            if (selectedCols != null) {
                // Splitting only on a dash that follows a digit keeps the minus sign of -10:
                // "0--10-3" gives "0", "-10" and "3".
                String[] str = selectedCols.split("(?<=\\d)-");
                String colName = null;
                for (int i = 0; i < str.length; i++) {
                    int index = Integer.parseInt(str[i]);
                    if (index == storedColumns.size()) {
                        colName = "STARTTIME";
                    } else if (index == -10) {
                        colName = "MESSAGE";
                        hasMessage = true;
                    } else {
                        colName = (String) storedColumns.get(index);
                    }
                    columnNames.add(colName);
                    selectedColumnIndexesList.add(new Integer(index));
                }
                // The given selection is kept verbatim as the index string and no definition
                // columns are read.
                selectedColumnIndexes = selectedCols;
                return;
            }
        }
        // For correlation the columns come from the rule and selectedColumnIndexesList stays
        // empty. A custom rule named customchildrule uses the child rule id; another custom rule
        // gets only the EVID_TO_INDEX column.
        if ("true".equals((String) reportCtxt.get("Correlation"))) {
            // Get correlation fields list
            Long rule = 0L;
            if ("true".equals((String) reportCtxt.get("iscustomrule"))) {
                String childRid = (String) reportCtxt.get("childruleid");
                String rbbName = (String) reportCtxt.get("RBBNAME");

                if (rbbName.equals("customchildrule")) {
                    rule = Long.valueOf(childRid);
                    columnNames = CorrelationField.get_instance().getFieldsList(rule);

                } else {
                    rule = Long.valueOf(ruleId);
                    columnNames.add("EVID_TO_INDEX");
                }
            } else {
                rule = Long.valueOf(ruleId);
                columnNames = CorrelationField.get_instance().getFieldsList(rule);
            }
            LOGGER.log(Level.FINER, "RawTableModel.Correlation FIelds list Criteria ----> ruleId  is() ...   " + columnNames + "--->" + rule);
            
        } else {
            // The column list is the part of SQLSTRING before the group-by or where marker,
            // separated by colons; "*" entries are skipped and do not take a position.
            String columns = (String) rbb.get("SQLSTRING");
            int criteriaIndex = columns.indexOf(":where");
            if (groupByIndex > -1) {
                columns = columns.substring(0, groupByIndex);
            } else if (criteriaIndex > -1) {
                columns = columns.substring(0, criteriaIndex);
            }
            int index;
            StringBuffer buffer = new StringBuffer();
            StringTokenizer colToken = new StringTokenizer(columns, ":");
            int colIndex = 0;
            while (colToken.hasMoreTokens()) {
                String colName = colToken.nextToken();
                if ("*".equals(colName.trim())) {
                    continue;
                }
                index = -1;
                // STARTTIME gets the position one past the last stored column, which the row
                // builders treat as having no stored value.
                if ("STARTTIME".equals(colName)) {
                    index = storedColumns.size();
                } else {
                    index = storedColumns.indexOf(colName);
                }

                if (index < 0) {
                    // Indexed fields get -1, -2 and so on in order of appearance, and MESSAGE gets
                    // -10; no negative index reads a stored value.
                    if (indexedFields.contains(colName)) {
                        try {
                            fieldsInSelect.add(colName);
                        } catch (NullPointerException e) {
                            fieldsInSelect = new ArrayList(4);
                            fieldsInSelect.add(colName);
                        }
                        index = -fieldsInSelect.size();
                    } else if ("MESSAGE".equals(colName)) {
                        index = -10;
                        hasMessage = true;
                    } else {
                        // For a function column such as "FN(COL)" the position is recorded for
                        // formatting even when COL is not stored; only when COL is stored is the
                        // output column renamed to COL for the search and remembered for restoring
                        // its header.
                        Matcher m = funcPattern.matcher(colName);
                        if (m.find()) {
                            String column = m.group(1);
                            index = storedColumns.indexOf(column);
                            LOGGER.log(Level.FINER, "Column : " + column + " " + index);
                            formatColumn.put(colName, new Integer(colIndex));
                            if (index > -1) {
                                ela_Desc_Fn_Cols.put(colIndex, colName);
                                colName = column;
                            }
                        }
                    }
                }
                columnNames.add(colName);
                selectedColumnIndexesList.add(new Integer(index));
                // The index string uses the same dash-separated form as the selectedCols input, so
                // it can be sent back as a later selection.
                buffer.append(index + "");
                if (colToken.hasMoreTokens()) {
                    buffer.append("-");
                }
                colIndex++;
            }
            selectedColumnIndexes = buffer.toString();

        }
    }

    private List selectedColumnIndexesList = null;

    /**
     * Splits on a single character but keeps empty pieces, unlike StringTokenizer: "|1|a" gives
     * "", "1" and "a". A string with n separators always yields n+1 pieces, and an empty string
     * yields one empty piece.
     */
    private List specialTokenizer(String str, char token) {
        List result = new ArrayList();
        int length = str.length();
        int startIndex = 0;
        int i = 0;
        for (i = 0; i < length; i++) {
            char c = str.charAt(i);
            if (c == token) {
                String temp = str.substring(startIndex, i);
                result.add(temp);
                startIndex = i + 1;
            }
        }
        result.add(str.substring(startIndex, i));
        return result;
    }

    private String selectedColumnIndexes = null;

    /**
     * Runs a paged search for the pipe form "resources|match|criteria|logtypes|fields", where the
     * last two pieces are optional; fewer than three pieces make the iterator throw. Each result
     * row is split into stored columns and reduced to the selected columns, and the paging
     * pointers come from and return to the context.
     */
    private void updateBatchData(String query, TimePack pack, int start, int end) throws Exception {

        List tokenResult = specialTokenizer(query, '|');
        boolean basicSearch = false;
        Constraint luceneConstraint = null;
        Iterator orToken = tokenResult.iterator();
        String commaString = null;
        Constraint resConstraint[] = new Constraint[0];
        commaString = (String) orToken.next();
        // Each comma-separated resource becomes a RESOURCE constraint with condition 1, after
        // placeholder substitution.
        if (commaString.length() > 0) {
            String[] commaArray = commaString.split(",");
            resConstraint = new Constraint[commaArray.length];
            for (int i = 0; i < commaArray.length; i++) {
                String resource = replaceString("RESOURCE", commaArray[i]);
                resConstraint[i] = new Constraint("RESOURCE", resource, 1, storedColumns);
            }
        }

        // The match condition joins several criteria; an empty piece keeps the default 1.
        int matchCondition = 1;
        String searchTerm = (String) reportCtxt.get("sTerm");
        String condition = (String) orToken.next();
        if (condition.length() > 0) {
            matchCondition = Integer.parseInt(condition);
        }

        commaString = (String) orToken.next();
        // The window becomes two TIME bounds with conditions 5 and 6, always from the TimePack.
        LongConstraint timeConstraint[] = {
            new LongConstraint("TIME", pack.getStartTimeInLong(), 5, storedColumns),
            new LongConstraint("TIME", pack.getEndTimeInLong(), 6, storedColumns)};
        LuceneCriteria luceneCrit = null;
        if (searchTerm != null) {
            basicSearch = true;
        }
        boolean hasVPNCriteria = false;
        StringBuffer highLightBuffer = new StringBuffer();
        Constraint luceneConstraintArr[] = new Constraint[0];
        // Each criterion must split into exactly three colon tokens COLUMN:condition:value; any
        // other count leaves a null slot in the array, and so does a value that itself contains a
        // colon.
        if (commaString.length() > 0) {
            String[] commaArray = commaString.split(",");
            luceneConstraintArr = new Constraint[commaArray.length];
            for (int i = 0; i < luceneConstraintArr.length; i++) {
                String criteria = commaArray[i];
                StringTokenizer cToken = new StringTokenizer(criteria, ":");
                if (cToken.countTokens() == 3) {
                    String column = cToken.nextToken();
                    int condi = Integer.parseInt(cToken.nextToken());
                    String value = cToken.nextToken();
                    if (dnsColumns.contains(column)) {
                        value = DNSResolverThread.getInstance().getSearchTextFromDNSHash(value);
                    } else if (column.startsWith("VPN")) {
                        hasVPNCriteria = true;
                    }
                    value = replaceString(column, value);
                    luceneConstraintArr[i] = new Constraint(column, value, condi, storedColumns);
                    // Values with a condition other than 2 and longer than two characters are
                    // collected as highlight terms, joined by "|".
                    if (condi != 2 && value.length() > 2) {
                        highLightBuffer.append(value);
                        highLightBuffer.append("|");
                    }
                }
            }
            // One criterion is used as is; several are combined with the match condition.
            if (luceneConstraintArr.length > 1) {
                luceneConstraint = new Constraint(luceneConstraintArr, matchCondition);
            } else {
                luceneConstraint = luceneConstraintArr[0];
            }
        }

        if (highLightBuffer.length() > 0) {
            // Drops the trailing "|" added after the last highlight term.
            highLightString = highLightBuffer.substring(0, highLightBuffer.length() - 1);
        } else {
            highLightString = "";
        }
        luceneCrit = new LuceneCriteria(resConstraint, timeConstraint, luceneConstraint, basicSearch);
        // A simple search term replaces the highlight terms collected above.
        if (basicSearch) {
            luceneCrit.setSimpleSearchTerm(searchTerm);
            highLightString = searchTerm;
        }
        // The fourth piece, when present and non-empty, restricts log types.
        if (orToken.hasNext()) {
            commaString = (String) orToken.next();
            if (commaString.length() > 0) {
                Constraint logTypeConstraint[] = formConstraints(commaString);
                luceneCrit.setLogTypeCriteria(logTypeConstraint);
            }
        }
        Constraint fieldCriteria = null;
        Constraint luceneFieldCriteria[] = null;
        // A fifth piece gives the field criteria, combined with condition 0 when there are
        // several. Without it, table "u" or "lt" requires that LOGTYPE with condition 1, and any
        // other table applies LOGTYPE "t" with condition 2.
        if (orToken.hasNext()) {
            commaString = (String) orToken.next();
            luceneFieldCriteria = formConstraints(commaString);
            if (luceneFieldCriteria.length == 1) {
                fieldCriteria = luceneFieldCriteria[0];
            } else {
                fieldCriteria = new Constraint(luceneFieldCriteria, 0);
            }
        } else if ("u".equals(reportCtxt.get("table"))) {
            fieldCriteria = new Constraint("LOGTYPE", "u", 1, storedColumns);
        } else if ("lt".equals(reportCtxt.get("table"))) {
            fieldCriteria = new Constraint("LOGTYPE", "lt", 1, storedColumns);
        } else {
            fieldCriteria = new Constraint("LOGTYPE", "t", 2, storedColumns);
        }

        if (fieldCriteria != null) {
            luceneCrit.setLuceneFieldCriteria(fieldCriteria);
        }

        // The page size is end minus start. A previous-page request starts from startPoint, a
        // refresh also from startPoint, and a next-page request from endPoint.
        int requiredHitsCount = end - start;
        int pageEnd = end;
        boolean goToPrevPage = false;
        String searchStartPoint = null;
        if (reportCtxt.get("prev") != null) {
            goToPrevPage = true;
            searchStartPoint = (String) reportCtxt.get("startPoint");
        } else if (reportCtxt.get("refresh") != null) {
            searchStartPoint = (String) reportCtxt.get("startPoint");
        } else {
            searchStartPoint = (String) reportCtxt.get("endPoint");
        }
        int searchStart[] = null;
        int storedPoint[] = null;
        int totalPoint[] = null;
        // The first forward page starts from zero pointers; any other page decodes the three
        // pointers from the context.
        if (start == 0 && !goToPrevPage) {
            searchStart = new int[]{0, 0, 0};
            storedPoint = new int[]{-1, -1};
            totalPoint = new int[]{0, 0, 0};
        } else {
            searchStart = splitPointer(searchStartPoint, 3, 0);
            storedPoint = splitPointer((String) reportCtxt.get("storedPoint"), 2, -1);
            totalPoint = splitPointer((String) reportCtxt.get("totalPoint"), 3, 0);
            // A refresh pulls the running total back by the size of the last page. With a page
            // size of 50, a total of 120 becomes 100 and a total of 150 (remainder 0, taken as 50)
            // also becomes 100.
            if (reportCtxt.get("refresh") != null) {
                int modValue = totalPoint[1] % requiredHitsCount;
                if (modValue == 0) {
                    modValue = requiredHitsCount;
                }
                totalPoint[1] -= modValue;
            }
        }

        LOGGER.log(Level.FINER,
                " criteria ::{0} isbasicSearch {1} requireedHitsCount {2} startIndex ::{3} startDoc {4} startRow {5} storedIndex {6} storedDoc {7} realDocsTotal {8} previousPageEnd {9} approxTotal {10}",
                new Object[]{luceneCrit, new Boolean(basicSearch), new Integer(requiredHitsCount),
                    new Integer(searchStart[0]), new Integer(searchStart[1]), new Integer(searchStart[2]), new Integer(storedPoint[0]), new Integer(storedPoint[1]), new Integer(totalPoint[0]), new Integer(totalPoint[1]), new Integer(totalPoint[2])
                });
        logSearchAPIResult = LogSearchAPI.getBatchResult(luceneCrit, requiredHitsCount, searchStart[0], searchStart[1], searchStart[2], storedPoint[0], storedPoint[1], totalPoint[0], totalPoint[1], totalPoint[2], goToPrevPage, new String[0]); // No I18N

        // The formatter is given both column lists before any row is formatted.
        format.init(storedColumns, columnNames);
        List row = null;

        List rawList = ((BatchResult) logSearchAPIResult).getMatchResults();
        Iterator rowIter = rawList.iterator();

        // Missing trailing columns, negative positions and the STARTTIME position all produce "-".
        while (rowIter.hasNext()) {
            String rowString = (String) rowIter.next();
            String[] resultCols = rowString.split(fieldDelimiter);
            int sizeOfcols = resultCols.length;
            row = new ArrayList();
            Iterator colIter = selectedColumnIndexesList.iterator();
            while (colIter.hasNext()) {
                String value = "-";
                int index = ((Integer) colIter.next()).intValue();
                if (index >= 0 && index != storedColumns.size()) {
                    if (index < sizeOfcols) {
                        value = resultCols[index];
                    }
                    value = format.formatValue(value, index);
                    row.add(value);
                } else {
                    row.add("-");
                }

            }
            // Uses the last column when CATEGORY is not stored or the row is shorter.
            if (pathIndex >= 0 && pathIndex < resultCols.length) {
                pathList.add(resultCols[pathIndex]);
            } else {
                pathList.add(resultCols[resultCols.length - 1]);
            }
            // The row end hook receives both the formatted row and every raw column of the stored
            // row.
            format.rowEnd(row, resultCols);
            tableData.add(row);
        }

        // With a VPN criterion or a STARTTIME column, the TIME header is renamed at the same
        // position to Raw.END_TIME.
        int timeIndex = columnNames.indexOf("TIME");
        if (timeIndex >= 0 && (hasVPNCriteria || columnNames.contains("STARTTIME"))) {
            columnNames.remove(timeIndex);
            columnNames.add(timeIndex, "Raw.END_TIME");
        }

        // The total is the search's approximate count, not the rows on this page.
        setTotalRecordsCount(((BatchResult) logSearchAPIResult).getApproxCount());
    }

    /**
     * Parses comma-separated COLUMN:condition:value criteria with placeholder substitution;
     * entries that do not split into exactly three tokens leave a null slot, and the array length
     * always equals the comma count plus one.
     */
    private Constraint[] formConstraints(String commaString) throws java.io.IOException {
        String[] commaArray = commaString.split(",");
        Constraint result[] = new Constraint[commaArray.length];
        for (int i = 0; i < result.length; i++) {
            String criteria = commaArray[i];
            StringTokenizer cToken = new StringTokenizer(criteria, ":");
            if (cToken.countTokens() == 3) {
                String column = cToken.nextToken();
                int condi = Integer.parseInt(cToken.nextToken());
                String value = cToken.nextToken();
                value = replaceString(column, value);
                result[i] = new Constraint(column, value, condi, storedColumns);
            }
        }
        return result;
    }

    /**
     * Decodes an underscore-joined pointer: "12_0_340" with size 3 gives [12, 0, 340]. A null
     * pointer gives size copies of the default. Fewer tokens than size make the tokenizer throw,
     * extra tokens are ignored, and a non-number throws NumberFormatException.
     */
    private int[] splitPointer(String pointer, int size, int defaultValue) {
        int[] result = new int[size];
        if (pointer == null) {
            for (int i = 0; i < size; i++) {
                result[i] = defaultValue;
            }
            return result;
        }
        StringTokenizer token = new StringTokenizer(pointer, "_");
        for (int i = 0; i < size; i++) {
            result[i] = Integer.parseInt(token.nextToken());
        }
        return result;
    }

    /**
     * A BatchResult after the pipe form, a CombinedResult after the UI search, and null after the
     * graph, distinct-value and export paths.
     */
    public Object getLuceneResultObj() {
        return logSearchAPIResult;
    }

    private Object logSearchAPIResult = null;

    /**
     * Reads the time from whichever result type the last search stored.
     */
    public long getSearchTime() {
        if (logSearchAPIResult instanceof BatchResult) {
            return ((BatchResult) logSearchAPIResult).getSearchTime();
        } else if (logSearchAPIResult instanceof CombinedResult) {
            return ((CombinedResult) logSearchAPIResult).getSearchTime();
        } else {
            return luceneResult.getSearchTime();
        }
    }

    /**
     * Filled only by updateBatchData, one entry per row in table order.
     */
    public List getPathList() {
        return pathList;
    }

    /**
     * The dash-separated column positions, either the given selection or the one built from the
     * definition.
     */
    public String getSelectedColumnIndexes() {
        return selectedColumnIndexes;
    }

    private String highLightString = null;

    /**
     * Set only by updateBatchData: the highlight terms joined by "|", the simple search term, or
     * empty.
     */
    public String highLightString() {
        return highLightString;
    }

    /**
     * Fills every ${name} placeholder, then lets the formatter rewrite the value for its column.
     * Lookup order: the context key, the key in upper case, then LaUtil.getappHostFormatId unless
     * it answers "0", and finally the bare name. With Severity set to "1,2", "${Severity}" becomes
     * "1,2"; quoteReplacement keeps any '$' or '\' in a context value literal. Context values used
     * here must be Strings.
     */
    private String replaceString(String column, String value) {

        StringBuffer sb = new StringBuffer();
        Matcher m = replacePattern.matcher(value);
        while (m.find()) {
            String toBeReplaced = m.group(1);
            Object replacement = reportCtxt.get(toBeReplaced);
            if (replacement == null) {
                replacement = reportCtxt.get(toBeReplaced.toUpperCase());
            }
            if (replacement == null) {
                replacement = LaUtil.getappHostFormatId(toBeReplaced);
                if (replacement.equals("0")) {
                    replacement = null;
                }
            }
            if (replacement == null) {
                replacement = toBeReplaced.trim();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement((String) replacement));
        }
        m.appendTail(sb);
        value = sb.toString();
        return format.formatCriteria(column, value);
    }

    /**
     * Same placeholder filling against a given map, without the format id lookup and without the
     * formatter; a missing name is left as the bare name.
     */
    private String replaceString(String title, Map subReportParams) {
        StringBuffer sb = new StringBuffer();
        Matcher m = replacePattern.matcher(title);
        while (m.find()) {
            String toBeReplaced = m.group(1);
            Object replacement = subReportParams.get(toBeReplaced);
            if (replacement == null) {
                replacement = subReportParams.get(toBeReplaced.toUpperCase());
            }
            if (replacement == null) {
                replacement = toBeReplaced.trim();
            }
            m.appendReplacement(sb, replacement.toString());
        }
        m.appendTail(sb);
        title = sb.toString();
        return title;
    }

    /**
     * True only for two unsigned numbers joined by one dash, such as "10-20".
     */
    private boolean isNumericRange(String key) {
        return key.matches("\\d+-\\d+");
    }

    /**
     * True only for a minus sign followed by digits, such as "-5".
     */
    private boolean isNegativeValue(String key) {
        return key.matches("-\\d+");
    }

    /**
     * Builds the constraint for one column from a possibly multi-valued text. Values split on
     * commas with optional quotes around them, except for LOGONID and condition 8, which keep the
     * whole text. A range "3-5" expands to 3, 4 and 5 (a reversed range stays one value), a
     * negative number gets a backslash, and under condition 4 a trailing '$' is cut and condition
     * 8 used. Several values join with condition 1 under conditions 2 and 7, otherwise with 0.
     */
    private Constraint getConstraint(String column, String value, int condition) throws IOException {
        value = replaceString(column, value);
        String values[] = value.split("'?,'?");
        if ("LOGONID".equals(column)) {
            values = new String[]{value};
        }
        if (condition == 8) {
            values = new String[]{value};
        }

        ArrayList constraints = new ArrayList();

        for (int i = 0; i < values.length; i++) {
            String v = values[i];
            if (isNumericRange(v)) {
                String[] range = v.split("-");
                int start = Integer.parseInt(range[0]);
                int end = Integer.parseInt(range[1]);
                if (start > end) {
                    constraints.add(new Constraint(column, v, condition, storedColumns));
                } else {
                    // One constraint per number, so a range like "1-1000" produces 1000
                    // constraints.
                    for (int j = start; j <= end; j++) {
                        constraints.add(new Constraint(column, Integer.toString(j), condition, storedColumns));
                    }
                }
            } else if (isNegativeValue(v)) {
                constraints.add(new Constraint(column, "\\" + v, condition, storedColumns));
            } else if (v.endsWith("$") && condition == 4) {
                v = v.substring(0, v.lastIndexOf('$'));
                constraints.add(new Constraint(column, v, 8, storedColumns));
            } else {
                constraints.add(new Constraint(column, v, condition, storedColumns));
            }
        }
        // Under conditions 2 and 7 on MSGFIELD a match-all constraint is added to the same group,
        // which also makes the group size exceed one.
        if ((condition == 2 || condition == 7) && "MSGFIELD".equals(column)) {
            constraints.add(new Constraint("*", "*", 1, storedColumns));
        }
        int groupCriteria = 0;
        if (constraints.size() > 1 && (condition == 7 || condition == 2)) {
            groupCriteria = 1;
        }
        return getConstraintFromList(constraints, groupCriteria);
    }

    /**
     * Parses a criteria expression into one Constraint. Each leaf "(COLUMN:condition:value)" is
     * parsed and queued in order and replaced by "C"; then each pass turns every innermost "(...)"
     * into one combined constraint, until only "C" with optional brackets remains. For
     * "((A:1:x)&&(B:1:y))" the first step gives "(C&&C)" with a and b queued, and one pass gives
     * "C" with their AND group. The text must reduce to a single C, since the loop ends only then.
     */
    private Constraint getConstraint(String crit) throws IOException {
        Matcher m = constraintPattern.matcher(crit);
        LinkedList conQueue = new LinkedList();
        StringBuffer newCrit = new StringBuffer();
        while (m.find()) {
            // The limit of 3 keeps any colons inside the value: "COL:1:a:b" gives "COL", "1" and
            // "a:b".
            String conStrings[] = m.group(1).split(":", 3);
            conQueue.add(getConstraint(conStrings[0], conStrings[2], Integer.parseInt(conStrings[1])));
            m.appendReplacement(newCrit, "C");
        }
        m.appendTail(newCrit);

        boolean temp = true;
        boolean b = false;
        while (temp) {
            LinkedList conQueueNew = new LinkedList();
            m = bracesPattern.matcher(newCrit.toString());
            newCrit = new StringBuffer();
            while (m.find()) {
                b = true;
                String base = m.group(1);
                conQueueNew.add(parseBase(base, conQueue));
                m.appendReplacement(newCrit, "C");
            }
            m.appendTail(newCrit);
            // Constraints not consumed in this pass stay queued behind the new ones, in the same
            // left-to-right order as the "C" marks they stand for.
            conQueueNew.addAll(conQueue);
            if (newCrit.equals("C") || newCrit.toString().matches("[(]*C[)]*")) {
                temp = false;
            }
            if (b) {
                conQueue = conQueueNew;
            }
        }
        Constraint con = (Constraint) conQueue.removeFirst();
        return con;
    }

    /**
     * Combines the queued constraints for one bracket group: each 'C' takes the next one from the
     * head of the queue. A pair "&&" sets condition 1 and a pair "||" sets 0; the last pair seen
     * applies to the whole group, so "C&&C||C" joins all three with 0. Without an operator the
     * default 1 is used.
     */
    private Constraint parseBase(String base, LinkedList queue) {
        boolean ampPrecedes = false;
        boolean pipePrecedes = false;
        ArrayList tempArr = new ArrayList();
        int condition = 1;
        for (int i = 0; i < base.length(); i++) {
            char c = base.charAt(i);
            switch (c) {
                case '&':
                    if (ampPrecedes) {
                        ampPrecedes = false;
                        condition = 1;
                    } else {
                        ampPrecedes = true;
                    }
                    break;

                case '|':
                    if (pipePrecedes) {
                        pipePrecedes = false;
                        condition = 0;
                    } else {
                        pipePrecedes = true;
                    }
                    break;

                case 'C':
                    tempArr.add(queue.removeFirst());
                    break;
            }
        }
        return getConstraintFromList(tempArr, condition);
    }

    /**
     * Returns null for an empty list, the single constraint for one entry, and otherwise a group
     * with the given match condition, so callers check for null.
     */
    private Constraint getConstraintFromList(ArrayList list, int matchCondition) {
        Constraint constraint = null;
        if (list.size() > 1) {
            Constraint con[] = new Constraint[list.size()];
            con = (Constraint[]) list.toArray(con);
            constraint = new Constraint(con, matchCondition);
        } else if (list.size() == 1) {
            constraint = (Constraint) list.get(0);
        }
        return constraint;
    }
    /**
     * False only when the last graph search reported an incomplete graph; stays true when no graph
     * search ran.
     */
    private boolean completeGraph = true;

    public boolean isCompleteGraph() {
        return completeGraph;
    }

    /**
     * Builds graph rows of [time key, hit count] from a time-vs-hits search over the window with
     * the user's access map, and sets two column names. On any search failure it logs and returns
     * without touching the table.
     */
    private void handleGraphData(String query, TimePack pack) {

        isGraphData = true;

        // Keeps only the criteria after "where:" and drops the combined-search prefix, as the
        // graph search takes the bare query.
        query = getCriteriaFromSqlString(query);

        long timeArr[] = {pack.getStartTimeInLong(), pack.getEndTimeInLong()};
        FacetingImpl.FacetHitsResultStorer result = null;
        try {
            boolean completeGraphReq = Boolean.parseBoolean((String) reportCtxt.get("completeGraph"));
            Map<String, Collection<?>> accessMap = null;
            // A page (RawTag) has no status updater: the user comes from the context, as in updateBatchDataSA.
            Long userID = reportStatusUpdater != null ? reportStatusUpdater.getReportUserMapID() : (Long) reportCtxt.get("USER_ID");
            Long viewId = reportStatusUpdater != null ? reportStatusUpdater.getReportUserViewID() : null;
            if (viewId == null) {
                String tempViewId = (String) reportCtxt.get("VIEW_ID");
                viewId = Long.parseLong(tempViewId != null ? tempViewId : "0");
            }

            String adminServerID = (String) reportCtxt.get("adminServerAccessMap");
            if (adminServerID == null && reportStatusUpdater != null) {
                adminServerID = reportStatusUpdater.getReportAccessMap();
            }
            Map<String, Collection<?>> adminAccessMap = (adminServerID != null) ? LaUtil.jsonToAccessMap(new JSONObject(adminServerID)) : null;
            accessMap = (adminAccessMap == null) ? LaUtil.getAccessMap(userID, viewId) : adminAccessMap;

            result = LogSearchAPI.getTimeVsHitsValues(query, timeArr[0], timeArr[1], pack.getTimeZone(), accessMap, completeGraphReq, (String) reportCtxt.get("flagId"));
        } catch (Exception e) {
            try {
                throw new Exception(e);
            } catch (Exception ex) {
                Logger.getLogger(RawTableModel.class.getName()).log(Level.SEVERE, null, ex);
            }
            return;
        }
        completeGraph = result.isCompleteGraph();
        List<String> timeList = result.getStorerKeyList();
        List<Integer> hitsList = result.getStorerHitsCountList();

        List rowsList = new ArrayList();

        // Keys and counts are paired by index; a shorter count list makes get throw, and that row
        // is printed and left out.
        for (int i = 0; i < timeList.size(); i++) {
            List columnsList = new ArrayList();
            try {
                columnsList.add(timeList.get(i));
                columnsList.add(hitsList.get(i));
                rowsList.add(columnsList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        tableData = rowsList;
        setTotalRecordsCount(rowsList.size());
        timeFieldName = result.getTimeFieldName();
        timePattern = result.getTimePattern();
        columnNames = Arrays.asList(new String[]{"HITS", "TIME"});
        // The time pattern and field name go into the context as well as the fields, where later
        // report steps can find them.
        reportCtxt.put("timePattern", timePattern);
        reportCtxt.put("timeField", timeFieldName);
    }

    public String getTimeFieldName() {
        return timeFieldName;
    }

    public String getTimePattern() {
        return timePattern;
    }

    /**
     * Returns the text after "where:" (only when it is not at position 0) and then removes a
     * leading "_|_|combined|", so "A:B:where:_|_|combined|x" gives "x".
     */
    private String getCriteriaFromSqlString(String query) {
        int whereIndex = query.indexOf("where:");
        if (whereIndex > 0) {
            String defaultCriteria = query.substring(whereIndex + 6);
            query = defaultCriteria;
        }
        if (query.indexOf("_|_|combined|") > -1) {
            query = query.substring("_|_|combined|".length());
        }
        return query;
    }
    /**
     * Field names seen per key-value pair in the last UI search, as reported by the combined
     * result.
     */
    private HashMap<String, HashSet<String>> kvpairFields = null;

    public HashMap<String, HashSet<String>> getKvpairFields() {
        return kvpairFields;
    }
    /**
     * The query string given to CombinedCriteria; getQueryStr returns it.
     */
    private String derivedSearchStr = null;
    /**
     * Lower-cased log type name or format id to that type's field list, taken from the leading
     * JSON of a combined query.
     */
    private Map typeVsViewFields = null;
    /**
     * Start and end of the search window in milliseconds; set while criteria are built and read by
     * getStartTime and getEndTime.
     */
    private long[] timeArr = null;
    /**
     * Column key to header text for the CSV export, built from the first non-empty row and then
     * reused for every later row and batch, so the header is written only once.
     */
    private LinkedHashMap<String, String> viewFieldsForCSVExport;
    /**
     * Log types from the last LAExpression row's Log_Type value, split on commas.
     */
    private String[] selectedLogTypes;

    /**
     * Builds derivedSearchStr and timeArr for the combined search and returns the parsed criteria.
     * A combined query or a predefined new report uses the query text directly plus any time
     * filter and returns null criteria; every other query is parsed through
     * getLuceneCriteriaForBatchSearch after severity and FIM adjustments.
     */
    private LuceneCriteria getConstructedLuceneCriteriaSA(String query, TimePack pack, String completeQuery) throws Exception {
        combinedSearchQuery = query.indexOf("_|_|combined|") > -1;

        typeVsViewFields = new HashMap();
        boolean clearViewFields = false;
        if (combinedSearchQuery) {
            clearViewFields = true;
            // A combined query may start with a JSON object of per-type fields, such as
            // {"typeA":"F1,F2"}. Each key becomes its format id when that id is positive, and UI
            // requests add HOSTTYPE, FORMATID and Search Type to each list. The object is cut at
            // the first '}', so field lists cannot contain one.
            if (completeQuery.trim().startsWith("{")) {
                //Extract field per logtype from query
                String fieldsPerLogTypeStr = completeQuery.substring(0, completeQuery.indexOf("}") + 1);
                JSONObject j = new JSONObject(fieldsPerLogTypeStr);
                for (Iterator itr = j.keys(); itr.hasNext();) {
                    String key = (String) itr.next();
                    String value = j.optString(key);
                    try {
                        Long formatID = SystemCustomPatternHandler.getInstance().getFormatIdForName(key);
                        key = formatID > 0 ? formatID.toString() : key;
                    } catch (Exception exp) {
                        LOGGER.log(Level.WARNING, " Error while fetching formatID for -->" + key, exp);
                    }
                    if (!isExportReq) {
                        value = value + ",HOSTTYPE,FORMATID,Search Type";
                    }
                    typeVsViewFields.put(key.toLowerCase(), Arrays.asList(value.split(",")));
                }
                LOGGER.log(Level.FINER, "RawTableModel.updateBatchDataSA() ...  typeVsViewFields Map is " + typeVsViewFields);

                //Replace the per logtype fields with * 
                query = query.replace(fieldsPerLogTypeStr, "* ");
                LOGGER.log(Level.FINER, "RawTableModel.updateBatchDataSA() ... modified query is :::::::::: " + query);
            }
        }

        query = getCriteriaFromSqlString(query);
        boolean isUI = false;
        if (reportCtxt.containsKey("baseUrl") && ("cd.do".equals(reportCtxt.get("baseUrl")) || "orclCompleteData.do".equals(reportCtxt.get("baseUrl")))) {
            isUI = true;
        }

        String tableName = (String) reportCtxt.get("table");
        if (reportCtxt.containsKey("rName")) {
            // Punctuation is removed from the report name in the context.
            reportCtxt.put("rName", ((String) reportCtxt.get("rName")).replaceAll("\\p{Punct}", ""));
        }

        LOGGER.log(Level.FINER, "Query " + query);
        LuceneCriteria luceneCrit = null;
        boolean isApproxCountNeeded = false;
        if (combinedSearchQuery) {
            isApproxCountNeeded = true;
            timeArr = new long[]{pack.getStartTimeInLong(), pack.getEndTimeInLong()};
            derivedSearchStr = query;
            try {
                // A time filter from getTimeFilterDataList is added with AND; errors are printed
                // and the query runs unfiltered.
                String timeFilterStr = getTimeFilterQuery();
                if (timeFilterStr != null) {
                    derivedSearchStr += (" AND " + timeFilterStr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("true".equals((String) reportCtxt.get("predef_new_report"))) {
            derivedSearchStr = query;
            try {
                String timeFilterStr = getTimeFilterQuery();
                if (timeFilterStr != null) {
                    derivedSearchStr += (" AND " + timeFilterStr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            timeArr = new long[]{pack.getStartTimeInLong(), pack.getEndTimeInLong()};
            isApproxCountNeeded = true;
        } else {
            // When the query has a SEVERITY criterion after position 0 and the context asks for
            // "all", the lower-case key is expanded to every severity name.
            if ((query.indexOf("COMMON_SEVERITY") > 0 || query.indexOf("SEVERITY") > 0) && "all".equals(reportCtxt.get("severity"))) {
                reportCtxt.put("severity", "emergency,alert,critical,error,warning,notice,information,debug");

            }

            // With Severity "All" on the FIM table the CHANGETYPE placeholder criterion is removed
            // together with one adjoining "&&".
            if ("All".equals((String) reportCtxt.get("Severity")) && "FIM".equals(tableName)) {
                query = query.replaceAll("(&&)?\\(CHANGETYPE:1:\\$\\{\\w+\\}\\)(&&)?", "");
            }

            // The original value is restored after parsing, because the branches below overwrite
            // Severity with list positions just for placeholder substitution.
            String tempSeverity = (String) reportCtxt.get("Severity");
            List sevList = "Windows".equals(tableName) ? LuceneFormatter.winSeverity : LuceneFormatter.sysSeverity;
            // The condition digit of the first SEVERITY criterion decides how the chosen names
            // become list positions.
            if (query.matches(".*\\(SEVERITY:\\d:\\$\\{Severity\\}.*")) {
                String sev = (String) reportCtxt.get("Severity");

                if (sev != null) {
                    String sevStrings[] = sev.toLowerCase().split(",");
                    Pattern p = Pattern.compile("SEVERITY:(\\d):");
                    Matcher m = p.matcher(query);
                    m.find();
                    int condition = Integer.parseInt(m.group(1));

                    switch (condition) {
                        case 1: {
                            // When every severity is chosen, the severity criterion is replaced by
                            // the fixed clause shown, so no per-severity filter remains.
                            if ("All".equals(sev) || sevStrings.length == sevList.size()) {
                                query = query.replaceAll("(&&)?\\(SEVERITY:\\d:\\$\\{\\w+\\}\\)(&&)?", "((HOSTTYPE:2:FIM,FIREEYE,VCENTER,SYMANTEC,SYMANTEC_DLP,VULNERABILITY)(*:1:*))");
                            } else {
                                // Names become list positions: with list [a, b, c], "b,c" gives
                                // "1,2". An unknown name leaves an empty entry, so "x,b" gives
                                // ",1".
                                StringBuffer sevNumbers = new StringBuffer();
                                int indeX = -1;
                                for (int i = 0; i < sevStrings.length; i++) {
                                    indeX = sevList.indexOf(sevStrings[i]);
                                    if (indeX >= 0) {
                                        sevNumbers.append(indeX);
                                    }
                                    sevNumbers.append(",");
                                }
                                sevNumbers.deleteCharAt(sevNumbers.length() - 1);
                                reportCtxt.put("Severity", sevNumbers.toString());

                            }
                            break;
                        }

                        // An exclusion becomes an inclusion of the complement: with list [a, b, c,
                        // d], excluding "b" gives "0,2,3". Excluding every severity sets zero
                        // records and returns null criteria.
                        case 2: {
                            query = query.replaceAll("SEVERITY:2:", "SEVERITY:1:");
                            if (sevStrings.length == sevList.size()) {
                                setTotalRecordsCount(0L);
                                LOGGER.log(Level.INFO, "Severity is not all equal to all severities, returning");
                                return luceneCrit;
                            } else {
                                StringBuffer sevNumbers = new StringBuffer();
                                int iterCount = 0;
                                for (Iterator iterator = sevList.iterator(); iterator.hasNext();) {
                                    String severity = (String) iterator.next();
                                    boolean sevNeeded = true;

                                    for (int i = 0; i < sevStrings.length; i++) {
                                        if (severity.equals(sevStrings[i])) {
                                            sevNeeded = false;
                                            break;
                                        }
                                    }
                                    if (sevNeeded) {
                                        sevNumbers.append(iterCount);
                                        sevNumbers.append(",");
                                    }
                                    iterCount++;
                                }
                                sevNumbers.deleteCharAt(sevNumbers.length() - 1);
                                reportCtxt.put("Severity", sevNumbers.toString());
                            }
                        }
                    }
                }

            }


            // Some named blocks and FIM exports append extra criteria text from the context; with
            // SOURCE "NA" the FILENAME placeholder criterion is removed first.
            if ("FIM_Details".equals(reportCtxt.get("RBBNAME"))) {
                query = query + reportCtxt.get("searchCtrFim");

            }
            if (reportCtxt.get("rbbCriteria") != null && ((String) reportCtxt.get("rbbCriteria")).contains("FIM_Export")) {
                if ("NA".equals((String) reportCtxt.get("SOURCE"))) {
                    query = query.replaceAll("(&&)?\\(FILENAME:1:\\$\\{\\w+\\}\\)(&&)?", "");
                }
                if (((String) reportCtxt.get("fimCriteria")) != null) {
                    query = query + reportCtxt.get("fimCriteria");

                }

            }
            // For correlation searches the client criteria come from the searchCrtObj member;
            // quoteReplacement adds a backslash before each '\' and '$', and single quotes are
            // removed before the text is appended.
            if ("true".equals(reportCtxt.get("iscorrelationSearch"))) {
                String clientCondition = (String) reportCtxt.get("searchCrt");

                if (clientCondition != null && !clientCondition.isEmpty()) {
                    JSONObject jsObj = new JSONObject(clientCondition);
                    String CritCor = jsObj.optString("searchCrtObj");
                    LOGGER.info("RawTableModel Correlation ----> User defined criteria from Client " + CritCor);
                    CritCor = java.util.regex.Matcher.quoteReplacement(CritCor);
                    CritCor = CritCor.replaceAll("'", "");
                    LOGGER.info("RawTableModel Correlation --->User defined criteria after Matcher Quote replacement" + CritCor);
                    query = query + CritCor;
                    LOGGER.log(Level.FINER, "RawTableModel.Correlation Final Criteria  is() ...   " + CritCor);
                }
            }
            luceneCrit = getLuceneCriteriaForBatchSearch(query, pack);
            reportCtxt.put("Severity", tempSeverity);
            // The derived query is rebuilt from the parsed criteria, so it reflects the
            // placeholder values, plus any time filter.
            derivedSearchStr = getGroupByQuery(luceneCrit);
            try {
                String timeFilterStr = getTimeFilterQuery();
                if (timeFilterStr != null) {
                    derivedSearchStr += (" AND " + timeFilterStr);
                }
            } catch (Exception e) {
            }
            // The window is read back from the parsed time bounds, which for the LastEvents blocks
            // is the last six days rather than the TimePack.
            Constraint[] timeConstraint = luceneCrit.getTimeCriteria();
            timeArr = new long[]{(Long) timeConstraint[0].getValue(), (Long) timeConstraint[1].getValue()};
            isApproxCountNeeded = (luceneCrit != null && luceneCrit.isApproxCountNeeded()) || "true".equals(reportCtxt.get("advsrch"));
        }
        return luceneCrit;
    }

    /**
     * Runs one UI page of the combined search and fills the table. Group-by and calculated columns
     * are cut out of completeQuery, paging pointers come from the context, the user's access map
     * limits the search, and UI rows are formatted and wrapped in labels.
     */
    private void updateBatchDataSA(String query, TimePack pack, int start, int end, String completeQuery) throws Exception {

        combinedSearchQuery = query.indexOf("_|_|combined|") > -1;
        LuceneCriteria luceneCrit = getConstructedLuceneCriteriaSA(query, pack, completeQuery);
        LOGGER.log(Level.FINER, "derived Search Query is {0}", derivedSearchStr);

        String groupByField = "";
        List<String> viewFieldGroupBy = new ArrayList<String>();
        LuceneCriteria lucCrit = new LuceneCriteria();
        String secondQuery = "";
        String secondQueryCritStr = "";
        List<String> calculateFieldList = new ArrayList<String>();

        // Expected layout: ":groupby:FIELD:SecondQuery:V1 AS N1:V2 AS
        // N2:grpbyWhr:CRITERIA:Calculate:C1 = ...:where:..."; 9, 13 and 11 are the lengths of
        // ":groupby:", ":SecondQuery:" and ":Calculate:". A ":where:" must follow, or the
        // substring throws.
        if (groupByIndex > -1) { //Is Group By Case
            secondQuery = completeQuery.substring(groupByIndex + 9, completeQuery.indexOf(":where:"));
            //calculate
            if (calculateIndex > -1) {
                String calculateFields = secondQuery.substring(secondQuery.indexOf(":Calculate:") + 11);
                String[] calculateFieldsArray = calculateFields.split(":");
                secondQueryCritStr = secondQuery.substring(secondQuery.indexOf("grpbyWhr:") + 9, secondQuery.indexOf(":Calculate"));
                calculateFieldList = Arrays.asList(calculateFieldsArray);
                for (String str : calculateFieldList) {
                    // Calculated columns add the text before " =" as a header, so "Sum = a+b" adds
                    // "Sum".
                    columnNames.add(str.substring(0, str.indexOf(" =")));
                }
            } else {
                secondQueryCritStr = secondQuery.substring(secondQuery.indexOf("grpbyWhr:") + 9);
            }
            lucCrit = getLuceneCriteriaForBatchSearch(secondQueryCritStr, pack);
            groupByField = secondQuery.substring(0, secondQuery.indexOf(":SecondQuery"));
            String[] viewFieldArray = secondQuery.substring(secondQuery.indexOf(":SecondQuery:") + 13, secondQuery.indexOf(":grpbyWhr:")).split(":");
            viewFieldGroupBy = Arrays.asList(viewFieldArray);
            for (String str : viewFieldArray) {
                // Each group-by view field adds the text after " AS " as a header, so "COUNT(X) AS
                // Total" adds "Total".
                columnNames.add(str.substring(str.indexOf(" AS ") + 4));
            }
        }

        // A copy of the headers at this point, so later header changes do not reach the search;
        // combined searches send none and rely on the per-type field map instead.
        List viewFields = combinedSearchQuery ? new ArrayList() : new ArrayList(columnNames);
        LOGGER.log(Level.FINER, "View Fields are {0}", viewFields);

        int requiredHitsCount = end - start;
        boolean isFwdSearch = reportCtxt.get("prev") == null;
        boolean isRefresh = reportCtxt.get("refresh") != null;
        String prevStartIndexId = "-1";
        String prevEndIndexId = "-1";
        int start_doc_row_ids[] = null;
        int end_doc_row_ids[] = null;
        int stored_index_doc_ids[] = null;
        int prevDoc_current_approx_total[] = null;
        int basicPrevDocIdArr[] = null;
        // {Integer.MAX_VALUE, 0} is the start pointer used for a fresh search, both as start and
        // end document/row pair.
        int initDocRowIds[] = {Integer.MAX_VALUE, 0};
        long basicCount = 0;
        boolean isLastPage = Boolean.parseBoolean("" + reportCtxt.get("isLastPage"));
        
        // The first forward page and the last page always start fresh; other pages decode
        // startIndex, endIndex, startPoint, endPoint, storedPoint, totalPoint, basicDocIdArr and
        // basicCount, falling back to the fresh values where a key is missing.
        if ((start == 0 && isFwdSearch) || isLastPage) {
            start_doc_row_ids = initDocRowIds;
            end_doc_row_ids = initDocRowIds;
            stored_index_doc_ids = new int[]{-1, -1};
            prevDoc_current_approx_total = new int[]{0, 0, 0};
            basicPrevDocIdArr = new int[]{-1, Integer.MAX_VALUE};
        } else {
            prevStartIndexId = (String) reportCtxt.get("startIndex");
            prevEndIndexId = (String) reportCtxt.get("endIndex");
            prevStartIndexId = (prevStartIndexId != null) ? prevStartIndexId : "-1";
            prevEndIndexId = (prevEndIndexId != null) ? prevEndIndexId : "-1";
            start_doc_row_ids = (reportCtxt.get("startPoint") != null) ? splitPointer((String) reportCtxt.get("startPoint"), 2, 0) : initDocRowIds;
            end_doc_row_ids = (reportCtxt.get("endPoint") != null) ? splitPointer((String) reportCtxt.get("endPoint"), 2, 0) : initDocRowIds;
            stored_index_doc_ids = splitPointer((String) reportCtxt.get("storedPoint"), 2, -1);
            prevDoc_current_approx_total = splitPointer((String) reportCtxt.get("totalPoint"), 3, 0);
            basicPrevDocIdArr = reportCtxt.get("basicDocIdArr") != null ? splitPointer((String) reportCtxt.get("basicDocIdArr"), 2, 0) : new int[]{-1, Integer.MAX_VALUE};
            basicCount = reportCtxt.get("basicCount") != null ? Long.parseLong(reportCtxt.get("basicCount") + "") : 0;
        }

        // Combined searches return each row as a map of field to value, other searches a list in
        // view-field order.
        LuceneConstants.ResultFormat resultFormat = LuceneConstants.ResultFormat.LIST_OF_LIST;
        if (combinedSearchQuery) {
            resultFormat = LuceneConstants.ResultFormat.LIST_OF_MAP;
        }
        LOGGER.log(Level.FINER, "prevStartIndexId : {0} & prevEndIndexId : {1} & start_doc_row_ids : {2} & end_doc_row_ids : {3} & stored_index_doc_ids : {4} & prevDoc_current_approx_total : {5} & basicPrevDocIdArr : {6}", new Object[]{prevStartIndexId, prevEndIndexId, start_doc_row_ids[0] + "_" + start_doc_row_ids[1], end_doc_row_ids[0] + "_" + end_doc_row_ids[1], stored_index_doc_ids[0] + "_" + stored_index_doc_ids[1], prevDoc_current_approx_total[0] + "_" + prevDoc_current_approx_total[1] + "_" + prevDoc_current_approx_total[2], basicPrevDocIdArr[0] + "_" + basicPrevDocIdArr[1]});
        LOGGER.log(Level.FINER, "ResultFormat : {0}, requiredHitsCount : {1}, isFwdSearch : {2}, isRefresh : {3}", new Object[]{resultFormat, requiredHitsCount, isFwdSearch, isRefresh});

        boolean highlightReq = false;
        if (combinedSearchQuery && !isExportReq) {
            if (!viewFields.isEmpty()) {
                viewFields.add("Search Type");
            }
            highlightReq = true;
        }
        searchResultFormat = resultFormat;
        // The index ids must be integer text; "-1" is used when no previous page exists.
        CombinedCriteria combCrit = new CombinedCriteria(derivedSearchStr, new String[0], "HOSTID", Integer.parseInt(prevStartIndexId), Integer.parseInt(prevEndIndexId), timeArr, viewFields, resultFormat, requiredHitsCount, isFwdSearch, isRefresh);
        String zoneID = (String) reportCtxt.get("clientTimeZoneID");
        combCrit.setTimeZoneID(zoneID);
        combCrit.setTimeFormat(DateFormatUtil.getDisplayDateformat());

        Map<String, Collection<?>> accessMap = null;

        // Unlike the export path, the user comes only from the context; an admin access map as
        // JSON replaces the user and view lookup.
        Long userID = (Long) reportCtxt.get("USER_ID");
        String tempViewId = (String) reportCtxt.get("VIEW_ID");
        Long viewId = Long.parseLong(tempViewId != null ? tempViewId : "0");

        String adminServerID = (String) reportCtxt.get("adminServerAccessMap");
        Map<String, Collection<?>> adminAccessMap = (adminServerID != null) ? LaUtil.jsonToAccessMap(new JSONObject((String) reportCtxt.get("adminServerAccessMap"))) : null;
        accessMap = (adminAccessMap == null) ? LaUtil.getAccessMap(userID, viewId) : adminAccessMap;

        combCrit.setAccessMap(accessMap);

        combCrit.setBatchSearchInputs(luceneCrit, start_doc_row_ids, end_doc_row_ids, stored_index_doc_ids, prevDoc_current_approx_total);
        combCrit.setLogTypeBasedCSVExport(isLogTypeBasedCSVExport);
        if (groupByIndex > -1) {
            LOGGER.log(Level.FINER, "Going in, secondQuery ==> {0} & secondQueryCrit ==> {1} & groupByField ==>{2} & viewField ==>{3}", new Object[]{secondQuery, secondQueryCritStr, groupByField, viewFieldGroupBy});
            combCrit.setSingleGroupByDetails(groupByField, getGroupByQuery(lucCrit), viewFieldGroupBy);
            if (calculateIndex > -1) {
                combCrit.setCalculateFieldDetails(calculateFieldList);
            }
            LOGGER.log(Level.FINER, "Coming out");
        }
        LOGGER.log(Level.FINER, "basicPrevDocIdArr[0] = {0}, basicPrevDocIdArr[1] = {1}, basicCount = {2}", new Object[]{basicPrevDocIdArr[0], basicPrevDocIdArr[1], basicCount});
        combCrit.setBasicSearchInputs(basicPrevDocIdArr, basicCount, LuceneConstants.SearchCount.APPROX);

        if ("recentincident".equals(reportCtxt.get("RBBNAME"))) {
            combCrit.setFindRecentResults(true);
        }
        // The partial exact count arrives as "count_pointer", e.g. "1200_3" gives 1200 and 3; any
        // other shape keeps 0 and Integer.MAX_VALUE. MaxPartialCountDirs defaults to 10.
        long partialExactCount = 0;
        int partialCountIndexPtr = Integer.MAX_VALUE;
        int maxDirsForPartialCount = Integer.parseInt(System.getProperty("MaxPartialCountDirs", "10"));
        String partialCountDetails = (String) reportCtxt.get("partialCountDetails");
        if (partialCountDetails != null) {
            String[] details = partialCountDetails.split("_");
            if (details.length == 2) {
                partialExactCount = Long.parseLong(details[0]);
                partialCountIndexPtr = Integer.parseInt(details[1]);
            }
        }
        LOGGER.log(Level.FINER, "partialExactCount : {0}, partialCountIndexPtr : {1}, maxDirsForPartialCount : {2}", new Object[]{partialExactCount, partialCountIndexPtr, maxDirsForPartialCount});
        combCrit.setBasicPartialCountDetails(partialExactCount, partialCountIndexPtr, maxDirsForPartialCount);

        if (reportCtxt.get("flagId") != null) {
            combCrit.setFlagId((String) reportCtxt.get("flagId"));
        }

        combCrit.setHighLightResults(highlightReq);

        // Without explicit view fields the search is given the per-type field map and the fields
        // to leave out.
        if (viewFields.isEmpty()) {
            LOGGER.log(Level.FINER, "typeVsViewFields got from session is {0}", typeVsViewFields);
            if (typeVsViewFields != null) {
                combCrit.setLogTypeVsViewFieldsMap(typeVsViewFields);
            }
            HashSet exclFields = LuceneUtil.getELAExcludeFields();
            if (exclFields != null) {
                combCrit.setExcludeFields(exclFields);
            }
        }
        combCrit.setFormatIdVsTypeNameMap(SystemCustomPatternHandler.getInstance().getIdVsLogTypeNameMap());
        // The last page is searched in ascending document order.
        combCrit.searchOnDocIdASC(isLastPage);
        combCrit.setCacheEnabled(true);
        // A missing cacheId uses -1; a non-numeric one is logged and setCacheId is not called.
        try {
        String cacheIdStr = reportCtxt.containsKey("cacheId") ? reportCtxt.get("cacheId").toString() : "-1";
        combCrit.setCacheId(Long.valueOf(cacheIdStr));
        }catch(NumberFormatException e) {
        	LOGGER.info("cannot parse cacheId:"+reportCtxt.get("cacheId"));
        }
        CombinedResult combResults = null;
        if (sqlType == 51) {
            LOGGER.log(Level.FINER, "Lucene Correlation");
            combResults = new BaseSearchHandler().getCorrelSearchResults(combCrit);
        } else {
            LOGGER.log(Level.FINER, "Lucene UnivIndex");
            combResults = new CombinedSearchHandler().getSearchResults(combCrit);
        }
        kvpairFields = combResults.getAllFieldNamesForKVPair();

        if (isExportReq && combinedSearchQuery) {
            List resultList = combResults.getSearchResultList();
            resultList = getReportConverterResultList(resultList, searchResultFormat, viewFields);
            setTotalRecordsCount(tableData.size());
        } else {
            this.tableData = getReportConverterResultList(combResults.getSearchResultList(), searchResultFormat, viewFields);
            setTotalRecordsCount(combResults.getTotalCount());
        }

        // A combined search shows a single MESSAGE column whatever was selected.
        if (combinedSearchQuery) {
            columnNames.clear();
            columnNames.add("MESSAGE");
        } else {
            // The TIME column is never wrapped in a label.
            HashSet excludeLinkingFieldIndexes = new HashSet<Integer>();
            int timeIndex = viewFields.indexOf("TIME");
            if (timeIndex > -1) {
                excludeLinkingFieldIndexes.add(timeIndex);
            }

            boolean isUI = false;
            if (reportCtxt.containsKey("baseUrl") && ("cd.do".equals(reportCtxt.get("baseUrl")) || "orclCompleteData.do".equals(reportCtxt.get("baseUrl")))) {
                isUI = true;
            }

            if (isUI || formatColumn.size() > 0) {
                boolean isOracleHost = false;
                String tableName = (String) reportCtxt.get("table");
                if (tableName == null) {
                    String rbbname = (String) reportCtxt.get("RBBNAME");
                    if (rbbname.toLowerCase().indexOf("mssql") != -1) {
                        tableName = LaUtil.getMssqlFormatId();
                    } else if (rbbname.toLowerCase().indexOf("oracle") != -1) {
                        tableName = LaUtil.getOrclFormatId();
                    } else if (rbbname.toLowerCase().indexOf("printer") != -1) {
                        tableName = LaUtil.getPrintServerFormatId();
                    } else if (rbbname.toLowerCase().indexOf("firewall") != -1) {
                        tableName = "Cisco Device";
                    }
                }
                if ((tableName != null) && (tableName.equals(LaUtil.getOrclFormatId()) || tableName.equals(LaUtil.getPrintServerFormatId()) || tableName.equals(LaUtil.getMssqlFormatId()) || tableName.equals(LaUtil.getappHostFormatId("TerminalLogs")))) {
                    isOracleHost = true;
                }
                List row = null;
                // The message column is MESSAGE, else STATEMENT, else -1, in which case no column
                // is tokenised.
                int mesgIndex = viewFields.indexOf("MESSAGE");
                if (mesgIndex == -1) {
                    mesgIndex = viewFields.indexOf("STATEMENT");
                }
                int randCount = 0;
                // randCount carries across rows so every label id on the page is distinct; linking
                // applies only to UI pages that are not exports.
                for (int i = 0; i < combResults.getAvailResultCount(); i++) {
                    row = (List) tableData.get(i);
                    if (formatColumn.size() > 0) {
                        format.formatFunction(row, formatColumn);
                    }
                    if (isUI && !isExportReq) {
                        randCount = linkAll(row, randCount, mesgIndex, excludeLinkingFieldIndexes);
                    }
                }
            }
        }
        logSearchAPIResult = combResults;
    }
    
    /* Builds CSV rows with per log type columns when a search report is exported as CSV */
     private List<List<String>> getResultStringForCSVExport(List<List<LinkedHashMap>> searchResults, List<String> viewFieldsArgs) {
        LOGGER.fine("viewFieldsArgs:" + viewFieldsArgs);
        JSONObject logSpecificFieldsFromDO = null;

        //get logSpecificFields
        try {
            // Only the last LAExpression row and the last ReportBuildingBlock row count; the
            // block's leading JSON is lower-cased so its keys match lower-cased log type names.
            DataObject DOCopy = dobj;
            for (Iterator RowItr = DOCopy.getRows("LAExpression"); RowItr.hasNext();) {
                Row LARow = (Row) RowItr.next();
                String value = (String) LARow.get("VALUE");
                JSONObject JSONValue = new JSONObject(value);
                selectedLogTypes = ((String) JSONValue.get("Log_Type")).split(",");
            }

            for (Iterator ReportBuildingBlockRowItr = DOCopy.getRows("ReportBuildingBlock"); ReportBuildingBlockRowItr.hasNext();) {
                Row ReportBuildingBlockRow = (Row) ReportBuildingBlockRowItr.next();
                String sqlString = (String) ReportBuildingBlockRow.get("SQLSTRING");
                String logSpecificFields = sqlString.substring(0, sqlString.indexOf("}") + 1);
                logSpecificFieldsFromDO = new JSONObject(logSpecificFields.toLowerCase());
                LOGGER.fine("Getting value from logSpecificFieldsFromDO Object: " + logSpecificFieldsFromDO.toString());
            }

        } catch (Exception ex) {
            LOGGER.info("Exception while getting json object from data object : " + ex.toString());
            ex.printStackTrace();
        }
        List<List<String>> resultStrList = new ArrayList<List<String>>();
        StringBuilder str = new StringBuilder();
        for (List<LinkedHashMap> row : searchResults) {
            if (row.size() == 0) {
                continue;
            }
            LinkedHashMap<String, Object> mapData = row.get(0);
            if (viewFieldsForCSVExport == null) {
                viewFieldsForCSVExport = new LinkedHashMap<String, String>();
                viewFieldsForCSVExport.put("MESSAGE", getI18NString("MESSAGE"));
                Map<String, List<String>> typeVsFieldMap = LogIndexingAPI.getInstance().getTypeVsViewFieldsMap();

                // Without selected types the first row's LOGTYPE decides the fields, followed by
                // every key present in that row.
                if (selectedLogTypes == null || selectedLogTypes.length == 0) {
                    String logType = (String) mapData.get("LOGTYPE");
                    LOGGER.fine("firstLogType:" + logType);
                    List<String> viewFields = typeVsFieldMap.get(logType);

                    if (viewFields != null) {
                        viewFields.addAll(viewFieldsArgs);
                        for (String viewField : viewFields) {
                            viewFieldsForCSVExport.put(viewField, getI18NString(viewField));
                        }
                    }

                    if (logSpecificFieldsFromDO != null) {
                        try {
                            LOGGER.fine("Getting values from logSpecificFieldsFromDO : " + (String) logSpecificFieldsFromDO.get(logType.toLowerCase()));
                            String[] logSpecificFields = ((String) logSpecificFieldsFromDO.get(logType.toLowerCase())).toUpperCase().split(",");
                            for (String logSpecificField : logSpecificFields) {
                                viewFieldsForCSVExport.put(logSpecificField, getI18NString(logSpecificField));
                            }
                        } catch (Exception exp) {
                            LOGGER.info("Exception while getting values from logSpecificFieldsFromDO JSON : " + exp.toString());
                            exp.printStackTrace();
                        }
                    }
                    for (Map.Entry<String, Object> entry : mapData.entrySet()) {
                        viewFieldsForCSVExport.put(entry.getKey(), getI18NString(entry.getKey()));
                    }
                } else if (selectedLogTypes.length == 1 && "All Log Types".equalsIgnoreCase(selectedLogTypes[0])) {
                    Set<String> allLogTypes =  typeVsFieldMap.keySet();
                    for (String Logtype : allLogTypes) {
                        List<String> viewFields = typeVsFieldMap.get(Logtype);                  

                        if (viewFields != null) {
                            for (String viewField : viewFields) {
                                viewFieldsForCSVExport.put(viewField, getI18NString(viewField));
                            }
                        }
                        if (logSpecificFieldsFromDO != null) {
                            try {
                                LOGGER.fine("Getting values from logSpecificFieldsFromDO : " + (String) logSpecificFieldsFromDO.get(Logtype.toLowerCase()));
                                String[] logSpecificFields = ((String) logSpecificFieldsFromDO.get(Logtype.toLowerCase())).toUpperCase().split(",");
                                for (String logSpecificField : logSpecificFields) {
                                    viewFieldsForCSVExport.put(logSpecificField, getI18NString(logSpecificField));
                                }
                            } catch (Exception exp) {
                                LOGGER.info("Exception while getting values from logSpecificFieldsFromDO JSON : " + exp.toString());
                                exp.printStackTrace();
                            }
                        }
                    }
                } else {
                    // Each selected type is looked up in lower case, then through FormatDetails by
                    // name; when both fail the first row's keys are used.
                    int logTypeCount = 0;
                    for (logTypeCount = 0; logTypeCount < selectedLogTypes.length; logTypeCount++) {
                        LOGGER.fine("Adding fields for : " + selectedLogTypes[logTypeCount]);
                        List<String> viewFields = typeVsFieldMap.get(selectedLogTypes[logTypeCount].toLowerCase());
                        if(viewFields == null){
                            viewFields = getFieldsForFormatIDFromLuceneUtil(selectedLogTypes[logTypeCount]);
                        }
                        if (viewFields != null) {
                            for (String viewField : viewFields) {
                                viewFieldsForCSVExport.put(viewField, getI18NString(viewField));
                            }
                        }
                        if (viewFields == null) {
                            String logType = (String) mapData.get("LOGTYPE");
                            LOGGER.fine("firstLogType:" + logType);

                            if (viewFields != null) {
                                viewFields.addAll(viewFieldsArgs);
                                for (String viewField : viewFields) {
                                    viewFieldsForCSVExport.put(viewField, getI18NString(viewField));
                                }
                            }
                            for (Map.Entry<String, Object> entry : mapData.entrySet()) {
                                viewFieldsForCSVExport.put(entry.getKey(), getI18NString(entry.getKey()));
                            }
                        }
                        if (logSpecificFieldsFromDO != null) {
                            try {
                                LOGGER.fine("Getting values from logSpecificFieldsFromDO : " + (String) logSpecificFieldsFromDO.get(selectedLogTypes[logTypeCount].toLowerCase()));
                                String[] logSpecificFields = ((String) logSpecificFieldsFromDO.get(selectedLogTypes[logTypeCount].toLowerCase())).toUpperCase().split(",");
                                for (String logSpecificField : logSpecificFields) {
                                    viewFieldsForCSVExport.put(logSpecificField, getI18NString(logSpecificField));
                                }
                            } catch (Exception exp) {
                                LOGGER.info("Exception while getting values from logSpecificFieldsFromDO JSON : " + exp.toString());
                                exp.printStackTrace();
                            }
                        }
                    }
                }
                // Internal keys are dropped. MESSAGE is always in the map here, so RAWLOG is
                // always dropped.
                viewFieldsForCSVExport.remove("Search Type");
                viewFieldsForCSVExport.remove("FORMATID");
                viewFieldsForCSVExport.remove("HOSTTYPE");
                if (viewFieldsForCSVExport.containsKey("MESSAGE")) {
                    viewFieldsForCSVExport.remove("RAWLOG");
                }
                LOGGER.fine("viewFieldsForCSVExport:" + viewFieldsForCSVExport);

                //append new line ->headers                   
                str.append("\n\n");
                for (Map.Entry<String, String> columnNames : viewFieldsForCSVExport.entrySet()) {
                    str.append("\"");
                    str.append(columnNames.getValue());
                    str.append("\",");
                }

                List<String> rowHeader = new ArrayList<String>();
                rowHeader.add(str.toString());
                resultStrList.add(rowHeader);
                LOGGER.fine("rowHeader:" + rowHeader);
                str.setLength(0);

            }

            for (Map.Entry<String, String> viewFieldEntry : viewFieldsForCSVExport.entrySet()) {
                String actualField = viewFieldEntry.getKey();
                String modifiedField = viewFieldEntry.getValue();
                String fieldValue = (String) mapData.get(actualField);
                if (fieldValue == null) {
                    fieldValue = "-";
                }
                str.append("\"");
                // Embedded quotes are doubled, so a"b is written as "a""b",.
                str.append(fieldValue.replace("\"", "\"\""));
                str.append("\",");

            }

            List<String> rowStr = new ArrayList<String>();
            rowStr.add(str.toString());
            resultStrList.add(rowStr);
            str.setLength(0);
        }

        return resultStrList;
    }

    /**
     * For a CSV "Search Report" the CSV builder is used; otherwise each row becomes one text line
     * with "MESSAGE : text" first, a line break when more fields follow, and then "key : value"
     * pairs separated by four spaces. Internal keys are removed from the row maps themselves.
     * Empty rows and rows with no fields are left out.
     */
    private List<List<String>> getResultStringForExport(List<List<LinkedHashMap>> searchResults, List<String> viewFields) {

        String reportList = (String) reportCtxt.get("reportList");
        String reportFormat = (String) reportCtxt.get("FORMAT");
        if ((reportFormat != null && "CSV".equalsIgnoreCase(reportFormat)) &&
                (reportList != null && "Search Report".equalsIgnoreCase(reportList))) {
            return getResultStringForCSVExport(searchResults, viewFields);
        } else {

            List resultStrList = new ArrayList();
            String newLine = System.getProperty("line.separator");
            for (List<LinkedHashMap> row : searchResults) {
                if (row.size() == 0) {
                    continue;
                }
                LinkedHashMap mapData = row.get(0);
                mapData.remove("Search Type");
                mapData.remove("FORMATID");
                mapData.remove("HOSTTYPE");

                StringBuilder sb = null;

                // MESSAGE is taken out of the map so it is written once, at the start.
                String msg = (String) mapData.remove("MESSAGE");
                if (msg != null) {
                    sb = new StringBuilder();
                    sb.append(getI18NString("MESSAGE") + " : ").append(msg);
                    if (mapData.size() > 0) {
                        sb.append(newLine);
                    }

                }
                String prefix = "";
                int prefixLen = prefix.length();
                for (Iterator itr = mapData.entrySet().iterator(); itr.hasNext();) {
                    Map.Entry entry = (Map.Entry) itr.next();
                            sb = (sb == null) ? new StringBuilder().append(getI18NString((String) entry.getKey())).append(" : ").append(entry.getValue())
                            : sb.append(prefix).append(getI18NString((String) entry.getKey())).append(" : ").append(entry.getValue());
                    
                    if (prefixLen == 0) {
                        prefix = "    ";
                        prefixLen = prefix.length();
                    }
                }
                if (sb != null) {
                    List rowList = new ArrayList();
                    rowList.add(sb.toString());
                    resultStrList.add(rowList);
                }
            }
            return resultStrList;
        }
    }

    /**
     * Looks the trimmed text up in the parent's resource bundle and returns the text unchanged
     * when the key is missing or the lookup fails.
     */
    private String getI18NString(String input) {
        String toReturn = null;
        try {
            toReturn = bundle.getString(input.trim());
        } catch (Exception exp) {
            toReturn = input;
        }
        return toReturn;
    }

    /**
     * Parses a "_|_"-separated criteria string, plus any appended criteria and message term from
     * the context, into LuceneCriteria with field, search, message and time parts. The table
     * decides how appended columns are read and which delimiters the stored rows use. The first
     * piece holds field criteria and the rest are grouped by kind, each group then joined with the
     * match condition.
     */
    private LuceneCriteria getLuceneCriteriaForBatchSearch(String query, TimePack pack) throws java.io.IOException {

        boolean isApproxCountNeeded = false;
        String tableName = (String) reportCtxt.get("table");
        int matchCondition;
        // A CHANGETYPE criterion always selects the FIM table.
        if (query.contains("CHANGETYPE")) {
            tableName = "FIM";
        }
        String advSrch = (String) reportCtxt.get("advsrch");
        matchCondition = 1;
        // Advanced search reads its match condition from match; a missing or non-numeric value
        // keeps 1, since parseInt throws NumberFormatException for both.
        if (advSrch != null && "true".equals(advSrch)) {
            try {
                matchCondition = Integer.parseInt((String) reportCtxt.get("match"));
            } catch (NumberFormatException ne) {
                matchCondition = 1;
            }
            isApproxCountNeeded = true;
        }

        boolean isNormalHost = false;

        // Without a table key the block name is checked for a few substrings, each mapped to a
        // format id from LaUtil or to a fixed table name.
        if (tableName == null) {
            String rbbname = (String) reportCtxt.get("RBBNAME");
            rbbname = rbbname == null ? (String) reportCtxt.get("Rbb_Name") : rbbname;
            if (rbbname.toLowerCase().indexOf("mssql") != -1) {
                tableName = LaUtil.getMssqlFormatId();
            } else if (rbbname.toLowerCase().indexOf("oracle") != -1) {
                tableName = LaUtil.getOrclFormatId();
            } else if (rbbname.toLowerCase().indexOf("printer") != -1) {
                tableName = LaUtil.getPrintServerFormatId();
            } else if (rbbname.toLowerCase().indexOf("firewall") != -1) {
                tableName = "Cisco Device";
            }
        }
        // A table name that is not all digits, or none at all, counts as a named host table; an
        // all-digit name is a format id.
        if (tableName == null || !tableName.matches("\\d+")) {
            isNormalHost = true;
        }
        boolean isOracleHost = false;
        if (tableName != null && (tableName.equals(LaUtil.getOrclFormatId()) || tableName.equals(LaUtil.getPrintServerFormatId()) || tableName.equals(LaUtil.getMssqlFormatId()) || tableName.equals(LaUtil.getappHostFormatId("TerminalLogs")))) {
            isOracleHost = true;
        }

        String appendCrit = (String) reportCtxt.get("ac");
        ArrayList searchConstaints = new ArrayList();
        ArrayList msgConstraints = new ArrayList();
        ArrayList fieldConstraints = new ArrayList();
        // Appended criteria are parallel lists critCols, values and cons, split on "|" for named
        // tables and the four listed format ids, on "," otherwise. Values are HTML-unescaped,
        // conditions default to "1", and only as many pairs as the shorter of columns and values
        // are used.
        if ("true".equals(appendCrit)) {
            String delim = ",";
            if (isNormalHost || isOracleHost) {
                delim = "\\|";
            }

            String critCols[] = ((String) reportCtxt.get("critCols")).split(delim);
            String vals[] = StringEscapeUtils.unescapeHtml4((String) reportCtxt.get("values")).split(delim);
            String conditions[] = null;
            if (reportCtxt.get("cons") != null) {
                conditions = ((String) reportCtxt.get("cons")).split(delim);
            } else {
                conditions = new String[critCols.length];
                for (int i = 0; i < conditions.length; i++) {
                    conditions[i] = "1";
                }
            }
            int min = Math.min(critCols.length, vals.length);
            isApproxCountNeeded = true;
            if (isNormalHost) {
                for (int i = 0; i < min; i++) {
                    if (!storedColumns.contains(critCols[i]) && !"MESSAGE".equals(critCols[i])) {
                        // HOSTNAME values are replaced by the host's DNS_NAME from the Hosts table
                        // before the field constraint is built; a failed lookup is printed and
                        // keeps the typed name.
                        if (indexedFields.contains(critCols[i])) {
                            if ("HOSTNAME".equals(critCols[i])) {
                                try {
                                    DataObject hostDO = DataAccess.get("Hosts", new Criteria(new Column("Hosts", "HOST_NAME"), vals[i], 0));
                                    vals[i] = (String) hostDO.getFirstValue("Hosts", "DNS_NAME");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            fieldConstraints.add(getConstraint(critCols[i], vals[i], Integer.parseInt(conditions[i])));
                        } else {
                            // For a function column the value is matched against the event
                            // description table, and every key whose description equals it is
                            // joined with commas into one condition-1 constraint; no match adds
                            // nothing.
                            Matcher m = funcPattern.matcher(critCols[i]);
                            if (m.find()) {
                                String colName = m.group(1);
                                String value = null;
                                Hashtable desc = LuceneFormatter.getEventDesc();
                                for (Iterator iterator = desc.entrySet().iterator(); iterator.hasNext();) {
                                    Map.Entry entry = (Map.Entry) iterator.next();
                                    if (vals[i].equals(entry.getValue())) {
                                        if (value == null) {
                                            value = (String) entry.getKey();
                                        } else {
                                            value += "," + (String) entry.getKey();
                                        }
                                    }
                                }
                                if (value != null) {
                                    searchConstaints.add(getConstraint(colName, value, 1));
                                }

                            }
                        }
                    } else if ("SEVERITY".equals(critCols[i])) {
                        List sevList = "Windows".equals(tableName) ? LuceneFormatter.winSeverity : LuceneFormatter.sysSeverity;
                        // A severity name becomes its list position with condition 4; an unknown
                        // name gives -1.
                        searchConstaints.add(getConstraint(critCols[i], "" + sevList.indexOf(vals[i]), 4));
                    } else if ("MESSAGE".equals(critCols[i])) {
                        if (reportCtxt.containsKey("appId")) {
                            msgConstraints.add(getConstraint("RAWLOG", vals[i], Integer.parseInt(conditions[i])));
                        } else {
                            msgConstraints.add(getConstraint("MSGFIELD", vals[i], Integer.parseInt(conditions[i])));
                        }
                    } else {
                        // Backslashes are doubled, so "a\b" is searched as "a\\b".
                        String val = vals[i].replaceAll("\\\\", "\\\\\\\\");
                        searchConstaints.add(getConstraint(critCols[i], val, Integer.parseInt(conditions[i])));
                    }
                }
            } else {
                for (int i = 0; i < min; i++) {
                    if ("HOSTNAME".equals(critCols[i])) {
                        try {
                            DataObject hostDO = DataAccess.get("Hosts", new Criteria(new Column("Hosts", "HOST_NAME"), vals[i], 0));
                            vals[i] = (String) hostDO.getFirstValue("Hosts", "DNS_NAME");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        fieldConstraints.add(getConstraint(critCols[i], vals[i], Integer.parseInt(conditions[i])));
                    } else if (isPostgres) {
                        String formatId = reportCtxt.get("formatId").toString();
                        List formatIdToColsList = (List) LuceneUtil.getAllColumnMap().get(formatId);
                        if (formatIdToColsList.toString().contains(critCols[i])) {
                            String val = vals[i].replaceAll("\\\\", "\\\\\\\\");
                            searchConstaints.add(getConstraint(critCols[i], val, Integer.parseInt(conditions[i])));
                        } else {
                            int index = formatIdToColsList.toString().toUpperCase().indexOf(critCols[i]);
                            String criteriaCol = formatIdToColsList.toString().substring(index, index + critCols[i].length());
                            searchConstaints.add(getConstraint(criteriaCol, vals[i], Integer.parseInt(conditions[i])));
                        }
                    } else {
                        searchConstaints.add(getConstraint(critCols[i], vals[i], Integer.parseInt(conditions[i])));
                    }
                }
            }
        }
        String msgSearchTerm = (String) reportCtxt.get("msgTerm");
        // The free message term uses condition 4 on RAWLOG when that column is stored, else on
        // MESSAGE.
        String msgColumn = (storedColumns.contains("RAWLOG")) ? "RAWLOG" : "MESSAGE";
        if (msgSearchTerm != null && !"".equals(msgSearchTerm)) {
            searchConstaints.add(getConstraint(msgColumn, msgSearchTerm, 4));
            isApproxCountNeeded = true;
        }
        LongConstraint startTime = null;
        LongConstraint endTime = null;
        String rbbname = (String) reportCtxt.get("RBBNAME");
        if (rbbname != null && ("LastEvents_Unix".equals(rbbname) || "LastEvents_Windows".equals(rbbname))) {
            // The two LastEvents blocks ignore the TimePack and search the last six days,
            // 518,400,000 ms back from now.
            startTime = new LongConstraint("TIME", (System.currentTimeMillis() - 6L * 24 * 60 * 60 * 1000), 5, storedColumns);
            endTime = new LongConstraint("TIME", System.currentTimeMillis(), 6, storedColumns);
        } else {
            startTime = new LongConstraint("TIME", pack.getStartTimeInLong(), 5, storedColumns);
            endTime = new LongConstraint("TIME", pack.getEndTimeInLong(), 6, storedColumns);
        }
        LongConstraint timeConstraint[] = {startTime, endTime};
        String[] critArray = query.split("_\\|_");
        int spIndex = 0;

        // The first piece is always field criteria, joined with any HOSTNAME or indexed-field
        // constraints using condition 1.
        String fieldCriteriaString = critArray[spIndex++];
        if (fieldCriteriaString.length() > 0) {
            fieldConstraints.add(getConstraint(fieldCriteriaString));
        }
        Constraint fieldCriteria = getConstraintFromList(fieldConstraints, 1);

        ArrayList conList = new ArrayList();
        ArrayList userNameCons = new ArrayList();
        ArrayList nullUser = new ArrayList();
        ArrayList orcond = new ArrayList();
        for (int i = spIndex; i < critArray.length; i++) {
            if (critArray[i].length() > 0) {

                // For FIM a piece containing "||" is split and its halves are ORed; other pieces
                // are sorted by kind. The "(USERNAME:2" test must come before "(USERNAME:", which
                // matches both.
                if ("FIM".equalsIgnoreCase(tableName)) {

                    if (critArray[i].indexOf("||") > 0) {
                        String[] orArray = critArray[i].split("\\|\\|");
                        for (int k = 0; k < orArray.length; k++) {
                            orcond.add(getConstraint(orArray[k].trim()));
                        }
                    } else {
                        conList.add(getConstraint(critArray[i].trim()));
                    }
                } else if (critArray[i].indexOf("(MESSAGE:") >= 0) {
                    // MESSAGE criteria are rewritten to MSGFIELD and kept apart as message
                    // criteria.
                    critArray[i] = critArray[i].replaceAll("MESSAGE:", "MSGFIELD:");
                    msgConstraints.add(getConstraint(critArray[i]));
                } else if (critArray[i].indexOf("(USERNAME:2") >= 0) {
                    nullUser.add(getConstraint(critArray[i]));
                } else if (critArray[i].indexOf("(USERNAME:") >= 0) {
                    userNameCons.add(getConstraint(critArray[i]));
                } else {
                    conList.add(getConstraint(critArray[i]));
                }
            }
        }
        // Null-user criteria are ANDed, other user criteria ORed, remaining criteria ANDed and FIM
        // alternatives ORed, before all groups are joined with the match condition.
        Constraint nullUserConstraint = getConstraintFromList(nullUser, 1);
        if (nullUserConstraint != null) {
            searchConstaints.add(nullUserConstraint);
        }
        Constraint userConstraint = getConstraintFromList(userNameCons, 0);
        if (userConstraint != null) {
            searchConstaints.add(userConstraint);
        }

        Constraint queryConstraint = getConstraintFromList(conList, 1);
        if (queryConstraint != null) {
            searchConstaints.add(queryConstraint);
        }

        Constraint orConstraint = getConstraintFromList(orcond, 0);
        if (orConstraint != null) {
            searchConstaints.add(orConstraint);
        }

        Constraint searchConstraint = getConstraintFromList(searchConstaints, matchCondition);

        LuceneCriteria luceneCrit = new LuceneCriteria(new Constraint[]{}, timeConstraint, searchConstraint, false);

        // Named tables set the host type to 1 for the "Windows" table and 2 otherwise; format-id
        // tables instead get field and line delimiters, special ones for the four listed format
        // ids.
        if (isNormalHost) {
            format.setHostType(("Windows".equals(tableName)) ? 1 : 2);
        } else {
            Properties appDelimiters = new Properties();
            if (isOracleHost) {
                appDelimiters.setProperty("FIELD_DELIMITER", "<-->");
                appDelimiters.setProperty("LINE_DELIMITER", "<__>");
            } else {
                appDelimiters.setProperty("FIELD_DELIMITER", "\t");
                appDelimiters.setProperty("LINE_DELIMITER", "\n");
            }
            luceneCrit.setBatchDelimitors(appDelimiters);

        }
        if (fieldCriteria != null) {
            luceneCrit.setLuceneFieldCriteria(fieldCriteria);
        }
        if (hasMessage) {
            luceneCrit.setmsgFieldAvail(true);
        }
        if (msgConstraints.size() > 0) {
            luceneCrit.setMsgFieldCriteria(getConstraintFromList(msgConstraints, matchCondition));
        }
        // A failure while adding time filters is logged and the criteria are returned without
        // them.
        try {
            setTimeFilters(luceneCrit);
        } catch (Exception ex) {
            Logger.getLogger(RawTableModel.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
        luceneCrit.setApproxCountNeeded(isApproxCountNeeded);
        return luceneCrit;
    }

    /**
     * Replaces each cell of a row in place by HTML-escaped text in labels with ids
     * "column_counter", and returns the counter for the next row. Cells in excluded columns stay
     * unchanged. The message column (or every column when mesgIndex is -2) is split by the index
     * analyzer so each token gets its own label, keeping the original text between tokens.
     */
    private int linkAll(List row, int randCount, int mesgIndex, HashSet excludeLinkingFieldIndexes) {
        List returnRow = new ArrayList();
        int col = 0;

        for (Iterator iterator = row.iterator(); iterator.hasNext(); col++) {
            String value = (String) iterator.next();
            if (excludeLinkingFieldIndexes.contains(col)) {
                LOGGER.log(Level.FINER, "Column = {0} is in excludeLinkingField List", value);
            } else if (col == mesgIndex || mesgIndex == -2) {
                StringBuffer sb = new StringBuffer();
                TokenStream ts = null;
                try {
                    Analyzer analyzer = LogIndexingAPI.getInstance().getAnalyzer();
                    ts = analyzer.tokenStream("MESSAGE", new StringReader(value));
                    OffsetAttribute offsetAttribute = ts.addAttribute(OffsetAttribute.class);
                    // The token stream must be reset before incrementToken and closed afterwards,
                    // as Lucene requires; the finally block closes it on every path.
                    ts.reset();
                    int previousTokenEndIndex = 0;
                    while (ts.incrementToken()) {
                        int tokenStartIndex = offsetAttribute.startOffset();
                        // A token whose start lies before the end of the previous one is skipped,
                        // so overlapping tokens never repeat text. For "a b" in column 3 with
                        // counter 0 the result is two labels 3_0 and 3_1 with a space between
                        // them.
                        if (tokenStartIndex >= 0 && previousTokenEndIndex <= tokenStartIndex) {
                            if (tokenStartIndex > previousTokenEndIndex) {
                                sb.append(StringEscapeUtils.escapeHtml4(value.substring(previousTokenEndIndex, tokenStartIndex)));
                            }
                            int tokenEndIndex = offsetAttribute.endOffset();
                            String replacement = "<label id='" + col + "_" + randCount++ + "'>"
                                    + StringEscapeUtils.escapeHtml4(value.substring(tokenStartIndex, tokenEndIndex)) + "</label>";
                            sb.append(replacement);
                            previousTokenEndIndex = tokenEndIndex;
                        }
                    }
                    if (previousTokenEndIndex < value.length()) {
                        int totalLength = value.length();
                        String endString = value.substring(previousTokenEndIndex, totalLength);
                        sb.append(StringEscapeUtils.escapeHtml4(endString));
                    }
                } catch (IOException e) {
                    LOGGER.info("Exception while linking message:" + e.getMessage());
                } finally {
                    if (ts != null) {
                        try {
                            ts.close();
                        } catch (IOException ex) {
                            Logger.getLogger(RawTableModel.class
                                    .getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
                value = sb.toString();
                LOGGER.log(Level.FINE, "Value : " + value);
            } else {
                value = "<label href='javascript:void(0);' id='" + col + "_" + randCount++ + "'>" + StringEscapeUtils.escapeHtml4(value) + "</label>";
            }
            returnRow.add(value);
        }

        row.clear();
        row.addAll(returnRow);
        return randCount;

    }

    /**
     * Joins the filter windows into one query, e.g. "(TIME:[b1 TO e1] OR  TIME:[b2 TO e2])"; the
     * final 5 characters removed are the trailing " OR  ". Returns null when there are no windows.
     */
    private String getTimeFilterQuery() throws Exception {

        List<Long> list = getTimeFilterDataList();
        if (list.size() == 0) {
            return null;
        } else {
            StringBuilder timeFilterQuery = new StringBuilder();
            timeFilterQuery.append("(");
            // The list always holds begin and end times in pairs, so i + 1 is always in range.
            for (int i = 0; i < list.size(); i += 2) {
                timeFilterQuery.append("TIME:[").append(list.get(i)).append(" TO ").append(list.get(i + 1)).append("]");
                timeFilterQuery.append(" OR  ");
            }
            timeFilterQuery.replace((timeFilterQuery.length() - 5), timeFilterQuery.length(), "");
            timeFilterQuery.append(")");
            LOGGER.log(Level.FINER, "TimeFilter Query for Basic Search is {0}", timeFilterQuery.toString());
            return timeFilterQuery.toString();
        }
    }

    /**
     * Passes the same windows as a flat begin/end array with the position of the TIME column;
     * nothing is set when the list is empty.
     */
    private void setTimeFilters(LuceneCriteria luceneCrit) throws Exception {
        List<Long> list = getTimeFilterDataList();
        if (list.size() > 0) {
            long[] timeFilters = new long[list.size()];
            int i = 0;
            for (Long time : list) {
                timeFilters[i++] = time;
            }
            LOGGER.info("TIME LIST:" + list);
            luceneCrit.setTimeFilters(timeFilters, storedColumns.indexOf("TIME"));
        } else {
            LOGGER.log(Level.FINER, "NO TIME FILTERS");
        }
    }

    /**
     * Builds alternating begin and end times, in milliseconds, of the windows between startDate
     * and endDate that match the hour and weekday choices. It needs weekDay plus startHour or
     * nonworkHour in the context, with startHour and endHour as Long values; otherwise it returns
     * an empty list. A window still open at the end is closed at endDate.
     */
    private List getTimeFilterDataList() throws Exception {

        if ((reportCtxt.containsKey("startHour") || reportCtxt.containsKey("nonworkHour")) && reportCtxt.containsKey("weekDay")) {
            int startHour = ((Long) reportCtxt.get("startHour")).intValue();
            int endHour = ((Long) reportCtxt.get("endHour")).intValue();
            boolean nonworkHour = Boolean.parseBoolean((String) reportCtxt.get("nonworkHour"));
            boolean weekDay = Boolean.parseBoolean((String) reportCtxt.get("weekDay"));
            GregorianCalendar startDate = new GregorianCalendar();
            GregorianCalendar endDate = new GregorianCalendar();
            startDate.setTime(DateFormatUtil.getCalendarDate((String) reportCtxt.get("startDate")));
            endDate.setTime(DateFormatUtil.getCalendarDate((String) reportCtxt.get("endDate")));
            ArrayList<Long> list = new ArrayList();
            long begin = 0;
            long end = 0;
            // With both hours 0 only the weekday choice applies, stepping a day at a time: a
            // window opens on the first weekday and closes one second (1000 ms) before midnight of
            // the next Saturday or Sunday. Without weekDay the list stays empty.
            if (startHour == 0 && endHour == 0) {
                if (weekDay) {
                    while (startDate.compareTo(endDate) < 0) {
                        if (startDate.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SATURDAY || startDate.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SUNDAY) {
                            if (begin > 0) {
                                startDate.set(GregorianCalendar.HOUR_OF_DAY, 0);
                                startDate.set(GregorianCalendar.MINUTE, 0);
                                startDate.set(GregorianCalendar.SECOND, 0);
                                startDate.set(GregorianCalendar.MILLISECOND, 0);
                                end = startDate.getTimeInMillis() - 1000;
                                list.add(end);
                                begin = 0;
                                end = 0;
                            }
                        } else {
                            if (begin == 0) {
                                begin = startDate.getTimeInMillis();
                                list.add(begin);
                            }
                        }
                        startDate.add(GregorianCalendar.DAY_OF_MONTH, 1);
                    }
                    if (begin > 0) {
                        list.add(endDate.getTimeInMillis());
                    }
                }
            } else if (!nonworkHour && !weekDay) {
                int i = 0;
                while (startDate.compareTo(endDate) < 0) {
                    if (startDate.get(GregorianCalendar.HOUR_OF_DAY) <= endHour && startDate.get(GregorianCalendar.HOUR_OF_DAY) >= startHour) {
                        if (begin == 0) {
                            begin = startDate.getTimeInMillis();
                            list.add(begin);
                        }
                    } else {
                        if (begin > 0) {
                            startDate.set(GregorianCalendar.HOUR_OF_DAY, endHour);
                            startDate.set(GregorianCalendar.MINUTE, 0);
                            startDate.set(GregorianCalendar.SECOND, 0);
                            startDate.set(GregorianCalendar.MILLISECOND, 0);
                            end = startDate.getTimeInMillis() - 1000;
                            list.add(end);
                            begin = 0;
                            end = 0;
                        }
                    }
                    startDate.add(GregorianCalendar.HOUR_OF_DAY, 1);
                }
                if (begin > 0) {
                    list.add(endDate.getTimeInMillis());
                }
            } else if (nonworkHour && !weekDay) {
                while (startDate.compareTo(endDate) < 0) {
                    if (startDate.get(GregorianCalendar.HOUR_OF_DAY) < endHour && startDate.get(GregorianCalendar.HOUR_OF_DAY) > startHour) {
                        if (begin > 0) {
                            startDate.set(GregorianCalendar.HOUR_OF_DAY, startHour);
                            startDate.set(GregorianCalendar.MINUTE, 0);
                            startDate.set(GregorianCalendar.SECOND, 0);
                            startDate.set(GregorianCalendar.MILLISECOND, 0);
                            end = startDate.getTimeInMillis() - 1000;
                            list.add(end);
                            begin = 0;
                            end = 0;
                        }
                    } else {
                        if (begin == 0) {
                            begin = startDate.getTimeInMillis();
                            list.add(begin);
                        }
                    }
                    startDate.add(GregorianCalendar.HOUR_OF_DAY, 1);
                }
                if (begin > 0) {
                    list.add(endDate.getTimeInMillis());
                }
            } else if (!nonworkHour && weekDay) {
                while (startDate.compareTo(endDate) < 0) {
                    if (startDate.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SATURDAY || startDate.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SUNDAY) {
                        if (begin > 0) {
                            startDate.set(GregorianCalendar.HOUR_OF_DAY, 0);
                            startDate.set(GregorianCalendar.MINUTE, 0);
                            startDate.set(GregorianCalendar.SECOND, 0);
                            startDate.set(GregorianCalendar.MILLISECOND, 0);
                            end = startDate.getTimeInMillis() - 1000;
                            list.add(end);
                            begin = 0;
                            end = 0;
                        }
                    } else {
                        if (startDate.get(GregorianCalendar.HOUR_OF_DAY) <= endHour && startDate.get(GregorianCalendar.HOUR_OF_DAY) >= startHour) {
                            if (begin == 0) {
                                begin = startDate.getTimeInMillis();
                                list.add(begin);
                            }
                        } else {
                            if (begin > 0) {
                                startDate.set(GregorianCalendar.HOUR_OF_DAY, endHour);
                                startDate.set(GregorianCalendar.MINUTE, 0);
                                startDate.set(GregorianCalendar.SECOND, 0);
                                startDate.set(GregorianCalendar.MILLISECOND, 0);
                                end = startDate.getTimeInMillis() - 1000;
                                list.add(end);
                                begin = 0;
                                end = 0;
                            }
                        }
                    }
                    startDate.add(GregorianCalendar.HOUR_OF_DAY, 1);
                }
                if (begin > 0) {
                    list.add(endDate.getTimeInMillis());
                }
            } else if (nonworkHour && weekDay) {
                while (startDate.compareTo(endDate) < 0) {
                    if (startDate.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SATURDAY || startDate.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SUNDAY) {
                        if (begin > 0) {
                            startDate.set(GregorianCalendar.HOUR_OF_DAY, 0);
                            startDate.set(GregorianCalendar.MINUTE, 0);
                            startDate.set(GregorianCalendar.SECOND, 0);
                            startDate.set(GregorianCalendar.MILLISECOND, 0);
                            end = startDate.getTimeInMillis() - 1000;
                            list.add(end);
                            begin = 0;
                            end = 0;
                        }
                    } else {
                        if (startDate.get(GregorianCalendar.HOUR_OF_DAY) < endHour && startDate.get(GregorianCalendar.HOUR_OF_DAY) > startHour) {
                            if (begin > 0) {
                                startDate.set(GregorianCalendar.HOUR_OF_DAY, startHour);
                                startDate.set(GregorianCalendar.MINUTE, 0);
                                startDate.set(GregorianCalendar.SECOND, 0);
                                startDate.set(GregorianCalendar.MILLISECOND, 0);
                                end = startDate.getTimeInMillis() - 1000;
                                list.add(end);
                                begin = 0;
                                end = 0;
                            }
                        } else {
                            if (begin == 0) {
                                begin = startDate.getTimeInMillis();
                                list.add(begin);
                            }
                        }
                    }
                    startDate.add(GregorianCalendar.HOUR_OF_DAY, 1);
                }
                if (begin > 0) {
                    list.add(endDate.getTimeInMillis());
                }
            }
            return list;
        } else {
            return Collections.EMPTY_LIST;
        }
    }
   
    /**
     * Rows the export still has to fetch after the batch currently requested.
     */
    private int remainingRowsToExport = 0;
    /**
     * True once no further batch should be started; both the search thread and the setup code set
     * it.
     */
    private boolean isEndOfSearch = false;
    /**
     * One criteria object for the whole export; after each full batch the search thread moves its
     * paging pointers forward so the next run continues where the last ended.
     */
    private CombinedCriteria combinedCritForExport = null;
    boolean combinedSearchQuery = false;

    /**
     * Starts an export: builds the criteria and always starts from the first page, runs the first
     * batch on the search thread and waits for it, fills the table from it, and then starts the
     * next batch in the background while the report engine reads this one through next().
     */
    public void updateSearchDataSAForExport(String query, TimePack pack, int start, int end, String completeQuery, String additionalQuery) throws Exception {

        combinedSearchQuery = query.indexOf("_|_|combined|") > -1;
        threadedSearcherForExport = new ThreadedSearcherForExport();
        LuceneCriteria luceneCrit = getConstructedLuceneCriteriaSA(query, pack, completeQuery);
        LOGGER.log(Level.FINER, "derived Search Query is {0}", derivedSearchStr);

        String groupByField = "";
        List<String> viewFieldGroupBy = new ArrayList<String>();
        LuceneCriteria lucCrit = new LuceneCriteria();
        String secondQuery = "";
        String secondQueryCritStr = "";
        List<String> calculateFieldList = new ArrayList<String>();

        if (groupByIndex > -1) { //Is Group By Case
            secondQuery = completeQuery.substring(groupByIndex + 9, completeQuery.indexOf(":where:"));
            //calculate
            if (calculateIndex > -1) {
                String calculateFields = secondQuery.substring(secondQuery.indexOf(":Calculate:") + 11);
                String[] calculateFieldsArray = calculateFields.split(":");
                secondQueryCritStr = secondQuery.substring(secondQuery.indexOf("grpbyWhr:") + 9, secondQuery.indexOf(":Calculate"));
                calculateFieldList = Arrays.asList(calculateFieldsArray);
                for (String str : calculateFieldList) {
                    columnNames.add(str.substring(0, str.indexOf(" =")));
                }
            } else {
                secondQueryCritStr = secondQuery.substring(secondQuery.indexOf("grpbyWhr:") + 9);
            }
            lucCrit = getLuceneCriteriaForBatchSearch(secondQueryCritStr, pack);
            groupByField = secondQuery.substring(0, secondQuery.indexOf(":SecondQuery"));
            String[] viewFieldArray = secondQuery.substring(secondQuery.indexOf(":SecondQuery:") + 13, secondQuery.indexOf(":grpbyWhr:")).split(":");
            viewFieldGroupBy = Arrays.asList(viewFieldArray);

            for (String str : viewFieldArray) {
                columnNames.add(str.substring(str.indexOf(" AS ") + 4));
            }
        }

        List viewFields = combinedSearchQuery ? new ArrayList() : new ArrayList(columnNames);
        // Correlation exports drop two internal columns, and the headers become the same list as
        // the view fields.
        if (isCorrelReq) {
            viewFields.remove("EVID_TO_INDEX");
            viewFields.remove("MSGFIELD");
            columnNames = viewFields;
        }
        LOGGER.log(Level.FINER, "View Fields are {0}", viewFields);

        remainingRowsToExport = end - start;
        String prevStartIndexId = "-1";
        String prevEndIndexId = "-1";
        int start_doc_row_ids[] = null;
        int end_doc_row_ids[] = null;
        int stored_index_doc_ids[] = null;
        int prevDoc_current_approx_total[] = null;
        int basicPrevDocIdArr[] = null;
        int initDocRowIds[] = {Integer.MAX_VALUE, 0};
        long basicCount = 0;

        start_doc_row_ids = initDocRowIds;
        end_doc_row_ids = initDocRowIds;
        stored_index_doc_ids = new int[]{-1, -1};
        prevDoc_current_approx_total = new int[]{0, 0, 0};
        basicPrevDocIdArr = new int[]{-1, Integer.MAX_VALUE};

        LuceneConstants.ResultFormat resultFormat = LuceneConstants.ResultFormat.LIST_OF_LIST;
        if (combinedSearchQuery) {
            resultFormat = LuceneConstants.ResultFormat.LIST_OF_MAP;
        }
        if(isLogTypeBasedCSVExport){
        	resultFormat = LuceneConstants.ResultFormat.LOGTYPE_MAP;
        }
        LOGGER.log(Level.FINER, "prevStartIndexId : {0} & prevEndIndexId : {1} & start_doc_row_ids : {2} & end_doc_row_ids : {3} & stored_index_doc_ids : {4} & prevDoc_current_approx_total : {5} & basicPrevDocIdArr : {6}",
         new Object[]{prevStartIndexId, prevEndIndexId, start_doc_row_ids[0] + "_" + start_doc_row_ids[1], end_doc_row_ids[0] + "_" + end_doc_row_ids[1], stored_index_doc_ids[0] + "_" + stored_index_doc_ids[1], prevDoc_current_approx_total[0] + "_" + prevDoc_current_approx_total[1] + "_" + prevDoc_current_approx_total[2], basicPrevDocIdArr[0] + "_" + basicPrevDocIdArr[1]});
        LOGGER.log(Level.FINER, "ResultFormat : {0}, requiredHitsCount : {1}", new Object[]{resultFormat, remainingRowsToExport});

        // Batches hold at most MaxRowsPerSearch rows (default 5000). For 12000 rows the batches
        // request 5000, 5000 and 2000, and the last one ends the search; for 20 rows one batch of
        // 20 is requested and the search ends at once.
        int requiredHitsCount = Integer.parseInt(System.getProperty("MaxRowsPerSearch", "5000"));
        if (remainingRowsToExport <= requiredHitsCount) {
            requiredHitsCount = remainingRowsToExport;
            remainingRowsToExport = 0;
            isEndOfSearch = true;
        }
        this.searchResultFormat = resultFormat;
        // Export batches always search forward and never as a refresh.
        combinedCritForExport = new CombinedCriteria(derivedSearchStr, new String[0], "HOSTID", Integer.parseInt(prevStartIndexId), Integer.parseInt(prevEndIndexId), timeArr, viewFields, resultFormat, requiredHitsCount, true, false);

        if (additionalQuery != null && !"".equals(additionalQuery.trim())) {
            combinedCritForExport.setAdditionalQueryStr(additionalQuery);
        }

        Map<String, Collection<?>> accessMap = null;
        // The export reads user, view and access map from the status updater, with the same admin
        // access map override as the UI search.
        Long userID = reportStatusUpdater.getReportUserMapID();
        Long viewId = reportStatusUpdater.getReportUserViewID();
        if (viewId == null) {
            String tempViewId = (String) reportCtxt.get("VIEW_ID");
            viewId = Long.parseLong(tempViewId != null ? tempViewId : "0");
        }

        String adminServerID = (String) reportCtxt.get("adminServerAccessMap");
        if (adminServerID == null) {
            adminServerID = reportStatusUpdater.getReportAccessMap();
        }

        Map<String, Collection<?>> adminAccessMap = (adminServerID != null) ? LaUtil.jsonToAccessMap(new JSONObject(adminServerID)) : null;
        accessMap = (adminAccessMap == null) ? LaUtil.getAccessMap(userID, viewId) : adminAccessMap;

        combinedCritForExport.setAccessMap(accessMap);

        // Export times use the dateFormat from the context, not the display format.
        combinedCritForExport.setTimeFormat((String) reportCtxt.get("dateFormat"));

        combinedCritForExport.setBatchSearchInputs(luceneCrit, start_doc_row_ids, end_doc_row_ids, stored_index_doc_ids, prevDoc_current_approx_total);

        LOGGER.log(Level.FINER, "basicPrevDocIdArr[0] = {0}, basicPrevDocIdArr[1] = {1}, basicCount = {2}", new Object[]{basicPrevDocIdArr[0], basicPrevDocIdArr[1], basicCount});
        combinedCritForExport.setBasicSearchInputs(basicPrevDocIdArr, basicCount, LuceneConstants.SearchCount.NO);
        combinedCritForExport.setLogTypeBasedCSVExport(isLogTypeBasedCSVExport);
        if (groupByIndex > -1) {
            LOGGER.log(Level.FINER, "Going in, secondQuery ==> {0} & secondQueryCrit ==> {1} & groupByField ==>{2} & viewField ==>{3}", new Object[]{secondQuery, secondQueryCritStr, groupByField, viewFieldGroupBy});
            combinedCritForExport.setSingleGroupByDetails(groupByField, getGroupByQuery(lucCrit), viewFieldGroupBy);
            if (calculateIndex > -1) {
                combinedCritForExport.setCalculateFieldDetails(calculateFieldList);
            }
            LOGGER.log(Level.FINER, "Coming out");
        }
        combinedCritForExport.setHighLightResults(false);
        combinedCritForExport.setExportRequest(true);
        // With clearWarmIndex enabled, a single-batch export forces warm indexes to be cleared;
        // longer exports ask for it until the last batch forces it.
        if ("true".equals(System.getProperty("clearWarmIndex", "false"))) {
            combinedCritForExport.clearWarmIndexesAfterExport(isEndOfSearch ? CombinedCriteria.CLEAR_WARM_INDEX.FORCE : CombinedCriteria.CLEAR_WARM_INDEX.YES);
        }

        if (viewFields.isEmpty()) {
            LOGGER.log(Level.FINER, "typeVsViewFields got from session is {0}", typeVsViewFields);
            if (typeVsViewFields != null) {
                combinedCritForExport.setLogTypeVsViewFieldsMap(typeVsViewFields);
            }
            HashSet exclFields = LuceneUtil.getELAExcludeFields();
            if (exclFields != null) {
                combinedCritForExport.setExcludeFields(exclFields);
            }
        }

        combinedCritForExport.setFormatIdVsTypeNameMap(SystemCustomPatternHandler.getInstance().getIdVsLogTypeNameMap());
        // The first batch runs on the thread but is waited for, so tableData is complete before
        // the constructor returns.
        searchThread = new Thread(threadedSearcherForExport);
        searchThread.start();

        searchThread.join();
        if (super.checkObjectNullstatus(super.reportStatusUpdater)) {
            super.reportStatusUpdater.setStatus(2);
        }
        // Resetting after reading makes the holder empty until the next run fills it, which next()
        // relies on to detect the end.
        this.tableData = threadedSearcherForExport.getThreadedTableData();
        threadedSearcherForExport.resetThreadedTableData();
        setTotalRecordsCount(this.tableData.size());
        // The total count reported by the search is added to the parent's entry count for
        // progress.
        super.updateTotalEntriesAdd(threadedSearcherForExport.getTotalCount());
        LOGGER.log(Level.FINER, "Thread joined. Table data size is {0}", new Object[]{this.tableData.size()});
        if (combinedSearchQuery) {
            LOGGER.log(Level.FINER, "Combined search query detected. Setting columnNames");
            columnNames.clear();
            columnNames.add("MESSAGE");
        } else {
            if (formatColumn.size() > 0) {
                for (int i = 0; i < this.tableData.size(); i++) {
                    List row = (List) tableData.get(i);
                    format.formatFunction(row, formatColumn);
                }
            }
        }
        // The next batch is fetched in the background while this one is consumed; next() joins
        // this thread when it reaches the end of the current batch.
        if (!isEndOfSearch) {
            LOGGER.log(Level.FINER, "Not end of search, new thread spawned from updateSearchDataSAForExport");
            searchThread = new Thread(threadedSearcherForExport);
            searchThread.start();
        }
    }

    /**
     * Runs on the search thread after a full batch and moves the shared export criteria to the
     * next batch: previous end index id, end document/row pointer, stored points, basic search
     * pointer and partial count, all decoded from the result's underscore-joined strings.
     */
    private void updateCombinedCriteriaForExport(CombinedResult combRes, int resultSize) {

        combinedCritForExport.setPrevIndexIdForNextSearch(combRes.getPrevEndIndexId());
        int requiredHitsCount = Integer.parseInt(System.getProperty("MaxRowsPerSearch", "5000"));
        // resultSize is subtracted before the test. isEndOfSearch stops next() from starting
        // another batch, so it is set only once nothing is left; the last batch still runs and
        // asks only for the rows still needed.
        remainingRowsToExport -= resultSize;
        if (remainingRowsToExport <= 0) {
            remainingRowsToExport = 0;
            isEndOfSearch = true;
        } else if (remainingRowsToExport <= requiredHitsCount) {
            // When the rows left fit in one batch, only those rows are requested and, with
            // clearWarmIndex on, warm indexes are forced to clear after it.
            requiredHitsCount = remainingRowsToExport;
            if ("true".equals(System.getProperty("clearWarmIndex", "false"))) {
                combinedCritForExport.clearWarmIndexesAfterExport(CombinedCriteria.CLEAR_WARM_INDEX.FORCE);
            }
        }
        LOGGER.log(Level.INFO, "isEndOfExportSearch = {0}", isEndOfSearch);
        combinedCritForExport.setNextSearchResultCount(requiredHitsCount);

        combinedCritForExport.setPrevSearchBatchDocRowIdArr(splitPointer(combRes.getEndDoc_Row_Ids(), 2, 0));
        combinedCritForExport.setPrevSearchBatchStoredPoints(splitPointer(combRes.getStored_Index_Doc_Ids(), 2, -1));
        combinedCritForExport.setPrevSearchBasicDocIdArr(splitPointer(combRes.getPrevDocIdArrForBasicSearch(), 2, 0));

        long partialExactCount = 0;
        int partialCountIndexPtr = Integer.MAX_VALUE;
        // The partial count comes as "count_pointer"; any other shape keeps 0 and
        // Integer.MAX_VALUE.
        String[] partialCountDetails = combRes.getBasicPartialCountDetails().split("_"); 
        if (partialCountDetails.length == 2) {
        	partialExactCount = Long.parseLong(partialCountDetails[0]);
        	partialCountIndexPtr = Integer.parseInt(partialCountDetails[1]);
        }
        int maxDirsForPartialCount = Integer.parseInt(System.getProperty("MaxPartialCountDirs","10"));

        combinedCritForExport.setBasicPartialCountDetails(partialExactCount, partialCountIndexPtr, maxDirsForPartialCount);
    }

    /**
     * For exports, hands out rows batch by batch: when the row index passes the end of the current
     * batch, the pending search thread is joined and its batch becomes tableData from row 0. An
     * empty batch ends the report. When no new batch was started, join returns at once on the
     * finished thread and the reset holder yields an empty list. A force stop or the export time
     * limit ends it as well.
     */
    @Override
    public boolean next() throws JRException {

        if (!skipBatchExportHandling && !isGraphData && isExportReq) {
            if (super.checkObjectNullstatus(super.reportStatusUpdater) && (super.reportStatusUpdater.isForceStop() || super.checkExportTimeLimit())) {
                LOGGER.info("Force stop export called by Statusupdater");
                return false;
            }

            if (++rowIndex >= tableData.size()) {
                rowIndex = 0;
                try {
                    searchThread.join();
                    this.tableData = threadedSearcherForExport.getThreadedTableData();
                    threadedSearcherForExport.resetThreadedTableData();
                } catch (Exception exp) {
                    exp.printStackTrace();
                }

                if (tableData.isEmpty()) {
                    LOGGER.log(Level.FINER, "Killing thread in next, tableData is empty");
                    searchThread = null;
                    threadedSearcherForExport = null;
                    return false;
                } else {
                    setTotalRecordsCount(this.tableData.size());
                    // The next batch is prefetched only while the search is not at its end.
                    if (!isEndOfSearch) {
                        searchThread = new Thread(threadedSearcherForExport);
                        searchThread.start();
                    }
                }
            }
            super.updateCompletedEntries();
            return true;
        } else {
            return super.next();
        }
    }

    /**
     * Runs one export batch per run() on the shared criteria and keeps the converted rows until
     * the caller reads and resets them; the same instance serves every batch of the export. It
     * reads and writes the outer export fields directly.
     */
    private class ThreadedSearcherForExport implements Runnable {

        /**
         * Stays 1 until the first run, then holds the total reported by the latest batch.
         */
        long count = 1;
        List resultCollection = null;
        CombinedResult combResults = null;

        @Override
        public void run() {
            LOGGER.log(Level.INFO, "New thread spawned for export request" + Thread.currentThread().getId());
            resultCollection = new ArrayList();
            if (sqlType == 51) {
                LOGGER.log(Level.FINER, "Lucene Correlation Export");
                combResults = new BaseSearchHandler().getCorrelSearchResults(combinedCritForExport);
            } else {
                LOGGER.log(Level.FINER, "Lucene UnivIndex Export");
                combResults = new CombinedSearchHandler().getSearchResults(combinedCritForExport);
            }
            // Combined searches give converter output directly for log-type CSV exports, and text
            // rows from getResultStringForExport otherwise; other searches give converter output
            // with the criteria's view fields.
            if (combinedSearchQuery) {
                if(isLogTypeBasedCSVExport)
                {
                	List viewFields = combinedSearchQuery ? new ArrayList() : new ArrayList(combinedCritForExport.getViewFields());
                    resultCollection = getReportConverterResultList(combResults.getSearchResultList(), searchResultFormat, viewFields);
                }
                else
                {
                	 List viewFields = combinedSearchQuery ? new ArrayList() : new ArrayList(combinedCritForExport.getViewFields());
                     List resultList = combResults.getSearchResultList();
                     resultList = getReportConverterResultList(resultList, searchResultFormat, viewFields);
                     resultCollection = getResultStringForExport(resultList, viewFields);
                }
            } else {
                List viewFields = combinedSearchQuery ? new ArrayList() : new ArrayList(combinedCritForExport.getViewFields());
                resultCollection = combResults.getSearchResultList();
                resultCollection = getReportConverterResultList(combResults.getSearchResultList(), searchResultFormat, viewFields);
            }
            // A batch shorter than requested means the search has no more rows; otherwise the
            // criteria are moved forward for the next run.
            if (resultCollection.size() < combinedCritForExport.getPageLength()) {
                remainingRowsToExport = 0;
                isEndOfSearch = true;
            } else {
                updateCombinedCriteriaForExport(combResults, resultCollection.size());
            }
            count = combResults.getTotalCount();
            // The result is dropped once its rows and count are taken.
            combResults = null;
        }

        public long getTotalCount() {
            return count;
        }

        public void resetThreadedTableData() {
            resultCollection = null;
        }

        public List getThreadedTableData() throws InterruptedException {
            return (resultCollection == null) ? Collections.EMPTY_LIST : resultCollection;
        }
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getQueryStr() {
        return derivedSearchStr;
    }

    /**
     * Formats the window start with Date.toString in the JVM default zone; timeArr is set only
     * once criteria are built.
     */
    public String getStartTime() {
        return new Date(timeArr[0]) + "";
    }

    public String getEndTime() {
        return new Date(timeArr[1]) + "";
    }

    /**
     * Joins the search, field and message parts of the criteria with AND, each in brackets. A
     * field part starting with "NOT " removes the preceding "AND ", and a message part that is a
     * single NOT term without AND or OR also loses its brackets. Search "k:v" and field "NOT t:1"
     * give "(k:v) (NOT t:1)". The trailing " AND " (5 characters) is cut, and null is returned
     * when all parts are empty.
     */
    public String getGroupByQuery(LuceneCriteria luceneCrit) {

        StringBuilder constructedSearchQueryBuff = new StringBuilder();
        Constraint searchConstraint = luceneCrit.getSearchCriteria();
        if (searchConstraint != null && searchConstraint.getKeyValQueryStr().length() > 0) {
            constructedSearchQueryBuff.append("(").append(searchConstraint.getKeyValQueryStr()).append(") AND ");
        }

        String s = luceneCrit.getluceneFieldStr();
        if (s.length() > 0) {
            int len = constructedSearchQueryBuff.length();
            if (s.startsWith("NOT ") && len > 0) {
                constructedSearchQueryBuff.delete(len - 4, len);
            }
            constructedSearchQueryBuff.append("(").append(s).append(") AND ");
        }

        s = luceneCrit.getMsgFieldStr();
        if (s.length() > 0) {
            int len = constructedSearchQueryBuff.length();
            boolean appendBracket = true;
            if (s.startsWith("NOT ") && len > 0 && !s.contains(" AND ") && !s.contains(" OR ")) {
                constructedSearchQueryBuff.delete(len - 4, len);
                appendBracket = false;
            } else {
                constructedSearchQueryBuff.append("(");
            }
            constructedSearchQueryBuff.append(s);
            if (appendBracket) {
                constructedSearchQueryBuff.append(")");
            }
            constructedSearchQueryBuff.append(" AND ");
        }
        return ((constructedSearchQueryBuff.length() > 0) ? constructedSearchQueryBuff.substring(0, constructedSearchQueryBuff.length() - 5) : null);
    }

    /**
     * Looks up a static convertSearchResult(List, ResultFormat, List) on a converter class by name
     * and returns its result; if the class or method is absent or the call throws, the search list
     * is returned unchanged.
     */
    private static List getReportConverterResultList(List searchResultList, LuceneConstants.ResultFormat searchResultFormat, List viewFields) {
        try {
            Class dynamicClass = Class.forName("com.calvodex.ela.server.reports.converter.ReportConverter");
            Method dynamicMethod = dynamicClass.getDeclaredMethod("convertSearchResult", new Class[]{List.class, LuceneConstants.ResultFormat.class, List.class});
            return (List) dynamicMethod.invoke(null, new Object[]{searchResultList, searchResultFormat, viewFields});
        } catch (Exception e) {
            // converter not available, fall back to the raw result list
        }
        return searchResultList;
    }

    /**
     * Finds the format id of the FormatDetails row whose FORMATNAME equals the given name and
     * returns that format's column list from LuceneUtil. With several matching rows the last one
     * wins; with none, or on any error, it returns null.
     */
    private static List<String> getFieldsForFormatIDFromLuceneUtil(String logType){
        List<String> fieldsList = null;
        try{
            Table table = new Table("FormatDetails");   
            SelectQueryImpl query = new SelectQueryImpl(table);
            query.addSelectColumn(new Column("FormatDetails", "*")); 
            query.setCriteria(new Criteria(Column.getColumn("FormatDetails", "FORMATNAME"), logType, 0));

            DataObject dataObject = DataAccess.get(query);
            for(Iterator iterator = dataObject.getRows("FormatDetails"); iterator.hasNext();){
                Row row = (Row)(iterator.next());
                fieldsList = (List) LuceneUtil.getAllColumnMap().get(String.valueOf((Long)row.get("FORMATID")));
            }
            LOGGER.fine("fieldsList value before return in getFieldsForFormatIDFromLuceneUtil : "+fieldsList);
            return fieldsList;
        }catch(Exception e){
            LOGGER.info("Exception while trying to get value from getFieldsForFormatIDFromLuceneUtil : "+e.toString()); 
            e.printStackTrace();
        }
        return null;
    }
}
