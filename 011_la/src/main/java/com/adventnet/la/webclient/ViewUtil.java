/*
 * Picks the resource view a web session works with and stores that view's details in the session.
 * setViewID reads the user, the last chosen view and the locale from the session and hands off to
 * setViewIDInAdminServer. That method queries UserResourceView rows and passes them to
 * processViewDetails; for Administrator or guest users it then runs a second pass over collector
 * default views through loadDefaultViewForCollectors. processViewDetails builds the id/name lists
 * and, for the first matching row, writes the device list, the access map JSON, CID and the
 * collector time zone into the session. The "viewIdSet" session attribute is shared by both
 * passes: it is cleared before selection and set once a view is chosen, so later rows and passes
 * skip selection.
 */
package com.adventnet.la.webclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.la.enterprise.AdminServerUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.DynaActionForm;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewUtil {

    private static final Logger LOGGER = Logger.getLogger(ViewUtil.class.getName());

    public static void setViewID(HttpServletRequest request) {
        HttpSession session = request.getSession();
        Long userId = (Long) session.getAttribute("USER_ID");
        String strLastViewID = (String) session.getAttribute("lastSelectedViewID");
        // The stored ID is a string; a non-numeric value throws here, before any view work starts,
        // because this method has no try block.
        Long lastSelectedViewID = (strLastViewID != null) ? new Long(strLastViewID) : null;
        ResourceBundle bundle = ProductBundle.getInstance().getBundle((Locale) session.getAttribute("USER_LOCALE"));
        String allDeviceKey = bundle.getString("DeviceList.AllDevices");
        //There is no form bean ,we use null.
        setViewIDInAdminServer(userId, lastSelectedViewID, session, request, null, allDeviceKey);
    }

    /**
     * Loads the views available to the user and stores the details of the
     * selected view (device list, collector ID, access map) in the session.
     * If a view ID is given, that view is selected; otherwise the default
     * view or the view of the selected collector is used.
     *
     * @param userId
     * @param viewID
     * @param session
     */
    public static void setViewIDInAdminServer(Long userId, Long viewID, HttpSession session, HttpServletRequest request, DynaActionForm dynaForm, String allDeviceKey) {
        try {
            LOGGER.log(Level.FINER, "setViewIDInAdminServer() Start ......");
            List viewIDsAvailable = new ArrayList();
            List viewNamesAvailable = new ArrayList();
            String userType = (String) session.getAttribute("USER_TYPE");
            String loginUser = (String) session.getAttribute("LoginName");
            // Falls back to the "LOGINNAME" attribute when "LoginName" is absent, so the guest
            // check below sees either spelling.
            loginUser = ((loginUser == null) ? (String) session.getAttribute("LOGINNAME") : loginUser);
            // Clearing the flag lets this call choose a view again; otherwise a selection from an
            // earlier request would block every match in processViewDetails.
            session.removeAttribute("viewIdSet");
            SelectQueryImpl sql = new SelectQueryImpl(new Table("UserResourceView"));
            sql.addSelectColumn(new Column("UserResourceView", "*"));
            DataObject dobj = null;
            Criteria crt = new Criteria(new Column("UserResourceView", "USER_ID"), userId, 0);
            LOGGER.log(Level.FINER, "UserType ::::::::: " + userType + " loginUserName ::::::::: " + loginUser);
            if (!"Administrator".equals(userType) && !"guest".equals(loginUser)) {
                LOGGER.log(Level.FINER, "setViewIDInAdminServer() .. inside operator and guest block check ...... !! ");
                sql.setCriteria(crt);
                dobj = DataAccess.get(sql);
                // This overload passes true for defaultViewIDExists, so when viewID is null the
                // row whose VIEW_ID equals its DEFAULT_VIEWID is chosen.
                processViewDetails(dobj, viewIDsAvailable, viewNamesAvailable, dynaForm, session, viewID);
            } else {
                LOGGER.log(Level.FINER, "setViewIDInAdminServer() Inside Admin/guest check ........ ");
                Criteria excludeAllDevice = new Criteria(new Column("UserResourceView", "VIEW_RESOURCE"), "1=1", 1);
                // The user criterion is combined with a VIEW_RESOURCE condition on the literal
                // "1=1", which is the value processViewDetails treats as the all-devices resource.
                sql.setCriteria(crt.and(excludeAllDevice));
                dobj = DataAccess.get(sql);
                LOGGER.log(Level.FINE, " DataObject obatined to process the UserCreatedView's is :::::::::: " + dobj);
                boolean defaultViewIDExists = false;
                //If a view with the default view ID exists, it is given priority, else collector id matches are checked in loadDefaultViewForCollectors()
                if (!dobj.isEmpty()) {
                    Column viewIDCol = new Column("UserResourceView", "VIEW_ID");
                    Column defaultViewIDCol = new Column("UserResourceView", "DEFAULT_VIEWID");
                    // Compares two columns of the same row, so the iterator has a row only if some
                    // view is its own default view.
                    Criteria viewIdExistsCrt = new Criteria(viewIDCol, defaultViewIDCol, 0);
                    Iterator itr = dobj.getRows("UserResourceView", viewIdExistsCrt);
                    defaultViewIDExists = itr.hasNext();
                }
                LOGGER.log(Level.FINE, " About to call the processViewDetails() with user created view " + dobj);
                // First pass over the user's own views with the flag forced to true; if no row is
                // its own default, nothing is selected here and viewIdSet stays unset for the
                // collector pass.
                processViewDetails(dobj, viewIDsAvailable, viewNamesAvailable, dynaForm, session, viewID);
                LOGGER.log(Level.FINE, " About to process the default views for Admin/guest user ");
                // Second pass with the real flag; when no default view exists it can match by the
                // session CID or fall back to the first row.
                loadDefaultViewForCollectors(viewIDsAvailable, viewNamesAvailable, dynaForm, session, viewID, userId, defaultViewIDExists); // Now loading all the collectors default view..
            }

            // With a null form, as from setViewID, the built lists are dropped and only the
            // session attributes persist.
            if (dynaForm != null) {
                dynaForm.set("availableViewIds", viewIDsAvailable);
                dynaForm.set("availableViewNames", viewNamesAvailable);
                LOGGER.log(Level.FINER, "setViewIDInAdminServer() viewIDsAvailable is " + viewIDsAvailable);
                LOGGER.log(Level.FINER, "setViewIDInAdminServer() viewNamesAvailable is " + viewNamesAvailable);
            }
        } catch (Exception exp) {
            // Any failure is only printed, so the session may hold attributes from a pass that
            // finished before the error.
            exp.printStackTrace();
        }
    }

    public static void setCollectorTimeZone(HttpSession session, long cid) {
        try {
            // A lookup failure is printed and leaves any earlier "collTimeZone" value in place.
            String timeZone = AdminServerUtil.getInstance().getCollectorTimeZone(cid);
            session.setAttribute("collTimeZone", timeZone);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load all the collector default view ID's into the list.
     * @param viewIDsAvailable
     * @param viewNamesAvailable
     * @param dynaForm
     * @param session
     * @param viewIDSelected
     * @param userId
     * @param defaultViewIDExists 
     */
    private static void loadDefaultViewForCollectors(List viewIDsAvailable, List viewNamesAvailable, DynaActionForm dynaForm, HttpSession session, Long viewIDSelected, Long userId, boolean defaultViewIDExists) {
        try {
            LOGGER.log(Level.FINER, "loadDefaultViewForCollectors() Entering .......");
            SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaLogin"));
	        sql.addSelectColumn(new Column("AaaLogin", "*"));
	        sql.addSelectColumn(new Column("UserResourceView", "*"));
            sql.addSelectColumn(new Column("CollectorToURVMapping", "*"));
	        String jCols1[] = {"USER_ID"};
	        String jCols2[] = {"VIEW_ID"};
            // Joining through CollectorToURVMapping puts that table in the result, which makes
            // processViewDetails take names from DISPLAYNAME and collector IDs from CID.
            sql.addJoin(new Join("AaaLogin", "UserResourceView", jCols1, jCols1, 2));
            sql.addJoin(new Join("UserResourceView", "CollectorToURVMapping", jCols2, jCols2, 2));
            // Criteria are tried in order: demo mode with the isAdminServer session flag reads the
            // "distributed" login's views, then Administrator reads "admin", guest reads "guest",
            // and any other user is filtered by the session USER_ID.
            if ("true".equals(System.getProperty("isDemo", "false")) && "true".equals(session.getAttribute("isAdminServer"))) {
                sql.setCriteria(new Criteria (new Column("AaaLogin", "NAME"), "distributed", 0));
            }
            else if("Administrator".equals((String)session.getAttribute("USER_TYPE")))
            {
                sql.setCriteria(new Criteria (new Column("AaaLogin", "NAME"), "admin", 0));
            }
            else if("guest".equals( (String)session.getAttribute("LoginName"))){
                sql.setCriteria(new Criteria (new Column("AaaLogin", "NAME"), "guest", 0));
            }
            else{
                sql.setCriteria(new Criteria (new Column("UserResourceView", "USER_ID"), (Long)session.getAttribute("USER_ID"), 0));
            }
            DataObject dobj = DataAccess.get(sql);
            LOGGER.log(Level.FINER, "loadDefaultViewForCollectors() dobj is <===>"+dobj);
            processViewDetails(dobj, viewIDsAvailable, viewNamesAvailable, dynaForm, session, viewIDSelected, defaultViewIDExists);
            
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    private static void processViewDetails(DataObject dobj, List viewIdsAvailable, List viewNamesAvailable, DynaActionForm dynaForm, HttpSession session, Long viewIDSelected){
        // Passes true so callers without the flag match on the default view ID when no view is
        // requested.
        processViewDetails(dobj, viewIdsAvailable, viewNamesAvailable, dynaForm, session, viewIDSelected, true);
    }
    
    private static void processViewDetails(DataObject dobj, List viewIdsAvailable, List viewNamesAvailable, DynaActionForm dynaForm, HttpSession session, Long viewIDSelected, boolean defaultViewIDExists) {
        try {
            // A result with no tables adds nothing to the lists and selects nothing.
            if (dobj.getTableNames().size() == 0) {
                return;
            }
            // The collector ID is read once, before setCollectorID may overwrite CID for the
            // selected row.
            Long collectorSelected = (Long)session.getAttribute("CID");
            LOGGER.log(Level.FINE," ViewUtil.processViewDetails() Collector Selected Value is :::::::::::::: {0} ",collectorSelected);
            // Reads the flag from the session so a view chosen in an earlier pass is not replaced.
            boolean viewIdSet = session.getAttribute("viewIdSet") != null;
            boolean mappingRowsExists = dobj.getTableNames().contains("CollectorToURVMapping");
            LOGGER.log(Level.FINE," Mapping Row in CollectorToURVMapping exists in DO is "+mappingRowsExists);
            // Each row adds one id/name pair to the lists.
            Iterator itr = dobj.getRows("UserResourceView");
            //using every row
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                LOGGER.log(Level.FINE,"processViewDetails() ROW is " + r);
                Long viewID = (Long) r.get("VIEW_ID");
                String viewName = (String) r.get("VIEW_NAME");
                // -1 stays the collector ID when the result has no mapping table, so a CID match
                // only succeeds if the session CID is also -1.
                Long collectorIDFromRow = new Long(-1);
                if(mappingRowsExists){
                    Row mappingRow = dobj.getFirstRow("CollectorToURVMapping",r);
                    viewName = (String)mappingRow.get("DISPLAYNAME");
                    collectorIDFromRow = (Long)mappingRow.get("CID");
                    LOGGER.log(Level.FINE," ViewUtil.processViewDetails() Collector ID from DB is ::::::::::::::::::: {0} ",collectorIDFromRow);
                }
                String viewResource = (String) r.get("VIEW_RESOURCE");
                Long defaultViewID = (Long) r.get("DEFAULT_VIEWID");
                // Every row is listed, including rows after the selected one; IDs are stored as
                // strings.
                viewIdsAvailable.add(viewID + "");
                viewNamesAvailable.add(viewName);
                LOGGER.log(Level.FINE,"ViewUtil ::: value of VIEW_ID is ::::: "+ viewID +" and default view id value is :::::::"+ defaultViewID);
                //Set details of first viewID
                //viewIDSelected == null in case we are loading default view when no viewID selected is shown
                //If viewIDSelected == null, then check for the default view id, else for collector ids
                String convertedDeviceList;
                String deviceList;
                // Example: requested ID 5 picks the row with VIEW_ID 5; no request with the flag
                // true picks the row where VIEW_ID equals DEFAULT_VIEWID; flag false with session
                // CID 3 picks the row mapped to collector 3; flag false and no CID makes the last
                // clause true, so the first row wins.
                if (!viewIdSet
                        && (viewIDSelected != null ? 
                        viewIDSelected.compareTo(viewID) == 0                           //If ViewID
                                              : defaultViewIDExists ?
                        viewID.compareTo(defaultViewID) == 0       //If Default view ID is found
                            : collectorSelected != null ? 
                        collectorSelected.compareTo(collectorIDFromRow) == 0    //If CollectorID 
                            : (viewID.compareTo(defaultViewID) == 0 || !defaultViewIDExists))) {     // ignore duplicate default view id exist conditions and set the view if no default view id is found.
                    LOGGER.log(Level.FINE," ViewUtil Inside my loop");
                    if (dynaForm != null) {
                        LOGGER.log(Level.FINE," ViewUtil.processViewDetails() Setting the View ID as ::: {0}  ",viewID);
                        dynaForm.set("selectedView", viewID + "");
                    }
                    // The "1=1" resource becomes "-1" in both lists; otherwise conversion through
                    // AdminServerUtil happens only when the isAdminServer system property is set.
                    deviceList = "1=1".equals(viewResource) ? "-1" : viewResource;
                    convertedDeviceList = "1=1".equals(viewResource) ? "-1" : 
                            System.getProperty("isAdminServer") != null ? AdminServerUtil
                            .getInstance().getSelectedViewDevice(viewResource) : viewResource;
                    // Must run before the demo lookup below, which reads CID from the session and
                    // so needs the collector of the matched view.
                    setCollectorID(dobj, viewID, viewResource, session);
                    // In the "event" context the value is stored under "groupList", and neither
                    // convertedDeviceList nor the demo device expansion is set.
                    String keyName = "event".equals(System.getProperty("Context", "fw")) ? "groupList" : "deviceList";
                    if (!"event".equals(System.getProperty("Context", "fw"))) {
                        session.setAttribute("convertedDeviceList", convertedDeviceList);
                        if ("-1".equals(deviceList) && "true".equals(System.getProperty("isDemo", "false")) && "true".equals(session.getAttribute("isAdminServer"))) {
                            deviceList = ViewUtil.getDeviceListForDistributedDemo((Long) session.getAttribute("CID"));
                        }
                    }
                    // The access map is looked up with the requested view ID, or 0 when none was
                    // requested, not with the matched row's ID.
                    session.setAttribute("adminServerAccessMap", ViewUtil.accessMapToJSON(LaUtil.getAccessMap((Long)session.getAttribute("USER_ID"), Long.valueOf(viewIDSelected == null ? 0L : viewIDSelected.longValue()))).toString());
                    session.setAttribute(keyName, deviceList);
                    viewIdSet = true;
                    // Stored in the session so the second pass and later rows see the selection as
                    // done.
                    session.setAttribute("viewIdSet", "true");
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public static JSONObject accessMapToJSON(Map<String, Collection<?>> accessMap) {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Collection<?>> entry : accessMap.entrySet()) {
               // Each collection value becomes a JSON array; if put fails, that key is skipped and
               // the rest are still added.
               JSONArray jsonArray = new JSONArray(entry.getValue());
               try {
                   jsonObject.put(entry.getKey(), jsonArray);
               } catch (JSONException e) {
                e.printStackTrace();
               }
        }
        return jsonObject;
    }

    private static void setCollectorID(DataObject dobj, Long viewID, String viewResource, HttpSession session) {
        try {
            if (dobj.getTableNames().contains("CollectorToURVMapping")) {
                LOGGER.log(Level.FINE,"setCollectorID() Called ............");                
                //Checking in CollectorToURVMapping table to see where the view is created
                Iterator itr = dobj.getRows("CollectorToURVMapping", new Criteria(new Column("CollectorToURVMapping", "VIEW_ID"), viewID, 0));
                if (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    Long CID = (Long) r.get("CID");
                    session.setAttribute("CID", CID);
                    LOGGER.log(Level.FINE,"setCollectorID() CollectorToURVMapping check ... CID is " + CID);
                }
            } else {
                LOGGER.log(Level.FINE,"setCollectorID() Inside ELSE BLOCK !!! ");
                // Without mapping rows, the collector comes from the first listed resource, e.g.
                // "101,102" looks up resource 101; a non-numeric first entry such as "1=1" throws
                // and is caught, leaving CID and time zone unchanged.
                String[] ids = viewResource.split(",");
                Long CID = AdminServerUtil.getInstance().getCollectorID(Long.parseLong(ids[0]));
                LOGGER.log(Level.FINE,"setCollectorID() VIEW_ID is ======== " + CID);
                session.setAttribute("CID", CID);
            }
            // The time zone is skipped only when demo mode and the admin-server session flag are
            // both true; a null CID fails in unboxing and is caught below.
            if (!"true".equals(System.getProperty("isDemo", "false")) || !"true".equals(session.getAttribute("isAdminServer"))) {
            	setCollectorTimeZone(session, (Long)session.getAttribute("CID"));
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * This function gives all the Devices list Under the Distributed Demo Collectors based on Their Range.
     * @param cid
     */
    private static String getDeviceListForDistributedDemo(Long cid) {
        // "-1" is returned when the range lookup or query fails.
        String deviceList = "-1";
        try {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("Resources"));
            sql.addSelectColumn(new Column("Resources", "*"));
            Long[] range = AdminServerUtil.getInstance().getIDRangeForCollector(cid);
            // The range array supplies the lower bound at index 0 and the upper bound at index 1
            // for RESOURCEID.
            Criteria crtStart = new Criteria(new Column("Resources", "RESOURCEID"), range[0], 4);
            Criteria crtEnd = new Criteria(new Column("Resources", "RESOURCEID"), range[1], 6);
            sql.setCriteria(crtStart.and(crtEnd));
            DataObject dobj = DataAccess.get(sql);
            // IDs are joined with commas and no trailing comma, e.g. rows 7, 8, 9 give "7,8,9"; no
            // rows give an empty string, not "-1".
            StringBuffer sb = new StringBuffer();
            Iterator itr = dobj.getRows("Resources");
            while(itr.hasNext()){
                Row r = (Row)itr.next();
                String displayName = (String)r.get("DISPLAYNAME");
                Long rID = (Long)r.get("RESOURCEID");
                sb.append(rID).toString();
                if (itr.hasNext()) {
                    sb.append(",");
                }
            }
            deviceList = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceList;
    }
}
