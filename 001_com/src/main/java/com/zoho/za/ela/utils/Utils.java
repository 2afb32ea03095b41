/*
 * Gathers JSON conversion helpers, database lookups for report ids and per-user export passwords,
 * and a static cache mapping format names to format ids. The cache is filled from the
 * FormatDetails table on demand: getAllFormatNameVsId runs the empty check, which calls the loader
 * under LOCK, and updateFormatNameVsId adds single entries. The loader, getReportID and
 * updateFormatNameVsId all hold the Utils.class monitor, so a load and an update never interleave.
 * Lookups log and return null on failure instead of throwing.
 */
package com.zoho.za.ela.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common methods to be used.
 */

public class Utils {
    private static final Logger LOGGER = Logger.getLogger(Utils.class.getName());
    /**
     * Format name to id cache; an empty map means not yet loaded, which is what the empty check
     * uses to trigger a load.
     */
    private static  Map<String, Object> formatNameVsId = new HashMap<>();
    private static final Lock LOCK = new ReentrantLock();

    /**
     * Constructs a json from list of map object.
     */
    public static String listOfMapToJson(List<Map<String, String>> list) {
        JSONArray json_arr = new JSONArray();
        // Each map becomes one JSON object in list order; an empty list yields "[]".
        for (Map<String, String> map : list) {
            JSONObject json_obj = new JSONObject();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                try {
                    // org.json drops a key whose value is null; a failing put is printed and the
                    // rest of the map still goes in.
                    json_obj.put(key, value);
                } catch (JSONException e) {
		    e.printStackTrace();
                }
            }
            json_arr.put(json_obj);
        }
        return json_arr.toString();
    }

    public static JSONObject mapWithListToJson(Map<String, List<JSONObject>> map) {
        JSONObject jsonObject = new JSONObject();
        for(Map.Entry<String, List<JSONObject>> set: map.entrySet()) {
            String key = set.getKey();
            // A null list throws NullPointerException in the loop below; an empty list yields an
            // empty array under its key.
            List<JSONObject> value = set.getValue();
            JSONArray array = new JSONArray();
            for(JSONObject object: value) {
                array.put(object);
            }
            try {
                jsonObject.put(key, array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

	public static synchronized Long getReportID(String hostName) {
		try {
			// Looks up the profile named after the host, e.g. "web01" gives "web01_Profile"; no
			// match or any failure is logged at FINE and returns null.
			DataObject obj = DataAccess.get("ReportConfig",
					new Criteria(new Column("ReportConfig", "PROFILENAME"), hostName+"_Profile", 0)); //no i18n
			return (Long) obj.getFirstValue("ReportConfig", "REPORTID"); //no i18n
		} catch (Exception ee) {
			LOGGER.log(Level.FINE, "Exception occured while getting reportID for dashboard drilldown. No REPORTID present in ReportConfig table for host : "+hostName, ee);
			return null;
		}
	}
	
	public static String getExportPasswordForUser(Long userId) {
		String returnPassword = null;
		try {
			// A null userId returns null without querying.
			if (userId != null) {
				DataObject exportPasswordDO = getExportPasswordDO(userId);
				// The table check guards against a result that holds no EventlogUsersPersonal row
				// for this login.
				if(exportPasswordDO != null  && exportPasswordDO.containsTable("EventlogUsersPersonal")) { //NO I18N
						returnPassword = (String) exportPasswordDO.getFirstValue("EventlogUsersPersonal","EXPORT_PASSWORD");
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while getting export password for user : {0}, and exception is : {1}", new Object[] {userId, e.getMessage()});
		}
		return returnPassword;
	}

	public static DataObject getExportPasswordDO(Long userId) {
		DataObject returnDO = null;
		try {
			String[] loginId = { "LOGIN_ID" }; //no i18n
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaLogin")); //no i18n
			sql.addSelectColumn(Column.getColumn("AaaLogin", "*")); //no i18n
			sql.addSelectColumn(Column.getColumn("EventlogUsersPersonal", "*")); //no i18n
			// Joins the two tables on LOGIN_ID and filters by USER_ID; any failure is logged and
			// null is returned.
			sql.addJoin(new Join("AaaLogin", "EventlogUsersPersonal", loginId, loginId, 2)); //no i18n
			sql.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0)); //no i18n
			returnDO = PersistenceDBUtil.getPersistence().get(sql);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while getting export password DO for user : {0}, and exception is : {1}", new Object[] {userId, e.getMessage()});
		}
		return returnDO;
	}
	/**
	 * Returns nothing; it loads every FormatDetails row into the cache, keeping entries already
	 * there unless a row has the same name.
	 */
	public static synchronized void getFormatNameVsId() { //no i18n
		//loads the format name to format id mapping from FormatDetails
		SelectQuery query = new SelectQueryImpl(Table.getTable("FormatDetails")); //no i18n
		query.addSelectColumn(Column.getColumn("FormatDetails", "FORMATID")); //no i18n
		query.addSelectColumn(Column.getColumn("FormatDetails", "FORMATNAME")); //no i18n
		Iterator<?> formatNameVsIdIterator;
		DataObject dataObject;
		try {
			dataObject = DataAccess.get(query);
			formatNameVsIdIterator = dataObject.getRows("FormatDetails"); //no i18n
			while (formatNameVsIdIterator.hasNext()) {
				Row formatNameVsIdRow = (Row) formatNameVsIdIterator.next();
				// String.valueOf turns a null name into the key "null"; a repeated name keeps the
				// id of the last row read.
				formatNameVsId.put(String.valueOf(formatNameVsIdRow.get("FORMATNAME")), formatNameVsIdRow.get("FORMATID")); //no i18n
			}
		} catch (Exception exception) {
			LOGGER.log(Level.INFO, "Exception occurred while getting formatID and formatname from formatDetails", exception);
			// Clearing drops any partial load, so the next empty check tries the whole load again.
			formatNameVsId.clear();
		}
		LOGGER.log(Level.FINE, "in getformatNameVsId() : returning : FormatNameVsId : "+formatNameVsId);
	}
	
	public static void formatNameVsIdMapEmptyCheck() {
		LOCK.lock(); //Locking this code as we are having a synchronized method inside if condition.
		try {
			// Checking and loading under one lock keeps two threads from both seeing an empty map
			// and loading; an empty table or a failed load leaves the map empty, so every call
			// retries.
			if(formatNameVsId.isEmpty()){
				getFormatNameVsId();
			}
		}
		finally {
			LOCK.unlock();
		}
	}
	
	public static Map<String, Object> getAllFormatNameVsId() {
		formatNameVsIdMapEmptyCheck();
		// Returned without copying, so changes made by callers alter the shared cache.
		return formatNameVsId;
	}
	
	public static void updateFormatNameVsId( String formatName, Object formatId) {
		synchronized (Utils.class) {
			// An existing name keeps its id; only absent names are added.
			if (!formatNameVsId.containsKey(formatName)) formatNameVsId.put(formatName, formatId);
		}
	}
}
