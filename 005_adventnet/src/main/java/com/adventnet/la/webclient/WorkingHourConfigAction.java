/*
 * Struts action that shows and updates the working-hours setting kept by DepartmentUtil. perform
 * updates only when updateWorkingHour is true: general mode turns a start and end hour into a
 * comma-separated hour list, and advanced mode turns free-form hours and ranges into a sorted list
 * without repeats through getTimeRange. Each valid update passes the values to DepartmentUtil
 * setters, then calls updateWorkingHours and populateWorkNonWorkList. Every path ends by copying
 * DepartmentUtil's current values into request attributes and forwarding to success, with
 * statusMessage set when input or update fails.
 */
package com.adventnet.la.webclient;

import com.adventnet.la.util.DepartmentUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WorkingHourConfigAction extends Action {

    private static final Logger LOGGER = Logger.getLogger(WorkingHourConfigAction.class.getName());
    public ActionForward perform(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String updateWH = request.getParameter("updateWorkingHour");
        String radioSelect = request.getParameter("radioSelect");
        if ("true".equals(updateWH)) {
            if(radioSelect.equalsIgnoreCase("general")){
                String startTime = request.getParameter("workingHourStart");
                String endTime = request.getParameter("workingHourEnd");
                int startTimeValue;
                int endTimeValue;
                try {
                    // Non-numeric hours stop here with a message, before any DepartmentUtil setter
                    // has run.
                    startTimeValue = Integer.parseInt(startTime);
                    endTimeValue = Integer.parseInt(endTime);
                } catch (NumberFormatException nfe) {
                    request.setAttribute("statusMessage","Invalid Range Entries   "+startTime+"-"+endTime);
                    setUIValues(request);
                    return mapping.findForward("success");
                }
                // Both hours must lie in 0 to 23; equal hours are allowed.
                if(startTimeValue<0||startTimeValue>23||endTimeValue<0||endTimeValue>23){
                    request.setAttribute("statusMessage","Invalid Range Entries   "+startTime+"-"+endTime);
                    setUIValues(request);
                    return mapping.findForward("success");
                }
                StringBuffer workingHours = new StringBuffer();
                // A start later than the end is a shift across midnight: 22 to 6 gives the hours
                // 0 to 6 and 22 to 23, the way the reports read a reversed hour pair.
                int firstHour = startTimeValue>endTimeValue ? 0 : startTimeValue;
                // Example 9 to 17: the loop writes 9 through 16, each followed by a comma, and the
                // end hour closes the list, giving 9,10,...,16,17; 9 to 9 gives just 9.
                for(int i=firstHour;i<endTimeValue;i++) {
                    workingHours.append(i);
                    workingHours.append(",");
                }
                workingHours.append(endTime);
                if(startTimeValue>endTimeValue){
                    for(int i=startTimeValue;i<=23;i++) {
                        workingHours.append(",");
                        workingHours.append(i);
                    }
                }
                try {
                    DepartmentUtil.setWorkingHourStartTime(startTimeValue);
                    DepartmentUtil.setWorkingHourEndTime(endTimeValue);
                    DepartmentUtil.setWorkingHours(workingHours.toString());
                    // False marks general mode; setUIValues passes it back as the advCheck
                    // attribute.
                    DepartmentUtil.setAdvCheck("false");
                    DepartmentUtil.updateWorkingHours();
                    DepartmentUtil.populateWorkNonWorkList();
                }catch(Exception ee) {
                    ee.printStackTrace();
                    request.setAttribute("statusMessage","Unable to update working hours");
                }
            }else if(radioSelect.equalsIgnoreCase("advanced")){
                try {
                    String advEntries = request.getParameter("advHours");
                    String timeRange=getTimeRange(advEntries,request);
                    // An empty result means getTimeRange rejected an entry and already set
                    // statusMessage, so nothing is stored.
                    if(timeRange!=null && !"".equals(timeRange)) {
                        // Advanced mode stores 0 for both start and end; only the hour list
                        // carries the setting.
                        DepartmentUtil.setWorkingHourStartTime(0);
                        DepartmentUtil.setWorkingHourEndTime(0);
                        DepartmentUtil.setAdvCheck("true");
                        DepartmentUtil.setWorkingHours(timeRange);
                        DepartmentUtil.updateWorkingHours();
                        DepartmentUtil.populateWorkNonWorkList();
                    }
                }catch(Exception ee) {
                    ee.printStackTrace();
                    request.setAttribute("statusMessage","Invalid entries or unable to update working hours");
                }
            }
            setUIValues(request);
            return mapping.findForward("success");
        }
        setUIValues(request);
        return mapping.findForward("success");
    }

    /**
     * Copies DepartmentUtil's current values into request attributes, turning the start and end
     * hours into strings.
     */
    private void setUIValues(HttpServletRequest request) {
        request.setAttribute("advCheck",DepartmentUtil.getAdvCheck());
        request.setAttribute("workingHourStart",DepartmentUtil.getWorkingHourStartTime()+"");
        request.setAttribute("workingHourEnd",DepartmentUtil.getWorkingHourEndTime()+"");
        request.setAttribute("advTextBox",DepartmentUtil.getWorkingHours());
    }

    /**
     * Writes the same four attributes as setUIValues.
     */
    private void setUIAdvValues(HttpServletRequest request) {
        request.setAttribute("advCheck",DepartmentUtil.getAdvCheck());
        request.setAttribute("workingHourStart",DepartmentUtil.getWorkingHourStartTime()+"");
        request.setAttribute("workingHourEnd",DepartmentUtil.getWorkingHourEndTime()+"");
        request.setAttribute("advTextBox",DepartmentUtil.getWorkingHours());
    }

    /**
     * Parses comma-separated entries, each a single hour or an inclusive range a-b, into a sorted
     * hour list without repeats. Any out-of-range entry or reversed range sets statusMessage and
     * returns an empty string; a non-numeric entry throws NumberFormatException to the caller.
     */
    private String getTimeRange(String inputTime, HttpServletRequest request) {
        String wrongEntry = "";
        StringTokenizer stk = new StringTokenizer(inputTime,",");
        List myTimeList = new ArrayList();
        while(stk.hasMoreElements()){
            String time=stk.nextToken();
            // A hyphen after the first character marks a range; a leading hyphen, as in -3, is
            // read as a single negative hour and rejected.
            if(time.indexOf("-")>0){
                int separator = time.indexOf("-");
                int start = Integer.parseInt(time.substring(0,separator));
                int end = Integer.parseInt(time.substring(separator+1));
                if(start>end){
                    request.setAttribute("statusMessage","Invalid Range Entries   "+time);
                    return wrongEntry;
                }else{
                    // A range must start in 0 to 23 and end in 1 to 23, so 0-0 is rejected while a
                    // single 0 is accepted.
                    if(start<0||start>23||end<=0||end>23){
                        request.setAttribute("statusMessage","Invalid Range Entries   "+time);
                        return wrongEntry;
                    }
                    for(int i=start;i<=end;i++)
                        myTimeList.add(new Integer(i));
                }
            }else{
                int single = Integer.parseInt(time);
                if(single<0||single>23){
                    request.setAttribute("statusMessage","Invalid Range Entries   "+time);
                    return wrongEntry;
                }
                myTimeList.add(new Integer(single));
            }
        }
        // Arrays.sort orders the Integer values numerically, so duplicates sit next to each other
        // and are dropped by comparing each value with the one before it.
        Object[] myObjList = myTimeList.toArray();
        Arrays.sort(myObjList);
        List showlist = Arrays.asList(myObjList);
        StringBuffer showTime = new StringBuffer();
        // Example 9-11,10,14: sorted 9,10,10,11,14; the loop writes 9,10,11, and the last entry 14
        // differs from 11, so it is appended to give 9,10,11,14.
        for(int i=0;i<showlist.size()-1;i++){
            if(i==0){
                String uniqtime=showlist.get(i).toString();
                showTime.append(uniqtime);
                showTime.append(",");
            }else{
                String current = showlist.get(i).toString();
                String previous = showlist.get(i-1).toString();
                if(!current.equals(previous)){
                    showTime.append(current);
                    showTime.append(",");
                }
            }
        }
        String lastEntry=showlist.get(showlist.size()-1).toString();
        // When the last value repeats the one before, it was already written, so only the trailing
        // comma is removed: 5,5 gives 5.
        if(showlist.size()>1 && lastEntry.equals(showlist.get(showlist.size()-2).toString())){
            showTime.setLength(showTime.length()-1);
        }else{
            showTime.append(lastEntry);
        }
        return showTime.toString();
    }
}
