/*
 * Holds the fields of the schedule form as raw strings, which Struts fills by matching request
 * parameter names to the setters. Nothing is parsed or checked here, so code reading the getters
 * must handle null, empty or malformed values itself. AddScheduleAction reads the mail address,
 * mail subject and report type from it and hands the whole form to ScheduleUtil. validate reports
 * no errors, so every submission reaches the action.
 */
package com.adventnet.la.webclient;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class AddScheduleForm extends ActionForm{



	private String taskName;
	private String profileName;
	/**
	 * Kept apart from profileName with its own getter and setter; the two values are never copied
	 * into each other here.
	 */
	private String proName;
	private String taskType;
	/**
	 * Written by AddScheduleAction to the REPORTFORMAT column of ReportConfig unchanged.
	 */
	private String reportType;
	/**
	 * The hourly, daily, weekly and monthly groups each keep hours, minutes and a time criterion
	 * as separate strings, so combining them into one time is left to the code that reads them.
	 */
	private String hourlyHrs;
	private String hourlyMns;
	private String hourlyTimeCrit;
	private String dailyHrs;
	private String dailyMns;
	private String dailyTimeCrit;
	/**
	 * The check fields, like every other field here except hiddenField, stay null unless the
	 * matching parameter is submitted.
	 */
	private String dailyCheck;
	private String weeklyHrs;
	private String weeklyMns;
	private String weeklyTimeCrit;
	private String weeklyCheck;
	private String weekDay;
	private String monthHrs;
	private String monthMns;
	private String monthTimeCrit;
	private String monthCheck;
	private String monthDay;
	private String onceOnlyTime;
	private String onceTimeCrit;
	private String startTime;
	private String endTime;
    /**
     * Stored by AddScheduleAction into MAILID exactly as received, including null.
     */
    private String mail;
    /**
     * A null or blank subject ends up as null in ReportConfig, because updateMail replaces it
     * before writing.
     */
    private String mailSubject;
	private String nonworkHour;
	/**
	 * The only field with a default: it reads "true" until a submitted hiddenField parameter
	 * replaces it.
	 */
	private String hiddenField="true";



	/**
	 * Struts calls each setter with the raw parameter text; a parameter that is not sent leaves
	 * its field as it was.
	 */
	public void setTaskName(String taskName)
	{
		this.taskName=taskName;
	}
	 public void setProfileName(String profileName)
	{
		this.profileName=profileName;
	}
	 public void setTaskType(String taskType)
	{
		this.taskType=taskType;
	}
	 public void setReportType(String reportType)
	{
		this.reportType=reportType;
	}
	 public void setHourlyHrs(String hourlyHrs)
	{
		this.hourlyHrs=hourlyHrs;
	}
	 public void setHourlyMns(String hourlyMns)
	{
		this.hourlyMns=hourlyMns;
	}
	 public void setHourlyTimeCrit(String hourlyTimeCrit)
	{
		this.hourlyTimeCrit=hourlyTimeCrit;
	}
	 public void setDailyHrs(String dailyHrs)
	{
		this.dailyHrs=dailyHrs;
	}
	 public void setDailyMns(String dailyMns)
	{
		this.dailyMns=dailyMns;
	}
	 public void setDailyTimeCrit(String dailyTimeCrit)
	{
		this.dailyTimeCrit=dailyTimeCrit;
	}
	 public void setDailyCheck(String dailyCheck)
	{
		this.dailyCheck=dailyCheck;
	}
	 public void setWeeklyHrs(String weeklyHrs)
	{
		this.weeklyHrs=weeklyHrs;
	}
	 public void setWeeklyMns(String weeklyMns)
	{
		this.weeklyMns=weeklyMns;
	}
	 public void setWeeklyTimeCrit(String weeklyTimeCrit)
	{
		this.weeklyTimeCrit=weeklyTimeCrit;
	}
	 public void setWeeklyCheck(String weeklyCheck)
	{
		this.weeklyCheck=weeklyCheck;
	}
	 public void setWeekDay(String weekDay)
	{
		this.weekDay=weekDay;
	}
	 public void setMonthHrs(String monthHrs)
	{
		this.monthHrs=monthHrs;
	}
	 public void setMonthMns(String monthMns)
	{
		this.monthMns=monthMns;
	}
	 public void setMonthTimeCrit(String monthTimeCrit)
	{
		this.monthTimeCrit=monthTimeCrit;
	}
	 public void setMonthCheck(String monthCheck)
	{
		this.monthCheck=monthCheck;
	}
	 public void setMonthDay(String monthDay)
	{
		this.monthDay=monthDay;
	}
	 public void setOnceOnlyTime(String onceOnlyTime)
	{
		this.onceOnlyTime=onceOnlyTime;
	}
	 public void setOnceTimeCrit(String onceTimeCrit)
	{
		this.onceTimeCrit=onceTimeCrit;
	}
	 public void setStartTime(String startTime)
	{
		this.startTime=startTime;
	}
	 public void setEndTime(String endTime)
	{
		this.endTime=endTime;
	}
	 public void setNonworkHour(String nonworkHour)
	{
		this.nonworkHour=nonworkHour;
	}
	 public void setHiddenField(String hiddenField)
	{
		this.hiddenField=hiddenField;
	}


	 /**
	  * The mail getter and setter are read by AddScheduleAction.execute after ScheduleUtil has
	  * run.
	  */
	 public String getMail()
		{
		    return mail;
		}
	    public void setMail(String mail)
		{
			this.mail=mail;
		}
	    
		public String getMailSubject()
		{
		    return mailSubject;
		}
	    public void setMailSubject(String mailSubject)
		{
			this.mailSubject=mailSubject;
		}
	 public String getTaskName()
	{
		return taskName;
	}

	 public String getProName()
	{
		return proName;
	}

	 public void setProName(String proName)
	{
		this.proName=proName;
	}


	public String getProfileName()
	{
		return profileName;
	}
	 public String getTaskType()
	{

		return taskType;
	}
	 public String getReportType()
	{
		return reportType;
	}
	 public String getHourlyHrs()
	{
		return hourlyHrs;
	}
	 public String getHourlyMns()
	{
		return hourlyMns;
	}
	 public String getHourlyTimeCrit()
	{
		return hourlyTimeCrit;
	}
	 public String getDailyHrs()
	{
		return dailyHrs;
	}
	 public String getDailyMns()
	{
		return dailyMns;
	}
	 public String getDailyTimeCrit()
	{
		return dailyTimeCrit;
	}
	 public String getDailyCheck()
	{
		return dailyCheck;
	}
	 public String getWeeklyHrs()
	{
		return weeklyHrs;
	}
	 public String getWeeklyMns()
	{
		return weeklyMns;
	}
	 public String getWeeklyTimeCrit()
	{
		return weeklyTimeCrit;
	}
	 public String getWeeklyCheck()
	{
		return weeklyCheck;
	}
	 public String getWeekDay()
	{
		return weekDay;
	}
	 public String getMonthHrs()
	{
		return monthHrs;
	}
	 public String getMonthMns()
	{
		return monthMns;
	}
	 public String getMonthTimeCrit()
	{
		return monthTimeCrit;
	}
	 public String getMonthCheck()
	{
		return monthCheck;
	}
	 public String getMonthDay()
	{
		return monthDay;
	}
	 public String getOnceOnlyTime()
	{
		return onceOnlyTime;
	}
	 public String getOnceTimeCrit()
	{
		return onceTimeCrit;
	}
	 public String getStartTime()
	{
		return startTime;
	}
	 public String getEndTime()
	{
		return endTime;
	}
	 public String getNonworkHour()
	{
		return nonworkHour;
	}
	 public String getHiddenField()
	{
		return hiddenField;
	}




	 /**
	  * Returning null tells Struts there are no validation errors, so no input is rejected before
	  * execute runs.
	  */
	 public ActionErrors validate(ActionMapping mapping,HttpServletRequest request) {
		 ActionErrors errors = null;
		  return errors;
    }

}
