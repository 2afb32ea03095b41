/*
 * Builds and runs the SQL for a named report building block and wraps the rows in a dataset model.
 * getDataSource caches models per block name in a static DataSourceHolder and calls generateReport
 * on a miss. generateReport loads the block's definition rows through DataAccess: the
 * report-specific mapping first when a reportId parses, otherwise the block alone. It then runs
 * each parameter query into the context map, optionally adds time criteria, and substitutes $name
 * placeholders. Finally it executes the SQL on a RelationalAPI connection and builds the model
 * class picked by datasetType through reflection, and any exception inside it turns into a null
 * result.
 */
package com.adventnet.la;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLConstructor {
  /**
   * Shared cache keyed by block name; only getDataSource reads or writes it, so generateReport
   * called directly always queries afresh.
   */
  private static DataSourceHolder holder = new DataSourceHolder();
  /**
   * Accepts only word characters and dots, so "eventlog.timestamp" passes while "a b" or "a,b"
   * fail and leave the SQL unsorted.
   */
  private static final Pattern ORDER_BY_COLUMN_PATTERN = Pattern.compile("[\\w.]+");
  
  /**
   * On a cache hit the reportCtxt and datasetType arguments are ignored entirely; on a miss the
   * result, even a null one, is handed to holder.set.
   */
  public static TableDatasetModel getDataSource(String rbbname,Map reportCtxt,int datasetType){
  	TableDatasetModel model=holder.get(rbbname);
  	if(model==null){
  		model=generateReport(rbbname,reportCtxt,datasetType);
  		holder.set(rbbname,model);
  	}
  	return model;
  }

  /**
   * Type 0 falls through to the RSDatasetModel branch of the non-paged path.
   */
  public static TableDatasetModel generateReport(String rbbname,Map reportCtxt){
  	return generateReport(rbbname,reportCtxt,0);
  	
  }

  public static TableDatasetModel generateReport(String rbbname,Map reportCtxt,int datasetType){
    DataObject dobj=null; 
    ResultSet rs=null;
    TableDatasetModel model=null;
    boolean fallback=false;
 
    Connection con=null;
    try{
	  // A missing "reportId" makes id null, and Long.valueOf(null) throws NumberFormatException
	  // like any non-numeric text, so both cases end with reportId null and the block-only query.
	  String id=reportCtxt.get("reportId")==null?null:reportCtxt.get("reportId").toString();
	  Long reportId=null;
	  try{
		  reportId=Long.valueOf(id);
	  }catch(NumberFormatException e){
		  reportId=null;
	  }
    	  SelectQuery sq=null;
    	  List tableNames= new ArrayList();
	
 	  Row row=null;
	  // Criteria for the fallback query, matching the block by name alone.
	  row=new Row("ReportBuildingBlock");
	  row.set("RBBNAME",rbbname);

    if(reportId!=null) {  
	try{
	  	List criteria=new ArrayList();
	
          	Row row1= new Row("ReportConfigToRBBMapping");
	  	row1.set("REPORTID",reportId);
	  	row1.set("RBBNAME",rbbname);
	  	criteria.add(row1);
	
	  	// Flags pair positionally with the six table names added next.
	  	boolean[] boolArray = {false,false,true,true,true,true};
	  	tableNames.add("ReportConfigToRBBMapping");
	  	tableNames.add("ReportBuildingBlock");
	  	tableNames.add("ReportBuildingBlockParams");
	  	tableNames.add("ReportBuildingBlockColumn");
	  	tableNames.add("ReportBuildingBlockColumnDefaults");
	  	tableNames.add("ReportBuildingBlockGraphOptions");
	
		sq=QueryConstructor.get(tableNames, boolArray,QueryConstructor.formCriteria(criteria));
	
	  	// Column defaults are ordered before the blocks, both by their ORDERID.
	  	SortColumn sort = new SortColumn("ReportBuildingBlockColumnDefaults","ORDERID", true);
	  	sq.addSortColumn(sort);
	  	sort = new SortColumn("ReportBuildingBlock","ORDERID", true);
	  	sq.addSortColumn(sort);
	  	
	        dobj=DataAccess.get(sq);
	  	//parse params
	  	updateParams(dobj,reportCtxt);
  	}catch(Exception e){
		e.printStackTrace();
		fallback=true;
		sq=null;
		// Emptied so the fallback branch starts a fresh list instead of appending its five names
		// after these six.
		tableNames.clear();
	}
	// A result without the mapping table means no row links this reportId to this block, so the
	// block-only query replaces it; after an exception dobj stays null and fallback is already
	// set.
	if(dobj!=null && (! dobj.containsTable("ReportConfigToRBBMapping"))) {
		//nothing found
		fallback=true;
		tableNames.clear();
	}
		
    }

    // When the fallback follows a successful first query, updateParams runs a second time and
    // overwrites the context keys it set before.
    if(reportId==null || fallback) {
	boolean[] boolArray = {false,true,true,true,true};
        tableNames.add("ReportBuildingBlock");
        tableNames.add("ReportBuildingBlockParams");
        tableNames.add("ReportBuildingBlockColumn");
        tableNames.add("ReportBuildingBlockColumnDefaults");
        tableNames.add("ReportBuildingBlockGraphOptions");

        sq=QueryConstructor.get(tableNames,boolArray,QueryConstructor.formCriteria(row));

        SortColumn sort = new SortColumn("ReportBuildingBlockColumnDefaults","ORDERID", true);
        sq.addSortColumn(sort);
        sort = new SortColumn("ReportBuildingBlock","ORDERID", true);
        sq.addSortColumn(sort);
        dobj=DataAccess.get(sq);
        updateParams(dobj,reportCtxt);
    }

	  
	 // The report-specific GENSQL takes precedence over the block's own SQLSTRING.
	 String sql=null;
	 if(dobj.containsTable("ReportConfigToRBBMapping"))
	 	 sql=(String)dobj.getFirstValue("ReportConfigToRBBMapping","GENSQL");
	 else
		sql=(String)dobj.getFirstValue("ReportBuildingBlock","SQLSTRING");
	  	 
		
	// Only the key's presence matters; its value is never read.
	if(reportCtxt.get("applyTimeCriteria")!=null)   //for the time comparison
		sql=getSqlBasedOnTimeFrame(rbbname,dobj,sql,reportCtxt); 

    	RelationalAPI relAPI= RelationalAPI.getInstance();
  	con=relAPI.getConnection();
	
	// Paged mode runs a count query and a range query; "Start_Index" and "End_Index" must be
	// decimal strings, or parseInt throws and the outer catch returns null.
	if( reportCtxt.get("completeData")!=null ) { //paged data with total count
		ResultSet result_count=null;
		ResultSet result_data=null;	
		try{
			String[] sqls=getSQLs(sql,reportCtxt);
			result_count= getResultSet(prepareSQL(sqls[0],reportCtxt),con);
			String preparedSQL = prepareSQL(sqls[1],reportCtxt);
			 result_data = getResultSet(appendOrderByColumn(preparedSQL,reportCtxt),con);
			// Passing false selects the five-argument constructor whose last parameter is a
			// boolean.
			model=getModel("com.adventnet.la.TableDatasetModel",rbbname,result_data,dobj,reportCtxt,false);
			// The count query keeps every row, so its row count is the total the model reports.
			updateTotalCount(model,result_count);
		}catch(Exception exp){
			 exp.printStackTrace();
			 throw exp;
		}finally{
			// Only the result sets and their statements close here; the connection closes in the
			// outer finally.
			if(result_count!=null) closeResultSet(result_count);
			if(result_data!=null) closeResultSet(result_data);
		}
	}else{
		sql=prepareSQL(sql,reportCtxt);
	
  		rs= getResultSet(sql,con);
	      	// All three choices use the four-argument constructor; 1 gives ReportDS, 2 gives
	      	// TableDatasetModel, anything else RSDatasetModel.
	      	if(datasetType == 1)	
			model=getModel("com.adventnet.la.ReportDS",rbbname,rs,dobj,reportCtxt);
	      	else if(datasetType == 2)
	      		model=getModel("com.adventnet.la.TableDatasetModel",rbbname,rs,dobj,reportCtxt);      	
	      	else 
	    		model=getModel("com.adventnet.la.RSDatasetModel",rbbname,rs,dobj,reportCtxt);  


	}
     }catch(Exception excep){
          System.out.println(" Exception while Fetching Data "+excep);
	  excep.printStackTrace();
          return null;
     }finally{
        try{
			// rs is assigned only in the non-paged path, so paged result sets are never closed
			// twice.
			if(rs!=null) closeResultSet(rs);
			if(con!=null) con.close();
		}catch(Exception e){
			e.printStackTrace();
			rs=null;
			con = null;
		}
    }
	 return model;
    }

	/*
	 This method is used to  append the sql with the Order By clause, only if mode and column details r passed from the event.
	*/
	private static String appendOrderByColumn( String sql, Map context){
			// Both keys must be present; e.g. orderBy "c" and mode "desc" on "select a from t
			// order by b limit 0 , 10" yields "select a from t  order by c desc limit 0 , 10".
			String orderByColumn = (String)context.get("orderBy");
			String mode = (String)context.get("mode");
			if( orderByColumn == null ||  mode == null)
			{
				return sql;
			}
			orderByColumn = orderByColumn.trim();
			mode = mode.trim();
			if( !ORDER_BY_COLUMN_PATTERN.matcher(orderByColumn).matches() ||
				!("asc".equalsIgnoreCase(mode) || "desc".equalsIgnoreCase(mode)))
			{
				return sql;
			}
			String toReturnSQL = null;

			String tempSQL = sql.toLowerCase();
			// Positions come from the lower-cased copy and cut the original; a match at index 0 or
			// none counts as absent, and without "limit" the SQL is returned unchanged even if it
			// has no ORDER BY.
			int orderByIndex = tempSQL.indexOf("order by");
			int limitIndex =  tempSQL.indexOf("limit");
			if( orderByIndex > 0 && limitIndex > 0)
			{
				toReturnSQL = sql.substring(0,orderByIndex) + " order by "+ orderByColumn +" " + mode + " " + sql.substring(limitIndex,sql.length());
			}else if(limitIndex > 0)
			{
				toReturnSQL =  sql.substring(0,limitIndex) + " order by "+ orderByColumn +" " + mode + " " + sql.substring(limitIndex,sql.length());
			}else
			{
				toReturnSQL = sql;
			}

			System.out.println("[SQLConstructor.appendOrderByColumn] Before returing Query is " + toReturnSQL);
			return toReturnSQL;

	}
	private static boolean checkforSyslogTables(String sql)
	{
		return false;
	}
	/**
	 * Narrows sql by time, using the explicit startDate/endDate range when "DateRange" is "true",
	 * otherwise the named "timeFrame"; a null from LaUtil leaves sql as given.
	 */
	private static String getSqlBasedOnTimeFrame(String rbbname,DataObject dobj,String sql,Map reportCtxt)
	{
		String toReturnSql = null;
		String rbbType = null;
		String criteria = null;
		String dateRange=(String)reportCtxt.get("DateRange");
		
		if ( checkforSyslogTables(sql))
		{
			StringBuffer sysCriteria= new StringBuffer();
		
			if("true".equals(dateRange))//getting start and end date
			{
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm");
				String start = (String)reportCtxt.get("startDate");
				String end = (String)reportCtxt.get("endDate");
				try
				{
					sysCriteria.append(" ");
					sysCriteria.append((sdf.parse(start)).getTime());
					sysCriteria.append(" AND ");
					sysCriteria.append((sdf.parse(end)).getTime());
					sysCriteria.append(" ");
				}catch(Exception e){
					e.printStackTrace();
					System.err.println("Exception while parsing the date...");
					return sql;
				}
			}else{
				String timeFrame=(String)reportCtxt.get("timeFrame");
				int type = LaUtil.getInstance().getType(timeFrame);
				sysCriteria.append(LaUtil.getInstance().getSysCriteria(type));
			
			}
			String crt = LaUtil.getInstance().buildCriteria(sql,"EventLog", "TIMESTAMP","bw", sysCriteria.toString());
			if(crt != null)
			return LaUtil.getInstance().appendCriteria(crt, sql, "eventlog.timestamp");
			
			crt = LaUtil.getInstance().buildCriteria(sql,"SysLog", "TIMESTAMP","bw", sysCriteria.toString());	
			return LaUtil.getInstance().appendCriteria(crt, sql, "syslog.timestamp");
		}
	
		if("true".equals(dateRange))
		{
			String start = (String)reportCtxt.get("startDate");
			String end = (String)reportCtxt.get("endDate");
			if ( LaUtil.isSysLogTables(sql) )
			{
				// Syslog SQL is split on lower-case "union" only, each part gets its own criteria,
				// and the parts are rejoined with " union "; an upper-case UNION is not split.
				Vector v =  tokenize(sql,"union",false);
				StringBuffer sysSqlBuffer =  new StringBuffer();
				for(int i=0;i<v.size();i++)
				{
					String sqlToken = (String)v.get(i);
					String returnToken = LaUtil.getInstance().appendTimeCriteriaForRange(sqlToken,start, end);
					if (i!= 0) sysSqlBuffer.append(" union ");
					sysSqlBuffer.append(returnToken);
				}
				toReturnSql = sysSqlBuffer.toString();
			}else
			{
				toReturnSql = LaUtil.getInstance().appendTimeCriteriaForRange(sql,start, end);
			}
			return (toReturnSql == null)? sql:toReturnSql;
		}
	
		String timeFrame=(String)reportCtxt.get("timeFrame");
		if ( LaUtil.isSysLogTables(sql) )
		{
			Vector v =  tokenize(sql,"union",false);
			StringBuffer sysSqlBuffer =  new StringBuffer();
			for(int i=0;i<v.size();i++)
			{
				String sqlToken = (String)v.get(i);
				String returnToken = LaUtil.getInstance().appendTimeCriteria(sqlToken,timeFrame);
				if (i!= 0) sysSqlBuffer.append(" union ");
				sysSqlBuffer.append(returnToken);
			}
			toReturnSql = sysSqlBuffer.toString();
		}else
		{
			toReturnSql = LaUtil.getInstance().appendTimeCriteria(sql,timeFrame);
		}

		return (toReturnSql == null)? sql:toReturnSql;
	}
    /**
     * Index 0 holds the count SQL, index 1 the SQL limited to the requested range.
     */
    private static String[] getSQLs(String mainSql,Map reportCtxt){
    	  String[] sqls=new String[2];
	  String countSQL = getCountSql(mainSql);
	  sqls[0]=countSQL;
	  int frmIndex=Integer.parseInt((String)reportCtxt.get("Start_Index"));
	  int toIndex=Integer.parseInt((String)reportCtxt.get("End_Index"));
	  String modSql=getSqlForRange(frmIndex,toIndex,mainSql);
	  sqls[1]=modSql;
	  return sqls;	  
    }

    /**
     * Cuts at the first "limit" and ends with " ; ", e.g. "select * from t limit 0 , 50" becomes
     * "select * from t  ; "; SQL without "limit" past index 0 is returned as is.
     */
    private static String getCountSql(String mainSql){
	   if(mainSql.indexOf("limit")>0){
    	  		String tempSql=mainSql.substring(0,mainSql.indexOf("limit"));
    	  		String toReturn = tempSql + " ; ";
    	  		return toReturn;
    	   }else {
    	        return mainSql;
           }
    }

    /**
     * Replaces any existing limit, or text after the first ";", with the two indexes in order,
     * e.g. start 20 and end 10 give "... limit 20 , 10".
     */
    private static String getSqlForRange(int start,int end,String mainSql){
	if(mainSql.indexOf("limit")>0){
		String limitSql=mainSql.substring(0,mainSql.indexOf("limit"));
    		limitSql=limitSql.concat(" limit "+start+" , "+end);
		return limitSql;
	  }else{
	  	if(mainSql.indexOf(";")>0)
	  		mainSql=mainSql.substring(0,mainSql.indexOf(";"));  
	  	mainSql=mainSql.concat(" limit "+start+" , "+end); 
	  	return mainSql;
    	 }		
		
    }

    /**
     * Counts by stepping through every row, so an empty result gives 0.
     */
    private static void updateTotalCount(TableDatasetModel model,ResultSet count)throws Exception{
	int size=0;
    	while(count.next()) size++;
    	model.setTotalRecordsCount(size);
    }
    
  /**
   * With computeTotal false the constructor takes (String, ResultSet, DataObject, Map, boolean)
   * and receives Boolean.FALSE; with true it takes only the first four; the cast throws
   * ClassCastException if the class is not a TableDatasetModel.
   */
  private static TableDatasetModel getModel(String modelName,String rbbname,ResultSet rs,DataObject dobj,Map reportCtxt,boolean computeTotal)throws Exception{
    	Class[] ins=new Class[5];
    	ins=(!computeTotal)?new Class[5]:new Class[4];
    	ins[0]=Class.forName("java.lang.String");
    	ins[1]=Class.forName("java.sql.ResultSet");
    	ins[2]=Class.forName("com.adventnet.persistence.DataObject");
    	ins[3]=Class.forName("java.util.Map");
    	if(!computeTotal)ins[4]=boolean.class;
    	Constructor cons= Class.forName(modelName).getConstructor(ins);
    	Object[] args= new Object[5];
    	args=(!computeTotal)?new Object[5]:new Object[4];
	args[0]=rbbname;
	args[1]=rs;
	args[2]=dobj;
	args[3]=reportCtxt;
	if(!computeTotal)args[4]=new Boolean(computeTotal);
	return (TableDatasetModel)cons.newInstance(args);
 }
 private static TableDatasetModel getModel(String modelName,String rbbname,ResultSet rs,DataObject dobj,Map reportCtxt)throws Exception{
	return getModel(modelName,rbbname,rs,dobj,reportCtxt,true);
 }
 /**
  * Each PARAMSQL runs on its own connection; the first row's columns go into reportCtxt under
  * their column names, where prepareSQL later finds them as $name.
  */
 private static void updateParams(DataObject dobj,Map reportCtxt)throws Exception{
     Iterator paramIterator=dobj.get("ReportBuildingBlockParams","PARAMSQL");
     while (paramIterator.hasNext()){
    	ResultSet rs=null;
        Connection con=null;
    	String paramQuery= (String)paramIterator.next();
    	try{ 
		RelationalAPI relAPI= RelationalAPI.getInstance();
    	        con=relAPI.getConnection();
    	        rs=getResultSet(paramQuery,con);
			
    	        ResultSetMetaData rsMetaData=rs.getMetaData();
    	        int columnCount=rsMetaData.getColumnCount();
    	        // An empty result adds nothing, a later query overwrites keys set by an earlier
    	        // one, and a null column value is stored as Long 1.
    	        if(rs.next()){
    	        	for(int i=1;i<=columnCount;i++){
    	                        String key=rsMetaData.getColumnName(i);
    	                        Object value=rs.getObject(i);
    	                        if (value == null) value = new Long(1);
    	                        reportCtxt.put(key,value);
    	        	}
    	        }
	    	
    	}catch(Exception e){
    		// a failing parameter query is skipped
    	}finally{
    	  if(rs!=null) closeResultSet(rs);
    	  if(con!=null) con.close();
    	}
    }	

  }
  
  /**
   * Each $word is replaced by a computed time range for Today, Yesterday, Week and Month,
   * otherwise by the context value, e.g. "$Host" with Host=web1 becomes web1 and with no Host
   * becomes "Host".
   */
  private static String prepareSQL(String sql,Map reportCtxt){
      String findPattern = "\\$(\\w+)";
      Pattern p = Pattern.compile(findPattern);
      StringBuffer sb = new StringBuffer();
      Matcher m = p.matcher(sql);
      while(m.find()){ 
        String toBeReplaced = m.group(1);
        Object replacement=null;
        if ("Today".equals(toBeReplaced) ||
            "Yesterday".equals(toBeReplaced) ||
            "Week".equals(toBeReplaced) ||
            "Month".equals(toBeReplaced)){
               replacement = getReplacementString(toBeReplaced);
        }else{
               replacement = reportCtxt.get(toBeReplaced);
        }
	  if(replacement==null) replacement=toBeReplaced;
        // appendReplacement reads "$" and "\" in the replacement as group references and escapes,
        // so such characters in a value are not copied literally.
        m.appendReplacement(sb, replacement.toString());
      }
      m.appendTail(sb);
      if(System.getProperty("debug")!=null)
	System.out.println("Replaced Query<->"+sb);
      return sb.toString();
  }

  /**
   * Returns epoch-millisecond bounds as " 'from' AND 'to' "; the upper bound is now, except for
   * Yesterday, which ends at today's midnight.
   */
  private static String getReplacementString(String tobeReplaced){
    String replacedString = null; 
    Long timeNow = new Long(System.currentTimeMillis()); 
    GregorianCalendar cal = new GregorianCalendar(); 
    int year = cal.get(Calendar.YEAR);
    int month = cal.get(Calendar.MONTH);
    int day = cal.get(Calendar.DAY_OF_MONTH);
    int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK); 
    // set() leaves milliseconds untouched, so the next line zeroes them to land exactly on
    // midnight.
    cal.set(year,month,day,0,0,0); //calendar for today 12:00 AM
    cal.set(Calendar.MILLISECOND,0);
    long midniteToday = cal.getTimeInMillis(); 
    if("Today".equals(tobeReplaced)){
	replacedString = " '"+midniteToday+"' AND '"+timeNow+"' ";
    }else if("Yesterday".equals(tobeReplaced)){
	// The lenient calendar rolls day 0 back to the last day of the previous month, so the 1st
	// still works.
	cal.set(year,month,day-1,0,0,0);//calendar for last day 12:00 AM
	long midniteYesterday = cal.getTimeInMillis();
        replacedString = " '"+midniteYesterday+"' AND '"+midniteToday+"' ";
    }else if("Week".equals(tobeReplaced)){
	// Steps back to the most recent Sunday, e.g. Wednesday the 10th gives the 7th; Sunday itself
	// keeps today's midnight.
	if(dayOfWeek==Calendar.SUNDAY)
	    cal.set(year,month,day,0,0,0);//Sunday 12.00 AM
	else if(dayOfWeek==Calendar.MONDAY)
	    cal.set(year,month,day-1,0,0,0);
	else if(dayOfWeek==Calendar.TUESDAY)
	    cal.set(year,month,day-2,0,0,0);
	else if(dayOfWeek==Calendar.WEDNESDAY)
	    cal.set(year,month,day-3,0,0,0);
	else if(dayOfWeek==Calendar.THURSDAY)
	    cal.set(year,month,day-4,0,0,0);
	else if(dayOfWeek==Calendar.FRIDAY)
	    cal.set(year,month,day-5,0,0,0);
	else //Calendar.SATURDAY
	    cal.set(year,month,day-6,0,0,0);
	long midniteWeekBegin = cal.getTimeInMillis();
        replacedString = " '"+midniteWeekBegin+"' AND '"+timeNow+"' ";
    }else if("Month".equals(tobeReplaced)){
        // Day 1 of the current month at midnight, up to now.
        cal.set(year,month,1,0,0,0);//First Day 12.00 AM
	long midniteMonthBegin = cal.getTimeInMillis();
        replacedString = " '"+midniteMonthBegin+"' AND '"+timeNow+"' ";
    }
    return replacedString;
  }

  /**
   * execute returns either rows or an update count; without rows the statement is closed and null
   * is returned, otherwise the open statement is closed later by closeResultSet.
   */
  private static ResultSet getResultSet(String query,Connection con)throws Exception{
	ResultSet rs=null;
 	
	Statement stmt=null;
	try{
                		stmt= con.createStatement();
                		stmt.execute(query);
                		rs = stmt.getResultSet();
			
        }catch(Exception e){
                		e.printStackTrace();     
                		if(stmt!=null) stmt.close();
                		throw e;
        }
	if(rs==null) stmt.close();
	return rs;

	
   }
	private static void closeResultSet(ResultSet rs)throws Exception{
		// The statement is fetched before closing the result set, then closed with it.
		Statement stmt=rs.getStatement();
		rs.close();
		if(stmt!=null) stmt.close();
	}
	/**
		This method returns the tokens parsed from the source string using the given delimiter
		@param input the string to be tokenized
		@param delimiters the delimiter used for parsing the string
		@param delimiterAsGroup if true, the delimiter will also be a part of the token list
		@return Vector of tokens
	*/
	private static Vector tokenize(String input, String delimiters, boolean delimiterAsGroup)
	{       
		// Splits case-sensitively, e.g. "a union b" gives "a " and " b"; a trailing delimiter adds
		// no empty last token because the loop stops at the end, while a leading one yields an
		// empty first token.
		Vector v = new Vector();
		int start=0,end=input.length();
		while(start<end)
		{
			int delimIdx=input.indexOf(delimiters,start);
			if(delimIdx < 0) 
			{                              
				String tok= input.substring(start);
				v.addElement(tok);
				start=end;
			}else 
			{
				String tok = input.substring(start,delimIdx);
				v.addElement(tok);
				start =delimIdx + delimiters.length();
				if(delimiterAsGroup) v.addElement(delimiters);
			}
		}
		return v;
	}

}
