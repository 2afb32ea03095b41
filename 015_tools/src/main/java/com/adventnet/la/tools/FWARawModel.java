/*
 * Runs a log search described by a report-context map and holds the result as rows and column
 * names for display or export. A constructor stores the map and updateModel picks the time window
 * and reads the query. loadStoredColumns then gets the log type and its stored columns from the
 * query. The query goes either to a facet (graph) search or to updateBatchDataFA, which turns the
 * pipe-separated query into a query string and runs a combined search. Paging state leaves through
 * getUserData and comes back on the next request under the same map keys. The export constructor
 * also sets row limits, renames columns and formats DNS, duration and byte values in place.
 */
package com.adventnet.la.tools;

import com.adventnet.la.LuceneFormatter;
import com.adventnet.la.LuceneUtil;
import com.adventnet.la.TimePack;
import com.adventnet.la.util.DNSResolverThread;
import com.adventnet.logsearch.facet.MEFacetResult;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.util.LuceneConstants;
import com.adventnet.logsearch.search.BatchResult;
import com.adventnet.logsearch.search.CombinedCriteria;
import com.adventnet.logsearch.search.CombinedResult;
import com.adventnet.logsearch.search.CombinedSearchHandler;
import com.adventnet.logsearch.search.Constraint;
import com.adventnet.logsearch.search.LogSearchAPI;
import com.adventnet.logsearch.search.LongConstraint;
import com.adventnet.logsearch.search.LuceneCriteria;
import com.adventnet.logsearch.search.LuceneResult;
import com.adventnet.persistence.DataObject;

import java.io.IOException;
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
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class FWARawModel
{
	private Map map = null;
	private Integer msgIndex = new Integer(-1);
	private List pathList = null;
	private LuceneResult luceneResult = null;
	private Object logSearchAPIResult = null;
	private DataObject dobj = null;
	private List storedColumns = null;
	private int pathIndex = -1;
	private String selectedColumnIndexes = null;
	private String highLightString = null;
	private LuceneFormatter format = null;
	private List selectedColumnIndexesList = null;
	/**
	 * Set of column names to show; seeded from the SelectColumns list in the live constructor and
	 * extended in loadStoredColumns with the log type's specific columns.
	 */
	private HashSet selectColList = null;
	private boolean hasMessage = false;
	private List fieldsInSelect = null;
	/**
	 * Delimiter between fields in a raw batch row, read once when the class loads; updateBatchData
	 * passes it to String.split, so it is treated as a regular expression.
	 */
	static private String fieldDelimiter = null;
	/**
	 * Matches ${name} placeholders, capturing the word characters inside the braces; both
	 * replaceString methods substitute them from a map.
	 */
	private static Pattern replacePattern = null;
	private static Pattern linkAll = null;
	private static Pattern constraintPattern = null;
	private static Pattern bracesPattern = null;
	private static List indexedFields = null;
	private static Pattern funcPattern = null;
	private Hashtable formatColumn = new Hashtable();
	/**
	 * Columns whose non-numeric search values are translated through the DNS resolver in
	 * updateBatchData before a constraint is built.
	 */
	private static HashSet dnsColumns = new HashSet();
	/**
	 * True when the DBType system property is unset, because it defaults to postgres.
	 */
	boolean isPostgres = "postgres".equals(System.getProperty("DBType", "postgres"));
	/**
	 * Columns of the log type, filled during a column-search request so a numeric searchField can
	 * be turned into a column name.
	 */
	Object rawColumnList[];
	private String rbbName = null;
	private boolean resolveDNS = false;
	/**
	 * Log type read from the query by loadStoredColumns; stays s when the query names none.
	 */
	private String rawSrchLogType = "s";
	//to store key,value of micro report
	private Map reportCtxt = new HashMap();
	/**
	 * Result rows set by the search methods; for a combined export each record becomes a list
	 * holding one string.
	 */
	public List tableData;
	/**
	 * Column headers matching tableData; replaced by each search path, after which updateModel
	 * overwrites the positions listed in ela_Desc_Fn_Cols.
	 */
	public List columnNames;
	/**
	 * Per-column facet counts from the graph search, keyed by column and then by value.
	 */
	Map<String,Map<String,AtomicLong>> valmap = null;
	/**
	 * Set only by the export constructor; it makes combined-search rows flatten into text and
	 * keeps highlighting off.
	 */
	private boolean isExportReq = false;
	
	/**
	 * The patterns and the field delimiter are shared by all instances and built once here, so
	 * LogIndexingAPI must be usable when the class first loads.
	 */
	static
	{
		replacePattern = Pattern.compile("\\$\\{(\\w+)\\}");
		constraintPattern = Pattern.compile("[(]([^(:]*:[^:]*:([^()]*(?:[(][^)]+[)])?)+)[)]");
		bracesPattern = Pattern.compile("[(]([^()]*)[)]");
		funcPattern = Pattern.compile("\\(([^)]*)\\)");
		fieldDelimiter = LogIndexingAPI.getInstance().getFieldDelimiter();
		indexedFields = Arrays.asList(new String[]{"HOSTNAME","HOSTID","HOSTTYPE"});
		dnsColumns.add("SRC");
		dnsColumns.add("DST");
	}
	
	/**
	 * Builds the model for an on-screen request. The map is kept as the report context, not
	 * copied, so later writes such as the rName cleanup and an added Search Type view field are
	 * visible to the caller. The search runs at once, so the map must already hold query and
	 * either timeFrame with DateRange false, or startDate and endDate.
	 */
	public FWARawModel(Map map)
	{
		this.reportCtxt = map;
		format = new LuceneFormatter();
		pathList = new ArrayList();
		selectColList = new HashSet();
		if(map.get("SelectColumns") != null)
		{
			// Copies the SelectColumns list into a set, so duplicate names collapse; the entry
			// must be a List or the cast fails.
			selectColList = new HashSet((List) map.get("SelectColumns"));
		}
		if(map.get("resolvedns")!=null)
		{
			// Any value whose text is true, ignoring case, turns on DNS resolution in formatValue.
			resolveDNS=Boolean.parseBoolean(map.get("resolvedns").toString());
		}
		updateModel();
	}

	/**
	 * Builds the model for export. It writes the row window into the map and flushes pending index
	 * writes so the search sees them. It then runs the search, renames columns and formats values
	 * in the rows.
	 */
	public FWARawModel(DataObject dobj, Map map)
	{
		this.reportCtxt = map;
		isExportReq = true;
		String rowCount = null;
		
		if(map.get("rowCount")!= null)
		{
			rowCount = (String)map.get("rowCount");
			// For all, the cap comes from the rawPdfCount property, 100000 by default. Otherwise
			// the requested count is doubled, and the doubled value is used only when it is under
			// 30. For example, 10 becomes 20, while 20 doubles to 40 and so stays 20.
			if("all".equals(rowCount))
			{
				rowCount=System.getProperty("rawPdfCount","100000");
			}
			else
			{
				Integer count = Integer.parseInt(rowCount)*2 ;
				if(count<30)
				{
					rowCount=count.toString();
				}
			}
		}
		else
		{
			// Without a rowCount entry the cap is rawPdfCount, 5000 by default.
			rowCount=System.getProperty("rawPdfCount","5000");
		}
		
		if(rowCount == null)
		{
			rowCount = "2000";
		}
		
		// Export always reads rows 0 to rowCount, so updateModel asks for rowCount hits; these
		// keys are written into the caller's map.
		map.put("End_Index", rowCount);
		map.put("Start_Index", "0");
		format = new LuceneFormatter();
		pathList = new ArrayList();
		selectColList = new HashSet();
		LogIndexingAPI.getInstance().fflush();
		updateModel();
		updateI18nColumn();
		formatValue();
	}

	/**
	 * Derives the log type from the query, which must not be null, and loads that type's stored
	 * columns. The type is the text after the last LOGTYPE:1: up to the next comma, so
	 * ...,LOGTYPE:1:fw,SRC:1:x gives fw; the +10 skips the ten characters of LOGTYPE:1:. When no
	 * column list exists for the type, the list for t is used. pathIndex is -1 if PATH_ID is
	 * absent.
	 */
	private void loadStoredColumns(String query)
	{

		String tableName = null;
		if(tableName == null && query.indexOf("LOGTYPE:1:") >= 0)
		{
			int startIndex = query.lastIndexOf("LOGTYPE:1:");
			int endIndex = query.indexOf(",", startIndex+10);
			if(endIndex < 0)
			{
				endIndex = query.length();
			}

			if(startIndex >= 0)
			{
				tableName = query.substring(startIndex + 10, endIndex).trim();
			}
		}
		tableName = tableName != null ? tableName : "s";
		rawSrchLogType = tableName;
		storedColumns = LuceneUtil.getColumnsList(tableName);
		storedColumns = storedColumns == null ? LuceneUtil.getColumnsList("t") : storedColumns;

		pathIndex = storedColumns.indexOf("PATH_ID");
        ArrayList allColumnsList = (ArrayList) getAllColumnsList(tableName);
		// Adds the type's specific columns to whatever the constructor already put in
		// selectColList.
		selectColList.addAll(LuceneUtil.getSpecificColumnsList(tableName));
	}

	/**
	 * Picks the time window, reads the query and row range from the report context and dispatches
	 * the search. Any exception is printed and swallowed, so a failed search leaves tableData and
	 * columnNames as they were, possibly null.
	 */
	protected void updateModel()
	{
		try
		{
			TimePack pack = null;
			// DateRange false means a named time frame. Otherwise the explicit startDate and
			// endDate strings are used, and if either is missing TimePack's no-argument
			// constructor supplies the window.
			if("false".equals(reportCtxt.get("DateRange")))
			{
				pack = new TimePack((String)reportCtxt.get("timeFrame"));
			}
			else
			{
				String start, end;

				start = (String)reportCtxt.get("startDate");
				end = (String)reportCtxt.get("endDate");
				if(start == null || end == null)
				{
					pack = new TimePack();
				}
				else
				{
					pack = new TimePack(start, end);
				}
			}
			String query = null;
			String originalQuery = null;
			query = (String)reportCtxt.get("query");
			// Must run before the search, as it sets storedColumns, pathIndex and rawSrchLogType,
			// which the criteria and column lookups read.
			loadStoredColumns(query);
			String startIndex = (String)reportCtxt.get("Start_Index");
			String endIndex = (String)reportCtxt.get("End_Index");
			// Rows 0 to 10 are used only when both indexes are missing; a non-numeric index throws
			// and ends the update.
			int start = 0, end = 10;
			if(startIndex != null && endIndex != null)
			{
				start = Integer.parseInt(startIndex);
				end = Integer.parseInt(endIndex);
			}
			// A query containing _|_ goes to the facet search when reportType is Graph or
			// DISPLAYTYPE is GRAPH; every other case uses the combined search.
			if(query.indexOf("_|_") >= 0)
			{
				if("Graph".equals(reportCtxt.get("reportType")) || "GRAPH".equals((String)reportCtxt.get("DISPLAYTYPE"))){
					handleGraphData(query, pack);
				}
				else{
				updateBatchDataFA(query, pack, start, end, originalQuery);
				}
			}
			else
			{
				updateBatchDataFA(query, pack, start, end, originalQuery);
			}
			// Overwrites the column header at each stored index with its stored name; columnNames
			// must be non-null by now whenever this map has entries.
			Iterator<Map.Entry<Integer,String>> fnItr = ela_Desc_Fn_Cols.entrySet().iterator();
                while(fnItr.hasNext()){
                    Map.Entry<Integer,String>  entry = fnItr.next();
                    columnNames.set(entry.getKey(),entry.getValue());
                }
			
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
		}
	}
	/**
	 * Maps an index into columnNames to a replacement header, applied at the end of updateModel.
	 * Field initialisers run before constructor bodies, so the map exists when the constructors
	 * call updateModel.
	 */
	private HashMap<Integer,String> ela_Desc_Fn_Cols = new HashMap();
	/**
	 * Splits on a single character and, unlike String.split, keeps empty trailing pieces, so
	 * segment positions stay fixed. For example, a||b| gives [a, , b, ], and an empty string gives
	 * one empty piece.
	 */
	private List specialTokenizer(String str, char token)
	{
		List result = new ArrayList();
		int length = str.length();
		int startIndex = 0;
		int i=0;
		for(i=0; i<length; i++)
		{
			char c = str.charAt(i);
			if(c == token)
			{
				String temp = str.substring(startIndex, i);
				result.add(temp);
				startIndex = i+1;
			}
		}
		result.add(str.substring(startIndex, i));
		return result;
	}

	/**
	 * Parses the pipe-separated query into criteria, runs LogSearchAPI.getBatchResult, and fills
	 * tableData and pathList row by row. The segments are resources, match condition and column
	 * criteria, then optional log type and field criteria. At least three segments must be present
	 * or next() throws. tableData, columnNames and selectedColumnIndexesList must be set before it
	 * runs.
	 */
	private void updateBatchData(String query, TimePack pack, int start, int end) throws Exception {
		List tokenResult = specialTokenizer(query, '|');
		Iterator orToken = tokenResult.iterator();
		Constraint[] resConstraint = new Constraint[0];
		String commaString = (String)orToken.next();
		if(commaString.length() > 0)
		{
			// Each comma-separated resource has its placeholders substituted and becomes its own
			// RESOURCE constraint with condition 1.
			String commaArray[] = commaString.split(",");
			resConstraint = new Constraint[commaArray.length];
			for(int i=0; i<commaArray.length; i++)
			{
				String resource = replaceString("RESOURCE",commaArray[i]);
				resConstraint[i] = new Constraint("RESOURCE", resource, 1, storedColumns);
			}
		}
		boolean basicSearch = false;
		int matchCondition = 1;
		String searchTerm = (String)reportCtxt.get("sTerm");

		String condition = (String)orToken.next();
		if(condition.length() > 0)
		{
			// The match condition joins the column criteria when there is more than one; empty
			// text keeps 1.
			matchCondition = Integer.parseInt(condition);
		}
		commaString = (String)orToken.next();
		// The window is two TIME constraints built from the time pack's start and end, with
		// conditions 5 and 6.
		LongConstraint[] timeConstraint = new LongConstraint[]{ 
				new LongConstraint("TIME", pack.getStartTimeInLong(), 5, storedColumns),
				new LongConstraint("TIME", pack.getEndTimeInLong(), 6, storedColumns) 
		};

		LuceneCriteria luceneCrit = null;
		if(searchTerm != null)
		{
			basicSearch = true;
		}

		boolean hasVPNCriteria = false;
		StringBuffer highLightBuffer = new StringBuffer();
		Constraint luceneConstraint = null;
		Constraint luceneConstraintArr[] = new Constraint[0];
		
		if(commaString.length() > 0)
		{
			String commaArray[] = commaString.split(",");
			luceneConstraintArr = new Constraint[commaArray.length];
			for(int i=0; i<luceneConstraintArr.length; i++)
			{
				String criteria = commaArray[i];
				StringTokenizer cToken = new StringTokenizer(criteria, ":");
				// Criteria that don't split into exactly three colon tokens are skipped and leave
				// a null slot. StringTokenizer drops empty tokens, so SRC::x counts two, and a
				// value holding a colon counts more than three.
				if(cToken.countTokens() == 3)
				{
					String column = cToken.nextToken();
					int condi = Integer.parseInt(cToken.nextToken());
					String value = cToken.nextToken();
					
					// For SRC or DST, a value not starting with a digit is treated as a host name
					// and replaced by the resolver's search text. For other columns, VPN columns
					// are noted and ${...} column names are substituted.
					if(dnsColumns.contains(column) && !Character.isDigit(value.charAt(0)))
					{
						value = DNSResolverThread.getInstance().getSearchTextFromDNSHash(value);
					}
					else if( column.startsWith("VPN")){
						hasVPNCriteria = true;
					}
					else if(column.startsWith("${"))
					{
						column = replaceString(column, column);
					}
					value = replaceString(column, value);
					luceneConstraintArr[i] = new Constraint(column, value, condi, storedColumns);
					if(condi != 2 )
					{
						if(value.length() > 2)
						{
							highLightBuffer.append(value);
							highLightBuffer.append("|");
						}
					}

				}
			}
			// Several criteria are grouped under the match condition; a single one is used as is.
			if(luceneConstraintArr.length > 1)
			{
				luceneConstraint = new Constraint(luceneConstraintArr, matchCondition);
			}
			else
			{
				luceneConstraint = luceneConstraintArr[0];
			}
		}
		if(highLightBuffer.length() > 0)
		{
			highLightString = highLightBuffer.substring(0, highLightBuffer.length()-1);
		}
		else
		{
			highLightString = "";
		}
		luceneCrit = new LuceneCriteria(resConstraint, timeConstraint, luceneConstraint, basicSearch);
		// A basic search term from sTerm replaces the highlight string gathered above.
		if(basicSearch)
		{
			luceneCrit.setSimpleSearchTerm(searchTerm);
			highLightString = searchTerm;
		}
		if(orToken.hasNext())
		{
			commaString = (String)orToken.next();
			if(commaString.length() > 0)
			{
				Constraint logTypeConstraint[] = formConstraints(commaString);
				luceneCrit.setLogTypeCriteria(logTypeConstraint);
			}
		}
		Constraint fieldCriteria = null;
		Constraint luceneFieldCriteria[] = null;
		if(orToken.hasNext())
		{
			commaString = (String)orToken.next();
			luceneFieldCriteria = formConstraints(commaString);
			// One field criterion is used alone; several are grouped with condition 0. Without a
			// field segment, table u or lt adds a single LOGTYPE constraint instead.
			if(luceneFieldCriteria.length == 1)
			{
				fieldCriteria = luceneFieldCriteria[0];
			}
			else
			{
				fieldCriteria = new Constraint(luceneFieldCriteria, 0);
			}
		} else if("u".equals(reportCtxt.get("table"))) {
			fieldCriteria = new Constraint("LOGTYPE", "u", 1, storedColumns);
		} else if("lt".equals(reportCtxt.get("table"))) {
			fieldCriteria = new Constraint("LOGTYPE", "lt", 1, storedColumns);
		}
		if(fieldCriteria != null)
		{
			luceneCrit.setLuceneFieldCriteria(fieldCriteria);
		}

		int requiredHitsCount = end - start;

		int pageEnd = end;

		boolean goToPrevPage = false;
		String searchStartPoint = null;
		
		// prev pages backwards from startPoint, refresh reruns from startPoint, and a plain
		// forward request continues from endPoint.
		if(reportCtxt.get("prev") != null)
		{
			goToPrevPage = true;
			searchStartPoint = (String)reportCtxt.get("startPoint");
		}
		else if(reportCtxt.get("refresh") != null)
		{
			searchStartPoint = (String)reportCtxt.get("startPoint");
		}
		else
		{
			searchStartPoint = (String)reportCtxt.get("endPoint");
		}

		int[] searchStart = null, storedPoint = null, totalPoint = null;

		// The first forward page starts from fixed zero pointers. Any other page parses the saved
		// pointers, so those map entries must hold underscore-separated integers.
		if((start == 0 && !goToPrevPage) )
		{
			searchStart = new int[]{0,0,0};
			storedPoint = new int[]{-1, -1};
			totalPoint = new int[]{0,0,0};
		}
		else
		{
			searchStart = splitPointer(searchStartPoint, 3, 0);
			storedPoint = splitPointer((String)reportCtxt.get("storedPoint"), 2, -1);
			totalPoint = splitPointer((String)reportCtxt.get("totalPoint"), 3, 0);

			if(reportCtxt.get("refresh") != null)
			{
				// On refresh, the total is moved back to the start of the current page. With 10
				// hits per page, a total of 35 leaves a remainder of 5 and becomes 30. A total of
				// 40 leaves 0, which is treated as 10, so it also becomes 30.
				int modValue = totalPoint[1] % requiredHitsCount; 
				if(modValue == 0)
				{
					modValue = requiredHitsCount;
				}
				totalPoint[1] -= modValue;
			}
		}
		logSearchAPIResult = LogSearchAPI.getBatchResult(luceneCrit, requiredHitsCount, searchStart[0],  searchStart[1], searchStart[2], storedPoint[0], storedPoint[1], totalPoint[0], totalPoint[1], totalPoint[2], goToPrevPage);
		format.init(storedColumns, columnNames);
		List rawList = ((BatchResult)logSearchAPIResult).getMatchResults();
		Iterator rowIter = rawList.iterator();

		while(rowIter.hasNext())
		{
			String rowString = (String)rowIter.next();
			// Each raw row is one string of stored-column values. A selected index that is
			// negative or equal to the stored-column count yields -, and an index past the row's
			// end formats the - default.
			String resultCols[] = rowString.split(fieldDelimiter);

			int sizeOfcols = resultCols.length;
			List row = new ArrayList();
			Iterator colIter = selectedColumnIndexesList.iterator();
			while(colIter.hasNext())
			{
				String value = "-";
				int index = ((Integer)colIter.next()).intValue();
				if(index < 0 || index == storedColumns.size())
				{
					row.add("-");
					continue;
				}
				if(index < sizeOfcols)
				{
					value = resultCols[index];
				}
				value = format.formatValue(value,index);
				row.add(value);
			}
			// The row's path pointer is kept in pathList at the same position as its row in
			// tableData.
			if(pathIndex <= resultCols.length)
			{
				pathList.add(resultCols[pathIndex]);
			}
			else
			{
				pathList.add(resultCols[resultCols.length -1]);
			}

			format.rowEnd(row, resultCols);
			tableData.add(row);
		}
		// Show the TIME column as END_TIME for VPN criteria or when a start time column is present
		int timeIndex = columnNames.indexOf("TIME");
		if(timeIndex >= 0 && (hasVPNCriteria || columnNames.contains("STARTTIME"))){
			columnNames.remove(timeIndex);
			columnNames.add(timeIndex,"Raw.END_TIME");
		}
	}

	/**
	 * Turns column:condition:value items into constraints after placeholder substitution, first
	 * appending LOGTYPE:1:lt when the table is lt. Items that don't split into three tokens leave
	 * null slots, and an empty string yields one null slot.
	 */
	private Constraint[] formConstraints(String commaString) throws IOException {
		if("lt".equals(reportCtxt.get("table")))
		{
			commaString = commaString+",LOGTYPE:1:lt";
		}

		String commaArray[] = commaString.split(",");
		Constraint result[] = new Constraint[commaArray.length];

		for(int i = 0; i < result.length; i++)
		{
			String criteria = commaArray[i];
			StringTokenizer cToken = new StringTokenizer(criteria, ":");

			if(cToken.countTokens() == 3)
			{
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
	 * Parses an underscore-separated pointer into size integers, so 3_7_12 with size 3 gives [3,
	 * 7, 12]. A null pointer gives size copies of defaultValue. Fewer tokens than size throws
	 * NoSuchElementException, and extra tokens are ignored.
	 */
	private int[] splitPointer(String pointer, int size, int defaultValue)
	{
		int result[] = new int[size];

		if(pointer == null)
		{
			for(int i=0; i<size; i++)
			{
				result[i] = defaultValue;
			}
			return result;
		}

		StringTokenizer token = new StringTokenizer(pointer, "_");

		for(int i=0; i<size; i++)
		{
			result[i] = Integer.parseInt(token.nextToken());
		}

		return result;
	}

	/**
	 * Returns the BatchResult or CombinedResult from the last search, or null if none ran;
	 * getUserData reads the paging state from it.
	 */
	public Object getLuceneResultObj()
	{
		return logSearchAPIResult;       
	}

	private String replaceString(String column, String value)
	{
		StringBuffer sb = new StringBuffer();
		Matcher m = replacePattern.matcher(value);
		while(m.find())
		{
			String toBeReplaced = m.group(1);
			Object replacement = reportCtxt.get(toBeReplaced);
			if(replacement == null)
			{
				replacement = reportCtxt.get(toBeReplaced.toUpperCase());
			}
			if(replacement == null)
			{
				replacement = toBeReplaced.trim();
			}

			m.appendReplacement(sb, Matcher.quoteReplacement((String)replacement));
		}
		m.appendTail(sb);
		value = sb.toString();
		return formatCriteria(column, value);
	}

	/**
	 * Uses the same lookup order against another map, but takes any value's toString and passes it
	 * to appendReplacement unquoted, so $ and backslash in it act as group references and escapes.
	 * No formatCriteria step follows.
	 */
	private String replaceString(String title, Map subReportParams)
	{
		StringBuffer sb = new StringBuffer();
		Matcher m = replacePattern.matcher(title);
		while(m.find())
		{
			String toBeReplaced = m.group(1);
			Object replacement = subReportParams.get(toBeReplaced);
			if(replacement == null)
			{
				replacement = subReportParams.get(toBeReplaced.toUpperCase());
			}
			if(replacement == null)
			{
				replacement = toBeReplaced.trim();
			}
			m.appendReplacement(sb, replacement.toString());
		}
		m.appendTail(sb);
		title = sb.toString();
		return title;
	}

	/**
	 * True for two digit runs joined by a hyphen, such as 20-22.
	 */
	private boolean isNumericRange(String key) {
		return key.matches("\\d+-\\d+");
	}

	/**
	 * True for a hyphen followed by digits, such as -5.
	 */
	private boolean isNegativeValue(String key) {
		return key.matches("-\\d+");
	}

	/**
	 * Builds a constraint from a value list. Values split on commas, each optionally flanked by a
	 * single quote, so 80,443 gives 80 and 443, while condition 8 keeps the whole value. Ranges
	 * expand to one constraint per integer, so 20-22 gives three and 0-65535 gives 65536; a
	 * reversed range such as 22-20 stays one literal value. Negative numbers get a leading
	 * backslash. With condition 4, a trailing $ is dropped and condition 8 is used.
	 */
	private Constraint getConstraint(String column, String value, int condition) throws IOException {
		value = replaceString(column, value);
		String[] values = value.split("'?,'?");
		if(condition == 8) {
			values = new String[] { value };
		}

		ArrayList constraints = new ArrayList();
		for(int i = 0; i < values.length; i++) {
			String v = values[i];
		
			if(isNumericRange(v)) {
				String[] range = v.split("-");
				int start = Integer.parseInt(range[0]);
				int end = Integer.parseInt(range[1]);

				if(start > end) {
					constraints.add(new Constraint(column, v, condition, storedColumns));
				}
				else
				{
					for(int j = start; j <= end; j++) {
						constraints.add(new Constraint(column, Integer.toString(j), condition, storedColumns));
					}
				}
			} else if(isNegativeValue(v)) {
				constraints.add(new Constraint(column, "\\"+v, condition, storedColumns));
			} else if(v.endsWith("$") && condition == 4) {
				v = v.substring(0, v.lastIndexOf('$'));
				constraints.add(new Constraint(column, v, 8, storedColumns));
			} else {
				constraints.add(new Constraint(column, v, condition, storedColumns));
			}
		}
		// For MSGFIELD with condition 2 or 7, a match-all * constraint joins the list.
		if(((condition == 2) || (condition == 7)) && "MSGFIELD".equals(column)) {
			constraints.add(new Constraint("*", "*", 1, storedColumns));
		}
		
		// Several constraints are grouped with 1 for conditions 7 and 2, and with 0 otherwise.
		int groupCriteria = 0;

		if(constraints.size() > 1) {
			if((condition == 7) || (condition == 2)) {
				groupCriteria = 1;
			}
		}
		return getConstraintFromList(constraints, groupCriteria);
	}

	/**
	 * Finds each parenthesised column:condition:value group in crit and builds a constraint for
	 * it, returning the first one. The split is limited to three parts, so a value may hold
	 * colons. A crit with no such group throws NoSuchElementException from removeFirst.
	 */
	private Constraint getConstraint(String crit) throws IOException
	{
		Matcher m = constraintPattern.matcher(crit);
		LinkedList conQueue = new LinkedList();
		StringBuffer newCrit = new StringBuffer();	
		while(m.find())
		{
			String conStrings[] = m.group(1).split(":", 3);
			conQueue.add(getConstraint(conStrings[0], conStrings[2], Integer.parseInt(conStrings[1])));
			m.appendReplacement(newCrit, "C");
		}
		m.appendTail(newCrit);
		
		boolean temp = true;
		boolean b = false;
		Constraint con = null;

		con = (Constraint)conQueue.removeFirst();
		return con;
	}


	/**
	 * Returns null for an empty list, the sole element for one, or a group joined with
	 * matchCondition for more.
	 */
	private Constraint getConstraintFromList(ArrayList list, int matchCondition) {
		Constraint constraint = null;
		if(list.size() > 1) {
			Constraint[] con = new Constraint[list.size()];
			con = (Constraint[])list.toArray(con);
			constraint = new Constraint(con, matchCondition);
		} else if(list.size() == 1) {
			constraint = (Constraint)list.get(0);
		}
		return constraint;
	}

	/**
	 * Runs a facet search for the pack's time window over the columns in facet_col, which must be
	 * a non-null list, and keeps the per-column value counts in valmap. The query is wrapped in
	 * two pairs of parentheses. A failure is logged at SEVERE and leaves valmap as it was.
	 * columnNames is always set to the fixed-size list PORT, HITS.
	 */
	private void handleGraphData(String query, TimePack pack) {
		
		List<String> columnList = (List<String>)reportCtxt.get("facet_col");
		String selectcolumn[] = new String[columnList.size()];
		selectcolumn = columnList.toArray(selectcolumn);
		long timeArr[] = new long[] { pack.getStartTimeInLong(), pack.getEndTimeInLong() };
		
		MEFacetResult res = null;
		try{
			query = "((" + query + "))";
			res = LogSearchAPI.getMultipleValueFacetResult(query, timeArr[0], timeArr[1],selectcolumn, null);
			valmap  = res.getInMemoryResultMap();
		}catch(Exception e){
			try {
				throw new Exception(e);
			} catch (Exception ex) {
				Logger.getLogger(FWARawModel.class.getName()).log(Level.SEVERE, null, ex);
			}
			
		}

                
            columnNames = Arrays.asList("PORT","HITS");          
           
	}
        
        /**
         * Facet counts from the last successful graph search, or null if none succeeded.
         */
        public Map getValMap()
        {
           return valmap; 
        }
        
	public String getTimeFieldName(){
            return timeFieldName;
        }
        public String getTimePattern(){
            return timePattern;
        }
	/**
	 * Keeps only the text after the first where: when it sits past position 0. Whenever
	 * _|_|combined| occurs, it then removes 13 leading characters, the length of that marker. For
	 * example, x where:a|b|c gives a|b|c, and _|_|combined|error gives error.
	 */
	private String getCriteriaFromSqlString(String query) {
		int whereIndex = query.indexOf("where:");
		if (whereIndex > 0) {
			String defaultCriteria = query.substring(whereIndex + 6);
			query = defaultCriteria;
		}

		if(query.indexOf("_|_|combined|") > -1) {
			query = query.substring("_|_|combined|".length());
		}
		return query;
	}
    /**
     * Field names per key/value pair, as reported by the last combined search.
     */
    private  HashMap<String,HashSet<String>> kvpairFields = null;
    public HashMap<String,HashSet<String>> getKvpairFields(){
        return kvpairFields;
    }
    
    private String timeFieldName = null;
     private String timePattern = null; 
	/**
	 * Main search path. A combined query, one containing _|_|combined|, is sent as free text; any
	 * other query is parsed into LuceneCriteria and rebuilt as a query string. Either may gain an
	 * hour and weekday time filter and a column-search clause. The string then goes to the facet
	 * search or to CombinedSearchHandler, with paging pointers restored from the context. Results
	 * land in tableData, columnNames, kvpairFields, pathList and logSearchAPIResult.
	 */
	private void updateBatchDataFA(String query, TimePack pack, int start, int end, String completeQuery) throws  Exception  {
            
            
            // JSONObject(Map) copies the context's entries, so removing apiKey and setting query
            // here do not change reportCtxt.
            JSONObject old_lucene_crt = new JSONObject(reportCtxt);
            old_lucene_crt.remove("apiKey");
            old_lucene_crt.put("query", query);
            
		boolean combinedSearchQuery = query.indexOf("_|_|combined|") > -1;
                Map  typeVsViewFields = new HashMap();
                boolean clearViewFields = false;
                if(combinedSearchQuery){
                    clearViewFields = true;
                }
		query = getCriteriaFromSqlString(query);

		boolean isUI = false;
		if(reportCtxt.containsKey("baseUrl") && "cd.do".equals(reportCtxt.get("baseUrl")))
		{
			isUI = true;
		}
		// Strips every punctuation character from rName in the shared context, so report.v2
		// becomes reportv2.
		if(reportCtxt.containsKey("rName")) {
			reportCtxt.put("rName", ((String)reportCtxt.get("rName")).replaceAll("\\p{Punct}", ""));
		}

		String derivedSearchStr = null;

		LuceneCriteria luceneCrit = null;
		long timeArr[] = null;
		String hostIdArr[] = new String[]{};

		LuceneConstants.ResultFormat resultFormat = LuceneConstants.ResultFormat.LIST_OF_MAP;
		boolean isApproxCountNeeded = false;

		// Combined queries keep list-of-map rows and always request an approximate count, and the
		// time window comes straight from the pack.
		if(combinedSearchQuery) {
			resultFormat = LuceneConstants.ResultFormat.LIST_OF_MAP;
			isApproxCountNeeded = true;
			timeArr  = new long[]{  pack.getStartTimeInLong(), pack.getEndTimeInLong() };
			derivedSearchStr = query;
                        try{
                          // A time filter failure is printed, and the search continues without the
                          // filter.
                          String timeFilterStr = getTimeFilterQuery();
                          if(timeFilterStr != null)
                          {
				derivedSearchStr = derivedSearchStr + " AND " + timeFilterStr;
			  }
                         }
                         catch(Exception e)
                         {
                           e.printStackTrace();
                         }
		} else {
		
			// Other queries are parsed and rebuilt piece by piece: resources, log type and a
			// space, then search, field and message criteria, each followed by AND.
			luceneCrit = getLuceneCriteriaForBatchSearch(query, pack);

			StringBuilder constructedSearchQueryBuff = new StringBuilder();

			//Resource Criteria
			Constraint resConstraint[] = luceneCrit.getResourceCriteria();
			if(resConstraint != null) {
				StringBuilder resCrt = null;
				for(Constraint c:resConstraint) {
					String temp = c.getKeyValQueryStr();
					// Resource strings of six characters or fewer are left out and the rest are
					// joined with OR. The builder is created for the first kept string, so no
					// leading OR appears; kept resources A and B give (A OR B).
					if(temp.length() > 6) {
						resCrt = resCrt == null ? new StringBuilder() : resCrt.append(" OR ");
						resCrt.append(temp);
					}	
				}

				if(resCrt != null) {
					constructedSearchQueryBuff.append("(").append(resCrt).append(")");
				}
			}

			//Logtype Criteria
			String logTypeCrt = luceneCrit.getLogTypeKeyValueStr();
			// Log type text of two characters or fewer is ignored.
			if(logTypeCrt != null && logTypeCrt.length() > 2) {
				if(logTypeCrt.trim().startsWith("NOT")) { // appending without brackets for Not Criterias like LOGTYPE:2:*
					constructedSearchQueryBuff.append(logTypeCrt);
				}
				else {
					constructedSearchQueryBuff.append("(").append(logTypeCrt).append(")");
				}
			}

			constructedSearchQueryBuff.append(" ");
			
			//Search critierua
			Constraint searchConstraint = luceneCrit.getSearchCriteria();
			if(searchConstraint != null && searchConstraint.getKeyValQueryStr().length() > 0) {
				if(searchConstraint.getKeyValQueryStr().trim().startsWith("NOT")) { // appending without brackets for Not Criterias like MESSAGE:2:*
					constructedSearchQueryBuff.append(searchConstraint.getKeyValQueryStr()).append(" AND ");
				}
				else {
					constructedSearchQueryBuff.append("(").append(searchConstraint.getKeyValQueryStr()).append(")").append(" AND ");
				}
			}

			//Lucene Field Criteria String
			String s = luceneCrit.getluceneFieldStr();
			if(s.length() > 0) {
				int len = constructedSearchQueryBuff.length();
				// A NOT field criterion that follows a trailing AND drops the last four
				// characters, the AND and its following space, and keeps the space before it. So
				// 'X AND ' becomes 'X ', and the result reads 'X (NOT ...) AND '.
				if(s.startsWith("NOT ") && len > 0 && constructedSearchQueryBuff.toString().endsWith(" AND ")) {
					constructedSearchQueryBuff.delete(len - 4, len);
				}
				constructedSearchQueryBuff.append("(").append(s).append(")").append(" AND ");
			}

			//Message Field Criteria
			s = luceneCrit.getMsgFieldStr();
			if(s.length() > 0) {
				int len = constructedSearchQueryBuff.length();
				boolean appendBracket = true;
				// A simple NOT message criterion, with no AND or OR inside, also drops the last
				// four characters and is added without brackets, so 'X AND ' plus 'NOT m' gives 'X
				// NOT m AND '. Compound message criteria are bracketed.
				if(s.startsWith("NOT ") && len > 0 && 
						(s.contains(" AND ") == false && s.contains(" OR ") == false)) {
					constructedSearchQueryBuff.delete(len - 4, len);
					appendBracket = false;
				}
				else {
					constructedSearchQueryBuff.append("(");
				}
				constructedSearchQueryBuff.append(s);
				if(appendBracket) {
					constructedSearchQueryBuff.append(")");
				}
				constructedSearchQueryBuff.append(" AND ");
			}
			// A trailing " AND " is cut off here; otherwise only the trailing space is trimmed.
			derivedSearchStr = constructedSearchQueryBuff.toString().endsWith(" AND ") ? constructedSearchQueryBuff.substring(0, constructedSearchQueryBuff.length()-5)
					: constructedSearchQueryBuff.toString().trim();
                    
                    // Here a time filter failure is ignored without output, and the search runs
                    // without the filter.
                    try{
                        String timeFilterStr = getTimeFilterQuery();
                        if(timeFilterStr != null) {
                            derivedSearchStr = derivedSearchStr + " AND " + timeFilterStr;
                        }
                    }            
                    catch(Exception e)
                    {
                                    
                    }
                    
			Constraint timeConstraint[] = luceneCrit.getTimeCriteria();
			// The two time constraints from getLuceneCriteriaForBatchSearch carry the pack's start
			// and end as Long values.
			timeArr = new long[]{  (Long)timeConstraint[0].getValue() , (Long)timeConstraint[1].getValue() };

			resultFormat = LuceneConstants.ResultFormat.LIST_OF_LIST;
		
			// Approx Count is needed, either for batch search or advanced search
			isApproxCountNeeded = (luceneCrit != null && luceneCrit.isApproxCountNeeded()) || "true".equals(reportCtxt.get("advsrch"));
		}
	// A column-search request adds one clause. searchField indexes the log type's columns and the
	// term is escaped. bw, ew and cn add a trailing, leading or both wildcards, any other operator
	// quotes the term, and ne prefixes NOT. For example, field 2, term a:b and operator cn append
	// ' AND (  (COL:*a\:b*) )', where COL is the third column.
	if("true".equals((String) reportCtxt.get("_search"))){
		rawColumnList = (getAllColumnsList(rawSrchLogType)).toArray();
		String searchField = (String) reportCtxt.get("searchField");
		String searchString = (String) reportCtxt.get("searchString");
		String searchOper = (String) reportCtxt.get("searchOper");
		derivedSearchStr = derivedSearchStr + " AND ( ";
		searchString = escapeQueryTerm(searchString);
		searchString   = "bw".equals(searchOper) ? searchString+"*" : ("ew".equals(searchOper) ? "*"+searchString : ("cn".equals(searchOper) ? "*"+searchString+"*" : "\""+searchString+"\""));
		searchOper = "ne".equals(searchOper) ? "NOT" :"";								
		int index = Integer.parseInt(searchField);
		searchField = rawColumnList[index].toString();
		derivedSearchStr = derivedSearchStr + searchOper + " ("+searchField+":"+searchString+") )";	
	}
		// A graph report facets over the assembled query instead of listing rows.
		if("Graph".equals(reportCtxt.get("reportType"))) {
			handleGraphData(derivedSearchStr, pack);
		}
		else {
			
			List viewFields = new ArrayList();
			// viewFields must be present in the context for this path. It is the caller's own
			// list, so entries added here reach the caller.
			viewFields = (List) reportCtxt.get("viewFields");
			
			int requiredHitsCount = end - start;

			boolean isFwdSearch = reportCtxt.get("prev")==null;
			boolean isRefresh = reportCtxt.get("refresh")!=null;
			String prevStartIndexId = "-1";
			String prevEndIndexId = "-1";

			int start_doc_row_ids[] = null;
			int end_doc_row_ids[] = null;
			int stored_index_doc_ids[] = null;
			int prevDoc_current_approx_total[] = null;

			int basicPrevDocIdArr[] = null;
			int initDocRowIds[] = new int[]{Integer.MAX_VALUE, 0};
			long basicCount = 0l; 
			
			// The first forward page that is not a refresh starts from fresh pointers, with start
			// and end doc-row ids both the same {Integer.MAX_VALUE, 0} array. Other requests
			// restore the values getUserData stored from the previous CombinedResult under the
			// same keys, using defaults for any missing entry.
			if(start == 0 && isFwdSearch && isRefresh == false) {

				start_doc_row_ids = initDocRowIds;
				end_doc_row_ids = initDocRowIds;
				stored_index_doc_ids= new int[]{-1, -1};
				prevDoc_current_approx_total = new int[]{0, 0, 0}; 

				basicPrevDocIdArr = new int[]{-1, Integer.MAX_VALUE};

			}
			else {
				prevStartIndexId =  (String)reportCtxt.get("startIndex");
				prevEndIndexId = (String)reportCtxt.get("endIndex");

				prevStartIndexId = prevStartIndexId != null ? prevStartIndexId : "-1";
				prevEndIndexId = prevEndIndexId != null ? prevEndIndexId : "-1";

				start_doc_row_ids = reportCtxt.get("startPoint") != null ? splitPointer((String)reportCtxt.get("startPoint"), 2, 0) : initDocRowIds;
				end_doc_row_ids = reportCtxt.get("endPoint") != null ?  splitPointer((String)reportCtxt.get("endPoint"), 2, 0) : initDocRowIds;
				stored_index_doc_ids = splitPointer((String)reportCtxt.get("storedPoint"), 2, -1);
				prevDoc_current_approx_total = splitPointer((String)reportCtxt.get("totalPoint"), 3, 0);

				basicPrevDocIdArr = reportCtxt.get("basicDocIdArr") != null ?  
						splitPointer((String)reportCtxt.get("basicDocIdArr"), 2, 0)
						: new int[]{-1, Integer.MAX_VALUE};
				basicCount = reportCtxt.get("basicCount") != null ? 
						Long.parseLong(reportCtxt.get("basicCount") +"")  : 0l;
			}
					
			boolean highlightReq = false;
			// For a combined search shown on screen, highlighting is requested and a non-empty
			// field list gains Search Type; export leaves both off.
			if(combinedSearchQuery && isExportReq == false) {
				if(viewFields.isEmpty() == false) {
					viewFields.add("Search Type");
				}

				highlightReq = true;
			}
			
			CombinedCriteria combCrit = new CombinedCriteria(derivedSearchStr, hostIdArr,
					"HOSTID", Integer.parseInt(prevStartIndexId), Integer.parseInt(prevEndIndexId), timeArr, viewFields,
					resultFormat, requiredHitsCount, isFwdSearch, isRefresh);

			combCrit.setBatchSearchInputs(luceneCrit, start_doc_row_ids, end_doc_row_ids,
					stored_index_doc_ids, prevDoc_current_approx_total);

				combCrit.setBasicSearchInputs(basicPrevDocIdArr, basicCount, LuceneConstants.SearchCount.APPROX);

			
			long partialExactCount = 0;
			int partialCountIndexPtr = Integer.MAX_VALUE; 
			// MaxPartialCountDirs defaults to 10.
			int maxDirsForPartialCount = Integer.parseInt(System.getProperty("MaxPartialCountDirs", "10"));

			String partialCountDetails = (String)reportCtxt.get("partialCountDetails");
			// partialCountDetails has the form count_pointer, so 1500_3 gives count 1500 and
			// pointer 3; any other shape keeps 0 and Integer.MAX_VALUE.
			if(partialCountDetails != null) {
				String details[] = partialCountDetails.split("_");
				if(details.length == 2) {
					partialExactCount = Long.parseLong(details[0]);
					partialCountIndexPtr = Integer.parseInt(details[1]);
				}
			}

			combCrit.setBasicPartialCountDetails(partialExactCount, partialCountIndexPtr, maxDirsForPartialCount);
				
			if(reportCtxt.get("flagId") != null) {
				combCrit.setFlagId((String)reportCtxt.get("flagId"));
			}

			combCrit.setHighLightResults(highlightReq);
			
			// Only when no view fields are given does the search get the per-type field map, which
			// is always an empty map here, and the set of excluded fields.
			if(viewFields.isEmpty()) {
				if(typeVsViewFields != null) {
					combCrit.setLogTypeVsViewFieldsMap(typeVsViewFields);
				}

				HashSet exclFields =  LuceneUtil.getELAExcludeFields();
				if(exclFields != null) {
					combCrit.setExcludeFields(exclFields);
				}
			}

	                        
				CombinedResult combResults  = new CombinedSearchHandler().getSearchResults(combCrit);
                             	
			
			kvpairFields = combResults.getAllFieldNamesForKVPair();
			// Replace search result for export

			if(isExportReq && combinedSearchQuery) {
				tableData = getResultStringForExport(combResults.getSearchResultList(), viewFields);
			}
			else {
				tableData = combResults.getSearchResultList();
			}

			// If search is combined search, only messages are displayed in search results
				if(combinedSearchQuery) {
					columnNames = new ArrayList();
					columnNames.add("MESSAGE");
				}
				else {
					// The rows follow the view fields, so they are the column names.
					columnNames = new ArrayList(viewFields);
					HashSet excludeLinkingFieldIndexes = new HashSet();

					int timeIndex = viewFields.indexOf("TIME");
					if(timeIndex > -1) {
						excludeLinkingFieldIndexes.add(timeIndex);
					}	
				}

			// For rtab rtr, the last cell of each of the first getAvailResultCount rows goes into
			// pathList as that row's pointer; the rows must be lists and there must be that many
			// of them.
			if("rtr".equals((String)reportCtxt.get("rtab")) ) {
				for(int i=0; i<combResults.getAvailResultCount(); i++) {
					List row = (List)tableData.get(i);
					String pointer = (String)row.get(row.size()-1);
					pathList.add(pointer);
				}
			}
			// Kept so getUserData can return the paging pointers for the next request.
			logSearchAPIResult = combResults;
		}
		
	}

	/**
	 * Puts a backslash before each query special character listed here, so a(b) becomes a\(b\) and
	 * a:b becomes a\:b, and null returns null. * and ? are not in the list, so wildcards added
	 * afterwards still work.
	 */
	private static String escapeQueryTerm(String term) {
		if(term == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(term.length());
		for(int i = 0; i < term.length(); i++) {
			char c = term.charAt(i);
			if("\\+-!():^[]\"{}~|&/".indexOf(c) >= 0) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private List<List<String>> getResultStringForExport(List<List<LinkedHashMap>> searchResults,
			List<String> viewFields) {

		List resultStrList = new ArrayList();
		String newLine = System.getProperty("line.separator");

		for(List<LinkedHashMap> row : searchResults) {
			if(row.size() == 0) {
				continue;
			}
			LinkedHashMap mapData = row.get(0);

			mapData.remove("Search Type");
			mapData.remove("FORMATID");
			mapData.remove("HOSTTYPE");

			StringBuilder sb = null;

			String msg = (String)mapData.remove("MESSAGE");
			if(msg != null) { // Show the message first
				sb = new StringBuilder();
				sb.append(getI18NString("MESSAGE") + " : ").append(msg);
				if(mapData.size() > 0) {
					sb.append(newLine);
				}
			}

			Iterator itr = mapData.entrySet().iterator();
			String prefix = "";
			int prefixLen = prefix.length();

			while(itr.hasNext()) {
				Map.Entry entry = (Map.Entry)itr.next();

				sb = sb == null ? new StringBuilder().append(getI18NString((String)entry.getKey())).append(" : ").append(entry.getValue())
				: sb.append(prefix).append(getI18NString((String)entry.getKey())).append(" : ").append(entry.getValue());

				if(prefixLen == 0) {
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
	 * Returns the input trimmed; with null input, trim throws, the exception is caught, and null
	 * comes back.
	 */
	private String getI18NString(String input){
		String toReturn = null;
		try{
			toReturn = input.trim();
		}catch(Exception exp){
			toReturn = input;
		}
		return toReturn;
	}


	/**
	 * Renames TIME to END_TIME in place when rbbName is VPN_RawReport_LSR, so columnNames must
	 * then be a modifiable list.
	 */
	private void updateI18nColumn() {

		if(columnNames == null) {
			return;
		}
		for(int i=0; i<columnNames.size(); i++) {
			String columnName = (String)columnNames.get(i);
			if("TIME".equals(columnName) && "VPN_RawReport_LSR".equals(rbbName)) {
				columnName = "END_TIME";
				columnNames.remove(i);
				columnNames.add(i, columnName);
			}
		}
	}

	private LuceneCriteria getLuceneCriteriaForBatchSearch(String query, TimePack pack) throws IOException {
		List tokenResult = specialTokenizer(query, '|');
		Iterator orToken = tokenResult.iterator();
		Constraint[] resConstraint = new Constraint[0];
		String commaString = (String)orToken.next();
		if(commaString.length() > 0)
		{
			String commaArray[] = commaString.split(",");
			resConstraint = new Constraint[commaArray.length];
			for(int i=0; i<commaArray.length; i++)
			{
				String resource = replaceString("RESOURCE",commaArray[i]);
				resConstraint[i] = new Constraint("RESOURCE", resource, 1, storedColumns);
			}
		}
		boolean basicSearch = false;
		int matchCondition = 1;
		String searchTerm = (String)reportCtxt.get("sTerm");

		String condition = (String)orToken.next();
		if(condition.length() > 0)
		{
			matchCondition = Integer.parseInt(condition);
		}
		commaString = (String)orToken.next();
		LongConstraint[] timeConstraint = new LongConstraint[]{ 
				new LongConstraint("TIME", pack.getStartTimeInLong(), 5, storedColumns),
				new LongConstraint("TIME", pack.getEndTimeInLong(), 6, storedColumns) 
		};

		LuceneCriteria luceneCrit = null;
		if(searchTerm != null)
		{
			basicSearch = true;
		}

		boolean hasVPNCriteria = false;
		StringBuffer highLightBuffer = new StringBuffer();
		Constraint luceneConstraint = null;
		Constraint luceneConstraintArr[] = new Constraint[0];

		if(commaString.length() > 0)
		{
			String commaArray[] = commaString.split(",");
			luceneConstraintArr = new Constraint[commaArray.length];
			for(int i=0; i<luceneConstraintArr.length; i++)
			{
				String criteria = commaArray[i];
				StringTokenizer cToken = new StringTokenizer(criteria, ":");
				if(cToken.countTokens() == 3)
				{
					String column = cToken.nextToken();
					int condi = Integer.parseInt(cToken.nextToken());
					String value = cToken.nextToken();

					// For SRC or DST with a non-digit value nothing more happens here; any other
					// column is checked for a VPN prefix or a ${...} name to substitute.
					if(!dnsColumns.contains(column) || Character.isDigit(value.charAt(0)))
					{
						if( column.startsWith("VPN")){
							hasVPNCriteria = true;
						}
						else if(column.startsWith("${")){
							column = replaceString(column, column);
						}
					}
					value = replaceString(column, value);
					luceneConstraintArr[i] = new Constraint(column, value, condi, storedColumns);
					// The values collected here, joined by |, become highLightString unless an
					// sTerm overrides it below.
					if(condi != 2 )
					{
						if(value.length() > 2)
						{
							highLightBuffer.append(value);
							highLightBuffer.append("|");
						}
					}

				}
			}
			if(luceneConstraintArr.length > 1)
			{
				luceneConstraint = new Constraint(luceneConstraintArr, matchCondition);
			}
			else
			{
				luceneConstraint = luceneConstraintArr[0];
			}
		}
		if(highLightBuffer.length() > 0)
		{
			highLightString = highLightBuffer.substring(0, highLightBuffer.length()-1);
		}
		else
		{
			highLightString = "";
		}
		luceneCrit = new LuceneCriteria(resConstraint, timeConstraint, luceneConstraint, basicSearch);
		if(basicSearch)
		{
			luceneCrit.setSimpleSearchTerm(searchTerm);
			highLightString = searchTerm;
		}

		if(orToken.hasNext())
		{
			commaString = (String)orToken.next();
			if(commaString.length() > 0)
			{
				Constraint logTypeConstraint[] = formConstraints(commaString);
				luceneCrit.setLogTypeCriteria(logTypeConstraint);
			}
		}
		Constraint fieldCriteria = null;
		Constraint luceneFieldCriteria[] = null;
		// Without a field segment, table u filters to LOGTYPE u, and table lt,s to LOGTYPE lt or s
		// grouped with condition 0.
		if(orToken.hasNext())
		{
			commaString = (String)orToken.next();
			luceneFieldCriteria = formConstraints(commaString);
			if(luceneFieldCriteria.length == 1)
			{
				fieldCriteria = luceneFieldCriteria[0];
			}
			else
			{
				fieldCriteria = new Constraint(luceneFieldCriteria, 0);
			}
		} else if("u".equals(reportCtxt.get("table"))) {
			fieldCriteria = new Constraint("LOGTYPE", "u", 1, storedColumns);
		} else if("lt,s".equals(reportCtxt.get("table"))) {
			luceneFieldCriteria = new Constraint[2];
			luceneFieldCriteria[0] =  new Constraint("LOGTYPE", "lt", 1, storedColumns);
			luceneFieldCriteria[1] =  new Constraint("LOGTYPE", "s", 1, storedColumns);
			fieldCriteria = new Constraint(luceneFieldCriteria, 0);
		}
		if(fieldCriteria != null)
		{
			luceneCrit.setLuceneFieldCriteria(fieldCriteria);
		}

		return luceneCrit;
	}

	/**
	 * Turns the begin and end millisecond pairs from getTimeFilterDataList into a TIME range
	 * clause that callers AND onto a query; an empty list returns null so they add nothing.
	 */
	private String getTimeFilterQuery()
            throws Exception
    {
        List<Long> list = getTimeFilterDataList();
        if(list.size() == 0)
            return null;
        StringBuilder timeFilterQuery = new StringBuilder();
        timeFilterQuery.append("(");
        // Reads the list two values at a time, so it must hold begin/end pairs. For example,
        // [1000, 2000, 5000, 6000] becomes "(TIME:[1000 TO 2000] OR TIME:[5000 TO 6000])".
        for(int i = 0; i < list.size(); i += 2)
        {
            timeFilterQuery.append("TIME:[").append(list.get(i)).append(" TO ").append(list.get(i + 1)).append("]");
            timeFilterQuery.append(" OR ");
        }

        // Removes the four-character " OR " that the loop leaves at the end.
        timeFilterQuery.replace(timeFilterQuery.length() - 4, timeFilterQuery.length(), "");
        timeFilterQuery.append(")");
        return timeFilterQuery.toString();
    }

    /**
     * Builds alternating begin and end times in milliseconds for the parts of startDate to endDate
     * to keep; both dates are parsed as yyyy-MM-dd HH:mm:ss. startHour and endHour must be Long
     * entries; nonworkHour and weekDay are strings read as booleans. Calendar field 7 is
     * DAY_OF_WEEK, with 7 for Saturday and 1 for Sunday; 11 is HOUR_OF_DAY, 12 to 14 minute,
     * second and millisecond, and 5 the day of the month. An interval still open at the end closes
     * at endDate.
     */
    private List getTimeFilterDataList()
            throws Exception
    {
        // Because && binds before ||, an empty list comes back when weekDay is missing, or when
        // startHour and nonworkHour are both missing.
        if(!reportCtxt.containsKey("startHour") && !reportCtxt.containsKey("nonworkHour") || !reportCtxt.containsKey("weekDay"))
            return Collections.EMPTY_LIST;
        int startHour = ((Long)reportCtxt.get("startHour")).intValue();
        int endHour = ((Long)reportCtxt.get("endHour")).intValue();
        boolean nonworkHour = Boolean.parseBoolean((String)reportCtxt.get("nonworkHour"));
        boolean weekDay = Boolean.parseBoolean((String)reportCtxt.get("weekDay"));
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        GregorianCalendar startDate = new GregorianCalendar();
        GregorianCalendar endDate = new GregorianCalendar();
        startDate.setTime(df.parse((String)reportCtxt.get("startDate")));
        endDate.setTime(df.parse((String)reportCtxt.get("endDate")));
        ArrayList<Long> list = new ArrayList<Long>();
        long begin = 0L;
        long end = 0L;
        // With both hours 0, only the weekday option filters, stepping one day at a time. From
        // Friday 09:00 to Tuesday 09:00, the first interval runs from Friday 09:00 to Friday
        // 23:59:59, because Saturday resets to midnight and steps back a second. The reset time
        // carries forward, so the next interval opens Monday 00:00 and runs to Tuesday 09:00.
        // Without weekDay the list stays empty.
        if(startHour == 0 && endHour == 0)
        {
            if(weekDay)
                while(startDate.compareTo(endDate) < 0) 
                {
                    if(startDate.get(7) == 7 || startDate.get(7) == 1)
                    {
                        if(begin > 0L)
                        {
                            startDate.set(11, 0);
                            startDate.set(12, 0);
                            startDate.set(13, 0);
                            startDate.set(14, 0);
                            end = startDate.getTimeInMillis() - 1000L;
                            list.add(Long.valueOf(end));
                            begin = end = 0L;
                        }
                    } else
                    if(begin == 0L)
                    {
                        begin = startDate.getTimeInMillis();
                        list.add(Long.valueOf(begin));
                    }
                    startDate.add(5, 1);
                }
                if(begin > 0L)
                    list.add(Long.valueOf(endDate.getTimeInMillis()));
        } else
        if(!nonworkHour && !weekDay)
        {
            // Working hours on any day, stepping an hour at a time. An hour from startHour to
            // endHour inclusive opens an interval, and the first hour outside closes it at
            // endHour:00 minus a second. With 9 and 17, an interval opened at 09:00 closes at
            // 16:59:59 when 18:00 is reached.
            for(int i = 0; startDate.compareTo(endDate) < 0;)
            {
                if(startDate.get(11) <= endHour && startDate.get(11) >= startHour)
                {
                    if(begin == 0L)
                    {
                        begin = startDate.getTimeInMillis();
                        list.add(Long.valueOf(begin));
                    }
                } else
                if(begin > 0L)
                {
                    startDate.set(11, endHour);
                    startDate.set(12, 0);
                    startDate.set(13, 0);
                    startDate.set(14, 0);
                    end = startDate.getTimeInMillis() - 1000L;
                    list.add(Long.valueOf(end));
                    begin = end = 0L;
                }
                startDate.add(11, 1);
            }

            if(begin > 0L)
                list.add(Long.valueOf(endDate.getTimeInMillis()));
        } else
        if(nonworkHour && !weekDay)
        {
            // Non-working hours on any day. Hours strictly between startHour and endHour close an
            // open interval at startHour:00 minus a second. All other hours, including startHour
            // and endHour themselves, open one. With 9 and 17, an interval open overnight closes
            // at 08:59:59 once 10:00 is reached.
            for(int i = 0; startDate.compareTo(endDate) < 0; startDate.add(11, 1))
                if(startDate.get(11) < endHour && startDate.get(11) > startHour)
                {
                    if(begin > 0L)
                    {
                        startDate.set(11, startHour);
                        startDate.set(12, 0);
                        startDate.set(13, 0);
                        startDate.set(14, 0);
                        end = startDate.getTimeInMillis() - 1000L;
                        list.add(Long.valueOf(end));
                        begin = end = 0L;
                    }
                } else
                if(begin == 0L)
                {
                    begin = startDate.getTimeInMillis();
                    list.add(Long.valueOf(begin));
                }

            if(begin > 0L)
                list.add(Long.valueOf(endDate.getTimeInMillis()));
        } else
        if(!nonworkHour && weekDay)
        {
            // Working hours on weekdays only: works like the any-day working-hours case, and a
            // Saturday or Sunday hour closes any open interval at that day's midnight minus a
            // second.
            for(int i = 0; startDate.compareTo(endDate) < 0; startDate.add(11, 1))
                if(startDate.get(7) != 7 && startDate.get(7) != 1)
                {
                    if(startDate.get(11) <= endHour && startDate.get(11) >= startHour)
                    {
                        if(begin == 0L)
                        {
                            begin = startDate.getTimeInMillis();
                            list.add(Long.valueOf(begin));
                        }
                    } else
                    if(begin > 0L)
                    {
                        startDate.set(11, endHour);
                        startDate.set(12, 0);
                        startDate.set(13, 0);
                        startDate.set(14, 0);
                        end = startDate.getTimeInMillis() - 1000L;
                        list.add(Long.valueOf(end));
                        begin = end = 0L;
                    }
                } else
                if(begin > 0L)
                {
                    startDate.set(11, 0);
                    startDate.set(12, 0);
                    startDate.set(13, 0);
                    startDate.set(14, 0);
                    end = startDate.getTimeInMillis() - 1000L;
                    list.add(Long.valueOf(end));
                    begin = end = 0L;
                }

            if(begin > 0L)
                list.add(Long.valueOf(endDate.getTimeInMillis()));
        } else
        if(nonworkHour && weekDay)
        {
            // Non-working hours on weekdays only. Weekend hours close an open interval at midnight
            // minus a second, and hours strictly between startHour and endHour close it at
            // startHour:00 minus a second. The remaining weekday hours open intervals.
            for(int i = 0; startDate.compareTo(endDate) < 0; startDate.add(11, 1))
            {
                 if(startDate.get(7) == 7 || startDate.get(7) == 1)
                {
                    if(begin > 0L)
                    {
                        startDate.set(11, 0);
                        startDate.set(12, 0);
                        startDate.set(13, 0);
                        startDate.set(14, 0);
                        end = startDate.getTimeInMillis() - 1000L;
                        list.add(Long.valueOf(end));
                        begin = end = 0L;
                    }
                } else
                if(startDate.get(11) < endHour && startDate.get(11) > startHour)
                {
                    if(begin > 0L)
                    {
                        startDate.set(11, startHour);
                        startDate.set(12, 0);
                        startDate.set(13, 0);
                        startDate.set(14, 0);
                        end = startDate.getTimeInMillis() - 1000L;
                        list.add(Long.valueOf(end));
                        begin = end = 0L;
                    }
                } else
                if(begin == 0L)
                {
                    begin = startDate.getTimeInMillis();
                    list.add(Long.valueOf(begin));
                }
            }

            if(begin > 0L)
                list.add(Long.valueOf(endDate.getTimeInMillis()));
        }
        return list;
    }

	/**
	 * Reformats export rows in place by column. SRCNAME and DSTNAME go through the DNS resolver
	 * when resolveDNS is set. DURATION is parsed as an int for formatDuration, and SENT, RCVD and
	 * BYTES as doubles for formatByteValue. One try covers all of it, so the first unparsable cell
	 * stops the remaining columns and rows, keeps earlier changes, and prints the trace. Rows must
	 * be modifiable lists of strings.
	 */
	private void formatValue()
	{
		try
		{
			if(resolveDNS)
			{
				if(columnNames.contains("SRCNAME"))
				{
					int srcIndex = columnNames.indexOf("SRCNAME");
					Iterator<List> itr = tableData.iterator();
					while(itr.hasNext())
					{
						List data = itr.next();
						data.set(srcIndex,DNSResolverThread.getInstance().getDNSName((String)data.get(srcIndex), true));
					}	
				}
				if(columnNames.contains("DSTNAME"))
				{
					int srcIndex = columnNames.indexOf("DSTNAME");
					Iterator<List> itr = tableData.iterator();
					while(itr.hasNext())
					{
						List data = itr.next();
						
						data.set(srcIndex,DNSResolverThread.getInstance().getDNSName((String)data.get(srcIndex), true));
					}
				}
			}
			if(columnNames.contains("DURATION"))
			{
				int durationIdx = columnNames.indexOf("DURATION");
				Iterator<List> itr = tableData.iterator();
				while(itr.hasNext())
				{
					List data = itr.next();
					data.set(durationIdx,format.formatDuration(Integer.parseInt((String)data.get(durationIdx))));
				}
			}
			if(columnNames.contains("SENT"))
			{
				int sentIdx = columnNames.indexOf("SENT");
				Iterator<List> itr = tableData.iterator();
				while(itr.hasNext())
				{
					List data = itr.next();
					data.set(sentIdx,format.formatByteValue(Double.parseDouble((String)data.get(sentIdx))));
				}
			}
			if(columnNames.contains("RCVD"))
			{
				int rcvdIdx = columnNames.indexOf("RCVD");
				Iterator<List> itr = tableData.iterator();
				while(itr.hasNext())
				{
					List data = itr.next();
					data.set(rcvdIdx,format.formatByteValue(Double.parseDouble((String)data.get(rcvdIdx))));
				}
			}
			if(columnNames.contains("BYTES"))
			{
				int bytesIdx = columnNames.indexOf("BYTES");
				Iterator<List> itr = tableData.iterator();
				while(itr.hasNext())
				{
					List data = itr.next();
					data.set(bytesIdx,format.formatByteValue(Double.parseDouble((String)data.get(bytesIdx))));
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Copies the log type's column list, or the list for t when there is none, so removing
	 * PROTOCOL, EVENT_TYPE, SUBTYPE and PATH_ID does not alter the list LuceneUtil returned.
	 */
	private List getAllColumnsList(String logFormat){
		List values = LuceneUtil.getColumnsList(logFormat);
		values = new ArrayList(values == null ? LuceneUtil.getColumnsList("t") : values);

		values.remove("PROTOCOL");
		values.remove("EVENT_TYPE");
		values.remove("SUBTYPE");
		values.remove("PATH_ID");
		
		return values;
	}

	public List getTableData()
	{
		return this.tableData;
	}

	/**
	 * Packs the paging state of the last combined search under the keys updateBatchDataFA reads
	 * back on the next request, plus totalRecords. Any other result type, or no search at all,
	 * gives an empty map.
	 */
	public Map getUserData() {
		Map userData = new HashMap();

		Object luceneResult = getLuceneResultObj();
		
		if(luceneResult != null)
		{
			if(luceneResult instanceof CombinedResult) {
				Map luceneCrt = new HashMap();
				CombinedResult combRes = (CombinedResult)luceneResult;
				luceneCrt.put("startIndex", combRes.getPrevStartIndexId()+"");
			    luceneCrt.put("endIndex", combRes.getPrevEndIndexId()+"");
			    
			    luceneCrt.put("startPoint", combRes.getStartDoc_Row_Ids());
			    luceneCrt.put("endPoint", combRes.getEndDoc_Row_Ids());
			    luceneCrt.put("totalPoint", combRes.getRealDoc_Current_Approx_total());
			    luceneCrt.put("storedPoint", combRes.getStored_Index_Doc_Ids());
			    luceneCrt.put("basicDocIdArr", combRes.getPrevDocIdArrForBasicSearch());
			    luceneCrt.put("basicCount", combRes.getBasicSearchCount()+"");
			    luceneCrt.put("partialCountDetails", combRes.getBasicPartialCountDetails());
			    luceneCrt.put("searchOld", "true");
			    userData.put("luceneResult", luceneCrt);

			    userData.put("totalRecords", combRes.getTotalCount());
			}
		}
		return userData;
	}
	
    /**
     * For PRI, a level name in any case maps to a digit string, from emergency 0 through debug 7,
     * so Warning becomes 4; other names and other columns pass through unchanged.
     */
    public String formatCriteria(String column,String value)
    {
        if("PRI".equals(column))
        {
            switch (value.toLowerCase()) {
                case "emergency":
                    return "0";
                case "alert":
                    return "1";
                case "critical":
                    return "2";
                case "error":
                    return "3";
                case "warning":
                    return "4";
                case "notification":
                    return "5";
                case "information":
                    return "6";
                case "debug":
                    return "7";                
                default:
                    return value;
            }                    
        } 
        return value;
    }
}
