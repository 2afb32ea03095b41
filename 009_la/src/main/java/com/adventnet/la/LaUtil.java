/*
 * Rewrites report SQL so that it reads from the aggregate table that fits a time window and
 * filters on that window. appendTimeCriteriaForRange and appendTimeCriteria find the table after
 * FROM and pick a suffix (Hr, Dy, Mo or Year), either from the range start or from the named
 * timeframe. They pass both table names to commonAppendTimeCriteria, which swaps the name and
 * inserts a BETWEEN clause through appendCriteria. Event and syslog queries keep their table and
 * filter on an epoch-millisecond TIMESTAMP or on HOUR instead. The other methods are standalone
 * helpers for day strings, epoch ranges and single criteria.
 */
package com.adventnet.la;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class formats the queries.
 */

public class LaUtil {

    private SimpleDateFormat sdf ;
    private static LaUtil laUtil;
    /**
     * Captures the first run of non-space characters after a lowercase from; fromBigPattern does
     * the same after an uppercase FROM.
     */
    private Pattern fromSmallPattern = null;
    private Pattern fromBigPattern = null;
    /**
     * Every start and end date given to the range and timeframe methods must be in this yyyy-MM-dd
     * HH:mm:ss form.
     */
    private SimpleDateFormat newTimeFormat = null;
    /**
     * Tables that never get time criteria, in addition to names ending in trend and Resources.
     */
    private static List noTimeCriteriaTables = Arrays.asList(new String[]{"HostSeverityCount","Hosts"});
    /**
     * Trend tables that still get time criteria, on their HOUR column, even though their names end
     * in Trend.
     */
    private static List sysTrendTable = Arrays.asList(new String[]{"EventLog_Hr_Trend","SysLog_Hr_Trend","AlertAudit_Hr_Trend", "EventLog_Dy_Trend","SysLog_Dy_Trend","AlertAudit_Dy_Trend"});
    /**
     * Suffixes that mark an aggregate table. Only a table with one of these suffixes, or
     * ReportSummary, has its name swapped and a criterion added in commonAppendTimeCriteria.
     */
    private List firewallLeaveList = null;
    /**
     * Constructors the default variables
     */
    LaUtil() {
        sdf = new SimpleDateFormat ("yyyyMMdd") ;
        newTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        fromSmallPattern = Pattern.compile("from\\s*(\\S*)");
        fromBigPattern = Pattern.compile("FROM\\s*(\\S*)");
        firewallLeaveList = new ArrayList ();
        firewallLeaveList.add("_Hr");
        firewallLeaveList.add("_Mo");
        firewallLeaveList.add("_Year");
        firewallLeaveList.add("_Dy");
    }

    /**
     * Returns the instance for this class.
     *
     * @return LaUtil Instance of the LaUtil.
     */
    public static LaUtil getInstance() {
        if (laUtil == null) {
            laUtil = new LaUtil ();
        }
        return laUtil;
    }

    public String getDay(int value){
        GregorianCalendar cal = new GregorianCalendar();
        // Shifts today by value days, so -1 gives yesterday; month is incremented because Calendar
        // months count from zero.
        cal.add(Calendar.DATE,value);
        String year = String.valueOf(cal.get(Calendar.YEAR));
        String month = getDoubleDigit(String.valueOf(cal.get(Calendar.MONTH)+1));
        // Padding gives fixed-width yyyyMMdd text; for example month 3 and day 7 become 03 and 07.
        String day = getDoubleDigit(String.valueOf(cal.get(Calendar.DATE)));
        return year+month+day;
    }
    public long getDate(int value){
        GregorianCalendar cal = new GregorianCalendar();
        cal.add(Calendar.DATE,value);
        // Epoch milliseconds for the current time of day, shifted by value days.
        return cal.getTime().getTime();
    }
    private String getDoubleDigit(String time){
        if(time.length() == 1 ){
            return "0"+time;
        }
        return time;
    }
    // THIS METHOD IS USED TO RETURN THE DYNAMIC EXTENSION BASED ON THE RANGE
    // IF DIFF IS WITHIN ONE DAY THE PREFIX WILL BE HOURLY TABLE
    // IF DIFF IS WITHIN ONE MONTH THEN THE PREFIX WILL BE DAILY
    private String getTableExtension(String startDate) throws ParseException {
        String tableExtension = "Dy";
        long currentTime = System.currentTimeMillis();
        long startTime = newTimeFormat.parse(startDate).getTime();
        long diff = currentTime - startTime;
        // The windows are 90, 30 and 1 days. A start 10 days before now gives Dy, 45 days gives
        // Mo, 100 days gives Year and 5 hours gives Hr.
        if(diff > 3*30*24*60*60*1000L)
        {
            tableExtension = "Year";
        }
        else if(diff > 30*24*60*60*1000L)
        {
            tableExtension = "Mo";
        }
        else if(diff > 24*60*60*1000L)
        {
            tableExtension = "Dy";
        }
        else 
        {
            tableExtension = "Hr";
        }
        return tableExtension;
    }

/* THIS METHOD RETURNS THE TABLE PREFIX OF THE TABLE FOR EG IN THE HOURLY SEVERITY COUNT
   TABLE THE PREFIX WILL BE HOURLY SEVERITYCOUNT..
*/
    private String getTablePrefix(String oldTableName) {
        String tablePrefix = null;
        // Year is four characters long and the other suffixes are two, so X_Year and X_Dy both
        // give the prefix X_.
        if(oldTableName.endsWith("Year")) {
          tablePrefix = oldTableName.substring(0,(oldTableName.length()-4));
        }else {
          tablePrefix = oldTableName.substring(0,(oldTableName.length()-2));
        }
        return tablePrefix;
    }    

/* FIND THE FROM TABLE FROM THE SQL QUERY WHICH IS USED IN ALL OTHER METHOD..*/
    private String getOldTableName(String sql) {
        Matcher matcher = fromSmallPattern.matcher(sql);
        if(matcher.find()) {
            return matcher.group(1);
        }
        // Tried only when no lowercase from is found; null when neither case matches.
        matcher = fromBigPattern.matcher(sql);
        if(matcher.find()){
            return matcher.group(1);
        }
        return null;

    }
    
/* CHECK IF THE REPLCEMENT OF THE HOURLY TABLE FOR THE FIREWALL SHOULD BE DONE OR NOT... */
    private boolean checkForLeavingQuery(String oldTableName) {
        for(int i=0;i < firewallLeaveList.size();i++) {
            String suffix = (String) firewallLeaveList.get(i);
            // Returns false when the table carries an aggregate suffix, which means its name is to
            // be replaced.
            if(oldTableName.endsWith(suffix)) {
                return false;
            }
        }
        return true;
    }    
    public String appendTimeCriteriaForRange(String sql,String startDate,String endDate ) {
        try {
            String oldTableName = getOldTableName(sql);
            // Continues for the six trend tables, or for any table whose name does not end in
            // trend and is not Resources, Hosts or HostSeverityCount. All other tables return the
            // SQL unchanged. A null table name throws here and is caught, so the original SQL
            // comes back.
            if((sysTrendTable.contains(oldTableName))|| (!(oldTableName.toLowerCase().endsWith("trend") || ("Resources".equals(oldTableName)) || noTimeCriteriaTables.contains(oldTableName)))) {
               System.out.println("1. Table Name is =="+ oldTableName);
                // ReportSummary keeps its own name; only the date criteria are added.
                if("ReportSummary".equals(oldTableName))  {
                   return commonAppendTimeCriteria(oldTableName,oldTableName,sql,startDate,endDate);
                }

                /* THIS PART DETERMINES THE TABLE FROM WHICH THE DATA HAS TO BE FETCHED.
                   EG. FROM HourlyHosts TO DailyHosts ETC IF DAILY TABLE HAS TO BE USED */                
                String tableExtension = getTableExtension(startDate);
                String tablePrefix = getTablePrefix(oldTableName);
                // For example, X_Hr with a start 10 days back becomes X_Dy.
                String newTableName = tablePrefix+tableExtension;
                return commonAppendTimeCriteria(newTableName,oldTableName,sql,startDate,endDate);
            }
        }catch(Exception ee) {
            ee.printStackTrace();
            System.out.println(" Exception while parsing Range SQL "+sql+" startDate "+startDate+" endDate "+endDate);
        }
        return sql;
    }
    
    
    public static boolean isSysLogTables(String sql) {
        // The leading space means the name must stand as a separate word at index 2 or later.
        // Because " EventLog" and " SysLog" also match their _Trend tables, every listed trend
        // table counts as a syslog table here.
        if(sql.indexOf(" EventLog") > 1 || sql.indexOf(" SysLog") > 1 || sql.indexOf(" EventLog_Hr_Trend") > 1 
         || sql.indexOf(" SysLog_Hr_Trend") > 1 || sql.indexOf(" AlertAudit_Hr_Trend") > 1 
         || sql.indexOf(" EventLog_Dy_Trend") > 1 || sql.indexOf(" SysLog_Dy_Trend") > 1|| sql.indexOf(" AlertAudit_Dy_Trend") > 1) {   
            return true;
        } 
        return false;
    }
    
    /* METHOD COMMON FOR bOTH RANGE AND TIMEFRAME FOR REPLACING THE DYNAMIC TABLE NAME 
       REPLACING THE STARTDATE AND ENDDATE CRITERIA IN QUERY */
    private String commonAppendTimeCriteria(String newTableName,String oldTableName,String sql,String startDate,String endDate) {
        
                System.out.println(" 2. NEW TABLE NAME IS =="+newTableName);
                if(!isSysLogTables(sql)){
                    // A table without an aggregate suffix, other than ReportSummary, gets neither
                    // a rename nor a criterion.
                    if(checkForLeavingQuery(oldTableName) && !"ReportSummary".equals(oldTableName)) {
                        return sql;
                    }
                    if (!oldTableName.equals(newTableName)) {
                        // replaceAll treats oldTableName as a regular expression and replaces
                        // every occurrence, including column qualifiers such as X_Hr.HOUR.
                        sql = sql.replaceAll(oldTableName,newTableName);
                    }
                }
                System.out.println(" 3. Replaced SQL QUERY is =="+sql);

                // Re-parses and re-formats both dates. A null or unparseable value throws
                // IllegalArgumentException here, outside any local catch, so the calling method's
                // catch returns its original SQL.
                startDate = toQueryTime(startDate);
                endDate = toQueryTime(endDate);

                String criteria = null;
                /* THIS PART OF THE CODE APPENDS THE CRITERIA FOR THE HOURLYXXXX AND DAILYXXX TABLES */
                if(!isSysLogTables(sql)){
                    if("ReportSummary".equals(oldTableName)) {
                        // ReportSummary filters on its DAY column; the other aggregate tables
                        // filter on HOUR.
                        criteria = newTableName+".DAY BETWEEN '"+startDate+"' AND "+"'"+endDate+"'";
                    }else{
                        criteria = newTableName+".HOUR BETWEEN '"+startDate+"' AND "+"'"+endDate+"'";
                    }
                    sql = appendCriteria(criteria,sql,newTableName+".Hour");
                }else{//FOR EVENTLOG SYSLOG PART..
                    try {
                            // Plain event and syslog tables filter on TIMESTAMP in epoch
                            // milliseconds, while the trend tables filter on HOUR with the
                            // formatted text.
                            if(!sysTrendTable.contains(oldTableName)){
                                long start = newTimeFormat.parse(startDate).getTime();
                                long end =newTimeFormat.parse(endDate).getTime();
                                System.out.println(" TIME CRITERIA == "+start+" "+end);
                                // Uses the old table name because syslog queries are never renamed
                                // above.
                                criteria = oldTableName+".TIMESTAMP BETWEEN '"+start+"' AND '"+end+"' ";
                                sql = appendCriteria(criteria,sql,oldTableName+".TIMESTAMP");
                            }else{   
                                System.out.println(" TIME CRITERIA FOR SYSLOG TREND TABLES == "+startDate+" "+endDate);
                                criteria = oldTableName+".HOUR BETWEEN '"+startDate+"' AND '"+endDate+"' ";
                                sql = appendCriteria(criteria,sql,oldTableName+".HOUR");
                            }        
                    }catch(Exception e) {
                        e.printStackTrace();
                        System.err.println("Exception while parsing the date...");
                        return sql;
                    }
                }
                System.out.println(" 4. Last SQL is =="+sql);
                return sql;
    }
    /* PARSES THE GIVEN DATE AND RETURNS IT IN THE yyyy-MM-dd HH:mm:ss FORMAT USED IN THE QUERY */
    private String toQueryTime(String date) {
        if(date == null) {
            throw new IllegalArgumentException("Date is null");
        }
        // Parsing from position 0 ignores any text after a valid date, and a null result, rather
        // than an exception, signals failure.
        Date parsed = newTimeFormat.parse(date, new ParsePosition(0));
        if(parsed == null) {
            throw new IllegalArgumentException("Unparseable date");
        }
        return newTimeFormat.format(parsed);
    }

    /* APPENDS THE TIME CRITERIA FOR THE TIME FRAME EG 
        LASTHOUR LASTWEEK ETC */
    public String appendTimeCriteria(String sql,String timeFrame) {
        
        String oldTableName = getOldTableName(sql);
 
    // Same table filter as appendTimeCriteriaForRange. Here the check sits outside the try, so its
    // exceptions reach the caller.
    if((sysTrendTable.contains(oldTableName))|| (!(oldTableName.toLowerCase().endsWith("trend") || ("Resources".equals(oldTableName)) || noTimeCriteriaTables.contains(oldTableName)))) {
        System.out.println("1. Table Name is =="+oldTableName);
        String startDate = null;
        String endDate = null;
        String tableExtension = null;
        Calendar calendar = null;
        try {   
            /* THIS PART OF THE CODE COMPUTES THE START AND THE END DATES FROM THE TIMEFRAME GIVEN DYNAMICALLY */
            if("LastHour".equals(timeFrame)) {
                calendar = new GregorianCalendar();
                // Every timeframe ends at the current time; only the start point and the fixed
                // suffix differ.
                endDate = newTimeFormat.format(calendar.getTime());
                calendar.add(Calendar.HOUR,-1);
                startDate = newTimeFormat.format(calendar.getTime());
                tableExtension = "Hr";
            }else if("LastWeek".equals(timeFrame)) {
                calendar = new GregorianCalendar();
                endDate = newTimeFormat.format(calendar.getTime());
                calendar.add(Calendar.WEEK_OF_MONTH,-1);
                startDate = newTimeFormat.format(calendar.getTime());
                tableExtension = "Dy";
            }else if("LastMonth".equals(timeFrame)) {
                calendar = new GregorianCalendar();
                endDate = newTimeFormat.format(calendar.getTime());
                calendar.add(Calendar.MONTH,-1);
                startDate = newTimeFormat.format(calendar.getTime());
                tableExtension = "Dy";
            }else if("LastQuarter".equals(timeFrame)) {
                calendar = new GregorianCalendar();
                endDate = newTimeFormat.format(calendar.getTime());
                calendar.add(Calendar.MONTH,-3);
                startDate = newTimeFormat.format(calendar.getTime());
                // Unlike the range method, the suffix here is fixed per timeframe: LastHour uses
                // Hr, LastQuarter uses Mo, and LastWeek, LastMonth and any other value use Dy.
                tableExtension = "Mo";
            }else {
                calendar = new GregorianCalendar();
                endDate = newTimeFormat.format(calendar.getTime());
                // Any timeframe that is not named above, including null, falls back to the last 24
                // hours.
                calendar.add(Calendar.DATE,-1);
                startDate = newTimeFormat.format(calendar.getTime());
                tableExtension = "Dy";
            }
            
            System.out.println("1. Mod Table Name is =="+oldTableName);
                
                /* REPORTSUMMARY TABLE NEED NOT BE CHANGED... */

                if("ReportSummary".equals(oldTableName)) {
                   return  commonAppendTimeCriteria(oldTableName,oldTableName,sql,startDate,endDate);
                }
                
                String tablePrefix = getTablePrefix(oldTableName);
                String newTableName = tablePrefix+tableExtension;
                return commonAppendTimeCriteria(newTableName,oldTableName,sql,startDate,endDate);
        }catch(Exception ee) {
            ee.printStackTrace();
            System.out.println(" Exception while parsing TimeFrame SQL "+timeFrame+" sql "+sql);
        }
    }
        return sql;
    }

    /**
     * Appends time criteria based on the timeframe.
     * @param criteria Criteria String.
     * @param sqlString Query string to be appended.
     * @param frequency Frequency of the timeframe.
     * @param pattern Pattern passed on to the criteria insertion.
     * @return String Returns the appended the timeframe.
     */
    public String appendCriteria(String criteria,String sqlString,
                                 String frequency,String pattern) {
        String toReturnSQL = null;
        // Any frequency other than Hourly returns sqlString unchanged, with no criterion added.
        if("Hourly".equalsIgnoreCase(frequency)) {
            StringBuffer cr = new StringBuffer();
            String tempSql = sqlString.toLowerCase();
            // Positions come from the lowercased copy but are used to cut the original text. The
            // table name runs from just after the first from to the first inner join. Without a
            // join, it runs to the end of the token after from, or to the end of the string.
            int frmIndex = tempSql.indexOf("from");
            int firstIJIndex = tempSql.indexOf("inner join");
            if(firstIJIndex < 0) {
                Matcher fromMatcher = fromSmallPattern.matcher(tempSql);
                firstIJIndex = fromMatcher.find() ? fromMatcher.end(1) : tempSql.length();
            }
            String tableName = (sqlString.substring(frmIndex+4,firstIJIndex)).trim();
            // For example, a query on X_Dy joined to TimeInDays becomes a query on X_Hr joined to
            // TimeInHours, with TID_ID and DAY_ID replaced by TIH_ID and HOUR_ID.
            if(!tableName.endsWith("Hr")){
                String toRepWith = (getTablePrefix(tableName)+"Hr").trim();
                toReturnSQL = replaceStr(sqlString, tableName, toRepWith, frmIndex, firstIJIndex);
                toReturnSQL = replaceStr(toReturnSQL, "TimeInDays", "TimeInHours", frmIndex, firstIJIndex);
                toReturnSQL = replaceStr(toReturnSQL, "TimeInMonths", "TimeInHours", frmIndex, firstIJIndex);
                toReturnSQL = replaceStr(toReturnSQL, "TID_ID", "TIH_ID", frmIndex, firstIJIndex);
                toReturnSQL = replaceStr(toReturnSQL, "TIM_ID", "TIH_ID", frmIndex, firstIJIndex);
                toReturnSQL = replaceStr(toReturnSQL, "DAY_ID", "HOUR_ID", frmIndex, firstIJIndex);
                toReturnSQL = replaceStr(toReturnSQL, "MONTH_ID", "HOUR_ID", frmIndex, firstIJIndex);
                toReturnSQL= toReturnSQL==null?sqlString:toReturnSQL;
            }else {
                toReturnSQL = sqlString;
            }
            // The criterion is added after the swap, so pattern should name the hourly column.
            toReturnSQL = appendCriteria(criteria,toReturnSQL,pattern);
            System.out.println("[LaUtil] After appending the criteria sql is "+toReturnSQL);
        }
        return toReturnSQL==null?sqlString:toReturnSQL;
    }
    private String replaceStr(String sql,String toReplace,String with,int frmIndex,int firstIJIndex){
        StringBuffer sb = new StringBuffer();
        // Replaces every occurrence in the whole string, not only inside the from-to-join span.
        int tDysIndex = sql.indexOf(toReplace);
        int lastIndex = 0;
        // The loop ends when indexOf returns -1 or 0, so a match at the very start is left in
        // place and also stops the scan.
        while(tDysIndex>0) {
            sb.append(sql.substring(lastIndex,tDysIndex));
            // A space is put before the replacement only when the match lies after the join index
            // and before the from index.
            if((frmIndex>tDysIndex) && (tDysIndex > firstIJIndex)) {
                sb.append(" ");
            }
            sb.append(with);
            lastIndex = tDysIndex+toReplace.length();
            tDysIndex = sql.indexOf(toReplace,tDysIndex+1);
        }
        sb.append(sql.substring(lastIndex,sql.length()));
        return sb.toString();
    }
    /**
     * Appends time criteria based on the timeframe.
     * @param criteria Criteria String
     * @param sqlString Query string
     * @return String Returns the appended query.
     */
    public String appendCriteria(String criteria,
                                 String sqlString,String pattern) {
        int mark = -1;
        StringBuffer sb  = new StringBuffer(sqlString);
        String tempSql = sqlString.toLowerCase();
        int grp = tempSql.indexOf("group by");
        int ord = tempSql.indexOf("order by");
        // When neither clause appears after the start, mark stays -1 (or 0), and -1 later means
        // the end of the string.
        if(grp <=0 && ord <=0){
            mark = grp;
        }else {
            // Picks the earlier of group by and order by, skipping whichever is missing. With grp
            // 50 and ord 70 this gives 50; with grp -1 and ord 70 it gives 70.
            mark = grp>ord?((ord==-1)?grp:ord):((grp==-1)?ord:grp);
        }
        StringBuffer crtBuff = new StringBuffer();
        int whereIndex = tempSql.indexOf("where");
        if(whereIndex > 0){
            // Looks for an earlier criterion on the same column after where, using the lowercased
            // SQL.
            int index = tempSql.lastIndexOf(pattern);
            if(index>whereIndex){
                // A criterion already present before order by gets the new criterion added in
                // front of it with OR. If it lies after order by, nothing is added.
                if(ord>0 && index<ord){
                    mark = index;
                    crtBuff.append(criteria);
                    crtBuff.append(" OR ");
                }
            }else{
                // For "select a from T where x=1 group by a", " AND ( criteria ) " is inserted
                // just before group by.
                crtBuff.append(" AND ");
                crtBuff.append(" ( ");
                crtBuff.append(criteria);
                crtBuff.append(" ) ");
            }
        }else{
            // Without a where clause, a new one is opened at mark, which is before group by or
            // order by, or at the end.
            crtBuff.append(" where ( ");
            crtBuff.append(criteria);
            crtBuff.append(" ) ");
        }
        mark=mark == -1?sb.length():mark;
        sb.insert(mark,crtBuff.toString());
        return sb.toString();
    }

    /**
     * Converts the IS0 time format to string.
     * @param date IS0 format timestamp.
     * @return Date in string format.
     */
    public String getStringDate(String date) {
        if(date == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        // Keeps year, month, day and hour from a yyyy-MM-dd HH:mm:ss value and gives yyyyMMddHH.
        // The input needs at least 13 characters.
        sb.append(date.substring(0,4));
        sb.append(date.substring(5,7));
        sb.append(date.substring(8,10));
        sb.append(date.substring(11,13));
        return sb.toString();
    }

    /**
     * Checks whether the hour, min or second columns are included in the join.
     * @param sql Query string.
     * @return boolean If column is included returns true elst false.
     */
    public boolean checkForJoinColumns (String sql) {
        boolean toReturn = false;
        String[] tableNames = {"timeinhours","timeindays","timeinmonths"};
        sql = sql.toLowerCase();
        int frmIndex = sql.indexOf("from");
        int whereIndex = sql.indexOf("where");
        // Without a where clause, the search runs to the end of the SQL.
        whereIndex = whereIndex < 0 ?sql.length():whereIndex;
        for(int i=0;i<3;i++) {
            // True as soon as any of the three time dimension tables appears between from and
            // where.
            int index = sql.indexOf(tableNames[i],frmIndex);
            if(index > frmIndex && index < whereIndex) {
                toReturn = true;
                break;
            }
        }
        return toReturn;
    }

    /**
     * Builds the criteria for the query with the given arguments.
     * @param sb SQL String where criteria has to be added.
     * @param tableName Tablename for that criteria.
     * @param columnName ColumnName for the criteria
     * @param comparator Comparator between columnName and value.
     * @param value Value for the columnName
     * @return String Built criteria string else null.
     */
    public String buildCriteria(String sb,String tableName,String columnName,String comparator,String value){
        // Matches when tableName occurs in sb followed by at least one more character, because the
        // unescaped dot in the middle group accepts any character.
        String findPattern = "("+tableName+" )|("+tableName+".)|("+tableName+",)";
        Pattern p = Pattern.compile (findPattern);
        Matcher m = p.matcher (sb);
        if(m.find()) {
            StringBuffer criteria = new StringBuffer();
            criteria.append(" ");
            criteria.append(tableName);
            criteria.append(".");
            criteria.append(columnName);
            // The bw comparator inserts value unquoted, so the caller must supply the full "a AND
            // b" text. Any other comparator becomes an equality with value in single quotes.
            if(comparator.equalsIgnoreCase ("bw")) {
                criteria.append (" BETWEEN ");
                criteria.append (value);
            }else {
                criteria.append (" = ");
                criteria.append ("'");
                criteria.append (value);
                criteria.append ("'");
            }
            criteria.append (" ");
            return criteria.toString();
        }
        // Null tells the caller that the table is absent from sb and that no criterion was built.
        return null;
    }
    public int getType(String timeFrame){
        int type = -1;
        // Codes 1 to 4 feed the switch in getSysCriteria; -1 selects its default branch.
        if("Today".equals(timeFrame)){
            type=1;
        }else if("Yesterday".equals(timeFrame)){
            type=2;
        }else if("Week".equals(timeFrame)){
            type=3;
        }else if("Month".equals(timeFrame)){
            type=4;
        }else {
            type=-1;
        }
        return type;

    }
    public String getSysCriteria(int type) {
        StringBuffer sysCriteria = new StringBuffer();
        switch(type) {
        // Gives "start AND end" in epoch milliseconds. Today runs from now to the same time
        // tomorrow, not from midnight.
        case 1 : sysCriteria.append(getDate(0));
                 sysCriteria.append(" AND ");
                 sysCriteria.append(getDate(1));
                 break;
        case 2 : sysCriteria.append(getDate(-1));
                 sysCriteria.append(" AND ");
                 sysCriteria.append(getDate(0));
                 break;
        case 3 : sysCriteria.append(getDate(-7));
                 sysCriteria.append(" AND ");
                 sysCriteria.append(getDate(0));
                 break;
        // The month window is a fixed 30 days, which is 2592000000 milliseconds back from now.
        case 4 : sysCriteria.append(getDate(0)- (30*24*60*60*1*1000L));
                 sysCriteria.append(" AND ");
                 sysCriteria.append(getDate(0));
                 break;
        // Any other type leaves the buffer empty, so the method returns an empty string, not null.
        default: System.out.println(" Inside All Block, Hence returing Null ");
        }
        return sysCriteria.toString();
    }
}
