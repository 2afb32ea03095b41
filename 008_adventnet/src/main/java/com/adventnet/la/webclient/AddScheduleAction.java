/*
 * Saves a report's schedule and mail settings from one form post. execute parses the reportId
 * request parameter and passes the form and the raw id string to ScheduleUtil. It then runs two
 * UpdateQuery calls on the ReportConfig row with that REPORTID: first mail and subject, then
 * report format. Each update turns any exception into a RuntimeException, so a failure stops the
 * later steps and reaches the caller.
 */
package com.adventnet.la.webclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddScheduleAction extends Action{




	public void updateMail(String mail,String mailSubject,Long reportId)
	{
		try
		{
			UpdateQuery subCondition=new UpdateQueryImpl("ReportConfig");
			subCondition.setUpdateColumn("MAILID",mail);
			// A null or whitespace-only subject, e.g. "  ", is written as null rather than as
			// blanks; any other subject is written untrimmed.
			if(mailSubject==null || mailSubject.trim().isEmpty()) {
				subCondition.setUpdateColumn("SUBJECT", null);	
			}
			else {
				subCondition.setUpdateColumn("SUBJECT", mailSubject);
			}
			Criteria crt=new Criteria(new Column("ReportConfig","REPORTID"),reportId,0);
			subCondition.setCriteria(crt);
			DataAccess.update(subCondition);
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
			throw new RuntimeException(ee);
		}
	}

	public void updateReportData(String reportType,Long reportId)
	{
		try
		{
			UpdateQuery subCondition=new UpdateQueryImpl("ReportConfig");
			subCondition.setUpdateColumn("REPORTFORMAT",reportType);
			Criteria crt=new Criteria(Column.getColumn("ReportConfig","REPORTID"),reportId,0);
			subCondition.setCriteria(crt);
			DataAccess.update(subCondition);
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
			throw new RuntimeException(ee);
		}
	}


	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception {
		AddScheduleForm addSchForm = (AddScheduleForm)form;
		String reportId = request.getParameter("reportId");
		// The id is parsed before anything is saved, so a missing or non-numeric reportId throws
		// NumberFormatException and no update runs.
		Long id = Long.valueOf(reportId);
		new ScheduleUtil().execute(addSchForm, reportId);
		updateMail(addSchForm.getMail(), addSchForm.getMailSubject(), id);
		updateReportData(addSchForm.getReportType(), id);
// Returning null tells Struts the response is complete and no view is forwarded to.
return null;
	}


}
