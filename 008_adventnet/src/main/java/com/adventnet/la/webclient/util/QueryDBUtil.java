/*
 * Looks up one row of a named table by a single column value and returns chosen columns of that
 * row as JSON strings for UI elements. execute enforces the admin check and, when a collector id
 * is known, adds getRangeCriteria's id window based on that collector's START_ID.
 */
package com.adventnet.la.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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

/**
 * Actions for UI element queries
 */

public class QueryDBUtil extends Action {
	private static final Logger LOGGER = Logger.getLogger(QueryDBUtil.class.getName());
	/**
	 * Output is written only after every requested column has been read. A missing reqColumnName,
	 * an absent row or a null value therefore ends in a printed exception and an empty body.
	 */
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
				// Refused requests get an empty body with no error status.
				return mapping.findForward(null);
			}
			String columnName = request.getParameter("columnName");
			String value = request.getParameter("value");
			String[] reqColumnName = request.getParameterValues("reqColumnName");
			sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, "*"));
			// Matches the column by exact value after turning each plus into a space, so a+b
			// becomes a b.
			c = new Criteria(Column.getColumn(tableName, columnName), value.replace("+"," "), 0);
			String cId = request.getParameter("collectorSelected");

			// A collectorSelected parameter overrides the session CID; a non-numeric value throws
			// and ends the request.
			Long CID = cId == null ? (Long) request.getSession().getAttribute("CID") :new Long(cId);
			if(CID != null){
				// The window always applies to NotificationType.NOTIFID, whatever tableName was
				// requested.
				c = c.and(getRangeCriteria(CID,"NotificationType","NOTIFID"));
			}
			sq.setCriteria(c);
			dO = CommonUtil.getPersistence().get(sq);
			for (int i = 0; i < reqColumnName.length; i++) {
				obj.put(reqColumnName[i], dO.getFirstRow(tableName).get(reqColumnName[i]).toString());
			}
			out.write(obj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	/**
	 * Reads START_ID from the first Collectors row, taken from the given CID or from the whole
	 * table when cid is null. It bounds the column between START_ID and START_ID+999999999 with
	 * codes 5 and 7, so START_ID 1000 gives 1000 and 1000000999. Failures are printed and give
	 * null.
	 */
	public static Criteria getRangeCriteria(Long cid, String tableName, String columnName) {
		try {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("Collectors"));
			sql.addSelectColumn(new Column("Collectors", "*"));
			if(cid!=null) {
				sql.setCriteria(new Criteria(new Column("Collectors", "CID"), cid, 0));
			}
			DataObject dobj = DataAccess.get(sql);
			Row collectorRow = dobj.getFirstRow("Collectors");
			Long startId = (Long) collectorRow.get("START_ID");
			Long endId = new Long(startId+999999999);
			Criteria startCrit = new Criteria(new Column(tableName, columnName), startId, 5);
			Criteria endCrit = new Criteria(new Column(tableName, columnName), endId, 7);
			return (startCrit.and(endCrit));
		} catch (Exception e) {

			e.printStackTrace();
		}
		return null;
	}

}
