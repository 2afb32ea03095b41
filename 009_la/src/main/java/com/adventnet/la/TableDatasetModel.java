/*
 * Builds an in-memory table from a JDBC result set and serves it to a table navigator view,
 * formatting each cell per column. The constructor reads column names and types and loads
 * per-column formatter, URL and color settings from the ReportBuildingBlockColumn rows of the
 * given DataObject. It then copies every result row into tableData. When total computation is on
 * and at least one row was read, a separate total query is run into totalData. With exactly five
 * rows and a block name outside the exclusion list, an Others row (total minus the summed numeric
 * columns) is appended. formatData adds or removes the total row as the last row, and getValueAt
 * formats each cell as it is read.
 */
package com.adventnet.la;

import com.adventnet.beans.rangenavigator.events.NavigationListener;
import com.adventnet.beans.xtable.SortColumn;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class TableDatasetModel implements TableNavigatorModel
{
	/**
	 * One List per row, holding values in result-set column order; getValueAt indexes it 0-based.
	 */
	protected List tableData;
	protected List columnNames;

	protected SortColumn[] modelSortColumns;
	protected SortColumn[] viewSortColumns;
	protected long startIndex    			= 0;
	protected long endIndex 		 		= 0;
	protected long totalRecords  	 		= 0;
	protected long pageLength   	 		= 0;

	protected String rbbname				= null;
	protected TableModel model              = null;
	/**
	 * Fallback formatter for columns without an entry in formatMap; it stays null if reflective
	 * loading fails.
	 */
	protected DataFormatter defaultFormatter= null;
	/**
	 * When false, getValueAt returns raw values; formatData also uses it to decide whether the
	 * total row is shown.
	 */
	protected boolean format				= true;
	protected Map dataColorMap				= null;
	/**
	 * Legend value to color, from ReportBuildingBlockColumnDefaults rows; a later duplicate value
	 * overwrites the earlier color.
	 */
	protected Map defaultLegendsMap			= null;
	/**
	 * Column name to its whole ReportBuildingBlockColumn row, read by getURL.
	 */
	protected Map urlMap					= null;
	/**
	 * Column name to a formatter instantiated from the row's HANDLER class name; LinkedHashMap
	 * keeps configuration order.
	 */
	protected Map formatMap					= null;
    protected Map reportCtxt                = null;
	protected boolean debug                 = false;
	/**
	 * Values of the total query, flattened into one list; null until getTotal succeeds. This same
	 * list object is appended to tableData, and formatData detects it there by identity.
	 */
	private List totalData                  = null;
	/**
	 * Database type name per column, in column order; setDefaultValueForNull indexes it by the
	 * same position.
	 */
	private List columnTypes				= new ArrayList();
	private Object exclude[]                = { "Trend Projection - BandWidth","Trend Projection - Email Usage","Trend Projection - Event","Trend Projection - FTP Usage","Trend Projection - Web Protocol Usage","Trend Projection - Protocol Usage","BandwidthUsage_Work_Hour","BandwidthUsage_NonWork_Hour","Woking_Hour_Protocol_Usage","NonWoking_Hour_Protocol_Usage","BandwidthUsage_Work_Hour_Table","BandwidthUsage_NonWork_Hour_Table","Woking_Hour_Protocol_Usage_Table","NonWoking_Hour_Protocol_Usage_Table"};
	private List excludeOthers;			    // RBB names for which no Others row is computed


        /**
         * Whether total and Others rows are computed; set from the constructor argument.
         */
        protected boolean computeTotal = true;

	/**
	 * Same as the five-argument constructor with computeTotal true.
	 */
	public TableDatasetModel(String rbbname, ResultSet rs, DataObject dobj, Map reportCtxt)
    {
		this(rbbname,rs,dobj,reportCtxt,true);
	}
      
	public TableDatasetModel(String rbbname, ResultSet rs, DataObject dobj, Map reportCtxt, boolean computeTotal)
    {
		// Any value of the DEBUG system property, even an empty one, switches on console tracing.
		if(System.getProperty("DEBUG") != null)
        {
			this.debug=true;
		}

		this.rbbname=rbbname;
		this.columnNames=new ArrayList();
		this.tableData=new ArrayList();
		formatMap=new LinkedHashMap();
		defaultLegendsMap=new LinkedHashMap();
		dataColorMap=new HashMap();
		urlMap=new LinkedHashMap();
		excludeOthers     =Arrays.asList(exclude);
		this.computeTotal = computeTotal;
		this.reportCtxt   = reportCtxt;
		
		try{
			// Loaded by class name; on failure the stack trace is printed and defaultFormatter
			// stays null.
			defaultFormatter=(DataFormatter)Class.forName("com.adventnet.la.DefaultDataFormatter").newInstance();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// Runs last so that every map it fills already exists.
		updateModel(rs,dobj,computeTotal);
	}
  
	/**
	 * Fills columns, per-column settings and rows from rs and dobj, then the optional total and
	 * Others rows. Any exception is printed and swallowed, so the model keeps whatever was built
	 * before it. rs is read forward once and is not closed here.
	 */
	protected void updateModel(ResultSet rs,DataObject dobj, boolean computeTotal)
    {
		try
        {
            // Key is the column name; the value is a list whose first entry is the 1-based column
            // position, and populateNumberColumns later adds running sums after it.
            Map numberColumns = new HashMap(); 

			ResultSetMetaData rsMetaData = rs.getMetaData();
			int columnCount = rsMetaData.getColumnCount();

			if(debug){System.out.println("DEBUG: [convert] Column Count is "+columnCount);}
			for(int i=1;i<=columnCount;i++)
            {
				if(debug){System.out.println("DEBUG: [convert] ColumnName is "+rsMetaData.getColumnName(i));}
				String colName=rsMetaData.getColumnName(i);
				columnNames.add(colName);

                String colType = rsMetaData.getColumnTypeName(i);
				if(debug){System.out.println("TableDatasetModel: colType is --> "+colType+" column name is --> "+colName);}
                columnTypes.add(colType);
                // Only these three type names count as numeric; columns of other types, such as
                // DECIMAL or BIGINT, get no Others value.
                if( ("DOUBLE".equals(colType)) || ("INTEGER".equals(colType)) || ("FLOAT".equals(colType)) )
                {
                    List values = new ArrayList();  
                    values.add(new Integer(i));
                    numberColumns.put(colName,values);
                }
                if(debug){System.out.println("TableDatasetModel: numberColumns ar --> "+numberColumns);}
			}
			if(dobj.containsTable("ReportBuildingBlockColumn"))
            {
				Iterator rowIt=dobj.getRows("ReportBuildingBlockColumn");
				while(rowIt.hasNext())
                {
					Row row=(Row)rowIt.next();
					String handler=null;
					// HANDLER names a DataFormatter class; a class that fails to load or cast is
					// logged, and that column falls back to defaultFormatter.
					if((handler=(String)row.get("HANDLER"))!=null)
                    {
						try{  
							formatMap.put(row.get("COLUMNNAME"),(DataFormatter)Class.forName(handler).newInstance());
						}catch(Exception ex)
                        {
							System.err.println("Exception in RSDataSetModel<->"+row+"<->"+ex);
						}
					}
					// Stored even without a handler, so getURL works for every configured column.
					urlMap.put(row.get("COLUMNNAME"),row);
					if(debug){System.out.println("columnNames<TRK ->"+columnNames+"<->"+row);}     
					populateColorMap(row);
					if(debug){System.out.println("Mapping found <-> initializing defaultLegendsMap TRK"+dobj+"<->"+row);}
					// Reads only the defaults rows that are children of this column row.
					Iterator coIt=dobj.getRows("ReportBuildingBlockColumnDefaults",row);
					while(coIt.hasNext())
                    {  
						Row col=(Row)coIt.next();
						if(debug){System.out.println("It rowTRK<->"+col); System.out.println(col.get("VALUE")+"<RBBCD>"+col.get("COLOR"));}
						defaultLegendsMap.put(col.get("VALUE"),col.get("COLOR"));     
					}   
				}
			}

			// Counts rows read from rs, not columns, including any row for which getRowData
			// returns null.
			int processedColumns = 0;

			while(rs.next())
            {
				List rowData = getRowData(rs,columnCount);
                if(rowData != null)
                tableData.add(rowData);
	
				++processedColumns; 

			}

          if(debug){System.out.println("DEBUG  "+model);  }
		
          if (debug){System.out.println("TableDatasetModel: count of processedColumns is "+processedColumns);}

        // The total query runs only when the main query returned at least one row.
        if(processedColumns >= 1 && computeTotal)
            getTotal(rbbname);

         // The Others row needs exactly five rows and a loaded total. Example: numeric column 3
         // with values 10, 20, 5, 5 and 10 sums to 50, and a total of 80 gives Others 30.0. The
         // row is appended after the data rows and before any total row that formatData adds.
         if ((processedColumns == 5) && (!checkIfOthersNeeded(rbbname)) && computeTotal)
         {   
            populateNumberColumns(numberColumns,tableData);
            if (debug){System.out.println("TableDatasetModel: count of numberColumns is "+numberColumns);}
            getOthers(numberColumns);
        }
	}	
    catch(Exception ex)
    {
		ex.printStackTrace();
	}
		if(debug)
			System.out.println("Started<->"+columnNames+"<->"+tableData+"<->"+tableData.size());
	}
	
	/**
	 * Merges the color map that ColorProducer builds for this row's TABLENAME, COLUMNNAME and
	 * COLORCOLUMN into dataColorMap. A row missing any of the three adds nothing, and keys already
	 * present are overwritten.
	 */
	private void populateColorMap(Row row)
	{  
		 String columnName = (String)row.get("COLUMNNAME");
		 String tableName  = (String)row.get("TABLENAME"); 
		 String colorColumn= (String)row.get("COLORCOLUMN");
		 
		  
		  if(columnName == null || tableName == null || colorColumn == null)
		  	return;
		  
		  HashMap tempColorMap = ColorProducer.getColorMap(tableName,columnName,colorColumn);
		  
		  dataColorMap.putAll(tempColorMap);
		  
		  debug(" RESULT OF DATACOLOR MAP=="+dataColorMap);
		   
	}

    /**
     * Returns true when rbbname is in the exclusion list, meaning Others must be skipped; the
     * caller negates the result.
     */
    private boolean checkIfOthersNeeded(String rbbname)
    {
		if (debug)
        	System.out.println("TableDatasetModel.checkIfOthersNeeded()  " + excludeOthers);

        return (excludeOthers.contains(rbbname)) ? true : false;
    }

    /**
     * Sums each numeric column over all rows, reading the cell at position minus one. The first
     * non-null cell is stored as a string at index 1. Each later cell is parsed, added to the sum,
     * and the result is inserted at index 1, pushing older sums right, so index 1 always holds the
     * current sum. Example: cells 10 then 20 give [3, "10"], then [3, "30.0", "10"]. A non-numeric
     * string makes parseDouble throw.
     */
    private void populateNumberColumns(Map numberColumns, List tableData)throws Exception
    {
        int maxCount = tableData.size();


        for (int j=0;j<maxCount;j++)
        {
            List rowData = (List)tableData.get(j);
	        Object[] keys = numberColumns.keySet().toArray();
        	int len = keys.length;
	        for (int i=0;i<len;i++)
        	{
                String key          = (String)keys[i];
	        	List values         = (List)numberColumns.get(key);
    	        Integer pos         = (Integer)values.get(0);
        	    Object val = rowData.get(pos.intValue() - 1);
			// null values are skipped when summing
			  
        	    if((values.size() == 1) && (val != null))
        	        values.add(val + "");
        	    else if(val != null)
        	    {
						// convert val to double and add it to the running sum
						double temp = (Double.parseDouble(val.toString()));
						double toAdd = Double.parseDouble(values.get(1) + "")+ temp;
     	                values.add(1,toAdd + "");
        	    }   
			}
        }  
    }


	/**
	 * Looks up the SQL for the block named rbbname plus "_Total" and runs it into totalData. If
	 * reportCtxt has a reportId other than the text "null", the GENSQL value of the matching
	 * ReportConfigToRBBMapping row is used; otherwise the SQLSTRING value of the
	 * ReportBuildingBlock row is used. Returns without setting totalData when no row or no SQL is
	 * found. reportCtxt must be non-null here.
	 */
	private void getTotal(String rbbname)throws Exception
    {

		if(debug){System.out.println("TableDatasetModel: RBBNAME IS "+rbbname);}
		
                Object reportString = reportCtxt.get("reportId");

                String sql = null;
                
					// total query configured for the report
                if(reportString != null && !(reportString.toString().equalsIgnoreCase("null"))) 
                {
					String totalRbb = rbbname+"_Total";
                    // Throws NumberFormatException if reportId is not a whole number; updateModel
                    // catches it.
                    Long reportId = new Long(reportString.toString());
		    		Row r = new Row("ReportConfigToRBBMapping");
             		r.set("RBBNAME",totalRbb);
             		r.set("REPORTID",reportId);
             		DataObject doo        = DataAccess.get("ReportConfigToRBBMapping",r);
                    debug("TableDatasetModel: DataObject obtained from REPORTCONFIGTORBBMAPPING -->"+doo);
             
             		if(doo.getTableNames().size() > 0)
             		{         
                 		sql = (String)doo.getFirstValue("ReportConfigToRBBMapping","GENSQL");
                 		if(sql == null)
							return;
                 		debug("TableDatasetModel: SelectQuery obtained is --> "+sql);
             		}
					else
						return;
     		   }
        		   else // total query of the building block itself
        		  {
                       String totalRBB=rbbname+"_Total";
                   	   Row r = new Row("ReportBuildingBlock");
             	       r.set("RBBNAME",totalRBB);
             	       DataObject doo   = DataAccess.get("ReportBuildingBlock",r);
						if(debug){System.out.println("TableDatasetModel: DataObject obtained is -->"+doo);}
             
             		  if(doo.getTableNames().size() > 0)
             		  {         
                			sql = (String)doo.getFirstValue("ReportBuildingBlock","SQLSTRING");
		                	if(sql == null)
        	                	return;
							if(debug){System.out.println("TableDatasetModel: SelectQuery obtained is --> "+sql);}
		               }
					   else
                			return;
				}
			   // getResultSet leaves the connection open; the finally block below closes it
			   // through the statement.
			   ResultSet rs                = getResultSet(sql);
               totalData                   = new ArrayList();

               try
               {
               // Reads as many values per row as the main query has columns; any further rows are
               // appended after the first row's values rather than kept apart.
               while(rs.next())
               {
                    int size = columnNames.size();
                    for(int i=1;i<=size;i++)
                    {
                         totalData.add(rs.getObject(i));
                    }
               }
               }
               finally
               {
                    rs.getStatement().getConnection().close();
               }

			   if(debug){System.out.println("TableDatasetModel: TotalData obtained is --> "+totalData);}

	}

	/**
	 * TableTag calls this after construction; getTotal has already used the context passed to the
	 * constructor.
	 */
	public void setReportContext(Map reportCtxt)
    {
		this.reportCtxt = reportCtxt;
	}
		
	private void debug(String print)
    {
		if(debug)
			System.out.println(print);
	}

    /**
     * Builds the Others row, sized like totalData. Slot 0 holds the label, and each numeric column
     * gets the total minus the summed rows. Text-typed nulls become "-", and other slots stay
     * null. Does nothing if no total was loaded, and skips columns whose cells were all null.
     */
    private void getOthers(Map numberColumns)
    {
		if(totalData == null)
			return;
		
		Object tempOthersArray[] = new Object[totalData.size()];
		tempOthersArray[0]       = "Others";
		if(debug)
                	System.out.println("TableDatasetModel:getOthers() Size of othersData is   "+tempOthersArray.length);

		Object keys[] = numberColumns.keySet().toArray();
		int len = keys.length;
		for (int i=0;i<len;i++)
		{
      	                 String key          = (String)keys[i];
    	         		 List values         = (List)numberColumns.get(key);

			if(debug)
				System.out.println("TableDatasetModel:getOthers() List obtained is ---> "+values);

            	        // A 1-based position, so index - 1 addresses both totalData and the new
            	        // row.
            	        int index = ((Integer)values.get(0));
		
			if(values.size() < 2)
				continue;
			double data = Double.parseDouble((String)values.get(1));
			Object obj  = totalData.get(index - 1);
			double total= Double.parseDouble(obj.toString());
			if(debug)
			{
				System.out.println("TableDatasetModel.getOthers: Current Data is "+data+" Total Data is "+total);
				System.out.println("TableDatasetModel.getOthers(): Index is   "+(index - 1)+" Data is "+(total - data));
			}

               		tempOthersArray[index - 1] = new Double(total - data);
		}
		if(debug)
			System.out.println("TableDatasetModel.getOthers() LENGTH IS ------->  "+tempOthersArray.length);

		// As Others ROW is calculated based on TOTAL ROW it is very much possible that we might get null for string
		// type. When we try to format the row we should not get nullPointer exceptions.

		setDefaultValueForNull(tempOthersArray);

        List othersData = new ArrayList(Arrays.asList(tempOthersArray));

		if(debug)
			System.out.println("TableDatasetModel.getOthers() OTHERSDATA IS -----> "+othersData);

        // A one-slot row, which would hold only the label, is not added.
        if(othersData.size() > 1)
            tableData.add(othersData);
    }

	/**
	 * Replaces nulls with "-" only in CHAR, VARCHAR and TEXT columns, matched by the same position
	 * in columnTypes; numeric and other nulls stay null.
	 */
	private void setDefaultValueForNull(Object othersData[])
    {
		int len = othersData.length;
		Object temp = null;

		for(int i = 0;i < len;i++)
		{
			temp = othersData[i];
			if(temp == null)
			{
				String type = (String)columnTypes.get(i);
				if("CHAR".equals(type) || "VARCHAR".equals(type) || "TEXT".equals(type))
					othersData[i] = "-";
			}
		}
	}

	/**
	 * Runs query on a fresh RelationalAPI connection and returns its result set with the
	 * connection still open, so the caller must close it. The connection is closed here only when
	 * no result set was obtained, as on an exception or a statement that yields none.
	 */
	private static ResultSet getResultSet( String query ) throws Exception
    {
		Connection con = null;
		ResultSet rs = null;
		try{    
			RelationalAPI relAPI = RelationalAPI.getInstance();
			con = relAPI.getConnection();
			Statement stmt = con.createStatement();
			stmt.execute( query );
			rs=stmt.getResultSet();
		}catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}finally{
			if(con != null && rs == null)
				con.close();
		}
		return rs;    
	}  

		/**
		 * Builds the same summary string that updateModel traces: column names, rows and row
		 * count.
		 */
		public String display()
        {
			String sb="Started<->"+columnNames+"<->"+tableData+"<->"+tableData.size();
            if(debug)
                System.out.println("sb<->"+sb);
			return sb;
		}
  

	/**
	 * Copies columnCount values of the current row via getObject, in column order; a subclass may
	 * override it, and updateModel skips a null return.
	 */
	protected List getRowData(ResultSet rs,int columnCount) throws Exception
    {
		List rowData = new ArrayList();
		for(int i=1;i<=columnCount;i++)
        {
			Object temp = rs.getObject(i);
			if(debug)
				System.out.println("DEBUG: [Data is ] --> "+temp);
			rowData.add(temp);
		}
		return rowData;
	}


	/**
	 * Sets format and keeps the total row in step with it. With true, it appends totalData unless
	 * that same list object is already the last row, so repeated calls add it only once. With
	 * false, it removes the total row only if it is the last row. Rows are untouched when no total
	 * was loaded.
	 */
	public void formatData(boolean flag)
    {
		this.format = flag;
		if(flag  && totalData != null) // only when a total row exists
		{
			if(tableData.isEmpty() || tableData.get(tableData.size() - 1) != totalData)
				tableData.add(totalData);
		}
        else if(tableData.size() > 0 && totalData != null && tableData.get(tableData.size() - 1) == totalData)
        {
				List temp = (List)tableData.remove(tableData.size() - 1);
				if(debug)
					System.out.println("TableDatasetModel.formatData() Deleted ROW is --> "+temp);
        }
	}


	public long getEndIndex()
    {
		return endIndex;
	}


	public long getStartIndex()
    {
		return startIndex;
	}


	public void showRange(long fromIndex,long toIndex)
    {
		this.startIndex = fromIndex;
		this.endIndex = toIndex;
	}


	public long getTotalRecordsCount()
    {
		return totalRecords;
	}


	public void clearModelSortedColumns()
    {
		modelSortColumns = null;
	}


	public void clearViewSortedColumns()
    {
		viewSortColumns = null;
	}


	public SortColumn[] getModelSortedColumns()
    {
		return modelSortColumns;
	}


	public SortColumn[] getViewSortedColumns()
    {
		return viewSortColumns;
	}


	public void sortModel(SortColumn[] columns)
    {
        
	}


	public void sortView(SortColumn[] columns)
    {
         
	}


	public void addNavigationListener(NavigationListener navigationListener)
    {
		
		
	}

 
	public long getPageLength()
    {
		return pageLength;
	}


	public void removeNavigationListener(NavigationListener navigationListener)
    {
		
		
	}


	public void setPageLength(long param)
    {
	
		
	}

	/**
	 * Includes the Others and total rows once they have been appended.
	 */
	public int getRowCount()
    {
		return tableData.size();
	}

	public int getColumnCount()
    {
		return columnNames.size();
	}
	
	/**
	 * columnIndex is 0-based, unlike the 1-based JDBC positions used in updateModel.
	 */
	public String getColumnName(int columnIndex)
    {
		return (String)columnNames.get(columnIndex);
	}
	public Class getColumnClass(int columnIndex)
    {
		return null;
	}

	public boolean isCellEditable(int rowIndex,int columnIndex)
    {
		return true;
	}


	/**
	 * Reads the cell from the row list and passes it through format, so values come back as
	 * formatter output while format is on.
	 */
	public Object getValueAt(int rowIndex,int columnIndex)
    {	
		if(debug)
			System.out.println("RowIndex<->"+rowIndex+"<->"+columnIndex);	

		return format(columnIndex,((List)tableData.get(rowIndex)).get(columnIndex));
	}

	/**
	 * Uses the column's HANDLER formatter if one was loaded, otherwise defaultFormatter; a null
	 * value, or formatting switched off, returns val unchanged.
	 */
	protected Object format(int columnIndex,Object val)
    {	
		if(debug)
			System.out.println("Format enabled<->"+format);	

		if((format) && (val != null))
        {
			String columnName=(String)columnNames.get(columnIndex);	
			if(debug)
				System.out.println("Checking for columnName<->"+columnName+"<->"+formatMap);
			DataFormatter formatter=(DataFormatter)formatMap.get(columnName);	
			if(formatter==null)
				formatter=defaultFormatter;	
			val=formatter.format(columnName,val);
			return val;	
		} 
		return val;
	}


	/**
	 * Writes straight into the stored row list without notifying listeners; later reads still
	 * format the new value.
	 */
	public void setValueAt(Object value,int rowIndex,int columnIndex)
    {
		List rowObject = (List)tableData.get(rowIndex);
		rowObject.set(columnIndex,value);
	}


	public void addTableModelListener(TableModelListener l)
    {
	}


	public void removeTableModelListener(TableModelListener l)
    {
	}


	public void setEndIndex(long endIndex)
    {
		this.endIndex = endIndex;
	}


	public void setStartIndex(long startIndex)
    {
		this.startIndex = startIndex;
	}


	public void setTotalRecordsCount(long recordsCount)
    {
		this.totalRecords = recordsCount;
	}


	public void setModelSortColumns(SortColumn[] modelSortColumns)
    {
		this.modelSortColumns = modelSortColumns;
	}


	public void setViewSortColumns(SortColumn[] viewSortColumns)
    {
		this.viewSortColumns = viewSortColumns;
	}

	/**
	 * Returns the URL field of the column's configuration row, or null when the column has no such
	 * row.
	 */
	public String getURL(String columnName)
	 {
		String url=null;
		if(urlMap.get(columnName)!=null)
        {
			Row row=(Row)urlMap.get(columnName);
			url=(String)row.get("URL");
		} 
		return url;
	}
}
