/*
 * Works out the reporting time window for one HTTP request and returns it as a TimePack. Request
 * parameters win over session attributes, and any parameter found is saved into the session, so a
 * chosen range stays in effect on later requests. loadTime must run first because it puts default
 * or refreshed startDate and endDate values into the session. getTimePack then picks an explicit
 * date range, a named time frame, or the default pack, in that order. The session's client time
 * zone is used when present, otherwise the server default.
 */
package com.adventnet.la;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class HtmlTimePack {
		
    private static final Logger LOGGER = Logger.getLogger(HtmlTimePack.class.getName());
	/**
	 * Read once when the object is built; when true, the request attribute below forces date-range
	 * mode unless a DateRange parameter or session value says otherwise.
	 */
	boolean isAdminServer=("true").equals(System.getProperty("isAdminServer"));
	HttpServletRequest request = null;
	
	public HtmlTimePack(HttpServletRequest request){
		this.request = request;
	}

	public TimePack getTimePack(){
			
			request.setAttribute("applyTimeCriteria","true");
	
		if(isAdminServer){
				request.setAttribute("DateRange","true");
	   		} 
			
			// Has to run before the lookups below so that getTimeParameter can fall back to the
			// session dates it sets.
			loadTime(request);

			String dateRange = getTimeParameter("DateRange",request);
			// The request attribute is only a fallback. A DateRange value from the request or the
			// session takes precedence, even over the admin-server setting.
			if(dateRange == null){
				dateRange = (String)request.getAttribute("DateRange");
			}
			
			TimePack pack = null;
			HttpSession session = request.getSession();
			String zoneID = (String)session.getAttribute("clientTimeZoneID");
			TimeZone timeZone = (zoneID == null) ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneID);

			// A date range beats a time frame. When neither applies, the no-argument pack for the
			// time zone is used.
			if("true".equalsIgnoreCase(dateRange)){
				 pack = new TimePack(getTimeParameter("startDate",request), getTimeParameter("endDate",request), timeZone);
			}else if(getTimeParameter("timeFrame",request) != null)
					pack = new TimePack(getTimeParameter("timeFrame",request),timeZone);
				else{
					//default
					pack = new TimePack(timeZone);
				}

					
			return pack;
	   }

	/**
	 * Returns the request parameter and copies it into the session. When the parameter is absent
	 * it returns the session value, which may be null.
	 */
	private String getTimeParameter(String key, HttpServletRequest request){
		String value = request.getParameter(key);
		HttpSession session = request.getSession();
		if(value == null){
			value = (String)session.getAttribute(key);
		}else{
			session.setAttribute(key,value);
		}
		
		return value;
	}

	private void loadTime(HttpServletRequest request){

		HttpSession session = request.getSession();
		
		// In demo mode the session dates are always overwritten with the demo properties, whatever
		// the request holds.
		Boolean isDemo = Boolean.valueOf(System.getProperty("isDemo","false")).booleanValue();
		if(isDemo){
				session.setAttribute("startDate",System.getProperty("demoStartDate"));
				session.setAttribute("endDate",System.getProperty("demoEndDate"));
		}else if(request.getParameter("startDate") == null && request.getParameter("endDate") == null){
			String zoneID = (String)session.getAttribute("clientTimeZoneID");
			TimeZone timeZone = (zoneID == null) ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneID);
			TimePack todayTimePack = new TimePack(timeZone);
			if(session.getAttribute("startDate") != null && session.getAttribute("endDate") != null){
				String startDate = (String)session.getAttribute("startDate");
				String endDate = (String)session.getAttribute("endDate");
				TimePack timePack = new TimePack(startDate, endDate, timeZone);
				// The absolute gap between the stored end time and the default pack's end time.
				// For example, a stored end 5 minutes off gives 300000 ms, which is below the
				// 600000 ms limit, so endDate is moved to the current end while startDate is kept.
				long delta=(todayTimePack).getEndTimeInLong()-(timePack).getEndTimeInLong();
				delta=delta>=0?delta:-delta;
				if(delta<TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES)){
					LOGGER.log(Level.FINE, "Going to update time as the diff is greater than 10 mins");	
					session.setAttribute("endDate",todayTimePack.getEndDate());
				}
			}else{
				// Reached when either session date is missing; both are replaced with the default
				// pack's dates.
				String startDate = todayTimePack.getStartDate();
				String endDate = todayTimePack.getEndDate();
				session.setAttribute("startDate",startDate);
				session.setAttribute("endDate",endDate);
			}
		}
		
				
	}
}
