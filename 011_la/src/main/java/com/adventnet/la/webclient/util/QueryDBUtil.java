/*
 * Looks up rows of a table named in the request where one column equals a given value, and returns
 * chosen columns from the first row as JSON. Sessions not of type Administrator may only read
 * NotificationType. A collector id from the request or the session adds a range criteria on
 * NotificationType.NOTIFID. Failures are only printed, so the client gets an empty body.
 */
package com.adventnet.la.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.enterprise.AdminServerUtil;
import com.adventnet.la.webclient.CollectorDetails;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.PrintWriter;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class QueryDBUtil extends Action {
    private static final Logger LOGGER = Logger.getLogger(CollectorDetails.class.getName());
    public QueryDBUtil() {}
    
    public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
        JSONObject obj = new JSONObject();
        try {
            PrintWriter out = response.getWriter();
        SelectQuery sq = null;
        Criteria c = null;
        DataObject dO = null;
        String tableName = request.getParameter("tableName");
        // Other tables only for administrators.
        if (!"NotificationType".equals(tableName)
                && !"Administrator".equalsIgnoreCase(String.valueOf(request.getSession().getAttribute("USER_TYPE")))) {
            // Rejected requests return with nothing written and no status change.
            return mapping.findForward(null);
        }
        String columnName = request.getParameter("columnName");
        String value = request.getParameter("value");
        String reqColumnName[] = request.getParameterValues("reqColumnName");
        sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "*"));
        // Plus signs in the value become spaces, so "Disk+Full" matches "Disk Full". A missing
        // value throws here and ends in the catch.
        c = new Criteria(Column.getColumn(tableName, columnName), value.replace("+", " "), 0);
        String cId = request.getParameter("collectorSelected");
        // An explicit collectorSelected parameter takes precedence over the session's CID. A
        // non-numeric one throws and ends in the catch.
        Long CID = cId==null?(Long)request.getSession().getAttribute("CID"):new Long(cId);
        
        if(CID!=null) {
            // The range criteria is ANDed onto the column match, so rows must meet both.
            c = c.and(AdminServerUtil.getRangeCriteria(CID, "NotificationType", "NOTIFID"));
        }
        sq.setCriteria(c);
        dO = CommonUtil.getPersistence(new boolean[0]).get(sq);
        // Only the first matching row is read. No match, a null column or a missing reqColumnName
        // throws before anything is written, because output happens after the loop.
        for (int i = 0; i < reqColumnName.length; i++) {
            obj.put(reqColumnName[i], dO.getFirstRow(tableName).get(reqColumnName[i]).toString());
        }
        out.write(obj.toString());
        } catch (Exception e) {
            // The exception is only printed: status stays at its default and the body is empty.
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
}
