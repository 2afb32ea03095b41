/*
 * Builds the rows, column names and total count of a log report, either as a page of search hits
 * or as time-versus-hits graph data, from a report definition DataObject and a request context
 * map. A constructor obtains the definition, looked up from the context or handed in for export,
 * and calls updateModel. updateModel reads the time range, pulls the pipe-separated criteria
 * string out of the definition, resolves the displayed columns, and hands off to handleGraphData
 * or updateBatchDataFA. Those methods turn the criteria into Constraint objects and a query
 * string, run the search through the log search API, and fill the inherited tableData, columnNames
 * and total. Paging pointers are read from the context map, so a request can continue from where
 * the previous page ended. The patterns, field delimiter and column sets assigned in the static
 * block are shared by every instance.
 */
package com.adventnet.la;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.la.util.DNSResolverThread;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.util.LuceneConstants;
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

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public class RawTableModel extends ReportDS {

    private static final Logger LOGGER = Logger.getLogger(RawTableModel.class.getName());
    private Map map = null;
    /**
     * Starts at -1 and is replaced by the definition row's SQLTYPE once updateModel reaches that
     * step. getMsgIndex returns whatever is current, so a failure before that step leaves -1.
     */
    private Integer msgIndex = new Integer(-1);
    /**
     * Per-row path values. updateBatchData adds the PATH_ID cell (or the last cell) of each hit,
     * and updateBatchDataFA adds the last cell of each row when the context's rtab is "rtr". Both
     * constructors create the list before updateModel runs, because those methods append to it.
     */
    private List pathList = null;
    private LuceneResult luceneResult = null;
    /**
     * Holds a BatchResult when updateBatchData ran and a CombinedResult when updateBatchDataFA
     * ran. getSearchTime tests which one is present before reading the time.
     */
    private Object logSearchAPIResult = null;
    /**
     * The report definition. updateModel reads from it the criteria string and the
     * ReportBuildingBlock row. Whether it contains ReportConfigToRBBMapping decides both where the
     * query comes from and the flag used when loading parameters.
     */
    private DataObject dobj = null;
    /**
     * Column names of the log table chosen by loadStoredColumns. A position in this list is the
     * numeric column index used throughout: in selectedColumnIndexesList and in split result rows.
     * One past the end stands for STARTTIME.
     */
    private List storedColumns = null;
    /**
     * Position of PATH_ID in storedColumns, or -1 when the list lacks it. updateBatchData reads
     * each row's path from this cell.
     */
    private int pathIndex = -1;
    /**
     * Hyphen-joined column indexes such as "0-3--10". This is the same form handleColumnChange
     * accepts back as selectedCols, so the column choice can round-trip through the page.
     */
    private String selectedColumnIndexes = null;
    /**
     * Values to highlight, joined with "|". A basic search term replaces it when one is given.
     */
    private String highLightString = null;
    private LuceneFormatter format = null;
    /**
     * Column index for each displayed column, in display order. -10 marks MESSAGE,
     * storedColumns.size() marks STARTTIME, and other negative values mark indexed fields by their
     * order in fieldsInSelect.
     */
    private List selectedColumnIndexesList = null;
    private boolean hasMessage = false;
    /**
     * Indexed fields found in the select list but not in storedColumns. The list is created on
     * first use, and its size after each add becomes the negated column index: -1, then -2, and so
     * on.
     */
    private List fieldsInSelect = null;
    private static String fieldDelimiter = null;
    private static Pattern replacePattern = null;
    private static Pattern linkAll = null;
    private static Pattern constraintPattern = null;
    private static Pattern bracesPattern = null;
    private static List indexedFields = null;
    private static Pattern funcPattern = null;
    /**
     * Maps a function column's text, e.g. "FN(COLUMN)", to its position in the select list. Filled
     * by handleColumnChange.
     */
    private Hashtable formatColumn = new Hashtable();
    /**
     * Holds SRC and DST. Criteria values on these columns go through
     * DNSResolverThread.getSearchTextFromDNSHash before a constraint is built.
     */
    private static HashSet dnsColumns = new HashSet();
    /**
     * Reads the DBType system property, counting an unset property as "postgres".
     */
    boolean isPostgres = "postgres".equals(System.getProperty("DBType", "postgres"));

    /**
     * True only when the three-argument constructor is used. It keeps PATH_ID out of the view
     * fields. For combined searches it also turns result rows into flattened text and leaves out
     * the Search Type field.
     */
    private boolean isExportReq = false;

    private String timeFieldName = null;
    private String timePattern = null;

    private ResourceBundle bundle = ProductBundle.getInstance().getBundle(); //NO I18N

    /**
     * Used for the interactive table, where the definition comes from the context or the database
     * through loadDataObject. The formatter and pathList must exist before updateModel, since the
     * search code writes to both. loadDataObject must run first because updateModel reads dobj.
     */
    public RawTableModel(Map reportCtxt) {
        this.reportCtxt = reportCtxt;
        format = new LuceneFormatter();
        pathList = new ArrayList();
        loadDataObject();
        updateModel();
    }

    /**
     * Used for export, with the definition passed in. With Context unset or "fw", a given rowCount
     * is doubled only while the double stays under 30: "10" gives "20", and "20" stays "20".
     * Without a rowCount, the rawPdfCount property (default 5000) is used. In any other Context
     * the rowCount is taken as given, with 2000 when none is present.
     */
    public RawTableModel(String rbbName, DataObject dobj, Map reportCtxt) {
        super(rbbName, dobj, reportCtxt);
        isExportReq = true;
        this.reportCtxt = reportCtxt;
        String rowCount = null;
        if ("fw".equals(System.getProperty("Context", "fw"))) {
            if (reportCtxt.get("rowCount") != null) {
                rowCount = (String) reportCtxt.get("rowCount");
                Integer count = Integer.parseInt(rowCount) * 2;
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
            rowCount = "2000";
        }
        // updateModel reads these two keys as its row window, so an export starts at the first hit
        // and asks for rowCount hits.
        reportCtxt.put("End_Index", rowCount);
        reportCtxt.put("Start_Index", "0");
        format = new LuceneFormatter();
        pathList = new ArrayList();
        this.dobj = dobj;
        LogIndexingAPI.getInstance().fflush();
        updateModel();
    }

    /**
     * Chooses how to get the definition. The key is RBBORDERID if present, else RBBNAME. A missing
     * key, the text "null", or isSearchResultPage "true" selects the DataObject stored under _DO.
     * Otherwise a reportId of null, "null" or "0" leads to a plain getRBB lookup. Any other
     * reportId goes through LaUtil, falling back to getRBB when that result has no
     * ReportBuildingBlock table. Exceptions are printed and leave dobj as it was.
     */
    private void loadDataObject() {
        try {
            String colName = "ORDERID";
            Object val = ((String) reportCtxt.get("RBBORDERID"));
            if (val == null) {
                val = ((String) reportCtxt.get("RBBNAME"));
                colName = "RBBNAME";
            }
            String isSearchResultPage = (String) reportCtxt.get("isSearchResultPage");

            // for the search result page the DO is taken from the context instead of the RBB
            if (val == null || "null".equals(val) || "true".equals(isSearchResultPage)) {
                dobj = (DataObject) reportCtxt.get("_DO");
            } else {
                String reportId = (String) reportCtxt.get("reportId");
                if (reportId == null || "null".equals(reportId) || "0".equals(reportId)) {
                    dobj = getRBB(colName, val);
                } else {
                    Long l = new Long(reportId);
                    // With RBBORDERID present, val holds that key as text and is parsed to a Long
                    // here. Otherwise the name is passed with the report id.
                    dobj = reportCtxt.get("RBBORDERID") != null ? LaUtil.getDOFromRBBOrderId(Long.valueOf(val + ""), l) : LaUtil.getDO((String) reportCtxt.get("RBBNAME"), l);
                    if (!dobj.containsTable("ReportBuildingBlock")) {
                        dobj = getRBB(colName, val);
                    }
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    public DataObject getRBB(String rbbName) {
        return getRBB("RBBNAME", rbbName);
    }

    /**
     * Selects the ReportBuildingBlock row whose colName column equals value (comparison code 0),
     * with ReportBuildingBlockParams in the table list, through QueryConstructor and DataAccess.
     * Returns null when the query throws.
     */
    public DataObject getRBB(String colName, Object value) {
        try {
            List tableNames = new ArrayList();

            boolean[] boolArray = new boolean[]{false, true};
            tableNames.add("ReportBuildingBlock");
            tableNames.add("ReportBuildingBlockParams");

            Criteria rbb = new Criteria(new Column("ReportBuildingBlock", colName), value, 0);
            SelectQuery query = QueryConstructor.get(tableNames, boolArray, rbb);
            DataObject result = DataAccess.get(query);

            return result;
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        return null;
    }

    public Integer getMsgIndex() {
        return msgIndex;
    }

    /**
     * Picks the log table whose column list defines all column indexes. The name is taken after
     * the last "LOGTYPE:1:" up to the next comma or the end; 10 is the length of that marker. For
     * example, "...,LOGTYPE:1:proxy,HOST:1:a" gives "proxy". With no marker "s" is used, and "t"
     * is used when LuceneUtil has no list for the chosen name.
     */
    private void loadStoredColumns(String query) {
        String tableName = null;

        if (tableName == null) {
            if (query.indexOf("LOGTYPE:1:") >= 0) {
                int startIndex = query.lastIndexOf("LOGTYPE:1:");
                int endIndex = query.indexOf(",", startIndex + 10);
                if (endIndex < 0) {
                    endIndex = query.length();
                }
                if (startIndex >= 0) {
                    tableName = query.substring(startIndex + 10, endIndex).trim();
                }
            }
        }

        LOGGER.log(Level.INFO, "RawTableModel.loadStoredColumns() tableName=" + tableName);
        tableName = (tableName != null) ? tableName : "s";
        storedColumns = LuceneUtil.getColumnsList(tableName);
        storedColumns = (storedColumns == null) ? LuceneUtil.getColumnsList("t") : storedColumns;
        // Recomputed with each new column list, since updateBatchData reads the path cell at this
        // position.
        pathIndex = storedColumns.indexOf("PATH_ID");
    }

    /**
     * The flag passed to LaUtil.updateParams is false when the definition carries
     * ReportConfigToRBBMapping and true otherwise. Failures are printed and the model is still
     * built.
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
     * Called from each constructor and fills the model in this order: parameters, time range,
     * criteria string, column list, displayed columns, row window, then the search itself. Every
     * exception is printed and swallowed, so a failed build leaves whatever tableData and
     * columnNames held at that point.
     */
    protected void updateModel() {
        try {
            loadRbbParamsIfAny();

            //Loading time from session
            TimePack pack = null;

            // DateRange "false" selects a named time frame. Any other value uses startDate and
            // endDate, or a default TimePack when either is missing.
            if ("false".equals(reportCtxt.get("DateRange"))) {  //NO I18N
                pack = new TimePack((String) reportCtxt.get("timeFrame")); //NO I18N
            } else {
                String start = (String) reportCtxt.get("startDate"); //NO I18N
                String end = (String) reportCtxt.get("endDate"); //NO I18N
                if (start != null && end != null) {
                    pack = new TimePack(start, end);
                } else {
                    pack = new TimePack();
                }
            }

            String query = null;
            String originalQuery = null;
            // With ReportConfigToRBBMapping, the GENSQL text is the whole criteria. Otherwise the
            // criteria start as "|1|" (no resources, match condition 1, no attributes), and the
            // part after "where:" in SQLSTRING is appended: "HOSTNAME:where:HOST:1:web" gives
            // "|1|HOST:1:web". A part that already holds "_|_" replaces the prefix instead. A
            // "where:" at position 0 fails the > 0 test and is ignored.
            if (dobj.containsTable("ReportConfigToRBBMapping")) {
                query = (String) dobj.getFirstValue("ReportConfigToRBBMapping", "GENSQL");
                originalQuery = query;
            } else {
                query = "|1|";
                String dbquery = (String) dobj.getFirstValue("ReportBuildingBlock", "SQLSTRING");
                originalQuery = dbquery;
                //filter criteria may follow the "where:" marker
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

            // Must come before handleColumnChange, which turns column names into positions in the
            // list loaded here.
            loadStoredColumns(query);

            Row rbb = null;
            rbb = dobj.getFirstRow("ReportBuildingBlock");
            handleColumnChange(rbb);
            msgIndex = (Integer) rbb.get("SQLTYPE");

            String startIndex = (String) reportCtxt.get("Start_Index");
            String endIndex = (String) reportCtxt.get("End_Index");
            int start = 0;
            int end = 10;
            if (startIndex != null && endIndex != null) {
                start = Integer.parseInt(startIndex);
                end = Integer.parseInt(endIndex);
            }

            // Criteria become graph data only when they contain "_|_" and either the report type
            // is Graph or the definition's DISPLAYTYPE is GRAPH. Every other case takes the paged
            // search.
            if (query.indexOf("_|_") >= 0) {
                if ("Graph".equals(reportCtxt.get("reportType")) || "GRAPH".equals(((String) rbb.get("DISPLAYTYPE")))) {

                    handleGraphData(query, pack);
                } else {
                    updateBatchDataFA(query, pack, start, end, originalQuery);
                }
            } else {

                updateBatchDataFA(query, pack, start, end, originalQuery);

            }

            // The search code works with the bare column inside a function column. Here each
            // recorded position gets back its original text, such as "FN(COLUMN)", so the headers
            // show the function. This runs after the search because updateBatchDataFA replaces
            // columnNames with its view field list, whose leading entries keep the select-list
            // order.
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
     * Select-list position mapped to function column text. handleColumnChange fills it only when
     * the column inside the parentheses exists in storedColumns.
     */
    private HashMap<Integer, String> ela_Desc_Fn_Cols = new HashMap();

    /**
     * Fills columnNames and selectedColumnIndexesList, and sets selectedColumnIndexes. When
     * colChanged is "true" and selectedCols is given, the user's index list wins and the
     * definition's select list is ignored. Otherwise the columns come from SQLSTRING.
     */
    private void handleColumnChange(Row rbb) {
        //get the columns to be shown in table
        String colChanged = (String) reportCtxt.get("colChanged");
        selectedColumnIndexesList = new ArrayList();
        if ("true".equals(colChanged)) {

            String selectedCols = (String) reportCtxt.get("selectedCols");
            if (selectedCols != null) {

                // The split only takes a hyphen that follows a digit, so negative indexes survive:
                // "0--10-3" gives "0", "-10" and "3". An index equal to storedColumns.size()
                // stands for STARTTIME and -10 for MESSAGE. Any other value is looked up in
                // storedColumns.
                String indexArray[] = selectedCols.split("(?<=\\d)-");
                for (int i = 0; i < indexArray.length; i++) {

                    int index = Integer.parseInt(indexArray[i]);
                    String colName = null;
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

                selectedColumnIndexes = selectedCols;
                return;
            }
        }

        String columns = (String) rbb.get("SQLSTRING");

        //only the select columns before the criteria part are needed
        int criteriaIndex = columns.indexOf(":where");
        if (criteriaIndex > -1) {
            columns = columns.substring(0, criteriaIndex);
        }

        StringBuffer buffer = new StringBuffer();
        // Select columns are colon-separated, e.g. "HOSTNAME:STARTTIME:MESSAGE". A "*" entry adds
        // no column and does not advance colIndex.
        StringTokenizer colToken = new StringTokenizer(columns, ":");

        int colIndex = 0;
        while (colToken.hasMoreTokens()) {

            String colName = (String) colToken.nextToken();
            if ("*".equals(colName.trim())) {
                continue;
            }
            int index = -1;
            // Indexes follow the colChanged encoding. With storedColumns [A, B, C] and the select
            // list "A:STARTTIME:MESSAGE:HOSTNAME", A is 0 and STARTTIME is 3. MESSAGE is -10, and
            // HOSTNAME, an indexed field that is not stored, is -1. The result is
            // selectedColumnIndexes "0-3--10--1".
            if ("STARTTIME".equals(colName)) {
                index = storedColumns.size();
            } else {
                index = storedColumns.indexOf(colName);
            }

            // The NullPointerException catch is how fieldsInSelect gets created on its first use.
            // A second indexed field then yields -2.
            if (index < 0 && indexedFields.contains(colName)) {
                try {
                    fieldsInSelect.add(colName);
                } catch (NullPointerException e) {
                    fieldsInSelect = new ArrayList(4);
                    fieldsInSelect.add(colName);
                }
                index = -1 * fieldsInSelect.size();

            } else if (index < 0 && "MESSAGE".equals(colName)) {
                // MESSAGE gets -10 only when it is not itself a stored column.
                index = -10;
                hasMessage = true;
            } else if (index < 0) {
                //Function columns, e.g. FN(COLUMN)
                Matcher m = funcPattern.matcher(colName);
                // funcPattern takes the text in the first parentheses, and the position is
                // recorded in formatColumn either way. Only when the inner column is stored does
                // the displayed name become that column and the index point to it, with the full
                // text kept in ela_Desc_Fn_Cols. A name that matches nothing keeps index -1.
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

            columnNames.add(colName);
            selectedColumnIndexesList.add(new Integer(index));

            buffer.append(index + "");
            if (colToken.hasMoreTokens()) {
                buffer.append("-");
            }
            colIndex++;
        }
        selectedColumnIndexes = buffer.toString();
    }

    /**
     * Splits on each occurrence of token and keeps empty fields, including leading and trailing
     * ones, which String.split drops and StringTokenizer skips. "|1|" gives ["", "1", ""], so a
     * criteria string with two delimiters yields all three positional fields. An empty string
     * gives [""].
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

    /**
     * Builds a LuceneCriteria from the pipe-separated criteria and fetches one page through
     * LogSearchAPI.getBatchResult, formatting each hit into a table row. The fields, by position,
     * are resources, match condition, attribute criteria, then optional log type and optional
     * field criteria.
     */
    private void updateBatchData(String query, TimePack pack, int start, int end) throws Exception {
        List tokenResult = specialTokenizer(query, '|');
        Iterator orToken = tokenResult.iterator();
        /* Resource */
        Constraint[] resConstraint = new Constraint[0];
        String commaString = (String) orToken.next();
        if (commaString.length() > 0) {
            String commaArray[] = commaString.split(",");
            resConstraint = new Constraint[commaArray.length];
            for (int i = 0; i < commaArray.length; i++) {
                String resource = replaceString("RESOURCE", commaArray[i]);
                resConstraint[i] = new Constraint("RESOURCE", resource, 1, storedColumns);
            }
        }
        boolean basicSearch = false;
        int matchCondition = 1;
        /* BasicSearch Term */


        String searchTerm = (String) reportCtxt.get("sTerm");
        // The second field, when not empty, is the code used to combine several attribute
        // constraints. It defaults to 1.
        String condition = (String) orToken.next();
        if (condition.length() > 0) {
            matchCondition = Integer.parseInt(condition);
        }

        /* Time */
        commaString = (String) orToken.next();
        // The third field, just read, carries the attribute criteria. The time bounds come from
        // pack with conditions 5 and 6, not from the criteria string.
        LongConstraint[] timeConstraint = new LongConstraint[]{
            new LongConstraint("TIME", pack.getStartTimeInLong(), 5, storedColumns),
            new LongConstraint("TIME", pack.getEndTimeInLong(), 6, storedColumns)
        };

        LuceneCriteria luceneCrit = null;
        if (searchTerm != null) {
            basicSearch = true;
        }
        boolean hasVPNCriteria = false;
        /* Attributes */
        StringBuffer highLightBuffer = new StringBuffer();
        Constraint luceneConstraint = null;
        Constraint[] luceneConstraintArr = new Constraint[0];
        if (commaString.length() > 0) {
            String commaArray[] = commaString.split(",");
            luceneConstraintArr = new Constraint[commaArray.length];

            for (int i = 0; i < luceneConstraintArr.length; i++) {
                String criteria = commaArray[i];
                StringTokenizer cToken = new StringTokenizer(criteria, ":");
                // Each entry has the form "column:condition:value", and an entry with another
                // token count leaves its array slot null. SRC and DST values pass through the DNS
                // resolver. A column starting with VPN sets the flag that later renames TIME.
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
                    // Values longer than two characters are queued for highlighting unless the
                    // condition is 2, e.g. "HOST:1:web01" adds "web01".
                    if (condi != 2 && value.length() > 2) {
                        highLightBuffer.append(value).append("|");
                    }
                }
            }
            if (luceneConstraintArr.length > 1) {
                luceneConstraint = new Constraint(luceneConstraintArr, matchCondition);
            } else {
                luceneConstraint = luceneConstraintArr[0];
            }
        }

        if (highLightBuffer.length() > 0) {
            highLightString = highLightBuffer.substring(0, highLightBuffer.length() - 1);
        } else {
            highLightString = "";
        }

        luceneCrit = new LuceneCriteria(resConstraint, timeConstraint, luceneConstraint, basicSearch);

        if (basicSearch) {
            luceneCrit.setSimpleSearchTerm(searchTerm);
            highLightString = searchTerm;
        }


        if (orToken.hasNext()) {
            commaString = (String) orToken.next();
            if (commaString.length() > 0) {
                Constraint[] logTypeConstraint = formConstraints(commaString);
                luceneCrit.setLogTypeCriteria(logTypeConstraint);
            }
        }

        /* Lucene Fields */
        Constraint fieldCriteria = null;
        Constraint[] luceneFieldCriteria = null;
        // A fifth field takes precedence over the context's table value "u" or "lt". Several field
        // constraints are combined with condition 0.
        if (orToken.hasNext()) {
            //In some cases u and lt come along with the query and is applied as filter
            //If orToken has more elements, it means that the specific filter is already applied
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
        }


        if (fieldCriteria != null) {
            luceneCrit.setLuceneFieldCriteria(fieldCriteria);
        }


        // With a window from 25 to 50, 25 hits are requested. Going back reads startPoint, a
        // refresh also reads startPoint, and a forward move reads endPoint.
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


        // The first forward page starts from zeroed pointers and a stored point of -1, -1. Later
        // pages parse the underscore-separated pointers saved in the context.
        if (start == 0 && (!goToPrevPage)) {
            searchStart = new int[]{0, 0, 0};

            storedPoint = new int[]{-1, -1};

            totalPoint = new int[]{0, 0, 0};


        } else {
            searchStart = splitPointer(searchStartPoint, 3, 0);

            storedPoint = splitPointer((String) reportCtxt.get("storedPoint"), 2, -1);
            totalPoint = splitPointer((String) reportCtxt.get("totalPoint"), 3, 0);

            // A refresh steps the previous page end back to the start of the current page. With 25
            // per page, 75 gives a remainder of 0, which counts as a full page, so it becomes 50;
            // 60 also becomes 50.
            if (reportCtxt.get("refresh") != null) {
                //Move back to same page
                int modValue = totalPoint[1] % requiredHitsCount;
                if (modValue == 0) {
                    modValue = requiredHitsCount;
                }
                totalPoint[1] -= modValue;
            }

        }

        LOGGER.log(Level.FINER, " criteria ::{0} isbasicSearch {1} requireedHitsCount {2} startIndex ::{3} startDoc {4} startRow {5} storedIndex {6} storedDoc {7} realDocsTotal {8} previousPageEnd {9} approxTotal {10}", new Object[]{luceneCrit, new Boolean(basicSearch),  new Integer(requiredHitsCount), new Integer(searchStart[0]), new Integer(searchStart[1]), new Integer(searchStart[2]), new Integer(storedPoint[0]), new Integer(storedPoint[1]), new Integer(totalPoint[0]), new Integer(totalPoint[1]), new Integer(totalPoint[2])});

        logSearchAPIResult = LogSearchAPI.getBatchResult(luceneCrit, requiredHitsCount,
                searchStart[0], searchStart[1], searchStart[2],
                storedPoint[0], storedPoint[1],
                totalPoint[0], totalPoint[1], totalPoint[2],
                goToPrevPage);

        format.init(storedColumns, columnNames);


        List rawList = ((BatchResult) logSearchAPIResult).getMatchResults();
        Iterator rowIter = rawList.iterator();
        while (rowIter.hasNext()) {
            String rowString = (String) rowIter.next();
            // Each hit is a delimited string whose cells line up with storedColumns. A selected
            // index past the row's end gives "-" before formatting. STARTTIME and negative indexes
            // give "-" unformatted.
            String[] resultCols = rowString.split(fieldDelimiter);
            int sizeOfcols = resultCols.length;
            List row = new ArrayList();
            {
                Iterator colIter = selectedColumnIndexesList.iterator();
                while (colIter.hasNext()) {
                    String value = "-";
                    int index = (Integer) colIter.next();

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
            }

            // The path comes from the PATH_ID cell, or from the last cell when the row is shorter
            // than that position.
            if (pathIndex < resultCols.length) {
                pathList.add(resultCols[pathIndex]);
            } else {
                pathList.add(resultCols[resultCols.length - 1]);
            }

            format.rowEnd(row, resultCols);
            tableData.add(row);
        }

        // When VPN criteria were used or STARTTIME is shown, the TIME header is renamed
        // "Raw.END_TIME" in place.
        int timeIndex = columnNames.indexOf("TIME");
        if (timeIndex >= 0 && (hasVPNCriteria || columnNames.contains("STARTTIME"))) {
            columnNames.remove(timeIndex);
            columnNames.add(timeIndex, "Raw.END_TIME");
        }

        this.setTotalRecordsCount(((BatchResult)logSearchAPIResult).getApproxCount()); 
    }

    /**
     * Turns comma-separated "column:condition:value" entries into constraints after ${name}
     * substitution, e.g. "LOGTYPE:1:u,HOST:2:x" gives two. An entry without exactly three parts
     * leaves a null in its slot. The array length always equals the entry count.
     */
    private Constraint[] formConstraints(String commaString) throws IOException {
        String commaArray[] = commaString.split(",");
        Constraint[] result = new Constraint[commaArray.length];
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
     * Parses an underscore-separated pointer such as "12_5_40" with size 3 into [12, 5, 40]. A
     * null pointer gives size copies of defaultValue. Extra tokens are ignored, and too few throw
     * NoSuchElementException.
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

    public Object getLuceneResultObj() {
        return logSearchAPIResult;
    }

    /**
     * Reads the time from whichever search result type the last search stored. luceneResult is
     * consulted only when neither type is present.
     */
    public long getSearchTime() {
        if (logSearchAPIResult instanceof BatchResult) {
            return ((BatchResult) logSearchAPIResult).getSearchTime();
        } else if (logSearchAPIResult instanceof CombinedResult) {
            return ((CombinedResult) logSearchAPIResult).getSearchTime();
        }
        return luceneResult.getSearchTime();
    }

    public List getPathList() {
        return pathList;
    }

    public String getSelectedColumnIndexes() {
        return selectedColumnIndexes;
    }

    public String highLightString() {
        return highLightString;
    }

    /**
     * Replaces each ${name} in value from the context, trying the name as written, then its
     * upper-case form, then the bare name. With HOST=web1 in the context, "${host}" becomes
     * "web1"; with no entry it becomes "host". The replacement is quoted so "$" and "\" in context
     * values stay literal. The result then goes through the formatter for the column.
     */
    private String replaceString(String column, String value) {
        StringBuffer sb = new StringBuffer();
        Matcher m = replacePattern.matcher(value);
        while (m.find()) {
            String toBeReplaced = m.group(1);
            Object replacement = reportCtxt.get(toBeReplaced); //look up the key as given first
            if (replacement == null) {
                replacement = reportCtxt.get(toBeReplaced.toUpperCase());//then the upper case key
            }
            if (replacement == null) {
                replacement = toBeReplaced.trim();//if nothing is present in the ReportContext then replace it with the column name itself
            }
            m.appendReplacement(sb, Matcher.quoteReplacement((String) replacement));
        }
        // Now append after the last match
        m.appendTail(sb);
        value = sb.toString();
        return format.formatCriteria(column, value);
    }
    
    /**
     * Uses the same lookup order against the given map and returns the text without column
     * formatting. It takes the value's toString, so non-String map values work, and passes it to
     * appendReplacement without quoting.
     */
    private String replaceString(String title, Map subReportParams) {
        StringBuffer sb = new StringBuffer();
        Matcher m = replacePattern.matcher(title);
        while (m.find()) {
            String toBeReplaced = m.group(1);
            Object replacement = subReportParams.get(toBeReplaced); //look up the key as given first
            if (replacement == null) {
                replacement = subReportParams.get(toBeReplaced.toUpperCase());//then the upper case key
            }
            if (replacement == null) {
                replacement = toBeReplaced.trim();//if nothing is present in the params then replace it with the name itself
            }
            m.appendReplacement(sb, replacement.toString());
        }
        // Now append after the last match
        m.appendTail(sb);
        title = sb.toString();
        return title;
    }

    /**
     * True for "10-20". False for "-5", "10-" or "a-b".
     */
    private boolean isNumericRange(String key) {
        return key.matches("\\d+-\\d+"); //NO I18n
    }
    /**
     * True for "-4". A range such as "3-4" does not match.
     */
    private boolean isNegativeValue(String key) {
        return key.matches("-\\d+"); //NO I18n
    }

    /**
     * Builds one constraint, or a group, from a value that may list several. After substitution
     * the value is split on commas with optional quotes around them, except under condition 8,
     * where it stays whole. "3-5" becomes three constraints 3, 4 and 5, while "5-3" stays one
     * literal, and "-4" gets a leading backslash. Under condition 4 a trailing "$" is cut and the
     * part uses condition 8. Anything else is used as is.
     */
    private Constraint getConstraint(String column, String value, int condition) throws IOException {
        value = replaceString(column, value);
        String[] values = value.split("'?,'?"); //NO I18N
        if(condition == 8){
            values = new String[]{value};
        }
        ArrayList constraints = new ArrayList();
        for (int i = 0; i < values.length; i++) {
            String v = values[i];
            if (isNumericRange(v)) {
                String[] range = v.split("-"); //NO I18n
                int start = Integer.parseInt(range[0]);
                int end = Integer.parseInt(range[1]);
                if (start > end) {
                    constraints.add(new Constraint(column, v, condition, storedColumns));
                } else {
                    // A wide range makes one constraint per integer: "1-1000" yields 1000 of them.
                    for (int j = start; j <= end; j++) {
                        constraints.add(new Constraint(column, Integer.toString(j), condition, storedColumns));
                    }
                }
            } else if (isNegativeValue(v)) {
                constraints.add(new Constraint(column, "\\" + v, condition, storedColumns));  //NO I18n
            }  else if (v.endsWith("$") && condition == 4) {
                v = v.substring(0, v.lastIndexOf('$'));
                constraints.add(new Constraint(column, v, 8, storedColumns));
            } else {
                constraints.add(new Constraint(column, v, condition, storedColumns));
            }
        }
        // For MSGFIELD under condition 2 or 7, an extra "*" constraint with condition 1 is added.
        // Several constraints under those conditions are grouped with code 1 rather than 0. For
        // example, "a,b" on MSGFIELD with condition 2 yields three constraints grouped with 1.
        if((condition == 2 || condition == 7) && "MSGFIELD".equals(column)){
            constraints.add(new Constraint("*","*",1,storedColumns));
        }
        int groupCriteria = 0;
        if(constraints.size()>1 && (condition == 7 || condition == 2)){
            groupCriteria = 1;
        }
        return getConstraintFromList(constraints, groupCriteria);
    }

    /**
     * Finds each parenthesised "column:condition:value" group, e.g. "(HOST:1:web)", and builds its
     * constraint. The split limit of 3 keeps colons inside the value. Each match is replaced by
     * "C" in newCrit, the skeleton form that parseBase walks. The first queued constraint is
     * returned; with no match, removeFirst throws NoSuchElementException.
     */
    private Constraint getConstraint(String crit) throws IOException {
        Matcher m = constraintPattern.matcher(crit);
        LinkedList conQueue = new LinkedList();
        StringBuffer newCrit = new StringBuffer();
        while (m.find()) {
            String[] conStrings = m.group(1).split(":", 3);
            conQueue.add(getConstraint(conStrings[0], conStrings[2], Integer.parseInt(conStrings[1])));
            m.appendReplacement(newCrit, "C");
        }
        m.appendTail(newCrit);
        boolean temp = true;
        boolean b = false;
        Constraint con = (Constraint) conQueue.removeFirst();
        return con;
    }

    /**
     * Walks a skeleton like "C||C&&C", taking queued constraints in order for each C. A doubled
     * "&" sets condition 1 and a doubled "|" sets 0, and the last complete operator decides, so
     * that example yields three constraints combined with 1. A lone "&" or "|" changes nothing,
     * and the default is 1.
     */
    private Constraint parseBase(String base, LinkedList queue) {
        boolean ampPrecedes = false, pipePrecedes = false;
        ArrayList tempArr = new ArrayList();
        int condition = 1;
        for (int i = 0; i < base.length(); i++) {
            char c = base.charAt(i);
            switch (c) {
                case 'C':
                    tempArr.add(queue.removeFirst());
                    break;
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
                default:
                    break;
            }
        }

        return getConstraintFromList(tempArr, condition);
    }

    /**
     * More than one constraint is wrapped with matchCondition, and exactly one is returned as is.
     * An empty list gives null.
     */
    private Constraint getConstraintFromList(ArrayList list, int matchCondition) {
        Constraint constraint = null;
        if (list.size() > 1) {
            Constraint[] con = new Constraint[list.size()];
            con = (Constraint[]) list.toArray(con);
            constraint = new Constraint(con, matchCondition);
        } else if (list.size() == 1) {
            constraint = (Constraint) list.get(0);
        }
        return constraint;
    }

    /**
     * Stays true until handleGraphData stores the facet result's flag.
     */
    private boolean completeGraph = true;
    public boolean isCompleteGraph(){
        return completeGraph;
    }
    /**
     * Produces graph data by stripping the criteria to its search text and asking LogSearchAPI for
     * hits per time slot between the pack's bounds. It stores one row [time key, hit count] per
     * slot. completeGraph and flagId are read from the context.
     */
    private void handleGraphData(String query, TimePack pack) {

        query = getCriteriaFromSqlString(query);

        long[] timeArr = {pack.getStartTimeInLong(), pack.getEndTimeInLong()};
        
        FacetingImpl.FacetHitsResultStorer result = null;
        try {
            boolean completeGraphReq = Boolean.parseBoolean((String) reportCtxt.get("completeGraph"));
            result = LogSearchAPI.getTimeVsHitsValues(query, timeArr[0], timeArr[1], completeGraphReq,(String) reportCtxt.get("flagId"));
        } catch (Exception e) {
            try {
                throw new Exception(e);
            } catch (Exception ex) {
                Logger.getLogger(RawTableModel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        completeGraph = result.isCompleteGraph();
        List<String> timeList = result.getStorerKeyList();
        List<Integer> hitsList = result.getStorerHitsCountList();
        List rowsList = new ArrayList();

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
        this.setTotalRecordsCount(rowsList.size());
        timeFieldName = result.getTimeFieldName();
        timePattern = result.getTimePattern();
        // Arrays.asList gives a fixed-size list, so later code can set entries but not add or
        // remove them. The time field and pattern are also put into the context for callers that
        // read it.
        columnNames = Arrays.asList("HITS", "TIME");
        reportCtxt.put("timePattern", timePattern);
        reportCtxt.put("timeField", timeFieldName);
    }
    
    public String getTimeFieldName(){
        return timeFieldName;
    }
    
    public String getTimePattern(){
        return timePattern;
    }

    /**
     * Keeps only the text after "where:" when it sits past position 0. It then removes the
     * combined-search marker by cutting the marker's 13-character length from the front. For
     * example, "x:where:_|_|combined|error" becomes "error".
     */
    private String getCriteriaFromSqlString(String query) {
        int whereIndex = query.indexOf("where:");
        if (whereIndex > 0) {
            String defaultCriteria = query.substring(whereIndex + 6);
            query = defaultCriteria;
        }

        //If the query is a combined search query then trim it off
        if (query.indexOf("_|_|combined|") > -1) {
            query = query.substring("_|_|combined|".length());
        }
        
        return query;
    }

    private HashMap<String,HashSet<String>> kvpairFields = null;
    
    static {
        fieldDelimiter = null;
        replacePattern = null;
        linkAll = null;
        constraintPattern = null;
        bracesPattern = null;
        indexedFields = null;
        funcPattern = null;
        dnsColumns = new HashSet();

        replacePattern = Pattern.compile("\\$\\{(\\w+)\\}"); // matches ${name}

        // constraintPattern matches "(column:condition:value)", where the value may hold one
        // parenthesised part, so "(MSG:4:a(b))" gives group 1 "MSG:4:a(b)". bracesPattern takes
        // the content of the innermost parentheses. funcPattern takes the text in the first
        // parentheses, so "FN(COL)" gives "COL".
        constraintPattern = Pattern.compile("[(]([^(:]*:[^:]*:([^()]*(?:[(][^)]+[)])?)+)[)]");
        bracesPattern = Pattern.compile("[(]([^()]*)[)]");
        funcPattern = Pattern.compile("\\(([^)]*)\\)");

        // Taken from the indexing API; updateBatchData splits each stored result row with it.
        fieldDelimiter = LogIndexingAPI.getInstance().getFieldDelimiter();
        indexedFields = Arrays.asList("HOSTNAME", "HOSTID", "HOSTTYPE");

        dnsColumns.add("SRC");
        dnsColumns.add("DST");
    }
    
    public HashMap<String,HashSet<String>> getKvpairFields(){
        return kvpairFields;
    }
    
    /**
     * Runs the paged search through CombinedSearchHandler. A criteria string holding
     * "_|_|combined|" is a combined search: its text is the query, rows come back as maps, an
     * approximate count is requested and the definition's columns are dropped. Any other string is
     * parsed by getLuceneCriteriaForBatchSearch and rewritten as query text, with rows returned as
     * lists. Both kinds add the hour or weekday time filter when the context defines one, then
     * share the paging, view field and result handling.
     */
    private void updateBatchDataFA(String query, TimePack pack, int start, int end, String completeQuery) throws Exception {
        boolean combinedSearchQuery = query.indexOf("_|_|combined|") > -1;
        Map typeVsViewFields = new HashMap();
        boolean clearViewFields = false;

        if (combinedSearchQuery) {
            clearViewFields = true;
        }

        query = getCriteriaFromSqlString(query);
        LOGGER.log(Level.FINE, "RawTableModel.updateBatchDataFA() Query formed from sql string is=" + query);

        boolean isUI = false;
        if (reportCtxt.containsKey("baseUrl") && "cd.do".equals(reportCtxt.get("baseUrl"))) {
            isUI = true;
        }
        if (reportCtxt.containsKey("rName")) {
            reportCtxt.put("rName", ((String) reportCtxt.get("rName")).replaceAll("\\p{Punct}", ""));
        }

        LOGGER.log(Level.FINER, "Query " + query);

        String derivedSearchStr = null;
        LuceneCriteria luceneCrit = null;
        long[] timeArr = null;
        String[] hostIdArr = new String[0];
        LuceneConstants.ResultFormat resultFormat = LuceneConstants.ResultFormat.LIST_OF_MAP;
        boolean isApproxCountNeeded = false;

        if (combinedSearchQuery) {
            //combined search query
            resultFormat = LuceneConstants.ResultFormat.LIST_OF_MAP;
            isApproxCountNeeded = true;
            timeArr = new long[]{pack.getStartTimeInLong(), pack.getEndTimeInLong()};

            derivedSearchStr = query;
            try {
                String timeFilterStr = getTimeFilterQuery();
                if (timeFilterStr != null) {
                    derivedSearchStr += " AND " + timeFilterStr;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        } else {
            // Resource and log type parts are written back to back and followed by one space.
            // Search, field and message parts each end with " AND ", e.g. "(r)(t) (s) AND (f) AND
            // " before the final trim.
            luceneCrit = getLuceneCriteriaForBatchSearch(query, pack);
            
            StringBuilder constructedSearchQueryBuff = new StringBuilder();
            
    	    Constraint[] resConstraint = luceneCrit.getResourceCriteria();			
            if (resConstraint != null) {
                StringBuilder resCrt = null;
                // Resource entries are OR-joined inside one pair of parentheses. An entry's text
                // is added only when it is longer than six characters.
                for (Constraint c : resConstraint) {
                    resCrt = (resCrt == null) ? new StringBuilder() : resCrt.append(" OR ");
                    String temp = c.getKeyValQueryStr();
                    if (temp.length() > 6) {
                        resCrt.append(temp);
                    }
                }
                if (resCrt != null) {
                    constructedSearchQueryBuff.append("(").append(resCrt).append(")");
                }
            }
            
            LOGGER.log(Level.FINE, " RawTableModel.updateBatchDataFA() constructedSearchQueryBuff=" + constructedSearchQueryBuff);
            
            // logtype
            String logTypeCrt = luceneCrit.getLogTypeKeyValueStr();
            LOGGER.log(Level.FINE, " RawTableModel.updateBatchDataFA() logTypeCrt=" + logTypeCrt);
            // A log type text starting with NOT is appended bare; otherwise it is parenthesised.
            // Texts of two characters or fewer are skipped.
            if(logTypeCrt != null && logTypeCrt.length() > 2) {  
              if(logTypeCrt.trim().startsWith("NOT")) {
                 constructedSearchQueryBuff.append(logTypeCrt);
              } else {
                 constructedSearchQueryBuff.append("(").append(logTypeCrt).append(")");
              }
            }
            constructedSearchQueryBuff.append(" ");
            
            LOGGER.log(Level.FINE, " RawTableModel.updateBatchDataFA() constructedSearchQueryBuff=" + constructedSearchQueryBuff);

            // search criteria
            Constraint searchConstraint = luceneCrit.getSearchCriteria();
            if (searchConstraint != null && searchConstraint.getKeyValQueryStr().length() > 0) {
                LOGGER.log(Level.FINE, " RawTableModel.updateBatchDataFA() searchConstraint = " + searchConstraint.getKeyValQueryStr());
                if (searchConstraint.getKeyValQueryStr().trim().startsWith("NOT")) {
                    constructedSearchQueryBuff.append(searchConstraint.getKeyValQueryStr()).append(" AND ");
                } else {
                    constructedSearchQueryBuff.append("(").append(searchConstraint.getKeyValQueryStr()).append(") AND ");
                }
            }

            
             // When the field text starts with "NOT " and the buffer ends in " AND ", the last
             // four characters "AND " are deleted. So "(s) AND " followed by "NOT f" becomes "(s)
             // (NOT f) AND ".
             String s = luceneCrit.getluceneFieldStr();
             if (s.length() > 0) {
                int len = constructedSearchQueryBuff.length();
                if(s.startsWith("NOT ") && constructedSearchQueryBuff.toString().endsWith(" AND ")){
                    
                    constructedSearchQueryBuff.delete(len -4 , len);
                }
                constructedSearchQueryBuff.append("(").append(s).append(")").append(" AND ");
            }

            //message criteria
            s = luceneCrit.getMsgFieldStr();
            if (s.length() > 0) {
                int len = constructedSearchQueryBuff.length();
                boolean appendBracket = true;
                // A simple negation, "NOT " with no inner AND or OR, is attached without its
                // preceding AND and without parentheses: "(s) AND " plus "NOT m" gives "(s) NOT m
                // AND ".
                if(s.startsWith("NOT ") && constructedSearchQueryBuff.toString().endsWith(" AND ") && !s.contains(" AND ") && !s.contains(" OR ")){
                    constructedSearchQueryBuff.delete(len -4 , len);
                    appendBracket = false;
                }else{
                    constructedSearchQueryBuff.append("(");
                }
                constructedSearchQueryBuff.append(s);
                if(appendBracket){
                    constructedSearchQueryBuff.append(")");
                }
                
                constructedSearchQueryBuff.append(" AND ");
            }      
            
            // A trailing " AND " is cut here, five characters; otherwise only the surrounding
            // space is trimmed. For example, "(a) AND (b) AND " becomes "(a) AND (b)".
            String builtQuery = constructedSearchQueryBuff.toString();
            if (builtQuery.endsWith(" AND ")) {
                builtQuery = builtQuery.substring(0, builtQuery.length() - 5);
            }
            builtQuery = builtQuery.trim();
            derivedSearchStr = (builtQuery.length() > 0) ? builtQuery : null;

            try {
                String timeFilterStr = getTimeFilterQuery();
                if (timeFilterStr != null) {
                    // The time filter is ANDed on, or becomes the whole query when nothing else
                    // was built. An error while building it is ignored.
                    derivedSearchStr = (derivedSearchStr == null) ? timeFilterStr : derivedSearchStr + " AND " + timeFilterStr;
                }
            } catch (Exception e) {
                //Exception happens while getting time filter details.Just ignore it.
            }
            
            Constraint[] timeConstraint = luceneCrit.getTimeCriteria();
            timeArr = new long[]{(Long) timeConstraint[0].getValue(), (Long) timeConstraint[1].getValue()};
            resultFormat = LuceneConstants.ResultFormat.LIST_OF_LIST;
            // An approximate count is requested when the criteria ask for one or the context has
            // advsrch "true".
            isApproxCountNeeded = (luceneCrit != null && luceneCrit.isApproxCountNeeded()) || "true".equals(reportCtxt.get("advsrch"));
        }
        
        LOGGER.log(Level.FINER, "derived Search Query is {0}", derivedSearchStr);
        
        //setting the view fields
        List columnList = new ArrayList(columnNames);
        //changing src and dst to srcname and dstname for non proxy log types
        if (!combinedSearchQuery && query.indexOf("LOGTYPE:1:proxy") < 0) {
            // Outside proxy log type queries and combined searches, the view shows SRCNAME and
            // DSTNAME in place of the first SRC and DST.
            if (columnList.contains("SRC")) {
                columnList.set(columnList.indexOf("SRC"), "SRCNAME");
            }
            if (columnList.contains("DST")) {
                columnList.set(columnList.indexOf("DST"), "DSTNAME");
            }
        }
        // columnNames becomes this very list. Every later change here, such as PATH_ID, Search
        // Type or the clear for combined searches, therefore shows in the table headers.
        List viewFields = clearViewFields ? new ArrayList() : columnList;
        if (!isExportReq) {
            viewFields.add("PATH_ID");
        }
        this.columnNames = viewFields;
        LOGGER.log(Level.FINER, "View Fields are {0}", viewFields);

        //setting required hits count
        int requiredHitsCount = end - start;
        
        //setting checkpoint
        boolean isFwdSearch = reportCtxt.get("prev") == null;
        boolean isRefresh = reportCtxt.get("refresh") != null;
        String prevStartIndexId = "-1";
        String prevEndIndexId = "-1";

        int start_doc_row_ids[] = null;
        int end_doc_row_ids[] = null;
        int stored_index_doc_ids[] = null;
        int prevDoc_current_approx_total[] = null;
        int basicPrevDocIdArr[] = null;
        int initDocRowIds[] = new int[]{Integer.MAX_VALUE, 0};
        long basicCount = 0l;
        
        // The search is forward unless prev is set. The first forward page without refresh starts
        // from fresh pointers: one {Integer.MAX_VALUE, 0} array serves as both start and end,
        // stored ids are -1, totals are 0, and the basic pair is {-1, Integer.MAX_VALUE}. Any
        // other request reads each pointer from the context and falls back to these same values
        // for missing ones.
        if(start == 0 && isFwdSearch && !isRefresh ){
            start_doc_row_ids = initDocRowIds;
            end_doc_row_ids = initDocRowIds;
            stored_index_doc_ids = new int[]{-1 , -1};
            prevDoc_current_approx_total = new int[]{0,0,0};           
            basicPrevDocIdArr = new int[]{-1, Integer.MAX_VALUE};        
        } else{
            prevStartIndexId = (String) reportCtxt.get("startIndex");
            prevEndIndexId = (String) reportCtxt.get("endIndex");
            prevStartIndexId = prevStartIndexId != null ? prevStartIndexId : "-1";
            prevEndIndexId = prevEndIndexId != null ? prevEndIndexId : "-1";
            start_doc_row_ids = reportCtxt.get("startPoint") != null ? splitPointer((String) reportCtxt.get("startPoint"), 2, 0) : initDocRowIds;
            end_doc_row_ids = reportCtxt.get("endPoint") != null ? splitPointer((String) reportCtxt.get("endPoint"), 2, 0) : initDocRowIds; 
            stored_index_doc_ids = splitPointer((String) reportCtxt.get("storedPoint"), 2, -1);
            prevDoc_current_approx_total = splitPointer((String) reportCtxt.get("totalPoint"), 3, 0);            
            basicPrevDocIdArr = reportCtxt.get("basicDocIdArr") != null ? splitPointer((String) reportCtxt.get("basicDocIdArr"), 2, 0) : new int[]{-1 , Integer.MAX_VALUE};
            basicCount = reportCtxt.get("basicCount") != null ? Long.parseLong((reportCtxt.get("basicCount")+"")) : 0l;          
        }
        LOGGER.log(Level.FINER, "prevStartIndexId : {0} & prevEndIndexId : {1} & start_doc_row_ids : {2} & end_doc_row_ids : {3} "
                + "& stored_index_doc_ids : {4} & prevDoc_current_approx_total : {5} & basicPrevDocIdArr : {6}",
                new Object[]{prevStartIndexId, prevEndIndexId, (start_doc_row_ids[0] + "_" + start_doc_row_ids[1]), 
                (end_doc_row_ids[0] + "_" + end_doc_row_ids[1]), (stored_index_doc_ids[0] + "_" + stored_index_doc_ids[1]), 
                (prevDoc_current_approx_total[0] + "_" + prevDoc_current_approx_total[1] + "_" + prevDoc_current_approx_total[2]), 
                (basicPrevDocIdArr[0] + "_" + basicPrevDocIdArr[1])});
        LOGGER.log(Level.FINER, "ResultFormat : {0}, requiredHitsCount : {1}, isFwdSearch : {2}, isRefresh : {3}", 
                new Object[]{resultFormat, requiredHitsCount, isFwdSearch, isRefresh});
        
        boolean highlightReq = false;
        // For a combined search outside export, highlighting is requested and a Search Type field
        // is added when the view is not empty. The view holds PATH_ID at this point, so it is not
        // empty.
        if (combinedSearchQuery && !isExportReq) {
            if(!viewFields.isEmpty()) {
                viewFields.add("Search Type");
            } 
            highlightReq = true;
        }
        
        // No host ids are passed. The index ids arrive as text from the context and must parse as
        // integers.
        CombinedCriteria combCrit = new CombinedCriteria(derivedSearchStr, hostIdArr, "HOSTID", Integer.parseInt(prevStartIndexId), Integer.parseInt(prevEndIndexId), timeArr, viewFields, resultFormat, requiredHitsCount, isFwdSearch, isRefresh);
        
        combCrit.setBatchSearchInputs(luceneCrit, start_doc_row_ids, end_doc_row_ids, stored_index_doc_ids, prevDoc_current_approx_total);
        
        LOGGER.log(Level.FINER, "basicPrevDocIdArr[0] = {0}, basicPrevDocIdArr[1] = {1}, basicCount = {2}", 
                new Object[]{basicPrevDocIdArr[0], basicPrevDocIdArr[1], basicCount});
        
        combCrit.setBasicSearchInputs(basicPrevDocIdArr, basicCount, LuceneConstants.SearchCount.APPROX);
                
        //partial count details
        long partialExactCount = 0l;
        int partialCountIndexPtr = Integer.MAX_VALUE;
        // partialCountDetails has the form "count_pointer", so "1500_3" gives 1500 and 3. Any
        // other shape keeps 0 and Integer.MAX_VALUE. MaxPartialCountDirs defaults to 10.
        int maxDirsForPartialCount = Integer.parseInt(System.getProperty("MaxPartialCountDirs", "10"));
        String partialCountDetails = (String) reportCtxt.get("partialCountDetails");
        if (partialCountDetails != null) {
            String[] details = partialCountDetails.split("_");
            if(details.length == 2){
                partialExactCount = Long.parseLong(details[0]);
                partialCountIndexPtr = Integer.parseInt(details[1]);
            }
        } 
        LOGGER.log(Level.FINER, "partialExactCount : {0}, partialCountIndexPtr : {1}, maxDirsForPartialCount : {2}", 
                new Object[]{partialExactCount, partialCountIndexPtr, maxDirsForPartialCount});
        
        combCrit.setBasicPartialCountDetails(partialExactCount, partialCountIndexPtr, maxDirsForPartialCount);
        
        //setting flagid
        if (reportCtxt.get("flagId") != null) {
            combCrit.setFlagId((String) reportCtxt.get("flagId"));
        }
        
        //setting highlight 
        combCrit.setHighLightResults(highlightReq);

        // An empty view, as with an exported combined search, lets the search use the per-type
        // field map, which is empty here, and the excluded fields from LuceneUtil.
        if (viewFields.isEmpty()) {
            //setting the view fields from map
            LOGGER.log(Level.FINER, "typeVsViewFields got from session is {0}", typeVsViewFields);
            if (typeVsViewFields != null) {
                combCrit.setLogTypeVsViewFieldsMap(typeVsViewFields);
            }

            // set exclude fields
            HashSet exclFields = LuceneUtil.getELAExcludeFields();
            if (exclFields != null) {
                combCrit.setExcludeFields(exclFields);
            }
        }

        CombinedResult combResults = new CombinedSearchHandler().getSearchResults(combCrit);
        kvpairFields = combResults.getAllFieldNamesForKVPair();
        
        // An exported combined search turns each row into one text cell through
        // getResultStringForExport and counts the rows produced. Otherwise the rows and the total
        // come from the search as they are.
        if (isExportReq && combinedSearchQuery) {
            tableData = getResultStringForExport(combResults.getSearchResultList(), viewFields);
            this.setTotalRecordsCount(tableData.size());
        } else {
            tableData = combResults.getSearchResultList();
            LOGGER.log(Level.FINE, "RawTableModel.updateBatchDataFA() TableData is =" + tableData);
            LOGGER.log(Level.FINE, "RawTableModel.updateBatchDataFA() columnNames is =" + columnNames);
             
            
            this.setTotalRecordsCount(combResults.getTotalCount());
        }
         
        // Combined results are shown as one MESSAGE column. Clearing columnNames also clears
        // viewFields, since they are the same list.
        if (combinedSearchQuery) {
            columnNames.clear();
            columnNames.add("MESSAGE");
            
        } else {
            // linkall functionality
            HashSet excludeLinkingFieldIndexes = new HashSet();
            int timeIndex = viewFields.indexOf("TIME");
            if (timeIndex > -1) {
                excludeLinkingFieldIndexes.add(timeIndex);
            }
        }
        LOGGER.log(Level.FINE, "RawTableModel.updateBatchDataFA() Value of rTab=" + reportCtxt.get("rtab") );
        // For rtab "rtr", the last cell of each of the first getAvailResultCount rows is added to
        // pathList.
        if ("rtr".equals((String) reportCtxt.get("rtab"))) {
            for (int i = 0; i < combResults.getAvailResultCount(); i++) {
                List row = (List) tableData.get(i);
                String pointer = (String) row.get(row.size() - 1);
                pathList.add(pointer);
            }
        }
            
        logSearchAPIResult = combResults;
        
    }
    
    /**
     * Flattens each result row's first map into one text of "label : value" pairs for export.
     * Search Type, FORMATID and HOSTTYPE are dropped. MESSAGE leads, followed by a line break when
     * other fields remain, and later pairs are separated by four spaces. {MESSAGE: m, HOSTNAME: h,
     * SRC: s} gives "MESSAGE : m", a line break, then "HOSTNAME : h    SRC : s", with labels
     * localized where the bundle has them. Empty rows and maps with nothing left are skipped.
     */
    private List<List<String>> getResultStringForExport(List<List<LinkedHashMap>> searchResults, List<String> viewFields) {
        List resultStrList = new ArrayList();
        String newLine = System.getProperty("line.separator");
        for (List<LinkedHashMap> row : searchResults) {
            if (row.size() == 0) {
                continue;
            }
            LinkedHashMap mapData = row.get(0);
            //Always export message which will be the first key
            mapData.remove("Search Type");
            mapData.remove("FORMATID");
            mapData.remove("HOSTTYPE");
            StringBuilder sb = null;
            String msg = (String) mapData.remove("MESSAGE");
            if (msg !=null) {
                sb = new StringBuilder();
                sb.append((getI18NString("MESSAGE")+" : ")).append(msg);
                //Add a new line after the msg
                if(mapData.size()>0)
                sb.append(newLine);
            }
            
            Iterator itr = mapData.entrySet().iterator();
            String prefix = "";
            int prefixLen = prefix.length();
            while (itr.hasNext()) {
                Map.Entry entry = (Map.Entry)itr.next();
                sb = (sb == null) ? new StringBuilder().append(getI18NString((String)entry.getKey())).append(" : ").append(entry.getValue()) 
                        : sb.append(prefix).append(getI18NString((String)entry.getKey())).append(" : ").append(entry.getValue());
                if (prefixLen == 0) {
                    //Add tab space from 2nd key values onwards
                    prefix = "    ";
                    prefixLen = prefix.length();
                }
            }
            
            if(sb != null) {
                List rowList = new ArrayList();
                rowList.add(sb.toString());
                resultStrList.add(rowList);
            }
        }
        return resultStrList;
    }

    /**
     * Returns the bundle text for the trimmed key, or the input unchanged when the lookup fails,
     * such as for a key missing from the bundle.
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
     * Parses the pipe-separated criteria the same way as updateBatchData but returns the
     * LuceneCriteria instead of searching. It sets highLightString as a side effect, and
     * updateBatchDataFA serializes the returned criteria into query text.
     */
    private LuceneCriteria getLuceneCriteriaForBatchSearch(String query, TimePack pack) throws IOException {

        List tokenResult = specialTokenizer(query, '|');
        LOGGER.log(Level.FINE, "RawTableModel.getLuceneCriteriaForBatchSearch() tokenResult=" + tokenResult);
        Iterator orToken = tokenResult.iterator();
        /* Resource */
        Constraint[] resConstraint = new Constraint[0];
        String commaString = (String) orToken.next();
        if (commaString.length() > 0) {
            String commaArray[] = commaString.split(",");
            resConstraint = new Constraint[commaArray.length];
            for (int i = 0; i < commaArray.length; i++) {
                String resource = replaceString("RESOURCE", commaArray[i]);
                resConstraint[i] = new Constraint("RESOURCE", resource, 1, storedColumns);
            }
        }
        boolean basicSearch = false;
        int matchCondition = 1;
        /* BasicSearch Term */

        LOGGER.log(Level.FINE, "RawTableModel.getLuceneCriteriaForBatchSearch() reportCtxt=" + reportCtxt);
        String searchTerm = (String) reportCtxt.get("sTerm");
        String condition = (String) orToken.next();
        if (condition.length() > 0) {
            matchCondition = Integer.parseInt(condition);
        }

        /* Time */
        commaString = (String) orToken.next();
        LongConstraint[] timeConstraint = new LongConstraint[]{
            new LongConstraint("TIME", pack.getStartTimeInLong(), 5, storedColumns),
            new LongConstraint("TIME", pack.getEndTimeInLong(), 6, storedColumns)
        };

        LuceneCriteria luceneCrit = null;
        if (searchTerm != null) {
            basicSearch = true;
        }
        boolean hasVPNCriteria = false;
        /* Attributes */
        StringBuffer highLightBuffer = new StringBuffer();
        Constraint luceneConstraint = null;
        Constraint[] luceneConstraintArr = new Constraint[0];
        if (commaString.length() > 0) {
            String commaArray[] = commaString.split(",");
            luceneConstraintArr = new Constraint[commaArray.length];

            for (int i = 0; i < luceneConstraintArr.length; i++) {
                String criteria = commaArray[i];
                StringTokenizer cToken = new StringTokenizer(criteria, ":");
                if (cToken.countTokens() == 3) {
                    String column = cToken.nextToken();
                    int condi = Integer.parseInt(cToken.nextToken());
                    String value = cToken.nextToken();
                    LOGGER.log(Level.INFO, " RawTableModel::: Column=" + column + " value=" + value + " and condition="+condi);
                    if (dnsColumns.contains(column)) {
                        value = DNSResolverThread.getInstance().getSearchTextFromDNSHash(value);
                    } else if (column.startsWith("VPN")) {
                        hasVPNCriteria = true;
                    }
                    value = replaceString(column, value);
                    luceneConstraintArr[i] = new Constraint(column, value, condi, storedColumns);
                    if (condi != 2 && value.length() > 2) {
                        highLightBuffer.append(value).append("|");
                    }
                }
            }
            if (luceneConstraintArr.length > 1) {
                luceneConstraint = new Constraint(luceneConstraintArr, matchCondition);
            } else {
                luceneConstraint = luceneConstraintArr[0];
            }
        }

        if (highLightBuffer.length() > 0) {
            highLightString = highLightBuffer.substring(0, highLightBuffer.length() - 1);
        } else {
            highLightString = "";
        }

        luceneCrit = new LuceneCriteria(resConstraint, timeConstraint, luceneConstraint, basicSearch);

        if (basicSearch) {
            luceneCrit.setSimpleSearchTerm(searchTerm);            
            highLightString = searchTerm;
        }

        
        // An optional log type field is read first, then an optional field-criteria field that
        // overrides the context's table value "u" or "lt".
        if (orToken.hasNext()) {
            commaString = (String) orToken.next();
            LOGGER.log(Level.FINE, "RawTableModel logTypeConstraint ... orToken="+commaString);
            if (commaString.length() > 0) {
                Constraint[] logTypeConstraint = formConstraints(commaString);
                luceneCrit.setLogTypeCriteria(logTypeConstraint);
            }
        }
        
        /* Lucene Fields */
        Constraint fieldCriteria = null;
        Constraint[] luceneFieldCriteria = null;
        if (orToken.hasNext()) {
            //In some cases u and lt come along with the query and is applied as filter
            //If orToken has more elements, it means that the specific filter is already applied
            commaString = (String) orToken.next();
            LOGGER.log(Level.FINE, "RawTableModel ... luceneConstraint orToken="+commaString);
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
        }


        if (fieldCriteria != null) {
            luceneCrit.setLuceneFieldCriteria(fieldCriteria);
        }
        return luceneCrit;
    }

    // set each value in 'row' as hyperlink with label
    private int linkAll(List row, int randCount, int mesgIndex, HashSet excludeLinkingFieldIndexes) {
        // Rewrites the row in place as HTML labels and returns the next free counter, so ids stay
        // unique across rows. Excluded columns are left as they are. Other columns become one
        // clickable label with id "column_counter". The message column, or every column when
        // mesgIndex is -2, is instead split into tokens by the index analyzer.
        List returnRow = new ArrayList();
        int col = 0;
        Iterator iterator = row.iterator();
        while (iterator.hasNext()) {

            String value = (String) iterator.next();
            if (excludeLinkingFieldIndexes.contains(col)) {
                LOGGER.log(Level.FINER, "Column = {0} is in excludeLinkingField List", value);
            } else if (col != mesgIndex && mesgIndex != -2) {
                value = "<label href='javascript:void(0);' id='" + (col) + "_" + (randCount++) + "'>" + value + "</label>";
            } else {
                StringBuffer sb = new StringBuffer();

                String tmpValue = value.toLowerCase();

                try {
                    Analyzer analyzer = LogIndexingAPI.getInstance().getAnalyzer();
                    TokenStream ts = analyzer.tokenStream("text", new StringReader(value));
                    int strIndex = 0;
                    CharTermAttribute charTermAttribute = ts.addAttribute(CharTermAttribute.class);
                    ts.reset();
                    // Each analyzer token is searched for in the lower-cased text from the last
                    // match onward. Text between matches is copied, and each match is wrapped with
                    // its original case. If the analyzer yields "login" and "failed" for "Login
                    // Failed" at column 2 with counter 7, the result is "<label
                    // id='2_7'>Login</label> <label id='2_8'>Failed</label>".
                    while (ts.incrementToken()) {
                        String tokenText = charTermAttribute.toString();
                        int start = tmpValue.indexOf(tokenText, strIndex);
                        if (start >= 0) {
                            if (start > strIndex) {
                                sb.append(value.substring(strIndex, start));
                            }

                            strIndex = start + tokenText.length();
                            String replacement = "<label id='" + (col) + "_" + (randCount++) + "'>" + value.substring(start, strIndex) + "</label>";
                            sb.append(replacement);
                        }
                    }
                } catch (IOException e) {
                    LOGGER.info("Exception while linking message:" + e.getMessage());
                }
                value = sb.toString();
                LOGGER.log(Level.FINE, "Value : " + value);
            }
            col++;
            returnRow.add(value);
        }

        row.clear();
        row.addAll(returnRow);
        return randCount;
    }

    /**
     * The list holds begin/end pairs in milliseconds, written as "(TIME:[b1 TO e1] OR TIME:[b2 TO
     * e2])". With no pairs it returns null.
     */
    private String getTimeFilterQuery() throws Exception {
        List<Long> list = getTimeFilterDataList();
        if (list.size() == 0) {
            return null;
        }
        StringBuilder timeFilterQuery = new StringBuilder();
        timeFilterQuery.append("(");
        // The loop reads pairs. getTimeFilterDataList adds each begin together with a later end or
        // the final endDate, so the list length is even and i + 1 stays in range. The trailing "
        // OR " is cut after the loop.
        for (int i = 0; i < list.size(); i += 2) {
            timeFilterQuery.append("TIME:[").append(list.get(i)).append(" TO ").append(list.get(i + 1)).append("]");
            timeFilterQuery.append(" OR ");
        }
        timeFilterQuery.replace(timeFilterQuery.length() - 4, timeFilterQuery.length(), "");
        timeFilterQuery.append(")");
        LOGGER.log(Level.FINER, "TimeFilter Query for Basic Search is {0}", timeFilterQuery.toString());
        return timeFilterQuery.toString();
    }
    
    /**
     * Passes the begin/end pairs as a flat long array, together with the position of TIME in
     * storedColumns.
     */
    private void setTimeFilters(LuceneCriteria luceneCrit) throws Exception {
        List<Long> list = getTimeFilterDataList();
        if (list.size() > 0) {
            long[] timeFilters = new long[list.size()];
            int i = 0;
            for (Long time : list) {
                timeFilters[i++] = time;
            }
            LOGGER.info("TIME LIST:"+list);
            luceneCrit.setTimeFilters(timeFilters, storedColumns.indexOf("TIME"));
        } else {
            LOGGER.log(Level.FINER, "NO TIME FILTERS");
        }
    }
    
    /**
     * Builds begin/end millisecond pairs covering the requested hours or weekdays. It needs
     * weekDay and either startHour or nonworkHour in the context; otherwise the list is empty.
     * startHour and endHour are read as Long, and startDate and endDate as "yyyy-MM-dd HH:mm:ss"
     * text in the JVM's default time zone. Each branch opens a span at the first included step and
     * closes it one second before the boundary of an excluded step. A span still open at the end
     * closes at endDate.
     */
    private List getTimeFilterDataList() throws Exception{
        if ((!reportCtxt.containsKey("startHour") && !reportCtxt.containsKey("nonworkHour")) || !reportCtxt.containsKey("weekDay")) {
            return Collections.EMPTY_LIST;
        }
        int startHour = ((Long) reportCtxt.get("startHour")).intValue();
        int endHour = ((Long) reportCtxt.get("endHour")).intValue();
        boolean nonworkHour = Boolean.parseBoolean((String) reportCtxt.get("nonworkHour"));
        boolean weekDay = Boolean.parseBoolean((String) reportCtxt.get("weekDay"));
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        GregorianCalendar startDate = new GregorianCalendar();
        GregorianCalendar endDate = new GregorianCalendar();
        startDate.setTime(df.parse((String) reportCtxt.get("startDate")));
        endDate.setTime(df.parse((String) reportCtxt.get("endDate")));
        ArrayList<Long> list = new ArrayList();
        long begin = 0, end = 0;
        // Hours 0 and 0 mean whole days. With weekDay, one-day steps merge consecutive weekdays
        // into one span, which a Saturday or Sunday closes at 23:59:59 of the day before. Without
        // weekDay the list stays empty and no filter applies.
        if(startHour == 0 && endHour == 0){
            if(weekDay){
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
                    }else{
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
        } else if(!nonworkHour && !weekDay){
            // Every day counts here. An hour whose HOUR_OF_DAY lies in startHour..endHour
            // inclusive opens a span, and the first hour outside closes it at endHour:00 minus one
            // second on that day. With 9 and 17 and a start at 08:00, the span opens at 09:00 and
            // closes at 16:59:59 once 18:00 is reached. After a close the calendar sits on a whole
            // hour.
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
        } else if(nonworkHour && !weekDay){
            // Hours strictly between startHour and endHour close the span at startHour:00 minus
            // one second, and all other hours open one. With 9 and 17, reaching 10:00 closes the
            // span at 08:59:59, and 17:00 opens the next.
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
        } else if(!nonworkHour && weekDay){
            // A Saturday or Sunday closes an open span at that day's midnight minus one second.
            // Weekday hours are handled as in the branch where every day counts and hours in
            // startHour..endHour open a span.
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
                } else if (startDate.get(GregorianCalendar.HOUR_OF_DAY) <= endHour && startDate.get(GregorianCalendar.HOUR_OF_DAY) >= startHour) {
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
        } else if(nonworkHour && weekDay){
            
            // Weekend days close a span at midnight minus one second. Weekday hours strictly
            // between startHour and endHour close it at startHour:00 minus one second, and the
            // remaining weekday hours open one.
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
                } else if (startDate.get(GregorianCalendar.HOUR_OF_DAY) < endHour && startDate.get(GregorianCalendar.HOUR_OF_DAY) > startHour) {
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
        }
        return list;
    }
}
