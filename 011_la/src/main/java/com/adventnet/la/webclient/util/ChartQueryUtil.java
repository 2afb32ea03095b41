/*
 * Answers a dashboard chart request with JSON, built from a time range given in milliseconds and a
 * graph name or chart-click type. execute first asks ArchiveManager to restore archived "logs_"
 * indices for the range, converted to seconds. It then narrows the session's access map for some
 * graphs and passes it to ESDataRetriever. Chart clicks go to DashboardSearchHandler instead.
 * getHostIDsConfiguredForFIM supplies the host filter for the FIM graph, and analyzerForHistogram
 * maps a span to a time unit. Any exception is printed and turned into a 500 status.
 */
package com.adventnet.la.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.elastic.retriever.ESDataRetriever;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.ela.dashboard.DashboardSearchHandler;
import com.zoho.za.ela.utils.Utils;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class ChartQueryUtil extends Action {
    private static final Logger LOGGER = Logger.getLogger(ChartQueryUtil.class.getName());
    /**
     * Host id of -1, appended to the allowed host ids only for the AlertCountOverview graph.
     */
    private static final Long EMPTY_ID = -1L;

    public static final long SECOND = 1000L;
    public static final long MINUTE = 60000L;
    public static final long HOUR = 3600000L;
    public static final long DAY = 86400000L;
    /**
     * Fixed lengths: a month counts as 31 days and a year as 365, with no leap-year handling.
     */
    public static final long MONTH = 31*DAY;
    public static final long YEAR = 365*DAY;

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            // String.valueOf turns a missing parameter into the text "null". Missing times then
            // fail in Long.valueOf and end in a 500, while a missing name or type matches no
            // branch and yields an empty JSON object.
            String fromDateTime = String.valueOf(request.getParameter("fromTimeForESQuery"));
            String toDateTime = String.valueOf(request.getParameter("toTimeForESQuery"));
            String graphName = String.valueOf(request.getParameter("eventName"));
            String eventType = String.valueOf(request.getParameter("type"));
            HttpSession session = request.getSession();
            LOGGER.info("fromDateTime:"+fromDateTime+",toDateTime:"+toDateTime+",graphName:"+graphName);
            long fromMills = Long.valueOf(fromDateTime);
            long toMills = Long.valueOf(toDateTime);
            // Archive restoring works in seconds, hence the division of both millisecond bounds by
            // 1000.
            ArchiveManager.unArchiveIndices(Node.getClient(),(fromMills/1000L),(toMills/1000L),true,"logs_");
            Map<String,Collection<?>> accessMap = LaUtil.getAccessMap(session);
            JSONObject json = new JSONObject();
            String dashBoardType = "Dashboard";
            String chartClickType = "ChartClick";

            if (graphName != null && eventType != null) {
                if (eventType.equalsIgnoreCase(dashBoardType)) {
                    if (graphName.equalsIgnoreCase("FIMEventsOverview")){
                        // Narrows the HOSTID collection in place to FIM-configured hosts. If the
                        // lookup finds none or fails, the collection becomes empty.
                        accessMap.get("HOSTID").retainAll(getHostIDsConfiguredForFIM());
                    }
                    if (graphName.equalsIgnoreCase("AlertCountOverview")) {
                        // Alert overview: adds the -1 id to the host filter and an NF_ID entry
                        // holding the alert profiles valid for this user. A session without
                        // USER_TYPE throws here and gives a 500.
                        Collection c = accessMap.get("HOSTID");
                        c.add(EMPTY_ID);
                        Long userId = (Long)session.getAttribute("USER_ID");
                        Boolean isAdmin = session.getAttribute("USER_TYPE").toString().equalsIgnoreCase("Administrator");
                        Set<Long> total = AlertUtil.getValidAlertProfiles(userId, isAdmin);
                        accessMap.put("NF_ID",total);
                    }
                    json = ESDataRetriever.getESData(request, accessMap, Utils.getAllFormatNameVsId());
                    if (graphName.equalsIgnoreCase("AlertCountOverview") && json.has("aggregations")) {
                        // For each value in the first aggregation, stores its name's text from the
                        // product bundle in the server locale as actual_value.
                        for (int i = 0; i < json.getJSONArray("aggregations").getJSONObject(0).getJSONArray("values").length(); i++) {
                            String name = json.getJSONArray("aggregations").getJSONObject(0).getJSONArray("values").getJSONObject(i).getString("name");
                            json.getJSONArray("aggregations").getJSONObject(0).getJSONArray("values").getJSONObject(i).put("actual_value",ProductBundle.getInstance().getString(ResourceBundleMgr.getInstance().getServerLocale(), name));
                        }
                    }
                    if (graphName.equalsIgnoreCase("AllHourlyTrendOverview")) {
                        long delta = toMills - fromMills;
                        // The interval comes from the retriever's own Utils helper, not from
                        // analyzerForHistogram in this class.
                        String intervalStr =  com.zoho.za.dae.elastic.retriever.Utils.analyzerForHistogram(delta);
                        json.put("interval",intervalStr);
                    }
                }
                else if(eventType.equalsIgnoreCase(chartClickType)) {
                    // Chart clicks skip the per-graph narrowing and use the session's access map
                    // as returned.
                    json = DashboardSearchHandler.getChartClickDetails(request, accessMap);
                }
            }
            LOGGER.info("Result JSON :" + json);    
            out.println(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return mapping.findForward(null);
    }

    // Returns the largest time unit that is smaller than the given span, or 0 if none is.
    public static long analyzerForHistogram (long deltaInMills) {
        // Units are checked from largest to smallest and the test is strict. A 2-hour span
        // (7,200,000 ms) is not above DAY but is above HOUR, so it gives HOUR. Exactly one day
        // also gives HOUR, and spans of 1000 ms or less give 0.
        long[] histogramArray = new long[]{YEAR, MONTH, DAY, HOUR, MINUTE, SECOND};
        for(int i=0;i<histogramArray.length;i++) {
            if((deltaInMills>histogramArray[i])) {
                return histogramArray[i];
            }
        }  
        return 0;
    }

    /**
     * Joins configured log collections to their formats, format details and host details. It keeps
     * only rows whose FORMAT_IDENTITY matches "FIM" and collects each host's HOST_ID. A
     * DataAccessException is printed and whatever was gathered, possibly nothing, is returned.
     */
    public static Set<Long> getHostIDsConfiguredForFIM() {
        Set<Long> hostIds = new HashSet<Long>();
        try {
            SelectQuery locationquery = new SelectQueryImpl(Table.getTable("ELAConfiguredLogCollection"));
            locationquery.addSelectColumn(Column.getColumn("ELAConfiguredLogCollection", "*"));
            locationquery.addSelectColumn(Column.getColumn("ELAConfiguredLogFormats", "*"));
            locationquery.addSelectColumn(Column.getColumn("ELALogFormatDetails", "*"));
            locationquery.addSelectColumn(Column.getColumn("HostDetails", "*"));
            locationquery.addJoin(new Join("ELAConfiguredLogCollection", "ELAConfiguredLogFormats", new String[] { "FORMAT_CONFIG_ID" }, new String[] { "FORMAT_CONFIG_ID" }, 2));
            locationquery.addJoin(new Join("ELAConfiguredLogFormats", "HostDetails", new String[] { "DEVICE_ID" }, new String[] { "HOST_ID" }, 2));
            locationquery.addJoin(new Join("ELAConfiguredLogFormats", "ELALogFormatDetails", new String[] { "FORMAT_ID" }, new String[] { "FORMAT_ID" }, 2));
            locationquery.setCriteria(new Criteria(Column.getColumn("ELALogFormatDetails", "FORMAT_IDENTITY"), "FIM", 0));
            DataObject doo = PersistenceDBUtil.getPersistence().get(locationquery);
            Iterator<?> locationRows = doo.getRows("HostDetails");
            while (locationRows.hasNext()) {
                Row locationRow = (Row) locationRows.next();
                // The HashSet drops hosts that appear under several FIM collections.
                hostIds.add((Long)locationRow.get("HOST_ID"));
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
        }
        return hostIds;
    }
}
