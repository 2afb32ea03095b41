/*
 * Turns a report-schedule request, taken from an AddScheduleForm or from explicit arguments, into
 * task-engine records. Each request gets a Schedule row with a Periodic or Calendar timing row, a
 * TaskDetails row holding the report window and text, a TaskToScheduleMap row, and a scheduled
 * report workflow task whose input carries the report ID. execute picks the branch by task type.
 * The add*Schedule methods build the rows, and addDataObject creates each schedule through the
 * Scheduler, stores the rows and schedules the workflow task. Helpers read the instance fields
 * taskName, reportID, nonworkHour and weekFlag, so an entry method must set them first. The query
 * methods list report IDs that are scheduled or configured.
 */
package com.adventnet.la.webclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Scheduler;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleUtil
{
	private static final Logger LOGGER = Logger.getLogger(ScheduleUtil.class.getName());
    /**
     * Used as the Schedule name, the TaskDetails key and the TASKNAME in every map row.
     * Multi-schedule helpers append a counter, giving taskName0, taskName1 and so on.
     */
    private String taskName = null;
    private String profileName = null;
    private Long reportID = null;
    /**
     * Only decides which workflow task runs: "EventLogAnalyzer" selects SysLogReportWorkFlow, and
     * any other value selects ReportWorkFlow.
     */
    private String moduleName = "EventLogAnalyzer" ;
    /**
     * Only the exact string "true" selects the weekday-only variants; null or any other text means
     * full days.
     */
    private String weekFlag = "false";

    /**
     * Values stored in TaskDetails.REPORT_CRITERIA. The _WEEKDAY codes are chosen when weekFlag is
     * "true" and the _FULL codes otherwise. getTimeCriteria turns a code back into its name.
     */
    public static final int PREVIOUSDAY = 1;
    public static final int LAST24HRS = 2;
    public static final int PREVIOUSWEEK_WEEKDAY = 3;
    public static final int LAST7DAYS_WEEKDAY = 4;
    public static final int PREVIOUSWEEK_FULL = 5;
    public static final int LAST7DAYS_FULL = 6;
    public static final int PREVIOUSMONTH_WEEKDAY = 7;
    public static final int LAST30DAYS_WEEKDAY = 8;
    public static final int PREVIOUSMONTH_FULL = 9;
    public static final int LAST30DAYS_FULL = 10;
    public static final int PREVIOUSHOUR = 11;
    public static final int LAST60MNS = 12;
    /**
     * Copied into NON_WORK_HOUR by addTaskDetailsRow, so it must be set before any TaskDetails row
     * is built.
     */
    public String nonworkHour = null;

    public ScheduleUtil(String moduleName)
    {
    	this.moduleName = moduleName;
    }
    public ScheduleUtil()
    {
    }

    /**
     * Parses id as a Long, so a non-numeric id throws NumberFormatException before anything is
     * written. A taskType that matches none of the five names does nothing, and a null taskType
     * throws NullPointerException. Many locals below are declared here but never read.
     */
    public void execute(AddScheduleForm addSchForm,String id) throws Exception
    {
		ResourceBundle rb = ProductBundle.getInstance().getBundle();
		reportID = new Long(id);
        String hiddenField = addSchForm.getHiddenField();

	    taskName = (String)addSchForm.getTaskName();
		profileName = (String)addSchForm.getProfileName();
		String taskType = (String)addSchForm.getTaskType();
		String date = null;
		String time = null;
		String hourly = null;
		String daily = null;
		Long timeInMillis =null;
		String[] days = null;
		String daysString = "";
		String[] months =null;
		String monthsString = "";
		String radioButton = null;
		String dayOfWeek = null;
		String dayOfMonth = null;
		nonworkHour = (String)addSchForm.getNonworkHour();

		// In every branch, a hiddenField other than exactly "true" (null included) first deletes
		// the TaskDetails row stored under this task name, then builds the new schedule.
		if(taskType.equals("Hourly")){
		if(!"true".equals(hiddenField)){
		    deleteOldSchedules();
		}
		addHourlySchedule(addSchForm,rb);
	    } 
		else if(taskType.equals("Daily"))
	    {
		if(!"true".equals(hiddenField)){
		   deleteOldSchedules();
		}
		addDailySchedule(addSchForm,rb);
	    } else if(taskType.equals("Weekly"))
	    {
	    	if(!"true".equals(hiddenField)){
	    	    deleteOldSchedules();
	    	}
	    	addWeeklySchedule(addSchForm,rb);
	    }else if(taskType.equals("Monthly"))
	    {
	    	if(!"true".equals(hiddenField)){
	    	    deleteOldSchedules();
	    	}
	    	addMonthlySchedule(addSchForm,rb);
	    }else if(taskType.equals("Once"))
	    {
	    	if(!"true".equals(hiddenField)){
	    	    deleteOldSchedules();
	    	}
	    	addOnlyOnceSchedule(addSchForm,rb);
	    }
    }

    /**
     * Builds one Periodic schedule that repeats every hour from today at the form's hour and
     * minute. The minute also goes into the details text; with minute 15 it reads roughly "every
     * hour 15th minute".
     */
    private void addHourlySchedule(AddScheduleForm form,ResourceBundle rb)
	throws Exception
    {
	int hr=new Long(form.getHourlyHrs()).intValue();
	int min=new Long(form.getHourlyMns()).intValue();
	Long timeinsecs = new Long(hr*60*60 + min*60);
	// The deprecated setters change only hour and minute, so the date and the current seconds
	// remain. At 10:42:07 with hr 3 and min 15, the start is 03:15:07 today, which is already
	// past.
	Date dt=new Date();
	dt.setHours(hr);
	dt.setMinutes(min);
	Timestamp start=new Timestamp(dt.getTime());
	DataObject doo = DataAccess.constructDataObject();
	Row sch=new Row("Schedule");
	sch.set("SCHEDULE_NAME",taskName);
	doo.addRow(sch);

	Row per=new Row("Periodic");
	per.set("SCHEDULE_ID",sch.get("SCHEDULE_ID"));
	per.set("START_DATE",start);
        per.set("TIME_PERIOD",new Long(1));
	per.set("UNIT_OF_TIME","hours");
	doo.addRow(per);

	String details = rb.getString("Scheduled.Everyhour")+" "+min
	    +rb.getString("Scheduled.Append.Th")+" "
	    +rb.getString("Scheduled.Minute")+" ";
	Row tdRow = null;
	// Only the exact text "Previous Hour" gives PREVIOUSHOUR; anything else, null included, gives
	// LAST60MNS. Hourly rows never carry start or end times.
	if("Previous Hour".equals(form.getHourlyTimeCrit())) {
		tdRow = addTaskDetailsRow("Hourly",details,PREVIOUSHOUR,null,null);
	}
	else {	
		tdRow = addTaskDetailsRow("Hourly",details,LAST60MNS,null,null);
	}
  	 
	Row mapRow = new Row("TaskToScheduleMap");
  	mapRow.set("TASKNAME",taskName);
	mapRow.set("SCHEDULENAME",taskName);
 	doo.addRow(tdRow);
 	doo.addRow(mapRow);
	// The "LastHour" tag ends up in ReportTaskInput.SCHEDULETYPE.
	addDataObject(doo,reportID,"LastHour");
    }

    /**
     * Same rows as the form version, but the caller supplies the START_DATE value as a string and
     * the finished details text. The fields are assigned first because addTaskDetailsRow reads
     * them.
     */
    public void addHourlySchedule(String start,String task_Name ,String details,Long report_Id ,String genReportfor ,String nonworkhour)
	throws Exception {
		taskName = task_Name;
		reportID = report_Id;
		nonworkHour = nonworkhour;
		
      	DataObject doo = DataAccess.constructDataObject();
		Row sch=new Row("Schedule");
		sch.set("SCHEDULE_NAME", taskName);
		doo.addRow(sch);

		Row per=new Row("Periodic");
		per.set("SCHEDULE_ID",sch.get("SCHEDULE_ID"));
		per.set("START_DATE",start);
      	per.set("TIME_PERIOD",new Long(1));
		per.set("UNIT_OF_TIME","hours");
		doo.addRow(per);
		Row tdRow = null;
	if("Previous Hour".equals(genReportfor)) {
		tdRow = addTaskDetailsRow("Hourly",details,PREVIOUSHOUR,null,null);
	}
	else {	
		tdRow = addTaskDetailsRow("Hourly",details,LAST60MNS,null,null);
	}
		Row mapRow = new Row("TaskToScheduleMap");
 	mapRow.set("TASKNAME",taskName);
	mapRow.set("SCHEDULENAME",taskName);
	doo.addRow(tdRow);
	doo.addRow(mapRow);
	addDataObject(doo,reportID,"LastHour");
    }

    /**
     * Two modes. If weekFlag is not "true", one Periodic schedule runs every 24 hours from today
     * at hr:min. Otherwise the TaskDetails row is stored on its own and five weekly Calendar
     * schedules, Monday to Friday, are created at the same time of day.
     */
    private void addDailySchedule(AddScheduleForm form,ResourceBundle rb)
	throws Exception
    {
	int hr = new Long(form.getDailyHrs()).intValue();
	int min = new Long(form.getDailyMns()).intValue();
	// Seconds past midnight, used as TIME_OF_DAY for the weekday schedules. For 9:30, 9*3600 +
	// 30*60 = 34200.
	Long timeinsecs = new Long(hr*60*60 + min*60);
	weekFlag = form.getDailyCheck();
	Date dt=new Date();
	dt.setHours(hr);
	dt.setMinutes(min);
	Timestamp start=new Timestamp(dt.getTime());

	if(!"true".equals(weekFlag))
	    {
		DataObject doo = DataAccess.constructDataObject();
		Row sch=new Row("Schedule");
		sch.set("SCHEDULE_NAME",taskName);
		doo.addRow(sch);

		Row per=new Row("Periodic");
		per.set("SCHEDULE_ID",sch.get("SCHEDULE_ID"));
		per.set("START_DATE",start);
		per.set("TIME_PERIOD",new Long(24));
		per.set("UNIT_OF_TIME","hours");
		doo.addRow(per);


		String details = rb.getString("Scheduled.Everyday")+" "+hr
		    +" "+rb.getString("Scheduled.Hrs")+" "+min
		    +" "+rb.getString("Scheduled.Mns")+" ";

		DataObject taskDO =  DataAccess.constructDataObject();
		Row tdRow = null;
		// Only "Previous Day" keeps the form's start and end times; every other value falls to
		// LAST24HRS with null times.
		if("Previous Day".equals(form.getDailyTimeCrit())){
			tdRow = addTaskDetailsRow("Daily",details,PREVIOUSDAY,form.getStartTime(),form.getEndTime());
		} else {
			tdRow = addTaskDetailsRow("Daily",details,LAST24HRS,null,null);
		}
  	 
		Row mapRow = new Row("TaskToScheduleMap");
  	mapRow.set("TASKNAME",taskName);
		mapRow.set("SCHEDULENAME",taskName);
 		doo.addRow(tdRow);
 		doo.addRow(mapRow);
		addDataObject(doo,reportID,"LastDay");
	    }
	else
	    {
		// Weekday mode builds its text from the DataFormater hour and minute keys rather than the
		// Scheduled ones.
		String details = rb.getString("Scheduled.Weekdays")+" "+hr
		    +" "+rb.getString("DataFormater.Hrs")+" "+min
		    +" "+rb.getString("DataFormater.Mins")+" ";

		DataObject taskDO =  DataAccess.constructDataObject();
		Row tdRow = null;
		if("Previous Day".equals(form.getDailyTimeCrit())){// No I18N
			tdRow = addTaskDetailsRow("Daily",details,PREVIOUSDAY,form.getStartTime(),form.getEndTime());
		} else if("Last 24 Hours".equals(form.getDailyTimeCrit())){
			tdRow = addTaskDetailsRow("Daily",details,LAST24HRS,form.getStartTime(),form.getEndTime());
		}
		// The TaskDetails row is stored once, separately, because each of the five weekday
		// schedules goes through addDataObject with its own data object.
		taskDO.addRow(tdRow);
		DataAccess.add(taskDO);
		addSchedulersForWeekDays(timeinsecs);
	    }
    }

    /**
     * timeinsecs comes as a string and is parsed only in the weekday branch. A non-numeric value
     * there throws NumberFormatException after the TaskDetails row has already been added.
     */
    public void addDailySchedule(String weekFlag,String task_Name , String start, String details,String genReportfor,Long report_Id ,String nonworkhour, String timeinsecs, String startTime, String endTime)
    	throws Exception{

		this.weekFlag = weekFlag;
		taskName=task_Name;
		reportID = report_Id;
		nonworkHour = nonworkhour;
		
		if(!"true".equals(weekFlag))
	    {
			DataObject doo =  DataAccess.constructDataObject();
			Row sch=new Row("Schedule");
			sch.set("SCHEDULE_NAME",task_Name);
			doo.addRow(sch);

			Row per=new Row("Periodic");
			per.set("SCHEDULE_ID",sch.get("SCHEDULE_ID"));
			per.set("START_DATE",start);
			per.set("TIME_PERIOD",new Long(24));
			per.set("UNIT_OF_TIME","hours");
			doo.addRow(per);

			DataObject taskDO =  DataAccess.constructDataObject();
			Row tdRow = null;
			if("Previous Day".equals(genReportfor)){// No I18N
				tdRow = addTaskDetailsRow("Daily",details,PREVIOUSDAY,startTime,endTime);
			} else {
				tdRow = addTaskDetailsRow("Daily",details,LAST24HRS,null,null);
			}
			Row mapRow = new Row("TaskToScheduleMap");
  	        mapRow.set("TASKNAME",task_Name);
			mapRow.set("SCHEDULENAME",task_Name);
 	        doo.addRow(tdRow);
 	        doo.addRow(mapRow);
			addDataObject(doo,reportID,"LastDay");
	    }
		else
	    {
			DataObject taskDO =  DataAccess.constructDataObject();
			Row tdRow = null;
			if("Previous Day".equals(genReportfor)){// No I18N
				tdRow = addTaskDetailsRow("Daily",details,PREVIOUSDAY,startTime,endTime);
			} else if("Last 24 Hours".equals(genReportfor)){
				tdRow = addTaskDetailsRow("Daily",details,LAST24HRS,startTime,endTime);
			}
			taskDO.addRow(tdRow);
			DataAccess.add(taskDO);
			Long time = new Long(timeinsecs);
	    	addSchedulersForWeekDays(time);
	    }
	
    }

    /**
     * Builds one weekly Calendar schedule on the chosen day. The TaskDetails and map rows are
     * added to that same data object, so a single addDataObject call stores them all, with no
     * schedule type. weekFlag "true" selects the _WEEKDAY criteria.
     */
    private void addWeeklySchedule(AddScheduleForm form, ResourceBundle rb) throws Exception
    {
	int hr = new Long(form.getWeeklyHrs()).intValue();
	int min = new Long(form.getWeeklyMns()).intValue();
	Long timeinsecs = new Long(hr*60*60 + min*60);
	String chosenDay = form.getWeekDay();
	weekFlag = form.getWeeklyCheck();
	// The day name is part of a bundle key, so "Monday" reads "Scheduled.Monday".
	// ResourceBundle.getString throws MissingResourceException for a key it lacks.
	String details = rb.getString("Scheduled.Everyweek")+" "+rb.getString("Scheduled."+chosenDay)+" "+
						rb.getString("Scheduled.Time.End.String")+" "+ hr +" "+rb.getString("Scheduled.Hrs")+" "+min
		    +" "+rb.getString("Scheduled.Mns")+" ";
	DataObject taskDO =  DataAccess.constructDataObject();
	taskDO = addSchedulersForChosenWeekDays(taskDO,timeinsecs, chosenDay);

	Row tdRow = null;
	if(!"true".equals(weekFlag)){
		if("Previous Week".equals(form.getWeeklyTimeCrit())){
			tdRow = addTaskDetailsRow("Weekly",details,PREVIOUSWEEK_FULL,form.getStartTime(),form.getEndTime());
		} else if("Last 7 Days".equals(form.getWeeklyTimeCrit())){
			tdRow = addTaskDetailsRow("Weekly",details,LAST7DAYS_FULL,form.getStartTime(),form.getEndTime());
		}
	}else{
	   	if("Previous Week".equals(form.getWeeklyTimeCrit())){
			tdRow = addTaskDetailsRow("Weekly",details,PREVIOUSWEEK_WEEKDAY,form.getStartTime(),form.getEndTime());
	   	} else if("Last 7 Days".equals(form.getWeeklyTimeCrit())){
			tdRow = addTaskDetailsRow("Weekly",details,LAST7DAYS_WEEKDAY,form.getStartTime(),form.getEndTime());
	   	}
	}
	// A time criterion matching neither text falls back to PREVIOUSWEEK_FULL rather than leaving
	// the row empty.
	if(tdRow == null) {
		tdRow = addTaskDetailsRow("Weekly",details,PREVIOUSWEEK_FULL,form.getStartTime(),form.getEndTime());
	}
	taskDO.addRow(tdRow);
	Row mapRow = new Row("TaskToScheduleMap");
  	mapRow.set("TASKNAME",taskName);
		mapRow.set("SCHEDULENAME",taskName);
 		taskDO.addRow(mapRow);
	addDataObject(taskDO,reportID);
    }

    /**
     * Argument-driven weekly schedule. Unlike the form version, an unmatched genReportfor has no
     * fallback. The nonworkhour parameter is not read, so NON_WORK_HOUR takes whatever the
     * nonworkHour field already holds.
     */
    public void addWeeklySchedule(String weekFlag,String task_Name, String chosenDay, String details,String genReportfor,Long report_Id ,String nonworkhour, String timeinsecs, String startTime, String endTime)
    	throws Exception{

		this.weekFlag = weekFlag;
		taskName=task_Name;
		reportID = report_Id;
		DataObject taskDO =  DataAccess.constructDataObject();
		Long time = new Long(timeinsecs);
		taskDO = addSchedulersForChosenWeekDays(taskDO,time, chosenDay);

	Row tdRow = null;
	if(!"true".equals(weekFlag)){
		if("Previous Week".equals(genReportfor)){
			tdRow = addTaskDetailsRow("Weekly",details,PREVIOUSWEEK_FULL,startTime,endTime);
		} else if("Last 7 Days".equals(genReportfor)){
			tdRow = addTaskDetailsRow("Weekly",details,LAST7DAYS_FULL,startTime,endTime);
		}
	}else{
	   	if("Previous Week".equals(genReportfor)){
			tdRow = addTaskDetailsRow("Weekly",details,PREVIOUSWEEK_WEEKDAY,startTime,endTime);
	   	} else if("Last 7 Days".equals(genReportfor)){
			tdRow = addTaskDetailsRow("Weekly",details,LAST7DAYS_WEEKDAY,startTime,endTime);
	   	}
	}
	taskDO.addRow(tdRow);
	Row mapRow = new Row("TaskToScheduleMap");
  	mapRow.set("TASKNAME",taskName);
	mapRow.set("SCHEDULENAME",taskName);
 		taskDO.addRow(mapRow);
	addDataObject(taskDO,reportID);

	}

    /**
     * Stores the TaskDetails row, then makes twelve yearly Calendar schedules, one per month, on
     * the chosen day of the month. The suffix key depends on the exact text: "1" gives St, "2" Nd,
     * "3" Rd, and everything else Th, so "21" and "22" both get Th.
     */
    private void addMonthlySchedule(AddScheduleForm form,ResourceBundle rb)throws Exception
    {
	int hr = new Long(form.getMonthHrs()).intValue();
	int min = new Long(form.getMonthMns()).intValue();
	Long timeinsecs = new Long(hr*60*60 + min*60);
	String chosenDay = form.getMonthDay();
	weekFlag = form.getMonthCheck();
	String details = null;
	// chosenDay must be non-null here, or equals throws NullPointerException.
	if(chosenDay.equals("1")) {
		details = rb.getString("Scheduled.Everymonth")+" "+chosenDay+rb.getString("Scheduled.Append.St")
		+" "+rb.getString("Scheduled.Time.End.String")+" "+ hr +" "+rb.getString("Scheduled.Hrs")+" "+min
			    +" "+rb.getString("Scheduled.Mns")+" ";
  	} else if(chosenDay.equals("2")) {
		details = rb.getString("Scheduled.Everymonth")+" "+chosenDay+rb.getString("Scheduled.Append.Nd")
		+" "+rb.getString("Scheduled.Time.End.String")+" "+ hr +" "+rb.getString("Scheduled.Hrs")+" "+min
			    +" "+rb.getString("Scheduled.Mns")+" ";
  	} else if(chosenDay.equals("3")) {
		details = rb.getString("Scheduled.Everymonth")+" "+chosenDay+rb.getString("Scheduled.Append.Rd")
		+" "+rb.getString("Scheduled.Time.End.String")+" "+ hr +" "+rb.getString("Scheduled.Hrs")+" "+min
			    +" "+rb.getString("Scheduled.Mns")+" ";
  	} else {
		details = rb.getString("Scheduled.Everymonth")+" "+chosenDay+rb.getString("Scheduled.Append.Th")
		+" "+rb.getString("Scheduled.Time.End.String")+" "+ hr +" "+rb.getString("Scheduled.Hrs")+" "+min
			    +" "+rb.getString("Scheduled.Mns")+" ";
  	}
	DataObject taskDO =  DataAccess.constructDataObject();
	Row tdRow = null;
	if(!"true".equals(weekFlag)){
		if("Previous Month".equals(form.getMonthTimeCrit())){
			tdRow = addTaskDetailsRow("Monthly",details,PREVIOUSMONTH_FULL,form.getStartTime(),form.getEndTime());
		} else if("Last 30 Days".equals(form.getMonthTimeCrit())){
			tdRow = addTaskDetailsRow("Monthly",details,LAST30DAYS_FULL,form.getStartTime(),form.getEndTime());
		}
	}else{
	   	if("Previous Month".equals(form.getMonthTimeCrit())){
			tdRow = addTaskDetailsRow("Monthly",details,PREVIOUSMONTH_WEEKDAY,form.getStartTime(),form.getEndTime());
	   	} else if("Last 30 Days".equals(form.getMonthTimeCrit())){
			tdRow = addTaskDetailsRow("Monthly",details,LAST30DAYS_WEEKDAY,form.getStartTime(),form.getEndTime());
	   	}
	}
	// Unmatched criteria text falls back to PREVIOUSMONTH_FULL, as in the weekly form version.
	if(tdRow == null) {
		tdRow = addTaskDetailsRow("Monthly",details,PREVIOUSMONTH_FULL,form.getStartTime(),form.getEndTime());
	}
	taskDO.addRow(tdRow);
	// Stored before the month schedules exist, because each month's schedule is committed through
	// its own addDataObject call.
	DataAccess.add(taskDO);
	addSchedulersForChosenMonths(timeinsecs, chosenDay);
    }


    /**
     * Argument-driven monthly schedule. It has no fallback for unmatched genReportfor, and
     * timeinsecs is parsed only after the TaskDetails row is stored.
     */
    public void addMonthlySchedule(String weekFlag,String task_Name, String chosenDay, String details,String genReportfor,Long report_Id ,String nonworkhour, String timeinsecs, String startTime, String endTime)
    	throws Exception{

		this.weekFlag = weekFlag;
		taskName=task_Name;
		reportID = report_Id;
		DataObject taskDO =  DataAccess.constructDataObject();
	Row tdRow = null;
	if(!"true".equals(weekFlag)){
		if("Previous Month".equals(genReportfor)){
			tdRow = addTaskDetailsRow("Monthly",details,PREVIOUSMONTH_FULL,startTime,endTime);
		} else if("Last 30 Days".equals(genReportfor)){
			tdRow = addTaskDetailsRow("Monthly",details,LAST30DAYS_FULL,startTime,endTime);
		}
	}else{
	   	if("Previous Month".equals(genReportfor)){
			tdRow = addTaskDetailsRow("Monthly",details,PREVIOUSMONTH_WEEKDAY,startTime,endTime);
	   	} else if("Last 30 Days".equals(genReportfor)){
			tdRow = addTaskDetailsRow("Monthly",details,LAST30DAYS_WEEKDAY,startTime,endTime);
	   	}
	}
	taskDO.addRow(tdRow);
	DataAccess.add(taskDO);
		Long time = new Long(timeinsecs);
		addSchedulersForChosenMonths(time,chosenDay);
	}

    /**
     * Builds a Periodic schedule whose start and end are the same instant, using the time picked
     * on the form. A time already past is moved to now. Either way 15 seconds are added, so a
     * request for 08:00 made at 10:00:00 starts at 10:00:15.
     */
    private void addOnlyOnceSchedule(AddScheduleForm form, ResourceBundle rb)throws Exception
    {
		String repDate = form.getOnceOnlyTime();
		Calendar cal = Calendar.getInstance();
		Date scheduleDate = DateFormatUtil.getCalendarDateSchedule(repDate,null);
		cal.setTime(scheduleDate);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH)+1;
		int date = cal.get(Calendar.DATE);
		int hr =cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		// Rebuilding the Date from its fields drops seconds and milliseconds. The +1 on the month
		// and the -1 here cancel out.
		Date dateObj=new Date(year-1900,month-1,date,hr,min);
		long timeInMillis =dateObj.getTime();
		if(timeInMillis < System.currentTimeMillis()){
			timeInMillis = System.currentTimeMillis();
		}
		Timestamp tst=new Timestamp(timeInMillis+15000);

		DataObject doo = DataAccess.constructDataObject();
		Row sch=new Row("Schedule");
		sch.set("SCHEDULE_NAME",taskName);
		doo.addRow(sch);

		Row per=new Row("Periodic");
		per.set("SCHEDULE_ID",sch.get("SCHEDULE_ID"));
		per.set("START_DATE",tst);
		// START_DATE and END_DATE are the same timestamp, and the period is 100 seconds.
		per.set("TIME_PERIOD",new Long(100));
		per.set("UNIT_OF_TIME","seconds");
		per.set("END_DATE",tst);
		doo.addRow(per);

		String details = rb.getString("Scheduled.Only.once")+" "+DateFormatUtil.covertDateToFormat(scheduleDate,DateFormatUtil.getDisplayDateformat());
		Row tdRow = null;
		// Once-only tasks use only the _FULL and hourly codes. Any text not listed, including
		// "Last 30 Days" and null, falls to LAST30DAYS_FULL.
		if("Previous Day".equals(form.getOnceTimeCrit())){
			tdRow = addTaskDetailsRow("Once",details,PREVIOUSDAY,form.getStartTime(),form.getEndTime());
		} else if("Last 24 Hours".equals(form.getOnceTimeCrit())){
			tdRow = addTaskDetailsRow("Once",details,LAST24HRS,form.getStartTime(),form.getEndTime());
		} else if("Previous Week".equals(form.getOnceTimeCrit())){
			tdRow = addTaskDetailsRow("Once",details,PREVIOUSWEEK_FULL,form.getStartTime(),form.getEndTime());
		} else if("Last 7 Days".equals(form.getOnceTimeCrit())){
			tdRow = addTaskDetailsRow("Once",details,LAST7DAYS_FULL,form.getStartTime(),form.getEndTime());
		} else if("Previous Month".equals(form.getOnceTimeCrit())){
			tdRow = addTaskDetailsRow("Once",details,PREVIOUSMONTH_FULL,form.getStartTime(),form.getEndTime());
		} else if("Last 60 Minutes".equals(form.getOnceTimeCrit())){
			tdRow = addTaskDetailsRow("Once",details,LAST60MNS,form.getStartTime(),form.getEndTime());
		} else if("Previous Hour".equals(form.getOnceTimeCrit())){
			tdRow = addTaskDetailsRow("Once",details,PREVIOUSHOUR,form.getStartTime(),form.getEndTime());
		} else {
			tdRow = addTaskDetailsRow("Once",details,LAST30DAYS_FULL,form.getStartTime(),form.getEndTime());
		}
  	 
  	 	Row mapRow = new Row("TaskToScheduleMap");
  	 	mapRow.set("TASKNAME",taskName);
		mapRow.set("SCHEDULENAME",taskName);
 		doo.addRow(tdRow);
 		doo.addRow(mapRow);
		addDataObject(doo,reportID,"LastDay");
    }

    /**
     * Same as the form version, but the date is parsed with the calendar display format. The
     * details text converts repDate from that format to the display format.
     */
    public void addOnlyOnceSchedule(String repDate, String task_Name, String genReportfor, Long report_Id,String nonworkhour,String startTime,String endTime)
    	throws Exception{
		ResourceBundle rb = ProductBundle.getInstance().getBundle();		
		taskName=task_Name;
		reportID = report_Id;
		nonworkHour = nonworkhour;

		Calendar cal = Calendar.getInstance();
		cal.setTime(DateFormatUtil.getCalendarDisplayDate(repDate));
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH)+1;
		int date = cal.get(Calendar.DATE);
		int hr =cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		Date dateObj=new Date(year-1900,month-1,date,hr,min);
		long timeInMillis =dateObj.getTime();
		if(timeInMillis < System.currentTimeMillis()){
			timeInMillis = System.currentTimeMillis();
		}
		Timestamp tst=new Timestamp(timeInMillis+15000);

		DataObject doo = DataAccess.constructDataObject();
		Row sch=new Row("Schedule");
		sch.set("SCHEDULE_NAME",task_Name);
		doo.addRow(sch);

		Row per=new Row("Periodic");
		per.set("SCHEDULE_ID",sch.get("SCHEDULE_ID"));
		per.set("START_DATE",tst);
		per.set("TIME_PERIOD",new Long(100));
		per.set("UNIT_OF_TIME","seconds");
		per.set("END_DATE",tst);
		doo.addRow(per);

		String details = rb.getString("Scheduled.Only.once")+" "+DateFormatUtil.convertToFormat(repDate,DateFormatUtil.getCalendarDisplayDateformat(),DateFormatUtil.getDisplayDateformat());
		Row tdRow = null;
		if("Previous Day".equals(genReportfor)){
			tdRow = addTaskDetailsRow("Once",details,PREVIOUSDAY,startTime,endTime);
		} else if("Last 24 Hours".equals(genReportfor)){
			tdRow = addTaskDetailsRow("Once",details,LAST24HRS,startTime,endTime);
		} else if("Previous Week".equals(genReportfor)){
			tdRow = addTaskDetailsRow("Once",details,PREVIOUSWEEK_FULL,startTime,endTime);
		} else if("Last 7 Days".equals(genReportfor)){
			tdRow = addTaskDetailsRow("Once",details,LAST7DAYS_FULL,startTime,endTime);
		} else if("Previous Month".equals(genReportfor)){
			tdRow = addTaskDetailsRow("Once",details,PREVIOUSMONTH_FULL,startTime,endTime);
		} else if("Last 60 Minutes".equals(genReportfor)){
			tdRow = addTaskDetailsRow("Once",details,LAST60MNS,startTime,endTime);
		} else if("Previous Hour".equals(genReportfor)){
			tdRow = addTaskDetailsRow("Once",details,PREVIOUSHOUR,startTime,endTime);
		} else {
			tdRow = addTaskDetailsRow("Once",details,LAST30DAYS_FULL,startTime,endTime);
		}
  	 
  	 	Row mapRow = new Row("TaskToScheduleMap");
  	 	mapRow.set("TASKNAME",task_Name);
		mapRow.set("SCHEDULENAME",task_Name);
 		doo.addRow(tdRow);
 		doo.addRow(mapRow);
		addDataObject(doo,report_Id,"LastDay");
    }

    /**
     * Looked up on first use and then shared by every instance, since the field is static.
     */
    static Scheduler scheduler = null;

    public static Scheduler getScheduler()
	throws Exception {
	if(scheduler == null) {
	    scheduler = (Scheduler)BeanUtil.lookup("Scheduler");
	}
	return scheduler;
    }


    /**
     * Reads TaskEngine_Task rows selected by name and takes the value at column index 1 of the
     * first row. Returns null when no row matches.
     */
    public Long getTaskID(String taskName) throws Exception{
	DataObject taskDO =  DataAccess.get("TaskEngine_Task", new Criteria(new Column("TaskEngine_Task","TASK_NAME"), taskName, 2)); 
	Long taskID = null;
	Row taskEngTaskRow = (Row)taskDO.getRow("TaskEngine_Task",(Row)null);
	if( taskEngTaskRow!= null) {
	    taskID =(Long)taskEngTaskRow.get(1); 
	}
	return taskID;
    }

    /**
     * Passes a null type, which leaves SCHEDULETYPE unset.
     */
    private void addDataObject(DataObject doo,Long reportID)
	throws Exception {
	addDataObject(doo,reportID,null);
    }

    /**
     * The Scheduler must create the schedule first, because its ID goes into Task_Input and
     * Scheduled_Task. ReportTaskInput copies INSTANCE_ID from the unsaved Task_Input row, which
     * links the pair before either is stored. Each call adds one ReportTaskInput row for reportID,
     * so a weekday schedule adds five and a monthly one twelve.
     */
    private void addDataObject(DataObject doo,Long reportID,String schedulerType)
	throws Exception
    {
		long scheduleID = getScheduler().createSchedule(doo);
		Row taskInput = new Row("Task_Input");
		taskInput.set(2,new Long(scheduleID));

		Row reportTaskInput = new Row("ReportTaskInput");
		reportTaskInput.set("INSTANCE_ID",taskInput.get("INSTANCE_ID"));
		reportTaskInput.set("REPORTID",reportID);
		if(schedulerType !=null){
			reportTaskInput.set("SCHEDULETYPE",schedulerType);
		}

		DataObject tIDO = new WritableDataObject();
		tIDO.addRow(taskInput);
		tIDO.addRow(reportTaskInput);

		// For the weekday and monthly helpers this is the suffixed name, such as taskName3, so the
		// workflow is scheduled against that one schedule.
		String scheduleName = (String)doo.getFirstValue("Schedule","SCHEDULE_NAME");
		String taskName = "EventLogAnalyzer".equals(moduleName)?"SysLogReportWorkFlow":"ReportWorkFlow";
		Long taskID = getTaskID(taskName);
		Row scheduledTaskRow = new Row("Scheduled_Task");
		scheduledTaskRow.set(1,Long.valueOf(scheduleID));
		scheduledTaskRow.set(2,taskID);
		// The property is read in minutes and stored in seconds. The default 25 gives 1500, "10"
		// gives 600, and "0" is replaced by 1500. Non-numeric text throws NumberFormatException
		// after the schedule has already been created.
		String reportTimeOut = System.getProperty("EC_reportTimeOut","25");
		int rptTime = Integer.parseInt(reportTimeOut)*60;
        if(rptTime == 0)
        {
        	rptTime = 1500;
        }
        
		scheduledTaskRow.set(7, Integer.valueOf(rptTime));
		doo.addRow(scheduledTaskRow);
		// Writes the rows held in doo, including the new Scheduled_Task row, before the workflow
		// task is scheduled against the schedule name.
		DataAccess.update(doo);
		getScheduler().scheduleTask(scheduleName,taskName,tIDO,0,5);
    }

    /**
     * Days 2 to 6 use the same numbering as addSchedulersForChosenWeekDays, where Sunday is 1, so
     * they are Monday to Friday. Each day gets its own schedule, taskName0 to taskName4, and is
     * committed separately. Only the last data object is returned.
     */
    private DataObject addSchedulersForWeekDays(Long timeinsecs) throws Exception {

	DataObject doo = null;
	int weekdays [] = {2,3,4,5,6};
	for(int i=0;i<5;i++)
	    {
		doo = DataAccess.constructDataObject();
		Row sch=new Row("Schedule");
		sch.set("SCHEDULE_NAME",taskName+i);
		doo.addRow(sch);

		Row cal=new Row("Calendar");
		cal.set("SCHEDULE_ID",sch.get("SCHEDULE_ID"));
		cal.set("REPEAT_FREQUENCY","weekly");
		cal.set("TIME_OF_DAY",timeinsecs);
		cal.set("UNIT_OF_TIME","seconds");
		cal.set("DAY_OF_WEEK",new Integer(weekdays[i]));
		doo.addRow(cal);

		Row mapRow = new Row("TaskToScheduleMap");
  	        mapRow.set("TASKNAME",taskName);
		mapRow.set("SCHEDULENAME",taskName+i);
 	        doo.addRow(mapRow);

		addDataObject(doo,reportID);

	    }
	return doo;
    }

    /**
     * Maps the day name to 1–7 with Sunday first and adds the Schedule and Calendar rows to the
     * given object, which it returns. Creating and storing the schedule is left to the caller. A
     * name not in the table, or null, leaves DAY_OF_WEEK null.
     */
    private DataObject addSchedulersForChosenWeekDays(DataObject doo,Long time, String chosenDay) throws Exception {

	Hashtable days = new Hashtable();
	days.put("Sunday",new Integer(1));
	days.put("Monday",new Integer(2));
	days.put("Tuesday",new Integer(3));
	days.put("Wednesday",new Integer(4));
	days.put("Thursday",new Integer(5));
	days.put("Friday",new Integer(6));
	days.put("Saturday",new Integer(7));
	Row sch=new Row("Schedule");
	sch.set("SCHEDULE_NAME",taskName );
	doo.addRow(sch);

	String dayOfWeek = chosenDay;

	Integer dayNumber = (Integer)days.get(dayOfWeek);

	Row cal=new Row("Calendar");
	cal.set("SCHEDULE_ID",sch.get("SCHEDULE_ID"));
	cal.set("REPEAT_FREQUENCY","weekly");
	cal.set("TIME_OF_DAY",time);
	cal.set("UNIT_OF_TIME","seconds");
	cal.set("DAY_OF_WEEK",dayNumber);
	doo.addRow(cal);

	return doo;
    }

    private void addSchedulersForChosenMonths(Long time, String day) throws Exception {
	Hashtable months = new Hashtable();
	months.put("January",new Integer(0));
	months.put("February",new Integer(1));
	months.put("March",new Integer(2));
	months.put("April",new Integer(3));
	months.put("May",new Integer(4));
	months.put("June",new Integer(5));
	months.put("July",new Integer(6));
	months.put("August",new Integer(7));
	months.put("September",new Integer(8));
	months.put("October",new Integer(9));
	months.put("November",new Integer(10));
	months.put("December",new Integer(11));

	Hashtable days = new Hashtable();
	days.put("Sunday",new Integer(1));
	days.put("Monday",new Integer(2));
	days.put("Tuesday",new Integer(3));
	days.put("Wednesday",new Integer(4));
	days.put("Thursday",new Integer(5));
	days.put("Friday",new Integer(6));
	days.put("Saturday",new Integer(7));
	Integer dayOfMonth;
	// Each month gets its own yearly calendar schedule, named taskName0 to taskName11.
	// MONTH_OF_YEAR runs 0 to 11, the same as java.util.Calendar. A non-numeric day makes no
	// schedules and throws NumberFormatException, but the caller has already stored TaskDetails. A
	// NumberFormatException thrown from addDataObject inside the loop is passed on too, and it can
	// leave only some months scheduled.
	try {
		dayOfMonth =new Integer(day);
		LOGGER.log(Level.FINER, " Day of Month is -- {0}",day);
	DataObject doo = null;
	for(int i=0;i<12;i++) {
	    doo = DataAccess.constructDataObject();
	    Row sch=new Row("Schedule");
	    sch.set("SCHEDULE_NAME",taskName+i);
	    doo.addRow(sch);
	    Row cal=new Row("Calendar");
	    cal.set("SCHEDULE_ID",sch.get("SCHEDULE_ID"));
	    cal.set("REPEAT_FREQUENCY","yearly");
	    cal.set("TIME_OF_DAY",time);
	    cal.set("UNIT_OF_TIME","seconds");
	    cal.set("DATE_OF_MONTH",dayOfMonth);
	    cal.set("MONTH_OF_YEAR",new Integer(i));
	    // Only days 29 and 30 set column 12 to true; every other day leaves it unset.
	    if ((dayOfMonth.intValue() == 29) || (dayOfMonth.intValue() == 30))
	    	cal.set(12,Boolean.valueOf(true));
	    doo.addRow(cal);

	    Row mapRow = new Row("TaskToScheduleMap");
  	    mapRow.set("TASKNAME",taskName);
		mapRow.set("SCHEDULENAME",taskName+i);
 	        doo.addRow(mapRow);

	    addDataObject(doo,reportID);
	}
	} catch (NumberFormatException ne) {
		LOGGER.log(Level.WARNING, ne.getMessage(), ne);
		throw ne;
	}
    }

    /**
     * Removes the TaskDetails row keyed by the current taskName through the Persistence bean, so
     * taskName must be set before this runs.
     */
    private void deleteOldSchedules()
	throws Exception {
	Row r1 = new Row("TaskDetails");
	r1.set("TASKNAME",taskName);
	Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
	persistence.delete(r1);
    }

    /**
     * Joins the four tables through QueryConstructor, limited to the workflow task for this
     * module. For each ReportTaskInput row it finds the Task_Input row with the same INSTANCE_ID
     * and keeps the report ID only when SCHEDULE_TIME is set and not in the future. A report with
     * five weekday schedules can appear up to five times.
     */
    public List getCurrentlyScheduledReports() {
    	String taskName = "EventLogAnalyzer".equals(moduleName)?"SysLogReportWorkFlow":"ReportWorkFlow";
		List list = new ArrayList();
		try {
	    	List ttableNames = new ArrayList();
	    	ttableNames.add("TaskEngine_Task");
	    	ttableNames.add("Scheduled_Task");
	    	ttableNames.add("Task_Input");
	    	ttableNames.add("ReportTaskInput");
	    	boolean[] boolArray = new boolean[]{false,false,false,false};

	    	Criteria crit = new Criteria(new Column("TaskEngine_Task", "TASK_NAME"), taskName, 0);

	    	SelectQuery sql = QueryConstructor.get(ttableNames,boolArray,crit);
	    	DataObject result = DataAccess.get(sql);
	    	if(result.containsTable("ReportTaskInput"))
	    	{
				Iterator iter = result.getRows("ReportTaskInput"); 
				while(iter.hasNext()) {
		    		Row reportRow = (Row)iter.next();
		    		Object reportId = reportRow.get("REPORTID");
		    		Row taskInput = new Row("Task_Input");
		    		taskInput.set("INSTANCE_ID",reportRow.get("INSTANCE_ID"));
		    		taskInput = result.getRow("Task_Input",taskInput);
		    		
		    		long scheduleTime = -1;
		    		Timestamp tstmp=(Timestamp)taskInput.get("SCHEDULE_TIME");
		    		if(tstmp != null){
		    			scheduleTime = tstmp.getTime();
		    		}
		    		if(scheduleTime != -1 && (scheduleTime <=System.currentTimeMillis())) {
						list.add(reportId);
		    		}
				}
	    	}
		}
		catch(Exception ee) {
			// Any failure is printed and the IDs gathered so far are returned, so an error looks
			// like a short or empty list.
			ee.printStackTrace();
		}
		return list;
    }

    /**
     * Returns every REPORTID in ReportConfigToRuleIdMapping without filtering; a failure is logged
     * and the partial list returned.
     */
    public List getOldCorrelationScheduleReports() {
	    List<Long> reports = new ArrayList<Long>();
        try
        {
        	SelectQuery selectQuery = new SelectQueryImpl(new Table("ReportConfigToRuleIdMapping"));
			selectQuery.addSelectColumn(Column.getColumn("ReportConfigToRuleIdMapping", "REPORTID"));
			selectQuery.addSelectColumn(Column.getColumn("ReportConfigToRuleIdMapping", "RULEID"));
			
			DataObject dataObject = DataAccess.get(selectQuery);
			Iterator<Row> iterator = dataObject.getRows("ReportConfigToRuleIdMapping");
			while (iterator.hasNext())
			{
				Row row = iterator.next();
				reports.add((Long)row.get("REPORTID"));
			}
        }
        catch (Exception e)
        {
        	LOGGER.log(Level.WARNING,e.getMessage(),e);
        }
        return reports;
	}

    /**
     * Returns the IDs of ReportConfig rows whose REPORTTYPE is "SYSLOG-SESACT"; errors are logged
     * and the partial list returned.
     */
    public List getOldSessionActivityScheduleReports()
    {
	    List<Long> reports = new ArrayList<Long>();
        try
        {
        	SelectQuery selectQuery = new SelectQueryImpl(new Table("ReportConfig"));
			selectQuery.addSelectColumn(Column.getColumn("ReportConfig", "REPORTID"));
			selectQuery.addSelectColumn(Column.getColumn("ReportConfig", "REPORTTYPE"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("ReportConfig", "REPORTTYPE"), "SYSLOG-SESACT", 0)); //No I18N

			DataObject dataObject = DataAccess.get(selectQuery);
			Iterator iterator = dataObject.getRows("ReportConfig");
			while (iterator.hasNext())
			{
				Row row = (Row) iterator.next();
				reports.add((Long) row.get("REPORTID"));
			}
        }
        catch (Exception e)
        {
        	LOGGER.log(Level.WARNING,e.getMessage(),e);
        }
        return reports;
	}

	/**
	 * Builds the row without storing it, and reads taskName, reportID and nonworkHour at call
	 * time. Start and end times may be null, as the hourly branches pass them.
	 */
	private Row addTaskDetailsRow(String type,String details,int repCrit,String startTime,String endTime) throws Exception{
	Row tdRow = new Row("TaskDetails");
	tdRow.set("TASKNAME",taskName);
	tdRow.set("REPORTID",reportID);
	tdRow.set("REPORT_CRITERIA",new Integer(repCrit));
	tdRow.set("REPORT_START_TIME",startTime);
	tdRow.set("REPORT_END_TIME",endTime);
	tdRow.set("NON_WORK_HOUR",nonworkHour);
	tdRow.set("TYPE",type);
	tdRow.set("DETAILS",details);
	return tdRow;
	}
	/**
	 * Codes outside 1–12 come back as their decimal text, so 13 gives "13".
	 */
	public static String getTimeCriteria(int criteria){
		switch(criteria) {
			case PREVIOUSDAY      : return "PREVIOUSDAY";
			case LAST24HRS        : return "LAST24HRS";
			case PREVIOUSWEEK_WEEKDAY: return "PREVIOUSWEEK_WEEKDAY";
			case LAST7DAYS_WEEKDAY  : return "LAST7DAYS_WEEKDAY";
			case PREVIOUSWEEK_FULL  : return "PREVIOUSWEEK_FULL";
			case LAST7DAYS_FULL  : return "LAST7DAYS_FULL";
			case PREVIOUSMONTH_WEEKDAY: return "PREVIOUSMONTH_WEEKDAY";
			case LAST30DAYS_WEEKDAY : return "LAST30DAYS_WEEKDAY";
			case PREVIOUSMONTH_FULL  : return "PREVIOUSMONTH_FULL";
			case LAST30DAYS_FULL  : return "LAST30DAYS_FULL";
			case PREVIOUSHOUR  : return "PREVIOUSHOUR";
			case LAST60MNS  : return "LAST60MNS";
		}
		return ("" +criteria);
	}

}
