/*
 * Chooses which resource view a web user works with and records that choice in the HTTP session.
 * setViewIDInAdminServer reads the user's UserResourceView rows, and for administrators and the
 * guest login also the collector-mapped views that loadDefaultViewForCollectors reads for built-in
 * accounts. It hands each result to processViewDetails, which appends every row's ID and name to
 * two parallel lists and selects at most one view per call. The session attribute viewIdSet is
 * cleared at the start and set on the first selection, so later rows and later passes leave that
 * choice alone. A selection stores the device list, the collector ID (CID) and the collector time
 * zone in the session.
 */
package com.adventnet.la.webclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.enterprise.AdminServerUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.DynaActionForm;

public class ViewUtil {
    private static final Logger LOGGER = Logger.getLogger(ViewUtil.class.getName());
    /**
     * Entry point without a form: the last view ID kept in the session as a string becomes the
     * preferred view, so the user returns to it; when none is stored, the default-view rules in
     * processViewDetails decide.
     */
    public static void setViewID(HttpServletRequest request) {
        HttpSession session = request.getSession();
        Long userId = (Long)session.getAttribute("USER_ID");
        String strLastViewID = (String)session.getAttribute("lastSelectedViewID");
        Long lastSelectedViewID= strLastViewID!=null?new Long(strLastViewID):null;
        // The label is looked up in MessageResources for the request locale; a missing key makes
        // getString throw, and this method does not catch it.
        ResourceBundle bundle = ResourceBundle.getBundle("MessageResources", request.getLocale());
        String allDeviceKey= bundle.getString("DeviceList.AllDevices");
        setViewIDInAdminServer(userId, lastSelectedViewID, session, request, null, allDeviceKey); 
    }
	/**
     * If viewID is specified , That View will be used to generate the DeviceList.
     * If viewID is <code>null</code>. data object will be fetched from adminserver DB and based on permissions
     * default view will be set .
     */
    public static void setViewIDInAdminServer(Long userId, Long viewID, HttpSession session, HttpServletRequest request, DynaActionForm dynaForm, String allDeviceKey) {
        // Every failure is printed and swallowed, so the caller gets whatever lists and session
        // attributes were filled before the error.
        try {
             LOGGER.log(Level.FINER,"setViewIDInAdminServer() Start ......");
             List viewIDsAvailable = new ArrayList();
             List viewNamesAvailable = new ArrayList();
             String userType =(String)session.getAttribute("USER_TYPE");
             String loginUser =(String)(session.getAttribute("LoginName"));
             // The login name may be stored under either attribute spelling; LoginName wins when
             // both are set.
             loginUser = loginUser==null?(String)(session.getAttribute("LOGINNAME")):loginUser;
             // Clearing viewIdSet lets processViewDetails select a view again on this call;
             // without it a choice from an earlier request would block any new selection.
             session.removeAttribute("viewIdSet");
             SelectQueryImpl sql = new SelectQueryImpl(new Table("UserResourceView"));
             sql.addSelectColumn(new Column("UserResourceView","*"));
             DataObject dobj = null;
             Criteria crt = new Criteria(new Column("UserResourceView","USER_ID"), userId,0);
             LOGGER.log(Level.FINER,"UserType ::::::::: "+userType+" loginUserName ::::::::: "+ loginUser);
             // Administrators and the guest login get their own views plus those from
             // loadDefaultViewForCollectors; everyone else gets only the rows stored under their
             // own USER_ID.
             if(("Administrator".equals(userType)) || ("guest".equals(loginUser)) ){
                 LOGGER.log(Level.FINER,"setViewIDInAdminServer() Inside Admin/guest check ........ ");
                 // Views whose resource is "1=1" (all devices) are excluded here
                 Criteria  excludeAllDevice = new Criteria(new Column("UserResourceView","VIEW_RESOURCE"),"1=1", 1);
                 sql.setCriteria(crt.and(excludeAllDevice));
                 dobj = DataAccess.get(sql);
                 LOGGER.log(Level.FINE," DataObject obatined to process the UserCreatedView's is :::::::::: "+dobj);
                 // Turns true when any fetched row passes the criteria comparing VIEW_ID with
                 // DEFAULT_VIEWID; the collector pass uses it to choose between the default-view
                 // rule and the CID or last-row rules.
                 boolean defaultViewIDExists = false;
                 if(!dobj.isEmpty()){
                     Column c1 = new Column("UserResourceView","VIEW_ID");
                     Column c2 = new Column("UserResourceView","DEFAULT_VIEWID");
                     Criteria sameIds = new Criteria(c1,c2,0);
                     Iterator itr = dobj.getRows("UserResourceView",sameIds);
                     defaultViewIDExists = itr.hasNext() ;
                 }
                 LOGGER.log(Level.FINE," About to call the processViewDetails() with user created view "+dobj);
                 // This overload passes defaultViewIDExists as true, so with no preferred ID only
                 // a row whose VIEW_ID matches its own DEFAULT_VIEWID is selected here.
                 processViewDetails(dobj, viewIDsAvailable, viewNamesAvailable, dynaForm, session, viewID);
                 LOGGER.log(Level.FINE," About to process the default views for Admin/guest user ");
                 // Runs second, so a view picked from the user's own rows keeps priority; the
                 // collector rows are still appended to both lists.
                 loadDefaultViewForCollectors(viewIDsAvailable, viewNamesAvailable, dynaForm, session, viewID, userId, defaultViewIDExists);
             }else{
                 LOGGER.log(Level.FINER,"setViewIDInAdminServer() .. inside operator and guest block check ...... !! ");
                 sql.setCriteria(crt);
                 dobj = DataAccess.get(sql);
                 processViewDetails(dobj, viewIDsAvailable, viewNamesAvailable, dynaForm, session, viewID);
             }
             // Without a form the lists are built and then dropped; only the session attributes
             // remain.
             if(dynaForm != null){
                 dynaForm.set("availableViewIds",viewIDsAvailable);
                 dynaForm.set("availableViewNames",viewNamesAvailable);
                 LOGGER.log(Level.FINER,"setViewIDInAdminServer() viewIDsAvailable is "+viewIDsAvailable);
                 LOGGER.log(Level.FINER,"setViewIDInAdminServer() viewNamesAvailable is "+viewNamesAvailable);
              }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Method sets timezone of the collector into session
     * @param session
     * @param cid
     */
    public static void setCollectorTimeZone(HttpSession session, long cid) {
        try {
            String timeZone = AdminServerUtil.getInstance().getCollectorTimeZone(cid);
            // On failure the previous collTimeZone value stays in the session.
            session.setAttribute("collTimeZone", timeZone);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * AaaLogin joins UserResourceView on USER_ID, which joins CollectorToURVMapping on VIEW_ID, so
     * each view row brings the mapping row whose DISPLAYNAME and CID processViewDetails uses.
     */
    private static void loadDefaultViewForCollectors(List viewIDsAvailable, List viewNamesAvailable,
            DynaActionForm dynaForm, HttpSession session, Long viewIDSelected, Long userId, boolean defaultViewIDExists) {
        try {
            LOGGER.log(Level.FINER, "loadDefaultViewForCollectors() Entering .......");
            SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaLogin"));
            sql.addSelectColumn(new Column("AaaLogin", "*"));
            sql.addSelectColumn(new Column("UserResourceView", "*"));
            sql.addSelectColumn(new Column("CollectorToURVMapping", "*"));
            String jCols1[] = {"USER_ID"};
            String jCols2[] = {"VIEW_ID"};
            sql.addJoin(new Join("AaaLogin", "UserResourceView", jCols1, jCols1, 2));
            sql.addJoin(new Join("UserResourceView", "CollectorToURVMapping", jCols2, jCols2, 2));
            Criteria crit = null;
            // The first matching case picks whose views are read: the distributed account in a
            // demo admin server, the admin account for administrators (narrowed to the session CID
            // when one is set), the guest account for the guest login, and otherwise the session
            // user's own views.
            if ("true".equals(System.getProperty("isDemo", "false")) && "true".equals(session.getAttribute("isAdminServer"))) {
                crit = new Criteria(new Column("AaaLogin", "NAME"), "distributed", 0);
            } else if ("Administrator".equals((String) session.getAttribute("USER_TYPE"))) {
                crit = new Criteria(new Column("AaaLogin", "NAME"), "admin", 0);
                if (session.getAttribute("CID") != null) {
                    crit = crit.and(new Criteria(new Column("CollectorToURVMapping", "CID"), (Long)session.getAttribute("CID"), 0));
                }
            } else if ("guest".equals((String) session.getAttribute("LoginName"))) {
                crit = new Criteria(new Column("AaaLogin", "NAME"), "guest", 0);
            } else {
                crit = new Criteria(new Column("UserResourceView", "USER_ID"), (Long)session.getAttribute("USER_ID"), 0);
            }
            sql.setCriteria(crit);
            DataObject dobj = DataAccess.get(sql);
            LOGGER.log(Level.FINER, "loadDefaultViewForCollectors() dobj is <===>" + dobj);
            // The caller's defaultViewIDExists is passed through and chooses which selection rule
            // applies to these rows.
            processViewDetails(dobj, viewIDsAvailable, viewNamesAvailable, dynaForm, session, viewIDSelected, defaultViewIDExists);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }
    private static void processViewDetails(DataObject dobj, List viewIdsAvailable, List viewNamesAvailable, DynaActionForm dynaForm, HttpSession session, Long viewIDSelected) {
        // Used for the user's own rows, where the default-view rule applies whenever no preferred
        // view is given.
        processViewDetails(dobj, viewIdsAvailable, viewNamesAvailable, dynaForm, session, viewIDSelected, true);
    }
	/**
     * Iterates the DataObject and Sets the viewID into dynaForm
     * tableName UserResourceView
     * ColumnName VIEW_ID
     * @param dobj
     * @param viewIdsAvailable
     * @param viewNamesAvailable
     * @param dynaForm
     */
    private static void processViewDetails(DataObject dobj, List viewIdsAvailable, List viewNamesAvailable, DynaActionForm dynaForm, HttpSession session, Long viewIDSelected, boolean defaultViewIDExists) {
        try {
            // A DataObject with no tables holds no rows, so the lists and the session stay
            // untouched.
            if(dobj.getTableNames().size() == 0)return;
            // The CID is read once before the loop, so a CID stored by this call's own selection
            // does not change the rule for later rows.
            Long collectorSelected = (Long)session.getAttribute("CID");
            LOGGER.log(Level.FINE," ViewUtil.processViewDetails() Collector Selected Value is :::::::::::::: {0} ",collectorSelected);
            boolean viewIdSet = session.getAttribute("viewIdSet")!=null;
            boolean mappingRowsExists = dobj.getTableNames().contains("CollectorToURVMapping");
            LOGGER.log(Level.FINE," Mapping Row in CollectorToURVMapping exists in DO is "+mappingRowsExists);
            Iterator itr = dobj.getRows("UserResourceView");
            while(itr.hasNext()){
                Row r = (Row)itr.next();
                LOGGER.log(Level.FINE,"processViewDetails() ROW is "+r);
                Long viewID = (Long)r.get("VIEW_ID");
                String viewName = (String)r.get("VIEW_NAME");
                // Stays -1 when the result holds no mapping table.
                Long collectorIDFromRow = new Long(-1L);
                if(mappingRowsExists){
                    // With mapping rows present, the collector's DISPLAYNAME replaces VIEW_NAME
                    // and the row's CID is kept for the CID rule.
                    Row mappingRow = dobj.getFirstRow("CollectorToURVMapping", r);
                    viewName = (String)mappingRow.get("DISPLAYNAME");
                    collectorIDFromRow = (Long)mappingRow.get("CID");
                    LOGGER.log(Level.FINE," ViewUtil.processViewDetails() Collector ID from DB is ::::::::::::::::::: {0} ",collectorIDFromRow);
                }
                String viewResource = (String)r.get("VIEW_RESOURCE");
                Long defaultViewID = (Long)r.get("DEFAULT_VIEWID");
                viewIdsAvailable.add(viewID+"");
                // Names ending in _DV, such as Branch_DV, are listed as All Devices.
                if(viewName.endsWith("_DV")){
                	viewName = "All Devices";
                }
                viewNamesAvailable.add(viewName);
                LOGGER.log(Level.FINE,"ViewUtil ::: value of VIEW_ID is ::::: "+viewID+" and default view id value is :::::::" + defaultViewID);
                if(!viewIdSet){
                    // Selection order: a preferred viewIDSelected matches only its own ID;
                    // otherwise, with defaultViewIDExists, the row whose VIEW_ID equals
                    // DEFAULT_VIEWID; otherwise, with a session CID, the row mapped to that CID;
                    // otherwise the default-view row or, failing that, the last row. Example: no
                    // preference, no default flag, no CID, rows 4 and 7 with default 9 selects 7
                    // because it is last.
                    if(viewIDSelected != null?viewIDSelected.compareTo(viewID) == 0:(defaultViewIDExists?viewID.compareTo(defaultViewID) == 0:(collectorSelected != null?collectorSelected.compareTo(collectorIDFromRow) == 0:viewID.compareTo(defaultViewID) == 0 || !defaultViewIDExists && !itr.hasNext()))){
                            LOGGER.log(Level.FINE," ViewUtil Inside my loop");
                             if(dynaForm != null){
                                 LOGGER.log(Level.FINE, " ViewUtil.processViewDetails() Setting the View ID as ::: {0}  ",  viewID);
                             	 dynaForm.set("selectedView",viewID+"");
                             }
                            // A resource of 1=1 means all devices and is stored as -1; any other
                            // resource is stored unchanged.
                            String deviceList = "1=1".equals(viewResource)?
                                    "-1"//All devices ID
                                    :viewResource;
                            // With the isAdminServer system property set, the converted list comes
                            // from AdminServerUtil for the view resource.
                            String convertedDeviceList = "1=1".equals(viewResource)?
                                    "-1"//All devices ID
                                    :System.getProperty("isAdminServer")!=null?
                                        AdminServerUtil.getInstance().getSelectedViewDevice(viewResource):viewResource;
                            // Must run before the demo branch below, which reads the CID this call
                            // stores in the session.
                            setCollectorID(dobj, viewID, viewResource, session);
                            // The event context stores the list under groupList, any other context
                            // under deviceList.
                            String keyName = "event".equals(System.getProperty("Context","fw"))?
                                    "groupList":"deviceList";
                            if(!"event".equals(System.getProperty("Context","fw"))){
                                session.setAttribute("convertedDeviceList",convertedDeviceList);
                                // In a distributed demo on the admin server, all devices is
                                // narrowed to the resource IDs of the selected collector.
                                if("-1".equals(deviceList) && "true".equals(System.getProperty("isDemo","false")) && "true".equals(session.getAttribute("isAdminServer"))){
                                    deviceList=getDeviceListForDistributedDemo((Long)session.getAttribute("CID"));
                                }
                            }
                            session.setAttribute(keyName, deviceList);
                            // Both flags are set: the local one stops later rows in this loop, the
                            // session one stops the later collector pass and other calls until
                            // setViewIDInAdminServer clears it.
                            viewIdSet = true;
                            session.setAttribute("viewIdSet", "true");//Fixing the viewID for further iterations
                    }
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }
    /**
     * Stores the selected view's collector ID in the session: from the first mapping row for that
     * view when the result carries mapping rows, else from AdminServerUtil for the first ID in the
     * comma-separated resource, e.g. 101,102 asks for resource 101.
     */
    private static void setCollectorID(DataObject dobj, Long viewID, String viewResource, HttpSession session){
        try {
            if(dobj.getTableNames().contains("CollectorToURVMapping")){
                LOGGER.log(Level.FINE,"setCollectorID() Called ............");
                Iterator itr = dobj.getRows("CollectorToURVMapping", new Criteria(new Column("CollectorToURVMapping","VIEW_ID"), viewID, 0) );
                if(itr.hasNext()){
                    Row r = (Row)itr.next();
                    Long CID = (Long)r.get("CID");
                    session.setAttribute("CID",CID);
                    LOGGER.log(Level.FINE,"setCollectorID() CollectorToURVMapping check ... CID is "+CID);
                }
            }else{
                LOGGER.log(Level.FINE,"setCollectorID() Inside ELSE BLOCK !!! ");
                String[] ids = viewResource.split(",");
                Long CID = AdminServerUtil.getInstance().getCollectorID(Long.parseLong(ids[0]));
                LOGGER.log(Level.FINE, "setCollectorID() VIEW_ID is ======== "+CID);
                session.setAttribute("CID", CID);
            }
            // The collector time zone is refreshed for the new CID except in the distributed demo
            // on the admin server.
            if(!("true".equals(System.getProperty("isDemo","false")) && "true".equals(session.getAttribute("isAdminServer")))){
                setCollectorTimeZone (session, (Long)session.getAttribute("CID"));
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }
    /**
     * In case we are in distributed demo we need to set device list specific to collector
     */
    private static String getDeviceListForDistributedDemo(Long cid){
        String deviceList="-1";
        try {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("Resources"));
            sql.addSelectColumn(new Column("Resources","*"));
            Long[] range = AdminServerUtil.getInstance().getIDRangeForCollector(cid);
            Criteria crtStart = new Criteria(new Column("Resources", "RESOURCEID"),range[0], 4);
            Criteria crtEnd = new Criteria(new Column("Resources", "RESOURCEID"),range[1], 6);
            sql.setCriteria(crtStart.and(crtEnd));
            DataObject dobj = DataAccess.get(sql);
            StringBuffer sb = new StringBuffer();
            Iterator itr = dobj.getRows("Resources");
            while(itr.hasNext()){
                Row r=(Row)itr.next();
                String displayName = (String)r.get("DISPLAYNAME");
                Long rID = (Long)r.get("RESOURCEID");
                sb.append(rID).toString();
                // The comma goes only between IDs, so the list has no trailing comma.
                if(itr.hasNext()){
                    sb.append(",");
                }
            }
            deviceList=sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    return deviceList;
}
}
