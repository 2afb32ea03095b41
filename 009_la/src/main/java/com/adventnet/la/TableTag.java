/*
 * A JSP tag that turns request parameters into a report context, builds a TableDatasetModel for
 * the named building block and publishes it in page scope under the given attribute name.
 * doStartTag does all the work and always includes the body. doEndTag resets every field so a
 * reused handler starts clean.
 */
package com.adventnet.la;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class TableTag extends TagSupport
{
	private String rbbname    = null;
	private String title      = null;
	private String type       = null;
	private String xColumn    = null;
	private String yColumn	  = null;
	private String attribute  = null;
	private boolean useParams = true;
	private Map reportCtxt	  = null;
	private boolean setRecordCount = false;

	public TableTag(){}
   
	public void setRbbname(String value)
	{
		rbbname = value;
	} 

	public void setAttribute(String value)
    {
		attribute = value;
    }

	/**
	 * Any value other than a case-insensitive "true" turns parameter copying off.
	 */
	public void setUseparams(String value)
    {
		useParams = Boolean.valueOf(value).booleanValue();
	}

	public int doStartTag() throws JspException
    {  
		String frm_index = null;
		String to_index  = null;

		reportCtxt	  = new HashMap();
		 

		if(useParams)
        {
			// Only the first value of a repeated parameter is kept.
			Map map = pageContext.getRequest().getParameterMap();
			Iterator it = map.keySet().iterator();
			while(it.hasNext())
			{
				String key = (String) it.next();

				String array[] = (String[])map.get(key);
				String value = array[0];
				reportCtxt.put(key, value);
				
			}
			
            frm_index = pageContext.getRequest().getParameter("FROM_INDEX");
            to_index = pageContext.getRequest().getParameter("RANGE");
			
            // When both parameters are missing, the window defaults to rows 0 to 5.
            if((frm_index == null) && (to_index == null))
            {
            	frm_index ="0"; 
            	to_index ="5";
            }
			else
			{
				// FROM_INDEX is 1-based in the request; for example, 11 becomes "10", while 0
				// stays "0".
				long l = Long.parseLong(frm_index);
				if(l > 0)
					frm_index = (l -1) + "";
			}
			reportCtxt.put("Start_Index",frm_index);
			reportCtxt.put("End_Index",to_index);

			// Either flag marks a complete-data request, which later shows the total row and sets
			// the indexes and record count.
			if("true".equals((String)reportCtxt.get("completeData")) || reportCtxt.get("totalRecords") != null)
			{
				reportCtxt.put("completeData","true");
				setRecordCount = true;
			}
		}

		// This default applies even when parameters are not copied.
		if(reportCtxt.get("rowCount") == null)
			reportCtxt.put("rowCount","10");

		// Setting this value for Applying Time Criteria
		String applyTimeCriteria = (String)pageContext.getRequest().getAttribute("applyTimeCriteria");

		if("true".equals(applyTimeCriteria))
			reportCtxt.put("applyTimeCriteria",applyTimeCriteria);

						   
		// A null result is only logged to stderr, and the attribute is left unset.
		TableDatasetModel data = SQLConstructor.generateReport(rbbname,reportCtxt,2);

		if(data != null)
        {
			pageContext.setAttribute(attribute,data);
			data.setReportContext(reportCtxt);
			pageContext.setAttribute("orderBy", (String)reportCtxt.get("orderBy"));
			pageContext.setAttribute("mode", (String)reportCtxt.get("mode"));
			// Appends the total row, if one was computed.
			if(setRecordCount)
				data.formatData(true);

            if(setRecordCount)
            {
				data.setStartIndex(Long.parseLong((String)reportCtxt.get("Start_Index")));
				// TO_INDEX, when supplied, takes precedence over the End_Index derived from RANGE.
				if(reportCtxt.get("TO_INDEX") != null) // Complete Data Reports.
					data.setEndIndex(Long.parseLong((String)reportCtxt.get("TO_INDEX")));
				else if(reportCtxt.get("End_Index") != null)
					data.setEndIndex(Long.parseLong((String)reportCtxt.get("End_Index")));
				pageContext.setAttribute("RECORDS_COUNT","" + data.getTotalRecordsCount());
				pageContext.setAttribute("completeData","true");
            }
			
		}
		else
		{
			System.err.println("Data Null TableDatasetModel in Tag");
		}  
			
				
		return EVAL_BODY_INCLUDE;
	}


	/**
	 * Clears state before the container reuses this handler.
	 */
	public int doEndTag()
    {
		init();
		return EVAL_PAGE;
	}
					
	private void init()
    {
		rbbname = null;
		title   = null;
		type    = null;
		xColumn = null;
		yColumn = null;
		attribute = null;
		useParams = true;
		reportCtxt= null;
		setRecordCount = false;
	}

	public static void main(String arg[])
    {
		TableTag tag = new TableTag();
		HashMap m = new HashMap();
		m.put("ABC","abc");
	}
}
