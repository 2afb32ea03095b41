/*
 * Answers chart and table requests for cloud usage reports with JSON text built by CloudDataUtil,
 * and treats GET and POST the same way. The repType parameter picks the branch. A few fixed names
 * return lists or apply repository changes directly. Any other name is looked up in the usage and
 * drilldown maps to choose a report name and a display style, after a report context is filled
 * from the request and session. Drilldown reports return a table array, an export parameter
 * returns export link details, a named report returns graph data, and anything unmatched falls
 * back to dashboard data.
 */
package com.adventnet.la;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudControlServlet
        extends HttpServlet {

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        HttpSession session = request.getSession();
        String responseJSON = processCloundControlRequest(request, response, session);
        response.getWriter().write(responseJSON);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        HttpSession session = request.getSession();
        String responseJSON = processCloundControlRequest(request, response, session);
        response.getWriter().write(responseJSON);
    }

    private String processCloundControlRequest(HttpServletRequest request, HttpServletResponse response, HttpSession session)
            throws ServletException, IOException {

        JSONObject jsonObj = null;
        JSONArray jsonArr = null;

        //check the report type to drill down from there
        String reportType = request.getParameter("repType");
        if (reportType == null) {
            // A missing repType gets an empty body, not an error status.
            return "";
        }
        //getting the device list from session
        if ("devList".equals(reportType)) {
            jsonArr = CloudDataUtil.getDropdownDeviceList(session);
            return jsonArr.toString();
        }
        //is it a request from cloud repository report?
        if ("db".equals(reportType)) {
            jsonArr = CloudDataUtil.getCloudRepository();
            return jsonArr.toString();
        }
        if ("catList".equals(reportType)) {
            jsonArr = CloudDataUtil.getCloudCategoryList();
            return jsonArr.toString();
        }

        // CloudRepository changes
        if ("repository".equals(reportType)) {
            jsonObj = CloudDataUtil.handleRepositoryChanges(request);
            return jsonObj.toString();
        }


        // The same context map feeds the table, export, graph and dashboard branches below, so it
        // is filled before any of them runs.
        Map reportCtxt = new HashMap();
        CloudDataUtil.prePopulateReportContext(reportCtxt, request, session);
        Map<String, String> cloudUsageMap = CloudDataUtil.getCloudUsageMap();
        Map<String, String> cloudDrilldownMap = CloudDataUtil.getCloudDrilldownMap();

        String rbbName = null;
        boolean formatDate = false;
        boolean tableDisplay = false;
        // cloudUsage is tested before the maps, so a map entry under that key is never used. A
        // usage map hit turns on date formatting, and a drilldown map hit selects table output.
        if ("cloudUsage".equals(reportType)) {
            rbbName = "Cloud Category Usage Graph";
        } else if (cloudUsageMap.containsKey(reportType)) {
            rbbName = cloudUsageMap.get(reportType);
            formatDate = true;
        } else if (cloudDrilldownMap.containsKey(reportType)) {
            rbbName = cloudDrilldownMap.get(reportType);
            tableDisplay = true;
        }

        // If building the table fails, the request is answered with an empty string.
        if (tableDisplay) {
            try {
                jsonArr = CloudDataUtil.getTableJsonArrayObject(rbbName, reportCtxt);
                return jsonArr.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        // Export is checked before the graph branch. A request that names both a usage report and
        // an export gets export links; the export value is mapped to a report group name through
        // getPDFExportMap.
        String exportOption = request.getParameter("export");
        if (exportOption != null) {
            String rbbgName = (String) CloudDataUtil.getPDFExportMap().get(exportOption);
            jsonObj = CloudDataUtil.getExportLinkDetails(rbbgName, reportCtxt, request);
            return jsonObj.toString();
        } else {
            if (rbbName != null) {
                try {
                    CloudDataUtil.populateXYcolumns(rbbName, reportCtxt);
                    Object jsonArray = CloudDataUtil.populateJSONObject(rbbName, reportCtxt, formatDate);
                    // If the returned object is not a JSONArray, the cast throws, and the catch
                    // below answers with an empty string.
                    JSONArray outArray = (JSONArray) jsonArray;
                    // isNull(0) is also true for an empty array, so empty results and cloudUsage
                    // go back bare, while other reports are wrapped as an object keyed by repType.
                    if ("cloudUsage".equals(reportType) || (outArray.isNull(0))) {
                        return jsonArray.toString();
                    } else {
                        JSONObject finalJson = new JSONObject();
                        finalJson.put(reportType, jsonArray);
                        return finalJson.toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            } else {
                // Reached only when repType matched no name, so formatDate is still false here.
                jsonObj = CloudDataUtil.getCloudDashboardData(reportCtxt, formatDate);
                return jsonObj.toString();
            }
        }
    }
}
