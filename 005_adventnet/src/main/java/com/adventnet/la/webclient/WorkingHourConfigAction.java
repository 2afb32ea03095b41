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
                int startTimeValue = Integer.parseInt(startTime);
                int endTimeValue = Integer.parseInt(endTime);
                if(startTimeValue<0||startTimeValue>23||endTimeValue<0||endTimeValue>23){
                    request.setAttribute("statusMessage","Invalid Range Entries   "+startTime+"-"+endTime);
                    setUIValues(request);
                    return mapping.findForward("success");
                }
                StringBuffer workingHours = new StringBuffer();
                for(int i=startTimeValue;i<endTimeValue;i++) {
                    workingHours.append(i);
                    workingHours.append(",");
                }
                workingHours.append(endTime);
                try {
                    DepartmentUtil.setWorkingHourStartTime(startTimeValue);
                    DepartmentUtil.setWorkingHourEndTime(endTimeValue);
                    DepartmentUtil.setWorkingHours(workingHours.toString());
                    DepartmentUtil.setAdvCheck("false");
                    DepartmentUtil.updateWorkingHours();
                    DepartmentUtil.populateWorkNonWorkList();
                }catch(Exception ee) {
                    ee.printStackTrace();
                }
            }else if(radioSelect.equalsIgnoreCase("advanced")){
                try {
                    String advEntries = request.getParameter("advHours");
                    String timeRange=getTimeRange(advEntries,request);
                    if(timeRange!=null && !"".equals(timeRange)) {
                        DepartmentUtil.setWorkingHourStartTime(0);
                        DepartmentUtil.setWorkingHourEndTime(0);
                        DepartmentUtil.setAdvCheck("true");
                        DepartmentUtil.setWorkingHours(timeRange);
                        DepartmentUtil.updateWorkingHours();
                        DepartmentUtil.populateWorkNonWorkList();
                    }
                }catch(Exception ee) {
                    ee.printStackTrace();
                }
            }
            setUIValues(request);
            return mapping.findForward("success");
        }
        setUIValues(request);
        return mapping.findForward("success");
    }

    private void setUIValues(HttpServletRequest request) {
        request.setAttribute("advCheck",DepartmentUtil.getAdvCheck());
        request.setAttribute("workingHourStart",DepartmentUtil.getWorkingHourStartTime()+"");
        request.setAttribute("workingHourEnd",DepartmentUtil.getWorkingHourEndTime()+"");
        request.setAttribute("advTextBox",DepartmentUtil.getWorkingHours());
    }

    private void setUIAdvValues(HttpServletRequest request) {
        request.setAttribute("advCheck",DepartmentUtil.getAdvCheck());
        request.setAttribute("workingHourStart",DepartmentUtil.getWorkingHourStartTime()+"");
        request.setAttribute("workingHourEnd",DepartmentUtil.getWorkingHourEndTime()+"");
        request.setAttribute("advTextBox",DepartmentUtil.getWorkingHours());
    }

    private String getTimeRange(String inputTime, HttpServletRequest request) {
        String wrongEntry = "";
        StringTokenizer stk = new StringTokenizer(inputTime,",");
        List myTimeList = new ArrayList();
        while(stk.hasMoreElements()){
            String time=stk.nextToken();
            if(time.indexOf("-")>0){
                int separator = time.indexOf("-");
                int start = Integer.parseInt(time.substring(0,separator));
                int end = Integer.parseInt(time.substring(separator+1));
                if(start>end){
                    request.setAttribute("statusMessage","Invalid Range Entries   "+time);
                    return wrongEntry;
                }else{
                    if(start<0||start>23||end<=0||end>23){
                        request.setAttribute("statusMessage","Invalid Range Entries   "+time);
                        return wrongEntry;
                    }
                    for(int i=start;i<=end;i++)
                        myTimeList.add(new Integer(i));
                }
            }else{
                myTimeList.add(new Integer(time));
            }
        }
        Object[] myObjList = myTimeList.toArray();
        Arrays.sort(myObjList);
        List showlist = Arrays.asList(myObjList);
        StringBuffer showTime = new StringBuffer();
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
        showTime.append(lastEntry);
        return showTime.toString();
    }
}
