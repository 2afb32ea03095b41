/*
 * Builds the SQL for a report building block, runs it and wraps the result in a dataset model
 * whose class is picked by name and created by reflection. generateReport loads the block's
 * DataObject either for a numeric report id or by block name. Some report kinds return a
 * DataObject-based model at once. For the rest it takes the stored SQL and adds session,
 * app-group, enterprise and resource criteria, then computes a totals row. It then runs either a
 * paged query plus a count, or a search/time/limit-constrained query. The static database flags
 * pick MSSQL, Postgres or MySQL syntax, and thread-locals in QueryUtil and LaUtil are set around
 * these calls.
 */
package com.adventnet.la;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.DNSResolverThread;
import com.adventnet.la.util.QueryUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.elasticsearch.common.Strings;
import org.postgresql.util.PGobject;

public class SQLConstructor {
	
	private static final Logger LOGGER = Logger.getLogger(SQLConstructor.class.getName());
	
	/**
	 * Names of firewall trend blocks; applyConstraints sets LaUtil.isFwTrendQuery for these while
	 * preparing SQL, and names must match exactly, spelling included.
	 */
	private static Set fwTrendRBB = new HashSet();
	/**
	 * Block names excluded from the paged complete-data path, from search criteria, and from ORDER
	 * BY and range rewriting.
	 */
	private static Set noOrderBySet = new HashSet();
	/**
	 * Defaults to "mysql", so this is true only when DBType is exactly "mssql"; read once at class
	 * load, so later property changes have no effect.
	 */
	private static boolean isMSSQL = "mssql".equals(System.getProperty("DBType", "mysql"));
	/**
	 * No default here, so true only for "postgres"; when both database flags are false the MySQL
	 * forms (LIMIT offset,count and FOUND_ROWS) are used.
	 */
	private static boolean isPostgres = "postgres".equals(System.getProperty("DBType"));
	/**
	 * Together with the context's isDistributedDemo this decides whether
	 * populateEnterpriseCriteria fills the ${eCriteria} placeholder with an ID range.
	 */
	private static boolean isAdminServer = "true".equals(System.getProperty("isAdminServer"));
	/**
	 * Context defaults to "fw"; in the "event" context DataObjects are loaded with the
	 * two-argument getDO and the QueryUtil.execute flag is not toggled around updateParams.
	 */
	private static boolean isEvent = "event".equals(System.getProperty("Context", "fw"));
	/**
	 * The dollar sign and braces are escaped because the pattern is passed to replaceAll, which
	 * treats them as regex syntax.
	 */
	private static String enterpriseCriteriaPattern = "\\$\\{eCriteria\\}";
	/**
	 * The whole orderBy value must be one or more runs of word characters and dots, double-quoted
	 * names or bracketed names, with no spaces, commas or parentheses; "Hosts.HOST_NAME" passes,
	 * "HOST_NAME desc" does not.
	 */
	private static final Pattern ORDER_BY_COLUMN_PATTERN = Pattern.compile("(?:[\\w.]+|\"[^\"]*\"|\\[[^\\]]*\\])+");
        /**
         * rptType values compared in generateReport to decide which compliance blocks go to
         * PreReportModel.
         */
        private static final String COMPLIANCE_SUMMARY_REPORT_LABEL = "ComplianceReport_Summary";
        private static final String COMPLETE_DATA_LABEL = "completeData";

	
	static {
		// Blocks whose queries run without paging, ORDER BY rewriting or appended search criteria.
		noOrderBySet.add("fetch_bookmark");noOrderBySet.add("AlertDetails_FW");noOrderBySet.add("AlertCount_List");
		noOrderBySet.add("Syslog_Port");noOrderBySet.add("Syslog_Server");

		noOrderBySet.add("Host_Count");noOrderBySet.add("AlertCountDetails_FW");noOrderBySet.add("AlertCountDetails_SYS");
		noOrderBySet.add("ActiveUsers");
		noOrderBySet.add("SLS_Details");
		noOrderBySet.add("AnomalyCountDetails");
		noOrderBySet.add("AlertDetails_FW For Login User");
                noOrderBySet.add("AppGroupOverview");
		noOrderBySet.add("FIMEventsOverview");
                noOrderBySet.add("ArchivedFiles_Time");
                noOrderBySet.add("SAAlertAudit_Count");
                noOrderBySet.add("SAAlertAudit_All_Count");
		
		fwTrendRBB.add("Web Protocol Usage - Hourly Comparison");fwTrendRBB.add("Ftp Protocol Usage - Hourly Comparison");fwTrendRBB.add("Telnet Protocol Usage - Hourly Comparsion");fwTrendRBB.add("Mail Protocol Usage - Hourly Comparison");
		fwTrendRBB.add("Protocol Usage - Working Hour");fwTrendRBB.add("Protocol Usage - Non Working Hour");fwTrendRBB.add("Hourly Trend Projection - Bandwidth Comparison");fwTrendRBB.add("Weekly Trend Projection - BandWidth Comparison");
		fwTrendRBB.add("Working Hour - BandwidthUsage");fwTrendRBB.add("Non Working Hour - BandwidthUsage");fwTrendRBB.add("Hourly Event Trend Projection - Comparsion");fwTrendRBB.add("Weekly Trend Projection - Event Comparison");
		fwTrendRBB.add("Working Hour - Event Distribution");fwTrendRBB.add("Non Working Hour - Event Distribution");
		fwTrendRBB.add("VPNTrend1LastDay");fwTrendRBB.add("VPNTrend2LastWeek");fwTrendRBB.add("VPNTrend3LastMonth");fwTrendRBB.add("VPNTrend4LastYear");
	}
	
	/**
	 * Per-block model cache used only by getDataSource.
	 */
	private static DataSourceHolder holder = new DataSourceHolder();

	/**
	 * Returns the cached model for the block name, or generates and caches one; the key is the
	 * name alone, so once cached, later calls get the same model whatever reportCtxt or
	 * datasetType they pass.
	 */
	public static com.adventnet.la.TableDatasetModel getDataSource ( String rbbname, Map reportCtxt, int datasetType ) {
		com.adventnet.la.TableDatasetModel toReturn = null;
		if ( ( toReturn = holder.get(rbbname) ) == null ) {
			toReturn = generateReport ( rbbname, reportCtxt, datasetType );
			holder.set(rbbname, toReturn);
		}
		return toReturn;
	}

	/**
	 * Dataset type 0 ends in RSDatasetModel at the last branch of the three-argument overload.
	 */
	public static com.adventnet.la.TableDatasetModel generateReport ( String rbbname, Map reportCtxt ) {
		return generateReport ( rbbname, reportCtxt, 0 ); // 0 = default, 1 = ReportDS, 2 = TableDatasetModel
    } // end of method 

         /**
         * @param rbbname RBB name for which TableDatasetModel is going to be generated (example: EVENTSTABLE, Global_Anomaly_Report, etc...)
         * @param reportCtxt Map containing context information
         * @param datasetType int containing the type. Default is zero meaning <code> RSDatasetModel <code>. Value 1 means <code>ReportDS</code> and Value 2 means <code>TableDatasetModel</code>
         * @return TableDatasetModel
         */
	public static com.adventnet.la.TableDatasetModel generateReport ( String rbbname, Map reportCtxt, int datasetType ) {
        // Returns early with a DataObject-based model for search results, predefined
        // top/trend/least reports, compliance blocks, LSR blocks and SQLTYPE 4 or 51; otherwise
        // runs SQL and returns null on any failure in the main try or when an app group list
        // arrives without app ids.
        com.adventnet.la.TableDatasetModel model = null;
		ResultSet rs = null;
		DataObject dobj = null;
		// Set when the report id is not numeric, when the per-report load throws, or when the
		// loaded DataObject lacks ReportConfigToRBBMapping; it makes the block's default
		// definition load by name.
		boolean fallback = false;
		Connection con = null;
		try {
                // A missing id stays null, and Long.valueOf(null) throws NumberFormatException, so
                // a missing id also sets fallback.
                String id = reportCtxt.get("reportId") == null ? null : reportCtxt.get("reportId").toString();
                String pre_report_type = reportCtxt.get("pre_report_type") == null ? null : reportCtxt.get("pre_report_type").toString();
                    LOGGER.log(Level.FINE,"Inside generateReport() ReportID obtained frm reportContext is {0}",new Object[]{id});
		Long reportId = null;
		try {
			reportId = Long.valueOf(id);
		}catch(NumberFormatException numberFormat){
                    reportId = null;
                    fallback = true;
		}
        // A DataObject passed in under "_DO" is checked by validate so loading can be skipped when
        // it already holds the row for this block.
        dobj = (DataObject) reportCtxt.get("_DO");
        // Rbb_Name is read later by getSqlForRange to choose the ordering mode for some blocks.
        reportCtxt.put("Rbb_Name",rbbname);
        // True only when _DO is present and the lookup of the block's row did not throw.
        boolean alreadyFetched = validate( rbbname, reportId, dobj);
        String rptType = (String) reportCtxt.get("rptType");
		if ( reportId != null ) {
			// The "dataObj" entry is removed when used, so it drives this raw search branch only
			// once per context.
			if ( reportCtxt.get("dataObj") != null ) {
				dobj = (DataObject) reportCtxt.remove("dataObj");
				// The model is registered under the fixed name "RawLog Search Report", not the
				// block name.
				return getModel ( "com.adventnet.la.RawTableModel", "RawLog Search Report", dobj, reportCtxt );
			}
			else if ( reportCtxt.get("predataObj") != null ) {
				// Unlike "dataObj", "predataObj" stays in the context.
				dobj = (DataObject) reportCtxt.get("predataObj");
				return getModel ( "com.adventnet.la.RawTableModel", rbbname, dobj, reportCtxt );
			}
			else if( "top".equals(pre_report_type) || "trend".equals(pre_report_type) || "least".equals(pre_report_type) ) {
				// When predef_export is "true" the graph DataObject from the context is used;
				// otherwise the block's default definition is loaded with a null report id.
				dobj = "true".equals((String)reportCtxt.get("predef_export"))?(DataObject)reportCtxt.get("graphdataObj"):LaUtil.getDO(rbbname,null);
				return getModel ( "com.adventnet.la.PreReportModel", rbbname, dobj, reportCtxt );
			}
			else {
				try {
					if ( !alreadyFetched ) {
					// The event context uses the two-argument loader; other contexts pass true as
					// a third argument.
					dobj = isEvent ? LaUtil.getDO( rbbname, reportId) : LaUtil.getDO( rbbname, reportId, true); 
					}
                    LOGGER.log(Level.FINE, " DataObject obtained is {0} " , new Object[]{dobj});
				if ( reportCtxt.get("COMTYPE") != null ) {
                        // Only the part before "_Details_" is checked, so "X_Details_Y" is tested
                        // as report "X".
                        String rbbNameForChecking = rbbname.split("_Details_")[0];
                        // Integrated compliance blocks go to PreReportModel unless rptType asks
                        // for the summary or complete data; COMTYPE must hold a number, or
                        // Long.valueOf throws and fallback is set.
                        if ( (!COMPLIANCE_SUMMARY_REPORT_LABEL.equals(rptType)) && (!COMPLETE_DATA_LABEL.equals(rptType)) && PreReportModel.isIntegratedComplianceReport(Long.valueOf(String.valueOf(reportCtxt.get("COMTYPE"))),rbbNameForChecking) ) {
						return getModel ( "com.adventnet.la.PreReportModel", rbbname, dobj, reportCtxt );
					} else if ( ( !COMPLIANCE_SUMMARY_REPORT_LABEL.equals(rptType) ) && ( rbbname != null && ! rbbname.contains("_Details_") ) ) {
						return getModel ( "com.adventnet.la.PreReportModel", rbbname, dobj, reportCtxt );
					}
				}
				// LSR blocks that have per-report mapping rows are served by the raw model.
				if ( rbbname.endsWith("_LSR") && dobj != null && dobj.containsTable ("ReportConfigToRBBMapping") ) {
					return getModel ( "com.adventnet.la.RawTableModel", rbbname, dobj, reportCtxt );
				}
			    else if(dobj.containsTable("ReportBuildingBlock") && (((Integer) dobj.getFirstValue("ReportBuildingBlock", "SQLTYPE")).intValue() == 4 || ((Integer) dobj.getFirstValue("ReportBuildingBlock", "SQLTYPE")).intValue() == 51))
			    {
				return getModel ( "com.adventnet.la.RawTableModel", rbbname, dobj, reportCtxt );
			    }
				else {
					if( !isEvent ) {
                            // QueryUtil.execute is a thread-local flag raised only for the
                            // updateParams call in the fw context and lowered right after.
                            QueryUtil.execute.set ( new Boolean ( true ) );
					}
					LaUtil.updateParams( dobj, reportCtxt, fallback); // only will update the where criteria to the select query.
					if( !isEvent ) {
						QueryUtil.execute.set ( new Boolean ( false ) );
					}
				}
				}
				catch ( Exception e ) {
					// Any failure while loading or updating the per-report definition switches to
					// the default definition below.
					e.printStackTrace();
					fallback = true;
					}
					// If the DO has no ReportConfigToRBBMapping, fall back to the RBB lookup.
					if ( dobj != null && ! dobj.containsTable ("ReportConfigToRBBMapping") ) {
						fallback = true;
					}
			} // end of else
	    	} // end of if reportId is not null
						
		// Runs when the report id was missing or not numeric, or a problem was flagged above; dobj
		// is replaced by the definition loaded by block name.
		if ( reportId == null || fallback ) {
			try {
				if ( !alreadyFetched ) {
				dobj = isEvent ? LaUtil.getDO(rbbname, null) : LaUtil.getDO(rbbname, null, true); 				
				}
				LOGGER.log( Level.FINE, " Report ID NULL DataObject obtained is {0} " , new Object[]{dobj});
			}
			catch(Exception exp){
				// A failed load is only printed; dobj keeps its earlier value, which may be null.
				exp.printStackTrace();
			}
			if ( reportCtxt.get("COMTYPE") != null ) {
                            String rbbNameForChecking = rbbname.split("_Details_")[0];
                            // In this path the summary rptType also goes to PreReportModel,
                            // whereas the per-report path excluded it.
                            if ( PreReportModel.isIntegratedComplianceReport(Long.valueOf(String.valueOf(reportCtxt.get("COMTYPE"))),rbbNameForChecking) || COMPLIANCE_SUMMARY_REPORT_LABEL.equals(rptType) ) {
					    return getModel ( "com.adventnet.la.PreReportModel", rbbname, dobj, reportCtxt );
				}
			}
			// Here LSR blocks use the raw model without checking for mapping rows.
			if ( rbbname.endsWith("_LSR") ) {
				return getModel ( "com.adventnet.la.RawTableModel", rbbname, dobj, reportCtxt ); // Will return LSR report Model
			}
			 int sqlType = ((Integer) dobj.getFirstValue("ReportBuildingBlock", "SQLTYPE")).intValue();

			if (sqlType == 4 || sqlType == 51)
			{
				return getModel ( "com.adventnet.la.RawTableModel", rbbname, dobj, reportCtxt );
			}
			else {
				if( !isEvent ) {
                        QueryUtil.execute.set (  new Boolean ( true )  );
				}
				LaUtil.updateParams(dobj, reportCtxt, fallback); // only will update the where criteria to the select query.
				if( !isEvent ) {
					QueryUtil.execute.set ( new Boolean ( false ) );
				}
			}
			}
			// Both paths meet here; SQLTYPE is copied into the context because applyConstraints
			// reads it from there when FORMAT is set.
			Integer sqlType  = (Integer) dobj.getFirstValue ( "ReportBuildingBlock" , "SQLTYPE");
			if ( sqlType != null ) {
				reportCtxt.put("SQLTYPE",sqlType);
			}
			String sql = null;
			// Per-report generated SQL is preferred; the block's template SQLSTRING is used only
			// when the DataObject has no mapping rows.
			if ( dobj.containsTable ("ReportConfigToRBBMapping") ) {
				sql = (String) dobj.getFirstValue("ReportConfigToRBBMapping","GENSQL");
			}
			else {
				sql = (String) dobj.getFirstValue("ReportBuildingBlock", "SQLSTRING");
			}
			// The session filter is applied twice: first before the first "group by", then before
			// the last "group by" of the result, so an inner and an outer grouping both get the
			// conditions. The SQL must contain "group by", or the -1 index makes substring throw
			// and the outer catch returns null.
			if ("true".equals(reportCtxt.get("isSessionFilter"))) {
				String hostCond = "";
				if(reportCtxt.get("hostSessCrit")!= null) {
					String hostCrit = (String) reportCtxt.get("hostSessCrit");
					// hostSessCrit holds comma-separated host or group names that hostDetails
					// turns into a quoted id list.
					String hostArray[] = hostCrit.split(",");
					hostCond = hostDetails(hostArray);
				}
				String lowerCase = sql.toLowerCase();
				int index = lowerCase.indexOf("group by");
				String sqlFirst = getSesssionSQL(sql, reportCtxt, index, hostCond);
				String lowerCaseFirst = sqlFirst.toLowerCase();
				int lastindex =  lowerCaseFirst.lastIndexOf("group by");
				sql = getSesssionSQL(sqlFirst, reportCtxt, lastindex, hostCond);
			}
			// The key is checked in both lower and upper case because getAppGraphRBB reads the
			// upper-case keys on Postgres; without app ids no model is built at all.
			if(reportCtxt.containsKey("appGroupList") || reportCtxt.containsKey("APPGROUPLIST")) {
				if(!reportCtxt.containsKey("appIds") && !reportCtxt.containsKey("APPIDS")) {
					return null;
				}
			// getAppGraphRBB replaces the whole SQL when an app group is set, and time criteria
			// are then appended to the new query.
			sql = getAppGraphRBB(sql, reportCtxt);
		        sql = LaUtil.getInstance().appendTimeCriteria(sql, reportCtxt);
			LOGGER.log(Level.FINE, " SQLConstructor ApplicationQuery appendTimeCriteria :" + sql);
			     
			}

			sql = populateEnterpriseCriteria ( sql, reportCtxt  );
			sql = generateResourceSpecificCriteria ( sql, reportCtxt );


                               RelationalAPI relAPI = RelationalAPI.getInstance();
                               con = relAPI.getConnection();
                               // From here on the execute flag stays raised for all query runs in
                               // this method.
                               QueryUtil.execute.set ( new Boolean ( true ) );
                                        QueryHandler dynQuery = LaUtil.getDynamicQueryHandler();
                                        // Dynamic handling applies only to numeric report ids.
                                        if ( dynQuery != null && reportId != null ) {
                                            StringBuffer temp = dynQuery.handleSQL ( new StringBuffer (sql), null, reportCtxt );
                                            sql = new String ( temp );
                                        }
					// The totals row is computed on the unpaged, unlimited SQL and stored as
					// Total_Row; it is null for SQLTYPE 1 and 101.
					List totalMap = getTotalRBB ( rbbname, sql, reportCtxt, dobj, con );
					reportCtxt.put("Total_Row", totalMap);
						long st = System.currentTimeMillis();
						long end_stamp;
            			// When the groupBy column appears after position 0 in the SQL, the select
            			// list is rebuilt by modifySelectColumns to group on that column alone.
            			String groupBy = (String)reportCtxt.get("groupBy");
						if(groupBy != null){
							int checkIndex = sql.indexOf(groupBy);
							if(checkIndex > 0) {
								sql.toLowerCase();
								sql = modifySelectColumns(sql, groupBy);
							}					
						}	
						end_stamp = (System.currentTimeMillis() - st);
				        LOGGER.log(Level.FINE, "Time consumed for appending group by column in query is {0}",new Long(end_stamp));

					// Complete-data mode pages the query and counts all rows separately; blocks in
					// noOrderBySet skip it and take the plain path below.
					if(reportCtxt.get("completeData") != null && !noOrderBySet.contains(rbbname)) {
						ResultSet result_count = null;
						ResultSet result_data = null;
						try {
							// Element 0 is the constrained query without order or range, used for
							// counting; element 1 is the ordered page.
							String[] sqlList = getSQLs(rbbname, sql, reportCtxt);
                                                        int size = 0;
                                                        // With SACountSet the preset count is kept unless a
                                                        // search string is given. In that case MSSQL
                                                        // recounts through a wrapped count query, and other
                                                        // databases read FOUND_ROWS, except SAAlertAudit
                                                        // blocks.
                                                        if(reportCtxt.get("SACountSet") != null){
                                                        String intSize = (String)reportCtxt.get("SACountSet");
                                                        size=new Integer(intSize);
                                                        String completeDataSearchStr = (String) reportCtxt.get("cdSearch");
                                                        result_data = LaUtil.getResultSet(rbbname, sqlList[1], con);
							model = (com.adventnet.la.TableDatasetModel)getModel ( "com.adventnet.la.TableDatasetModel", rbbname, result_data, dobj, reportCtxt, false );
                                                        if ( completeDataSearchStr != null && !"".equals(completeDataSearchStr) ) {
							if ( isMSSQL ){
							result_count = getResultCount( rbbname, sqlList[0], con, reportCtxt);
                                                         }					
                                                         else {
								if (!(rbbname.contains("SAAlertAudit"))) {
								result_count = LaUtil.getResultSet(rbbname, "select FOUND_ROWS()", con); 
								}}
						// result_count stays null when no search was given or the block is an
						// SAAlertAudit one, so the preset size is used.
						if (result_count != null) {
						result_count.next();
							size = result_count.getInt(1);
						}
                                                    LOGGER.log(Level.FINER," Search count after select FOUND_ROWS() : " + size);
                                                        }
					model.setTotalRecordsCount(size);
                                                        }else{
                    // The page query runs first because FOUND_ROWS, a MySQL function, reports the
                    // row count of the previous SQL_CALC_FOUND_ROWS query on the same connection.
                    result_data = LaUtil.getResultSet(rbbname, sqlList[1], con);
							model = (com.adventnet.la.TableDatasetModel)getModel ( "com.adventnet.la.TableDatasetModel", rbbname, result_data, dobj, reportCtxt, false );
                                                        if ( !isMSSQL && !isPostgres ) {
                                                        // This block is counted by moving to the last row of
                                                        // the unpaged query and reading its row number
                                                        // instead of using FOUND_ROWS.
                                                        if( rbbname.equals("UnUsed Rules With ACEs")){
                                                         ResultSet temp = LaUtil.getResultSet(rbbname, sqlList[0], con);						
                                                        try {
                                                        temp.last();
                                                        size = temp.getRow();
                                                        } finally {
                                                        temp.close();
                                                        }
                                                        }
                                                        else {
						if (!(rbbname.contains("SAAlertAudit"))) {
							result_count = 	LaUtil.getResultSet(rbbname, "select FOUND_ROWS()", con); 
							result_count.next();
							size = result_count.getInt(1);
							}}
		}		 			
                                                 else {
                                                 // On MSSQL and Postgres a count passed as cdCount
                                                 // wins; otherwise the count query is run, except for
                                                 // Postgres SAAlertAudit blocks, which keep size 0.
                                                 String cdCount=  (String) reportCtxt.get("cdCount");
                                                           if(cdCount!=null){
                                                           size =   new Integer(cdCount);
                                                           }

                                                 else if (isMSSQL || (isPostgres && !rbbname.contains("SAAlertAudit"))){ 
                                                 result_count = getResultCount(rbbname, sqlList[0], con, reportCtxt);
                                                 result_count.next();
						size = result_count.getInt(1);
                                                 }}
                                                    model.setTotalRecordsCount(size);
                                                    LOGGER.log(Level.FINER," Search count after select FOUND_ROWS() : " + size);
                                                        }
						} catch(Exception exp) {
							exp.printStackTrace();
						}
						finally {
							// Closing result_count also closes its statement when it came from
							// getResultCount, which sets closeOnCompletion.
							if (result_count != null) {
								result_count.close();
							}
                                                        if (result_data != null) {
								result_data.close();
							}
						}
					} // end of complete data loop
					else {
						String completeDataSearchStr = (String) reportCtxt.get("cdSearch");
					if ( completeDataSearchStr != null && !"".equals(completeDataSearchStr) && !noOrderBySet.contains( rbbname ) ) {
						// On MySQL each backslash in the search text becomes four, since both the
						// string literal and the LIKE pattern treat backslash as an escape.
						if ( !isMSSQL && !isPostgres ) {
							completeDataSearchStr = completeDataSearchStr.replaceAll("\\\\","\\\\\\\\\\\\\\\\");
						}
						// The search text becomes LIKE or ILIKE conditions on the plain columns of
						// each select.
						sql = appendCriteria( sql, completeDataSearchStr.trim());
					}
						// Time criteria and the row limit are applied after the search criteria,
						// so the limit stays at the end of the SQL.
						sql = applyConstraints( rbbname, sql, reportCtxt );
					rs = LaUtil.getResultSet(rbbname, sql, con);
					// 1 gives ReportDS, 2 gives TableDatasetModel, and any other value gives
					// RSDatasetModel; all are built by the four-argument constructor lookup.
					if ( datasetType == 1 ) {
						model = (com.adventnet.la.TableDatasetModel) getModel ( "com.adventnet.la.ReportDS", rbbname, rs, dobj, reportCtxt );
					}
					else if ( datasetType == 2 ) {
						model = (com.adventnet.la.TableDatasetModel) getModel ( "com.adventnet.la.TableDatasetModel", rbbname, rs, dobj, reportCtxt );
					}
					else {
                                        model = (com.adventnet.la.TableDatasetModel) getModel ( "com.adventnet.la.RSDatasetModel", rbbname, rs, dobj, reportCtxt );
					} // end of else
					}
			} 
			catch (Exception e ) {
                // Any failure in building or running the SQL yields a null model.
                LOGGER.log( Level.FINER, " Exception while Fetching Data {0}" , e );
				e.printStackTrace();
				model=null;
			}

		finally {
			try {
				 // Temporary tables recorded for this thread are dropped before the connection is
				 // closed, and the list is cleared.
				 closeTemporaryTable(con,rbbname);
				 if(rs!=null) {
					rs.close();
				 }
				if ( con != null ) {
					con.close();
				}
			}catch(Exception e1) {e1.printStackTrace();rs=null;con=null;}
		}
		return model;
	} // end of method  
	
	/**
	 * Rebuilds a grouped query to group only by groupBy. The groupBy column and SUM columns are
	 * kept, LOCATE expressions are rejoined, and every other column becomes the constant 'Any'
	 * under its own alias. Example: "select HOST as h, USER as u, SUM(CNT) as c from T group by
	 * HOST, USER limit 10" with "HOST" gives "select HOST as h,  'Any' as u,  SUM(CNT) as c from T
	 * group by HOST limit 10". The SQL must start with "select" and contain " from " and "group
	 * by".
	 */
	private static String modifySelectColumns ( String baseSQL, String groupBy) {
		if ( baseSQL == null ) {
			return null;
		}
		String sql = baseSQL.toLowerCase();
		int fromIndex= sql.indexOf(" from ");
		// Offset 6 skips the word "select".
		String selectColumns = baseSQL.substring( 6, fromIndex );

		int grpIndex = sql.indexOf("group by");
		// Everything from the first "group by" on is dropped here; only a trailing limit is added
		// back, so an ORDER BY is lost.
		String frmPart = baseSQL.substring( fromIndex, grpIndex );

		int limitIndex = sql.lastIndexOf("limit");
		String limitPart = null;
		if ( limitIndex > 0 ) {
			limitPart = baseSQL.substring ( limitIndex, baseSQL.length() );
		}

		String lowerSelect = selectColumns.toLowerCase();
		String topValue = null;
		// The length difference after removing " top N" gives the prefix to restore; " top 10 a,
		// b" loses " top 10" (7 characters), so topValue is " top 10".
		if ( lowerSelect.indexOf("top") != -1 )  {
			selectColumns = selectColumns.replaceFirst(" (?i)top \\d+" ,"");
			int topLength = lowerSelect.length() - selectColumns.length();
			topValue = lowerSelect.substring(0, topLength);
		}
		// Splitting on commas breaks function calls apart, so the branches below rejoin
		// CASE/PATINDEX/POSITION and LOCATE pieces.
		StringTokenizer stk = new StringTokenizer ( selectColumns, "," );
		StringBuffer sb = new StringBuffer();
		sb.append("select ");
		if ( topValue != null ) {
			sb.append(topValue);
			sb.append(" ");
		}
		int i=0;
        String splColumn = null;
		while ( stk.hasMoreTokens() ) {
			String token  = stk.nextToken();
            // A CASE token with PATINDEX or POSITION starts a multi-token column; when groupBy is
            // literally "PATINDEX" or "POSITION" it is replaced by the joined expression before
            // "as".
            if ( token.toLowerCase().indexOf("case") >= 0 && ( token.toLowerCase().indexOf("patindex") >= 0 || token.toLowerCase().indexOf("position") >= 0 ) ) {
                splColumn = token;
                continue;
            }
            if ( splColumn != null ) {
                splColumn = splColumn + "," + token;
                if ( splColumn.indexOf("as") < 0 ) {
                    continue;
                }
                else {
                    token = splColumn;
                        if(( "PATINDEX".equals(groupBy) ) || ( "POSITION".equals(groupBy) ) ) {
                            int asIndex = token.indexOf("as");
                            groupBy = token.substring(0, asIndex);
                        }
                    splColumn = null;
                }
            }
			if ( i++ > 0 ) {
				sb.append(", ");
			}
			String lowerToken = token.toLowerCase();
			int sumIndex = lowerToken.indexOf("sum");
		    int posIndex = lowerToken.indexOf("locate");
		    // The alias starts at the first "as"; with none the index is 0, so the whole token is
		    // the alias and the column name is empty, e.g. "HOST as h" gives column "HOST" and
		    // alias "as h".
		    int aliasIndex = token.indexOf("as") > 0 ? token.indexOf("as") : 0;
		    String aliasName = token.substring ( aliasIndex , token.length() );
			String selectColumnName = token.substring( 0 , aliasIndex);
		    selectColumnName = selectColumnName.trim(); // To remove the extra space
		    if ( selectColumnName.equals(groupBy.trim() )) {
			    sb.append (selectColumnName);
			    sb.append(" ");
			    sb.append(aliasName);
		    }
		    else if ( posIndex != -1 ) {
		    	String next;
		    	StringBuffer columnName = new StringBuffer(token + ',');
		    	next = stk.nextToken();
		    	while (next.indexOf(" as ") == -1 ) {
		    		columnName.append(next + ',');
		    		next = stk.nextToken();
		    	}
				columnName.append(next);    		
				sb.append(columnName.toString());    		
		    }
		    else if ( token.indexOf ( groupBy, aliasIndex ) < 0 && sumIndex < 0 ) {
		    	sb.append(" 'Any' ");
			    sb.append(aliasName);
		    }
		    else {
		    	sb.append( token );
		    }
		}
		sb.append(frmPart);
		sb.append(" group by ");
		sb.append(groupBy);
		sb.append(" ");
		if ( limitPart != null ) {
			sb.append(limitPart);
		}
		LOGGER.log(Level.FINE, " Modified SQL based on groupBy column {0} is {1}",new Object[] { groupBy, sb.toString() } );
		// The buffer always holds at least "select ", so the rebuilt SQL is the one returned.
		return sb.toString().length() > 0 ? sb.toString() : baseSQL;
	}
	/**
	* Returns true if data Object exists for RBBNAME. If reportId is not null, then validation will be performed against ReportConfigToRBBMapping table
	* else against ReportBuildingBlock.
	*/
	private static boolean validate ( String rbbname, Long reportId, DataObject dobj ) {
		// The result is true unless the lookup throws; the returned row itself is not inspected,
		// and a null DataObject gives false at once.
		long st = System.currentTimeMillis();
		boolean toReturn = false;
		if ( dobj == null ) {
			return toReturn;
		}
		try {
			String tableName = reportId != null ? "ReportConfigToRBBMapping" : "ReportBuildingBlock";
			Row criteria = new Row(tableName);
			criteria.set("RBBNAME",rbbname);
			if ( reportId != null ) {
				criteria.set("REPORTID",reportId);
			}
			dobj.getFirstRow(tableName,criteria);
			toReturn = true;
		}
		catch ( Exception exp ) {
			toReturn = false;
			exp.printStackTrace();
		}
		long total = (System.currentTimeMillis() - st);
                        LOGGER.log(Level.FINE, "Validate method took :::::::: {0} ", new Object[]{new Long(total)}); 
		return toReturn;
	}

	/**
	 * Builds and runs a totals query for the block and sums each column over its rows. Each total
	 * is put into reportCtxt under the column name, and the list of totals is returned in column
	 * order. Null is returned for SQLTYPE 1 and 101 or when the prepared SQL is null; execution
	 * errors are printed and the partly filled list is returned.
	 */
	private static List getTotalRBB ( String rbbname, String normalQuery, Map reportCtxt, DataObject obj, Connection con  ) throws Exception {
		long st = System.currentTimeMillis();
		List totalMap = new ArrayList();
		int sqltype  = ((Integer) obj.getFirstValue("ReportBuildingBlock", "SQLTYPE")).intValue();

		if(sqltype == 1 || sqltype == 101)
		return null;
			String sql = createTotalQuery ( normalQuery, reportCtxt );
			sql = LaUtil.getInstance().prepareSQL( sql, reportCtxt );
                        sql = LaUtil.getInstance().appendTimeCriteria ( sql, reportCtxt );
			if(sql == null)
			return null;
			// The "_Total" suffix names this run separately from the main query in getResultSet.
			String totalRbb = rbbname + "_Total";
			ResultSet rs = null;
			try {
				RelationalAPI.getInstance();
                                rs = LaUtil.getResultSet(totalRbb, sql, con);
				ResultSetMetaData rsmd = rs.getMetaData();
				int columnCount = rsmd.getColumnCount();
				Map sumMap = new HashMap();
				while ( rs.next() ) {
					for ( int i = 1; i <= columnCount; i++ ) {
						Object value = rs.getObject( i );
						// Null cells count as 0.0, so numeric columns still sum.
						if (value == null ) {
							value = new Double(0.0);
						}
						// The first numeric value keeps its own type and later ones produce a
						// Double: Long 3 then Long 4 gives 7.0. For non-numeric columns the last
						// row's value remains.
						if ( value instanceof Number ) {
							Number temp = (Number) sumMap.get (i+"");
							if ( temp == null ) {
								temp = (Number) value;
							}
							else {
								temp  = new Double ( temp.doubleValue() + ( (Number) value).doubleValue()  ) ;
							}
							value = temp;
						} else if (value instanceof PGobject ) {
							value = value.toString();
						}
						sumMap.put(i+"",value);
					}
				}
				for ( int i=1; i <= columnCount; i++ ) {
					String columnName = rsmd.getColumnName(i);
					Object value = sumMap.get (i+"");
					// Values equal to the column name are skipped. A total whose text is "0" is
					// stored as 0.1, which only matches integer-typed zeros, since a Double sum
					// prints "0.0".
					if ( value != null && !columnName.equals(value) )  {
						if("0".equals(value.toString())){
                                                        reportCtxt.put(columnName, new Double(0.1));
  						} else {  
                                                        reportCtxt.put(columnName , value);
						}
					}
					LOGGER.log(Level.FINE, "SQLConstructor: Key obtained frm Total Query is  " +  columnName + " corresponding value is " + value);
					// The list receives the raw sum even where the context got 0.1 or nothing.
					totalMap.add(sumMap.get (i+"") );
				}
			}catch ( Exception exp ) {
				exp.printStackTrace();
			}
			finally {
				if ( rs != null ) {
					rs.close();
				}
			}
		long total = (System.currentTimeMillis() - st);
		LOGGER.log(Level.FINE,"SQLConstructor:Time Taken to Process is  {0}",new Object[]{new Long(total)} );		
		return totalMap;
	}
	
	/**
	 * Rewrites one select into a single-row totals select. The first column becomes 'Total' as
	 * Total, perc_ columns become '100', SUM columns are kept, and the rest become empty dummies.
	 * The FROM part is kept but group by, order by and limit are cut, so the sums cover all rows.
	 * Example: "select HOST, USER, SUM(X) as s, Perc_x from T group by HOST" gives " select
	 * 'Total' as Total, '' as dummy2 , SUM(X) as s, '100' as Perc_3  from T".
	 */
	private static StringBuffer prepareTotalQuery ( StringBuffer buffer, Map context ) {
		String lowerQuery  = buffer.toString().toLowerCase();
		String sqlHead="";
		String sqlTail="";
		// One derived table is handled: the text up to "from (" is set aside as sqlHead and the
		// text from ")as" as sqlTail, and the inner query is rewritten.
		int sqlStart = lowerQuery.indexOf("from (");
		int sqlEnd = lowerQuery.indexOf(")as");
		if ( sqlEnd > 0 ) {
			sqlTail = buffer.substring(sqlEnd, buffer.length());
		}
		if ( sqlStart > 0 ) {
			sqlHead = buffer.substring( 0, sqlStart + 6);
			buffer = buffer.delete ( 0, sqlStart + 6 );
			lowerQuery  = buffer.toString().toLowerCase();
		}
		// The cut is at the first group by, else the first order by, else the last limit; the
		// derived-table tail is added back at the end.
		int index = lowerQuery.indexOf("group by");
		if ( index < 0 ) {
			index = lowerQuery.indexOf("order by");
			if ( index < 0 ) {
				index = lowerQuery.lastIndexOf("limit");
			}
		}
		if ( index > 0 ) {
			buffer = buffer.delete(index, buffer.length() );
		}
		// lowerQuery was not refreshed after the cut, but positions before the cut are unchanged,
		// so the " from " index still fits the buffer.
		index = lowerQuery.indexOf(" from ");
		String tail = buffer.substring(index);
		String head = buffer.substring(0, index);                            //Gets the elements between select and from.
		// The table name is the word after " from ", e.g. " from User_Vs_Bandwidth_X where" gives
		// "User_Vs_Bandwidth_X".
		int spaceAfterFrm = lowerQuery.indexOf(" ", index+6);
		String tableName = buffer.substring(index+5,spaceAfterFrm).trim();      //gets the tablename which is associated to the from clause.
		tableName  = tableName != null ? tableName : "";
		// When the table is a User_Vs_Bandwidth one and the tail references none of its source,
		// user or usage-type columns, and this is not a search result page, User_Vs_Bandwidth_X is
		// swapped for Protocol_Bandwidth_X in both parts.
		if(tableName.startsWith("User_Vs_Bandwidth") && tail.indexOf("Src") < 0)   ////Now User_Vs_Bandwidth is the tablefrom clasuse.
		{
			if(tail.indexOf(tableName +".SRC") < 0 && tail.indexOf(tableName + ".USER") < 0 && tail.indexOf(tableName + ".[USER]") < 0 
			&& tail.indexOf(tableName+".\"USER\"") < 0 && tail.indexOf(tableName + ".BWUSAGETYPE") < 0){
			if(! "true".equalsIgnoreCase((String)context.get("isSearchResultPage"))){
			if(tail.indexOf("SRC") < 0 ){                          
				int lastIndexOfUnderScore  = tableName.lastIndexOf("_");                             ///Replacing the table User_Vs_Bandwidth with Protocol_Bandwidth
				String toReplaceWith = "Protocol_Bandwidth" + tableName.substring(lastIndexOfUnderScore);
				tail = tail.replaceAll(tableName, toReplaceWith);
				head = head.replaceAll(tableName, toReplaceWith);
			}}}
		}
		StringBuffer result  = new StringBuffer(" ");
		if ( sqlStart > 0 ) {
			result.append(sqlHead + "select ");
		}
		else {
			result.append("select ");
		}
		// IFNULL, ISNULL, RIGHT, "as decimal" and COALESCE tokens take one following token;
		// LOCATE, PATINDEX and POSITION take tokens until one containing " as ".
		StringTokenizer columns = new StringTokenizer ( head, "," );
		boolean firstToken = true;
		int count = 1;
               while ( columns.hasMoreTokens() ) {
				String token = columns.nextToken();
                if ( (token.indexOf("IFNULL") > -1) || (token.indexOf("ISNULL") > -1) || (token.indexOf("RIGHT") > -1) || (token.indexOf("as decimal") > -1) || (token.indexOf("COALESCE") > -1)) {
                        token = token + "," +columns.nextToken();
                }else if ( token.indexOf("LOCATE") >= 0 || token.indexOf("PATINDEX") >= 0 || token.indexOf("POSITION") >= 0 ) {
                    String next = columns.nextToken();
                    token = token + "," + next;
                    while ( next.indexOf(" as ") == -1 ) {
                        next = columns.nextToken();
                        token = token + "," + next;
                    }
                    token = token + "," + next;
                }
		String lowerToken = token.toLowerCase();
		// The first column is replaced whatever it holds, so its label row reads "Total".
		if ( firstToken ) {
			     result.append(" 'Total' as Total" );
                            		firstToken= false;
		}
           			else if ( lowerToken.indexOf("perc_") > -1 ) {	
                               	result.append(" '100' as Perc_");
                               	count++;
                               	result.append(count);
                                result.append(" ");

					}
				else if ( lowerToken.indexOf ( "sum" ) > -1 ) {
					result.append(token);
				}
				else {
					result.append(" '' as dummy" );
					count++;
					result.append( count);
                                        result.append(" ");
                		}
				if ( columns.hasMoreTokens() ) {
					result.append(",");
				 }
			}
                               result.append(tail);
                                if ( sqlEnd > 0 ) {
					result.append(sqlTail);
				}
              
			return result;
	}

	/**
	 * Splits on "union" (case-insensitive, via LaUtil.tokenize) and rewrites each part, joining
	 * the results with " union "; an empty split rewrites the whole SQL.
	 */
	private static String createTotalQuery ( String sql, Map context ) {
		Vector sqls = LaUtil.getInstance().tokenize(sql, "union", false);
		int size = sqls.size();
		if ( size <= 0 ) {
			return prepareTotalQuery ( new StringBuffer (sql), context).toString();
		}
		StringBuffer result = new StringBuffer();
		for ( int i=0;i < size;i++ ) {
			if ( i > 0 ) {
				result.append(" union  ");
			}
			StringBuffer tempBuffer = new StringBuffer ( (String) sqls.get(i) );
			result.append(prepareTotalQuery(tempBuffer, context));
		}
		return result.toString();
	}

	/**
	 * Enforces rowCount as a row cap. When not exporting, SQL without an existing LIMIT (or MSSQL
	 * "select top") is returned as is; otherwise the old cap is replaced. When exporting, only SQL
	 * without any LIMIT or TOP gets one. Example on MySQL: "select a from T limit 10" with
	 * rowCount "50" gives "select a from T  limit 50".
	 */
	private static String appendLimit ( String sql, Map context ) {
		String smallQuery = sql.toLowerCase();
		StringBuffer buffer = null;
		int limitIndex = smallQuery.lastIndexOf("limit");
		int topIndex = smallQuery.lastIndexOf("select top");
		String isExporting = (String) context.get("isExporting");
		LOGGER.log(Level.FINER,"SQLConstructor STEP :: 1 isExporting is -->{0} ",new Object[]{isExporting});
		if ( isExporting == null ) {
			if ( isMSSQL )  {
				if ( topIndex < 0 )  {
					return sql;
				}
				if(smallQuery.indexOf(" top ") != -1){
                    sql = sql.replaceFirst(" (?i)top \\d+","");
				}
			}
			else 
			{
				if ( limitIndex < 0 ) {
					return sql;
				}
				buffer = new StringBuffer( sql.substring( 0, limitIndex ) );		
			}
		}
		else {
			if ( limitIndex > -1 || topIndex > -1 ) {
				return sql;
			}
			buffer = new StringBuffer( sql.substring(0, sql.length() ) );
		}
		LOGGER.log(Level.FINE,"SQLConstructor STEP :: 2 SQL is {0}  ",new Object[] { sql } );
		String rowCount = (String) context.get("rowCount");
		// An empty or missing rowCount becomes "0"; MySQL then gets no limit and MSSQL gets no
		// TOP, since getSqlForRange adds TOP only for a non-zero end.
		if ( "".equals(rowCount) || rowCount == null ) {
			rowCount = "0";
		}
        if ( isMSSQL ) {
			// Start 0 means getSqlForRange only inserts "TOP n" after "select", with no paging
			// wrapper.
			sql = getSqlForRange(0, Integer.parseInt(rowCount), sql, 0, context);
		}
		else {
			if(!"0".equals(rowCount)) {
				buffer.append(" limit "+rowCount);
			} // end of inner if
			sql = buffer.toString();
		}
		LOGGER.log(Level.FINE,"SQLConstructor: STEP :: 3 After appending LIMIT/TOP ::::: {0} " , new Object[]{sql});
		return sql;
	}

	// Replaces or appends the ORDER BY clause using the "orderBy" column and "mode" from the context.
	private static String appendOrderByColumn ( String rbbname, String sql, Map context ) {
		// Blocks excluded from ordering, and FormatDetails, keep their SQL.
		if ( noOrderBySet.contains( rbbname ) || rbbname.equals("FormatDetails") ) {
			return sql;
		}
		String orderByColumn = (String) context.get("orderBy");
		String mode = (String) context.get("mode");
		LOGGER.log(Level.FINE, "[SQLConstructor.appendOrderByColumn()] orderByColumn is " + orderByColumn + " Mode is " + mode);
		boolean isbaseTableQuery = false;
		// Raw log table queries are detected by the table name followed by a space; they get a
		// timestamp tie-break on MSSQL.
		if ( sql.indexOf("EventLog ") > 0 || sql.indexOf("SysLog ") > 0 || sql.indexOf("Comp_EventLog ") > 0 || sql.indexOf("Comp_SysLog ") > 0 ) {
			isbaseTableQuery = true;
		}
		if ( orderByColumn == null && mode == null ) {
			return sql;
		}
		// An orderBy value that fails the name pattern, or a mode other than asc/desc, leaves the
		// SQL unchanged, so only plain column names and a direction are ever spliced in.
		if ( orderByColumn != null && !ORDER_BY_COLUMN_PATTERN.matcher(orderByColumn.trim()).matches() ) {
			return sql;
		}
		if ( mode != null && !"asc".equalsIgnoreCase(mode.trim()) && !"desc".equalsIgnoreCase(mode.trim()) ) {
			return sql;
		}
		if ( orderByColumn != null ) {
			orderByColumn = orderByColumn.trim();
		}
		if ( mode != null ) {
			mode = mode.trim();
		}
		String tempSQL = sql.toLowerCase();
		boolean noorderby = true;
		int orderByIndex = tempSQL.lastIndexOf("order by");
		int limitIndex = tempSQL.lastIndexOf("limit");
		StringBuffer toReturnSQL = new StringBuffer();
		// On MSSQL the column names user, rule and file, in any case, are bracketed. Everything
		// from the last "order by" to the end is replaced by the new order.
		if ( isMSSQL ) {
			String[] keyCoulmns = {"user", "rule", "file"};
			String lowerOrderBy = orderByColumn.toLowerCase();
			for ( int i = 0; i < keyCoulmns.length; i++ ) {
				String key = keyCoulmns[i];
				if ( key.equals(lowerOrderBy) ) {
					orderByColumn = "[" + orderByColumn + "]";
				}
			}
			orderByColumn = orderByColumn + " " + mode;
			if ( isbaseTableQuery ) {
				// The alias given to TIMESTAMP is used when present, else TIMESTAMP itself, and it
				// is appended only if the order column does not already contain it.
				String timeOrder = getPattern(sql, "TIMESTAMP as (\\w+) ");
				if ( "".equals(timeOrder) ) {
					timeOrder = "TIMESTAMP";
				}
				if ( orderByColumn.indexOf(timeOrder) == -1 ) {
					orderByColumn = orderByColumn + "," + timeOrder + " " + mode;
				}
			}
			if ( orderByIndex > 0 ) {
				toReturnSQL.append(sql.substring(0, orderByIndex) + " order by " + orderByColumn);
			}
			else {
				toReturnSQL.append(sql + " order by " + orderByColumn);
			}
		}
		else {
			// An existing ORDER BY is replaced. Text after it is restored from the earlier of the
			// last "limit" and the first ")" following it, so a LIMIT or the close of a derived
			// table survives. Example: "select a from T order by a desc limit 10" with b asc gives
			// "select a from T  order by b asc limit 10 ".
			if ( orderByIndex > 0 ) {
				toReturnSQL.append(sql.substring(0, orderByIndex) + " order by " + orderByColumn + " " + mode);
				int closeIndex = sql.indexOf(")", orderByIndex);
				int endIndex = -1;
				LOGGER.log(Level.FINER, "ICK appendOrderByColumn index are  close " + closeIndex + " limit " + limitIndex);
				if ( (limitIndex < 0 || closeIndex < 0) && (limitIndex > 0 || closeIndex > 0) ) {
					endIndex = limitIndex > 0 ? limitIndex : closeIndex;
				}
				if ( limitIndex > 0 && closeIndex > 0 ) {
					endIndex = limitIndex > closeIndex ? closeIndex : limitIndex;
				}
				LOGGER.log(Level.FINER, "ICK appendOrderByColumn end index is " + endIndex);
				if ( endIndex > 0 ) {
					toReturnSQL.append(" ");
					toReturnSQL.append(sql.substring(endIndex, sql.length()));
				}
				toReturnSQL.append(" ");
				LOGGER.log(Level.FINE, "[SQLConstructor.appendOrderByColumn] First case, Return SQL is " + toReturnSQL);
			}
			else if ( limitIndex > 0 ) {
				toReturnSQL.append(sql.substring(0, limitIndex) + " order by " + orderByColumn + " " + mode + " " + sql.substring(limitIndex, sql.length()));
				toReturnSQL.append(" ");
				LOGGER.log(Level.FINE, "[SQLConstructor.appendOrderByColumn] Second case, Return SQL is " + toReturnSQL);
			}
			else {
				// In the plain-append case the flag is cleared so the base-table step below does
				// not add the clause again; in the other two cases base-table queries get the same
				// ORDER BY appended at the end.
				noorderby = false;
				toReturnSQL.append(sql);
				toReturnSQL.append(" ");
				toReturnSQL.append(" order by ");
				toReturnSQL.append(orderByColumn);
				toReturnSQL.append(" ");
				toReturnSQL.append(mode);
				LOGGER.log(Level.FINE, "[SQLConstructor.appendOrderByColumn] Third case, Return SQL is " + toReturnSQL);
			}
			if ( isbaseTableQuery && noorderby ) {
				toReturnSQL.append(" order by ");
				toReturnSQL.append(orderByColumn);
				toReturnSQL.append(" ");
				toReturnSQL.append(mode);
			}
		}
		LOGGER.log(Level.FINE, "[SQLConstructor.appendOrderByColumn] Before returing Query is {0}", toReturnSQL.toString());
		return toReturnSQL.toString();
	}
	
	/**
	 * True only for names listed in fwTrendRBB.
	 */
	private static boolean isFwRBBTrend(String rbbname){
		if(fwTrendRBB.contains(rbbname))
		return true;
		return false;
	}
	
	/**
	 * Applies, in order: the time-criteria decision, ELA app fields, prepareSQL, removal of
	 * LIMIT/TOP for SQLTYPE 8 FORMAT output, time criteria, and the row limit. Later name checks
	 * override earlier ones, so CurrentHourlyTrend and CurrentWeeklyTrend blocks get no time
	 * criteria even when historical, while the SAAlertAudit_All blocks and AlertCountDetails_SYS
	 * always get them.
	 */
	private static String applyConstraints ( String rbbname, String sql, Map reportCtxt ) {
		boolean applyTimeCriteria = reportCtxt.get("applyTimeCriteria") != null ? true : false;
                boolean completeData = reportCtxt.get("completeData") != null ? true : false;
                boolean applylimit = reportCtxt.get("rowCount") != null ? true : false ;
		boolean isFwRBBTrend = isFwRBBTrend(rbbname);
		//In case of fw tren reports, the query are build based on MAXDATES. For the following fw trend reports, Both MAXDATES will apply and Timecriteris must be applied.
		if(isFwRBBTrend){
			LaUtil.isFwTrendQuery.set(Boolean.TRUE);
			if(LaUtil.isFwVPNTrend(rbbname))
			applyTimeCriteria = true;
		}		
		// The flag put in the context marks the block as historical for later steps, and time
		// criteria are forced.
		if ( LaUtil.isELAHistoricalRbb(rbbname)) {
			reportCtxt.put("isELAHistoricalRbb", "true");
			applyTimeCriteria = true;
		}
		if ( (rbbname.endsWith("CurrentHourlyTrend")) || (rbbname.endsWith("CurrentWeeklyTrend")) ) {
			applyTimeCriteria = false;
		}
 		if((rbbname.equals("SAAlertAudit_All")) || (rbbname.equals("SAAlertAudit_All_Count")) || (rbbname.equals("AlertCountDetails_SYS"))){
 		applyTimeCriteria = true;
 		}		
	
		// The fields, group fields and table name for ELA app reports are copied into the context
		// before prepareSQL uses it.
		if ( LaUtil.isELAAppReportRbb(rbbname)) {
			HashMap fields = LaUtil.getFieldsForQuery(reportCtxt);
			reportCtxt.put("fields", fields.get("fields"));
			reportCtxt.put("groupFields", fields.get("groupFields"));
			reportCtxt.put("tableName", fields.get("tableName"));
		}
		
			sql = LaUtil.getInstance().prepareSQL( sql, reportCtxt);
                        LOGGER.log(Level.FINER , "TRK new code...");
			if ( reportCtxt.get("FORMAT") != null ) {
			// SQLTYPE must already be in the context, as generateReport puts it; for type 8 the
			// trailing LIMIT, or on MSSQL the " top N", is removed so the format output is not
			// capped.
			Integer sqlType  = (Integer) reportCtxt.get("SQLTYPE");
			if(8 == sqlType.intValue()) {
                                LOGGER.log(Level.FINER,"SQLConstructor: before edit rbbname is {0} SQLType is {1} SQL is {2}", new Object[]{rbbname,sqlType,sql});
				String smallQuery = sql.toLowerCase();
				int limitIndex = smallQuery.lastIndexOf("limit");
				int topIndex = smallQuery.lastIndexOf("select top");
				if ( isMSSQL )  {
					if ( topIndex == -1 )  {
	                    //in case of event search query we cant append top-5.
					}
                	else if(smallQuery.indexOf(" top ") != -1){
		                    sql = sql.replaceFirst(" (?i)top \\d+","");
					}
				}
				else {
					if(limitIndex != -1){
						sql = sql.substring(0,limitIndex);
					}
				}
                                LOGGER.log(Level.FINER,"SQLConstructor: after edit rbbname is {0} SQLType is {1} SQL is {2}", new Object[]{rbbname,sqlType,sql});
			}
			}
            // The limit is added after the time criteria so it stays at the end of the statement.
            if ( applyTimeCriteria ) {
                        sql = LaUtil.getInstance().appendTimeCriteria( sql, reportCtxt);
            }
			// Complete-data mode is paged by getSQLs, so no limit is added here.
			if ( !completeData ) {
                             if(applylimit) {
                                LOGGER.log(Level.FINER,"SQLConstructor: Inside applylimit CHECK");
                                sql = appendLimit ( sql, reportCtxt );
			     }
			}
			if(isFwRBBTrend)
			 LaUtil.isFwTrendQuery.set(null);
                return sql;
 	} // end of method

        /**
         * Splits the SQL on its union delimiter, finds the plain column references of each part's
         * select list, and lets processCriteria add a search condition on them; the parts are
         * rejoined with the same delimiter.
         */
        private static String appendCriteria ( String mainSql, String criteria) {
                LOGGER.log(Level.FINE,"Inside CompleteData's Search and Search string is {0} and Sql Query is {1} ", new Object[]{criteria, mainSql});
                String tempMainSql = mainSql.toLowerCase();
                String delim =null;
                int unionIndex = tempMainSql.indexOf ("union");
                LOGGER.log(Level.FINE, "appendCriteria() UNIONINDEX IS {0} ",new Integer (unionIndex) );
                Vector sqls = null;
                        if ( unionIndex > 0 ) {
                                LaUtil instance = LaUtil.getInstance();
                                delim = instance.containsUnion ( mainSql );
                                sqls = LaUtil.getInstance().tokenize ( mainSql,  delim, false );
                        }
                        else {
                                sqls = new Vector();
                                sqls.add(mainSql);
                        }
                LOGGER.log(Level.FINE,"appendCriteria() Vector of SQLS obtained is {0} ",sqls);
                        int sqlSize = sqls.size();
                        StringBuffer result = new StringBuffer();
                                for ( int j=0; j<sqlSize; j++ ) {
                                        if ( j > 0 ) {
                                        result.append(" " + delim +" ");
                                        }
                        List cols = new ArrayList();
                        String sql =   (String) sqls.get(j);
                        String tempSql = sql.toLowerCase();
                        // For "select * from (" wrappers the inner select's column list is used.
                        int starIndex = tempSql.indexOf(" * from (");
                        int selectIndex = 0;
                        int fromIndex = 0;
                        if ( starIndex != -1 ) {
                            selectIndex = tempSql.indexOf("select",starIndex+9);
                        fromIndex = tempSql.indexOf(" from ",starIndex+9);
                        }
                        else {
                            selectIndex = tempSql.indexOf("select");
                        fromIndex = tempSql.indexOf(" from ");
                        }
                           // Offset 6 skips the word "select", and a " top N" is removed so it is
                           // not read as a column.
                           String selectColumns = sql.substring ( selectIndex + 6, fromIndex );
                           String smallSelect = selectColumns.toLowerCase();
                           if ( smallSelect.indexOf("top") != -1 ) {
                            selectColumns = selectColumns.replaceFirst(" (?i)top \\d+" ,"");
                           }
                           LOGGER.log(Level.FINE,"appendCriteria()  SelectColumn are {0} ",selectColumns);
                           StringTokenizer stk = new StringTokenizer( selectColumns, "," );
                           while ( stk.hasMoreTokens() ) {
                                String token = stk.nextToken();
                                token = token.trim();
                                LOGGER.log(Level.FINE, " appendCriteria() Token obtained is {0}", token);
                                // Only plain columns are searched: aggregates, formatted dates,
                                // string functions, timestamps, durations, byte counts and
                                // anything with parentheses or quotes are skipped, except the CASE
                                // column aliased Url.
                                if ( (token.indexOf("sum") < 0)
                                &&  (token.indexOf("SUM") < 0) &&  (token.indexOf("DATE_FORMAT") < 0) 
                                && (token.indexOf("%") < 0) && (token.indexOf("SUBSTRING")< 0) && (token.indexOf("LOCATE") < 0) 
                                && (token.indexOf("locate") < 0) && (token.indexOf("TIMESTAMP") < 0) && (token.indexOf("PATINDEX") < 0) && (token.indexOf("POSITION") < 0)
                                && (( token.indexOf(")") <= 0 && token.indexOf("(") <= 0 && token.indexOf("'") <= 0)
                                                        || (token.indexOf("END) as Url") >= 0 )) && (token.indexOf("DDth") < 0) && (token.indexOf("DURATION") < 0 ) && ( token.toLowerCase().indexOf("bytes") < 0 )
                                ) {
                                 if ( token.indexOf("END) as Url") > 0 ) { // To perform only on FIELD/REQUEST (not on SourceResource)
                                     cols.add( "REQUEST" );
                                     LOGGER.log(Level.FINE, "appendCriteria() Column Name obtained is REQUEST" );
                                 }
                                 else {
                                        // The alias is cut at "as" or, failing that, at the first
                                        // double quote, e.g. "HOST_NAME as Host" gives "HOST_NAME
                                        // ".
                                        int asIndex = token.indexOf("as") >= 0 ? token.indexOf("as") : token.indexOf("\"");
                                     if ( asIndex > 0 ) {
                                        token = token.substring( 0, asIndex);
                                     }
                                        cols.add( token );
                                        LOGGER.log(Level.FINE, "appendCriteria() Column Name obtained is {0}  ", token );
                                   }
                                        }
                            }
                            String modifiedSql = processCriteria ( cols, criteria, sql );
                            LOGGER.log(Level.FINE,"appendCriteria() SQL after appending Criteria is {0}  ",modifiedSql);
                            result.append(modifiedSql);
                                }
                        LOGGER.log(Level.FINE,  " appendCriteria() Final SQL is {0}  ",result.toString());
                return result.toString();
        }
         /**
         * Returns SQL by appending given criteria in the Sql Query corresponding to given columns.
         * @param cols comma seperated column list where we need to perform the search
         * @param criteria String containing Search criteria
         * @param mainSql main query in which we need to append search criteria to the given columns
         * @return The new sql with Search criteria applied
         */

         private static String processCriteria ( List cols, String criteria, String mainSql ) {
            // Splits the SQL at the first "where" and at the point where the tail starts, and puts
            // the existing condition ANDed with an OR of LIKE tests back between them. Example:
            // "select HOST from T where A=1 group by HOST", [HOST], "ab" on MySQL gives "select
            // HOST from T  where  A=1  AND ( ( HOST like '%ab%' )  )  group by HOST".
            String temp = mainSql.toLowerCase();
            LOGGER.log(Level.FINE, " Inside processCriteria() SQL is {0}  ", mainSql);
            int whereIndex = temp.indexOf("where");
            int groupByIndex = temp.indexOf("group by");
            int orderByIndex = temp.indexOf("order by");
            int limitIndex = temp.lastIndexOf("limit");
			int asIndex =temp.lastIndexOf(")as");
			int latterIndex = 0;
	    // On MSSQL the tail starts at ")as" of a derived table, or at a group by before it, so the
	    // condition lands inside the inner query; elsewhere it starts at the first group by, order
	    // by or last limit.
	    if (isMSSQL) {
            		latterIndex = (asIndex > 0 ? asIndex : ( groupByIndex > 0 ? groupByIndex : ( orderByIndex > 0 ? orderByIndex : mainSql.length()  ) ));
			if (asIndex >0) {
                		String tmpSQL = temp.substring(0,asIndex);
                		int grpBy = tmpSQL.indexOf("group by");
                		if (grpBy >0) {
                    		latterIndex = grpBy;
					}
			}
		} else {
            		latterIndex = ( groupByIndex > 0 ? groupByIndex : ( orderByIndex > 0 ? orderByIndex : ( limitIndex > 0 ? limitIndex : mainSql.length() ) ) );
			}
            // Without a WHERE the insert point is the tail start, so whereSql is null and the
            // condition opens with "( (" instead of " AND ( (".
            if ( whereIndex < 0 ) {
                    whereIndex = latterIndex;
            }
           LOGGER.log(Level.FINE, " processCriteria() Index of ::  where is {0} , group by is {1}, order by is {2} and limit is {3} and )as is {4} ", new Object[]{ new Integer( whereIndex ),new Integer( groupByIndex ), new Integer( orderByIndex ), new Integer(limitIndex), new Integer(asIndex)});
           String tillWhere = mainSql.substring( 0, whereIndex );
           LOGGER.log(Level.FINE, " processCriteria() SQL till where is {0} ", tillWhere);
           StringBuffer result = new StringBuffer(tillWhere);
           String latterSql = mainSql.substring( latterIndex, mainSql.length() );
           LOGGER.log(Level.FINE, " processCriteria() SQL from Group By/ Order By/limit is  {0} ", latterSql);
           if ( whereIndex > 0 ) {
                String whereSql = ( whereIndex == latterIndex ? null : mainSql.substring( whereIndex + 5, latterIndex ) );
                int colSize = cols.size();
                StringBuffer criteriaBuffer = null;
                for ( int i=0; i < colSize ; i++ ) {
                        String columnName = (String) cols.get(i);
                        if(( columnName.indexOf(" ") > 0 ) && (columnName.startsWith("\"")) && ( columnName.endsWith("\"") )) {
                            int spaceInd = columnName.indexOf(" ");   ///  ..HOUR "Hour ( 24 )" => "HOUR"
                            columnName= columnName.substring(0,spaceInd);
                        }
                        else if (isPostgres && ((columnName.indexOf("HOUR") > 0))){
                            columnName = columnName + "::varchar";
                        }
                        criteriaBuffer = criteriaBuffer == null  ?
                                ( whereIndex == latterIndex ? new StringBuffer("( ( ") :
                                        new StringBuffer(" AND ( ( ")) : criteriaBuffer;
                        if ( i > 0 ) {
                            criteriaBuffer.append(" OR ( ");
                        }
                        criteriaBuffer.append(columnName);
                        // Postgres uses ILIKE, its case-insensitive match; other databases use
                        // LIKE.
                        if ( isPostgres ) {
                            criteriaBuffer.append(" ilike ");
                        }
                        else {
                            criteriaBuffer.append(" like ");
                        }
                        criteriaBuffer.append("'%");
                        // Single quotes in the search text are doubled so they stay inside the literal.
                        criteriaBuffer.append(criteria.replace("'", "''"));
                        criteriaBuffer.append("%'");
                        criteriaBuffer.append(" ) ");
                }
                if ( criteriaBuffer != null ) {
                        result.append(" where ");
                        if ( whereSql != null ) {
			        result.append(whereSql);
                        }
                        result.append(criteriaBuffer.toString());
                        result.append(" ) ");
                }
                if ( latterSql != null ) {
                    result.append(" ");
    			    result.append(latterSql);
                }
            }
            LOGGER.log(Level.FINE," after processCriteria() FINAL SQL IS {0} ::::  ",result.toString());
        return result.toString();
    }

       /**
        * Returns the count query at index 0 and the ordered page query at index 1. The search
        * criteria are added first, then the trailing limit is cut and applyConstraints runs. On
        * MySQL SQL_CALC_FOUND_ROWS is added so the row count can be read after the page query.
        * Start_Index must be present and numeric, as must End_Index (or TO_INDEX on MSSQL).
        */
       private static String[] getSQLs(String rbbname, String mainSql, Map reportCtxt){
       String completeDataSearchStr = (String) reportCtxt.get("cdSearch");
       if ( completeDataSearchStr != null && !"".equals(completeDataSearchStr) && !noOrderBySet.contains( rbbname )) {
           // Search text given as a DNS hash is turned back into the searchable text before it is
           // used.
           completeDataSearchStr = DNSResolverThread.getInstance().getSearchTextFromDNSHash(completeDataSearchStr);
                if ( !isMSSQL ) {

/**
   * REGEX need four backward slashes i.e "\\\\\\\\" to replace a single backward slash
   */
                               completeDataSearchStr = completeDataSearchStr.replaceAll("\\\\","\\\\\\\\\\\\\\\\");
                }
               mainSql = appendCriteria ( mainSql, completeDataSearchStr.trim() );
         }

                  String[] sqls = new String[2];
		mainSql = getCountSql ( mainSql );
		String fQuery = applyConstraints(rbbname, mainSql, reportCtxt );
		String modSql = null;
		int toIndex=0;
		int frmIndex = Integer.parseInt(
                (String) reportCtxt.get("Start_Index"));
		if ( isMSSQL ) {
			toIndex=0;
			if(reportCtxt.containsKey("TO_INDEX")) {
				toIndex = Integer.parseInt((String) reportCtxt.get("TO_INDEX"));
			} else {
				toIndex = Integer.parseInt((String) reportCtxt.get("End_Index"));
			}
			int range=10;
			if ( reportCtxt.containsKey("RANGE")){
				range = Integer.parseInt((String) reportCtxt.get("RANGE"));
			}

			// The last MSSQL page may be short: toIndex 25 with RANGE 10 gives range 5, while
			// toIndex 30 keeps 10.
			int lastIndex = toIndex % range ;
                        if ( lastIndex != 0 ) {
				range = lastIndex;
                        	}
			if ( noOrderBySet.contains( rbbname ) ) {
				modSql = fQuery;
			} else {
		     		modSql = appendOrderByColumn( rbbname, fQuery, reportCtxt);
                                if( ( rbbname.equals("sessionActivityDash") ) ){
					modSql = modSql;
				} else {
					// These dashboard graphs always take the first 7 rows.
					if (rbbname.equals("sessionActivityDashUserGraph") || rbbname.equals("sessionActivityDashHostGraph")) {
						frmIndex = 0;
						toIndex = 7;
						range = 7;
					}
					modSql = getSqlForRange(frmIndex, toIndex, modSql, range,reportCtxt);
				}
	    		}
		} else {
			toIndex = Integer.parseInt((String) reportCtxt.get("End_Index"));
			if ( noOrderBySet.contains( rbbname ) ) {
				      modSql = fQuery;
			} else {
				if ( !isPostgres && !rbbname.contains("SAAlertAudit") ) {
					// Only the first "select" is changed, matched in any case.
					fQuery = fQuery.replaceFirst("(?i)select", "select SQL_CALC_FOUND_ROWS");
					LOGGER.log(Level.FINER," Appended SQL_CALC_FOUND_ROWS  ");
				}
				modSql = appendOrderByColumn( rbbname, fQuery , reportCtxt);
                                // These blocks keep their SQL without a LIMIT range.
                                if( ( rbbname.equals("Profile_List") ) || ( rbbname.equals("SAAlertAudit_Count")) || ( rbbname.equals("SAAlertAudit_All_Count")) || (rbbname.equals("sessionActivityDash"))){
					modSql = modSql;
				} else {
					if (rbbname.equals("sessionActivityDashUserGraph") || rbbname.equals("sessionActivityDashHostGraph")) {
						frmIndex = 0;
						toIndex = 7;
					}
					modSql = getSqlForRange(frmIndex, toIndex, modSql);
				}
			}
		}
		                // The count query carries SQL_CALC_FOUND_ROWS on MySQL but no ORDER BY or
		                // range.
		                sqls[0] = fQuery; 
                                sqls[1] = modSql;
                return sqls;
	}

	/**
	 * Cuts from the last "limit" when the lower-case word appears after position 0; the check is
	 * case-sensitive.
	 */
	private static String getCountSql(String mainSql)
	{
		if(mainSql.indexOf("limit") > 0) {
			return mainSql.substring(0,mainSql.lastIndexOf("limit"));
		}
		return mainSql;
	}

	/**
	 * Cuts at the first ';' and appends a range where end is used as the row count: " limit 20 ,
	 * 10" on MySQL or " OFFSET 20 limit 10" on Postgres for start 20 and end 10.
	 */
	private static String getSqlForRange( int start, int end, String mainSql ) {
		if ( mainSql.indexOf(";") > 0 )  {
			mainSql = mainSql.substring( 0, mainSql.indexOf(";") );
		}

		String tmpStr = !isPostgres ? " limit " + start + " , " + end :  " OFFSET " + start + " limit " + end;
		mainSql = mainSql.concat( tmpStr );
		return mainSql;
	}

	/**
	 * MSSQL paging by TOP. TOP end is inserted after "select", replacing any " top N", and a
	 * non-zero start wraps the query to take its last range rows. Example: end 30, range 10,
	 * ordered by T desc: the inner query keeps rows 1..30, the middle one reverses to asc and
	 * takes TOP 10, rows 21..30, and the outer one sorts them desc again.
	 */
	private static String getSqlForRange( int start, int end, String mainSql, int range, Map context ) {
        	String orderBySql = "";
		mainSql = mainSql.trim();
		if ( end != 0 ) {
			String smallQuery = mainSql.toLowerCase();
			int frmIndex = smallQuery.indexOf (" from ");
			String smallStart = smallQuery.substring( 0, frmIndex );
			String mainStart = mainSql.substring( 0, frmIndex );
			String mainEnd = mainSql.substring ( frmIndex );
			if ( smallStart.indexOf(" top ") != -1 ) {
		                mainStart = mainStart.replaceFirst(" (?i)top \\d+" ,"");
			}
                	mainSql = mainStart + " " + mainEnd;
			StringBuffer sb = new StringBuffer(mainSql);
            		// Offset 6 assumes the SQL starts with "select"; the TOP added here also lets
            		// the inner query keep its ORDER BY, which MSSQL rejects in a derived table
            		// without TOP.
            		sb.insert ( 6, " TOP " + end );
            		mainSql = sb.toString();
		}
	        int ordIndex = mainSql.toLowerCase().lastIndexOf("order by");
        	if ( ordIndex != -1 )  {
                   orderBySql= mainSql.substring( ordIndex ).trim();
        	}
		// Ranges starting at 0 need no wrapper, since TOP end already gives the first rows.
		if ( start != 0 ) {
			//Changing order of Asc and Desc
			//If data is in asc order, then first get desc r/s as n,n-1,n-2....start+1...start for displaying the record.
			//Then reorder it using asc to get start+1, start+2, start+3...n,n-1....
			String mode = (String) context.get("mode");
			// These blocks are treated as ascending; for AllHostDetails an explicit ASC is added
			// to ISINHERITED so the swap below can flip it.
			if ( "sessionActivityDash_tmp".equals((String) context.get("Rbb_Name"))) {
			    mode = "ASC";
			}else if("EventLogUserAudit".equals((String) context.get("Rbb_Name"))) {
			    mode = "ASC";
			}else if("AllHostDetails".equals((String) context.get("Rbb_Name"))){
			   orderBySql = orderBySql.replace("ISINHERITED,","ISINHERITED ASC,");
			}

			// Only explicit ASC or DESC words are swapped, so a column without one keeps its
			// default direction; mode is matched against "ASC" case-sensitively, and any other
			// value flips DESC to ASC.
			String colOrder = "ASC";
			if("ASC".equals(mode) ) {
			   colOrder = "DESC";
			}
			String orderPattern = "\\b[d|D][e|E][s|S][c|C]\\b";
			if ( "DESC".equals(colOrder) ) {
			  orderPattern = "\\b[a|A][s|S][c|C]\\b";
			}
			String tempOrderBy = "";
			tempOrderBy = orderBySql.replaceAll( orderPattern, colOrder);
			// The middle query reverses the order to take the tail of the TOP end rows, and the
			// outer query restores the original order.
			mainSql = "Select * from (select TOP " + range + " * from (" + mainSql + ")as resultTbl " + tempOrderBy + ")as resultTbl1 " + orderBySql  ;
		}

        LOGGER.log(Level.FINER,"Top Appended Sql <-> {0} " , new Object[] {mainSql});
		return mainSql;
	
	}

	/**
	 * Returns the first capture group of the first match, or "" when nothing matches.
	 */
	private static String getPattern(String sql, String regexString){
                    Pattern regexPattern = Pattern.compile(regexString);
                    Matcher matcher = regexPattern.matcher (sql);
                    if (matcher.find()){
                    return matcher.group(1) ;
                    }
                    return "";
     }

	/**
	 * Counts rows by stepping through the whole result set.
	 */
	private static void updateTotalCount(com.adventnet.la.TableDatasetModel model, ResultSet count) throws Exception {
		int size = 0;
		while(count.next()){
			size++;
		}
		model.setTotalRecordsCount(size);
	}

	/**
	 * Builds the model by reflection. With computeTotal false the public (String, ResultSet,
	 * DataObject, Map, boolean) constructor is used and false is passed. With true the
	 * four-argument one is used. Missing classes or constructors throw to the caller.
	 */
	private static com.adventnet.la.TableDatasetModel getModel ( String modelName, String rbbname, ResultSet rs, DataObject dobj, Map reportCtxt, boolean computeTotal ) throws Exception {
		Class ins[] = new Class[5];
		ins = !computeTotal ? new Class[5] : new Class[4]; 
		ins[0] = Class.forName ( "java.lang.String" );
		ins[1] = Class.forName ( "java.sql.ResultSet" );
		ins[2] = Class.forName ( "com.adventnet.persistence.DataObject" );
		ins[3] = Class.forName ( "java.util.Map" );
		if ( !computeTotal ) {
			ins[4] = boolean.class;
		}
		// getConstructor finds only public constructors, so each model class must declare one with
		// exactly these parameter types.
		Constructor cons = Class.forName ( modelName ).getConstructor(ins);
		Object[] args = new Object[5];
		args = !computeTotal ? new Object[5] : new Object[4];
		args[0] = rbbname;
		args[1] = rs;
		args[2] = dobj;
		args[3] = reportCtxt;
		if ( !computeTotal ) {
			args[4] = new Boolean(computeTotal);
		}	
		return (com.adventnet.la.TableDatasetModel) cons.newInstance(args);
	}	

	/**
	 * computeTotal true selects the four-argument constructor without the boolean.
	 */
	private static com.adventnet.la.TableDatasetModel getModel ( String modelName, String rbbname, ResultSet rs, DataObject dobj, Map reportCtxt ) throws Exception {
		return getModel( modelName, rbbname, rs, dobj, reportCtxt, true );
	}	

	/**
	 * Used for models built straight from a DataObject, with no result set.
	 */
	private static com.adventnet.la.TableDatasetModel getModel ( String modelName, String rbbname, DataObject dobj, Map reportCtxt ) throws Exception {
		Class ins[] = new Class[3];
		ins[0] = Class.forName ( "java.lang.String" );
		ins[1] = Class.forName ( "com.adventnet.persistence.DataObject" );
		ins[2] = Class.forName ( "java.util.Map" );
		Constructor cons = Class.forName ( modelName ).getConstructor(ins);
		Object[] args = new Object[3];
		args[0] = rbbname;
		args[1] = dobj;
		args[2] = reportCtxt;
		return (com.adventnet.la.TableDatasetModel) cons.newInstance(args);
	}	

    /**
     * Returns " 'from' AND 'to' " in epoch milliseconds for Today, Yesterday, Week (since Sunday
     * midnight) and Month (since the first of the month), or null for any other text.
     */
    private static String getReplacementString( String tobeReplaced){
        String replacedString = null;
        Long timeNow = new Long(System.currentTimeMillis());
        GregorianCalendar cal = new GregorianCalendar();
        long midniteToday = 0l;
        long midniteYesterday = 0l;
        long midniteWeekBegin = 0l;
        long midniteMonthBegin = 0l;
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        cal.set(year, month, day, 0, 0, 0);
        midniteToday = cal.getTimeInMillis();
            if ( "Today".equals(tobeReplaced) ) { // For Today
               replacedString = " '" + midniteToday + "' AND '" + timeNow + "' ";
           }
           else if ( "Yesterday".equals( tobeReplaced )){
                cal.set(year, month, day - 1, 0, 0, 0);
                midniteYesterday = cal.getTimeInMillis(); 
                replacedString = " '" + midniteYesterday + "' AND '" + midniteToday + "' ";
           }
           else if ( "Week".equals(tobeReplaced) ) {
               // Stepping back to Sunday relies on the calendar's default lenient mode: on
               // Wednesday the 2nd, day-3 gives -1, which rolls back into the previous month.
               if ( dayOfWeek == Calendar.SUNDAY ) { // For Sunday
                   cal.set(year, month, day, 0, 0, 0);
               }
               else if ( dayOfWeek == Calendar.MONDAY ) { // For Monday
                   cal.set(year, month, day-1, 0, 0, 0);
               }
               else if ( dayOfWeek == Calendar.TUESDAY  ) { // For Tuesday
                   cal.set(year, month, day-2, 0, 0, 0);
               }
               else if ( dayOfWeek == Calendar.WEDNESDAY  ) { // For Wednesday
                   cal.set(year, month, day-3, 0, 0, 0);
               }
               else if ( dayOfWeek == Calendar.THURSDAY  ) { // For Thursday
                   cal.set(year, month, day-4, 0, 0, 0);
               }
               else if ( dayOfWeek == Calendar.FRIDAY  ) { // For Friday
                   cal.set(year, month, day-5, 0, 0, 0);
               }
               else{ // Saturday
                   cal.set(year, month, day-6, 0, 0, 0);
               }
               midniteWeekBegin = cal.getTimeInMillis();
               replacedString = " '" + midniteWeekBegin + "' AND '" + timeNow + "' ";
           }
           else if ( "Month".equals(tobeReplaced)){
               cal.set(year, month, 1, 0, 0, 0);
               midniteMonthBegin = cal.getTimeInMillis();
               replacedString = " '" + midniteMonthBegin + "' AND '" + timeNow + "' ";
           }
        return replacedString;
    }

	/**
	 * Builds a count query chosen by block name and runs it on its own statement. Host blocks use
	 * fixed host queries with grpCrit, and some blocks wrap the given query. SearchHostDetails
	 * counts "select 1", and SAAlertAudit blocks off MSSQL run the query as given. Any other SQL
	 * is wrapped in "select count(*) as totalCount from (...)as count_temp". On failure the
	 * statement is closed and null is returned.
	 */
	private static ResultSet getResultCount ( String rbbname, String query, Connection con, Map reportCtxt ) throws Exception {
		ResultSet rs = null;
                String countSql = "";
		// Distinct host ids within the time criteria are counted, leaving out the apphost ids when
		// given.
		if ( "HostEventDetails".equals(rbbname)) {
			String appIdList = (String)reportCtxt.get("apphost");
			String countQuery = "select distinct(Log_Hr_Trend.HOSTID) as hid from Log_Hr_Trend inner join Hosts on Hosts.HOST_ID=Log_Hr_Trend.HOSTID left join HostGroupMapping on Hosts.HOST_ID=HostGroupMapping.HOSTID left join HostGroup on HostGroupMapping.GROUPID=HostGroup.ID where " + (String) reportCtxt.get("grpCrit"); 
			if ( appIdList != null ) {
				countSql = LaUtil.getInstance().appendTimeCriteria( countQuery + " and HostGroupMapping.HOSTID not in ('" + appIdList + "')",reportCtxt);
			}
			else {
				countSql = LaUtil.getInstance().appendTimeCriteria( countQuery,reportCtxt);
			}
			countSql = "select count(distinct(hid)) as cnt from (" + countSql + ") as count_temp";
		}
                else if ( "AllHostDetails".equals(rbbname) ) {
	       		countSql = "select count(*) as cnt from HostDetails left join HostGroupMapping on HostDetails.HOST_ID=HostGroupMapping.HOSTID " + 
					"left join HostGroup on HostGroupMapping.GROUPID=HostGroup.ID where " +
					 (String) reportCtxt.get("grpCrit") + " and TYPE != 'Application'";
		}
		else if (LaUtil.isELAAppReportRbb(rbbname) ) {
			// The query must contain "order by", because the count is built from the text before
			// it.
			query = query.substring( 0, query.indexOf("order by") );	
			countSql = LaUtil.getInstance().appendTimeCriteria(query, reportCtxt);
			countSql = "select count(*) as cnt from (" + query + " ) as count_temp";
			}
		else if ( "AllHostsOverview".equals(rbbname) ) {
			countSql = LaUtil.getInstance().appendTimeCriteria(query, reportCtxt);
			countSql = "select count(*) as cnt from (" + query + " ) as count_temp";
			}
		else if ( "SearchHostDetails".equals(rbbname) ) {
                	countSql = "select 1";
        	}
		else if( rbbname.contains("SAAlertAudit") && !isMSSQL ) {
			countSql = query;
		}
		else {
			LOGGER.log(Level.FINE,"getResultCount() input SQL :::::::"+query);
			StringBuffer countBuffer = new StringBuffer();
			String lowerSql = query.toLowerCase();
			// The last ORDER BY and any TOP are removed, since MSSQL rejects ORDER BY in a derived
			// table without TOP, and the count must cover all rows.
			int orderBy = lowerSql.lastIndexOf("order by");
			if(orderBy > 0){
        		query = query.substring(0,orderBy);
        	}
			if(lowerSql.indexOf(" top ") != -1){
				query = query.replaceAll(" (?i)top\\s*\\d+","");
			}
		lowerSql = query.toLowerCase();
        	String countStart = "select count(*) as totalCount from (";
		int viewIndex = lowerSql.indexOf(" from (select");
              	if ( viewIndex > 0 ) {
                                countBuffer.append(countStart);
				countBuffer.append(query);
                                countBuffer.append(")as count_temp");
                        }
			else {
				countBuffer.append(countStart);
               			countBuffer.append(query);
               			countBuffer.append(")as count_temp");
			}
		countSql =countBuffer.toString();
		LOGGER.log(Level.FINE,"Total Count Final SQL :::::::"+countSql );
		}
    	Statement stmt = null;
      	try {
       	stmt = con.createStatement();
        	// The statement closes itself when its result set is closed, so the caller only closes
        	// the result set.
        	stmt.closeOnCompletion();
        	rs = QueryUtil.executeQuery(rbbname, stmt, countSql);
       	}catch(Exception e) {
       		LOGGER.log(Level.FINE,"Exception while executing the query "+countSql);
               e.printStackTrace();
               if (stmt != null) {
                   stmt.close();
               }
       	}
	
		return rs;
	}

	/**
	 * Drops each table in this thread's temporary-table list, using an existence check via
	 * sysobjects on MSSQL and DROP TABLE IF EXISTS elsewhere. A failure skips the remaining drops.
	 * The list is cleared in finally, so the next request on the thread starts empty.
	 */
	private static void closeTemporaryTable(Connection con, String rbbname)
	{
		ArrayList list = (ArrayList) QueryUtil.temporaryTable.get();
		if(list == null)
		return;
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			for (int i = 0; i < list.size(); i++) {
			String tablename = (String) list.get(i);
			if ( isMSSQL ) {
			QueryUtil.executeTemporaryUpdate ( rbbname, stmt, "IF EXISTS(select * from sysobjects where name='"+tablename+"') DROP TABLE "+tablename);
			}
			else {
				QueryUtil.executeTemporaryUpdate ( rbbname, stmt, "DROP TABLE IF EXISTS "+tablename);
			}
			}
		}catch(Exception ee) {ee.printStackTrace(); }
		finally {
			try {
				QueryUtil.temporaryTable.set(null);
				if ( stmt != null  ) {
					stmt.close();	
				}
			}catch(Exception e){}
		}
		
	}


    /**
     * Splits on the delimiter matched case-insensitively; only the input is lower-cased, so the
     * delimiter must be given in lower case. "a UNION b" with "union" gives ["a ", " b"], and with
     * delimiterAsGroup the delimiter is added after each piece it ends. A trailing delimiter adds
     * no empty piece, an empty input gives an empty vector, and an empty delimiter would never
     * advance start.
     */
    public static Vector tokenize ( String input, String delimiters /*assuming non-empty delimiters*/, boolean delimiterAsGroup) {
        Vector v = new Vector();

        int start = 0;
        int end = input.length();
        String lowerInput = input.toLowerCase();
        while (start < end) {
            int delimIdx = lowerInput.indexOf (delimiters, start);
            if (delimIdx < 0) {
                //last one
                String tok = input.substring (start);
                v.addElement (tok);
                start = end;
            } else {
                String tok = input.substring(start, delimIdx);
                v.addElement (tok);
                start = delimIdx + delimiters.length ();
                if (delimiterAsGroup)
                    v.addElement (delimiters);
            }
        }
        return v;
    }
	/**
	 * Fills or removes the ${eCriteria} placeholder. Only the admin server or a distributed demo
	 * gets real criteria. With a collector selected, each union part gets " where " or " and "
	 * plus its table's first primary-key column BETWEEN the collector's ID range. Without one, the
	 * placeholder is blanked and eDevCrit is set to " 0 AND 0 ".
	 */
	private static String populateEnterpriseCriteria ( String sql, Map reportCtxt ) {
			boolean isDistributedDemo = "true".equals((String) reportCtxt.get("isDistributedDemo"));
            // Other servers blank the placeholder only in the event context; the fw context
            // returns the SQL unchanged.
            if (!isAdminServer && !isDistributedDemo) {
				if (isEvent) {
						sql = sql.replaceAll (enterpriseCriteriaPattern, " ");
				}
				// In Enterprise Mode, tag ${eCriteria} should be replaced with applicable criteria.
				return sql;
			}
			String collectorSelected = (String) reportCtxt.get("collectorSelected");
            if ( collectorSelected != null && !"".equals(collectorSelected)  ) {
				try {
					// The collector's ID range is a two-element array of start and end; a
					// non-numeric collectorSelected throws and leaves the SQL unchanged.
					Long[] idRanges  = LaUtil.getInstance().getIDRangeForCollectors (new Long (collectorSelected));
					long start  = idRanges[0];
					long end    = idRanges[1];

				String enterpriseCriteria = start + " AND " + end;
				reportCtxt.put("eDevCrit", enterpriseCriteria); // Used in Homepage RBB.
				if(isDistributedDemo && isEvent){	
				reportCtxt.put("grpCrit",(String) reportCtxt.get("grpCrit") + " and (HostGroup.ID BETWEEN " + enterpriseCriteria + ") ");
				reportCtxt.put("grpMapCrit",(String) reportCtxt.get("grpMapCrit") + " and (HostGroupMapping.GROUPID BETWEEN " + enterpriseCriteria + ") "); 

				}
                
				LaUtil instance = LaUtil.getInstance();
				String result = instance.containsUnion(sql);
				StringBuffer finalSQL = new StringBuffer();
				List queries = result == null ? Arrays.asList( new String[]{ sql } ) : LaUtil.getInstance().tokenize( sql, result, false);
				int size = queries.size();
				for ( int i=0; i < size; i++ ){
					String tempSQL = (String) queries.get(i);
					String tableName = instance.getOldTableName(tempSQL);
					LOGGER.log(Level.FINE,"TableName Obtained is =======> " + tableName);
					TableDefinition def = MetaDataUtil.getTableDefinitionByName ( tableName );
					PrimaryKeyDefinition pkDef = def.getPrimaryKey ( );
					List columns = pkDef.getColumnList();
					if ( columns.size() > 1 ) {
						LOGGER.log(Level.FINE,"WARNING: Table contains multiple PK column, so using first column alone !!");
					}
					String columnName = (String) columns.get(0);
					StringBuffer sb = new StringBuffer();
					// The check is case-sensitive and looks at the whole union part, including any
					// subquery.
					if ( tempSQL.indexOf(" where ") == -1 ) {
						sb.append (" where ");
					}
					else {
						sb.append (" and ");
					}
					sb.append(tableName + "." + columnName);
					sb.append(" BETWEEN ");
					sb.append(start);
					sb.append(" AND ");
					sb.append(end);
			LOGGER.log(Level.FINE,"FINAL CRITERIA STRING IS ==========> " + sb.toString());
					tempSQL= tempSQL.replaceAll( enterpriseCriteriaPattern,sb.toString());
					finalSQL.append(tempSQL);
					// The union delimiter found earlier is put back between the rewritten parts.
					if ( i < size - 1 ) {
						finalSQL.append(result);
					}

			}
			sql = finalSQL.toString();
			} catch (Exception dExp) {
				dExp.printStackTrace();
				
			}// end of catch
			} // end of if
		else {
				sql = sql.replaceAll(enterpriseCriteriaPattern, " "); // No need to propagate this
				reportCtxt.put("eDevCrit", " 0 AND 0 ");
			}
			return sql;
	}

	/**
	 * Adds "Resources.RESOURCEID = id" as a WHERE or AND condition before the earliest group by or
	 * order by, or at the end. The id is removed from the context, so it applies only once.
	 * Example: "select * from T where A=1 group by B" with 5 gives "select * from T where A=1 and
	 * (  Resources.RESOURCEID = 5  )  group by B".
	 */
	private static String generateResourceSpecificCriteria ( String sql, Map reportCtxt ) {
        	boolean openBraceAppended = false;
		Long selResId = (Long) reportCtxt.remove( "selResourceId" );
		if ( selResId == null ) {
            		return sql;
		}
        	String resId = selResId.toString();
        	StringBuffer sb = new StringBuffer(sql);
       		int mark = -1;
		sql = sql.toLowerCase();
            	int grp = sql.indexOf(" group by");
            	int ord = sql.indexOf(" order by");
		int as =sql.indexOf(")as");
		int where = sql.indexOf("where");
            	// With neither clause present the mark is set to the end of the SQL below.
            	if ( grp <= 0 && ord <= 0 ) {
                	mark = grp;
		}
                else  {
                	mark  = ( grp > ord) ? (ord == -1 ? grp : ord) : (grp == -1 ? ord : grp);
                }
		boolean isMssql = "mssql".equals (System.getProperty("DBType","mysql"));
		// On MSSQL the derived table's ")as" bounds the insert point, and a WHERE after it belongs
		// to the outer query, so it is treated as absent.
		if ( isMssql && ( as > 0 ) ) {
			mark = as > mark ? ( mark == -1 ? as : mark ) : as;
			where = where > as ? -1 : where;
		}
		StringBuffer criteria = new StringBuffer();
		if ( where < 0 ) {
                    if ( !openBraceAppended ) {
				criteria.append(" where  ( ");
				openBraceAppended =true;
                    }
                }
                else {
					if ( !openBraceAppended ) {
						criteria.append( " and ");
				criteria.append(" ( ");
				openBraceAppended =true;
					}
					else {
						criteria.append( " and ");
					}
                }
				criteria.append( " Resources.RESOURCEID = " + resId + " ");
				criteria.append(" ) ");
		if ( mark == -1 ) {
			mark = sb.length();
		}
		sb.insert ( mark, criteria.toString());
		sql = sb.toString();
		return sql;
	}

   /**
    * Replaces the SQL with a union of per-log-table counts when an app group list is given. Each
    * table contributes SUM(TOTAL_CNT) (SUM(JOBS) for printer tables) with its format id and name
    * for the accessible app ids. Separate queries cover app_hr_trend_sa, and an ELA import query
    * is always appended last. Failures are printed and the input SQL is returned.
    */
   public static String getAppGraphRBB( String sqlStr, Map reportCtxt ) {
      try{
        boolean nonELASupportedLogExists = false;
        List columnList = null;
	// Postgres contexts hold these values under upper-case keys.
	if(!isPostgres){	
	columnList =  Arrays.asList("appGroupList", "fDescList", "formatIdList", "appIds");
	}else{
			columnList =  Arrays.asList("APPGROUPLIST", "FDESCLIST", "FORMATIDLIST", "APPIDS");

	}
        String appGroup = (String)reportCtxt.get(columnList.get(0));
        List<String> appGroupList = new ArrayList<String>();
        if(appGroup!=null && !"".equals(appGroup)) {
             // Format descriptions and ids are read at the same positions as the table names in
             // appGroupList.
             List<String> fDescList = Arrays.asList(reportCtxt.get(columnList.get(1)).toString().replaceAll("'","").split(","));
             List<String> fIdList = Arrays.asList(reportCtxt.get(columnList.get(2)).toString().replaceAll("'","").split(","));
             // Parentheses are stripped and ids rejoined with "','", so wrapping in ('...') gives
             // one literal per id: "(3, 4,5)" becomes ('3','4','5').
             String appIds = reportCtxt.get("accessibleAppIDs").toString().replaceAll("\\(","").replaceAll("\\)","");
             appIds = String.join("','", Arrays.asList(appIds.split("\\s*,\\s*")));
             appGroup = appGroup.replaceAll("'","").trim();
             // Every occurrence of the text "1," is removed from the list before it is split.
             appGroup = appGroup.replaceAll("1,", "").trim();
			 // The ELA import table is dropped here because the query appended at the end covers
			 // it.
			 appGroupList = Arrays.stream(appGroup.split(",")).filter(p-> !(p.equals("ela_import_app_hr_trend_sa"))).collect(Collectors.toList());
             StringBuffer sql = new StringBuffer();
             String selectStr = "";
		 	 String printSelectStr = "";
                         ArrayList tempArray = new ArrayList(appGroupList);
                         Iterator i = tempArray.iterator();
                         
                         // app_hr_trend_sa is taken out of the list and handled by the separate
                         // queries below.
                         while(i.hasNext()){
                             String tName = (String)i.next();
                             if("app_hr_trend_sa".equals(tName.trim())) {
                                 nonELASupportedLogExists = true;
				 i.remove();
                             }
                         }
             appGroupList = tempArray;
				if(appGroupList.size() > 0) {
                                 selectStr = "Select SUM(TOTAL_CNT) as COUNT,";
				 printSelectStr = "Select SUM(JOBS) as COUNT,";
                                 sql.append(selectStr);
				}
             for(int i1=0 ; i1 < appGroupList.size() ; i1++) {
				String formatName = appGroupList.get(i1);
                 	// When the first table holds printer logs, the generic select already appended
                 	// is discarded and replaced by the printer select.
                 	if(formatName.contains("PrinterLogs") && i1 == 0) {
                         		sql = new StringBuffer();
                         		sql.append(printSelectStr);
                 	}
		 	if(i1!=0) {
                         	sql.append(" union ");
				 if(formatName.contains("PrinterLogs")) {
                         		sql.append(printSelectStr);
				 }
				 else {
					 sql.append(selectStr);
				 }
             		}
             		sql.append("'");
             		sql.append(fIdList.get(i1));
             		sql.append("'");
             		if(isPostgres) {
				sql.append(" ::bigint as FormatId ");
			} else {
				sql.append(" as FormatId ");
			}
             		sql.append(",'");
             		sql.append(fDescList.get(i1));
             		sql.append("'");
             		sql.append(" as GroupName from ");
             		sql.append(formatName); // Log Table
             		sql.append(" inner join AppResources IA on IA.APPID=");
             		sql.append(formatName); // Log Table
             		sql.append(".APPID where IA.APPID in ");
             		sql.append("('"+appIds+"')");
             		sql.append(" group by FORMATID");
             }
             // Imported app logs and syslog-mode apps are counted from app_hr_trend_sa with two
             // unioned queries.
             if(nonELASupportedLogExists) {
                 	String nonELASQLStr = "select sum(TOTAL_CNT) as COUNT,IA.FORMATID as FormatId, FormatDetails.FORMATNAME as GroupName from app_hr_trend_sa inner join ImportedAppLogs IA on IA.APPID = app_hr_trend_sa.APPID inner join FormatDetails on FormatDetails.FORMATID = IA.FORMATID ";
                 	String nonELASQLSyslogModeStr = "select sum(TOTAL_CNT) as COUNT, FormatDetails.FORMATID as FormatId, FormatDetails.FORMATNAME as GroupName from app_hr_trend_sa inner join AppResources on app_hr_trend_sa.APPID = AppResources.APPID inner join FormatDetails on AppResources.FORMATID = FormatDetails.FORMATID left join ImportedAppLogs on AppResources.APPID = ImportedAppLogs.APPID where ImportedAppLogs.APPID IS NULL group by FormatDetails.FORMATID,FormatDetails.FORMATNAME ";
			 StringBuilder sBuilder = new StringBuilder(nonELASQLStr);
                         sBuilder.append("where IA.APPID in ");
                         sBuilder.append("('"+appIds+"')");
                         sBuilder.append(" group by IA.FormatId,FormatDetails.FORMATNAME ");
                         sBuilder.append(" union ");
                         sBuilder.append(nonELASQLSyslogModeStr);
			 if(appGroupList.size()> 0) {
			 	sql.append(" union ");
                         	sql.append(sBuilder.toString());
			 }
			 else {
					sql = new StringBuffer(sBuilder.toString());
			 }
             } 
			 // The final ELA import query uses the context's appGroup as a condition on
			 // FormatDetails unless it is empty or "1=1", in which case a fixed list of format
			 // descriptions is excluded.
			 appGroup = (String) reportCtxt.get("appGroup");
	     if(sql.length() > 0) {
                                sql.append(" UNION ");
			}
			if(!Strings.isNullOrEmpty(appGroup) && !(appGroup.equals("1=1"))){
	     			sql.append("SELECT SUM(COUNT) as COUNT,FORMATID,GROUPNAME from (SELECT COUNT, FORMATID, GROUPNAME FROM (SELECT F.FORMATID AS FORMATID,F.FORMATDESC AS GROUPNAME,SUM(TOTAL_CNT) as COUNT from ela_import_app_hr_trend_sa inner join AppResources A on A.APPID = ela_import_app_hr_trend_sa.APPID inner join FormatDetails F on F.FORMATID=A.FORMATID WHERE F."+appGroup+" AND A.APPID in ('"+appIds+"') group by ela_import_app_hr_trend_sa.APPID,F.FORMATID,F.FORMATDESC) as A) as B GROUP BY FORMATID,GROUPNAME");
			} else {
	                	sql.append("SELECT SUM(COUNT) as COUNT,FORMATID,GROUPNAME from (SELECT COUNT, FORMATID, GROUPNAME FROM (SELECT F.FORMATID AS FORMATID,F.FORMATDESC AS GROUPNAME,SUM(TOTAL_CNT) as COUNT from ela_import_app_hr_trend_sa inner join AppResources A on A.APPID = ela_import_app_hr_trend_sa.APPID inner join FormatDetails F on F.FORMATID=A.FORMATID WHERE F.FORMATDESC NOT IN ('Oracle Logs','Printer Logs','MSSQL Audit Logs','TerminalServer Logs','Windows Archive File','IBM AS/400','Syslog Archive File','Syslog') AND A.APPID in ('"+appIds+"') group by ela_import_app_hr_trend_sa.APPID,F.FORMATID,F.FORMATDESC) as A) as B GROUP BY FORMATID,GROUPNAME");
			}

		     
            sqlStr=sql.toString();
         }
     }
      catch(Exception dae){
	       LOGGER.log(Level.INFO, " Exception caught : {0}", dae);
                dae.printStackTrace();
      }
	LOGGER.log( Level.INFO, "SQL getAppGraphRBB:::", sqlStr);
    return sqlStr;
}

/**
 * Inserts user and host IN conditions at index, before the clause that starts there. Both session
 * criteria must be present, and the first part must already end inside a WHERE, since the
 * conditions start with "and". Example: users "'u1'" and hosts "'3','4'" add " and USER_NAME
 * in('u1') and HOST_ID in('3','4')".
 */
public static String getSesssionSQL(String sqlStr, Map reportCtxt,int index,String hostCondition){
	String userCrit = "";
	String sql = sqlStr;
        sql.toLowerCase();
	String firstString = sql.substring( 0, index);
	String secondString =  sql.substring( index, sql.length());
	if(reportCtxt.get("userSessCrit")!= null && reportCtxt.get("hostSessCrit")!= null ) {
		String userCondition = (String) reportCtxt.get("userSessCrit");
		String hostCrit = (String) reportCtxt.get("hostSessCrit");
		if("".equals(hostCondition)) {
			hostCrit = "Source Host";
		}
		// An empty host condition counts as "Source Host", meaning no host filter. "'All User'"
		// means no user filter, and when both are unrestricted nothing is added.
		if("'All User'".equals( userCondition ) || "Source Host".equals(hostCrit)) {
			if("'All User'".equals(userCondition) && !"Source Host".equals(hostCrit)) {
		       		firstString = firstString + "and HOST_ID in(" + hostCondition + ")";
		    }
		    else if("Source Host".equals(hostCrit) && !"'All User'".equals(userCondition)) {
				firstString = firstString + "and USER_NAME in(" + userCondition +")";
		    }
		}
		else {
			firstString = firstString + " and USER_NAME in(" + userCondition +") and HOST_ID in(" + hostCondition + ")";
		}
	}
	String finalString = firstString + " " + secondString;
	return finalString;
}


/**
 * Resolves names to a quoted host id list. Hosts are loaded joined to their groups, each
 * upper-case group name maps to its hosts' ids joined with "','", and each upper-case host name
 * maps to its id. Names are matched case-insensitively after trimming, and unknown names are
 * skipped. Example: group g with hosts 7 and 8 plus host h1 with id 7 gives "'7','8','7'". Any
 * failure is rethrown as a RuntimeException.
 */
private static String hostDetails(String args[]) {
	DataObject dob = null;
	HashMap hgMap = new HashMap();
	StringBuilder retVal = new StringBuilder();
	try {
		Table hTable = new Table("Hosts");
		Table hgmTable = new Table("HostGroupMapping");
		Table hgTable = new Table("HostGroup");
		String []h_id = {"HOST_ID"};
		String []hid = {"HOSTID"};
		String []id = {"ID"};
		String []gid = {"GROUPID"};
		SelectQueryImpl sql = new SelectQueryImpl(hTable);
		sql.addSelectColumn(new Column("HostGroupMapping","*"));
		sql.addSelectColumn(new Column("Hosts","*"));
		sql.addSelectColumn(new Column("HostGroup","*"));
		sql.addJoin( new Join( hTable, hgmTable, h_id, hid, 2 ));
		sql.addJoin( new Join( hgmTable, hgTable, gid, id, 2 ));
		dob = DataAccess.get(sql);
		// Group entries are built first, so a host whose upper-case name equals a group's replaces
		// that group's entry.
		Iterator iter = dob.getRows("HostGroup");
		while(iter.hasNext()){
			StringBuilder hosts =new StringBuilder();
			Row valRow = (Row)iter.next();
			Iterator tempIter = dob.getRows("HostGroupMapping",new Criteria( new Column("HostGroupMapping","GROUPID"), valRow.get("ID") , 0 ));
			while(tempIter.hasNext()){
				Row r = (Row)tempIter.next();
				hosts =	hosts.append(dob.getRow("Hosts",new Criteria( new Column("Hosts","HOST_ID"), r.get("HOSTID") , 0 )).get("HOST_ID")+"','");
			}
			// The ids are joined with ',' so the quotes added below give one literal per host: '1','2'
			hgMap.put(((String)valRow.get("NAME")).toUpperCase(),hosts.toString().substring(0,hosts.lastIndexOf("','")));
		}
		Iterator itr = dob.getRows("Hosts");
		while ( itr.hasNext() ) {
			Row r = (Row)itr.next();
			hgMap.put(((String)( ( String )r.get("HOST_NAME") ).toUpperCase()),r.get("HOST_ID"));
		}
		for(int i = 0; i < args.length; i++) {
			String key = ( args[i].trim() );
			if(hgMap.containsKey(key.toUpperCase())){
				retVal = 
				retVal.append("'"+hgMap.get(key.toUpperCase())+"'"+","); 
			}
		}
	}catch(Exception e){
		LOGGER.log(Level.WARNING, "Exception while fetching host details", e);
		throw new RuntimeException(e);
	}
	if((retVal.toString().length()) == 0) {
		return "";
	}
	// The trailing comma is cut; when no name matched, "" was returned above instead.
	return retVal.toString().substring(0,retVal.lastIndexOf(","));
}


	
} // end of class
