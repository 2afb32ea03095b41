/*
 * Returns JSON holding all events and important events for one host over a time range given in
 * milliseconds. The known log indices are reduced by LogSearchUtils to those for the range in
 * seconds. Both HostTable queries receive the same client, host, range, count and indices, and
 * each map result becomes JSON through DashboardSearchHandler. A bad number gives 400 and other
 * failures give 500.
 */
package com.adventnet.la.webclient.util;

import com.adventnet.la.webclient.CollectorDetails;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.ela.dashboard.DashboardSearchHandler;
import com.zoho.za.ela.dashboard.HostTable;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.elasticsearch.client.Client;
import org.json.JSONObject;

public class ESHostDetails extends Action{
    private static final Logger LOGGER = Logger.getLogger(CollectorDetails.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
        try {
            PrintWriter out = response.getWriter();
            Client client = Node.getClient();
            String fromDateTime = request.getParameter("from");
            String toDateTime = request.getParameter("to");
            String hostName = request.getParameter("host");

            LOGGER.info("fromDateTime:"+fromDateTime+",toDateTime:"+toDateTime+",graphName:"+hostName);


            // A missing or non-numeric from or to throws NumberFormatException here, which the
            // catch turns into a 400.
            long fromMills = Long.valueOf(fromDateTime);
            long toMills = Long.valueOf(toDateTime);

            HashSet<String> allIndicesSet = LogIndexer.getLogIndicesSet();
            // Index selection works in seconds, so both bounds are divided by 1000.
            HashSet<String> selIndicesSet = LogSearchUtils.getIndicesInRange(allIndicesSet, fromMills / 1000, toMills / 1000);
            String[] selIndices = selIndicesSet.toArray(new String[selIndicesSet.size()]);
            LOGGER.info("selectedIndices:"+selIndicesSet);

            JSONObject json = new JSONObject();
            JSONObject allEventJson = DashboardSearchHandler.mapToJson(HostTable.allEvents(client, hostName, fromMills, toMills, 1000, selIndices));
            JSONObject impEventJson = DashboardSearchHandler.mapToJson(HostTable.importantEvents(client, hostName, fromMills, toMills, 1000, selIndices));
            json.put("allEvent",allEventJson);
            json.put("impEvent",impEventJson);
            out.write(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // Only number-parsing errors count as client errors; everything else, such as a failed
            // search, is reported as 500.
            response.setStatus(e instanceof NumberFormatException ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return mapping.findForward(null);
    }
}
