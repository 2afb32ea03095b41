/*
 * Rewrites report SQL strings and reads report, configuration and access data through the
 * persistence layer. The rewriting picks a time-partitioned table from a date range or named time
 * frame, appends time and filter criteria, and joins split tables with union all. getInstance
 * lazily builds one shared instance and, at the same moment, picks a dialect handler from the
 * DBType system property: Postgres, MSSQL, or MySQL for any other value. Many instance methods
 * only forward to that handler. getOldTableName, getTablePrefix and getTableExtension feed
 * processSQL and processTimeCriteria, which hand the chosen table names to the handler. Static
 * state includes configuration values cached by loadFromDatabase, the lazily read server start ID,
 * and SUM expression fragments that the constructor switches for MSSQL and Postgres.
 */
package com.adventnet.la;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.MetaTableCache;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.la.util.QueryUtil;
import com.adventnet.la.webclient.ScheduleUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.Wield;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.ela.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.smslib.COutgoingMessage;
import org.smslib.CService;

/**
 * Mixes static helpers with instance state. Instance fields such as rbbname, tableNames,
 * premiumRBBs and the FA7000 patch settings live on the single object returned by getInstance, so
 * a change made through one caller is seen by every other caller.
 */
public class LaUtil{
    
    /**
     * Matches ${name} placeholders; group 1 is the word inside the braces, so "${sumfields}"
     * yields "sumfields". replaceString compiles the same expression locally.
     */
    public static String findPattern = "\\$\\{(\\w+)\\}";
    /**
     * Used with matches(), so the whole report block name must fit: "VPNTrend", one digit, "Last",
     * then word characters, as in "VPNTrend1LastDay".
     */
    private static Pattern vpnTrendRbb = Pattern.compile("VPNTrend\\dLast\\w+");
	private static final Logger LOGGER = Logger.getLogger(LaUtil.class.getName());
	/**
	 * Set to a yyyyMMdd formatter by the constructor.
	 */
	private SimpleDateFormat sdf = null;
	/**
	 * The single shared instance; getInstance creates it on the first call and returns it
	 * afterwards.
	 */
	private static LaUtil laUtil = null; 
	/**
	 * Assigned only inside getInstance. Every method that forwards to the dialect handler depends
	 * on getInstance having run first.
	 */
	private static LaUtilDBHandlerInterface dbHandler;

	private List fireTotalQUnionRbb = Arrays.asList(new String[]{"Live Top In Hosts", "Live Top In Users", "Live Top Out Hosts", "Live Top Out Users", "Top In Hosts", "Top Out Hosts", "Top Hosts In Traffic Drilldown", "Top Users In Traffic Drilldown", "Top Hosts Out Traffic Drilldown", "Top Users Out Traffic Drilldown", "Internet Usage"});
	protected List modifiedTables = Arrays.asList(new String[]{"Protocol_Bandwidth_Dy", "User_Vs_Protocol_Dy", "VPN_Evt_Vs_Pro_Dy"});
	/**
	 * Finds either ".APP_" (optionally with a double quote before APP_) or "GROUP_VPN" in a query
	 * string.
	 */
	protected Pattern reg = Pattern.compile("(\\.\"?APP_|GROUP_VPN)");
	public static Random rnd = new Random();
	public static final int TOTAL_NOT_NEEDED = 1;
	public static final int OTHERS_NOT_NEEDED = 2;
	public static final int SQLTYPE_UNLIMITED_EXPORT = 8;
	public static final int SQLTYPE_UNKNOWN_PROTOCOL = 5;
	public static final int SQLTYPE_TIMESERIES_GRAPH = 7;
	public static final int SA_XAXIS_WORKING_HOUR = 101;
	public static final int LUCENE_CORRELATION = 51;
	public static final int LUCENE_SQLTYPE = 4;
	/**
	 * Day abbreviations in Calendar order starting with Sunday, so Calendar.DAY_OF_WEEK minus one
	 * indexes this list.
	 */
	public static final List<String> ALLDAYS = Arrays.asList(new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"});
	/**
	 * ThreadLocal slots hold one value per thread, so report requests running on different threads
	 * do not see each other's values.
	 */
	public static ThreadLocal reportCtxt = new ThreadLocal<>();
	public static ThreadLocal isFwTrendQuery = new ThreadLocal<>();
	protected QueryParser qParser = QueryParser.getInstance();
	/**
	 * Splits a query of the form "... from (select ...) as alias" into four groups: the prefix up
	 * to "from (", the inner select, the closing ") as alias" text up to the end of the line, and
	 * the alias alone. The inline (?i) makes only the parts after the first group
	 * case-insensitive. Because "select.*" is greedy, the match backtracks to the last ") as" on
	 * the line.
	 */
	protected static Pattern pseudoTableName = Pattern.compile("(.*?from\\s*\\()(?i)(select.*)(\\)\\s*as\\s*([^\\n]*))");
	/**
	 * Detects "from(" or "from " followed by "(", allowing at most one whitespace character
	 * between them; it is case-sensitive.
	 */
	protected static Pattern pseudoQueryCheck = Pattern.compile("(from\\s?\\()");
	/**
	 * Names excluded by getPremiumCriteria. It stays null until setPremiumRBBList receives a
	 * non-null set.
	 */
	private HashSet premiumRBBs = null;
	private static boolean showPremiumFeatures = true;
	public static boolean shouldCheckForPsuedoQuery = false;
	/**
	 * Matches a select whose first column is a double-quoted subquery, such as select " (select
	 * ...)" as alias.
	 */
	protected Pattern psuedoParamQueryPattern = Pattern.compile("(select\\s+\")(\\s+\\(?\\s*select(.)*)(\"\\s*as\\s*\\S+)");
	/**
	 * When true, appendTimeCriteria(String, Map) returns queries on the DeviceRules table without
	 * adding any time criteria.
	 */
	protected boolean psuedoParamQueryPatternExists = false;
	/**
	 * Becomes true only in setFA7000PatchInfo, and only when both the table map and a positive
	 * patch time have been read; getFA7000ReplacedStr does nothing while it is false.
	 */
	private boolean fa7000PatchHandling = false;
	/**
	 * Maps a split-table name prefix to the column text that is replaced with 0 in older split
	 * tables. It is filled from "table#column" pairs.
	 */
	private HashMap fa7000PatchTablesMap = null;
	private long fa7000PatchApplyTime = -1L;
	/**
	 * True when the Context system property is "fw" or is not set at all, because "fw" is also the
	 * default value.
	 */
	protected static final boolean isFWA = "fw".equals(System.getProperty("Context", "fw"));
	protected static Set correlRbb = new HashSet<>();
	/**
	 * Filled in the static block. Each key maps to a comma list that begins with the key itself.
	 */
	protected static final Map<String, String> printereventIDs = new HashMap<>();
	private static final String SQLSERVERDETAILS = "SQLServerDetails";
    
	/**
	 * Builds the from-clause patterns and the suffix list used by checkForLeavingQuery. For MSSQL
	 * or Postgres it also switches the static SUM fragments. Because those fragments are static,
	 * static callers such as getFieldsForQuery only get the CAST form after getInstance has
	 * constructed the instance.
	 */
	LaUtil(){
		sdf = new SimpleDateFormat( "yyyyMMdd" );
		// Group 1 is the token after a lowercase "from" whose first character is not "(", so a
		// derived-table subquery is never taken as the table name. fromBigPattern is the uppercase
		// fallback and accepts any token.
		fromSmallPattern = Pattern.compile("from\\s+(([^\\(])(\\S*))");
		fromBigPattern = Pattern.compile("FROM\\s+(\\S*)");
		// Table names that end with one of these suffixes make checkForLeavingQuery return false.
		firewallLeaveList = new ArrayList();
		firewallLeaveList.add("_Hr");
		firewallLeaveList.add("_Mo");
		firewallLeaveList.add("_Year");
		firewallLeaveList.add("_Dy");
		firewallLeaveList.add("Records");

		//for mssql and postgres
		if (isMSSQL || isPostgres) {
			// With index 3 the SUM text becomes "SUM(CAST(FIELD3 as bigint))" instead of the
			// default "SUM(FIELD3)".
			sumQuery1 = "SUM(CAST(FIELD";
			sumQuery2 = " as bigint))";
		}
	}

	private Pattern fromSmallPattern = null;
	private Pattern fromBigPattern = null;
    
    /**
     * A process-wide handler slot set and read only through the two static accessors that follow.
     */
    private static QueryHandler dynamicQueryHandler = null;
    
    public static void setDynamicQueryHandler(QueryHandler temp){
        dynamicQueryHandler = temp;
    }
    
    public static QueryHandler getDynamicQueryHandler(){
        return dynamicQueryHandler;
    }
    
    /**
     * The handler is chosen once, when the instance is first created: Postgres is checked before
     * MSSQL, and every other DBType value gets the MySQL handler.
     */
    public static LaUtil getInstance(){           	
    	if(laUtil==null){    		
    		laUtil = new LaUtil();
    		if(dbHandler==null) {
    			if(isPostgres) {
    				dbHandler =  LaUtilPostgresHandler.getInstance();
    			}
    			else if(isMSSQL) {
    				dbHandler  = LaUtilMssqlHandler.getInstance();
    			}
    			else {
    				dbHandler = LaUtilMysqlHandler.getInstance();
    			}
    		}
    	}
    	return laUtil;
    }
    
    /**
     * Joins AaaContactInfo to AaaUserContactInfo on CONTACTINFO_ID, filters on USER_ID, and reads
     * EMAILID from the first row. Any exception, including having no matching row, is printed, and
     * the method then returns the initial empty string.
     */
    public String getUserMailId(Object userid) {
         String toAddress="";
               try{
           Table table5=new Table("AaaContactInfo");            
           Column col=new Column("AaaContactInfo","EMAILID"); 
           Column pcol=new Column("AaaContactInfo","CONTACTINFO_ID");
           SelectQueryImpl sql5=new SelectQueryImpl(table5);
           sql5.addSelectColumn(col);            
           sql5.addSelectColumn(pcol);
           String[] baseArray={"CONTACTINFO_ID"};
           String[] refArray={"CONTACTINFO_ID"};
           Join join=new Join("AaaContactInfo","AaaUserContactInfo",baseArray,refArray,2);
           sql5.addJoin(join);
           Column col5 = new Column("AaaUserContactInfo","USER_ID");
          Criteria crit5 = new Criteria(col5, userid, 0);
         
           sql5.setCriteria(crit5);
          
           DataObject do5=DataAccess.get(sql5);
           Row row = do5.getFirstRow("AaaContactInfo") ;
	       toAddress = (String)row.get("EMAILID");
                }catch(Exception ee)
                {
                    ee.printStackTrace();
                }
		
		return toAddress;
    }
    
	/**
	 * Returns the date that lies value days from now as yyyyMMdd. Calendar.add rolls the month and
	 * year over as needed, and MONTH is zero-based, which is why one is added before padding.
	 */
	public String getDay( int value ){		
		GregorianCalendar cal = new GregorianCalendar();
		cal.add( Calendar.DATE , value );		
		String year = String.valueOf(cal.get(Calendar.YEAR));
		String month = getDoubleDigit( String.valueOf( cal.get(Calendar.MONTH )+1 ) );
		String day = getDoubleDigit( String.valueOf( cal.get(Calendar.DATE )) );
		return ( year + month + day );
	}

	/**
	 * Epoch milliseconds of the current moment shifted by value days, keeping the current time of
	 * day; getSysCriteria builds its ranges from these values.
	 */
	public long getDate( int value ){		
		GregorianCalendar cal = new GregorianCalendar();
		cal.add( Calendar.DATE , value );		
		return cal.getTime().getTime();
	}

  /**
   * Pads only one-character input, so "7" becomes "07" while "12" is returned as is.
   */
  private String getDoubleDigit( String time ){
  	if( time.length()==1 )
  		return "0" + time;
  	return time;
	}

  /**
   * Chooses the table granularity from how far the start date lies before now. The thresholds are
   * 90 days, 7 days and 1 day, each plus 10 minutes, in milliseconds. A start date 3 days ago
   * gives a difference of about 259200000 ms, which is above 87000000 and below 605400000, so the
   * result is "Dy".
   */
  private String getTableExtension(String startDate, String endDate )throws ParseException{
    String tableExtension = "Dy";
    long currentTime=System.currentTimeMillis();
	  long startTime=0;
    try{	
      	// If the start date cannot be parsed, startTime stays 0, the difference covers the whole
      	// epoch, and the yearly table is chosen.
      	startTime= DateFormatUtil.getCalendarDate(startDate).getTime();
      }catch(Exception e){
        LOGGER.log(Level.FINER," Unable to parse start date in LaUtil.getTableExtension, using yearly table");
      }
	 long diff = currentTime-startTime;
   if(diff>7776600000L){
      tableExtension = "Year";
   }else if(diff>605400000L){
     tableExtension = "Mo";
   }else if(diff>87000000L){
    tableExtension = "Dy";
   }else{
     tableExtension = "Hr";
   }
   return tableExtension;
  }
  /**
   * Strips the granularity suffix: four characters when the name ends in "Year", otherwise exactly
   * two. For example, "Fw_Mo" and "Fw_Year" both become "Fw_". A name shorter than two characters
   * makes substring throw.
   */
  private String getTablePrefix(String oldTableName){
    String tablePrefix = null;
   if(oldTableName.endsWith("Year") ){
   		tablePrefix = oldTableName.substring(0,oldTableName.length()-4);
   }else{
     tablePrefix = oldTableName.substring(0,oldTableName.length()-2);
   }
   return tablePrefix;
  }
  
  /**
   * Tries the lowercase "from" pattern first and the uppercase one second, so a mixed-case "From"
   * matches neither and null is returned. Double quotes are removed, so `from "Fw_Dy" where`
   * yields Fw_Dy.
   */
  public String getOldTableName(String sql){

	  String oldTable = null;
	  Matcher matcher = fromSmallPattern.matcher(sql);
	  if( matcher.find() ){
		oldTable = matcher.group(1);
	  }else {
	      matcher = fromBigPattern.matcher(sql);
	      if( matcher.find() ){
              oldTable = matcher.group( 1 );
          }
      }
      if (oldTable != null) {
            oldTable=oldTable.replace("\"", "");
      }
      return oldTable;
  }

  private List firewallLeaveList = null;

  /**
   * Returns false as soon as the table ends with one of the constructor's suffixes or is named
   * ConfigVersions, and true for every other table.
   */
  protected boolean checkForLeavingQuery(String oldTableName){
      for(int i=0; i< firewallLeaveList.size();i++){
    	  String suffix = (String)firewallLeaveList.get(i);
		    	if(oldTableName.endsWith(suffix) || oldTableName.equals("ConfigVersions")){
		    		return false;
		    	}
      }
      return true;
  }

  /**
   * Copies matcher groups 1, 3 and 2 into slots 0, 1 and 2. The matcher must already have matched,
   * or group throws IllegalStateException, and the array needs at least three slots.
   */
  protected void populateStaticQueryPortion(String[] staticQueryPortion, Matcher m){
	  staticQueryPortion[0] = m.group(1);
	  staticQueryPortion[1] =m.group(3);
	  staticQueryPortion[2]= m.group(2);
  }
  
  public String appendTimeCriteriaForRange(String sql ,String startDate , String endDate,String weekDay,int startHour,int endHour,String nonworkHour, String rbbname){
    return dbHandler.appendTimeCriteriaForRange(sql, startDate, endDate, weekDay, startHour, endHour, nonworkHour, rbbname);
  }
  /**
	* Checks whether the list holds any table other than the given one.
	*
	* @param tableList list with table name elements
	* @param tableName 
	* @return true if a different table is present in the list
	* 
	**/
  protected boolean containsSplitTable( List tableList, String tableName ){
  	// Returns true at the first entry that differs from tableName. An empty list gives false, and
  	// any exception, such as a null tableName, is printed and also gives false.
  	try{
  		int size = tableList.size();
  		for( int i=0; i < size; i++){
  			String listTable = ((String)tableList.get(i));
  			if(!tableName.equals(listTable)) return true;
  		}
  	}catch(Exception e){
  		e.printStackTrace();
  	}
  	return false;	
  }
  
	/**
	 *  Method that generates the SQL for split-tables
	 * @param sql
	 * @param startDate
	 * @param endDate
	 * @return decorated SQL
	 */
  protected String processSQL( String sql, String startDate ,String endDate,String weekDay,int startHour,int endHour,String nonworkHour ){
	 // Finds the query's table, leaves queries untouched when shouldAppendTimeCriteria rejects
	 // that table, and otherwise swaps in the granularity chosen from the date range before the
	 // handler adds the time criteria.
	 try{
      String oldTableName = getOldTableName(sql);
      if(shouldAppendTimeCriteria(oldTableName) == false) return sql;
      LOGGER.log(Level.FINER, " NEW 1. Table Name is =={0}", oldTableName);
      // These three tables have no granular variants, so the handler receives the same name as
      // both the new and the old table.
      if("ReportSummary".equals(oldTableName) || "MgmtRecords".equals(oldTableName) || "ConfigVersions".equals(oldTableName)){  		
            return commonAppendTimeCriteria(oldTableName,oldTableName,sql,startDate,endDate,weekDay,startHour,endHour,nonworkHour);
      }   	            
      String tableExtension = getTableExtension(startDate, endDate);
      String tablePrefix = getTablePrefix(oldTableName);
      // A query on "Fw_Hr" with a start date 40 days back becomes a query on "Fw_" plus "Mo", that
      // is "Fw_Mo".
      String newTableName = tablePrefix+tableExtension;
      return commonAppendTimeCriteria(newTableName,oldTableName,sql,startDate,endDate,weekDay,startHour,endHour,nonworkHour);
	 }catch(Exception ee){
		ee.printStackTrace();
		LOGGER.log(Level.FINER, " Exception while parsing Range SQL {0} startDate {1} endDate {2}", new Object[]{sql, startDate, endDate});
	 }
	return sql;
  }
  /**
   * True only for the three raw record tables named here.
   */
  protected boolean isRawTableQuery(String tableName){
  		if(!tableName.equals("FirewallRecords") && !tableName.equals("SquidRecords") && !tableName.equals("RadiusRecords"))
  			return false;
       	return true;
  }
   public static boolean isSysLogTables(String sql){
  	// indexOf results of 1 or less count as absent, so a listed name only counts when it starts at
  	// position 2 or later; most names carry a leading space for that reason. When none is found,
  	// the result is true only if "trend_sa" occurs after position 0.
  	if(sql.indexOf(" EventLog")<=1 && sql.indexOf("_EventLog")<=1 && sql.indexOf(" SysLog")<=1 && sql.indexOf(" Comp_EventLog")<=1 && sql.indexOf(" Comp_SysLog")<=1  && sql.indexOf(" Log_Hr_Trend")<=1 &&  sql.indexOf(" EventLog_Hr_Trend")<=1 && sql.indexOf(" SysLog_Hr_Trend")<=1 && sql.indexOf(" Comp_EventLog_Hr_Trend")<=1 && sql.indexOf(" Comp_SysLog_Hr_Trend")<=1 && sql.indexOf(" Comp_Hr_Trend")<=1 && sql.indexOf(" AlertAudit_Hr_Trend")<=1 &&  sql.indexOf(" EventLog_Dy_Trend")<=1 && sql.indexOf(" SysLog_Dy_Trend")<=1 && sql.indexOf(" AlertAudit_Dy_Trend")<=1 && sql.indexOf(" ImportantEvents")<=1&& sql.indexOf(" LAAlertAudit")<=1&& sql.indexOf(" AnomalyAudit")<=1 &&sql.indexOf(" FAArchivedFiles")<=1 && sql.indexOf(" Oracle_Hr_Trend")<=1 && sql.indexOf(" OracleImpEvents") <=1 && sql.indexOf("PrinterLogs_Hr_Trend")<=1 && sql.indexOf("FIM_Hr_Trend")<=1 && sql.indexOf("Mssql_Audit_Hr_Trend")<=1 && sql.indexOf("MssqlImpEvents")<=1 && sql.indexOf("NBA_FE")<=1  && sql.indexOf("TerminalServiceLogs_Hr_Trend")<=1){
  	 if(sql.indexOf("trend_sa") > 0)
  		 return true;
  	 else
  		 return false;
  	}
  	return true;
  }  
  private String commonAppendTimeCriteria(String newTableName,String oldTableName,String sql, String startDate ,String endDate,String weekDay,int startHour,int endHour, String nonworkHour){ 
     	return dbHandler.commonAppendTimeCriteria(newTableName, oldTableName, sql, startDate, endDate, weekDay, startHour, endHour, nonworkHour);
    }  	
  	
  	protected boolean isSysRawTable(String tableName){
  		// Exact table names, plus any name ending in "_trend_sa".
  		if(!tableName.equals("SysLog") && !tableName.equals("EventLog") && !tableName.equals("Comp_EventLog") && !tableName.equals("Comp_SysLog")  && !tableName.equals("SysLog_Hr_Trend") &&  !tableName.equals("EventLog_Hr_Trend") && !tableName.equals("Log_Hr_Trend") && !tableName.equals("Comp_EventLog_Hr_Trend") && !tableName.equals("Comp_SysLog_Hr_Trend") && !tableName.equals("Comp_Hr_Trend") && !tableName.endsWith("_trend_sa") && !tableName.equals("ImportantEvents")&& !tableName.equals("Oracle_Hr_Trend") && !tableName.equals("OracleImpEvents") && !tableName.equals("PrinterLogs_Hr_Trend") && !tableName.equals("LAAlertAudit")  && !tableName.equals("FIM_Hr_Trend") && !tableName.equals("Mssql_Audit_Hr_Trend") && !tableName.equals("MssqlImpEvents") && !tableName.equals("NBA_FE") && !tableName.equals("TerminalServiceLogs_Hr_Trend"))
  			return false;
  		return true;
  	}
  
  private String generateSQLAcrossTables(String sql, String oldTableName, String newTableName, String start, String end){   
	return dbHandler.generateSQLAcrossTables(sql, oldTableName, newTableName, start, end);
  }
  
  protected boolean spansAcrossTables(String tableName){
  	// Loads once, on first use, the MetaTable rows whose TABLE_NAME equals their own
  	// LOOKUP_TABLENAME. The vector is created before the query runs, so if the query fails it
  	// stays empty and is never reloaded by this shared instance.
  	if(tableNames == null){
  		tableNames =  new Vector();
  		try{
  			SelectQueryImpl sql = new SelectQueryImpl( new Table("MetaTable") );
			Column col1 = new Column("MetaTable", "TABLE_NAME");
			Column col2 = new Column("MetaTable", "LOOKUP_TABLENAME");
			sql.addSelectColumn(col1);
			sql.addSelectColumn(col2);
			Criteria crt = new Criteria(col1, col2, 0);
			sql.setCriteria(crt);
			DataObject doo = DataAccess.get(sql);
			Iterator itr = doo.getRows("MetaTable");
			while (itr.hasNext()) {
				Row r = (Row) itr.next();
				String table = (String)r.get("TABLE_NAME");
				tableNames.add(table);
	    	}
	  	}catch(DataAccessException dExp){
	  		LOGGER.log(Level.WARNING, "Exception while reterving tables from MetaTable  ", dExp);
	  	}

  	}
  	return tableNames.contains(tableName);
  }
  
  /**
   * MSSQL related code.
   */

	private static boolean isMSSQL = "mssql".equals(System.getProperty("DBType", "mysql"));
	private static boolean isPostgres = "postgres".equals(System.getProperty("DBType"));
	/**
	 * Static SUM fragments placed around a field index. The constructor overwrites them with CAST
	 * forms for MSSQL and Postgres.
	 */
	private static String sumQuery1 = "SUM(FIELD";
	private static String sumQuery2 = ")";
  
  
   protected String getSysLogQuery(String oldTableName, List tableList,String mytable, String sql)
   {
      sql.toLowerCase();
      StringBuffer mq=new StringBuffer();
      LOGGER.log(Level.FINER,"ICK Incoming base table query is ...<->{0}",sql);
      LOGGER.log(Level.FINER,"ICK Table list is ...<->{0}",tableList);
    //Remove "order by" from the Base Query
      sql = removeOrderByQuery(sql);
      LOGGER.log(Level.FINER,"Orderby removed base table query is ...<->{0}",sql);
       for (int i = 0; i < tableList.size(); i++) {
       	LOGGER.log(Level.FINER,"ICK replacing query for ... <-> {0}",((String)tableList.get(i)));
       	String tmpSql = sql;
       	    // replaceAll reads oldTableName as a regular expression and replaces every occurrence,
       	    // including those used as column qualifiers.
       	    tmpSql = tmpSql.replaceAll(oldTableName, (String)tableList.get(i));
    	    mq.append(tmpSql);
    	    LOGGER.log(Level.FINER,"ICK replaced query is ...<->{0}",tmpSql);
    	    if (i != tableList.size() - 1) {
    		    // No " union all " follows the last copy, so a list with n tables yields n
    		    // branches joined by n-1 connectors.
    		    mq.append(" union all ");
    	    }
    	    LOGGER.log(Level.FINER,"ICK total base table query is ...<->{0}",mq);
       }
       //removing the temporary table
       QueryUtil.multiQuery.set(null);
       QueryUtil.temporaryTable.set(null);
       LOGGER.log(Level.FINER,"ICK Outgoing base table query is ...<->{0}",mq);
       sql=mq.toString();
       return sql;
   }
   
   protected String getFA7000ReplacedStr(String replacedStr, String oldTableName, String splitedTableName){
  	 // Acts only when patch handling is on and MetaTableCache marks this split table as modified.
  	 // The map key is the old table name cut at its last underscore, so "Protocol_Bandwidth_Dy"
  	 // looks up "Protocol_Bandwidth". The stored column text is quoted before use, so every
  	 // literal occurrence of it becomes 0.
  	 if(fa7000PatchHandling) {
  		 if(MetaTableCache.getInstance().isFA7000ModifiedSplitTable(splitedTableName)){
  			String tobeReplacedStr = (String)fa7000PatchTablesMap.get(oldTableName.substring(0,oldTableName.lastIndexOf("_")));
  			if(tobeReplacedStr != null){
  				 tobeReplacedStr = Pattern.quote(tobeReplacedStr);
  				 replacedStr = replacedStr.replaceAll(tobeReplacedStr, "0");
  			}
  		 }
  	 }
  	 return replacedStr;
   }
   
	/**
	* This method is used to get the replaced query for split tables i.e table name replaced with the split
	* table names.
	*
	* @param queryTableName
	* @param tableList split table names
	* @param sql (query)
	* @return replaced SQL for split table(s)
	**/
  protected String getMSSQLSplitTableQuery(String queryTableName, List tableList, String sql)
  {
      LOGGER.log(Level.FINER, "LaUtil.getMSSQLSplitTableQuery.....input SQL ...<->{0}", sql);
      LOGGER.log(Level.FINER, "LaUtil.getMSSQLSplitTableQuery.....split table list..<->{0}", tableList);
      String lowerSQL = sql.toLowerCase();
      // The "top" check runs on a lowercase copy, but the rewrite runs on the original text. The
      // first " top N" is replaced, so " top 10 " becomes " TOP 300  " and each union branch can
      // return up to 300 rows.
      if(lowerSQL.indexOf(" top ")!=-1){
    	  sql=sql.replaceFirst(" [T|t][O|o][P|p] \\d+", " TOP 300 ");
    	  LOGGER.log(Level.FINER, "TOP 300 appended Sql is...<->{0}", sql);
      }
      // The text is lowercased again because the TOP rewrite can change its length and offsets.
      lowerSQL = sql.toLowerCase();
      if(lowerSQL.indexOf("order by")>-1){
    	  sql = sql.substring(0, lowerSQL.indexOf("order by"));
      }
      StringBuffer splitQuery = new StringBuffer();
      int size = tableList.size();
      
      for (int i=0; i< size; i++) {
      	String splitTable = ((String)tableList.get(i));
      	String tmpSql = sql;
      	LOGGER.log(Level.FINER, "Replacing split query for table... <-> {0}", splitTable);
      	// Each branch gets the split table's name in place of the query table (also as a regex),
      	// and then the FA7000 column replacement for that specific split table.
      	tmpSql = tmpSql.replaceAll(queryTableName, splitTable);
      	tmpSql = getFA7000ReplacedStr(tmpSql, queryTableName, splitTable);
      	splitQuery.append(tmpSql);
      	LOGGER.log(Level.FINER, "Replaced split query for table.... <-> {0}", tmpSql);
      	if (i != (size - 1)) {
      		splitQuery.append(" union all ");
      	}
      }

      LOGGER.log(Level.FINER, "LaUtil.getMSSQLSplitTableQuery.....output SQL ...<->{0}", splitQuery.toString());
      return splitQuery.toString();
  }
  
  private String getSelectQuery(String startSql, String sql)
  {
	  return dbHandler.getSelectQuery(startSql, sql);
  }

  
  /**
   * Finds the earliest "group by" or "order by" that exists; for grp 40 and ord 60 the nested
   * ternary yields 40. A lone " limit" passes the outer test but leaves index at -1. For pseudo
   * queries the text before the last order by is taken instead of a tail. The result is then
   * rewritten so that it refers to names that exist in an outer query.
   */
  protected String getGroupByQuery(boolean isPseudoSql, String sql){
	  String lowerCase = sql.toLowerCase();
	  int ord = lowerCase.lastIndexOf("order by");
	  int grp = lowerCase.lastIndexOf("group by");
	  int limit = lowerCase.lastIndexOf(" limit");
	  int index = -1;
	  if(grp>0 || ord > 0 || limit > 0){
		  index = grp > ord ? ord == -1 ? grp : ord : grp == -1 ? ord : grp;
	  }
	  String groupByStr ="";
	  if(isPseudoSql) {
		  groupByStr = ord != -1 ? sql.substring(0, ord) : sql;
	  }
	  else if(index > -1){
		  groupByStr = sql.substring(index);
	  }
	  // Both branches replace "Hosts.HOST_ID" with HOST_NAME; a HOST_ID without that qualifier is
	  // left as it is.
	  if(groupByStr.indexOf("HOST_ID") >= 0) {
		  if(groupByStr.indexOf("Hosts.HOST_ID") >= 0 ){
			  groupByStr = groupByStr.replaceAll("Hosts.HOST_ID", "HOST_NAME");
		  }
		  else {
			  groupByStr = groupByStr.replaceAll("Hosts.HOST_ID", "HOST_NAME");
		  }
	  }
	  if(groupByStr.indexOf("FIM_Hr_Trend") >= 0 ){
		  if(groupByStr.indexOf("FIM_Hr_Trend.AGENT_ID") >= 0){
			  groupByStr = groupByStr.replaceAll("FIM_Hr_Trend.AGENT_ID", "AGENT_ID");
		  }

	  }
	  // Every GROUPID substring becomes NAME.
	  if(groupByStr.indexOf("GROUPID") >= 0) {
		  groupByStr = groupByStr.replaceAll("GROUPID", "NAME");
	  }
	  // A qualified reference such as "Fw_Dy.APPID" becomes "temp.APPID"; the printername and
	  // UserName rewrites below follow the same shape.
	  if(groupByStr.indexOf(".APPID") >= 0) {
		  groupByStr = groupByStr.replaceAll("[^\\s]+\\.APPID", "temp.APPID");
	  }
	  if(groupByStr.indexOf(".printername") >= 0) {
		  groupByStr = groupByStr.replaceAll("[^\\s]+\\.printername", "temp.PRINTER");
	  }
	  if(groupByStr.indexOf(".UserName") >= 0) {
		  groupByStr = groupByStr.replaceAll("[^\\s]+\\.UserName", "temp.UserName");
	  }
	  // For ordinary queries, every closing parenthesis in the clause becomes a space.
	  if(groupByStr.indexOf(")") >= 0 && !isPseudoSql) {
		  groupByStr = groupByStr.replaceAll("\\)", " ");
	  }
	  return groupByStr;
  }

  /**
   * Builds a group by from the select list. Comma-separated items containing "sum" or "distinct"
   * are left out, so "HOST_NAME, SUM(B) as c" gives " group by HOST_NAME". A having clause
   * follows, then the order by, and any text starting at ")as" is placed in front.
   */
  protected String getGroupByQuery(boolean isPseudoSql,String selectQuery, String sql){
	  String lowerCase = sql.toLowerCase();
	  LOGGER.log(Level.FINER, "getGroupByQuery :: sql <-> "+sql);
	  int ord = lowerCase.lastIndexOf("order by");
	  int grp = lowerCase.lastIndexOf("group by");
	  int as = lowerCase.lastIndexOf(")as");
	  int having = lowerCase.lastIndexOf(" having ");
	  LOGGER.log(Level.FINER, "asIndex :: "+as+" groupIndex :: "+grp+" orderIndex :: "+ord);

	  StringBuffer groupByStr = new StringBuffer("");
	  groupByStr.append(" group by ");

	  // Splitting on commas also splits function arguments, so each fragment is tested on its own.
	  String[] groupStr = selectQuery.split(",");
	  for (int i=0;i<groupStr.length;i++)
	  {
		  if( groupStr[i].toLowerCase().indexOf("sum")==-1 ){

			  if(groupStr[i].toLowerCase().indexOf("distinct")==-1){

				  groupByStr.append(groupStr[i]+",");
			  }

		  }
	  }

	  //Deleting the last comma before 'order by'
	  int comma=groupByStr.lastIndexOf(",");
	  if(comma!=-1)
	  {
		  groupByStr.deleteCharAt(comma);
	  }
	  // If no item survived, the bare keyword is dropped and no group by is emitted.
	  if(groupByStr.toString().trim().equals("group by"))
	  {
		  groupByStr = new StringBuffer("");
	  }
	  groupByStr.append(" ");

	  if(having > -1){
		  // The having clause runs up to the order by when there is one, and otherwise to the end
		  // of the query.
		  groupByStr.append(ord > -1 ? sql.substring(having,ord) : sql.substring(having));
	  }

	  StringBuffer orderByStr = new StringBuffer("");
	  
	  // Uses a non-short-circuit &, so both tests are always evaluated. The order by is kept only
	  // for non-pseudo queries.
	  if(!isPseudoSql & ord > -1) {

		  orderByStr.append(sql.substring(ord));
	  }
	  // Without a ")as", the result is the group by, having and order by text only.
	  if(as == -1){
		  LOGGER.log(Level.FINER, "LaUtil.getGroupByQuery():::::::No as::Final::::::"+groupByStr.toString());

		  return groupByStr.toString()+orderByStr.toString();
	  }

	  String asStr ="";
	  // The alias text starts at ")as" and ends at whichever of group by or order by lies after
	  // it. If neither does, it is empty.
	  if(grp > as){

		  asStr = sql.substring(as,grp);
	  }
	  else if(ord > as){

		  asStr = sql.substring(as,ord);
	  }

	  LOGGER.log(Level.FINER, "LaUtil.getGroupByQuery():::::::::Final::::::"+asStr+groupByStr);

	  return asStr+groupByStr+orderByStr.toString();
  }

  /**
   * "select top 20 a from t" yields "select top 20"; with no TOP clause the result is just "select
   * ". The pattern is compiled on every call.
   */
  protected String getStartQuery(String sql){
	  Pattern topPattern = Pattern.compile("(([Tt][Oo][Pp]\\s+\\d+))");
	  Matcher matcher = topPattern.matcher( sql );
	  if( matcher.find() ){
		  return "select "+matcher.group(1);
	  }
	  else{
		  return "select ";
	  }
  }
  /**
   * Wraps a temporary table: "select * from " plus tTable, followed by the original tail starting
   * at the earliest of group by, order by and limit. For "... group by a order by a limit 10" the
   * tail starts at group by.
   */
  private String getTempSQL(String tTable, String sql)
  {
	  StringBuffer fsql = new StringBuffer();
	  fsql.append("select * from ");
	  fsql.append(tTable);
	  fsql.append(" ");
	  String tmpStr = sql.toLowerCase();
	  int ord = tmpStr.lastIndexOf("order by");
	  int grp = tmpStr.lastIndexOf("group by");
	  int limit = tmpStr.lastIndexOf(" limit");

	  int index = -1;
	  if(grp>0 || ord > 0 || limit > 0){
		  index = grp > ord ? ord == -1 ? grp : ord : grp == -1 ? ord : grp;
		  index = index > limit ? limit == -1 ? index : limit : index == -1 ? limit :index;
		  LOGGER.log(Level.FINER, ord+"<->"+grp+"<->"+limit+"<->"+index);
		  fsql.append(sql.substring(index));
	  }
	  sql = fsql.toString();
	  return sql;

  }
  /**
   * Reads the date, hour and rbb keys from the report context, then takes one of two paths: a
   * named time frame, or an explicit start and end range. Hour values must be Long objects; any
   * cast failure is printed to standard output, and the fields that had not been read yet keep
   * their defaults.
   */
  public String appendTimeCriteria(String sql,Map reportCtxt){
    String toReturnSql = null;
		String dateRange = (String)reportCtxt.get("DateRange");
        String weekDayCriteria = null;
        int startHour = 0;
        int endHour = 0;
        String nonworkHour = "";
        try {
            weekDayCriteria = (String)reportCtxt.get("weekDay");
            if (reportCtxt.get("startHour") != null) {
                startHour = ((Long) reportCtxt.get("startHour")).intValue();
            }
            if (reportCtxt.get("endHour") != null) {
                endHour = ((Long) reportCtxt.get("endHour")).intValue();
            }
            nonworkHour = (String) reportCtxt.get("nonworkHour");
        } catch (Exception e) {
            System.out.println("excpetion in lautil:" + e);
        }
        String rbbname = (String)reportCtxt.get("Rbb_Name");
        // Stores the name on the shared instance, where later calls from any caller will see it.
        this.rbbname = rbbname;
        if(psuedoParamQueryPatternExists){
           String tableName = getOldTableName(sql);
           if("DeviceRules".equals(tableName)){
             return sql;
           }
        }
        boolean isVpnTrendRbb = rbbname != null &&  vpnTrendRbb.matcher(rbbname).matches();
	   // A DateRange of "false" selects the time-frame path unless the rbb is a VPN trend. A
	   // missing DateRange falls through to the range path.
	   if(( "false".equals(dateRange) ) && !isVpnTrendRbb ){
             
		 String timeFrame = (String)reportCtxt.get("timeFrame");
		 toReturnSql = appendTimeCriteria( sql ,timeFrame,rbbname );
	   } 
	   else{
        // Historical trend rbbs always use the time-frame form with an empty frame, whatever dates
        // the context holds.
        if(rbbname != null && isELAHistoricalRbb(rbbname)){
            toReturnSql = appendTimeCriteria( sql ,"",rbbname );
       	    return toReturnSql != null?toReturnSql:sql;
        }
		 String start = (String)reportCtxt.get("startDate");
		 String end = (String)reportCtxt.get("endDate");
		 String zoneID = (String)reportCtxt.get("clientTimeZoneID");
		 TimeZone timeZone = zoneID == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneID); 
		 // VPN trend rbbs ignore the supplied dates and use a window that ends now: 24 hours, 7
		 // days, 1 month or 12 months. Any other name matching the pattern keeps the context
		 // dates.
		 if(isVpnTrendRbb){
			Calendar cal = new GregorianCalendar();
			if(rbbname.equals("VPNTrend1LastDay")){		    
				end = DateFormatUtil.getCalendarDateString(cal.getTime());
				cal.add(Calendar.HOUR_OF_DAY, -24);
				start = DateFormatUtil.getCalendarDateString(cal.getTime());
			 }
			 else if(rbbname.equals("VPNTrend2LastWeek")){
				 end = DateFormatUtil.getCalendarDateString(cal.getTime());
				 cal.add(Calendar.DATE, -7);
				 start = DateFormatUtil.getCalendarDateString(cal.getTime());				 
			 }
			 else if(rbbname.equals("VPNTrend3LastMonth")){
				 end = DateFormatUtil.getCalendarDateString(cal.getTime());
				 cal.add(Calendar.MONTH, -1);
				 start = DateFormatUtil.getCalendarDateString(cal.getTime());
			 }
			 else if(rbbname.equals("VPNTrend4LastYear")){
				 end = DateFormatUtil.getCalendarDateString(cal.getTime());
				 cal.add(Calendar.MONTH, -12);
				 start = DateFormatUtil.getCalendarDateString(cal.getTime());				 
			 }
		 }
		 else if(rbbname != null && (rbbname.contains("SAAlertAudit") || rbbname.equals("AlertCountDetails_SYS") || rbbname.equals("AlertCountOverview") || rbbname.equals("DashboardAlertAudit_Count"))){
				// Alert-audit dates are parsed and formatted again in the client's time zone, but
				// only when both dates are non-empty and a zone ID was supplied. A parse failure
				// leaves them as they were.
				try {
					if (start != null && end != null && !start.isEmpty() && !end.isEmpty() && zoneID != null) {
						Date convertedStartDate = DateFormatUtil.getCalendarDate(start);
						Date convertedEndDate = DateFormatUtil.getCalendarDate(end);
						start = DateFormatUtil.getCalendarDateString(convertedStartDate, timeZone);
						end = DateFormatUtil.getCalendarDateString(convertedEndDate, timeZone);
					  }
				 }catch(Exception exp) {
					  LOGGER.log(Level.FINER, "Exception", exp);
				  }
			 }
			 // Dates that are missing or empty fall back to TimePack built for the chosen time
			 // zone.
			 if( start==null || end==null || start.isEmpty() || end.isEmpty() ){
				TimePack pack = new TimePack(timeZone);
				start = pack.getStartDate();
				end = pack.getEndDate();
			 }
		 toReturnSql = appendTimeCriteriaForRange( sql ,start,end,weekDayCriteria,startHour,endHour,nonworkHour,rbbname );
     }
       // A null result from the handler means the original SQL is returned.
       sql = toReturnSql == null? sql : toReturnSql;
       return sql;
  }

  protected boolean shouldAppendTimeCriteria(String oldTableName){
    // A null table gives false. Tables in sysTrendTable always give true, even though they end in
    // "Trend". Other tables give false when named Resources, when ending in "trend" in any case,
    // when starting with "live_report", or when listed in noTimeCriteriaTables.
    boolean toReturn = true;
    if(oldTableName == null)
    {
      toReturn = false;
    }
    else if(!sysTrendTable.contains(oldTableName))
    {
      String oldTable = oldTableName.toLowerCase();

      if( "Resources".equals(oldTableName) || oldTable.endsWith("trend") ||  oldTable.startsWith("live_report") || noTimeCriteriaTables.contains(oldTableName)){
        toReturn = false;
      }
    }
    return toReturn;
  }
  /**
	*Method used to append time criteria for the given sql statement ie,.. select sql ( normal )
	* @param sql		statement where time criteria should be appended
	* @param timeFrame	normal timeframe ( lastday, lastmonth, firewall timeframe, etc.,)
	* @return String 	time criteria appended sql
	*/
  public String appendTimeCriteria(String sql,String timeFrame,String rbbname){
    return dbHandler.appendTimeCriteria(sql, timeFrame, rbbname);
  }
  /**
   * Returns the text from the first "order by", matched without regard to case, to the end of the
   * string; it returns "" when there is none or when the input is null.
   */
  protected String getOrderByQuery(String partOfSQL){
  	if( partOfSQL != null ){ //No I18N
		String lowersqlpart = partOfSQL.toLowerCase();
		if( lowersqlpart.indexOf("order by") != -1 ) //No I18N
			return partOfSQL.substring( lowersqlpart.indexOf("order by") ); // No I18N
  	}
  	return "";
  }
        
  private String removeOrderByQuery(String partOfSQL){
      if( partOfSQL != null ){ //No I18N
          String lowersqlpart = partOfSQL.toLowerCase();
          // A query whose trimmed text ends with ")" keeps its order by. Otherwise everything from
          // the first "order by" on is cut. Null input gives "".
          if( (lowersqlpart.indexOf("order by") != -1) && !(partOfSQL.trim()).endsWith(")") ) //No I18N
              return partOfSQL.substring(0, lowersqlpart.indexOf("order by") ); // No I18N
          else
              return partOfSQL;
      }
  	return "";
  }
  
   /**
    * Maps the named frames to a range ending now and a table suffix: LastHour and LastDay use Hr,
    * LastWeek uses Dy, LastMonth uses Mo and LastQuarter uses Year. Any other frame sets both
    * dates to "-1" and is sent to generateSQLAcrossTables.
    */
   protected String processTimeCriteria(String sql,String timeFrame,String oldTableName){
     LOGGER.log(Level.FINER, "NEW 1. Table Name is =={0}", oldTableName);
     String startDate=null;
     String endDate=null;
     String tableExtension = null;
     Calendar calendar=null;
	 try{
        if("LastHour".equals(timeFrame)){
         calendar=new GregorianCalendar();
         endDate= DateFormatUtil.getCalendarDateString(calendar.getTime());
         calendar.add(Calendar.HOUR, (-1));
         startDate= DateFormatUtil.getCalendarDateString(calendar.getTime());
         tableExtension = "Hr";
        }else if("LastWeek".equals(timeFrame)){
         calendar=new GregorianCalendar();
         endDate= DateFormatUtil.getCalendarDateString(calendar.getTime());
         calendar.add(Calendar.WEEK_OF_MONTH, (-1));
         startDate= DateFormatUtil.getCalendarDateString(calendar.getTime());
         tableExtension = "Dy";
        }else if("LastMonth".equals(timeFrame)){
         calendar=new GregorianCalendar();
         endDate= DateFormatUtil.getCalendarDateString(calendar.getTime());
         calendar.add(Calendar.MONTH, (-1));
         startDate= DateFormatUtil.getCalendarDateString(calendar.getTime());
         tableExtension = "Mo";
        }else if("LastQuarter".equals(timeFrame)){
         calendar=new GregorianCalendar();
         endDate= DateFormatUtil.getCalendarDateString(calendar.getTime());
         calendar.add(Calendar.MONTH, (-3));
         startDate= DateFormatUtil.getCalendarDateString(calendar.getTime());
         tableExtension = "Year";
        }else if("LastDay".equals(timeFrame)){
         calendar = new GregorianCalendar(); 
         endDate= DateFormatUtil.getCalendarDateString(calendar.getTime());
         calendar.add(Calendar.DATE, (-1));
         startDate= DateFormatUtil.getCalendarDateString(calendar.getTime());
         tableExtension = "Hr";
        }
       else{
		startDate = "-1" ;
		endDate = "-1";
       }
        LOGGER.log(Level.FINER, "1. Mod Table Name is =={0}", oldTableName);

        // As in processSQL, these tables keep their own names. Weekday handling is disabled with
        // "false" and zero hours.
        if("ReportSummary".equals(oldTableName) || "MgmtRecords".equals(oldTableName) || "ConfigVersions".equals(oldTableName)){
        	return commonAppendTimeCriteria(oldTableName,oldTableName,sql,startDate,endDate,"false",0,0,"");
        }

        String tablePrefix = getTablePrefix(oldTableName);
        String newTableName = tablePrefix+tableExtension;
       if(startDate.equals("-1") && endDate.equals("-1")){
		return generateSQLAcrossTables(sql,oldTableName,newTableName, startDate, endDate);
	   }
 	  return commonAppendTimeCriteria(newTableName,oldTableName,sql,startDate,endDate,"false",0,0,"");
	  }catch(Exception ee){
		ee.printStackTrace();
		LOGGER.log(Level.FINER, " Exception while parsing TimeFrame SQL {0} sql {1}", new Object[]{timeFrame, sql});
	  }
	return sql;
  }
	
	public String prepareSQL(String sql, Map reportCtxt){
		return dbHandler.prepareSQL(sql, reportCtxt);
	}
    /**
     * Returns a quoted millisecond range such as " 'start' AND 'now' " for Today, Yesterday, Week
     * or Month. Any other input gives null. Every start point is a local midnight built from
     * today's date.
     */
    public static String getReplacementString(String tobeReplaced){

		 String replacedString = null;
		 Long timeNow = new Long(System.currentTimeMillis());
		 GregorianCalendar cal = new GregorianCalendar();
		 cal.set(Calendar.MILLISECOND, 0);
		 int year = cal.get(Calendar.YEAR);
		 int month = cal.get(Calendar.MONTH);
		 int day = cal.get(Calendar.DATE);
		 int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		 cal.set(year,month,day,0,0,0);
		 long midniteToday = cal.getTimeInMillis();
			if("Today".equals(tobeReplaced)){
				replacedString = " '"+midniteToday+"' AND '"+(timeNow)+"' ";
			}else if("Yesterday".equals(tobeReplaced)){
			 cal.set(year,month,day-1,0,0,0);
			 long midniteYesterday = cal.getTimeInMillis();
			 replacedString = " '"+midniteYesterday+"' AND '"+(midniteToday)+"' ";
			}else if("Week".equals(tobeReplaced)){					
			 // DAY_OF_WEEK 1 is Sunday, so weeks start on Sunday; a Wednesday (4) steps back 3
			 // days. The lenient calendar moves a day below 1 into the previous month.
			 if(dayOfWeek == 1){
				cal.set(year,month,day,0,0,0);
			 } else if(dayOfWeek == 2){
				cal.set(year,month,day-1,0,0,0);
			 } else if(dayOfWeek == 3){
				cal.set(year,month,day-2,0,0,0);
			 } else if(dayOfWeek == 4){
				cal.set(year,month,day-3,0,0,0);
			 } else if(dayOfWeek == 5){
				cal.set(year,month,day-4,0,0,0);
			 } else if(dayOfWeek == 6){
				cal.set(year,month,day-5,0,0,0);
			 } else {
				cal.set(year,month,day-6,0,0,0);
			 }
			long midniteWeekBegin = cal.getTimeInMillis();
			 replacedString = " '"+midniteWeekBegin+"' AND '"+(timeNow)+"' ";
			} else  if("Month".equals(tobeReplaced)){
			 // The month range starts at local midnight on the first day of the current month.
			 cal.set(year,month,1,0,0,0);
			 long midniteMonthBegin = cal.getTimeInMillis();
			 replacedString = " '"+midniteMonthBegin+"' AND '"+(timeNow)+"' ";
			}
		return replacedString;

  }

  /**
   * Only the "Hourly" frequency changes anything. It moves the query to the hourly table and
   * columns, then appends the criteria. Every other frequency returns sqlString unchanged, because
   * toReturnSQL stays null.
   */
  public String appendCriteria(String criteria,String sqlString,String frequency, String pattern){
    String toReturnSQL = null;
    if("Hourly".equalsIgnoreCase(frequency))
    {
      StringBuffer sb = new StringBuffer();
      String tempSql = sqlString.toLowerCase();
      int frmIndex = tempSql.indexOf("from");
      int firstIJIndex = tempSql.indexOf("inner join");
      if(firstIJIndex < 0){
        Matcher fromMatcher = fromSmallPattern.matcher(tempSql);
        // If there is no inner join, the table name ends where the from-pattern's token ends, or
        // at the end of the string.
        firstIJIndex = fromMatcher.find() ? fromMatcher.end(1) : tempSql.length();
      }
      // The offsets come from the lowercase copy and are applied to the original; lowercasing
      // ASCII SQL keeps the length the same.
      String tableName = sqlString.substring(frmIndex+4,firstIJIndex).trim();


      // A table "Fw_Dy" becomes "Fw_Hr", and the day and month time columns and IDs become their
      // hourly forms: TimeInDays becomes TimeInHours, TID_ID becomes TIH_ID, and DAY_ID becomes
      // HOUR_ID.
      if(!tableName.endsWith("Hr")){
      	String toRepWith = (getTablePrefix(tableName)+"Hr").trim();
        toReturnSQL = replaceStr(sqlString,tableName,toRepWith,frmIndex,firstIJIndex);
	toReturnSQL = replaceStr(toReturnSQL,"TimeInDays","TimeInHours",frmIndex,firstIJIndex);
	toReturnSQL = replaceStr(toReturnSQL,"TimeInMonths","TimeInHours",frmIndex,firstIJIndex);
	toReturnSQL = replaceStr(toReturnSQL,"TID_ID","TIH_ID",frmIndex,firstIJIndex);
	toReturnSQL = replaceStr(toReturnSQL,"TIM_ID","TIH_ID",frmIndex,firstIJIndex);
	toReturnSQL = replaceStr(toReturnSQL,"DAY_ID","HOUR_ID",frmIndex,firstIJIndex);
	toReturnSQL = replaceStr(toReturnSQL,"MONTH_ID","HOUR_ID",frmIndex,firstIJIndex);
	toReturnSQL = toReturnSQL == null ? sqlString :  toReturnSQL;

      }else{
	toReturnSQL = sqlString;
      }
      toReturnSQL = appendCriteria(criteria,toReturnSQL,pattern);
    }
    return toReturnSQL == null ? sqlString :  toReturnSQL;
  }
  /**
   * Replaces every occurrence found at an index above 0. The two offsets only decide whether a
   * space is written before the replacement.
   */
  private String replaceStr(String sql,String toReplace,String with,int frmIndex,int firstIJIndex){
    StringBuffer sb = new StringBuffer();
    int tDysIndex= sql.indexOf(toReplace);
    int lastIndex = 0;
    while(tDysIndex > 0){
      sb.append(sql.substring(lastIndex,tDysIndex));
      if( (frmIndex > tDysIndex) &&   (tDysIndex > firstIJIndex)){
      	sb.append(" ");
      }
      sb.append(with);
      lastIndex = tDysIndex+toReplace.length();
      tDysIndex = sql.indexOf(toReplace,tDysIndex+1);
    }
    sb.append(sql.substring(lastIndex,sql.length()));
    return sb.toString();
  }

  public String appendCriteria(String criteria,String sqlString, String pattern) {
	return dbHandler.appendCriteria(criteria, sqlString, pattern);
  }

  /**
  	This method is used to check whether there is any additional join columns present in the query.
  **/
  public boolean checkForJoinColumns(String sql){
  	boolean toReturn = false;
        String[] tableNames = {"timeinhours","timeindays","timeinmonths"};
        sql = sql.toLowerCase();
        int frmIndex = sql.indexOf("from");
        int whereIndex = sql.indexOf("where");
        whereIndex = whereIndex < 0 ? sql.length() : whereIndex;
        for(int i=0;i<3;i++){
        	int index = sql.indexOf(tableNames[i],frmIndex);
        	if(index > frmIndex && index < whereIndex){
                toReturn = true;
                break;
            }
        }
        return toReturn;
  }
  public String buildCriteria(String sb,String tableName,String columnName,String comparator,String value){
    // Checks that the table name is followed by a space, any character (the dot is not escaped),
    // or a comma. If it is not found, the method returns null.
    String findPattern = "("+tableName+" )|("+tableName+".)|("+tableName+",)";

    Pattern p = Pattern.compile(findPattern);
    Matcher m = p.matcher(sb);
    if(m.find()){
      StringBuffer criteria = new StringBuffer();
      criteria.append(" ");
      criteria.append(tableName);
      criteria.append(".");
      criteria.append(columnName);
      // For "bw" the value goes in as written, for example "1 AND 5". Any other comparator
      // produces an equality against a quoted value, so ("Hosts","HOST_NAME","eq","x'y") gives "
      // Hosts.HOST_NAME = 'x''y' ".
      if(comparator.equalsIgnoreCase("bw")){
        criteria.append(" BETWEEN ");
        criteria.append(value);
      }else{
      	criteria.append(" = ");
      	criteria.append("'");
      	criteria.append(escapeLiteral(value));
      	criteria.append("'");
      }
      criteria.append(" ");

    	return criteria.toString();

    }
    return null;
  }

  /**
   * Doubles single quotes for every database. Backslashes are also doubled, but only when the
   * database is neither MSSQL nor Postgres. Null stays null.
   */
  private static String escapeLiteral(String value){
    if(value == null){
      return null;
    }
    String escaped = value.replace("'", "''");
    if(!isMSSQL && !isPostgres){
      escaped = escaped.replace("\\", "\\\\");
    }
    return escaped;
  }
  /**
   * Codes 1 to 4 select the cases in getSysCriteria; every other frame gives -1.
   */
  public int getType(String timeFrame){
   int type = -1;

   if("LastHour".equals(timeFrame))
     type = 1;
   else if("LastDay".equals(timeFrame))
     type = 2;
   else if("LastWeek".equals(timeFrame))
     type = 3;
   else if("LastMonth".equals(timeFrame))
     type = 4;
   else
     type = -1;
   return type;
  }
  /**
   * Builds "from AND to" in epoch milliseconds. Code 1 covers now to one day ahead, code 2 the
   * past day, code 3 the past 7 days, and code 4 the past 30 days (2592000000 ms). Unknown codes
   * log and return "".
   */
  public String getSysCriteria(int type){
   StringBuffer sysCriteria = new StringBuffer();
   switch(type){
   case 1: {sysCriteria.append(getDate(0));
	      sysCriteria.append(" AND ");
	      sysCriteria.append(getDate(1));
	      break;}
   case 2: {sysCriteria.append(getDate(-1));
	      sysCriteria.append(" AND ");
	      sysCriteria.append(getDate(0));
	      break;}
   case 3: {sysCriteria.append(getDate(-7));
	      sysCriteria.append(" AND ");
	      sysCriteria.append(getDate(0));
	      break;}
   case 4: {sysCriteria.append(getDate(0) - 86400000L*30);
	      sysCriteria.append(" AND ");
	      sysCriteria.append(getDate(0));
	      break;}
   default: LOGGER.log(Level.FINER ," Inside All Block, Hence returing Null ");

   }
   return sysCriteria.toString();
 }

	/**
	 * Tables that shouldAppendTimeCriteria never gives time criteria.
	 */
	private static List noTimeCriteriaTables = Arrays.asList(new String[]{"HostSeverityCount", "Hosts", "NotificationType","UnParsedRecords"});
	/**
	 * Trend tables that still get time criteria, despite the "trend" suffix rule in
	 * shouldAppendTimeCriteria.
	 */
	protected static List sysTrendTable = Arrays.asList(new String[]{ "EventLog_Hr_Trend", "SysLog_Hr_Trend", "Log_Hr_Trend", "Comp_EventLog_Hr_Trend", "ImportantEvents", "Comp_SysLog_Hr_Trend", "Comp_Hr_Trend", "AlertAudit_Hr_Trend", "EventLog_Dy_Trend" , "SysLog_Dy_Trend", "AlertAudit_Dy_Trend", "Oracle_Hr_Trend", "OracleImpEvents", "PrinterLogs_Hr_Trend", "FIM_Hr_Trend", "Mssql_Audit_Hr_Trend", "MssqlImpEvents", "LAAlertAudit","NBA_FE", "TerminalServiceLogs_Hr_Trend"});
	protected MetaTableCache cache = MetaTableCache.getInstance();
	protected boolean containsSplit = false;
	/**
	 * Written by appendTimeCriteria(String, Map) on every call.
	 */
	protected String rbbname = "";
	/**
	 * Returns the matched keyword text (group 1) rather than a position. "union all" is preferred
	 * over a plain " union ", which needs a leading space. The result is null for null input or
	 * when there is no match.
	 */
	public static String containsUnion(String sql) {
		if( sql == null ) return null;
		String toReturn = null;
		Matcher matcher = unionAllPattern.matcher( sql );
		if( matcher.find() ){
			toReturn = matcher.group( 1 );
		}else{
			matcher = unionPattern.matcher( sql );
			if( matcher.find() ){
				toReturn = matcher.group( 1 );
			}
		}
		return toReturn;
	}
	/**
	 * Lazily filled by spansAcrossTables. The null initializer runs before the constructor body,
	 * whatever its position in the source.
	 */
	Vector tableNames = null;
	private static Pattern unionAllPattern = Pattern.compile("(?i)(union(\\s)+all(\\s)*)(\\W)");
	private static Pattern unionPattern = Pattern.compile("(?i)( union(\\s)*)(\\W)");
	/**
	 * Splits on the whole delimiter string. With delimiterAsGroup, each delimiter is added as its
	 * own token. "a,,b" on "," gives ["a","","b"], a trailing delimiter adds no empty token, and
	 * empty input gives an empty vector.
	 */
	public Vector tokenize(String input, String delimiters, boolean delimiterAsGroup){
		Vector v = new Vector();
		int start = 0;
		int end = input.length();
		while( start < end ){
			int delimIdx = input.indexOf( delimiters, start );
			if( delimIdx < 0 ){
				String tok = input.substring( start );
				v.addElement( tok );
				start = end;
			} else{
				String tok = input.substring( start, delimIdx);
				v.addElement( tok );
				start = delimIdx+delimiters.length();
				if( delimiterAsGroup )
					v.addElement( delimiters );
			}
		}
            return v;
	}
	/**
	 * Runs the query through QueryUtil.executeQuery under the rbb name. Any exception is printed
	 * and null is returned. The statement is not closed here, so the caller's connection close has
	 * to release it.
	 */
	public static ResultSet getResultSet(String rbbname,String query,Connection con) throws Exception {
		
        ResultSet rs = null;
        try {
            Statement stmt = con.createStatement();
            rs = QueryUtil.executeQuery( rbbname, stmt, query );

        } catch(Exception e) {
            e.printStackTrace();
        }
        return rs;
    }
	public static void updateParams(DataObject dobj,Map reportCtxt,boolean fallBack) throws Exception{
		// fallBack reads parameter queries from the block's own params table; otherwise it reads
		// them from the report mapping.
		Iterator paramIterator = fallBack ? dobj.get("ReportBuildingBlockParams","PARAMSQL") : dobj.get("ReportConfigToRBBPMapping","PARAMSQL");
		while( paramIterator.hasNext() ){
			ResultSet rs = null;
			Connection con = null;
			String paramQuery = (String)paramIterator.next();
                        // For app-report rbbs whose query uses ${sumfields}, the SUM list is
                        // merged into the context first. When that list is empty, the parameter
                        // query is skipped entirely.
                        if(isELAAppReportRbb((String)reportCtxt.get("Rbb_Name")) && paramQuery.indexOf("${sumfields}")>0){
                        reportCtxt.putAll(getSumFieldsForQuery((String)reportCtxt.get("rId")));
                        String sumFields = (String)reportCtxt.get("sumfields");
                            if(sumFields.length() <=0){
                                continue;
                            }
                        }
			try{
				RelationalAPI relAPI = RelationalAPI.getInstance();
				con = relAPI.getConnection();
				// The parameter query goes through the same preparation and time criteria as a
				// report query before it runs.
				String preparedSQL = getInstance().prepareSQL(paramQuery, reportCtxt);
				preparedSQL = getInstance().appendTimeCriteria( preparedSQL, reportCtxt);
				rs = getResultSet( (String)dobj.getFirstValue("ReportBuildingBlock","RBBNAME"), preparedSQL, con );
				ResultSetMetaData rsMetaData =  rs.getMetaData();
				int columnCount = rsMetaData.getColumnCount();
				boolean firstTime = true;
			     // Boolean(String) is true only for "true", ignoring case, so a missing flag means
			     // values add to the existing ones.
			     boolean isExport = new Boolean((String)reportCtxt.get("flushPreviousValues"));
			    while( rs.next() ){
					for( int i=1 ; i<= columnCount ; i++ ){
						String key = rsMetaData.getColumnName(i);
						Object value = rs.getObject(i);
						// A null column value is stored as 1.
						if(value == null){
							value = new Long(1l);
						}
			           if(firstTime && isExport){
			               reportCtxt.remove(key);
			           }
					   String val = 	(String)reportCtxt.get(key);
					   // Values of one column are joined with "','" across rows, so rows A and B
					   // give "A','B", which can sit inside quotes as an IN list. Each value is
					   // stored under both the column name and its uppercase form.
					   if( val!=null ){
							StringBuffer sb = new StringBuffer( val );
							sb.append( "','" );
							sb.append( value );
							reportCtxt.put(key, sb.toString());
							reportCtxt.put(key.toUpperCase(), sb.toString());
					   }else{
							reportCtxt.put(key, value.toString());
							reportCtxt.put(key.toUpperCase(), value.toString());
					   }
					}
					firstTime	=	false;
				 }
			}catch (Exception e) {
				e.printStackTrace();
			}finally {
				if( rs!=null ){
					try{
						rs.close();
					}catch(SQLException e ){
						e.printStackTrace();
					}
				}
				if( con!=null ){
					try{
						con.close();
					}catch(SQLException e ){
						e.printStackTrace();
					}
				}
			}

		}
	}
	
	/**
	 * Builds "SUM(FIELDi) as sum_name" entries for AVERAGE and PERCENT fields, in FIELDID order.
	 * updateParams runs them so that getFieldsForQuery can later divide by the totals.
	 */
	private static HashMap getSumFieldsForQuery(String rId) {
        HashMap fields = new HashMap();
	   StringBuffer sumfields = new StringBuffer();
        LOGGER.log(Level.FINE, "Getting fields for Report Based Query for reportid : " + rId);
        try {
            Table table = new Table("ReportToFieldMapping");
            Table table2 = new Table("FormatToReportMapping");
            Table table3 = new Table("FormatDetails");
            SelectQueryImpl query = new SelectQueryImpl(table2);
            query.addSelectColumn(new Column("FormatToReportMapping", "*"));
             query.addSelectColumn(new Column("FormatDetails", "*"));
            Join join1 = new Join(table2, table3, new String[]{"FORMATID"}, new String[]{"FORMATID"}, 2);
            query.addJoin(join1);
            Criteria criteria = new Criteria(new Column("FormatToReportMapping", "REPORTID"), Long.valueOf(rId), 0);
            query.setCriteria(criteria);
            DataObject dataObject = DataAccess.get(query);
            String shortTable = (String) dataObject.getFirstValue("FormatDetails", "REPORTTABLENAME");
            String longTable  = (String) dataObject.getFirstValue("FormatDetails", "LONGREPORTTABLENAME");
            query = new SelectQueryImpl(table);
            query.addSelectColumn(new Column("ReportToFieldMapping", "*"));
            query.setCriteria(new Criteria(new Column("ReportToFieldMapping", "REPORTID"), Long.valueOf(rId), 0));
            query.addSortColumn(new SortColumn("ReportToFieldMapping", "FIELDID", true));
	     dataObject = DataAccess.get(query);
		int i =0;
		int size = dataObject.size("ReportToFieldMapping");
		if(size>0)
		{
	            Iterator iterator = dataObject.getRows("ReportToFieldMapping");
	      
	            while(iterator.hasNext())
			{
		        Row row = (Row) iterator.next();
			  	String field = (String) row.get("FIELDNAME");
			  	String type = (String) row.get("TYPE");
			  	// i counts every field, so for [host SIMPLE, bytes AVERAGE] the entry is
			  	// "SUM(FIELD1) as sum_bytes". The characters -, +, / and * in names become
			  	// underscores.
			  	if (type.equals("AVERAGE")||type.equals("PERCENT") ) 
				{
				  	sumfields.append(sumQuery1+i+sumQuery2);
				  	sumfields.append(" as "+ "sum_" + field.replaceAll("-|\\+|\\/|\\*", "_") + ",");
			  	}
		  	i++;
		  	}
			if(sumfields.length()>0){
        		    sumfields.deleteCharAt(sumfields.length()-1);
		    }
        	}
	           fields.put("sumfields",sumfields.toString());
            // Reports with more than six fields read the long report table name.
            fields.put("tableName", size>6 ? longTable : shortTable);
      
        }
	  catch (Exception e) 
	  {
            LOGGER.log(Level.INFO, "Caught exception " + e.toString());e.printStackTrace();
        }
        return fields;
    }
	
	
	/**
	 * Same as the three-argument form, without the linking tables.
	 */
	public static DataObject getDO(String rbbname,Long reportId)throws Exception{
		return getDO(rbbname, reportId,false);
	}
	
	
	public static DataObject getDO(String rbbname,Long reportId,boolean linkingIDNeeded )throws Exception{
        LOGGER.log(Level.FINE,"Inside getDO for RBBNAME {0} & reportId {1}", new Object[]{rbbname, reportId});
        List criteria = new ArrayList();
        // With a report ID the criteria row targets the report mapping table; otherwise it targets
        // ReportBuildingBlock.
        Row row = reportId != null ? new Row("ReportConfigToRBBMapping") : new Row("ReportBuildingBlock");
        if(reportId != null)
            row.set("REPORTID",reportId);
        row.set("RBBNAME",rbbname);
        criteria.add(row);
        return getDOFromCriteria(reportId, linkingIDNeeded, QueryConstructor.formCriteria(criteria));
	}

    /*
     * Get DataObject for a RBB when ORDERID is given
     */
    public static DataObject getDOFromRBBOrderId(Long rbbOrderId, Long reportId)throws Exception {
        LOGGER.log(Level.FINE,"Inside getDO for RBBORDERID {0} & reportId {1}", new Object[]{rbbOrderId, reportId});
        // Always asks for the linking tables; the report mapping criterion is added only when a
        // report ID is given.
        Criteria criteria = new Criteria(new Column("ReportBuildingBlock",  "ORDERID"), rbbOrderId, 0);
        if(reportId != null){
            criteria =  criteria.and(new Criteria(new Column("ReportConfigToRBBMapping",  "REPORTID"), reportId, 0));
        }
        return getDOFromCriteria(reportId, true, criteria);
    }

    private static DataObject getDOFromCriteria(Long reportId, boolean linkingIDNeeded, Criteria criteria) throws Exception {
        List tableNames = new ArrayList();
        // One flag for each table name below, in the same order (six with a report ID, five
        // without), passed to QueryConstructor.get with them.
        boolean[] boolArray = reportId != null ? new boolean[]{false,false,true,true,true,true}: new boolean[]{false,true,true,true,true};
        if(reportId != null){
            tableNames.add("ReportBuildingBlock");
            tableNames.add("ReportConfigToRBBMapping");
            tableNames.add("ReportConfigToRBBPMapping");
            tableNames.add("ReportBuildingBlockColumn");
            tableNames.add("RBBColumnOptions");
            tableNames.add("RBBGraphOptions");
        }else{
            tableNames.add("ReportBuildingBlock");
            tableNames.add("ReportBuildingBlockParams");
            tableNames.add("ReportBuildingBlockColumn");
            tableNames.add("RBBColumnOptions");
            tableNames.add("RBBGraphOptions");
        }
        SelectQuery sq = QueryConstructor.get(tableNames,boolArray,criteria);
        // Joins RBBGraphOptions to aliased copies of the group and block tables through the
        // LINKINGRBBGNAME and LINKINGRBBNAME columns.
        if(linkingIDNeeded){
            sq.addSelectColumn(new Column("LINKINGRBBGTable","*"));
            sq.addSelectColumn(new Column("LINKINGRBBTable","*"));
            sq.addJoin(new Join(new Table("RBBGraphOptions"),new Table("ReportBuildingBlockGroup","LINKINGRBBGTable"),new String[]{"LINKINGRBBGNAME"},new String[]{"RBBGNAME"},1));
            sq.addJoin(new Join(new Table("RBBGraphOptions"),new Table("ReportBuildingBlock","LINKINGRBBTable"),new String[]{"LINKINGRBBNAME"},new String[]{"RBBNAME"},1));
        }
        // Rows are sorted by column option order, then by block order.
        SortColumn sort = new SortColumn("RBBColumnOptions",  "ORDERID", true );
        sq.addSortColumn(sort);
        sort = new SortColumn("ReportBuildingBlock",  "ORDERID", true );
        sq.addSortColumn(sort);
        if(reportId != null){
            // Parameter mapping rows must belong to this report or have a null RBBNAME.
            Criteria crt = new Criteria( new Column("ReportConfigToRBBPMapping", "REPORTID"), reportId, 0);
            crt = crt.or( new Criteria( new Column("ReportConfigToRBBPMapping", "RBBNAME"), null, 0));
            Criteria master = sq.getCriteria().and( crt );
            sq.setCriteria( master );
        }
          LOGGER.log(Level.FINE,"SelectQuery formed is {0} ", new Object[]{sq});
          return DataAccess.get(sq);
    }
    
    /**
     * Treats the report as scheduled.
     */
    public HashMap getCriteriaMap( Long reportId,Map subReportParams){
	return getCriteriaMap(reportId,subReportParams,true);
    }
	public HashMap getCriteriaMap( Long reportId,Map subReportParams, boolean isScheduledReport){
		DataObject dObj = null;
		try{
			// If the lookup fails, dObj is null. The next method then catches the resulting
			// exception and returns empty strings for all three entries.
			dObj = getCriteria( reportId );
		}catch(Exception e){
			e.printStackTrace();
		}
		return  getCriteriaMap ( dObj ,subReportParams, isScheduledReport );
	}


	/**
	 * Builds three display strings from a report's filters and groups: resourceName from resource
	 * expressions, criteria from the other expressions grouped per table, and reportList from the
	 * group titles. Each one keeps its bundle default when nothing is collected.
	 */
	public HashMap getCriteriaMap(DataObject criterias,Map subReportParams, boolean isScheduledReport){
	    String resName = "";
		String criteria = "";
		String reportList= "";
		String internatCrit = null;
		StringBuffer mailBuffer = new StringBuffer();
		StringBuffer resBuffer = new StringBuffer();
		StringBuffer reportBuffer = new StringBuffer();
		HashMap resultMap = new HashMap();
		try{
			Iterator itr = criterias.getRows("LAExpression");
			HashMap exprMap = new HashMap();
			ResourceBundle bundle = null;
			if(subReportParams.get("resourceBundle")!=null)
                bundle = (ResourceBundle)subReportParams.get("resourceBundle");
            else if(bundle == null){
               bundle = ProductBundle.getInstance().getBundle();
            }
			criteria = bundle.getString("LaUtil.PDF.No.Criteria") ;
			resName = bundle.getString("LaUtil.PDF.All.Devices") ;
			reportList = bundle.getString("LaUtil.PDF.No.Reports");
			String reporttype = (String)subReportParams.get("reportFormat");
            // Both branches store the same keys. If a key is missing, the keys stored before it
            // stay, and five labels get fixed fallbacks.
            if("CSV".equalsIgnoreCase(reporttype)){
				try{
					resultMap.put("pdfHome_ReportName",bundle.getString("pdfHome_ReportName"));
					resultMap.put("pdfHome_Devices",bundle.getString("pdfHome_Devices"));
					resultMap.put("pdfHome_GenTime",bundle.getString("pdfHome_GenTime"));
					resultMap.put("pdfHome_FromTime",bundle.getString("pdfHome_FromTime"));
					resultMap.put("pdfHome_ToTime",bundle.getString("pdfHome_ToTime"));
					resultMap.put("pdfHome_ReportList",bundle.getString("pdfHome_ReportList"));
					resultMap.put("pdfHome_Criteria",bundle.getString("pdfHome_Criteria"));
					resultMap.put("pdf_NoData",bundle.getString("pdf_NoData"));
					resultMap.put("pdf_To",bundle.getString("pdf_To"));
					resultMap.put("pdf_Of",bundle.getString("pdf_Of"));
					resultMap.put("pdfHome_GroupName",bundle.getString("pdfHome_GroupName"));
					resultMap.put("pdf_Applicable",bundle.getString("pdf_Applicable"));
					resultMap.put("pdf_LogType",bundle.getString("pdf_LogType"));
					resultMap.put("pdf_Compliance",bundle.getString("pdf_Compliance"));
					resultMap.put("pdf_RFM",bundle.getString("pdf_RFM"));
				}catch(Exception e){
						resultMap.put("pdfHome_GroupName","Group Name");
						resultMap.put("pdf_Applicable","Applicable Host(s)");
						resultMap.put("pdf_LogType","Log Type");
						resultMap.put("pdf_Compliance","AdventNet CalvoDex EventLog Analyzer helps to cope up with the HIPAA (Security Standards for monitoring and auditing system activity), Sarbanes-Oxley (Section 404's IT process controls), GLBA (Title V of Gramm-Leach-Bliley Act), and PCI-DSS (Requirement 10 of Payment Card Industry Data Security Standard) Compliance requirements.");
						resultMap.put("pdf_RFM","Report For Machine(s)");
				}
		    }else {
				try{
					resultMap.put("pdfHome_ReportName",bundle.getString("pdfHome_ReportName"));
					resultMap.put("pdfHome_Devices",bundle.getString("pdfHome_Devices"));
					resultMap.put("pdfHome_GenTime",bundle.getString("pdfHome_GenTime"));
					resultMap.put("pdfHome_FromTime",bundle.getString("pdfHome_FromTime"));
					resultMap.put("pdfHome_ToTime",bundle.getString("pdfHome_ToTime"));
					resultMap.put("pdfHome_ReportList",bundle.getString("pdfHome_ReportList"));
					resultMap.put("pdfHome_Criteria",bundle.getString("pdfHome_Criteria"));
					resultMap.put("pdf_NoData",bundle.getString("pdf_NoData"));
					resultMap.put("pdf_To",bundle.getString("pdf_To"));
					resultMap.put("pdf_Of",bundle.getString("pdf_Of"));
					resultMap.put("pdfHome_GroupName",bundle.getString("pdfHome_GroupName"));
					resultMap.put("pdf_Applicable",bundle.getString("pdf_Applicable"));
					resultMap.put("pdf_LogType",bundle.getString("pdf_LogType"));
					resultMap.put("pdf_Compliance",bundle.getString("pdf_Compliance"));
					resultMap.put("pdf_RFM",bundle.getString("pdf_RFM"));
				}catch(Exception e){
						resultMap.put("pdfHome_GroupName","Group Name");
						resultMap.put("pdf_Applicable","Applicable Host(s)");
						resultMap.put("pdf_LogType","Log Type");
						resultMap.put("pdf_Compliance","AdventNet CalvoDex EventLog Analyzer helps to cope up with the HIPAA (Security Standards for monitoring and auditing system activity), Sarbanes-Oxley (Section 404's IT process controls), GLBA (Title V of Gramm-Leach-Bliley Act), and PCI-DSS (Requirement 10 of Payment Card Industry Data Security Standard) Compliance requirements.");
						resultMap.put("pdf_RFM","Report For Machine(s)");
				}
		    }

			// Groups the filter expressions by table, so that each table's expressions are ORed
			// together below.
			while( itr.hasNext() ){
			    Row row = (Row)itr.next();
			    String tableName = (String)row.get("TABLE_NAME");
			    String value = (String)row.get("VALUE");
			    String comparator = (String)row.get("COMPARATOR");
			    String columnName = (String)row.get("COLUMN_NAME");

			    ExpressionUtil util = new ExpressionUtil(tableName,columnName,comparator,value);
			    ArrayList list = (ArrayList)exprMap.get(tableName);
			    if(list== null){
			      list = new ArrayList();
			      exprMap.put(tableName,list);
			    }
			    list.add(util);
		}
		Iterator iter = exprMap.entrySet().iterator();
		while(iter.hasNext()){
		  Map.Entry entry = (Map.Entry)iter.next();
			String table = (String)entry.getKey();
			ArrayList list = (ArrayList)entry.getValue();
			for(int i = 0;i < list.size();i++){
		        		ExpressionUtil util = (ExpressionUtil)list.get(i);
				    boolean resUtil = util.isResourceUtil();
				    String columnName = util.getColumnName();
				    columnName = columnName != null ? columnName : util.getTableName();
				    // Resource expressions contribute only their values, joined by commas.
				    if(resUtil){
				    	    resBuffer.append(util.getValue());
				    	    if(i != list.size() -1){
			        		    resBuffer.append(",");
			        	    }
			        }else{
			        	    if(i == 0){
			        	        mailBuffer.append(isScheduledReport ? "\n \t (":" \t (");
			        		}
								try{
									// The label comes from the bundle key "PDF.Criteria." plus
									// column and comparator. Without that key, the raw column and
									// comparator are written.
									String criteriatoTrim = "PDF.Criteria."+columnName+util.getComparator();
									criteriatoTrim = criteriatoTrim.trim();
									internatCrit = bundle.getString(criteriatoTrim);
									mailBuffer.append(internatCrit + " ");
								}catch(Exception e){
									mailBuffer.append(columnName);
									mailBuffer.append(util.getComparator());
								}
			        		    mailBuffer.append(util.getValue());
			        		  // Each table becomes "( a OR b ) AND", for example "( host = x OR
			        		  // host = y ) AND ".
			        		  if(i != list.size() -1){
		        			      mailBuffer.append(" OR ");
		        		}else{
		        	          mailBuffer.append(" ) AND ");
		        		}
	    	    	}
	    	}
		 }
		if(mailBuffer.length() > 0 ){
		// Removes the last four characters, "AND ", from the final " ) AND ".
		mailBuffer.delete(mailBuffer.length()-4,mailBuffer.length());
		}

		// With qRBBGID, only the listed group IDs are read. A present but null value reads every
		// group.
		if(subReportParams.containsKey("qRBBGID")){
		  String quickID = (String)subReportParams.get("qRBBGID");
		  if(quickID != null){
		      try{
		          String[] ids = quickID.split(",");
		          int size = ids != null ? ids.length: 0;
		          Criteria crt = null;
		          for(int i =0;i <size;i++){
		          Criteria tempCrt = new Criteria(new Column("ReportBuildingBlockGroup","RBBGID"),new Long(ids[i]),0);
		          if(crt == null){
		              crt = tempCrt;
		          }else{
		              crt = crt.or(tempCrt);
		          }
		        }
			List tableName = new ArrayList();
			tableName.add("ReportBuildingBlockGroup");
			iter =criterias.getRows("ReportBuildingBlockGroup",crt);
		      }catch(Exception e){
		          e.printStackTrace();
		      }
		  }else{
		        iter = criterias.getRows("ReportBuildingBlockGroup");
		  }
		}else{
			iter = criterias.getRows("ReportBuildingBlockGroup");
		 }

		// Non-scheduled output is one comma-separated line. Scheduled output puts each title on a
		// new tab-indented line, and the tabs are removed at the end.
		if(!isScheduledReport)
            reportBuffer.append("\t ");
		boolean firstRowProcessed = false;
			while( iter.hasNext() ){
			Row row = (Row)iter.next();
            if(!isScheduledReport){
				if(firstRowProcessed){
					reportBuffer.append(", ");
				}else{
					firstRowProcessed = true;
				}
            }else{
				reportBuffer.append("\n\t");
            }
			try{
				// The title comes from the bundle key RBBGNAME plus ".RBBGTitle". If the key is
				// missing, the TITLE column is used with ${name} placeholders filled in.
				String i18nKey = row.get("RBBGNAME").toString() + ".RBBGTitle";
				reportBuffer.append( bundle.getString(i18nKey) );
			}catch( MissingResourceException ee ){
				String title = "none";
				try{
					title = row.get("TITLE").toString();
				}catch(Exception eee){
                    LOGGER.log(Level.WARNING, "Ignore:: Exception while getting TITLE value from Row Obj {0} with exception {1}", new Object[]{row, eee.getMessage()});
				}
				 // This title is left out, together with the ", " added just before it.
				 if (title.equals("Rules With Zero Hit Count")) {
					        int len = reportBuffer.length();
					        if (len >= 2)
					            reportBuffer.delete(len - 2, len);
					        continue;
					   }
                        reportBuffer.append(replaceString(title,subReportParams));
			}
		}
	  }catch(Exception dExp){
	  	dExp.printStackTrace();
	  }
		if(mailBuffer.length() > 0 ){
			criteria = mailBuffer.toString();
		}

		if(resBuffer.length() > 0 ){
		
			resName = resBuffer.toString();
		}
		if(reportBuffer.length() > 0 ){
			reportList = reportBuffer.toString();
			reportList = reportList.replaceAll("\t","");
		}
		resultMap.put("resourceName",resName);
		resultMap.put("criteria",criteria);
		resultMap.put("reportList",reportList);
		return resultMap;
	}

	private DataObject getCriteria(Long reportId)throws Exception{
		// Loads the report with its groups, filters and expressions, under a criterion comparing
		// REPORTTYPE to SYSTEM with comparator code 1.
		Row row = new Row("ReportConfig");
		row.set("REPORTID",reportId);
		List tableNames = new ArrayList();
		tableNames.add("ReportConfig");
		tableNames.add("ReportConfigToRBBGMapping");
		tableNames.add("ReportBuildingBlockGroup");
		tableNames.add("ReportConfigToFilters");
		tableNames.add("Filters");
		tableNames.add("FilterToLAExpression");
		tableNames.add("LAExpression");

		boolean[] boolArray = {false,false,false,true,true,true,true};
		Criteria crt1 = new Criteria( new Column("ReportBuildingBlockGroup", "REPORTTYPE"), "SYSTEM", 1);
		Criteria crt2 = QueryConstructor.formCriteria(row);
		Criteria finalCrit = crt1.and( crt2 );
		SelectQuery sql = QueryConstructor.get(tableNames, boolArray,finalCrit);
		DataObject doo = DataAccess.get(sql);
		return doo;
	}

	/**
	 * Fills ${name} placeholders from the map; a missing key is replaced by its own name.
	 */
	private String replaceString(String title, Map subReportParams){
		String findPattern = "\\$\\{(\\w+)\\}";
		Pattern p = Pattern.compile(findPattern);
        StringBuffer sb = new StringBuffer();
        Matcher m = p.matcher(title);
        while(m.find()){
            String toBeReplaced = m.group(1);
            Object replacement = subReportParams.get(toBeReplaced);
            if(replacement == null)
                replacement = toBeReplaced;
            String result = replacement.toString();
			// The value's backslashes are quadrupled, and appendReplacement then halves them, so
			// one backslash in a value appears as two in the title.
			result = result.replaceAll("\\\\","\\\\\\\\\\\\\\\\");
            m.appendReplacement(sb,result);
        }
		m.appendTail(sb);
        title =sb.toString();
		return title;
	}

	/**
	 * Keeps each comma token that contains "events" after its first character, cut just after that
	 * word. "Windows events - Top, Unix events x" gives "Windows events, Unix events". With no
	 * such token the input is returned.
	 */
	public static String getReportList(String reportList){
	  StringTokenizer stk = new StringTokenizer(reportList,",");
	  StringBuffer finalCriteria = new StringBuffer();
	  boolean firstLoop = true;
	  while(stk.hasMoreTokens()){
	    String token = stk.nextToken();
	    if(token== null)
	    	continue;
	    token = token.trim();
	    if(token.indexOf("events") > 0){
	        if( !(firstLoop) && token.length()> 0 ){
    	       	 finalCriteria.append(", ");
	        }
	        int end = token.indexOf("events");
	  	token = token.substring(0,end+6);
	   	finalCriteria.append(token);
	    	firstLoop = false;
	    }
	  }
	  return (finalCriteria.length() > 0) ? finalCriteria.toString() : reportList;
	}
	/**
	 * Picks the bundle list for the OS or report type. Scheduled output turns every comma into a
	 * newline and tab; otherwise only the first comma becomes a space. A comma-separated osType
	 * uses the Windows and Unix lists together.
	 */
	public String getEventLogReportList(String osType,String reportList,boolean isScheduled,ResourceBundle resbundle){
        ResourceBundle rb = null;
        if(resbundle==null){
        	 rb = ProductBundle.getInstance().getBundle();
        }else{
        	 rb = resbundle;
        }
	  
	  String winReport = rb.getString("pdf_winReport");
	  String unixReport = rb.getString("pdf_unixReport");
	  String compReport = rb.getString("pdf_compReport");
	  String eventReport = rb.getString("pdf_eventReport");
	  String trendReport = rb.getString("pdf_trendReport");
	  String hostReport = rb.getString("pdf_hostReport");
	  String compNow = rb.getString("pdf_compNow");//For category report of all the os
	  String finalCriteria = null;
	  // The scheduled separators are turned back into ", " before getReportList splits on commas.
	  reportList = reportList.replaceAll("\n\t",", ");
	  if("comp".equalsIgnoreCase(osType)){
	    finalCriteria =   isScheduled?compReport.replaceAll(",","\n\t"):compReport.replaceFirst(",", " ");
	  } else if("Event".equalsIgnoreCase(osType)){
		finalCriteria = isScheduled?eventReport.replaceAll(",","\n\t"):eventReport.replaceFirst(",", " ");
	  } else if("Trend".equalsIgnoreCase(osType)){
		finalCriteria = isScheduled?trendReport.replaceAll(",","\n\t"):trendReport.replaceFirst(",", " ");
	  } else if("Host".equalsIgnoreCase(osType)){
		finalCriteria = isScheduled?hostReport.replaceAll(",","\n\t"):hostReport.replaceFirst(",", " ");
	  } else if("windows".equalsIgnoreCase(osType)){
	    finalCriteria = isScheduled?winReport.replaceAll(",","\n\t"):winReport.replaceFirst(",", " ");
	  } else if("unix".equalsIgnoreCase(osType)){
		finalCriteria =  isScheduled?unixReport.replaceAll(",","\n\t"):unixReport.replaceFirst(",", " ");
	  } else if(osType.indexOf(",")>0){
	    finalCriteria = isScheduled?winReport.replaceAll(",","\n\t") + unixReport.replaceAll(",","\n\t"):winReport.replaceFirst(",", " ")+unixReport.replaceFirst(",", " ");
	  } else{
	    finalCriteria = getReportList(reportList);
	    finalCriteria = isScheduled?", "+finalCriteria: finalCriteria;
	  }
	  return finalCriteria;
	}
	
  	/**
  	 * Builds an HTML summary of the report's first task, ordered by TASKNAME. It returns null for
  	 * an empty, null or "null" ID, or when no task row exists.
  	 */
  	public String getScheduleString(String reportId, Locale locale) {
		if("".equals(reportId) || reportId == null || "null".equals(reportId)) {
		  return null;
		}
		StringBuffer toReturn = new StringBuffer();
		try {
			Long id = new Long(reportId);
	
			SelectQueryImpl sql = new SelectQueryImpl( new Table("TaskDetails") );
			sql.addSelectColumn( new Column("TaskDetails", "*") );
			Criteria crt = new Criteria(new Column("TaskDetails", "REPORTID"), id, 0);
			sql.setCriteria(crt);
			Range r = new Range(1,1);
			sql.setRange(r);        
			SortColumn sortCol = new SortColumn(new Column("TaskDetails","TASKNAME"),true);
			sql.addSortColumn(sortCol);
	
			DataObject doo = DataAccess.get(sql);
			if(doo.getTableNames().size() == 0)
				return null;
			String type = doo.getTableNames().size()>0 ? (String) doo.getFirstValue("TaskDetails", "TYPE") : null;
			String startTime = doo.getTableNames().size()>0 ? (String) doo.getFirstValue("TaskDetails", "DETAILS") : null;
			String timeCriteria = doo.getTableNames().size()>0 ? (String) doo.getFirstValue("TaskDetails", "REPORT_CRITERIA") : null;
			// Keeps the DETAILS text from the space after "at" onward, so "Daily at 10:30" gives "
			// 10:30".
			int indexOfAt = startTime.indexOf(" at ") + 1;
			startTime = startTime.substring(indexOfAt + 2, startTime.length());
			// REPORT_CRITERIA must hold an integer; ScheduleUtil maps it to a bundle key that is
			// looked up just below.
			int dummy = Integer.parseInt(timeCriteria);
			timeCriteria = ScheduleUtil.getTimeCriteria(dummy);
			
		  
           String title="EditProfileSchedule.Head";
           String typeTitle="EditProfileSchedule.Type";
           String startTimeTitle="EditProfileSchedule.StartTime";
           String timeCriteriaTitle="EditProfileSchedule.TimeCriteria";
		  
		  // A lookup failure leaves the remaining titles as their raw keys and the type and
		  // criteria as stored values.
		  try{
			  ResourceBundle rb = ProductBundle.getInstance().getBundle();
			  title = rb.getString(title);
			  typeTitle = rb.getString(typeTitle);
			  type = rb.getString(type);
			  startTimeTitle = rb.getString(startTimeTitle);
			  timeCriteriaTitle = rb.getString(timeCriteriaTitle);
			  timeCriteria = rb.getString(timeCriteria);
		  }catch(Exception exp){
			  exp.printStackTrace();
		  }
		  
			toReturn.append("<b>"); //No I18N
            toReturn.append(title); //No I18N
			toReturn.append(": &nbsp;</b><br>"); //No I18N
			toReturn.append(typeTitle); //No I18N
			toReturn.append(" &nbsp;&nbsp;&nbsp;&nbsp;&nbsp&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;:&nbsp;"); //No I18N
			toReturn.append(type);
			toReturn.append("<br>"); //No I18N
			toReturn.append(startTimeTitle); //No I18N
			toReturn.append(" &nbsp;&nbsp;&nbsp;:&nbsp;"); //No I18N
			toReturn.append(startTime);
			toReturn.append("<br>"); //No I18N
			toReturn.append(timeCriteriaTitle);//No I18N
			toReturn.append("&nbsp;:&nbsp;"); //No I18N
			toReturn.append(timeCriteria);
		}catch( Exception exp ){
			System.out.println("Report ID is ----->  "+reportId);
			exp.printStackTrace();
		}
		return toReturn.toString();
	}
	
	/**
	 * -1 marks "not read yet" for getServerStartIDRange.
	 */
	private static long startID;
	static{
		printereventIDs.put("10", "10,307,308,309,310,311,314,350,352,353");
		printereventIDs.put("307", "307,10,11,12,13,14,18,54,56,57");
		printereventIDs.put("11", "11,308,307,309,310,311,314,350,352,353");
		printereventIDs.put("308", "308,11,10,12,13,14,18,54,56,57");
		printereventIDs.put("12", "12,309,307,308,310,311,314,350,352,353");
		printereventIDs.put("309", "309,12,10,11,13,14,18,54,56,57");
		printereventIDs.put("13", "13,310,307,308,309,311,314,350,352,353");
		printereventIDs.put("310", "310,13,10,11,12,14,18,54,56,57");
		printereventIDs.put("14", "14,311,307,308,309,310,314,350,352,353");
		printereventIDs.put("311", "311,14,10,11,12,13,18,54,56,57");
		printereventIDs.put("18", "18,314,307,308,309,310,311,350,352,353");
		printereventIDs.put("314", "314,18,10,11,12,13,14,54,56,57");
		printereventIDs.put("54", "54,350,307,308,309,310,311,314,352,353");
		printereventIDs.put("350", "350,54,10,11,12,13,14,18,56,57");
		printereventIDs.put("56", "56,352,307,308,309,310,311,314,350,353");
		printereventIDs.put("352", "352,56,10,11,12,13,14,18,54,57");
		printereventIDs.put("57", "57,353,307,308,309,310,311,314,350,352");
		printereventIDs.put("353", "353,57,10,11,12,13,14,18,54,56");
		correlRbb.add("correlation_rulelist");
		correlRbb.add("sessionActivityDash");
		correlRbb.add("sessionActivityDashUserGraph");
		correlRbb.add("sessionActivityDrilldown");
		correlRbb.add("sessionActivityDashHostGraph");
		correlRbb.add("correlation_rulecount");
		startID = -1;
	}

	// minimum disk space will be 0 if not set in database
  private static String minDiscSpace = "0";
  /**
   * Default values used until loadFromDatabase or a setter changes them.
   */
  private static String pdfRowCount = "10";
  private static String defaultLogin = null;
  private static String reportSavePath = null;
  
  /**
   * Reads four SystemConfigurations entries in one query. Rows with a null value are skipped, so
   * those settings keep their defaults.
   */
  public static void loadFromDatabase(){
	SelectQuery query;
	try{
        query = new SelectQueryImpl(new Table("SystemConfigurations"));
        query.addSelectColumn( new Column( "SystemConfigurations", "*") );
        Criteria Crit1 = new Criteria( new Column("SystemConfigurations","CONF_NAME"), "minDiskSpace", 0 );
        Criteria Crit2 = new Criteria( new Column("SystemConfigurations","CONF_NAME"), "pdfRowCount", 0 );
        Criteria Crit3 = new Criteria( new Column("SystemConfigurations","CONF_NAME"), "loginAuthentication", 0 );
        Criteria Crit4 = new Criteria( new Column("SystemConfigurations","CONF_NAME"), "reportSaveLocation", 0 );
		Criteria Crit = Crit1.or(Crit2);
		Crit = Crit.or(Crit3);
		Crit = Crit.or(Crit4);
        query.setCriteria(Crit);
        DataObject dObj = DataAccess.get(query);
        Iterator iter = dObj.getRows("SystemConfigurations");
        while(iter.hasNext()){
            Row row = (Row)iter.next();
            String confName = (String)row.get("CONF_NAME");
            Object confValue = row.get("CONF_VALUE");
            if(confValue == null)
                continue;
            if (confName.equals("pdfRowCount")) {
                pdfRowCount = confValue.toString();
            }else if (confName.equals("minDiskSpace")) {
                minDiscSpace = confValue.toString();
            }else if (confName.equals("loginAuthentication")) {
                defaultLogin = confValue.toString();
                LOGGER.log(Level.INFO,"DefaultLogin ::"+defaultLogin);
            }else if (confName.equals("reportSaveLocation")) {
                reportSavePath = confValue.toString();
                LOGGER.log(Level.INFO,"reportSavePath ::"+reportSavePath);
            }
        }
      }catch(Exception e){
          e.printStackTrace();
      }
    }

	/**
	 * Changes only the cached value; nothing is written to the database.
	 */
	public static void setMinDiscSpace(String discSpace){
		minDiscSpace = discSpace;

	}
        
        /**
         * Lists hours from start to end inclusive, wrapping past 23 when start is greater: 22 and
         * 2 give 22, 23, 0, 1, 2. Equal values give one hour.
         */
        public static ArrayList<Integer> getHoursFromStartEnd(Integer start,Integer end) {
            ArrayList<Integer> hours =  new ArrayList<Integer>();

            if ( start == end ) {
                hours.add(start);
            }
            else if (start<end) {
                for(int i=start;i<=end;i++) {
                    hours.add(i);
                 }
             } 
             else if (start>end) {
               for(int i=start;i<=23;i++) {
                   hours.add(i);
                }
               for(int j=0;j<=end;j++) {
                   hours.add(j);
               }
             }
           return hours;
        } 
	public static String getMinDiscSpace(){
		return minDiscSpace;
	}

	public static void setPdfRowCount(String rowcount){
		pdfRowCount = rowcount;
	}

	public static String getPdfRowCount(){
		return pdfRowCount;
	}

    public static void setDefaultLogin(String defaultLoginAuth){
        // Persists the value before caching it.
        updateConfigValue("loginAuthentication",defaultLoginAuth);
        defaultLogin = defaultLoginAuth;
    }
	public static String getDefaultLogin(){
            return defaultLogin;
	}

    public static void setReportSavePath(String custReportSavePath){
        // A null path is cached but not written to the database.
        if(custReportSavePath != null)
            updateConfigValue("reportSaveLocation",custReportSavePath);
        
        reportSavePath = custReportSavePath;
	}
	public static String getReportSavePath(){
            return reportSavePath;
	}
        public static void updateConfigValue(String colName, String colValue){
            try{
                // Deletes every row with this name and inserts one new row, so exactly one row per
                // name remains when both steps succeed.
                Criteria crit = new Criteria( new Column("SystemConfigurations","CONF_NAME"), colName, 0 );
                DataAccess.delete(crit);
                DataObject doo = DataAccess.constructDataObject();
                Row row = new Row("SystemConfigurations");
                row.set("CONF_NAME",colName);
                row.set("CONF_VALUE",colValue);
                doo.addRow( row );
                DataAccess.add(doo);
            }catch(Exception ee){
                ee.printStackTrace();
            }

    }


	/** 
	* To get the Free Disk Space of the database data directory.
	* @return String Contains the Free Space in GB (With One Place Decimal)
	*/
  public static String getFreeDiskSpace(){
		// Measures free space at the database data directory and returns it in gigabytes with one
		// decimal place, or "-1" on any failure.
		String freeGB = "-1";
		BufferedReader buff = null;
		Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String strFreeBytes = null;                
		
		try{
        
		  String osname = System.getProperty("os.name", "Windows");

			String path = "";

		      // MSSQL and Postgres use the server.home property; MySQL asks the server for its
		      // datadir variable.
		      if (isMSSQL || isPostgres) {
		                  path = System.getProperty("server.home");
			}
			else {
			     String query = "show variables like \"datadir\"";
			     conn = RelationalAPI.getInstance().getConnection();
			     stmt = conn.createStatement();
			     rs = stmt.executeQuery(query);
			     while(rs.next()){			     	
				     path = (String)rs.getObject("Value");				        
			     }
			     rs.close();
		        }
				
		 long freeBytes = 0;
        String temp = null;
		if(osname.startsWith("Win")){
			Process pro = null;
			Runtime rt = Runtime.getRuntime();
			boolean flag = false;
			pro = rt.exec("cmd /c DIR /A-D \""+path+"\"");
			buff = new BufferedReader(new InputStreamReader(pro.getInputStream()));
			// Keeps the last line of the DIR output. If there is no output, the line containing
			// "bytes free" is searched for directly.
			temp = buff.readLine();
			while(temp != null)
			{
				strFreeBytes = temp;
				temp = buff.readLine();
			}
			if(strFreeBytes == null)
			{
				pro = rt.exec("cmd /c DIR \""+path+"\" | FIND \"bytes free\"" );
				buff = new BufferedReader(new InputStreamReader(pro.getInputStream()));
        			strFreeBytes = buff.readLine();
			}
			// In "   3 Dir(s)  12,345,678 bytes free", the leading digits and non-digits are
			// skipped, group 1 takes "12,345,678", and only the digits 12345678 are kept.
			Pattern p = Pattern.compile("\\s*\\d*\\D*(\\S*).*"); 
			Matcher m = p.matcher( strFreeBytes );
			if(m.matches())
			{
        			strFreeBytes = m.group(1);
			  	char[] c = strFreeBytes.toCharArray();
				strFreeBytes = "";
				for(int i = 0; i < c.length ;i++)
					if(c[i]>= '0' && c[i] <= '9')
						strFreeBytes += c[i]; 
        		}
        		else
        			strFreeBytes = "-1";
			freeBytes = Long.parseLong(strFreeBytes);
       		}else if(osname.startsWith("Lin")){
			Runtime rt = Runtime.getRuntime();
			Process pro = rt.exec("/bin/df "+path);
			buff = new BufferedReader(new InputStreamReader(pro.getInputStream()));
                        temp = buff.readLine();
			String[] header = null;
			while(temp != null)
			{
				if(header == null){
					header = temp.split("\\s+");
				}
				strFreeBytes = temp;
				temp = buff.readLine();				
			}
			if(header.length != 0){
				// The 4th column of the last line holds the available space in KB
				String values[] = strFreeBytes.split("\\s+");
				if(values[3] != null){
					long freeKB = Long.parseLong(values[3]);
					freeBytes = freeKB*1024;
				}
			}
		}
		
		DecimalFormat oneDigit = new DecimalFormat("0.0");//format to 1 decimal place
		// Divides by 1073741824, which is 2^30 bytes, before formatting.
		freeGB= oneDigit.format(freeBytes/1073741824.0);
		}catch(Exception e){
			e.printStackTrace();
			freeGB = "-1";
			System.out.println("Error while calculating Free disk Space, read line : "+strFreeBytes);
			 
		  }finally {
            try {
                if(stmt!=null)
                    stmt.close();
                if(conn!=null)
                    conn.close();
                if(buff!=null)
                    buff.close();
            } catch(Exception cf){
                buff=null;
            }
        }
		return freeGB;
	  }
	/** Returns the comma separated RBBGIDs of the security report groups when the mode is Security.
	 */
	 public String getQRBBGID(Collection securityReportsList,String mode)
	 {
		 // Returns the RBBGIDs of the five named security groups as a comma list, only for the
		 // Security mode. It returns null for other modes, when no groups exist, or on failure.
		 if(!"Security".equalsIgnoreCase(mode)){
			return null;
		 }
		 StringBuffer qRBBGID = null;
		 try
		 {
			 String[] rbbgNames = {"Security Statistics Snapshot", "Rules", "Security Details", "Attack Details", "Virus Details"};
			 Criteria finalCriteria = null;
			 for(int i = 0; i < rbbgNames.length; i++){
				 Criteria crt = new Criteria(new Column("ReportBuildingBlockGroup","RBBGNAME"), rbbgNames[i], 0);
				 if(finalCriteria == null){
					 finalCriteria = crt;
				 }else{
					 finalCriteria = finalCriteria.or(crt);
				 }
			 }
			 SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportBuildingBlockGroup"));
			 sql.addSelectColumn(new Column("ReportBuildingBlockGroup","*"));
			 sql.setCriteria(finalCriteria);
			 DataObject dobj = DataAccess.get(sql);
			 Iterator itr = dobj.getRows("ReportBuildingBlockGroup");
			 while(itr.hasNext()){
				 if(qRBBGID == null){
					 qRBBGID = new StringBuffer();
				 }else{
					 qRBBGID.append(",");
				 }
				 Row rbbg = (Row)itr.next();
				 Long rbbgid = (Long)rbbg.get("RBBGID");
				 qRBBGID.append(rbbgid);
			 }
		 }catch(Exception exp){
			 exp.printStackTrace();
		 }
		 return qRBBGID != null ? qRBBGID.toString() : null;
	 }

	/** The RBBGID of the report building block group with that RBBGNAME, or null. */
	public static Long getRBBGID(String rbbgName)
	{
		try
		{
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportBuildingBlockGroup"));
			sql.addSelectColumn(new Column("ReportBuildingBlockGroup","*"));
			sql.setCriteria(new Criteria(new Column("ReportBuildingBlockGroup","RBBGNAME"), rbbgName, 0));
			DataObject dobj = DataAccess.get(sql);
			return dobj.isEmpty() ? null : (Long)dobj.getFirstRow("ReportBuildingBlockGroup").get("RBBGID");
		}catch(Exception exp){
			exp.printStackTrace();
			return null;
		}
	}

  /**
   * Same ranges as processTimeCriteria, ending now, without picking a table; unknown frames give
   * {"-1", "-1"}.
   */
  public String[] getStartEndTime(String timeFrame){
			String startDate=null;
			String endDate=null;
      	Calendar calendar=null;
        if("LastHour".equals(timeFrame)){
         calendar=new GregorianCalendar();
         endDate= DateFormatUtil.getCalendarDateString(calendar.getTime());
         calendar.add(Calendar.HOUR, (-1));
         startDate= DateFormatUtil.getCalendarDateString(calendar.getTime());

        }else if("LastWeek".equals(timeFrame)){
         calendar=new GregorianCalendar();
         endDate= DateFormatUtil.getCalendarDateString(calendar.getTime());
         calendar.add(Calendar.WEEK_OF_MONTH, (-1));
         startDate= DateFormatUtil.getCalendarDateString(calendar.getTime());

        }else if("LastMonth".equals(timeFrame)){
         calendar=new GregorianCalendar();
         endDate= DateFormatUtil.getCalendarDateString(calendar.getTime());
         calendar.add(Calendar.MONTH, (-1));
         startDate= DateFormatUtil.getCalendarDateString(calendar.getTime());

        }else if("LastQuarter".equals(timeFrame)){
         calendar=new GregorianCalendar();
         endDate= DateFormatUtil.getCalendarDateString(calendar.getTime());
         calendar.add(Calendar.MONTH, (-3));
         startDate= DateFormatUtil.getCalendarDateString(calendar.getTime());

        }else if("LastDay".equals(timeFrame)){
         calendar = new GregorianCalendar();
         endDate= DateFormatUtil.getCalendarDateString(calendar.getTime());
         calendar.add(Calendar.DATE, (-1));
         startDate= DateFormatUtil.getCalendarDateString(calendar.getTime());

        }
       else{
       	startDate = "-1" ;
				endDate = "-1";
       }
      return  new String[]{ startDate, endDate};
	}

	public static boolean isELAHistoricalRbb(String rbbName){
		// True only for names ending in one of the two historical trend suffixes.
		if(!rbbName.endsWith("HistoricalHourlyTrend") && !rbbName.endsWith("HistoricalWeeklyTrend")){
			return false;
		}
		return true;
	}

	public static boolean isELAAppReportRbb(String rbbName){
		if(rbbName != null && (rbbName.equals("FormatReportDetails") || rbbName.equals("AppReportDetails"))){
			return true;
		}
		return false;
	}

	/**
	 * Builds the select list, the group by and the table name for a format-based report, using the
	 * sum totals that updateParams stored in the context. Any failure returns whatever entries
	 * were stored, which may be none.
	 */
	public static HashMap getFieldsForQuery(Map reportCtxt){
		String reportId = (String)reportCtxt.get("rId");
		HashMap fields = new HashMap();
		LOGGER.log(Level.FINE, "Getting fields for Report Based Query for reportid : " + reportId);
		try{
			Table table2 = new Table("FormatToReportMapping");
			Table table3 = new Table("FormatDetails");
			SelectQueryImpl query = new SelectQueryImpl(table2);
			query.addSelectColumn(new Column("FormatDetails", "*"));
			Join join1 = new Join(table2, table3, new String[]{"FORMATID"}, new String[]{"FORMATID"}, 2);
			query.addJoin(join1);
			Criteria criteria = new Criteria(new Column("FormatToReportMapping", "REPORTID"), Long.valueOf(reportId), 0);
			query.setCriteria(criteria);
			DataObject dataObject = DataAccess.get(query);
			String shortTable = (String)dataObject.getFirstValue("FormatDetails", "REPORTTABLENAME");
			String longTable = (String)dataObject.getFirstValue("FormatDetails", "LONGREPORTTABLENAME");
			Table table = new Table("ReportToFieldMapping");
			query = new SelectQueryImpl(table);
			query.addSelectColumn(new Column("ReportToFieldMapping", "*"));
			query.setCriteria(new Criteria(new Column("ReportToFieldMapping", "REPORTID"), Long.valueOf(reportId), 0));
			SortColumn sortColumn = new SortColumn("ReportToFieldMapping", "FIELDID", true);
			query.addSortColumn(sortColumn);
			dataObject = DataAccess.get(query);
			int size = dataObject.size("ReportToFieldMapping");
			StringBuffer selectFields = new StringBuffer();
			StringBuffer groupBy = new StringBuffer();
			int i = 0;
			if(size > 0){
				groupBy.append("group by ");
				Iterator iterator = dataObject.getRows("ReportToFieldMapping");
				while(iterator.hasNext()){
					Row row = (Row)iterator.next();
					String field = (String)row.get("FIELDNAME");
					field = field.replaceAll("-|\\+|\\/|\\*", "_");
					String type = (String)row.get("TYPE");
					// SIMPLE fields are aliased to their cleaned name. MSSQL groups by FIELDi, and
					// other databases group by the alias.
					if(type.equals("SIMPLE")){
						selectFields.append("FIELD" + i + " as " + field + ",");
						if(isMSSQL){
							groupBy.append("FIELD" + i + ",");
						}else{
							groupBy.append(field + ",");
						}
					}else if(type.equals("AGGREGATE")){
						selectFields.append(sumQuery1 + i + sumQuery2);
						selectFields.append(" as " + field + ",");
					}else if(type.equals("AVERAGE")){
						selectFields.append(sumQuery1 + i + sumQuery2);
						String sum1 = (String)reportCtxt.get("sum_" + field);
						if(sum1 == null){
							sum1 = (String)reportCtxt.get("SUM_" + field.toUpperCase());
						}
						float sum = getSum(sum1);
						selectFields.append("/" + sum + " as " + field + ",");
					}else if(type.equals("PERCENT")){
						selectFields.append(sumQuery1 + i + sumQuery2);
						String sum2 = (String)reportCtxt.get("sum_" + field);
						if(sum2 == null){
							sum2 = (String)reportCtxt.get("SUM_" + field.toUpperCase());
						}
						float sum = getSum(sum2);
						selectFields.append("*100/" + sum + " as " + field + ",");
					}
					i++;
				}
				// Drops the last comma; with no SIMPLE fields the group by is cleared completely.
				if(groupBy.lastIndexOf(",") > -1){
					groupBy.delete(groupBy.lastIndexOf(","), groupBy.length());
				}else{
					groupBy.setLength(0);
				}
			}
			fields.put("fields", selectFields.toString());
			fields.put("groupFields", groupBy.toString());
			fields.put("tableName", size > 6 ? longTable : shortTable);
			LOGGER.log(Level.FINE, "Return Map : " + fields.toString());
		}catch(Exception e){
			LOGGER.log(Level.INFO, "Caught exception " + e.toString() + " Returning empty map");
			e.printStackTrace();
		}
		return fields;
	}

	public HashMap getApplicationLogReportList(Long reportId) throws Exception{
		// Collects report IDs, actions, the format ID and app IDs from the report's filter
		// expressions, then reads the matching report names from the mapping table chosen for that
		// format.
		DataObject doo = getCriteria(reportId);
		ArrayList reportIds = new ArrayList();
		HashMap map = new HashMap();
		StringBuffer appIds = new StringBuffer();
		String formatId = "";
		Iterator iterator = doo.getRows("LAExpression");
		while(iterator.hasNext()){
			Row row = (Row)iterator.next();
			String columnName = (String)row.get("COLUMN_NAME");
			String value = (String)row.get("VALUE");
			if(columnName.equals("REPORTID")){
				// REPORTID values become Long objects, while ACTION values are split on commas and
				// kept as strings.
				reportIds.add(Long.valueOf(value));
			}else if(columnName.equals("ACTION")){
				String[] val = value.split(",");
				for(int i = 0; i < val.length; i++){
					reportIds.add(val[i]);
				}
			}else if(columnName.equals("FORMATID")){
				formatId = value;
				map.put("FORMATID", value);
				map.put("table", value);
			}else if(columnName.equals("APPID")){
				appIds.append(value);
				appIds.append(",");
			}
		}
		if(appIds.length() > 0){
			appIds.deleteCharAt(appIds.length() - 1);
		}
		String tableName = "";
		String columnName = "";
		// The Oracle, print server and MSSQL formats read action mappings. The TerminalLogs format
		// reads the terminal mapping by ACTION, and every other format reads the report mapping by
		// REPORTID.
		if(!formatId.equals(getOrclFormatId()) && !formatId.equals(getPrintServerFormatId()) && !formatId.equals(getMssqlFormatId())){
			if(formatId.equals(getappHostFormatId("TerminalLogs"))){
				tableName = "FormatToTSMapping";
				columnName = "ACTION";
			}else{
				tableName = "FormatToReportMapping";
				columnName = "REPORTID";
			}
		}else{
			tableName = "FormatToOrclActionMapping";
			columnName = "ACTION";
		}
		ArrayList groupByColumns = new ArrayList();
		Column c = new Column("FormatToOrclActionMapping", "REPORTNAME");
		groupByColumns.add(c);
		GroupByClause cbc = new GroupByClause(groupByColumns);
		map.put("appId", appIds.toString());
		Table table = new Table(tableName);
		Table table2 = new Table("FormatDetails");
		SelectQueryImpl query = new SelectQueryImpl(table);
		query.addSelectColumn(new Column(tableName, "*"));
		query.addSelectColumn(new Column("FormatDetails", "*"));
		Join join = new Join(table, table2, new String[]{"FORMATID"}, new String[]{"FORMATID"}, 2);
		Criteria criteria = new Criteria(new Column(tableName, columnName), reportIds.toArray(), 8);
		Criteria criteria2 = new Criteria(new Column("FormatDetails", "FORMATID"), formatId, 0);
		query.setCriteria(criteria.and(criteria2));
		query.addJoin(join);
		// The report name grouping applies only to the print server format on MySQL.
		if(!isMSSQL && !isPostgres && formatId.equals(getPrintServerFormatId())){
			query.setGroupByClause(cbc);
		}
		DataObject doo1 = DataAccess.get(query);
		String fName = (String)doo1.getFirstValue("FormatDetails", "FORMATDESC");
		Criteria printerCrit = null;
		if("Printer Logs".equals(fName)){
			printerCrit = new Criteria(new Column(tableName, columnName), new long[]{10L, 11L, 12L, 13L, 14L, 18L, 54L, 56L, 57L}, 9);
		}
		StringBuffer reportList = new StringBuffer();
		Iterator iterator1 = doo1.getRows(tableName);
		while(iterator1.hasNext()){
			Row row = (Row)iterator1.next();
			String rName = (String)row.get("REPORTNAME");
			reportList.append(rName).append(", ");
		}
		// Removes the trailing ", " after the last name.
		if(reportList.indexOf(",") > -1){
			reportList.delete(reportList.lastIndexOf(","), reportList.length());
		}
		map.put("fName", fName);
		map.put("reportList", reportList.toString());
		return map;
	}

	public void setPremiumRBBList(HashSet names){
		if(names != null){
			premiumRBBs = names;
		}
	}

	/**
	 * With no list set, or an empty one, it returns the always-true " 1=1 ". Otherwise it returns
	 * a NOT IN over the escaped names, skipping null entries.
	 */
	public String getPremiumCriteria(){
		if(premiumRBBs == null){
			return " 1=1 ";
		}
		StringBuffer criteria = new StringBuffer();
		criteria.append(" ReportBuildingBlock.RBBNAME NOT IN ( ");
		int size = premiumRBBs.size();
		boolean firstTime = true;
		Iterator itr = premiumRBBs.iterator();
		while(itr.hasNext()){
			String name = (String)itr.next();
			if(name == null){
				continue;
			}
			if(!firstTime){
				criteria.append(", ");
			}
			criteria.append("'");
			criteria.append(escapeLiteral(name));
			criteria.append("'");
			firstTime = false;
		}
		criteria.append(" ) ");
		return size > 0 ? criteria.toString() : " 1=1 ";
	}

	/**
	 * Adds up values separated by "','" and skips parts that cannot be parsed. A single value is
	 * parsed as a float. A zero total becomes 1, so callers dividing by it never divide by zero;
	 * "0" therefore gives 1.0.
	 */
	private static float getSum(String sumval){
		float sum = 0.0F;
		if(sumval.indexOf(',') >= 0){
			String[] vals = sumval.split("','");
			for(int j = 0; j < vals.length; j++){
				try{
					sum += (float)Long.parseLong(vals[j].trim(), 10);
				}catch(NumberFormatException e){
					LOGGER.log(Level.INFO, "Unable to parse value " + vals[j].trim());
				}
			}
		}else{
			sum = Float.parseFloat(sumval);
		}
		if(sum == 0.0F){
			sum = 1.0F;
		}
		return sum;
	}

	/**
	 * Returns {START_ID, START_ID + 999999999} for the collector, or null when no collector row
	 * exists or the lookup fails.
	 */
	public Long[] getIDRangeForCollectors(Long collectorID){
		Long[] toReturn = null;
		long incrementCount = 999999999L;
		try{
			SelectQueryImpl sql = new SelectQueryImpl(new Table("Collectors"));
			sql.addSelectColumn(new Column("Collectors", "*"));
			sql.setCriteria(new Criteria(new Column("Collectors", "CID"), collectorID, 0));
			DataObject dobj = DataAccess.get(sql);
			Iterator itr = dobj.getRows("Collectors");
			if(itr.hasNext()){
				toReturn = new Long[2];
				Row r = (Row)itr.next();
				Long startId = (Long)r.get("START_ID");
				Long endId = new Long(startId.longValue() + incrementCount);
				toReturn[0] = startId;
				toReturn[1] = endId;
			}
		}catch(Exception exp){
			exp.printStackTrace();
		}
		return toReturn;
	}

	/**
	 * Fills alert PDF labels into the map and returns the same map. Anomaly reports use the Col5
	 * labels. Alert reports use Col4, or Col6 and the bandwidth title when "bwAlert" is set.
	 */
	public HashMap getPDFDetails(HashMap map, boolean type){
		ResourceBundle rb = null;
		if(map.get("resourceBundle") != null){
			rb = (ResourceBundle)map.get("resourceBundle");
		}else if(rb == null){
			rb = ProductBundle.getInstance().getBundle();
		}
		if(type){
			map.put("col4", rb.getString("PDF.Alert.Col4"));
			map.put("title", rb.getString("PDF.Alert.Title.Normal"));
			if(map.get("bwAlert") != null){
				map.put("col4", rb.getString("PDF.Alert.Col6"));
				map.put("title", rb.getString("PDF.Alert.Title.Bandwidth"));
			}
		}else{
			map.put("col4", rb.getString("PDF.Alert.Col5"));
			map.put("title", rb.getString("PDF.Alert.Title.Anomaly"));
		}
		map.put("col1", rb.getString("PDF.Alert.Col1"));
		map.put("col2", rb.getString("PDF.Alert.Col2"));
		map.put("col3", rb.getString("PDF.Alert.Col3"));
		map.put("pdfHome_ReportName", rb.getString("PDF.Aler.ProfileName"));
		map.put("pdfHome_GenTime", rb.getString("PDF.Alert.GenTime"));
		map.put("pdfHome_FromTime", rb.getString("PDF.Alert.From"));
		map.put("pdfHome_ToTime", rb.getString("PDF.Alert.To"));
		map.put("pdfHome_ReportList", rb.getString("PDF.Alert.Thold"));
		map.put("pdfHome_Criteria", rb.getString("PDF.Alert.Mc"));
		map.put("pdf_NoData", rb.getString("pdf_NoData"));
		map.put("pdf_Of", rb.getString("pdf_Of"));
		map.put("pdf_To", rb.getString("pdf_To"));
		return map;
	}

	/**
	 * Sends the message to each comma-separated number over the given port. It returns null on
	 * success and the exception text on the first failure; the service is disconnected in both
	 * cases.
	 */
	public String sendSms(String smsport, String toNo, String message){
		CService srv = new CService(smsport, 9600, "Nokia", "6100");
		try{
			LOGGER.log(Level.FINER, " sending sms" + smsport + ",to" + toNo);
			srv.setSimPin("0000");
			srv.connect();
			srv.setSmscNumber("");
			String[] num = toNo.split(",");
			for(int i = 0; i < num.length; i++){
				COutgoingMessage msg = new COutgoingMessage(num[i], message);
				msg.setMessageEncoding(3);
				msg.setSourcePort(0);
				srv.sendMessage(msg);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			return ex.toString();
		}finally{
			if(srv != null && srv.getConnected()){
				srv.disconnect();
			}
		}
		return null;
	}

	/**
	 * Returns the cached ID when the name is known; otherwise it queries FormatDetails, caches
	 * each row found, and returns the last FORMATID, or "0" when there is none.
	 */
	public static String getappHostFormatId(String formatname){
		Long formatId = new Long(0L);
		Map<String, Object> formatNameVsId = Utils.getAllFormatNameVsId();
		if(formatNameVsId.containsKey(formatname)){
			return formatNameVsId.get(formatname).toString();
		}
		try{
			SelectQueryImpl query = new SelectQueryImpl(new Table("FormatDetails"));
			query.addSelectColumn(new Column("FormatDetails", "*"));
			Criteria crit = new Criteria(new Column("FormatDetails", "FORMATNAME"), formatname, 0);
			query.setCriteria(crit);
			DataObject obj = DataAccess.get(query);
			Iterator it = obj.getRows("FormatDetails");
			while(it.hasNext()){
				Row row = (Row)it.next();
				formatId = (Long)row.get("FORMATID");
				Utils.updateFormatNameVsId(String.valueOf(row.get("FORMATNAME")), row.get("FORMATID"));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return formatId.toString();
	}

	/**
	 * Queries FormatDetails on every call and returns the last matching FORMATID, or "0"; the
	 * MSSQL and print server lookups below work the same way.
	 */
	public static String getOrclFormatId(){
		Long formatId = new Long(0L);
		try{
			SelectQueryImpl query = new SelectQueryImpl(new Table("FormatDetails"));
			query.addSelectColumn(new Column("FormatDetails", "*"));
			Criteria crit = new Criteria(new Column("FormatDetails", "FORMATNAME"), "oracleLogs", 0);
			query.setCriteria(crit);
			DataObject obj = DataAccess.get(query);
			Iterator it = obj.getRows("FormatDetails");
			while(it.hasNext()){
				Row row = (Row)it.next();
				formatId = (Long)row.get("FORMATID");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return formatId.toString();
	}

	public static String getMssqlFormatId(){
		Long formatId = new Long(0L);
		try{
			SelectQueryImpl query = new SelectQueryImpl(new Table("FormatDetails"));
			query.addSelectColumn(new Column("FormatDetails", "*"));
			Criteria crit = new Criteria(new Column("FormatDetails", "FORMATNAME"), "mssqlauditLogs", 0);
			query.setCriteria(crit);
			DataObject obj = DataAccess.get(query);
			Iterator it = obj.getRows("FormatDetails");
			while(it.hasNext()){
				Row row = (Row)it.next();
				formatId = (Long)row.get("FORMATID");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return formatId.toString();
	}

	public static String getPrintServerFormatId(){
		Long formatId = new Long(0L);
		try{
			SelectQueryImpl query = new SelectQueryImpl(new Table("FormatDetails"));
			query.addSelectColumn(new Column("FormatDetails", "*"));
			Criteria crit = new Criteria(new Column("FormatDetails", "FORMATNAME"), "PrinterLogs", 0);
			query.setCriteria(crit);
			DataObject obj = DataAccess.get(query);
			Iterator it = obj.getRows("FormatDetails");
			while(it.hasNext()){
				Row row = (Row)it.next();
				formatId = (Long)row.get("FORMATID");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return formatId.toString();
	}

	/**
	 * Returns the HRTRENDTABLENAME of the last row matched with comparator code 12, or null.
	 */
	public static String getAppTrendTableValue(String appName){
		String trendtable = null;
		try{
			SelectQueryImpl query = new SelectQueryImpl(new Table("FormatDetails"));
			query.addSelectColumn(new Column("FormatDetails", "*"));
			Criteria crit = new Criteria(new Column("FormatDetails", "FORMATNAME"), appName, 12);
			query.setCriteria(crit);
			DataObject obj = DataAccess.get(query);
			Iterator it = obj.getRows("FormatDetails");
			while(it.hasNext()){
				Row row = (Row)it.next();
				trendtable = (String)row.get("HRTRENDTABLENAME");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return trendtable;
	}

	public void setFA7000PatchInfo(DataObject dObj){
		// Parses "7000PatchTables" values such as "TableA#COLX,TableB#COLY" into a map and reads
		// "7000PatchTime". Handling is switched on, and MetaTableCache loads the older split
		// tables, only when both are present and the time is positive.
		try{
			Iterator itr = dObj.getRows("SystemConfigurations");
			while(itr.hasNext()){
				Row row = (Row)itr.next();
				String confName = (String)row.get("CONF_NAME");
				String confValue = (String)row.get("CONF_VALUE");
				if("7000PatchTables".equals(confName)){
					fa7000PatchTablesMap = new HashMap();
					String[] vals = confValue.split(",");
					for(int i = 0; i < vals.length; i++){
						String[] tableWithColumn = vals[i].split("#");
						fa7000PatchTablesMap.put(tableWithColumn[0], tableWithColumn[1]);
					}
				}else if("7000PatchTime".equals(confName)){
					fa7000PatchApplyTime = Long.parseLong(confValue);
				}
			}
			if(fa7000PatchTablesMap != null && fa7000PatchApplyTime > 0L){
				fa7000PatchHandling = true;
				MetaTableCache.getInstance().loadFAPre7000SplitTables(fa7000PatchTablesMap, fa7000PatchApplyTime);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public boolean doFA7000PatchHandling(){
		return fa7000PatchHandling;
	}

	public long getFA7000PatchTime(){
		return fa7000PatchApplyTime;
	}

	public HashMap getFA7000ModifiedTables(){
		return fa7000PatchTablesMap;
	}

	protected String getSelectColums(String selectSql){
		// The word "select" must be lowercase because (?i) comes after it. The greedy .* stops
		// before the last " from", so nested selects stay inside the returned text. With no match
		// the input is returned.
		Pattern selPattern = Pattern.compile("(select)(?i)\\s+(?:top\\s+\\d+)?(.*)\\s+(from)(?i)");
		Matcher matcher = selPattern.matcher(selectSql);
		if(matcher.find()){
			return matcher.group(2);
		}
		return selectSql;
	}

	/**
	 * Uses the rebranding name when one exists, except under the Professional-NG license, where
	 * the bundle title is used. The title is also used when no rebranding name is set.
	 */
	public static String getProductName(){
		ProductBundle bundle = ProductBundle.getInstance();
		String titleName = bundle.getBundle().getString("Product.Title");
		Wield w = Wield.getInstance();
		String licenseType = w.getLicenseTypeString();
		String productName = bundle.getRebrandingString("ProductName");
		if(productName != null && productName.length() > 0){
			if(licenseType.equals("Professional-NG")){
				productName = titleName;
			}
		}else{
			productName = titleName;
		}
		return productName;
	}

	public static boolean isFwVPNTrend(String rbbname){
		if(rbbname != null && vpnTrendRbb.matcher(rbbname).matches()){
			return true;
		}
		return false;
	}

	/**
	 * Returns 7400 for GROUP_VPN and 7020 for any other column.
	 */
	protected int getBuildNo(String columnName){
		if("GROUP_VPN".equals(columnName)){
			return 7400;
		}
		return 7020;
	}

	/**
	 * Returns SMTP host, port, credentials, TLS name and from address, or null when no mail row
	 * exists or the query fails. "authenticate" is set only for a non-blank user name.
	 */
	public static Map getMailAttributes() throws DataAccessException{
		Map settings = null;
		try{
			Row mailSettings = null;
			Table table = new Table("ADSConnectionSecurity");
			SelectQueryImpl sql = new SelectQueryImpl(table);
			sql.addSelectColumn(new Column("ADSConnectionSecurity", "*"));
			sql.addSelectColumn(new Column("ADSMailSettings", "*"));
			sql.addJoin(new Join(new Table("ADSConnectionSecurity"), new Table("ADSMailSettings"), new String[]{"CONNECTION_SECURITY_ID"}, new String[]{"CONNECTION_SECURITY_ID"}, 1));
			DataObject doo = DataAccess.get(sql);
			mailSettings = doo.getRow("ADSMailSettings");
			if(mailSettings != null){
				settings = new HashMap();
				String userName = (String)mailSettings.get("USER_NAME");
				settings.put("SmtpServer", (String)mailSettings.get("SERVER_NAME"));
				settings.put("SmtpServerPort", (String)mailSettings.get("PORT"));
				settings.put("uName", userName);
				settings.put("pWord", (String)mailSettings.get("PASSWORD"));
				Long connectionid = (Long)mailSettings.get("CONNECTION_SECURITY_ID");
				String tls = (String)doo.getValue("ADSConnectionSecurity", "NAME", new Criteria(new Column("ADSConnectionSecurity", "CONNECTION_SECURITY_ID"), connectionid, 0));
				settings.put("tls", tls);
				if(userName != null && !"".equals(userName.trim())){
					settings.put("authenticate", "Yes");
				}
				if(mailSettings.get("FROM_MAIL_ID") != null){
					settings.put("fromId", (String)mailSettings.get("FROM_MAIL_ID"));
				}
			}
			// the password is left out of the logged details
			Map loggedSettings = settings == null ? null : new HashMap(settings);
			if(loggedSettings != null){
				loggedSettings.remove("pWord");
			}
			LOGGER.log(Level.FINER, "DEBUG: MailServer details : {0}", loggedSettings);
		}catch(Exception dae){
			LOGGER.log(Level.INFO, " Exception caught : {0}", dae);
			dae.printStackTrace();
		}
		return settings;
	}

	/**
	 * Turns {"HOSTID":[5,7]} into a map of Long sets. When HOSTID is present, it is replaced by
	 * its dual IDs, and APPID and INSTANCEID are derived from those hosts.
	 */
	public static Map<String, Collection<?>> jsonToAccessMap(JSONObject json) throws JSONException{
		Map<String, Collection<?>> accessMap = new HashMap<>();
		JSONArray names = json.names();
		for(int i = 0; i < names.length(); i++){
			String key = names.getString(i);
			JSONArray jsonArray = json.getJSONArray(key);
			HashSet<Long> collection = new HashSet<>();
			for(int j = 0; j < jsonArray.length(); j++){
				collection.add(jsonArray.getLong(j));
			}
			accessMap.put(key, collection);
		}
		LOGGER.fine("before dualaccess:" + accessMap);
		if(accessMap.containsKey("HOSTID")){
			Set<Long> adminHosts = new HashSet<>((Collection<Long>)accessMap.get("HOSTID"));
			Set<Long> dualHosts = getDualHostIds(adminHosts);
			Set<Long> appIds = getDistinctAppIDsFor(dualHosts);
			Set<Long> instanceIdSet = getInstanceIDs(appIds);
			accessMap.put("INSTANCEID", instanceIdSet);
			accessMap.put("HOSTID", dualHosts);
			accessMap.put("APPID", appIds);
		}
		LOGGER.fine("after dualaccess:" + accessMap);
		return accessMap;
	}

	public static Map<String, Collection<?>> getAccessMap(HttpSession session){
		Long userID = (Long)session.getAttribute("USER_ID");
		Map<String, Collection<?>> adminServerFilterID = null;
		try{
			String adminServerID = (String)session.getAttribute("adminServerAccessMap");
			// An admin server map stored in the session takes priority; otherwise access comes
			// from the user's selected view.
			adminServerFilterID = adminServerID != null ? jsonToAccessMap(new JSONObject(adminServerID)) : null;
		}catch(JSONException e){
			e.printStackTrace();
		}
		if(adminServerFilterID != null){
			LOGGER.fine("before accessMap normalize:" + adminServerFilterID);
			Set<Long> hostIDs = (Set)adminServerFilterID.get("HOSTID");
			Set<Long> dualHostIDs = getDualHostIds(hostIDs);
			adminServerFilterID.put("HOSTID", dualHostIDs);
			Set<Long> appIdSet = getDistinctAppIDsFor(dualHostIDs);
			adminServerFilterID.put("APPID", appIdSet);
			Set<Long> instanceIdSet = getInstanceIDs(appIdSet);
			adminServerFilterID.put("INSTANCEID", instanceIdSet);
			LOGGER.fine("after accessMap normalize:" + adminServerFilterID);
			return adminServerFilterID;
		}
		// A missing or non-numeric view gives 0, which means every view of the user.
		Long viewID = 0L;
		try{
			if(session.getAttribute("selectedView") != null){
				viewID = Long.parseLong(String.valueOf(session.getAttribute("selectedView")));
			}
		}catch(NumberFormatException ex){
			LOGGER.log(Level.INFO, " Exception caught : ", ex);
		}
		return getAccessMap(userID, viewID);
	}

	public static Map<String, Collection<?>> getAccessMap(Long userID){
		return getAccessMap(userID, Long.valueOf(0L));
	}

	/**
	 * Maps each host ID into both ID ranges. 42 gives 42 and 1000000042. With a start of
	 * 3000000000, the ID 3000000005 gives itself and 5. IDs in neither range are dropped.
	 */
	public static Set<Long> getDualHostIds(Set<Long> hostIDs){
		Set<Long> dualHostIDs = new HashSet<>();
		long startID = getServerStartIDRange();
		long rangeDelta = 1000000000L;
		for(Long l : hostIDs){
			long hostID = l;
			if(hostID < rangeDelta){
				dualHostIDs.add(hostID);
				dualHostIDs.add(hostID + rangeDelta);
				continue;
			}
			if(hostID - startID < rangeDelta && hostID - startID >= 0L){
				dualHostIDs.add(hostID);
				dualHostIDs.add(hostID - startID);
			}
		}
		return dualHostIDs;
	}

	/**
	 * Collects the user's view resources. Any "1=1" means every host group; otherwise the
	 * comma-joined group IDs filter HostGroupMapping. Rows "4" and "9,12" give groups 4, 9 and 12.
	 * With no rows or on failure, only an empty HOSTID set is returned.
	 */
	public static Map<String, Collection<?>> getAccessMap(Long userID, Long viewID){
		String userResourceViewStr = "UserResourceView";
		Table userResourceViewTable = Table.getTable(userResourceViewStr);
		Column userIDColumn = Column.getColumn(userResourceViewStr, "USER_ID");
		Column viewIDColumn = Column.getColumn(userResourceViewStr, "VIEW_ID");
		SelectQuery selectQuery = new SelectQueryImpl(userResourceViewTable);
		selectQuery.addSelectColumn(Column.getColumn(userResourceViewStr, "*"));
		Criteria userIdCriteria = new Criteria(userIDColumn, userID, 0);
		if(viewID.longValue() != 0L){
			Criteria viewIdCriteria = new Criteria(viewIDColumn, viewID, 0);
			Criteria finalCriteria = userIdCriteria.and(viewIdCriteria);
			selectQuery.setCriteria(finalCriteria);
		}else{
			selectQuery.setCriteria(userIdCriteria);
		}
		try{
			DataObject dataObject = DataAccess.get(selectQuery);
			LOGGER.fine("resultSize:" + dataObject.size(userResourceViewStr));
			if(dataObject.isEmpty()){
				LOGGER.warning("no row found for userId:" + userID + ", returning empty accessMap");
				Map<String, Collection<?>> resultEmptyAccessMap = new HashMap<>();
				resultEmptyAccessMap.put("HOSTID", Collections.EMPTY_SET);
				return resultEmptyAccessMap;
			}
			Iterator<Row> it = dataObject.getRows(userResourceViewStr);
			String finalViewID = "";
			while(it.hasNext()){
				String temp = (String)it.next().get("VIEW_RESOURCE");
				if("1=1".equals(temp)){
					finalViewID = "1=1";
					break;
				}
				finalViewID = finalViewID + temp + ",";
			}
			String hostGroupMappingStr = "HostGroupMapping";
			Table hostGroupMappingTable = Table.getTable(hostGroupMappingStr);
			selectQuery = new SelectQueryImpl(hostGroupMappingTable);
			selectQuery.addSelectColumn(Column.getColumn(hostGroupMappingStr, "*"));
			Map<String, Collection<?>> accessMap = new HashMap<>();
			if(!"1=1".equals(finalViewID)){
				LOGGER.info("ViewResource not admin :" + finalViewID);
				String[] accessableGroups = finalViewID.split(",");
				LOGGER.info("accessablegroup not admin :" + accessableGroups);
				Column groupIdColumn = Column.getColumn(hostGroupMappingStr, "GROUPID");
				Criteria groupIdCriteria = new Criteria(groupIdColumn, accessableGroups, 8);
				selectQuery.setCriteria(groupIdCriteria);
				accessMap.put("GROUPID", new HashSet<>(Arrays.asList(accessableGroups)));
			}
			dataObject = DataAccess.get(selectQuery);
			Iterator<Row> iterator = dataObject.getRows(hostGroupMappingStr);
			Set<Long> hostIdSet = new HashSet<>();
			while(iterator.hasNext()){
				Long currHostId = (Long)iterator.next().get("HOSTID");
				hostIdSet.add(currHostId);
			}
			LOGGER.fine("selHosts:" + hostIdSet);
			accessMap.put("HOSTID", hostIdSet);
			Set<Long> appIdSet = getDistinctAppIDsFor(hostIdSet);
			accessMap.put("APPID", appIdSet);
			Set<Long> instanceIdSet = getInstanceIDs(appIdSet);
			accessMap.put("INSTANCEID", instanceIdSet);
			LOGGER.fine("AccessMap:" + accessMap);
			return accessMap;
		}catch(DataAccessException e){
			LOGGER.log(Level.WARNING, "DataAccessException for userID:" + userID, e);
			Map<String, Collection<?>> resultEmptyAccessMap = new HashMap<>();
			resultEmptyAccessMap.put("HOSTID", Collections.EMPTY_SET);
			return resultEmptyAccessMap;
		}
	}

	/**
	 * Returns the APPIDs of AppResources rows for the given hosts. Null or empty input gives an
	 * empty set without a query.
	 */
	public static Set<Long> getDistinctAppIDsFor(Set<Long> hostIDList){
		Set<Long> uniqueAppIds = new HashSet<>();
		if(hostIDList != null && hostIDList.size() != 0){
			try{
				Long[] ids = new Long[hostIDList.size()];
				ids = hostIDList.toArray(ids);
				Criteria allHosts = new Criteria(new Column("AppResources", "HOSTID"), ids, 8);
				SelectQueryImpl sql = new SelectQueryImpl(new Table("AppResources"));
				Column distinctAppIds = new Column("AppResources", "APPID");
				sql.addSelectColumn(distinctAppIds);
				sql.setCriteria(allHosts);
				DataObject dobj = DataAccess.get(sql);
				if(!dobj.isEmpty()){
					Iterator itr = dobj.getRows("AppResources");
					while(itr.hasNext()){
						Row r = (Row)itr.next();
						uniqueAppIds.add((Long)r.get("APPID"));
					}
				}
			}catch(Exception exp){
				exp.printStackTrace();
			}
		}
		return uniqueAppIds;
	}

	public static long getServerStartIDRange(){
		// Read once from server.startidrange in enterprise.txt under server.home and then cached.
		// A missing file or key gives 0, and any parse failure also sets 0.
		if(startID == -1L){
			try{
				Properties eProps = new Properties();
				File enterpriseTxtFile = new File(System.getProperty("server.home") + File.separator, "enterprise.txt");
				if(enterpriseTxtFile.exists()){
					try{
						try(FileInputStream in = new FileInputStream(enterpriseTxtFile)){
							eProps.load(in);
						}
					}catch(Exception exp){
						exp.printStackTrace();
					}
				}
				String startIdStr = eProps.getProperty("server.startidrange", "0");
				LOGGER.log(Level.INFO, "getServerStartIDRange:" + startIdStr);
				startID = Long.parseLong(startIdStr);
			}catch(Exception e){
				LOGGER.log(Level.SEVERE, "cannot get server start id range!", e);
				startID = 0L;
			}
		}
		return startID;
	}

	/**
	 * Returns the first CONF_VALUE for the name, or null when there is none or the query fails.
	 */
	public static Object getSysConfiguration(String parameter){
		try{
			Criteria criteria = new Criteria(Column.getColumn("SystemConfigurations", "CONF_NAME"), parameter, 0);
			DataObject keyStoreDO = DataAccess.get("SystemConfigurations", criteria);
			if(keyStoreDO.isEmpty()){
				return null;
			}
			return keyStoreDO.getFirstRow("SystemConfigurations").get("CONF_VALUE");
		}catch(Exception exp){
			exp.printStackTrace();
			return null;
		}
	}

	/**
	 * For the session activity rbbs, when the Activity_ppm_upd_time property holds epoch
	 * milliseconds, endDate is replaced with that time formatted in the session's locale.
	 */
	static void handleSpecialTimeEnd(String rbbname, Map reportCtxt, PageContext pageContext){
		String[] rbbNames = {"sessionActivity", "sessionActivitySearch", "sessionActivityDash", "sessionActivityDash", "sessionActivityDashUserGraph", "sessionActivityDrilldown", "sessionActivityDashHostGraph"};
		for(String name : rbbNames){
			if(name.equals(rbbname)){
				try{
					Object timeStr = System.getProperty("Activity_ppm_upd_time");
					if(timeStr == null){
						return;
					}
					Long time = Long.parseLong(timeStr.toString());
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", (Locale)pageContext.getSession().getAttribute("USER_LOCALE"));
					reportCtxt.put("endDate", format.format(new Date(time.longValue())));
				}catch(Exception exp){
					LOGGER.log(Level.INFO, "Exception occurred {0}", exp.getMessage());
				}
				return;
			}
		}
	}

	/**
	 * Sorts the list in place and joins runs of consecutive hours. [1,2,3,7] gives "( 1 - 3 X | 7
	 * X )", where X is the bundle's hour text; an empty list gives "( )".
	 */
	public static String getRanges(ArrayList<Integer> hours){
		ResourceBundle rb = ProductBundle.getInstance().getBundle();
		Collections.sort(hours);
		String ranges = "";
		if(hours.size() > 0){
			for(int i = 1; i <= hours.size(); i++){
				int rstart = hours.get(i - 1).intValue();
				int rend = rstart;
				// extend the range while the following hours are consecutive
				for(; i < hours.size() && hours.get(i).intValue() - hours.get(i - 1).intValue() == 1; i++){
					rend = hours.get(i).intValue();
				}
				ranges = ranges + (rstart == rend ? rstart + " " + rb.getString("DataFormater.Hr") + " | " : rstart + " - " + rend + " " + rb.getString("DataFormater.Hr") + " | ");
			}
			// Removes the final " | " before closing.
			return "( " + ranges.substring(0, ranges.length() - 3) + " )";
		}
		return "( )";
	}

	/**
	 * Returns the SERVER_ID of every SQLServerDetails row whose APPID is in the set; failures are
	 * printed and give the IDs collected so far.
	 */
	public static Set<Long> getInstanceIDs(Set<Long> hostIds){
		Set<Long> instanceIDs = new HashSet<>();
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("SQLServerDetails"));
			sq.addSelectColumn(Column.getColumn("SQLServerDetails", "*"));
			Criteria crit = new Criteria(Column.getColumn("SQLServerDetails", "APPID"), hostIds.toArray(new Long[hostIds.size()]), 8);
			sq.setCriteria(crit);
			DataObject dob = DataAccess.get(sq);
			Iterator<?> it = dob.getRows("SQLServerDetails");
			while(it.hasNext()){
				Row r = (Row)it.next();
				Long instanceID = (Long)r.get("SERVER_ID");
				instanceIDs.add(instanceID);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return instanceIDs;
	}

	/**
	 * "database" gives the data directory: server.dir for MSSQL, data_directory for Postgres,
	 * otherwise MySQL's datadir. "rawIndex" gives the DAEUtils path, and any other value gives
	 * null.
	 */
	public static String getPath(String location){
		String path = null;
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String fileSeperator = File.separator;
		try{
			if("database".equals(location)){
				String DBType = System.getProperty("DBType", "mysql");
				boolean isMssql = "mssql".equals(DBType);
				if(isMssql){
					path = System.getProperty("server.dir");
				}else{
					conn = RelationalAPI.getInstance().getConnection();
					stmt = conn.createStatement();
					if(isPostgres){
						String query = "show data_directory";
						rs = stmt.executeQuery(query);
						while(rs.next()){
							path = (String)rs.getObject("data_directory");
						}
					}else{
						String query = "show variables like \"datadir\"";
						rs = stmt.executeQuery(query);
						while(rs.next()){
							path = (String)rs.getObject("Value");
						}
					}
				}
			}else if("rawIndex".equals(location)){
				path = DAEUtils.getESPath();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(stmt != null){
					stmt.close();
				}
				if(rs != null){
					rs.close();
				}
				if(conn != null){
					conn.close();
				}
			}catch(Exception e){
			}
		}
		return path;
	}
}
