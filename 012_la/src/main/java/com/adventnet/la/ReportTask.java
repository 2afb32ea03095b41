/*
 * Generates a scheduled report for one task-engine run, writes it to disk, optionally copies it to
 * a save folder, mails it with a summary, and records the outcome in SystemStatus. executeTask
 * drives a fixed sequence: read the report id and schedule type from the task input, load report,
 * user and mail-server rows into one DataObject, compute the time window and query fragments,
 * export through ReportExporter, then save and/or mail. State passes between these steps through
 * instance fields such as schName, mailID, mailSendFailed and the localized message strings, so
 * the steps must run in that order. For vdom change-management schedules a separate loop runs the
 * same pipeline once per schedule row.
 */
package com.adventnet.la;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.Mailer;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

/**
 * The protected and public members (getDO, getCriteriaMap, getReportParams, sendMail, createZip,
 * saveCustomReport, copyDirectory, updateStatus) are the points a subclass can override; the
 * private ones are fixed steps of the pipeline.
 */
public class ReportTask implements Task
{
	private static final Logger LOGGER = Logger.getLogger(ReportTask.class.getName());
    DataObject tTaskInput = null;
    /**
     * Row of the ReportTaskInput table for the current run, set by getReportIdAndScheduleType; it
     * carries REPORTID and SCHEDULETYPE.
     */
    Row tTaskInputRow = null;
    /**
     * Static, so every ReportTask instance shares it. getReportIdAndScheduleType assigns it on
     * each run, and getDO assigns it only when it is still null. updateStatus and getValue read it
     * directly and fail if neither has run; updateStatus catches and logs that failure.
     */
    private static Persistence persistence = null;
    /**
     * Defaults that subclasses may replace. moduleName is written to SystemStatus.MODULE_NAME, and
     * mailSubject forms both the fallback subject and part of the greeting. frmAddress is replaced
     * by SENDER_MAILID when one is stored.
     */
    protected String moduleName = "FIREWALL";
    protected String frmAddress = "reports@sender.example";
    protected String mailSubject = "Firewall Analyzer Reports";
    protected String team = "FirewallAnalyzer Team"; 
     /**
      * Label placed before the device list in the mail body; sendMail overwrites it with the
      * localized Mail.Report.Device.Details text.
      */
     protected String rptCategory = "\n Report for Devices: \t";
    /**
     * Fallback SMTP settings. Whenever getDO merged the MailServerSettings table, sendMail
     * replaces the host, port, user name, password and TLS flag with the stored values.
     */
    String smtpMailHost = "192.168.4.41";
    String smtpMailPort = "25";
    String smtpUserName = null;
    String smtpPassword = null;
    String smtpTls = null;
    ResourceBundle rb = ProductBundle.getInstance().getBundle();
    /**
     * English defaults for the mail body. generateAndSendReport reloads most of them from the
     * bundle before sendMail reads them, and any string not yet reloaded when a bundle lookup
     * throws keeps its default.
     */
    String dear = "Dear";
    String resultOf = "This mail is the result of";
    String gEngine = "Generation Engine.";
    String fileAttach = "file is attached with this mail.";
    String saveLoc = "file is saved at location";
    String rDetails = "Report details:";
    String rName = "Report Name";
    String genTime = "Generated Time";
    String fromTime = "From";
    String toTime = "To";
    String rCriteria = "Report Criteria";
    String rIncluded = "Reports Included";
    String note = "Note";
    /**
     * Recipient list taken from ReportConfig.MAILID. sendMail sets it and executeTask reads it for
     * the status message, substituting '-' when it is empty.
     */
    protected String mailID;
    
    
    /**
     * Captured when the task object is built, so every status row records this instant rather than
     * the moment of the write.
     */
    protected long startTime=System.currentTimeMillis();
    SimpleDateFormat displayFormat = new SimpleDateFormat("EEE, MMM d, yyyy, HH:mm:ss");
    Date date = new Date(startTime);
    /**
     * Display form of startTime, used for the generated-time line and the $TIME placeholder in
     * sendMail.
     */
    String tstamp = displayFormat.format(date);
    ReportUtil rptUtil = new ReportUtil();
    
    /**
     * Name of the schedule that fired, read from the task input. generateAndSendReport may replace
     * it with the mapped task name, and updateStatus then matches SystemStatus rows on the
     * replaced value.
     */
    String schName = null;
    /**
     * Set by sendMail when the report mail is refused. That path has already stored a failure
     * status, so executeTask skips the success status while this flag is true.
     */
    private boolean mailSendFailed = false;
    
	 /**
	  * Runs the whole pipeline. Failures after the id lookup are printed and recorded as a failed
	  * status here.
	  */
	 public void executeTask(TaskContext context)
	 {
		 String scheduleType= null;
		 Long reportId = new Long(0);
		 try {
	
			  // Besides returning the map, this call loads persistence, tTaskInputRow and schName,
			  // which the later steps depend on.
			  HashMap rMap = getReportIdAndScheduleType(context);
			 // A null map (vdom schedules already handled, or no task input) ends the run here.
			 if(rMap==null){return;}
			 if(rMap!=null)
			 {
				 reportId = (Long) rMap.get("reportId");				 
				 scheduleType = (String) rMap.get("scheduleType");
			 }
			 try
			 {
			  // Cleared before the pipeline starts, so only a send failure in this run can
			  // suppress this run's success status.
			  mailSendFailed = false;
			  // Order matters here. getDO supplies the config and mail settings,
			  // generateAndSendReport builds the parameters and removes old output files, and the
			  // export step writes the file that sendMail attaches.
			  DataObject dobj = getDO(reportId, scheduleType);
	          rMap = generateAndSendReport(reportId, scheduleType, dobj);	
	          exportReportAndSendNotification(reportId, rMap, dobj);
			  // saveReport is the timestamped file name, such as X_<time>.pdf;
			  // updateLatestGenReport drops its extension before storing it.
			  updateLatestGenReport(reportId, (String) rMap.get("saveReport"));
		
			  if(mailID == null || "".equals(mailID)){mailID = "-";}
			  if(!mailSendFailed){updateStatus(true, reportId, rb.getString("Device.Details.Msg")+" "+mailID,startTime);}
			  
			 }
			 catch(Exception exp)
			 {
				 // Any exception from the pipeline lands here and writes the generic
				 // Exception.DataObject message. That message replaces a more specific one a step
				 // may already have written to the same status row.
				 updateStatus(false,reportId,rb.getString("Exception.DataObject"),startTime);
				 exp.printStackTrace();
			 }
		 } 
		 catch (Exception exp)
		 {
			updateStatus(false,reportId,rb.getString("Exception.DataObject"),startTime);
			exp.printStackTrace();
		}
	 }
	 
	  /**
	   * Resolves which report to run and returns a map holding reportId and scheduleType. It
	   * returns null when executeTask has nothing more to do: the vdom change-management path
	   * finished the run, there is no task input, or reading the input failed after a failure
	   * status was written.
	   */
	  protected HashMap getReportIdAndScheduleType(TaskContext context) throws Exception
	  {
		  String scheduleType= null;
	      Long reportId= new Long(0);
		  HashMap rMap = null;
		  try
		  {
        DataObject tTaskInput = context.getTaskInputDO();
	    persistence = PersistenceDBUtil.getPersistence();	  
	    // When pseudo-query checking is on, vdom change-management schedules are handled first. An
	    // exception there is logged, and the normal single-report path still runs.
	    if(LaUtil.shouldCheckForPsuedoQuery) {
	        try {
	        	boolean reportFinished=generateChangeMgmtReportForVdom(context);
	            if(reportFinished) {
	                return rMap;
	            }
	        } catch(Exception ee) {
	        	LOGGER.log(Level.INFO, "Exception occurred while creating changemgmt scheduled report for vdom devices...for the task<->{0}", context);
	        	ee.printStackTrace();
	        } 	        
	    }
	    
		if (tTaskInput != null)
		{
			// The task input may carry only the Task_Input row; in that case the ReportTaskInput
			// row is loaded from the database using that row.
			if (!tTaskInput.containsTable("ReportTaskInput"))
			{
				tTaskInputRow = tTaskInput.getFirstRow("Task_Input");
				DataObject tempDO = persistence.get("ReportTaskInput",
						tTaskInputRow);
				tTaskInputRow = tempDO.getFirstRow("ReportTaskInput");
			} 
			else
			{
				tTaskInputRow = tTaskInput.getFirstRow("ReportTaskInput");
			}			
			 
			schName = (String) tTaskInput.getFirstRow("Schedule").get("SCHEDULE_NAME");
			reportId = (Long) tTaskInputRow.get("REPORTID");
			scheduleType = (String) tTaskInputRow.get("SCHEDULETYPE");
			rMap = new HashMap();
			rMap.put("reportId", reportId);
			rMap.put("scheduleType", scheduleType);	
			return rMap;
		}
		else
		{
			LOGGER.log(Level.FINER, "Unable to run report task<->{0}", context);
			return rMap;
		}
	  }
	  catch(Exception exp)
		 {
		 // reportId here is still 0 unless the failure came after REPORTID was read.
		 updateStatus(false,reportId,rb.getString("Exception.DataObject"),startTime);
		 exp.printStackTrace();
		 return rMap;
		 }
	}
	  
       /**
        * Returns true when the run is fully handled here. That happens when the device is in mode
        * 4 and every ChangeMgmtSchedules row has been run, or when the query returned rows without
        * a DeviceDetails table. It returns false for an empty result or any other mode, which lets
        * the normal path run.
        */
       private boolean generateChangeMgmtReportForVdom(TaskContext context) throws Exception
       {
            boolean reportFinished=false;
	    boolean isVdom=false;
        DataObject doo = getDataObject(context);
        if (!doo.isEmpty()) {
	    List tableNames=doo.getTableNames();
	    if(tableNames.contains("DeviceDetails")) {
		// Only the first device row decides the mode; rID is reassigned for each schedule row in
		// the loop below.
		Long rID=(Long)doo.getFirstValue("DeviceDetails", "RID");
		Integer mode=(Integer)doo.getFirstValue("DeviceDetails", "MODE");
		if(mode.intValue()==4)
		{
		    isVdom=true;
		}
	    
		if(isVdom) {
		    Iterator itr=doo.getRows("ChangeMgmtSchedules");
		    while(itr.hasNext()) {
			Row cmSchRow=(Row)itr.next();
			rID=(Long)cmSchRow.get("RID");
			// Each schedule row maps through ChangeMgmt2RptConfig to its own report id.
			Long reportId = (Long) getValue(rID,"RID","ChangeMgmt2RptConfig","REPORTID");
			try
			{
					 // Passing a null scheduleType means no timeFrame parameter is set. A failure
					 // for one schedule is printed, and the loop moves on to the next.
					 DataObject dobj = getDO(reportId, null);
			     HashMap rMap = generateAndSendReport(reportId, null, dobj);
			     exportReportAndSendNotification(reportId, rMap, dobj);
			      if(mailID == null || "".equals(mailID)){mailID = "-";}
			     updateStatus(true, reportId, rb.getString("Device.Details.Msg")+" "+mailID,startTime);
			}
			catch(Exception exp)
			{
			     exp.printStackTrace();
			}
		    }
		 reportFinished=true;
		}
	    }
	    else
	    {
			LOGGER.log(Level.INFO, "Unable to run vdom report task<->{0}", context);
			reportFinished=true;
	    }
        }
        return reportFinished;
	}
	  
 	/**
 	 * Loads the change-management schedule for the task's SCHEDULE_ID, together with its device,
 	 * credential, resource, notification and device-profile rows, in one joined query.
 	 */
 	private DataObject getDataObject(TaskContext context) throws Exception 
	{
	    DataObject tInput = context.getTaskInputDO();
	    Row row = tInput.getFirstRow("Task_Input");
	    Long scheduleId = (Long) row.get("SCHEDULE_ID");
	    SelectQueryImpl sql = new SelectQueryImpl(new Table("ChangeMgmtSchedules"));
	    String[] frsVsfriCol = new String[] { "DDID" };
	    Join frsVsfri = new Join("ChangeMgmtSchedules","DeviceDetails",frsVsfriCol, frsVsfriCol, 2);
	    Join friVsDC = new Join("DeviceDetails", "DeviceCredentials",frsVsfriCol, frsVsfriCol, 1);
	    // Resources is joined on DeviceDetails.RID against Resources.RESOURCEID, while the other
	    // joins use DDID or DIPID on both sides.
	    Join friVsResources = new Join("DeviceDetails", "Resources", new String[]{"RID"},new String[] { "RESOURCEID" }, 1);
	    Join friVsDDNotifications = new Join("DeviceDetails","DDNotifications", frsVsfriCol, frsVsfriCol, 1);

	    String[] jCols = new String[] { "RID" };
	    Join ddToMappingTable = new Join("DeviceDetails","DIPToResourcesMapping", frsVsfriCol, frsVsfriCol, 1);
	    String[] dipCols = new String[] { "DIPID" };
	    Join dipToMappingTable = new Join("DIPToResourcesMapping","DeviceInfoProfiles", dipCols, dipCols, 1);
	    Join dpcToMappingTable = new Join("DeviceInfoProfiles","DIPCredentials", dipCols, dipCols, 1);

	    sql.addJoin(frsVsfri);
	    sql.addJoin(friVsDC);
	    sql.addJoin(friVsResources);
	    sql.addJoin(friVsDDNotifications);
	    sql.addJoin(ddToMappingTable);
	    sql.addJoin(dipToMappingTable);
	    sql.addJoin(dpcToMappingTable);
	    sql.addSelectColumn(new Column("ChangeMgmtSchedules", "*"));
	    sql.addSelectColumn(new Column("Resources", "*"));
	    sql.addSelectColumn(new Column("DeviceDetails", "*"));
	    sql.addSelectColumn(new Column("DeviceCredentials", "*"));
	    sql.addSelectColumn(new Column("DDNotifications", "*"));
	    sql.addSelectColumn(new Column("DIPToResourcesMapping", "*"));
	    sql.addSelectColumn(new Column("DeviceInfoProfiles", "*"));
	    sql.addSelectColumn(new Column("DIPCredentials", "*"));
	    sql.setCriteria(new Criteria(new Column("ChangeMgmtSchedules","SCHEDULEID"), scheduleId, 0));
	    return DataAccess.get(sql);
	}
	  
	/**
	 * Keeps one SystemStatus row per user, report and task name: it creates the row on first use
	 * and later overwrites PERFORMED_AT, STATUS and ERRORS, so only the latest outcome is kept.
	 * The user comes from ReportConfig.USERID and the task name is the current schName, so calls
	 * made before and after generateAndSendReport remaps schName can hit different rows. Errors
	 * are logged and swallowed.
	 */
	public void updateStatus(boolean status,Long reportId,String error,long time)
	{
	  try
	  {
	    SelectQueryImpl sq =  new SelectQueryImpl(new Table("SystemStatus"));
		sq.addSelectColumn(new Column("SystemStatus","*"));
		
		Long userId = (Long)getValue(reportId,"REPORTID","ReportConfig","USERID");
		Criteria crt = new Criteria (new Column("SystemStatus","USER_ID"),userId,0);				
		crt = crt.and(new Criteria (new Column("SystemStatus","REPORT_ID"),reportId,0));
		crt = crt.and(new Criteria (new Column("SystemStatus","TASKNAME"),schName,0));
		sq.setCriteria(crt);	
		DataObject statusDO=DataAccess.get(sq);
		Row statusRow = null;		
		if(statusDO.isEmpty())
		{
			statusDO = persistence.constructDataObject();
			statusRow = new Row("SystemStatus");				
			
			statusRow.set("USER_ID",userId);
			statusRow.set("REPORT_ID",reportId);
			statusRow.set("TASKNAME",schName);
			statusRow.set("MODULE_NAME",moduleName);
			statusRow.set("OPERATION_NAME","Report Scheduling");			
			statusDO.addRow(statusRow);					
		}
		else
		{
			statusRow = statusDO.getFirstRow("SystemStatus");
		}
						
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The time is stored as local yyyy-MM-dd HH:mm:ss text, not as milliseconds.
		statusRow.set("PERFORMED_AT",sdf.format(new Date(time)));				
	    statusRow.set("STATUS",new Boolean(status));
	    if(error != null)
	    {
	    	statusRow.set("ERRORS",error);
	    }
	    else
	    {
		    statusRow.set("ERRORS",null);
	    }
	    
	    statusDO.updateRow(statusRow);
	    persistence.update(statusDO);
	  }
	  
	  catch(Exception exp)
	  {
		LOGGER.log(Level.FINER, "[ReportTask] Exception while updating Status in DB. ");
		exp.printStackTrace();
	  }	  
	}
	
	
	/**
	 * Selects rows of tableName whose criteriaColumn matches criteria and returns reqColumnName
	 * from the first row. It serves single lookups such as ReportConfig.USERID and
	 * ChangeMgmt2RptConfig.REPORTID.
	 */
	private Object getValue(Object criteria, String criteriaColumn, String tableName, String reqColumnName)throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(new Table(tableName));
		Column columns = new Column(tableName,"*");
		sql.addSelectColumn(columns);
		sql.setCriteria(new Criteria(new Column(tableName,criteriaColumn),criteria,0));
		DataObject userDo = persistence.get(sql);
		return userDo.getFirstValue(tableName,reqColumnName);
	}
	
	
	/**
	 * Hook for extra sub-report parameters. This version returns an empty map, so subreportParams
	 * in generateAndSendReport holds only the entries that method adds itself.
	 */
	public HashMap getReportParams(HashMap map, Long reportId) throws Exception
	{
		return new HashMap();
	}
	
	/**
	 * Builds the parameter maps for the export without exporting anything: file name, format, time
	 * window, SQL time fragments, criteria and localized labels. The returned map holds
	 * subreportParams, map, reportName, reportFormat, saveReport, rFormat, criteriaMap, startDate,
	 * endDate and, when set, predef_new_report; exportReportAndSendNotification consumes them. As
	 * side effects it may replace schName, reloads the mail strings and deletes earlier output
	 * files for the report.
	 */
	public HashMap generateAndSendReport(Long reportId, String scheduleType, DataObject dobj) throws Exception
	{
	        String reportName = (String) dobj.getFirstValue("ReportConfig", "PROFILENAME");
			String saveReport = (String) dobj.getFirstValue("ReportConfig", "SAVEREPORTAS");
			String reportFormat =  (String)  dobj.getFirstValue("ReportConfig", "REPORTFORMAT");
			// A missing, '-' or empty SAVEREPORTAS falls back to a fixed base name.
			if(saveReport == null || saveReport.equals("-") || saveReport.equals("")){saveReport = "Cherry_Report";}
			
			boolean isPdf = false;
			boolean isCsv = false;
			boolean rFormat = false;
			
			// Only csv, in any case, selects CSV; every other REPORTFORMAT value produces a .pdf
			// name. The suffix uses MMM_dd_yyyy_HH_mm_ss, so base name X becomes
			// X_<month>_<day>_<year>_<hh>_<mm>_<ss>.pdf.
			if(reportFormat.equalsIgnoreCase("csv"))
			{
				isCsv = true;
				rFormat = true;
				Date currentTime = new Date();
				SimpleDateFormat dateFormat = new SimpleDateFormat("MMM_dd_yyyy_HH_mm_ss");
				saveReport = saveReport + "_"+dateFormat.format(currentTime)+".csv";
			}
			else
			{
				isPdf = true;
				rFormat = true;
				Date currentTime = new Date();
				SimpleDateFormat dateFormat = new SimpleDateFormat("MMM_dd_yyyy_HH_mm_ss");
				saveReport = saveReport + "_"+dateFormat.format(currentTime)+".pdf";
			}			
			HashMap map = new HashMap();
			// Stored with a leading path separator.
			map.put("saveReportAs", File.separator + saveReport);
			
			if(isPdf)
			{
				map.put("reportFormat", "pdf");
				
			}
			else if(isCsv)
			{
				map.put("reportFormat", "csv");
			}
			else
			{
				map.put("reportFormat", "html");
			}
			
			String startDate = null;
	        String endDate = null;
													
			try
			{
				// TaskToScheduleMap links the schedule name to a task name. When a row exists,
				// schName becomes that task name, which the TaskDetails lookup below and all later
				// status writes use. A lookup error is printed and the original name is kept.
				DataObject scheduleDO = DataAccess.get("TaskToScheduleMap", new Criteria(new Column("TaskToScheduleMap", "SCHEDULENAME"), schName,0));
				if(!scheduleDO.isEmpty())
				{
					schName = (String) scheduleDO.getFirstValue("TaskToScheduleMap" , "TASKNAME");
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}																				
			
			Table t = new Table("TaskDetails");
			SelectQueryImpl sql = new SelectQueryImpl(t);
			Column col = new Column("TaskDetails" ,"REPORTID");
			Criteria crt = new Criteria(col, reportId, 0);						
			Criteria scheCrt = new Criteria(new Column("TaskDetails","TASKNAME"),schName,0);
			crt = crt.and(scheCrt);			
			
			sql.setCriteria(crt);
			sql.addSelectColumn(new Column("TaskDetails","*"));
			DataObject dao = DataAccess.get(sql);
			String type = (String) dao.getFirstValue("TaskDetails","TYPE");
			// REPORT_CRITERIA is stored as text; a non-numeric value throws here, and the whole
			// run then fails in executeTask.
			int reportCriteria =new Long((String)dao.getFirstValue("TaskDetails","REPORT_CRITERIA")).intValue();
			String nonworkHour= (String)dao.getFirstValue("TaskDetails","NON_WORK_HOUR");					
			Long startHour = null;
			Long endHour = null;
			
			int stHr=0;
			int edHr=0;				
			// Unparseable or missing hours both become 0, and an end hour of 0 disables the hour
			// filter below.
			try{	
				startHour = new Long((String)dao.getFirstValue("TaskDetails","REPORT_START_TIME"));
				endHour = new Long((String)dao.getFirstValue("TaskDetails","REPORT_END_TIME"));												
				stHr = startHour.intValue();
				edHr = endHour.intValue();
				
			}
			catch(Exception e){
				startHour = new Long("0");
				endHour = new Long("0");
				stHr = startHour.intValue();
				edHr = endHour.intValue();					
			}
			
			Date timeNow = new Date(System.currentTimeMillis());
			// Copies the current time field by field, which drops the milliseconds. dayStart is
			// therefore the current time to the second, not midnight.
			Date datestart = new Date(timeNow.getYear(),timeNow.getMonth(),timeNow.getDate(),timeNow.getHours(),timeNow.getMinutes(),timeNow.getSeconds());
			long dayStart = datestart.getTime();
			long startFull = 0l;
			long endFull = 0l;						
			String appendTimeCriteria="";
			String weekDay="false";	
			// The DBType property, defaulting to mysql, selects the SQL expressions that turn the
			// millisecond TIMESTAMP column into an hour and a weekday. The MS SQL form also adds
			// the server's local offset from UTC. For either database, wkString opens a
			// parenthesis that the ' IN (...))' suffix closes.
			String DBType = System.getProperty("DBType","mysql");
			String hrString="";
			String wkString="";
			if("mysql".equals(DBType))
			{
			     hrString = " HOUR(FROM_UNIXTIME(TIMESTAMP/1000)) ";
				 wkString = " (DAYOFWEEK(FROM_UNIXTIME(TIMESTAMP/1000)) ";
			}
			else if("mssql".equals(DBType))
			{
			     hrString=" DATEPART(hh,DATEADD(ss, cast(TIMESTAMP as bigint)/1000+(DATEDIFF(ss,GETUTCDATE(),GETDATE())),'19700101')) ";
				 wkString=" (DATEPART(dw,DATEADD(ss, cast(TIMESTAMP as bigint)/1000+(DATEDIFF(ss,GETUTCDATE(),GETDATE())),'19700101')) ";
			}			
			
			// Hour filter, skipped for criteria 2. With start 9 and end 18 it keeps rows whose
			// hour is 10 to 17, because both bounds are strict.
			if(edHr>0 && reportCriteria != 2)
			{
				appendTimeCriteria = " AND " + hrString + " > "+stHr + " AND " + hrString + " < "+edHr;					
			}				
			
			// reportCriteria selects the window; each branch sets startFull and endFull in epoch
			// milliseconds.
			if(reportCriteria == 11)		//Priv Hourly
			{
				// Criteria 11: a run at 14:30 gives 13:00:00 to 13:59:59 of the same day. At hour
				// 0 the value -1 is rolled back into the previous day by the lenient calendar.
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(timeNow);				 
				int temp=calendar.get(Calendar.HOUR_OF_DAY);
		    	calendar.set(Calendar.HOUR_OF_DAY,temp-1);
				calendar.set(Calendar.MINUTE,0);
				calendar.set(Calendar.SECOND,0);
				startFull = calendar.getTimeInMillis();
				
				calendar.clear(Calendar.MINUTE);
				calendar.set(Calendar.MINUTE,59);
				calendar.set(Calendar.SECOND,59);
				endFull = calendar.getTimeInMillis();
			}
			else if(reportCriteria == 12)	//Curr Hourly
			{
				// Criteria 12: the 3600000 ms, or one hour, before now; for example 13:30:15 to
				// 14:30:15.
				startFull = dayStart - 3600000;
				endFull = dayStart;
			}
			else if(reportCriteria == 1)		//Priv Daily
			{				
			    Calendar calendar = new GregorianCalendar();
			    calendar.setTime(timeNow); 
				// Criteria 1: the whole previous day, 00:00:00 to 23:59:59. On the first day of
				// the year, day 0 rolls back into the previous year.
				int temp=calendar.get(Calendar.DAY_OF_YEAR);
				calendar.set(Calendar.DAY_OF_YEAR,temp-1);
				calendar.clear(Calendar.HOUR);
				calendar.set(Calendar.HOUR_OF_DAY,0);
				calendar.set(Calendar.MINUTE,0);
				calendar.set(Calendar.SECOND,0);				
				startFull = calendar.getTimeInMillis();
				
				calendar.clear(Calendar.HOUR);
				calendar.set(Calendar.HOUR_OF_DAY,23);
				calendar.set(Calendar.MINUTE,59);
				calendar.set(Calendar.SECOND,59);
				endFull = calendar.getTimeInMillis();
			}
			else if(reportCriteria == 2)	//Curr Daily
			{
				// Criteria 2: the 86400000 ms, or 24 hours, ending now.
				startFull = dayStart - 86400000;
				endFull = dayStart;
			}		
			else if(reportCriteria == 3)		//Priv Weekly
			{
				Calendar calendar = new GregorianCalendar();							
				// Criteria 3: starts at 00:00:00 on the Sunday of the previous week, as the
				// default-locale calendar resolves it, and ends exactly 604800000 ms (7 days)
				// later. weekDay is set to true, and the weekday clause replaces any hour clause
				// set above.
				calendar.add(Calendar.WEEK_OF_YEAR, -1);
				calendar.set(Calendar.DAY_OF_WEEK,Calendar.SUNDAY);
				calendar.clear(Calendar.HOUR);
				calendar.set(Calendar.HOUR_OF_DAY,0);
				calendar.set(Calendar.MINUTE,0);
				calendar.set(Calendar.SECOND,0);
				startFull = calendar.getTimeInMillis();
				
				endFull = calendar.getTimeInMillis() + 604800000;
		    	weekDay="true";
				// In MySQL's DAYOFWEEK numbering, where 1 is Sunday, values 2 to 6 keep Monday to
				// Friday.
				appendTimeCriteria = " AND " + wkString + " IN (2,3,4,5,6))";							
			}
			else if(reportCriteria == 4)		//Curr Weekly
			{
				// Criteria 4: the 7 days ending now, limited to weekdays.
				startFull = dayStart - 604800000;
				endFull = dayStart;
				weekDay="true";
				appendTimeCriteria = " AND " + wkString + " IN (2,3,4,5,6))";										
			}
			else if(reportCriteria == 5)		//Priv Weekly
			{
				
				// Criteria 5 and 6 repeat criteria 3 and 4 without the weekday clause, so any hour
				// filter set above stays in place.
				Calendar calendar = new GregorianCalendar();							
				calendar.add(Calendar.WEEK_OF_YEAR, -1);
				calendar.set(Calendar.DAY_OF_WEEK,Calendar.SUNDAY);
				calendar.clear(Calendar.HOUR);
				calendar.set(Calendar.HOUR_OF_DAY,0);
				calendar.set(Calendar.MINUTE,0);
				calendar.set(Calendar.SECOND,0);
				startFull = calendar.getTimeInMillis();
				
				endFull = calendar.getTimeInMillis() + 604800000;
			}
			else if(reportCriteria == 6)		//Curr Weekly
			{
				startFull = dayStart - 604800000;
				endFull = dayStart;										
			}	
			else if(reportCriteria == 7)		//Priv Monthly
			{
				// Criteria 7: from the first day of the previous month at 00:00:00 to its last day
				// at 23:59:59, so a run in March covers all of February. In January, month -1
				// rolls back to December of the previous year. Weekdays only.
				Calendar calendar = new GregorianCalendar();
				int temp=calendar.get(Calendar.MONTH);
		    	calendar.set(Calendar.MONTH,temp-1);
		    	calendar.set(Calendar.DATE,1);
				calendar.clear(Calendar.HOUR);
				calendar.set(Calendar.HOUR_OF_DAY,0);
				calendar.set(Calendar.MINUTE,0);
				calendar.set(Calendar.SECOND,0);				
				startFull = calendar.getTimeInMillis();
								
				calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
				calendar.clear(Calendar.HOUR);
				calendar.set(Calendar.HOUR_OF_DAY,23);
				calendar.set(Calendar.MINUTE,59);
				calendar.set(Calendar.SECOND,59);
				endFull = calendar.getTimeInMillis();
		    	weekDay="true";
				appendTimeCriteria = " AND " + wkString + " IN (2,3,4,5,6))";
							
			}
			else if(reportCriteria == 8)		//Curr Monthly
			{
				// Criteria 8: a fixed 2592000000 ms (30 days) ending now rather than a calendar
				// month, limited to weekdays.
				startFull = dayStart - 2592000000l;
				endFull = dayStart;
		    	weekDay="true";
				appendTimeCriteria = " AND " + wkString + " IN (2,3,4,5,6))";															
			}	
			else if(reportCriteria == 9)		//Priv Monthly
			{
				// Criteria 9 is criteria 7 without the weekday clause.
				Calendar calendar = new GregorianCalendar();
				int temp=calendar.get(Calendar.MONTH);
 		    	calendar.set(Calendar.MONTH,temp-1);
		    	calendar.set(Calendar.DATE,1);
				calendar.clear(Calendar.HOUR);
				calendar.set(Calendar.HOUR_OF_DAY,0);
				calendar.set(Calendar.MINUTE,0);
				calendar.set(Calendar.SECOND,0);				
				startFull = calendar.getTimeInMillis();
								
				calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
				calendar.clear(Calendar.HOUR);
				calendar.set(Calendar.HOUR_OF_DAY,23);
				calendar.set(Calendar.MINUTE,59);
				calendar.set(Calendar.SECOND,59);
				endFull = calendar.getTimeInMillis();											
			}
			else							//Curr Monthly
			{
				// Any value not matched above gets the 30 days ending now, with no weekday clause.
				startFull = dayStart - 2592000000l;
				endFull = dayStart;										
			}	
			
						
			// Formatting to whole seconds and parsing back in getTimeCriteria yields ' AND
			// TIMESTAMP BETWEEN <start ms> AND <end ms>'; both bounds end in 000 ms.
			startDate = newTimeFormat.format(new Date(startFull));
			endDate = newTimeFormat.format(new Date(endFull));
			String timeC = getTimeCriteria(startDate, endDate);
			
			// for hour criteria
			String hrTimeCriteria = "";
			if(startDate != null && endDate != null)
			{
				// A second form of the window that compares an HOUR column with the quoted,
				// formatted bounds.
				hrTimeCriteria = " AND HOUR BETWEEN '"+startDate+"' AND '"+endDate+"' ";				
				map.put("HourTimeCriteria", hrTimeCriteria);
			}
			// The hour or weekday clause is appended after the TIMESTAMP range, giving ' AND
			// TIMESTAMP BETWEEN a AND b AND ...'.
			timeC = timeC + appendTimeCriteria;
			if(timeC != null && timeC.length() > 0)
			{
				map.put("TimeCriteria", timeC);			
			}
			map.put("startDate", startDate);
			map.put("endDate", endDate);
			
			// The exporter receives both maps, so the format and time entries are copied into
			// subreportParams as well as map.
			HashMap subreportParams = getReportParams(map, reportId);
			subreportParams.put("reportFormat", (String) map.get("reportFormat"));
			
			if(startDate != null && endDate != null)
			{				
				subreportParams.put("HourTimeCriteria", hrTimeCriteria);
			}
			
			if(timeC != null && timeC.length() > 0)
			{			
				subreportParams.put("TimeCriteria", timeC);
			}
			
			
			if(subreportParams == null){subreportParams = new HashMap();}
			Map criteriaMap = getCriteriaMap(reportId, subreportParams);
			if(criteriaMap != null)
			{
				map.put("resourceNames", (String) criteriaMap.get("resourceName"));
				map.put("criteriaConfigured", (String) criteriaMap.get("criteria"));				
				// reportList arrives with '\n\t' before each name. The first becomes a space and
				// the rest become commas, so '\n\tA\n\tB' turns into ' A, B'.
				String rptList=(String)criteriaMap.get("reportList");
				rptList=rptList.replaceFirst("\n\t", " ");
				rptList=rptList.replaceAll("\n\t", ", ");
				map.put("reportList", rptList);						
							
				map.put("pdfHome_ReportName",(String)criteriaMap.get("pdfHome_ReportName"));
				map.put("pdfHome_GroupName", (String)criteriaMap.get("pdfHome_GroupName"));
				map.put("pdfHome_Devices", (String)criteriaMap.get("pdfHome_Devices"));
				map.put("pdfHome_GenTime", (String)criteriaMap.get("pdfHome_GenTime"));
				map.put("pdfHome_FromTime", (String)criteriaMap.get("pdfHome_FromTime"));
				map.put("pdfHome_ToTime", (String)criteriaMap.get("pdfHome_ToTime"));
				map.put("pdfHome_ReportList",(String) criteriaMap.get("pdfHome_ReportList"));
				map.put("pdfHome_Criteria", (String)criteriaMap.get("pdfHome_Criteria"));
				map.put("pdf_NoData", (String)criteriaMap.get("pdf_NoData"));
				map.put("pdf_To", (String)criteriaMap.get("pdf_To"));
				map.put("pdf_Of", (String)criteriaMap.get("pdf_Of"));
				map.put("pdf_Applicable", (String)criteriaMap.get("pdf_Applicable"));
				map.put("pdf_LogType", (String)criteriaMap.get("pdf_LogType"));
				map.put("pdf_Compliance", (String)criteriaMap.get("pdf_Compliance"));
				map.put("pdf_RFM", (String)criteriaMap.get("pdf_RFM"));
				
			}
			
			// row count
		     if (map.get("isExporting") == null)
		     {		         
			     // A stored row count other than 10 is used as is. Otherwise the pdf.rowcount
			     // property applies, defaulting to 10 and capped at 100, so a property of 250
			     // becomes 100.
			     String rowcount = LaUtil.getPdfRowCount();
		         if (rowcount == null || "10".equals(rowcount)) {
		        	rowcount = System.getProperty("pdf.rowcount","10");		        	
		            if(Integer.parseInt(rowcount) > 100){rowcount = "100";}
		         }
		         map.put("rowCount", rowcount);subreportParams.put("rowCount", rowcount);;
		     }						
							
			map.put("applyTimeCriteria", "true");
			subreportParams.put("applyTimeCriteria", "true");
			if(scheduleType!=null)
			{
				map.put("timeFrame", scheduleType);
				subreportParams.put("timeFrame", scheduleType);
			}
			
			map.put("reportName", reportName);
			map.put("resourceName", criteriaMap.get("resourceName"));
			map.put("startHour", startHour);
			map.put("endHour", endHour);
			map.put("weekDay", weekDay);
			map.put("nonworkHour", nonworkHour);
			 
			subreportParams.put("StartDate", startDate);
			subreportParams.put("EndDate", endDate);
			subreportParams.put("startHour", startHour);
			subreportParams.put("endHour", endHour);
			subreportParams.put("weekDay", weekDay);
			subreportParams.put("reportName", reportName);
			subreportParams.put("resourceName", criteriaMap.get("resourceName"));
			subreportParams.put("nonworkHour", nonworkHour);		
			// added for fetching resource bundle in export report 
			try
			{
				 // The mail strings are reloaded here so that sendMail, which runs after the
				 // export, sees localized text. A missing key stops the reload at that point, and
				 // the remaining strings keep their English defaults.
				 dear = rb.getString("reportmail.Dear");
				 resultOf = rb.getString("reportmail.resultof");
				 gEngine = rb.getString("reportmail.GE");
				 fileAttach = rb.getString("reportmail.fileattach");
				 saveLoc=rb.getString("reportmail.saveLoc");
				 rDetails = rb.getString("reportmail.RD");
				 rName = rb.getString("pdfHome_ReportName");
				 genTime = rb.getString("reportmail.GT");
				 fromTime = rb.getString("AddSchedule.FromTime");
				 toTime = rb.getString("WebPage.ToTime");
				 rCriteria = rb.getString("reportmail.RC");
				 rIncluded = rb.getString("viewAppReport.ReportsIncluded");				
			}
			catch(Exception exp)
			{
				LOGGER.log(Level.WARNING, "Exception while setting the ResourceBundle ", exp);
			}	
			if(rb != null)
			{
				map.put("resourceBundle", rb);
			}	
			// Removes older pdf, zip and csv files from server.home/server/reports/<reportId>
			// before the export, so that folder holds only this run's output when it is listed
			// later.
			deleteExistingReport(reportId);
			Long changeRbbgId = rptUtil.checkRbbgidForReportConfig(reportId);
			// A result of 0 from checkRbbgidForReportConfig means no resource restriction, so
			// rCrit is the always-true '1=1'.
			if(changeRbbgId.equals(new Long(0))){
				map.put("rCrit","1=1"); // FOR ALL CHANGE LOG REPORTS RESOURCE-NAME MUST BE ALL
			}
			else
			{
				String rCrit = rptUtil.getresCritForChangeMgmt(reportId);
				map.put("rCrit",rCrit);
			}
			HashMap returnMap = new HashMap();
			// When getReportParams or getCriteriaMap sets predef_new_report in subreportParams,
			// that flag selects the predefined export path.
			if("true".equals((String) subreportParams.get("predef_new_report"))){
				returnMap.put("predef_new_report", "true");
			}
			returnMap.put("subreportParams", subreportParams);
			returnMap.put("map", map);
			returnMap.put("reportName", reportName);
			returnMap.put("reportFormat", reportFormat);
			returnMap.put("saveReport", saveReport);
			returnMap.put("rFormat", rFormat);
			returnMap.put("criteriaMap", criteriaMap);
			returnMap.put("startDate", startDate);
			returnMap.put("endDate", endDate);			
			
			return returnMap;
	}
	
	/**
	 * Exports the report through ReportExporter, then saves it, mails it or both. The
	 * EC_ReportSave property, defaulting to mail, decides. 'save' only saves. A value other than
	 * 'mailsave' with no configured save path only mails. Anything else, such as 'mailsave', or
	 * 'mail' with a save path set, does both.
	 */
	private void exportReportAndSendNotification(Long reportId, HashMap rMap,
			DataObject dobj) throws Exception {
		String url = "";
		if("true".equals((String) rMap.get("predef_new_report"))){

			url = ReportExporter.getInstance().preDefinedexportToFile(reportId, (HashMap) rMap.get("subreportParams"), (HashMap) rMap.get("map"));
			// For predefined reports, the mail's report list is replaced by the names of the files
			// actually written.
			String allReports = generatedReportsList(rMap, reportId);
			HashMap map = (HashMap) rMap.get("criteriaMap");
			map.put("reportList",allReports);
			rMap.put("criteriaMap", map);
		}
		else{
			url = ReportExporter.getInstance().exportReportToFile(reportId, (HashMap) rMap.get("subreportParams"), (HashMap) rMap.get("map"));
		
		}
		LOGGER.log(Level.FINER, "UrL<->{0}", url);
		String reportSave = System.getProperty("EC_ReportSave", "mail");
		String fwa_SavePath =LaUtil.getReportSavePath() ;
		if(reportSave.equals("save")){
			saveCustomReport((String)rMap.get("reportName"), url, fwa_SavePath);
		}
		else if(!reportSave.equals("mailsave") && fwa_SavePath==null){
			sendMail(dobj, url, (String)rMap.get("saveReport"), (Boolean)rMap.get("rFormat"), (Map)rMap.get("criteriaMap"), (String)rMap.get("startDate"), (String) rMap.get("endDate"));
		}
		else{
			saveCustomReport((String)rMap.get("reportName"), url,fwa_SavePath);
			sendMail(dobj, url, (String)rMap.get("saveReport"), (Boolean)rMap.get("rFormat"), (Map)rMap.get("criteriaMap"), (String)rMap.get("startDate"), (String) rMap.get("endDate"));
		}
	
	}
	
	
	/**
	 * Returns the comma-separated names of the non-zip files in <location>/<reportId>, such as
	 * 'a.pdf, b.pdf', or an empty string when that folder does not exist. Without a location entry
	 * it uses server.home/server/reports.
	 */
	private String generatedReportsList(HashMap rMap, Long reportId) {
		String reportLocation = (String) rMap.get("location");
		StringBuffer allReports= new StringBuffer();
		if(reportLocation == null){
			reportLocation = System.getProperty("server.home");
			reportLocation = reportLocation +File.separator+"server"+File.separator+"reports"+File.separator;
		}
		File reportFolder = new File(reportLocation+File.separator+reportId);
		if (reportFolder.exists()) {
			File[] listOfFiles = reportFolder.listFiles();
			int counter = 0;
			for (int i = 0; i < listOfFiles.length; i++) {
				counter ++;
				if (listOfFiles[i].isFile() && !listOfFiles[i].getName().endsWith(".zip")) {
						if(allReports.length() > 0){
							allReports.append(", ");
						}
						allReports.append(listOfFiles[i].getName());
				}
			}
		}		
		
		return allReports.toString();
	}


	/**
	 * Copies the whole folder holding the exported file to <path>/<reportName>. path is the
	 * EC_reportSavePath property, defaulting to server.home/reports, and the literal 'reports'
	 * maps to that default. A non-null fwa_ReportSavePath overrides both. IO errors are printed
	 * and the run continues.
	 */
	protected void saveCustomReport(String reportName, String url,String fwa_ReportSavePath)
	{
    	try
    	{
    		// url points at the exported file; cutting at the last separator leaves its folder.
    		url=url.substring(0,url.lastIndexOf(File.separator));
    		String defaultLocation = System.getProperty("server.home")+ File.separator + "reports";
            String path = System.getProperty("EC_reportSavePath",defaultLocation);
           
            if("reports".equals(path))
            {
            	path = defaultLocation;
            }
            
            if(fwa_ReportSavePath!=null){
            	path=fwa_ReportSavePath;
            }
           	
           	String reportLocation =path+File.separator+reportName;
    		LOGGER.log(Level.INFO, "source path is  !!!! {0}", url);
    		
    		LOGGER.log(Level.INFO, "destination path is  !!!! {0}", reportLocation);
	    	File src=new File(url);
	    	File dst=new File(reportLocation);
	    	   	
	    	copyDirectory(src, dst);
    	}
    	catch (IOException ioe)
    	{
    		System.out.println(ioe.getMessage());
    	}
    }

	/**
	 * Recursively mirrors srcPath into dstPath, creating directories as needed and overwriting
	 * files that have the same name. A missing source file is logged and skipped. Every call that
	 * does not return early, recursive ones included, logs 'Directory copied.'.
	 */
	public void copyDirectory(File srcPath, File dstPath) throws IOException
    {
        if (srcPath.isDirectory()) {
            if (!dstPath.exists()) {
               dstPath.mkdirs();
            }

            String files[] = srcPath.list();
            for(int i = 0; i < files.length; i++) {
               copyDirectory(new File(srcPath, files[i]), new File(dstPath, files[i]));
            }
         } else {
            if(!srcPath.exists()) {
            	LOGGER.log(Level.INFO, "File or directory does not exist.");
               return;
            } else {
               // The nested finally blocks close the output stream and then the input stream, even
               // when a read or write fails.
               InputStream in = new FileInputStream(srcPath);
               try {
               OutputStream out = new FileOutputStream(dstPath); 
               try {

               // Copy the bits from input stream to output stream
               byte[] buf = new byte[1024];
               int len;
               while ((len = in.read(buf)) > 0) {
                  out.write(buf, 0, len);
               }
               } finally {
               out.close();
               }
               } finally {
               in.close();
               }
	   }
         }
         LOGGER.log(Level.INFO, "Directory copied.");
    }

	
	private void deleteExistingReport(Long reportid)
	{
		String reportLocation = System.getProperty("server.home");
		reportLocation = reportLocation + File.separator +"server"+ File.separator +"reports"+ File.separator+reportid;
		File reportDir = new File(reportLocation);
		if(reportDir.exists())
		{
			String[] fileContents = reportDir.list();
			for(int fi = 0; fi < fileContents.length; fi++)
			{				
				String fileName = fileContents[fi];
				// Only these three extensions are deleted; other files and subfolders stay.
				if(fileName.endsWith(".pdf")||fileName.endsWith(".zip")||fileName.endsWith(".csv"))
				{				
					new File(reportDir + File.separator +fileName).delete();
				}
			}
		}	
	}
	
	/**
	 * Stores the file name without its last four characters, the '.pdf' or '.csv' extension, as
	 * ReportConfig.LAST_GENERATED_REPORT; X_<time>.pdf becomes X_<time>. Errors are printed and do
	 * not change the run's status.
	 */
	private void updateLatestGenReport(Long reportId, String latestReportName)
	{
		try{		
			int fileLength = latestReportName.length();
			String fileName =latestReportName.substring(0, fileLength-4);
			DataObject doo = DataAccess.get("ReportConfig", new Criteria(new Column("ReportConfig", "REPORTID"), reportId, 0));
			Row row = doo.getFirstRow("ReportConfig");
			row.set("LAST_GENERATED_REPORT", fileName);
			doo.updateRow(row);
			PersistenceDBUtil.getPersistence().update(doo);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Delegates to LaUtil for the device names, criteria text, report list and localized PDF
	 * labels that generateAndSendReport copies into its maps.
	 */
	protected HashMap getCriteriaMap(Long reportId, Map subReportParams)
	{
		   return LaUtil.getInstance().getCriteriaMap(reportId, subReportParams);
	}
	 
	/**
	 * Loads the ReportConfig row for reportId joined with AaaUser, then merges every
	 * MailServerSettings row into the same DataObject, so sendMail reads report, user and SMTP
	 * data from one place. On failure it writes a mail-server failure status and rethrows.
	 */
	protected DataObject getDO(Long reportId, String scheduleType)  throws Exception
	{
		DataObject doo = null;
		try
		{
			if(persistence == null)
			{
				persistence = PersistenceDBUtil.getPersistence();
			}
		    ArrayList criteria = new ArrayList();
		    Row row1 = new Row("ReportConfig");
		    row1.set("REPORTID", reportId);
		    criteria.add(row1);
		    ArrayList tableNames = new ArrayList();
		    tableNames.add("ReportConfig");
		    tableNames.add("AaaUser");
		    boolean[] boolArray = new boolean[]{false,false};
		    SelectQuery sq = QueryConstructor.get(tableNames, boolArray,QueryConstructor.formCriteria(criteria));

		    doo = persistence.get(sq);
		    
		    Table table = new Table("MailServerSettings");
		    sq = new SelectQueryImpl(table);
		    Column col = new Column("MailServerSettings","*");
		    sq.addSelectColumn(col);
		    DataObject mailObject = persistence.get(sq);
		    doo.merge(mailObject);
		    return doo;
	    }
	    catch(Exception exp)
	    {
			updateStatus(false,reportId,rb.getString("Exception.Mail.Server")+" "+reportId,startTime);
			throw exp;
		}
	  }
		   
	 /**
	  * Builds and sends the report mail. It sets mailID from ReportConfig.MAILID, applies the
	  * stored SMTP settings, fills the subject placeholders, assembles the body from the localized
	  * strings and attaches the file or a zip. Nothing is sent when MAILID is empty. If sending
	  * returns false, it records a failure status, sets mailSendFailed and sends a second mail,
	  * without attachment, that explains the problem. Exceptions from sending are printed and do
	  * not set the flag.
	  */
	 protected void sendMail(DataObject dobj,String url, String saveReport, boolean rFormat, Map criteriaMap, String startDate, String endDate) throws Exception
	 {
        
		// path appears in the body only when attachments are off, as the save location.
		String defaultLocation = System.getProperty("server.home")+ File.separator + "reports";
        String path = System.getProperty("EC_reportSavePath",defaultLocation);       
        if("reports".equals(path))
        {
        	path = defaultLocation;
        }
		String reportFormat = (String) dobj.getFirstValue("ReportConfig","REPORTFORMAT");
		String reportType = (String) dobj.getFirstValue("ReportConfig","REPORTTYPE");
		mailID =(String)dobj.getFirstValue("ReportConfig","MAILID");
		String subject = (String) dobj.getFirstValue( "ReportConfig", "SUBJECT");
		String mailComment = (String) dobj.getFirstValue( "ReportConfig", "NOTE");
		String profileName = (String)dobj.getFirstValue("ReportConfig","PROFILENAME");
		String userName = (String)dobj.getFirstValue("AaaUser","FIRST_NAME");
		Long reportId = (Long) dobj.getFirstValue("ReportConfig", "REPORTID");
		HashMap rmap = new HashMap();
		rptCategory = "\n " + rb.getString("Mail.Report.Device.Details") +" \t";
		rmap.put("report", rptCategory);
		String isMailAttachment= "true";
		String reportSave = System.getProperty("EC_ReportSave","mail");
		// Attachments can be turned off only in 'mailsave' mode; there, any EC_Attachment value
		// other than 'true' sends the body alone with the save path.
		if(reportSave.equals("mailsave")){
			    String isAttachment = System.getProperty("EC_Attachment","true");
			    if(isAttachment!=null && !"true".equals(isAttachment)){
			    	isMailAttachment = "false";
			    }
			    else{
			    	isMailAttachment = "true";
			    }
		}
		Mailer mailer = new Mailer();
		
		if(dobj.containsTable("MailServerSettings")){
			
		    // When the settings table is present, its host always replaces the default. Port and
		    // TLS are applied only when non-null, user name and password only when non-empty, and
		    // the sender only when stored.
		    smtpMailHost = (String)dobj.getFirstValue("MailServerSettings", "SMTPSERVER");
		    Long smtpPort = (Long)dobj.getFirstValue("MailServerSettings", "SMTPSERVERPORT");
		    smtpMailPort = (smtpPort != null) ? smtpPort.toString() : null;
		    if (smtpMailPort != null) {
		        mailer.setSmtpPort(smtpMailPort);
		    }

		    this.smtpUserName = (String)dobj.getFirstValue("MailServerSettings", "USERNAME");
		    this.smtpPassword = (String)dobj.getFirstValue("MailServerSettings", "PASSWORD");
		    this.smtpTls = (String)dobj.getFirstValue("MailServerSettings", "ACTIVE_TLS");

		    if (this.smtpTls != null) {
		        mailer.setTLS(this.smtpTls);
		    }
		    if(dobj.getFirstValue("MailServerSettings" , "SENDER_MAILID")!=null)
			{
				frmAddress =(String)dobj.getFirstValue("MailServerSettings", "SENDER_MAILID");	
			}
		   if (smtpUserName != null && !"".equals(smtpUserName)) {
		    	mailer.setUserName(smtpUserName);
		    }

		    if (smtpPassword != null && !"".equals(smtpPassword)) {
		    	mailer.setPassword(smtpPassword);
		    }					
		}
	    
		mailer.setMailHost(smtpMailHost);
		mailer.setFromAddress(frmAddress);
		mailer.setToAddress(mailID);
	    mailer.initialize();
	   
	    // Placeholders in a custom subject are replaced: '$RNAME report for $DEVICES', with
	    // profile Top Hosts and devices fw1, becomes 'Top Hosts report for fw1'. $TIME uses tstamp
	    // and $CRITERIA the criteria text. Without a custom subject, the subject is mailSubject
	    // plus ' - ' and the profile name.
	    if (subject != null && !"".equals(subject))
		{
	    	if (subject.indexOf("$RNAME") != -1)
			{
				subject = subject.replaceAll("\\$RNAME", profileName);
			}
	    	if (subject.indexOf("$DEVICES") != -1)
			{
				String dev = (String)criteriaMap.get("resourceName");
				subject = subject.replaceAll("\\$DEVICES", dev);
			}
	    	if (subject.indexOf("$TIME") != -1)
			{
				subject = subject.replaceAll("\\$TIME", tstamp);
			}
	    	if (subject.indexOf("$CRITERIA") != -1)
			{
				String crt = (String)criteriaMap.get("criteria");
				subject = subject.replaceAll("\\$CRITERIA", crt);
			}
	    	mailer.setMailSubject(subject);
		}
		else
		{
			mailer.setMailSubject(mailSubject+" - "+profileName); 
		}
	
	    StringBuffer messageA=new StringBuffer();
	    StringBuffer messageB=new StringBuffer();
	    StringBuffer messageC=new StringBuffer();
	    StringBuffer messageD=new StringBuffer();
	    StringBuffer comMessage = new StringBuffer();
	    
	    // messageA is the greeting, which the failure mail below reuses.
	    messageA.append(dear+" ");
	    messageA.append(userName);
	    messageA.append(", \n\n  "+resultOf+" ");
	    messageA.append(mailSubject);
	    messageA.append(" "+gEngine);
	    
	    messageB.append(messageA.toString());
	    
	    // The named file is the timestamped report name when rFormat is true, otherwise
	    // profileName.zip. comMessage ends with ']' to close the bracket opened in either branch
	    // below.
	    if(rFormat)
	    {
	    	comMessage.append(saveReport);
	    }
	    else
	    {
	    	comMessage.append(profileName);
	    	comMessage.append(".zip");
	    }
	    comMessage.append("]");
		// A null url means the export produced no file, so the body states the problem instead of
		// naming an attachment.
		if(url == null)
	    {
		messageB.append(" \n"+rb.getString("Gen.Report.Problem1")+".[");
		messageB.append(comMessage.toString());
		messageB.append(" \n\n"+rb.getString("Gen.Report.Problem2")+":");
	    }else{
	    	messageB.append("\n [");
	    	messageB.append(comMessage.toString());
			if("true".equals(isMailAttachment)){
				messageB.append(" "+fileAttach);
			}
			else{
				messageB.append(" "+saveLoc);
				messageB.append(" : "+path);
			}
	    	messageB.append(" \n\n"+rDetails);
	    }
	    
		
	    Object criteria=(criteriaMap.get("criteria"));
	    
	    messageC.append("\n\n "+rName+": \t");
		messageC.append(profileName);
		// rmap only carries the device label; remove returns it for the body.
		messageC.append(rmap.remove("report"));
		messageC.append(criteriaMap.get("resourceName"));
		messageC.append("\n "+genTime+": \t");
		messageC.append(tstamp);
		messageC.append("\n "+fromTime+": \t");
	    messageC.append(startDate);
	    messageC.append("\n "+toTime+": \t");
	    messageC.append(endDate);
		
	  
	    if(criteria!=null)
	    {
	    	messageC.append("\n\n "+rCriteria+" :- \n");
	    	messageC.append(criteriaMap.get("criteria"));
	    }
	    
	    messageC.append("\n \n "+rIncluded+" :-\n");
	    messageC.append(criteriaMap.get("reportList"));	    
	    
		if(mailComment !=null && !"".equals(mailComment))
		{
			messageC.append("\n \n "+rb.getString("ResolveDNS.Note")+" :\t");
			messageC.append(mailComment);
		}
		
		messageD.append(messageB.toString());
		messageD.append(messageC.toString());
		
		mailer.setAutoReplyText(messageD.toString());
		  
		if(url != null)
	    {
		// The PDF is attached as is when pdfReport is 'true', or when pdfReport is 'false' or
		// unset and EC_pdfReport is 'true'. Otherwise the file is sent zipped.
		String isPdfStr= System.getProperty ("pdfReport","false");
		isPdfStr = "false".equals(isPdfStr) ? System.getProperty("EC_pdfReport","false") : isPdfStr;
	 	if(rFormat)
	 	{
       		if("true".equals(isPdfStr))
	 		{    
       			if("true".equals(isMailAttachment)){
       				LOGGER.log(Level.FINER, "EXPORT AS PDF-REPORT");       				
       				// For SYSLOG-PRE reports the zip is built first, in the same folder, so the
       				// listing counts it. One PDF plus the new zip makes 2 entries, and the PDF is
       				// attached; two PDFs plus the zip makes 3, and the zip is attached.
       				if("SYSLOG-PRE".equals(reportType))
       				{           			  	
           			  	String zipUrl = createZip(url, saveReport, profileName, userName);
           			   	int index=url.lastIndexOf(File.separator);
           	    		String filePath=url.substring(0,index);
           	    		File directory = new File(filePath);
           	    		if (directory.isDirectory())
           	    		{
           	    		    File[] arr = directory.listFiles();
           	    		    if(arr.length > 2)
           	    		    {
           	    		    	LOGGER.log(Level.FINER, "Creating zip for predefined reports though attach report is configured as pdf");
           	    		        mailer.addFilesToAttach(zipUrl);
           	    		    }
       	    				else
       	    				{
       	    					mailer.addFilesToAttach(url);
       	    				}
           	    		}    	    		    
           	    	}	
       				else
       				{
       					mailer.addFilesToAttach(url);
       				}	 			 			
       				
	 			}else{
	 				LOGGER.log(Level.FINER, "PDF-REPORT, without attachment");
	 			}	 			
	 		}
	 		else
	 		{	
	 			if("true".equals(isMailAttachment)){
	 				LOGGER.log(Level.FINER, "EXPORT AS ZIP-REPORT");
	 				mailer.addFilesToAttach(createZip(url, saveReport, profileName, userName));
	 			}else{
					 LOGGER.log(Level.FINER, "ZIP-REPORT, without attachment");
	 			}		 		
	 		}
	 	}
        else{        	
        	if("true".equals(isMailAttachment)){
        		mailer.addFilesToAttach(createZip(url, saveReport, profileName, userName));
    	 	}else{
				LOGGER.log(Level.FINER, "No attachment");
    	 	}
        }
      }

      if(mailID != null && !"".equals(mailID))
      {
    	  try
          {
	       mailer.constructMessage();
	       boolean result = mailer.sendIt();
	        // When sendIt returns false, a failure status is written and a fallback notice is
	        // sent; the notice's own send result is not checked.
	        if(!result)
	        {
	        	String msg = rb.getString("Report.Scheduler.Msg") +" "+profileName+" "+rb.getString("Report.Scheduler.Mail")+" "+mailID; 
	        	LOGGER.log(Level.FINER, msg);
	        	updateStatus(false,reportId,msg,startTime);
	        	mailSendFailed = true;
	        	// The notice uses a fresh Mailer with the same SMTP settings, the default subject
	        	// and no attachment; its body is the greeting, a send-problem line naming the
	        	// file, and the report details.
	        	Mailer mailer2 = new Mailer();
	        	if(smtpMailPort != null)
	            {
	        		mailer2.setSmtpPort(smtpMailPort);
	            }
	        	if(smtpTls != null)
	            {
	        		mailer2.setTLS(smtpTls);
	            }
	        	
	        	if(smtpUserName != null && !"".equals(smtpUserName))
	            {
	        		mailer2.setUserName(smtpUserName);
	            }
		        if(smtpPassword != null && !"".equals(smtpPassword))
		        {
		        	mailer2.setPassword(smtpPassword);
		        }
	        		
	        	mailer2.setMailHost(smtpMailHost);
	        	mailer2.setFromAddress(frmAddress);
	        	mailer2.setToAddress(mailID);
	        	mailer2.initialize();
	        	mailer2.setMailSubject(mailSubject+" - "+profileName); 
	        	StringBuffer failMessage = new StringBuffer();
	        	failMessage.append(messageA.toString());
	        	failMessage.append(" \n"+rb.getString("Send.Report.Problem")+".[");
	    		failMessage.append(comMessage.toString());
	    		failMessage.append(" "+rb.getString("File.Size.Problem"));
	    		failMessage.append(" \n\n"+rb.getString("Gen.Report.Problem2")+":");			    
	    		failMessage.append(messageC.toString()); 		
            
	    		mailer2.setAutoReplyText(failMessage.toString());
            
		        mailer2.constructMessage();
		        mailer2.sendIt();
	        }
	      }catch(Exception e){
	    	 e.printStackTrace();
	      }
      }	
	  
	 }

	 /**
	  * Zips every entry in the folder holding filePath into <folder>/<name>.zip and returns that
	  * path; saveReport X.pdf gives X.zip. Entries are keyed by file name, so the report file
	  * appears only once. If any step throws, the error is logged and the original filePath is
	  * returned, so callers attach the unzipped file.
	  */
	 protected String createZip(String filePath, String saveReport, String profileName, String userName) 
	 {
	 	String url=filePath;
	 	int index=url.lastIndexOf(File.separator);
	    String basePath=url.substring(0,index);
	    String fileName=url.substring(index+1);
	    String preZipName = saveReport;		   
	    // The last four characters are cut whenever 'pdf' or 'csv' occurs anywhere in the name.
	    if(saveReport.indexOf("pdf")!=-1)
		{
	        int nameLen = saveReport.length();
	        preZipName = saveReport.substring(0, nameLen-4);
	    }
	    else if(saveReport.indexOf("csv")!=-1)
		{
	        int nameLen = saveReport.length();
	        preZipName = saveReport.substring(0, nameLen-4);
	    }
	    String zipFile = basePath+File.separator+preZipName+".zip";
	    File baseFile = new File(url);
	    String baseFileName = fileName;
	    String zipEncoding = ProductBundle.getInstance().getString("mail.ZipEncoding");
	   	FileOutputStream fos = null;
		ZipOutputStream zip = null;
		FileInputStream fis=null;
	    try
		{
	    	HashMap map = new HashMap();
	    	map.put(baseFileName, baseFile);
	        File directory = new File(basePath);
	        if (directory.isDirectory())
			{
	            File[] arr = directory.listFiles();
	            for (int i = 0; i < arr.length; i++)
				{
	                String elementName = arr[i].getName();
	                map.put(elementName, arr[i]);
	            }
	        }
	      	fos = new FileOutputStream(zipFile);
	      	zip = new ZipOutputStream(fos);
	      	// Entry names are encoded with the mail.ZipEncoding bundle value, and level 9 is the
	      	// strongest deflate setting.
	      	zip.setEncoding(zipEncoding);
	      	zip.setLevel(9);
	      	zip.setMethod(ZipOutputStream.DEFLATED);			
	      	Iterator it = map.keySet().iterator();     
	      	while (it.hasNext()){
	        	String key = (String) it.next();
		        File zFile = (File) map.get(key);
		       	ZipEntry entry = new ZipEntry(key);
		       	entry.setTime(zFile.lastModified());
		       	// Each file is read whole into one array sized by its length before being written
		       	// as an entry.
		       	int fileLength = (int)zFile.length();
	            fis = new FileInputStream(zFile);
	            byte[] wholeFile = new byte[fileLength];
	            fis.read(wholeFile, 0, fileLength);
	            fis.close();
		       	zip.putNextEntry(entry);
		        zip.write(wholeFile, 0, fileLength);

		        zip.closeEntry();
		     }
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.log(Level.INFO, "[ Report Scheduler ]: Unable to create zip profile [ {0}]mail to [{1}]", new Object[] {profileName, userName});
	        return url;
		}
	    finally
	    {
	    	try
	    	{
				if(zip!=null)
				{
					zip.close();
				}			
				if(fis!=null)
				{
					fis.close();
				}
				if(fos!=null)
				{
					fos.close();
				}
	    	}
	    	catch(Exception ex)
	    	{
	    		ex.printStackTrace();
	    	}
	 	}		
	    return zipFile;
	 }
	  	
	/**
	 * There is nothing to release, and a running executeTask is not interrupted by this call.
	 */
	public void stopTask()
	{
	}
	
	/**
	 * Formats startDate and endDate, and getTimeCriteria uses it to parse them back. As an
	 * instance field it is initialised with the object, before any method runs.
	 */
	SimpleDateFormat newTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	 
	/**
	 * Converts the formatted bounds back to epoch milliseconds; bounds of 13:00:00 and 13:59:59
	 * yield TIMESTAMP BETWEEN <ms> AND <ms + 3599000>. A parse error is printed and null is
	 * returned.
	 */
	private String getTimeCriteria(String startDate, String endDate)
	{
	   try
	   {
	     String start = ""+newTimeFormat.parse(startDate).getTime();
	     String end = ""+newTimeFormat.parse(endDate).getTime();
	     return " AND TIMESTAMP BETWEEN "+start+" AND "+end;
	   }
	   catch(ParseException pExp)
	   {
	        pExp.printStackTrace();
		return null;
	   }
	}
	
}
