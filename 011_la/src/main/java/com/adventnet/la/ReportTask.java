/*
 * Runs a scheduled report job and then delivers the exported file. executeTask reads the report id
 * and schedule type from the task input, and generateAndSendReport builds the time window, SQL
 * fragments and labels for the export. exportReportAndSendNotification passes those parameters to
 * ReportExporter, with a new ReportTask as the callback. When the exporter calls back,
 * reportExportCallback saves, zips or mails the file according to EC_ReportSave and the save path,
 * and records the latest report and, for compliance reports, an export history row. updateStatus
 * records the outcome in SystemStatus, keyed by user, report and schName, and schName may be
 * rewritten to the mapped task name before the callback copies it.
 */
package com.adventnet.la;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.Reports.ReportsCallback;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.DepartmentUtil;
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
import com.calvodex.ads.fw.util.JSONUtil;
import com.zoho.za.ela.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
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
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as both sides of the job: the scheduler calls executeTask on one instance, and the
 * exporter calls reportExportCallback on a second instance built in
 * exportReportAndSendNotification. Instance fields therefore do not carry over from one side to
 * the other unless they are copied explicitly, as schName is.
 */
public class ReportTask implements Task, ReportsCallback {

    private static final Logger LOGGER = Logger.getLogger(ReportTask.class.getName());

    /**
     * The task-input row holding REPORTID and SCHEDULETYPE, set by getReportIdAndScheduleType
     * either from the task input itself or from a ReportTaskInput lookup keyed by the Task_Input
     * row.
     */
    DataObject tTaskInput = null;
    Row tTaskInputRow = null;
    /**
     * Hour range codes compared with HOUR_RANGE_TYPE in a compliance schedule's
     * ADDITIONAL_PARAMS_STR; only WORK_HOUR and NON_WORK_HOUR produce an hour list in
     * generateAndSendReport.
     */
    public static final int ALL_HOUR = 0;
    public static final int WORK_HOUR = 1;
    public static final int NON_WORK_HOUR = 2;
    public static final int CUSTOM_HOUR = 3;

    /**
     * Static, so every instance, the callback one included, shares the handle once
     * getReportIdAndScheduleType or getDO has set it; updateStatus and getValue rely on it being
     * set first.
     */
    private static Persistence persistence = null;
    /**
     * Written into MODULE_NAME only when updateStatus creates a new SystemStatus row; existing
     * rows keep their module name.
     */
    protected String moduleName = "FIREWALL";
    /**
     * Default sender, overwritten in sendMail by the fromId from getMailServerDetails, which is
     * null when FROM_MAIL_ID is not set.
     */
    protected String frmAddress = "eventloganalyzer@localdomain.com";
    /**
     * Used as the subject prefix when ReportConfig has no SUBJECT, in the failure mail's subject,
     * and inside the greeting line of every mail body.
     */
    protected String mailSubject = "Eventlog Analyzer Reports";
    protected String team = "EventlogAnalyzer Team";
    /**
     * Rebuilt from the resource bundle at the start of sendMail; it is the label placed before the
     * device list in the mail details.
     */
    protected String rptCategory = "\n Report for Devices: \t";
    /**
     * SMTP settings are replaced from getMailServerDetails in sendMail and kept in fields so that
     * the second mailer, which sends the failure notice, reuses them.
     */
    String smtpMailHost = "smtp";
    String smtpMailPort = "25";
    String smtpUserName = null;
    String smtpPassword = null;
    String smtpTls = null;
    /**
     * Mail body labels with English defaults; generateAndSendReport replaces them from the
     * resource bundle, and a missing key leaves the rest of them at whatever value they had
     * reached.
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
    String noData = "There is no data available in the generated report.";
    /**
     * Recipient list taken from ReportConfig.MAILID in sendMail; before a success status is
     * written it is turned into "-" when null or empty so that the status text always names a
     * recipient.
     */
    protected String mailID;
    /** Set by sendMail when the report mail could not be sent, so the callback keeps the failed status. */
    protected boolean mailFailed = false;
    /**
     * Taken when the instance is built; used as the PERFORMED_AT time of every status row and as
     * EXPORT_START_TIME of a compliance history row.
     */
    protected long startTime = System.currentTimeMillis();
    /**
     * The construction time in the display date format; sendMail puts it in the "generated time"
     * line and substitutes it for $TIME in the subject.
     */
    SimpleDateFormat displayFormat = new SimpleDateFormat(DateFormatUtil.getDisplayDateformat());
    Date date = new Date(startTime);
    String tstamp = displayFormat.format(date);
    ReportUtil rptUtil = new ReportUtil();
    /**
     * generateAndSendReport replaces this with the TASKNAME mapped in TaskToScheduleMap, so status
     * rows written after that point use the task name, not the schedule name.
     */
    String schName = null; //to get schedule name passed from taskinput

    /**
     * Entry point called by the task engine. A failure in report generation or export is caught
     * and stored as a failed status for the report id that was read, or for id 0 if none was read.
     * Nothing is rethrown to the engine.
     */
    @Override
    public void executeTask(TaskContext context) {

        ResourceBundle rb = ProductBundle.getInstance().getBundle();

        String scheduleType = null;
        Long reportId = new Long(0);

        try {
            // A null map, returned when the vdom path finished the run, there is no task input or
            // the lookup failed (its failed status is already written), ends the run here.
            HashMap rMap = getReportIdAndScheduleType(context);
            if (rMap == null) {
                return;
            }
            // The keys "reportId" and "scheduleType" are the only ones getReportIdAndScheduleType
            // puts in the map.
            reportId = (Long) rMap.get("reportId");
            scheduleType = (String) rMap.get("scheduleType");
            try {
                // Builds the parameter map only; no file exists yet when this returns.
                HashMap reportMap = generateAndSendReport(reportId, scheduleType);

                // Put at the top level of the returned map; exportReportAndSendNotification copies
                // it into the exporter's parameter map only when it is non-null.
                reportMap.put("JSREPORTSCHEDULEID", context.getID());

                // ADMIN_DATE goes into the same top-level map; exportReportAndSendNotification
                // does not copy it into the exporter's parameter map.
                if (DateFormatUtil.getAdminDate() != null) {
                    reportMap.put("ADMIN_DATE", DateFormatUtil.getAdminDate());
                }

                // Starts the export. The mail and the success status come later, from
                // reportExportCallback on the callback instance.
                exportReportAndSendNotification(reportId, reportMap, scheduleType);
            } catch (Exception exp) {
                // Covers failures in generation or export set-up, such as a missing TaskDetails
                // row.
                updateStatus(false, reportId, rb.getString("Exception.DataObject"), startTime);
                exp.printStackTrace();
            }

        } catch (Exception exp) {
            updateStatus(false, reportId, rb.getString("Exception.DataObject"), startTime);
            exp.printStackTrace();
        }
    }

    /**
     * Returns a map with reportId and scheduleType, or null when the vdom path has handled the
     * run, when there is no task input, or after a failure that it has already recorded as a
     * failed status. It also sets the shared persistence handle, tTaskInputRow and schName, which
     * later steps read.
     */
    protected HashMap getReportIdAndScheduleType(TaskContext context) throws Exception {
        ResourceBundle rb = ProductBundle.getInstance().getBundle();
        String scheduleType = null;
        Long reportId = new Long(0);
        HashMap rMap = null;
        try {
            DataObject tTaskInput = context.getTaskInputDO();
            // Must run before updateStatus or getValue, since both use the static persistence
            // field.
            persistence = PersistenceDBUtil.getPersistence();
            // A failure in the vdom path is only logged, and the normal report path then runs for
            // the same task.
            if (LaUtil.shouldCheckForPsuedoQuery) {
                try {
                    boolean reportFinished = generateChangeMgmtReportForVdom(context, rb);
                    // rMap is still null here, so executeTask stops without generating a report.
                    if (reportFinished) {
                        return rMap;
                    }
                } catch (Exception ee) {
                    LOGGER.log(Level.INFO, "Exception occurred while creating changemgmt scheduled report for vdom devices...for the task<->{0}", context);
                    ee.printStackTrace();
                }
            }
            if (tTaskInput != null) {
                // Some task inputs carry only a Task_Input row; ReportTaskInput is then fetched by
                // that row so that the REPORTID and SCHEDULETYPE columns below are present.
                if (!tTaskInput.containsTable("ReportTaskInput")) {
                    tTaskInputRow = tTaskInput.getFirstRow("Task_Input");
                    DataObject tempDO = persistence.get("ReportTaskInput", tTaskInputRow);
                    tTaskInputRow = tempDO.getFirstRow("ReportTaskInput");
                } else {
                    tTaskInputRow = tTaskInput.getFirstRow("ReportTaskInput");
                }

                // Fetch the schedule name for changing the Report Task status table
                schName = (String) tTaskInput.getFirstRow("Schedule").get("SCHEDULE_NAME");

                reportId = (Long) tTaskInputRow.get("REPORTID");
                scheduleType = (String) tTaskInputRow.get("SCHEDULETYPE");
                // Built only when task input exists; without it the method returns null and
                // executeTask ends the run without recording a status.
                rMap = new HashMap();
                rMap.put("reportId", reportId);
                rMap.put("scheduleType", scheduleType);
            } else {
                LOGGER.log(Level.FINER, "Unable to run report task<->{0}", context);
            }
        } catch (Exception exp) {
            // The report id is still 0 here when the failure came before REPORTID was read.
            updateStatus(false, reportId, rb.getString("Exception.DataObject"), startTime);
            exp.printStackTrace();
        }
        return rMap;
    }

    /**
     * Returns true when this path has finished the run. With no DeviceDetails table in the loaded
     * data it logs and returns true. With MODE 4 it generates and exports one report per
     * ChangeMgmtSchedules row and returns true. It returns false when nothing was loaded or MODE
     * is any other value, and the caller then falls back to the normal task input.
     */
    private boolean generateChangeMgmtReportForVdom(TaskContext context, ResourceBundle rb) throws Exception {

        boolean reportFinished = false;
        boolean isVdom = false;
        DataObject doo = getDataObject(context);

        // An empty result means this schedule has no change-management row, so the normal path
        // handles it.
        if (!doo.isEmpty()) {

            List tableNames = doo.getTableNames();

            if (tableNames.contains("DeviceDetails")) {
                // This value is replaced inside the loop before it is used.
                Long rID = (Long) doo.getFirstValue("DeviceDetails", "RID");
                Integer mode = (Integer) doo.getFirstValue("DeviceDetails", "MODE");
                if (mode == 4) {
                    isVdom = true;
                }
                if (isVdom) {
                    // Each schedule row maps through its RID to a ReportConfig id in
                    // ChangeMgmt2RptConfig. A failure for one row is printed and the loop goes on
                    // with the next row.
                    Iterator itr = doo.getRows("ChangeMgmtSchedules");
                    while (itr.hasNext()) {
                        Row cmSchRow = (Row) itr.next();
                        rID = (Long) cmSchRow.get("RID");
                        Long reportId = (Long) getValue(rID, "RID", "ChangeMgmt2RptConfig", "REPORTID");
                        try {
                            // A null schedule type leaves timeFrame unset in the parameter maps.
                            HashMap rMap = generateAndSendReport(reportId, null);
                            exportReportAndSendNotification(reportId, rMap, null);
                            if ((mailID == null) || ("").equals(mailID)) {
                                mailID = "-";
                            }

                            // The success status is written as soon as the export has been handed
                            // off, before any callback has mailed the file.
                            updateStatus(true, reportId, rb.getString("Device.Details.Msg") + " " + mailID, startTime);
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }

                    }

                    reportFinished = true;
                }
            } else {
                LOGGER.log(Level.INFO, "Unable to run vdom report task<->{0}", context);
                reportFinished = true;
            }
        }
        return reportFinished;

    }

    /**
     * Loads the change-management schedule rows for this task's SCHEDULE_ID together with their
     * device, credentials, resource, notification and device-profile rows. Only the DeviceDetails
     * join is inner, so each returned schedule row has a matching device, while the other tables
     * may be missing.
     */
    private DataObject getDataObject(TaskContext context) throws Exception {

        DataObject tInput = context.getTaskInputDO();
        Row row = tInput.getFirstRow("Task_Input");
        // The schedule id of the running task is the only filter; all schedules for this id are
        // loaded.
        Long scheduleId = (Long) row.get("SCHEDULE_ID");
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ChangeMgmtSchedules"));
        String[] frsVsfriCol = new String[]{"DDID"};
        // join type 2 is an inner join, 1 a left join
        Join frsVsfri = new Join("ChangeMgmtSchedules", "DeviceDetails", frsVsfriCol, frsVsfriCol, 2);
        Join friVsDC = new Join("DeviceDetails", "DeviceCredentials", frsVsfriCol, frsVsfriCol, 1);
        // Resources are matched on DeviceDetails.RID equal to Resources.RESOURCEID, unlike the
        // other joins, which reuse the same column on both sides.
        Join friVsResources = new Join("DeviceDetails", "Resources", new String[]{"RID"}, new String[]{"RESOURCEID"}, 1);
        Join friVsDDNotifications = new Join("DeviceDetails", "DDNotifications", frsVsfriCol, frsVsfriCol, 1);
        String[] jCols = new String[]{"RID"};
        Join ddToMappingTable = new Join("DeviceDetails", "DIPToResourcesMapping", frsVsfriCol, frsVsfriCol, 1);
        String[] jCols_1 = new String[]{"DIPID"};
        Join dipToMappingTable = new Join("DIPToResourcesMapping", "DeviceInfoProfiles", jCols_1, jCols_1, 1);
        Join dpcToMappingTable = new Join("DeviceInfoProfiles", "DIPCredentials", jCols_1, jCols_1, 1);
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
        sql.setCriteria(new Criteria(new Column("ChangeMgmtSchedules", "SCHEDULEID"), scheduleId, 0));
        return DataAccess.get(sql);
    }

    /**
     * Upserts the SystemStatus row for the report's user, the report id and the current schName. A
     * missing row is created with the module and operation names, and an existing one keeps them.
     * Only the time, status and error are changed each time. Compliance (SYSLOG-CN) reports and
     * unknown report ids are skipped. A failure is logged and swallowed, so a status write never
     * stops the caller.
     */
    public void updateStatus(boolean status, Long reportId, String error, long time) {
        try {
            DataObject dao = DataAccess.get("ReportConfig", new Criteria(Column.getColumn("ReportConfig", "REPORTID"), reportId, 0));
            if (dao.isEmpty() == false) {
                String reportType = (String) dao.getFirstValue("ReportConfig", "REPORTTYPE");

                // Compliance reports keep their outcome in ELATableExportScheduleHistory, written
                // by reportExportCallback, instead of SystemStatus.
                if(!"SYSLOG-CN".equals(reportType))
                {
                    SelectQueryImpl sq = new SelectQueryImpl(new Table("SystemStatus"));
                    sq.addSelectColumn(new Column("SystemStatus", "*"));
                    // Needs the static persistence handle; on a fresh process it must have been
                    // set by getReportIdAndScheduleType or getDO first.
                    Long userId = (Long)getValue(reportId, "REPORTID", "ReportConfig", "USERID");
                    Criteria crt = new Criteria(new Column("SystemStatus", "USER_ID"), userId, 0);
                    crt = crt.and(new Criteria(new Column("SystemStatus", "REPORT_ID"), reportId, 0));
                    // schName decides which row is updated: before generateAndSendReport it holds
                    // the schedule name and afterwards the mapped task name, so the two can
                    // address different rows.
                    crt = crt.and(new Criteria(new Column("SystemStatus", "TASKNAME"), schName, 0));
                    sq.setCriteria(crt);
                    DataObject statusDO = DataAccess.get(sq);
                    Row statusRow = null;

                    // The first run for a user, report and task creates the row; later runs update
                    // that same row.
                    if(statusDO.isEmpty())
                    {
                        statusDO = persistence.constructDataObject();
                        statusRow = new Row("SystemStatus");
                        statusRow.set("USER_ID", userId);
                        statusRow.set("REPORT_ID",reportId);
                        statusRow.set("TASKNAME",schName);
                        statusRow.set("MODULE_NAME", moduleName);
                        statusRow.set("OPERATION_NAME", "Report Scheduling");
                        statusDO.addRow(statusRow);
                    }
                    else
                    {
                        statusRow = statusDO.getFirstRow("SystemStatus");
                    }
                    // The time is the instance's start time passed in by callers, not the time of
                    // the write.
                    statusRow.set("PERFORMED_AT", DateFormatUtil.getCalendarDateString(new Date(time)));
                    statusRow.set("STATUS", new Boolean(status));
                    // A null error clears the previous run's error text instead of leaving it in
                    // place.
                    if(error != null)
                    {
                        statusRow.set("ERRORS", error);
                    }
                    else
                    {
                        statusRow.set("ERRORS", null);
                    }
                    statusDO.updateRow(statusRow);
                    persistence.update(statusDO);
                }
            }
        } catch (Exception exp) {
            LOGGER.log(Level.FINER, "[ReportTask] Exception while updating Status in DB. ");
            exp.printStackTrace();
        }
    }

    /**
     * Returns one column of the first row whose criteriaColumn matches the given value, or
     * whatever getFirstValue yields when no row matches. With several matches, which row counts as
     * first is not fixed by any sort order here.
     */
    private Object getValue(Object criteria, String criteriaColumn, String tableName, String reqColumnName)
            throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table(tableName));
        Column columns = new Column(tableName, "*");
        sql.addSelectColumn(columns);
        sql.setCriteria(new Criteria(new Column(tableName, criteriaColumn), criteria, 0));
        DataObject userDo = persistence.get(sql);
        return userDo.getFirstValue(tableName, reqColumnName);
    }

    /**
     * Returns a new empty map here; generateAndSendReport fills it as the subreport parameter set,
     * so an override only has to supply extra report-specific keys.
     */
    public HashMap getReportParams(HashMap map, Long reportId) throws Exception {
        return new HashMap();
    }

    /**
     * Builds everything the export needs without producing a file. It reads ReportConfig and
     * derives the output name and format, picks the time window from TaskDetails or the compliance
     * schedule, and turns that window into SQL fragments. It merges in criteria and labels from
     * getCriteriaMap and clears old files from the reports folder. The returned map holds "map"
     * for the main report, "subreportParams", "criteriaMap" and the names used later by the
     * callback.
     */
    public HashMap generateAndSendReport(Long reportId, String scheduleType) throws Exception {
        ResourceBundle rb = ProductBundle.getInstance().getBundle();
        // getDO() fetches the report configuration, its user and the mail server settings
        DataObject dobj = getDO(reportId, scheduleType);
        String reportName = (String) dobj.getFirstValue("ReportConfig", "PROFILENAME");
        String saveReport = (String) dobj.getFirstValue("ReportConfig", "SAVEREPORTAS");
        String reportFormat = (String) dobj.getFirstValue("ReportConfig", "REPORTFORMAT");
        String reportType = (String) dobj.getFirstValue("ReportConfig", "REPORTTYPE");

        String fileName = "MyReport";
        // An unset save name becomes this fixed default before the timestamp and extension are
        // added.
        if ((saveReport == null) || saveReport.equals("-") || saveReport.equals("")) {
            saveReport = "Cherry_Report";
        }
        saveReport = ReportExporter.normalizeReportName(saveReport);
        boolean isPdf = false;
        boolean isCsv = false;
        boolean rFormat = false;
        HashMap map = new HashMap();
        Date currentTime = new Date();

        // The output name becomes the save name, an underscore, the current time in this pattern,
        // and the extension. For example, save name "Weekly" becomes "Weekly_" followed by the
        // formatted time and ".csv".
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM_dd_yyyy_HH_mm_ss");
        fileName = saveReport + "_" + dateFormat.format(currentTime);

        map.put("JSREPORTUSERID",dobj.getFirstValue("ReportConfig", "USERID"));
        // Every format other than csv is treated as pdf here, so the flags, the extension and
        // reportFormat are always csv or pdf.
        if (reportFormat.equalsIgnoreCase("csv")) {
            isCsv = true;
            rFormat = true;
            saveReport = fileName + ".csv";
            map.put("JSREDEFINEDREPORTFORMAT", dateFormat.format(currentTime));
        } else {
            isPdf = true;
            rFormat = true;

            saveReport = fileName + ".pdf";
            map.put("JSREDEFINEDREPORTFORMAT", dateFormat.format(currentTime));
        }
        // The leading separator makes this a path fragment to be placed after a directory, not a
        // bare file name.
        map.put("saveReportAs", File.separator + saveReport);
        if (isPdf) {
            map.put("reportFormat", "pdf");
        } else if (isCsv) {
            map.put("reportFormat", "csv");
        } else {
            map.put("reportFormat", "html");
        }

        String startDate = null;
        String endDate = null;

        int reportCriteria = -1;
        String nonworkHour = "false";
        Long startHour = 0L;
        Long endHour = 0L;
        int stHr = 0;
        int edHr = 0;
        String advHourRange = null; // hour list for the work / non-work hour range
        String[] daysOfWeek=null;

        // Compliance reports take their time settings from the export schedule tables; all other
        // reports take them from TaskDetails.
        if ("SYSLOG-CN".equals(reportType)) {
            try {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ScheduledReports"));
                sql.addSelectColumn(Column.getColumn("ScheduledReports", "*"));
                sql.addSelectColumn(Column.getColumn("ELATableExportSchedules", "*"));
                sql.addSelectColumn(Column.getColumn("ELAExportScheduleConfigurations", "*"));
                // EXPORT_ID is sorted descending, so with several schedules for one report,
                // getFirstValue normally reads the highest EXPORT_ID.
                sql.addSortColumn(new SortColumn(Column.getColumn("ScheduledReports", "EXPORT_ID"), false));
                String[] exportId = { "EXPORT_ID" };
                Join join1 = new Join("ScheduledReports", "ELATableExportSchedules", exportId, exportId, 1);
                Join join2 = new Join("ELATableExportSchedules", "ELAExportScheduleConfigurations", exportId, exportId, 2);
                sql.addJoin(join1);
                sql.addJoin(join2);
                sql.setCriteria(new Criteria(Column.getColumn("ScheduledReports", "REPORT_ID"), reportId, 0));

                LOGGER.log(Level.FINE, "Query used for getting compliance schedule tables : {0}", RelationalAPI.getInstance().getSelectSQL(sql));

                DataObject scheduleDO = DataAccess.get(sql);
                if(!scheduleDO.isEmpty())
                {
                    // EXPORT_TIME_TYPE uses the same codes as REPORT_CRITERIA in the other branch
                    // and feeds the same window selection below.
                    reportCriteria = (int)scheduleDO.getFirstValue("ELATableExportSchedules", "EXPORT_TIME_TYPE");
                    String additionalParams = (String)scheduleDO.getFirstValue("ELAExportScheduleConfigurations", "ADDITIONAL_PARAMS_STR");
                    try
                    {
                        JSONObject additionalParamsJSON = new JSONObject(additionalParams);
                        // Missing START_TIME or END_TIME gives 0, and an END_TIME of 0 turns off
                        // the hour filter further down.
                        startHour = additionalParamsJSON.optLong("START_TIME",0l);
                        endHour = additionalParamsJSON.optLong("END_TIME",0l);

                        //For work hours and non-work hours option
                        if(additionalParamsJSON.has("HOUR_RANGE_TYPE")) {
                            // Read as text and parsed, so both a JSON number and a numeric string
                            // are accepted. Codes 0 and 3 leave advHourRange null, and only codes
                            // 1 and 2 fill it with the department work or non-work hour list.
                            int hourType = Integer.parseInt(String.valueOf(additionalParamsJSON.get("HOUR_RANGE_TYPE")));
                            nonworkHour = (hourType == NON_WORK_HOUR)?"true":"false"; //hour range type: 0 - All hour, 1-Work hour, 2-Non work hour
                            String workHour = (hourType == WORK_HOUR)?"true":"false";
                            String customHour = (hourType == CUSTOM_HOUR)?"true":"false";

                            if("true".equals(workHour)) {
                                advHourRange = StringUtils.join(com.adventnet.la.util.DepartmentUtil.getWorkHourList(), ",");
                            } else if ("true".equals(nonworkHour)) {
                                advHourRange = StringUtils.join(com.adventnet.la.util.DepartmentUtil.getNonWorkHourList(), ",");
                            }
                        }

                        // Passed on as a string array under daysOfWeek and added to every map only
                        // when present; there is no default list.
                        if(additionalParamsJSON.has("DAYS_OF_WEEK")) {
                            JSONArray daysOfWeekJSONArray = additionalParamsJSON.getJSONArray("DAYS_OF_WEEK");
                            daysOfWeek = JSONUtil.getStringArray(daysOfWeekJSONArray);
                        }
                    }
                    catch(Exception ex)
                    {
                        LOGGER.severe("Exception while getting additionalParams from compliance schedule : " + ex.toString());
                        ex.printStackTrace();
                    }
                    // A JSON parse failure still reaches this point with the hours at 0, so the
                    // export goes on without an hour range.
                    stHr = startHour.intValue();
                    edHr = endHour.intValue();
                }
            }
            catch (Exception e) {
                LOGGER.severe("Exception while fetching Compliance schedule table data : " + e.toString());
                e.printStackTrace();
            }
        }
        else
        {
            // map the schedule name to its task name
            try {
                // Changes the shared schName field as well, and later status rows and TaskDetails
                // lookups use the task name. When no mapping exists the schedule name stays.
                DataObject scheduleDO = DataAccess.get("TaskToScheduleMap", new Criteria(new Column("TaskToScheduleMap", "SCHEDULENAME"), schName, 0));
                if (scheduleDO.isEmpty() == false) {
                    schName = (String) scheduleDO.getFirstValue("TaskToScheduleMap", "TASKNAME");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Table t = new Table("TaskDetails");
            SelectQueryImpl sql = new SelectQueryImpl(t);
            Column col = new Column("TaskDetails", "REPORTID");
            Criteria crt = new Criteria(col, reportId, 0);
            // TaskDetails is matched on both the report and the task name, so the same report run
            // by two tasks can have different windows.
            Criteria scheCrt = new Criteria(new Column("TaskDetails", "TASKNAME"), schName, 0);
            crt = crt.and(scheCrt);
            sql.setCriteria(crt);
            sql.addSelectColumn(new Column("TaskDetails", "*"));
            DataObject dao = DataAccess.get(sql);
            String type = (String) dao.getFirstValue("TaskDetails", "TYPE");
            // REPORT_CRITERIA is stored as text. A missing TaskDetails row or a non-numeric value
            // throws here, and executeTask's inner catch records a failed status.
            reportCriteria = new Long((String) dao.getFirstValue("TaskDetails", "REPORT_CRITERIA")).intValue();

            // With "true", the non-work hour list is used and the start and end hours stay 0,
            // which also turns off the numeric hour range below.
            nonworkHour = (String) dao.getFirstValue("TaskDetails", "NON_WORK_HOUR");
            
            if("true".equals(nonworkHour)) {
                advHourRange = StringUtils.join(com.adventnet.la.util.DepartmentUtil.getNonWorkHourList(), ",");
            }
            
            else {
                try {
                    // Non-numeric or missing hour values fall back to 0 and 0, which means no hour
                    // range.
                    startHour = new Long((String) dao.getFirstValue("TaskDetails", "REPORT_START_TIME"));
                    endHour = new Long((String) dao.getFirstValue("TaskDetails", "REPORT_END_TIME"));
                } catch (Exception e) {
                    startHour = new Long("0");
                    endHour = new Long("0");
                }
            }
            stHr = startHour.intValue();
            edHr = endHour.intValue();
        }
        Date timeNow = new Date(System.currentTimeMillis());
        // The current time with milliseconds dropped, not midnight; the relative windows below end
        // at this instant. At 14:20:35.500 it is 14:20:35.000.
        Date datestart = new Date(timeNow.getYear(), timeNow.getMonth(), timeNow.getDate(), timeNow.getHours(), timeNow.getMinutes(), timeNow.getSeconds());
        long dayStart = datestart.getTime();
        long startFull = 0l;
        long endFull = 0l;
        String appendTimeCriteria = "";
        String weekDay = "false";
        // Chooses the SQL dialect for the hour and weekday expressions; a DBType other than mysql
        // or mssql leaves both empty, and no hour range is then added.
        String DBType = System.getProperty("DBType", "mysql");
        String hrString = "";
        String wkString = "";
        if ("mysql".equals(DBType)) {
            hrString = " HOUR(FROM_UNIXTIME(TIMESTAMP/1000)) ";
            // The weekday expression opens one extra parenthesis. The " IN (2,3,4,5,6))"
            // suffix appended for the weekday-only criteria closes it, so change the two together.
            // In mysql, 1 is Sunday, so 2 to 6 are Monday to Friday.
            wkString = " (DAYOFWEEK(FROM_UNIXTIME(TIMESTAMP/1000)) ";
        } else if ("mssql".equals(DBType)) {
            // Converts the millisecond TIMESTAMP to seconds, adds the server's offset from UTC,
            // adds the result to the epoch base, and takes the hour, giving the hour in the
            // database server's local time.
            hrString = " DATEPART(hh,DATEADD(ss, cast(TIMESTAMP as bigint)/1000+(DATEDIFF(ss,GETUTCDATE(),GETDATE())),'19700101')) ";
            wkString = " (DATEPART(dw,DATEADD(ss, cast(TIMESTAMP as bigint)/1000+(DATEDIFF(ss,GETUTCDATE(),GETDATE())),'19700101')) ";
        }
        // restrict to the configured hour range
        if ((edHr > 0) && (reportCriteria != 2) && !hrString.isEmpty()) {
            // Both bounds are exclusive. With start 9 and end 17, hours 10 to 16 match and events
            // in hour 9 or 17 are left out. Criteria code 2 never gets this range.
            appendTimeCriteria = " AND " + hrString + " > " + stHr + " AND " + hrString + " < " + edHr;
        }
        // Each code sets a start and end in epoch milliseconds. Codes 3, 4, 7 and 8 also set
        // weekDay and replace appendTimeCriteria with the weekday filter, which drops any hour
        // range set above. Unknown codes, -1 among them, fall to the last 30 days.
        if (reportCriteria == 11) // Last Hour
        {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(timeNow);
            int temp = calendar.get(Calendar.HOUR_OF_DAY);
            // At 14:20 this gives 13:00:00 to 13:59:59. At hour 0 the lenient calendar turns hour
            // -1 into 23:00 of the previous day.
            calendar.set(Calendar.HOUR_OF_DAY, temp - 1);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            startFull = calendar.getTimeInMillis();
            calendar.clear(Calendar.MINUTE);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            endFull = calendar.getTimeInMillis();
        } else if (reportCriteria == 12)
        {
            // A sliding hour ending now; at 14:20:35 the window is 13:20:35 to 14:20:35.
            startFull = dayStart - (60 * 60 * 1000);
            endFull = dayStart;
        } else if (reportCriteria == 1) // Yesterday
        {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(timeNow);
            int temp = calendar.get(Calendar.DAY_OF_YEAR);
            // On the first day of the year the lenient calendar rolls day 0 back to the last day
            // of the previous year, so the window is that whole day, 00:00:00 to 23:59:59.
            calendar.set(Calendar.DAY_OF_YEAR, temp - 1);
            calendar.clear(Calendar.HOUR);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            startFull = calendar.getTimeInMillis();
            calendar.clear(Calendar.HOUR);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            endFull = calendar.getTimeInMillis();
        } else if (reportCriteria == 2)
        {
            // The sliding 24 hours before now, 86,400,000 ms. This is the only code that skips the
            // hour range above.
            startFull = dayStart - (24 * 60 * 60 * 1000);
            endFull = dayStart;
        } else if (reportCriteria == 3) // Last Week, weekdays only
        {
            Calendar calendar = new GregorianCalendar();
            // Moves back one week, then to that week's Sunday at 00:00:00; which Sunday that is
            // depends on the calendar's first day of week for the default locale.
            calendar.add(Calendar.WEEK_OF_YEAR, -1);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            calendar.clear(Calendar.HOUR);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            startFull = calendar.getTimeInMillis();
            // Adds 604,800,000 ms, exactly seven days, so the window ends at the following Sunday
            // 00:00:00.
            endFull = calendar.getTimeInMillis() + 604800000;
            weekDay = "true";
            appendTimeCriteria = " AND " + wkString + " IN (2,3,4,5,6))";
        } else if (reportCriteria == 4)
        {
            // 7 × 24 × 60 × 60 × 1000 is 604,800,000, which still fits in an int, so no long
            // literal is needed here.
            startFull = dayStart - (7 * 24 * 60 * 60 * 1000);
            endFull = dayStart;
            weekDay = "true";
            appendTimeCriteria = " AND " + wkString + " IN (2,3,4,5,6))";
        } else if (reportCriteria == 5)
        {
            Calendar calendar = new GregorianCalendar();
            calendar.add(Calendar.WEEK_OF_YEAR, -1);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            calendar.clear(Calendar.HOUR);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            startFull = calendar.getTimeInMillis();
            // The same previous-week span as code 3 but without the weekday filter, so any hour
            // range set above is kept.
            endFull = calendar.getTimeInMillis() + 604800000;
        } else if (reportCriteria == 6) // Last 7 Days
        {
            startFull = dayStart - (7 * 24 * 60 * 60 * 1000);
            endFull = dayStart;
        } else if (reportCriteria == 7) // Last Month, weekdays only
        {
            Calendar calendar = new GregorianCalendar();
            int temp = calendar.get(Calendar.MONTH);
            // In January, month 0 minus 1 gives -1, which the lenient calendar reads as December
            // of the previous year. The window runs from the 1st at 00:00:00.
            calendar.set(Calendar.MONTH, temp - 1);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.clear(Calendar.HOUR);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            startFull = calendar.getTimeInMillis();
            // getActualMaximum takes the length of the month now in the calendar, so the end is
            // the 28th, 29th, 30th or 31st at 23:59:59.
            calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            calendar.clear(Calendar.HOUR);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            endFull = calendar.getTimeInMillis();
            weekDay = "true";
            appendTimeCriteria = " AND " + wkString + " IN (2,3,4,5,6))";
        } else if (reportCriteria == 8)
        {
            // 30 days is 2,592,000,000 ms, which exceeds the int maximum of 2,147,483,647, hence
            // the long literal; the 7-day forms above do not need it.
            startFull = dayStart - (30L * 24 * 60 * 60 * 1000);
            endFull = dayStart;
            weekDay = "true";
            appendTimeCriteria = " AND " + wkString + " IN (2,3,4,5,6))";
        } else if (reportCriteria == 9)
        {
            Calendar calendar = new GregorianCalendar();
            int temp = calendar.get(Calendar.MONTH);
            calendar.set(Calendar.MONTH, temp - 1);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.clear(Calendar.HOUR);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            startFull = calendar.getTimeInMillis();
            calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            calendar.clear(Calendar.HOUR);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            endFull = calendar.getTimeInMillis();
        } else {
            // Codes not listed above, including -1 from a compliance report without a schedule
            // row, get the last 30 days.
            startFull = dayStart - (30L * 24 * 60 * 60 * 1000);
            endFull = dayStart;
        }
        startDate = DateFormatUtil.getCalendarDateString(new Date(startFull));
        endDate = DateFormatUtil.getCalendarDateString(new Date(endFull));
        // The formatted dates are parsed back into milliseconds for the TIMESTAMP range, so the
        // SQL bounds match the dates shown in the mail.
        String timeC = getTimeCriteria(startDate, endDate);

        // hourly time stamp criteria from the start and end date
        String hrTimeCriteria = "";
        if (startDate != null && endDate != null) {
            // Compares the HOUR column with the formatted date strings, unlike TimeCriteria, which
            // compares TIMESTAMP with millisecond numbers.
            hrTimeCriteria = " AND HOUR BETWEEN '" + startDate + "' AND '" + endDate + "' ";
            map.put("HourTimeCriteria", hrTimeCriteria);
        }

        // The weekday or hour fragment is appended after the TIMESTAMP range, so it reaches the
        // query only through TimeCriteria.
        timeC = timeC + appendTimeCriteria;
        if (timeC != null && timeC.length() > 0) {
            map.put("TimeCriteria", timeC);
        }

        map.put("startDate", startDate);
        map.put("endDate", endDate);
        // report parameters for the subreports
        HashMap subreportParams = getReportParams(map, reportId);
        subreportParams.put("reportFormat", (String) map.get("reportFormat"));

        if (startDate != null && endDate != null) {
            subreportParams.put("HourTimeCriteria", hrTimeCriteria);
        }
        if (timeC != null && timeC.length() > 0) {
            subreportParams.put("TimeCriteria", timeC);
        }
        if (subreportParams == null) {
            subreportParams = new HashMap();
        }
        // Its resourceName, criteria and reportList values also appear in the mail body and
        // subject, which read them from the callback arguments.
        Map criteriaMap = getCriteriaMap(reportId, subreportParams);

        if (criteriaMap != null) {
            map.put("resourceNames", (String) criteriaMap.get("resourceName"));
            map.put("criteriaConfigured", (String) criteriaMap.get("criteria"));
            String rptList = (String) criteriaMap.get("reportList");

            // The first "\n\t" becomes a space and the rest become ", ". A list "\n\tA\n\tB" turns
            // into " A, B".
            rptList = rptList.replaceFirst("\n\t", " ");
            rptList = rptList.replaceAll("\n\t", ", ");
            map.put("reportList", rptList);

            map.put("pdfHome_ReportName", (String) criteriaMap.get("pdfHome_ReportName"));
            map.put("pdfHome_GroupName", (String) criteriaMap.get("pdfHome_GroupName"));
            map.put("pdfHome_Devices", (String) criteriaMap.get("pdfHome_Devices"));
            map.put("pdfHome_GenTime", (String) criteriaMap.get("pdfHome_GenTime"));
            map.put("pdfHome_FromTime", (String) criteriaMap.get("pdfHome_FromTime"));
            map.put("pdfHome_ToTime", (String) criteriaMap.get("pdfHome_ToTime"));
            map.put("pdfHome_ReportList", (String) criteriaMap.get("pdfHome_ReportList"));
            map.put("pdfHome_Criteria", (String) criteriaMap.get("pdfHome_Criteria"));

            // compliance labels
            map.put("pdf_NoData", (String) criteriaMap.get("pdf_NoData"));
            map.put("pdf_To", (String) criteriaMap.get("pdf_To"));
            map.put("pdf_Of", (String) criteriaMap.get("pdf_Of"));
            map.put("pdf_Applicable", (String) criteriaMap.get("pdf_Applicable"));

            map.put("pdf_LogType", (String) criteriaMap.get("pdf_LogType"));

            map.put("pdf_Compliance", (String) criteriaMap.get("pdf_Compliance"));
            map.put("pdf_RFM", (String) criteriaMap.get("pdf_RFM"));
        }
        // row count for the table view, limited to 100
        if (map.get("isExporting")==null) {
            // "10" is treated like an unset value. The fallback is the pdf.rowcount system
            // property, capped at 100 (for example "250" becomes "100"). A value other than "10"
            // returned by getPdfRowCount is used without the cap.
            String rowcount = LaUtil.getPdfRowCount();
            if (rowcount == null || "10".equals(rowcount)) {
                rowcount = System.getProperty("pdf.rowcount", "10");
                if (Integer.parseInt(rowcount) > 100) {
                    rowcount = "100";
                }
            }
            map.put("rowCount", rowcount);
            subreportParams.put("rowCount", rowcount);
        }
        map.put("applyTimeCriteria", "true");
        subreportParams.put("applyTimeCriteria", "true");
        if (scheduleType != null) {
            map.put("timeFrame", scheduleType);
            subreportParams.put("timeFrame", scheduleType);
        }
        map.put("reportName", reportName);
        // Read outside the null check above, so this line needs getCriteriaMap to return a map.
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

        // One missing key ends the loading, and the labels after it keep their previous values.
        try {
            dear = rb.getString("reportmail.Dear");
            resultOf = rb.getString("reportmail.resultof");
            gEngine = rb.getString("reportmail.GE");
            fileAttach = rb.getString("reportmail.fileattach");
            saveLoc = rb.getString("reportmail.saveLoc");
            rDetails = rb.getString("reportmail.RD");
            rName = rb.getString("pdfHome_ReportName");
            genTime = rb.getString("reportmail.GT");
            fromTime = rb.getString("AddSchedule.FromTime");
            toTime = rb.getString("WebPage.ToTime");
            rCriteria = rb.getString("reportmail.RC");
            rIncluded = rb.getString("viewAppReport.ReportsIncluded");
            noData = rb.getString("ela.exportmail.body.empty_report");
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Exception while setting the ResourceBundle ", exp);
        }

        if (rb != null)
        {
            map.put("resourceBundle", rb);
        }
        // delete the pdf, zip and csv files left in the reports folder
        deleteExistingReport(reportId);

        // change management resource criteria
        Long changeRbbgId = rptUtil.checkRbbgidForReportConfig(reportId);
        // A changeRbbgId of 0 means no change-management resource group, so the always-true "1=1"
        // is used and no rows are filtered; otherwise the criteria come from ReportUtil.
        if (changeRbbgId.equals(new Long(0))) {
            map.put("rCrit", "1=1");
        } else {
            String rCrit = rptUtil.getresCritForChangeMgmt(reportId);
            map.put("rCrit", rCrit);
        }

        HashMap returnMap = new HashMap();
        // exportReportAndSendNotification uses this flag to choose the predefined exporter and to
        // rebuild the report list from the files written.
        if (("true").equals((String)subreportParams.get("predef_new_report"))){
            returnMap.put("predef_new_report", "true");
        }
        LOGGER.fine("daysOfWeek is 1:"+daysOfWeek);
        if(daysOfWeek != null) {
            map.put("daysOfWeek", daysOfWeek);
            subreportParams.put("daysOfWeek", daysOfWeek);
            returnMap.put("daysOfWeek",daysOfWeek);
        }        
        // Put even when null, so the exporter always sees the key.
        map.put("advancedHourRange", advHourRange);
        subreportParams.put("advancedHourRange", advHourRange);
        returnMap.put("advancedHourRange", advHourRange);
        
        // Only these top-level keys are read later: the exporter's parameters come from "map" and
        // "subreportParams", and getCallBackargList copies the names, dates and criteria map for
        // the callback.
        returnMap.put("subreportParams", subreportParams);
        returnMap.put("map", map);
        returnMap.put("reportName", reportName);
        returnMap.put("reportType", reportType);
        returnMap.put("reportFormat", reportFormat);
        returnMap.put("saveReport", saveReport);
        returnMap.put("rFormat", new Boolean(rFormat));
        returnMap.put("criteriaMap", criteriaMap);
        returnMap.put("startDate", startDate);
        returnMap.put("endDate", endDate);
        returnMap.put("ReportFileNameTemp", fileName);
        LOGGER.fine("Map returned : " + returnMap);
        return returnMap;
    }

    /**
     * Prepares the export directory and callback arguments and calls ReportExporter. The exporter
     * writes into ReportHistory/schedule_<id> under the name from ReportFileNameTemp, and calls
     * reportExportCallback on the new instance with the Properties built here.
     */
    private void exportReportAndSendNotification(Long reportId, HashMap rMap, String scheduleType) throws Exception {
        HashMap reportMap = (HashMap) rMap.get("map");
        if (reportMap == null) {
            reportMap = new HashMap();
        }

        // For non-compliance reports this empties the schedule directory, so only the previous
        // run's files are lost, and they are gone before the new export starts.
        String defaultdir = getReportDefaultDirectory(reportId, (String) rMap.get("reportType"));
        String ReportFileNameTemp = (String) rMap.get("ReportFileNameTemp");
        Properties callBackargs = getCallBackargList(reportId, rMap, scheduleType);

        // The exporter's output directory and base name without extension; the extension comes
        // from the report format.
        reportMap.put("JSREDEFINEDPATH", defaultdir);
        reportMap.put("JSREDEFINEDFILENAME", rMap.get("ReportFileNameTemp"));
        // The exporter calls back into this new ReportTask, not into the instance that scheduled
        // the export. It gets this task's name (schName); its other fields (mailID, startTime,
        // tstamp and the mail labels) start from their declared values. Its startTime is the
        // moment this line runs.
        ReportTask callBack = new ReportTask();
        callBack.schName = schName;
        reportMap.put("JSREPORTCALLBACK", callBack);
        reportMap.put("JSREPORTCALLBACKARGS", callBackargs);
        reportMap.put("JSREPORTMAXTIMELIMIT", rMap.get("JSREPORTMAXTIMELIMIT"));
        // The key "SCH_" plus the report id marks this export as a scheduled one for that report.
        reportMap.put("JSREDEFINEDREPORTFORMATSH","SCH_"+reportId);
        // Null values are skipped, so a missing user id, schedule id or format leaves the key from
        // generateAndSendReport untouched.
        if (rMap.containsKey("JSREPORTUSERID")) {
        	if (rMap.get("JSREPORTUSERID") != null)
        		reportMap.put("JSREPORTUSERID",rMap.get("JSREPORTUSERID"));
        }
        if (rMap.containsKey("JSREPORTSCHEDULEID")) {
        	if (rMap.get("JSREPORTSCHEDULEID") != null)
        		reportMap.put("JSREPORTSCHEDULEID",rMap.get("JSREPORTSCHEDULEID"));
        }
        if (rMap.containsKey("JSREDEFINEDREPORTFORMAT")) {
        	if (rMap.get("JSREDEFINEDREPORTFORMAT") != null)
        		reportMap.put("JSREDEFINEDREPORTFORMAT", rMap.get("JSREDEFINEDREPORTFORMAT"));
        }

        // The predefined export lists every non-zip file in the report folder into reportList. The
        // same criteria map object is also held in the callback arguments, so any later read of
        // those arguments sees the new list.
        if (("true").equals((String)rMap.get("predef_new_report"))){
            ReportExporter.getInstance().preDefinedexportToFile(reportId,(HashMap) rMap.get("subreportParams"),reportMap);
            String allReports = generatedReportsList(rMap,reportId);
            HashMap map = (HashMap) rMap.get("criteriaMap");
            map.put("reportList", allReports);
            rMap.put("criteriaMap", map);
        }
        else {
            // All other reports are exported through exportReportToFile with the final argument
            // false.
            ReportExporter.getInstance().exportReportToFile(reportId, (HashMap) rMap.get("subreportParams"), reportMap,false);
        }
    }


    /**
     * Returns server.home/ReportHistory/schedule_<id>/ with a trailing separator. For
     * non-compliance reports it first deletes the files directly inside that folder, or creates
     * the folder when it is missing. Compliance folders are kept, so their earlier exports stay
     * downloadable through the history rows.
     */
    private String getReportDefaultDirectory(Long reportId, String reportType) {
        String defaultdir = System.getProperty("server.home") + File.separator + "ReportHistory" + File.separator;
        defaultdir = defaultdir+"schedule_" + reportId + File.separator;
        if(!"SYSLOG-CN".equals(reportType)) {
        try {
            File file = new File(defaultdir);

            if (file.exists())
            {
                if (file.isDirectory())
                {
                    File[] files = file.listFiles();
                    // Only the entries directly in the folder are deleted; a non-empty subfolder
                    // is left because File.delete fails on it.
                    for (File curntFile: files)
                    {
                        curntFile.delete();
                    }
                }
            }
            else
            {
                file.mkdirs();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        }

        return defaultdir;
    }

    /**
     * Collects what reportExportCallback needs into Properties. Properties is a Hashtable and
     * rejects null values, so each copied key is checked for null first.
     */
    private Properties getCallBackargList(Long reportId, HashMap rMap, String scheduleType) {
        Properties prop = new Properties();
        // The EC_ReportSave system property, default "mail", later chooses between save,
        // mail-and-save and mail-only.
        prop.put("EC_ReportSave", System.getProperty("EC_ReportSave", "mail"));
        String[] list = new String[] { "saveReport", "rFormat", "criteriaMap", "startDate", "endDate", "reportName" };
        for (String key: list) {
            if (rMap.containsKey(key)) {
                if (rMap.get(key) != null)
                prop.put(key, rMap.get(key));
            }
        }
        if (scheduleType != null) {
            prop.put("scheduleType", scheduleType);
        }
        if (reportId != null) {
            prop.put("reportId", reportId);
        }
        // Starts the count of finished subreports that reportExportCallback compares with
        // JSREPORTTSUBREPORTS.
        prop.put("JSREPORTTCOMPREPORTS", 0);
        return prop;
    }

    /**
     * Called by the exporter after a file is written. Calls that come before the last subreport
     * only raise the counter. The last call then saves and/or mails the file, stores the latest
     * report name, adds a compliance history row and, unless sendMail has flagged a failure,
     * records a success status. Any exception is printed and swallowed.
     */
    @Override
    public Object reportExportCallback(Properties args) {
        // wait until all subreports are exported
        if(args.containsKey("JSREPORTTCOMPREPORTS") && args.containsKey("JSREPORTTSUBREPORTS"))
        {
        	Integer completed = Integer.parseInt(args.get("JSREPORTTCOMPREPORTS").toString());
        	Integer Total = Integer.parseInt(args.get("JSREPORTTSUBREPORTS").toString());
        	// With a total of 3 and a count starting at 0, calls seeing 0 or 1 store 1 and 2 and
        	// return; a call seeing 2 goes on to deliver.
        	if(completed<(Total-1))
        	{
        		args.put("JSREPORTTCOMPREPORTS", (completed=completed+1));
        		return null;
        		
        	}
        }
        // A non-null configured save path means the file is also saved, even when EC_ReportSave is
        // "mail".
        String fwa_SavePath = LaUtil.getReportSavePath();
        ResourceBundle rb = ProductBundle.getInstance().getBundle();
        try {
            String reportSave = args.get("EC_ReportSave").toString();
            DataObject dobj = getDO((Long) args.get("reportId"), (String) args.get("scheduleType"));
            String Url = (String) args.get("JSEXPORTFILE");
            String reportType = (String)dobj.getFirstValue("ReportConfig", "REPORTTYPE");
            // An empty password means no encryption in createZip.
            String exportPassword = Utils.getExportPasswordForUser((Long)dobj.getFirstValue("AaaUser", "USER_ID"));
            boolean isComplianceReport = "SYSLOG-CN".equalsIgnoreCase(reportType);
            boolean isPredefinedReport = "SYSLOG-PRE".equalsIgnoreCase(reportType);
            boolean isEmptyReport = false;
            // "0" marks an empty export; sendMail then attaches nothing and uses the no-data text.
            String totalEntries = args.getProperty("totalEntries");
            if(totalEntries != null && totalEntries.equals("0")) {
            		isEmptyReport = true;
            }

            // In save-only mode predefined reports are zipped in place first, and nothing is
            // mailed.
            if (reportSave.equals("save")) {
                if(isPredefinedReport) {
                    String profileName = (String) dobj.getFirstValue("ReportConfig", "PROFILENAME");
                    String userName = (String) dobj.getFirstValue("AaaUser", "FIRST_NAME");
                    String saveReport = (String)args.get("saveReport");
                    createZip(Url, saveReport, profileName, userName, isComplianceReport, exportPassword);

                }
                saveCustomReport((String) args.get("reportName"), Url, fwa_SavePath, isPredefinedReport);

            } else if (reportSave.equals("mailsave") || (fwa_SavePath != null)) {
                // The file is saved only when the exporter reported a path; the mail is sent
                // either way, and its body then reports a generation problem.
                if (Url != null) {
                    saveCustomReport((String) args.get("reportName"), Url, fwa_SavePath, isPredefinedReport);
                }
                sendMail(dobj, Url, (String) args.get("saveReport"), ((Boolean) args.get("rFormat")).booleanValue(),
                        (Map) args.get("criteriaMap"), (String) args.get("startDate"), (String) args.get("endDate"), exportPassword, isEmptyReport);
            } else {
				// The default mail-only case still passes the null-or-path URL through unchanged.
				sendMail(dobj, Url, (String) args.get("saveReport"), (Boolean) args.get("rFormat"),(Map) args.get("criteriaMap"), (String) args.get("startDate"), (String) args.get("endDate"), exportPassword, isEmptyReport);


            }

            // here we update the latest report generated by the scheduler
            updateLatestGenReport((Long) args.get("reportId"), (String) args.get("saveReport"));
            // record the export in ELATableExportScheduleHistory for compliance reports

            if("SYSLOG-CN".equals(reportType)) {
                // Finds the compliance export schedule for the report to tie the history row to
                // its EXPORT_ID.
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ScheduledReports"));
                sql.addSelectColumn(Column.getColumn("ScheduledReports","*"));
                Criteria complianceScheduledCriteria = new Criteria(Column.getColumn("ScheduledReports", "REPORT_ID"), (Long)args.get("reportId"), 0);
                sql.setCriteria(complianceScheduledCriteria);
                LOGGER.fine("query is : "+RelationalAPI.getInstance().getSelectSQL(sql));
                DataObject complianceScheduleDO = DataAccess.get(sql);
                if(!complianceScheduleDO.isEmpty()) {
                    // getFirstValue takes the first row without a sort, so with several schedules
                    // for one report any one of them can be picked.
                    long exportId = (long)complianceScheduleDO.getFirstValue("ScheduledReports","EXPORT_ID");
                    LOGGER.fine("ExportId obtained is : "+exportId);
                    DataObject dataObject = PersistenceDBUtil.getPersistence().constructDataObject();
                    Row row = new Row("ELATableExportScheduleHistory");
                    row.set("EXPORT_ID",exportId);
                    // startTime here belongs to the callback instance, so the start time is the
                    // hand-off to the exporter, not the start of the task.
                    row.set("EXPORT_START_TIME", startTime);
                    row.set("EXPORT_END_TIME", System.currentTimeMillis());

                    // Each of the characters [ ] \ ~ # % & * { } / : < > ? | " and - becomes an
                    // underscore, so "a:b-c.csv" becomes "a_b_c.csv".
                    String filenameWithoutUnsupportedCharacters = ((String) args.get("saveReport")).replaceAll("[\\[\\]\\\\~#%&*{}/:<>?|\"-]","_");
                    String filename = System.getProperty("server.home") + File.separator + "ReportHistory" + File.separator + "schedule_" + (Long)args.get("reportId") + File.separator + filenameWithoutUnsupportedCharacters;

					// With an export password, createZip replaces the csv with an encrypted zip of
					// the same base name; once the csv is gone, the history has to point at the .zip.
					if (filename.endsWith(".csv") && StringUtils.isNotEmpty(exportPassword) && !new File(filename).exists()) {
						filename = filename.substring(0, filename.lastIndexOf(".csv")) + ".zip";
					}

                    row.set("DOWNLOAD_PATH", filename);
                    dataObject.addRow(row);
                    PersistenceDBUtil.getPersistence().add(dataObject);
                }
            }
            // mailID is only set when sendMail ran on this instance; otherwise the status text
            // names "-".
            if ((mailID == null) || ("").equals(mailID)) {
                mailID = "-";
            }
            // sendMail has already written the failed status, which a success write would
            // overwrite.
            if (!mailFailed) {
                updateStatus(true, (Long) args.get("reportId"), rb.getString("Device.Details.Msg") + " " + mailID, startTime);
            }

        } catch (Exception exp) {
            exp.printStackTrace();

        }
        return null;
    }
    
    /**
     * Lists the non-zip files in <location>/<reportId>, comma separated; location defaults to
     * server.home/server/reports/. Folders are skipped, and a missing folder gives an empty
     * string.
     */
    private String generatedReportsList(HashMap rMap,Long reportId) {
        String reportLocation = (String) rMap.get("location");
        StringBuffer allReports = new StringBuffer();
        if (reportLocation == null) {
            reportLocation = System.getProperty("server.home");
            reportLocation += File.separator + "server" + File.separator + "reports" + File.separator;
        }

        File reportFolder = new File(reportLocation + File.separator + reportId);

        if (reportFolder.exists()) {
            File[] listOfFiles = reportFolder.listFiles();
            int counter = 0;
            for (int j = 0; j < listOfFiles.length; j++) {
                counter++;
                if (listOfFiles[j].isFile() && (!listOfFiles[j].getName().endsWith(".zip"))) {
                    if (allReports.length() > 0) {
                        allReports.append(", ");
                    }
                    allReports.append(listOfFiles[j].getName());
                }
            }
        }
        return allReports.toString();
    }

    /**
     * Copies the exported file, or for predefined reports its whole folder, into <save
     * path>/<reportName>, creating that folder. The save path is fwa_ReportSavePath when set,
     * otherwise EC_reportSavePath, where the literal "reports" or an unset value means
     * server.home/reports. Only IOException is caught.
     */
    protected void saveCustomReport(String reportName, String url, String fwa_ReportSavePath, boolean isPredefinedReport) {
        try {
            if(isPredefinedReport) {
                // predefined reports are copied as a whole directory
                url = url.substring(0, url.lastIndexOf(File.separator));
            }
            String defaultLocation = System.getProperty("server.home") + File.separator + "reports";
            // "reports" alone is read as a request for the default folder under server.home.
            String path = System.getProperty("EC_reportSavePath", defaultLocation);
            if ("reports".equals(path)) {
                path = defaultLocation;

            }
            // a configured save path overrides the default one
            if (fwa_ReportSavePath != null) {
                path = fwa_ReportSavePath;
            }

            String reportLocation = null;
            reportLocation = path + File.separator + reportName;
            LOGGER.log(Level.INFO, "source path is  !!!! {0}", url);
            LOGGER.log(Level.INFO, "destination path is  !!!! {0}", reportLocation);
            File src = new File(url);
            File dst = null;
            File reportLocationDirectory=new File(reportLocation);
            if(!reportLocationDirectory.exists()) {
                reportLocationDirectory.mkdirs();
            }
            if(isPredefinedReport) {
                dst = reportLocationDirectory;
            }
            else {
                // The suffix keeps its leading separator, and the copy keeps the exported file's
                // own name inside the report folder.
                dst = new File(reportLocation, url.substring(url.lastIndexOf(File.separator)));
            }
            copyDirectory(src, dst, isPredefinedReport);
        } catch (IOException ioe) {
            System.out.println(ioe.getMessage());
        }
    }

    /**
     * With copyEntireDirectory set and a folder as source, it recurses into every entry and
     * creates the destination folders. Otherwise it copies one file in 1024-byte blocks and
     * replaces any existing destination. A missing source is logged and skipped, not thrown.
     */
    public void copyDirectory(File srcPath, File dstPath, boolean copyEntireDirectory) throws IOException {
        if (srcPath.isDirectory() && copyEntireDirectory) {
            if (!dstPath.exists()) {
                dstPath.mkdirs();
            }

            // Folders are copied in whole here, so a predefined report's subfolders reach the
            // destination too.
            String files[] = srcPath.list();
            for (int i = 0; i < files.length; i++) {
                copyDirectory(new File(srcPath, files[i]), new File(dstPath, files[i]), copyEntireDirectory);
            }
        } else {

            if (!srcPath.exists()) {
                LOGGER.log(Level.INFO, "File or directory does not exist.");
                return;
            } else {
                try (InputStream in = new FileInputStream(srcPath);
                     OutputStream out = new FileOutputStream(dstPath)) {

                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at end of file; a return of 0 cannot happen with this
                    // non-empty buffer, so the loop ends only at end of file.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
            }
        }
        LOGGER.log(Level.INFO, "Directory copied.");
    }

    // here we delete the pdf, zip and csv files if they exist
    private void deleteExistingReport(Long reportid) {

        // Only pdf, zip and csv files directly in server.home/server/reports/<id> are deleted;
        // other files and folders stay, and a missing folder is ignored.
        String reportLocation = System.getProperty("server.home");
        reportLocation += File.separator + "server" + File.separator + "reports" + File.separator + reportid;
        File reportDir = new File(reportLocation);
        if (reportDir.exists()) {
            String[] fileContents = reportDir.list();

            for (int fi = 0; fi < fileContents.length; fi++) {
                String fileName = fileContents[fi];
                if (fileName.endsWith(".pdf") || fileName.endsWith(".zip") || fileName.endsWith(".csv")) {
                    new File(reportDir + File.separator + fileName).delete();
                }
            }
        }

    }

    // here we put the latest report generated in reports table
    private void updateLatestGenReport(Long reportId, String latestReportName) {
        try {
            // Removing the .pdf or .csv from the report
            // file name
            int fileLength = latestReportName.length();
            // Drops the last four characters, so "Rep_x.pdf" is stored as "Rep_x". The name must
            // carry a three-letter extension with its dot.
            String fileName = latestReportName.substring(0, fileLength - 4);
            DataObject doo = DataAccess.get("ReportConfig", new Criteria(new Column("ReportConfig", "REPORTID"), reportId, 0));
            Row row = doo.getFirstRow("ReportConfig");
            row.set("LAST_GENERATED_REPORT", fileName);
            doo.updateRow(row);
            PersistenceDBUtil.getPersistence().update(doo);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Delegates to LaUtil; the returned map supplies resourceName, criteria, reportList and the
     * pdf labels read by generateAndSendReport and sendMail.
     */
    protected HashMap getCriteriaMap(Long reportId, Map subReportParams) {
        return LaUtil.getInstance().getCriteriaMap(reportId, subReportParams);
    }

    /**
     * Loads the ReportConfig row and its AaaUser row for the report, then merges every
     * MailServerSettings row into the same DataObject. On failure it records a failed status
     * naming the report and rethrows, so callers still see the error.
     */
    protected DataObject getDO(Long reportId, String scheduleType) throws Exception {
        ResourceBundle rb = ProductBundle.getInstance().getBundle();
        DataObject doo = null;
        try {
            // Sets the shared handle itself because the callback instance may run before
            // getReportIdAndScheduleType.
            if (persistence == null) {
                persistence = PersistenceDBUtil.getPersistence();
            }
            ArrayList criteria = new ArrayList();
            Row row1 = new Row("ReportConfig");
            row1.set("REPORTID", reportId);
            criteria.add(row1);
            ArrayList tableNames = new ArrayList();
            tableNames.add("ReportConfig");
            tableNames.add("AaaUser");
            boolean[] boolArray = { false, false };
            SelectQuery sq = QueryConstructor.get(tableNames, boolArray, QueryConstructor.formCriteria(criteria));
            doo = persistence.get(sq);
            Table table = new Table("MailServerSettings");
            sq = new SelectQueryImpl(table);
            Column col = new Column("MailServerSettings", "*");
            sq.addSelectColumn(col);
            DataObject mailObject = persistence.get(sq);
            doo.merge(mailObject);
            return doo;
        } catch (Exception exp) {
            // This status write also needs persistence, which the check above has set.
            updateStatus(false, reportId, rb.getString("Exception.Mail.Server") + " " + reportId, startTime);
            throw exp;
        }
    }

    /**
     * Sends the report mail from the ReportConfig settings. The subject gets its placeholders
     * replaced, the body reports success, no data or a problem, and the attachment rules pick the
     * file, a zip or nothing. When sending fails it records a failed status, sets mailFailed and
     * sends a second mail without the attachment. Without mail server settings it returns at once.
     */
    protected void sendMail(DataObject dobj, String url, String saveReport, boolean rFormat, Map criteriaMap, String startDate, String endDate, String exportPassword, Boolean isEmptyReport) throws Exception {

        ResourceBundle rb = ProductBundle.getInstance().getBundle();
        String defaultLocation = System.getProperty("server.home") + File.separator + "reports";
        String path = System.getProperty("EC_reportSavePath", defaultLocation);
        if ("reports".equals(path)) {
            path = defaultLocation;
        }
        String reportFormat = (String) dobj.getFirstValue("ReportConfig", "REPORTFORMAT");
        String reportType = (String)dobj.getFirstValue("ReportConfig", "REPORTTYPE");
        // Stored in the field so that reportExportCallback can name the recipients in its status
        // text.
        mailID = (String) dobj.getFirstValue("ReportConfig", "MAILID");
        String subject = (String) dobj.getFirstValue("ReportConfig", "SUBJECT");
        String mailComment = (String) dobj.getFirstValue("ReportConfig", "NOTE");
        String profileName = (String) dobj.getFirstValue("ReportConfig", "PROFILENAME");
        String userName = (String) dobj.getFirstValue("AaaUser", "FIRST_NAME");
        Long reportId = (Long) dobj.getFirstValue("ReportConfig", "REPORTID");
        HashMap rmap = new HashMap();
        rptCategory = "\n " + rb.getString("Mail.Report.Device.Details") + ": \t";
        rmap.put("report", rptCategory);
        boolean isComplianceReport = "SYSLOG-CN".equalsIgnoreCase(reportType);

        String isMailAttachment = "true";
        // Attachments can be turned off only in "mailsave" mode, through EC_Attachment; any value
        // other than "true" then keeps the file out of the mail.
        String reportSave = System.getProperty("EC_ReportSave", "mail");
        if (reportSave.equals("mailsave")) {
            
            String isAttachment = System.getProperty("EC_Attachment", "true");
            if (isAttachment != null && !"true".equals(isAttachment)) {
                isMailAttachment = "false";
            } else {
                isMailAttachment = "true";
            }
        }
        
        Mailer mailer = new Mailer();
        // A null result, when no settings table, server or port is found, ends the method before
        // any mail is built.
        HashMap<String, String> mailSettings = getMailServerDetails();
        if(mailSettings == null){
            LOGGER.log(Level.INFO, "Mailserver is not configured");
            return;
        }
        smtpMailHost = mailSettings.get("SmtpServer");
        smtpMailPort = mailSettings.get("SmtpServerPort");
        smtpUserName = mailSettings.get("uName");
        smtpPassword = mailSettings.get("pWord");
        smtpTls = mailSettings.get("tls");
        frmAddress = mailSettings.get("fromId");

        // Empty credentials are not passed on, so the mailer is left without login details for an
        // empty user or password.
        if ((smtpUserName != null) && !("").equals(smtpUserName)) {
            mailer.setUserName(smtpUserName);
        }
        if ((smtpPassword != null) && !("").equals(smtpPassword)) {
            mailer.setPassword(smtpPassword);
        }
        if (smtpMailPort != null) {
            mailer.setSmtpPort(smtpMailPort);
        }
        if (smtpTls != null) {
            mailer.setTLS(smtpTls);
        }
        mailer.setMailHost(smtpMailHost);
        mailer.setFromAddress(frmAddress);
        mailer.setToAddress(mailID);
        // The connection settings and addresses must be set before initialize; subject, body and
        // attachments follow it.
        mailer.initialize();
        if ((subject != null) && !("").equals(subject)) {
            if (subject.indexOf("$RNAME") != -1) {
                // replaceAll reads the replacement as a pattern replacement, so a profile name
                // with "$" or "\" can fail here; $DEVICES uses the literal replace instead.
                subject = subject.replaceAll("\\$RNAME", profileName);
            }
            if (subject.indexOf("$DEVICES") != -1) {
                String dev = (String) criteriaMap.get("resourceName");
                subject = subject.replace("$DEVICES", dev != null ? dev : "");
            }
            if (subject.indexOf("$TIME") != -1) {
                subject = subject.replaceAll("\\$TIME", tstamp);
            }
            if (subject.indexOf("$CRITERIA") != -1) {
                String crt = (String) criteriaMap.get("criteria");
                subject = subject.replaceAll("\\$CRITERIA", crt);
            }
            mailer.setMailSubject(subject);
        } else {
            // Without a configured subject, the mail uses the default prefix, " - ", and the
            // profile name.
            mailer.setMailSubject(mailSubject + " - " + profileName);
        }

        StringBuffer messageA = new StringBuffer();
        StringBuffer messageB = new StringBuffer();
        StringBuffer messageC = new StringBuffer();
        StringBuffer messageD = new StringBuffer();
        StringBuffer comMessage = new StringBuffer();

        // messageA holds the greeting, reused in the failure mail. messageB adds the outcome
        // sentence, messageC the report details, and messageD joins B and C into the body.
        messageA.append(dear + " ");
        messageA.append(userName);
        messageA.append(", \n\n  " + resultOf + " ");
        messageA.append(mailSubject);
        messageA.append(" " + gEngine);
        messageB.append(messageA.toString());
        // comMessage names the attachment: the saved file name when rFormat is set, otherwise the
        // profile name with ".zip", followed by a closing bracket.
        if (rFormat) {
            comMessage.append(saveReport);
        } else {
            comMessage.append(profileName);
            comMessage.append(".zip");
        }
        comMessage.append("]");

        // With no exported file the body reports a generation problem instead of an attachment or
        // a save location.
        if (url == null) {
            messageB.append(" \n" + rb.getString("Gen.Report.Problem1") + ".[");
            messageB.append(comMessage.toString());
            messageB.append(" \n\n" + rb.getString("Gen.Report.Problem2") + ":");
        } else {
            if ("true".equals(isMailAttachment) && !isEmptyReport) {
                messageB.append("\n [");
                messageB.append(comMessage.toString());
                messageB.append(" " + fileAttach);
            } else if (isEmptyReport) {
                messageB.append(" " + noData);
            } else {
                messageB.append(" " + saveLoc);
                messageB.append(" : " + path);
            }

            messageB.append(" \n\n" + rDetails);
        }
        // The from and to dates are converted from the "yyyy-MM-dd HH:mm:ss" pattern to the
        // display format before they are added.
        Object criteria = criteriaMap.get("criteria");
        messageC.append("\n\n " + rName + ": \t");
        messageC.append(profileName);
        messageC.append(rmap.remove("report"));
        messageC.append(criteriaMap.get("resourceName"));
        messageC.append("\n " + genTime + ": \t");
        messageC.append(tstamp);
        messageC.append("\n " + fromTime + ": \t");
        startDate = DateFormatUtil.convertToFormat(startDate, "yyyy-MM-dd HH:mm:ss", DateFormatUtil.getDisplayDateformat());
        messageC.append(startDate);
        messageC.append("\n " + toTime + ": \t");
        endDate = DateFormatUtil.convertToFormat(endDate, "yyyy-MM-dd HH:mm:ss", DateFormatUtil.getDisplayDateformat());
        messageC.append(endDate);

        if (criteria != null) {
            messageC.append("\n\n " + rCriteria + " :- \n");
            messageC.append(criteriaMap.get("criteria"));
        }
        messageC.append("\n \n " + rIncluded + " :-\n");
        messageC.append(criteriaMap.get("reportList"));
        if ((mailComment != null) && !("").equals(mailComment)) {
            messageC.append("\n \n " + rb.getString("ResolveDNS.Note") + " :\t");
            messageC.append(mailComment);
        }
        // The success body keeps the details block the failure mail also uses.
        messageD.append(messageB.toString());
        messageD.append(messageC.toString());
        mailer.setAutoReplyText(messageD.toString());
        if (url != null) {
            // pdfReport is checked first and EC_pdfReport only when pdfReport is "false".
            String isPdfStr = System.getProperty("pdfReport", "false");
            isPdfStr = "false".equals(isPdfStr) ? System.getProperty("EC_pdfReport", "false") : isPdfStr;
            if (rFormat) {
                if ("true".equals(isPdfStr)) {
                    if ("true".equals(isMailAttachment)) {
                        LOGGER.log(Level.FINER, "EXPORT AS PDF-REPORT");
                        // For predefined reports a zip is always built first. The single file is
                        // attached when its folder has at most two files and it is either
                        // unprotected or not a csv; otherwise the zip is attached, since an
                        // encrypted csv has been deleted by createZip.
                        if("SYSLOG-PRE".equals(reportType))
                        {
                            String zipUrl = createZip(url, saveReport, profileName, userName, isComplianceReport, exportPassword);
                            int index = url.lastIndexOf(File.separator);
                            String filePath = url.substring(0,index);
                            File directory = new File(filePath);
                            if(directory.isDirectory())
                            {
                                File[] arr = directory.listFiles();
                                if(!isEmptyReport) {
                                    if(arr.length<=2 && (!StringUtils.isNotEmpty(exportPassword) || url.indexOf(".csv") < 0)) {
                                        mailer.addFilesToAttach(url);
                                    }
                                    else {
                                        LOGGER.log(Level.FINER, "Creating zip for predefined reports though attach report is configured as pdf");
                                        mailer.addFilesToAttach(zipUrl);
                                    }
                                }
                            }
                        }
                        else if (StringUtils.isNotEmpty(exportPassword) && reportFormat.equalsIgnoreCase("csv")) {
                            // A password-protected csv is always sent as the encrypted zip, which
                            // replaces the plain file.
                            String zipUrl = createZip(url, saveReport, profileName, userName, isComplianceReport, exportPassword);
                            if(!isEmptyReport) {
                            	mailer.addFilesToAttach(zipUrl);
                            }
                        }
                        else if(!isEmptyReport){
                            mailer.addFilesToAttach(url);
                        }
                    }
                    else {
                        LOGGER.log(Level.FINER, "PDF-REPORT, without attachment");
                    }
                    
                }
                else {
                    // When pdfReport is off, the report goes out as a zip built with isZipReport
                    // set, so compliance pdfs are zipped too.
                    if ("true".equals(isMailAttachment) && !isEmptyReport) {
                        LOGGER.log(Level.FINER, "EXPORT AS ZIP-REPORT");
                        mailer.addFilesToAttach(createZip(url, saveReport, profileName, userName, isComplianceReport, exportPassword, true));
                    }
                    else {
                        LOGGER.log(Level.FINER, "ZIP-REPORT, without attachment");
                    }
                }

            } else {
                // rFormat is set for every format in generateAndSendReport, so this branch serves
                // callers that pass false.
                if ("true".equals(isMailAttachment) && !isEmptyReport) { 

                    mailer.addFilesToAttach(createZip(url, saveReport, profileName, userName, isComplianceReport, exportPassword));
                }
                else {
                    LOGGER.log(Level.FINER, "No attachment");
                }
                
            }

        }

        // Without a recipient nothing is sent and no failure is recorded.
        if ((mailID != null) && !("").equals(mailID)) {
            try {
                mailer.constructMessage();
                boolean result = mailer.sendIt();
                if (!result) {
                    // sending failed: record it and notify the recipient without the attachment
                    String msg = rb.getString("Report.Scheduler.Msg") + " "
                            + profileName
                            + " " + rb.getString("Report.Scheduler.Mail") + " "
                            + mailID;
                    LOGGER.log(Level.FINER, msg);
                    // Records the failure first and sets mailFailed, so reportExportCallback does
                    // not replace it with a success status.
                    updateStatus(false, reportId, msg, startTime);
                    mailFailed = true;

                    Mailer mailer2 = new Mailer();
                    if (smtpUserName != null && !"".equals(smtpUserName))
                        mailer2.setUserName(smtpUserName);
                    if (smtpPassword != null && !"".equals(smtpPassword))
                        mailer2.setPassword(smtpPassword);
                    if (smtpMailPort != null)
                        mailer2.setSmtpPort(smtpMailPort);
                    if (smtpTls != null)
                        mailer2.setTLS(smtpTls);
                    mailer2.setMailHost(smtpMailHost);
                    mailer2.setFromAddress(frmAddress);
                    mailer2.setToAddress(mailID);
                    mailer2.initialize();
                    mailer2.setMailSubject(mailSubject + " - " + profileName);
                    StringBuffer failMessage = new StringBuffer();
                    // The failure notice reuses the greeting, file name and details, and has no
                    // attachment; its own send result is not checked.
                    failMessage.append(messageA.toString());
                    failMessage.append(" \n" + rb.getString("Send.Report.Problem") + ".[");
                    failMessage.append(comMessage.toString());
                    failMessage.append(" " + rb.getString("File.Size.Problem"));
                    failMessage.append(" \n\n" + rb.getString("Gen.Report.Problem2") + ":");
                    failMessage.append(messageC.toString());
                    mailer2.setAutoReplyText(failMessage.toString());
                    mailer2.constructMessage();
                    mailer2.sendIt();
                }

            } catch (Exception e) {
                e.printStackTrace();
                // An exception from building or sending is recorded the same way as a false
                // result, but no notice mail is tried.
                updateStatus(false, reportId, rb.getString("Report.Scheduler.Msg") + " " + profileName + " " + rb.getString("Report.Scheduler.Mail") + " " + mailID, startTime);
                mailFailed = true;
            }
        }
    }

    /**
     * Reads the mail server from ADSMailSettings and the security name from ADSConnectionSecurity.
     * Returns null when the table is missing, when server or port is null, or on any exception.
     * Credentials are included only when both user and password are set; fromId and authenticate
     * only when their values are present.
     */
    public static HashMap<String, String> getMailServerDetails(){
        HashMap<String, String> settings = null; 
        try {
            Row mailSettings = null;
            ArrayList<String> tableList = new ArrayList<String>();
            tableList.add("ADSMailSettings");
            tableList.add("ADSConnectionSecurity");
            // A null criteria loads every row of both tables; getRow takes one ADSMailSettings
            // row.
            DataObject doo = DataAccess.get(tableList, (Criteria)null);
            if(doo.containsTable("ADSMailSettings")){
            	mailSettings = doo.getRow("ADSMailSettings");
                settings = new HashMap<String, String>();
                String userName = (String)mailSettings.get("USER_NAME");
                String server = (String)mailSettings.get("SERVER_NAME");
                String port = (String)mailSettings.get("PORT");
                String password = (String)mailSettings.get("PASSWORD");
                // Without both host and port the whole result is null and sendMail skips the mail.
                if(server == null || port == null){
                    return null;
                }
                settings.put("SmtpServerPort", port);
                settings.put("SmtpServer", server);
                // The user and password are added together or not at all.
                if(userName != null && password != null){
                    settings.put("uName", userName);
                    settings.put("pWord", password);
                }

                // The connection security name is passed to the mailer as its TLS setting and may
                // be null.
                String tls = (String)doo.getFirstValue("ADSConnectionSecurity", "NAME");
                settings.put("tls", tls);
                if(userName != null && !"".equals(userName.trim())){
                    settings.put("authenticate", "Yes");
                }
                if(mailSettings.get("FROM_MAIL_ID") != null){
                    settings.put("fromId", (String)mailSettings.get("FROM_MAIL_ID"));
                }
            }
            LOGGER.log(Level.FINER, "DEBUG: MailServer details : {0}", mailSettings != null ? mailSettings.get("SERVER_NAME") : null);
        }
        catch(Exception dae){
            LOGGER.log(Level.INFO, " Exception caught : {0}", dae);
            dae.printStackTrace();
        }
        return settings;
    }

    /**
     * Convenience forms that default isComplianceReport and then isZipReport to false.
     */
    protected String createZip(String filePath, String saveReport, String profileName, String userName, String exportPassword) {
        return createZip(filePath, saveReport, profileName, userName, false, exportPassword);
    }
    protected String createZip(String filePath, String saveReport, String profileName, String userName, boolean isComplianceReport, String exportPassword) {
        return createZip(filePath, saveReport, profileName, userName, isComplianceReport, exportPassword, false);
    }

    // zips the report together with the files beside it; csv reports are password protected
    protected String createZip(String filePath, String saveReport, String profileName, String userName, boolean isComplianceReport, String exportPassword, boolean isZipReport) {
        // Zips the report into <report folder>/<base name>.zip and returns that path. Non-pdf
        // names are encrypted with the export password, and the plain files are then deleted.
        // Other errors return the original path.
        String url = filePath;

        int index = url.lastIndexOf(File.separator);
        String basePath = url.substring(0, index);
        String fileName = url.substring(index + 1);
        String preZipName = saveReport;
        boolean usePasswordProtectionInZip = true;
        // These checks look for a ".pdf" ending or "csv" anywhere in saveReport and then drop its
        // last four characters. Worked example: "Rep_x.csv" zips to "Rep_x.zip" beside the report.
        // Only non-pdf names are password protected.
        if (saveReport.endsWith(".pdf")) {
            int nameLen = saveReport.length();
            preZipName = saveReport.substring(0, nameLen - 4);
            usePasswordProtectionInZip = false;
        }
        else if (saveReport.indexOf("csv") != -1) {
            int nameLen = saveReport.length();
            preZipName = saveReport.substring(0, nameLen - 4);
        }
        // The zip goes beside the report, so for a csv with a password it takes the csv's place in
        // the folder.
        String zipFile = basePath + File.separator + preZipName + ".zip";
        File baseFile = new File(url);
        String baseFileName = fileName;
        String encoding = ProductBundle.getInstance().getString("mail.ZipEncoding");

        try {

            HashMap map = new HashMap();
            map.put(baseFileName, baseFile);
            ArrayList<File> zipFileIncludeList = new ArrayList<>();
            File directory = new File(basePath);
            // The zip is built for non-compliance reports, for any non-pdf name, or when
            // isZipReport is set.
            if (!isComplianceReport || usePasswordProtectionInZip || isZipReport) {
                zipFileIncludeList.add(new File(url));
                if (directory != null) {
                    // Non-compliance zips take every file in the report folder; compliance zips
                    // take only the report itself. The report is skipped in the loop because it
                    // was added first.
                    if (directory.isDirectory() && !isComplianceReport) {
                        LOGGER.log(Level.FINE, "Added url in zipFileIncludeList : {0}", url);
                        File[] arr = directory.listFiles();
                        //get the files from that directory
                        String elementName;
                        for (int i = 0; i < arr.length; i++) {
                            elementName = arr[i].getName();
                            map.put(elementName, arr[i]);

                            if (!url.equals(arr[i].getAbsolutePath())) {
                                zipFileIncludeList.add(new File(arr[i].getAbsolutePath()));
                            }
                        }

                    }
                }
                ZipFile zipFileObject = new ZipFile(zipFile);
                ZipParameters zipParameters = new ZipParameters();
                zipParameters.setCompressionMethod(8); // deflate
                zipParameters.setCompressionLevel(5);
                // only csv exports are password protected
                if (usePasswordProtectionInZip  && exportPassword != null && !exportPassword.trim().isEmpty()) {
                    // AES needs the encryption flag, method, key strength and password set
                    // together before addFiles.
                    zipParameters.setEncryptFiles(true);
                    zipParameters.setEncryptionMethod(99); // AES
                    zipParameters.setAesKeyStrength(3); // AES-256
                    zipParameters.setPassword(exportPassword);
                }

                try {
                    zipFileObject.addFiles(zipFileIncludeList, zipParameters);
                    LOGGER.log(Level.FINE, "Created zip");
                    // remove the plain files once they are in the encrypted zip
                    if (usePasswordProtectionInZip && StringUtils.isNotEmpty(exportPassword)) {
                        // Every included file is deleted, the report and its neighbours alike, so
                        // the folder is left with the encrypted zip.
                        for (File filePathValue: zipFileIncludeList) {
                            Files.deleteIfExists(filePathValue.toPath());
                        }
                        LOGGER.log(Level.FINE, "Deleted zipped files");
                    }
                } catch (ZipException ze) {
                    // The files are not deleted when zipping fails, so the plain csv stays on disk
                    // but is not returned.
                    LOGGER.log(Level.INFO, "Exception while creating zip : " + ze.getMessage());
                    ze.printStackTrace();
                    // A csv that was to be encrypted is not handed out in plain form.
                    return (usePasswordProtectionInZip && StringUtils.isNotEmpty(exportPassword)) ? null : url;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.INFO, "[ Report Scheduler ]: Unable to create zip profile [ {0}]mail to [{1}]", new Object[] { profileName, userName });
            // Errors outside the zip call, such as a name without a separator, return the unzipped
            // report path.
            return url;
        }

        return zipFile;
    }

    /**
     * Does nothing; a running report cannot be stopped through the engine.
     */
    @Override
    public void stopTask() {
    }

    /**
     * Turns the two formatted dates back into epoch milliseconds and returns " AND TIMESTAMP
     * BETWEEN start AND end" with both ends included. On a parse failure it returns null.
     */
    private String getTimeCriteria(String startDate, String endDate) {
        try {
            String start = "" + DateFormatUtil.getCalendarDate(startDate).getTime();
            String end = "" + DateFormatUtil.getCalendarDate(endDate).getTime();
            return " AND TIMESTAMP BETWEEN " + start + " AND " + end;
        } catch (ParseException pExp) {
            pExp.printStackTrace();
            return null;
        }
    }
}
