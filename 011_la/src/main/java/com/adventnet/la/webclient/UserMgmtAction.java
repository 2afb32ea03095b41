/*
 * Handles the administrator's user-management screen. It applies one change chosen by the doAction
 * parameter: role assignment, deletion, enable/disable, or device assignment. It then loads the
 * user listing into request attributes for the "usermgmt" forward. execute sets the instance
 * fields (persistence handle, device table and columns, startCrit) before any helper runs, and the
 * helpers read them, so the helpers depend on execute having run first. Delete and enabledisable
 * answer with plain SUCCESS or FAILED text and return without building the listing. Every other
 * doAction value, including none, ends in populateUserData.
 */
package com.adventnet.la.webclient;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.enterprise.AdminServerUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.za.ela.security.SecurityProvider;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * <p>
 * UserMgmtAction Class - Used to interact with Persistance layer while Display, Search, Edit and Delete the User Management information.
 */
public final class UserMgmtAction extends Action {
  private static final Logger LOGGER = Logger.getLogger(UserMgmtAction.class.getName());
  private Persistence persistence = null;
  /**
   * Fixed when the instance is built: a Context property of "event" selects EventLogAnalyzer, and
   * any other value or an unset property (default "fw") selects FirewallAnalyzer.
   */
  private String productName = "event".equals(System.getProperty("Context", "fw")) ? "EventLogAnalyzer" : "FirewallAnalyzer";
  /**
   * These three defaults describe the HostGroup table; execute switches all three to Resources,
   * RESOURCEID and DISPLAYNAME for FirewallAnalyzer before any device lookup.
   */
  private String deviceTable = "HostGroup";
  private String deviceIdCol = "ID";
  private String deviceNameCol = "NAME";
  /**
   * Stays null unless execute finds Collectors rows on an admin server; it is the filter for every
   * device lookup in populateUserData and assignRoles.
   */
  private Criteria startCrit = null;
  private PrintWriter out = null;
  
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    HttpSession session = request.getSession();
    // For requests from Log360 the X-Frame-Options header is set to an empty value so the page can
    // be framed.
    if (SecurityProvider.isRequestFromLog360(request)) {
      response.setHeader("X-Frame-Options", "");
      LOGGER.fine("X-Frame-Options header changed");
    }
    // Only Administrator sessions reach any action; other sessions are forwarded to usermgmt with
    // none of the listing attributes set.
    if ("Administrator".equalsIgnoreCase(session.getAttribute("USER_TYPE").toString())) {
      persistence = PersistenceDBUtil.getPersistence();
      PrintWriter out = response.getWriter();
      if ("FirewallAnalyzer".equals(productName)) {
        deviceTable = "Resources";
        deviceIdCol = "RESOURCEID";
        deviceNameCol = "DISPLAYNAME";
      } 
      // The admin-server flag controls both the device-id criterion built below and the
      // reloadUserConfig calls after delete and enabledisable.
      boolean isAdminServer = "true".equals(System.getProperty("isAdminServer"));
      if (isAdminServer) {
        DataObject collectorDO = DataAccess.get("Collectors", (Criteria)null);
        if (!collectorDO.isEmpty()) {
          // Only the first Collectors row's START_ID is used to build the device-id criterion on
          // the current device table.
          Long startId = (Long)collectorDO.getFirstValue("Collectors", "START_ID");
          startCrit = new Criteria(new Column(deviceTable, deviceIdCol), startId, 4);
        } 
      } 
      String doAction = request.getParameter("doAction");
      // Failures here are logged and swallowed, so the listing is still rebuilt and the page is
      // forwarded as usual.
      if ("assignRole".equals(doAction)) {
        try {
          String userIds = request.getParameter("userIds");
          clearDelegationCache(userIds);
          String roleName = request.getParameter("roleName");
          LOGGER.log(Level.FINER, "Assigning roles to Users ::::: {0} RoleName :::::::: {1}", new Object[] { userIds, roleName });
          assignRoles(userIds, roleName);
        } catch (Exception e) {
          LOGGER.log(Level.INFO, "Exception while Assigning roles to Users :::::::: {0}", e);
          e.printStackTrace();
        } 
      } else if ("delete".equals(doAction)) {
        try {
          String userIds = request.getParameter("userIds");
          clearDelegationCache(userIds);
          LOGGER.log(Level.FINER, "Deleting Users ::::: {0}", new Object[] { userIds });
          deleteUsers(userIds);
          if (isAdminServer)
            AdminServerUtil.getInstance().reloadUserConfig(); 
          out.write("SUCCESS");
        } catch (Exception e) {
          LOGGER.log(Level.INFO, "Exception while deleting UserManagementData :::::::: {0}", e);
          e.printStackTrace();
          out.write("FAILED");
        } 
        // Returning here skips populateUserData; the caller gets only the SUCCESS or FAILED text.
        return mapping.findForward(null);
      } 
      if ("enabledisable".equals(doAction)) {
        try {
          String userIds = request.getParameter("userIds");
          // Status is the user's current state, so it is inverted: "ACTIVE" leads to disabling,
          // and any other value, or a missing one, leads to enabling.
          String Status = request.getParameter("Status");
          boolean isenable = true;
          if ("ACTIVE".equals(Status))
            isenable = false; 
          LOGGER.log(Level.FINER, "Enable or Disable Single Users ::::: {0}", new Object[] { userIds });
          EnableDisableUsers(userIds, isenable);
          if (isAdminServer)
            AdminServerUtil.getInstance().reloadUserConfig(); 
          out.write("SUCCESS");
        } catch (Exception e) {
          LOGGER.log(Level.INFO, "Exception while Disabling UserManagementData :::::::: {0}", e);
          e.printStackTrace();
          out.write("FAILED");
        } 
        return mapping.findForward(null);
      } 
      // Unlike assignRole, the delegation cache is cleared after the assignment rather than before
      // it.
      if ("assignDevice".equals(doAction))
        try {
          String userIds = request.getParameter("userIds");
          String selDevices = request.getParameter("selDevices");
          LOGGER.log(Level.FINER, "Assigning groups to Users ::::: {0} Devices :::::::: {1}", new Object[] { userIds, selDevices });
          assignDevices(userIds, selDevices);
          clearDelegationCache(userIds);
        } catch (Exception e) {
          LOGGER.log(Level.INFO, "Exception while Assigning groups to Users :::::::: {0}", e);
          e.printStackTrace();
        } 
      // Reached for assignRole, assignDevice and any unrecognised or missing doAction.
      try {
        populateUserData(request);
      } catch (Exception e) {
        LOGGER.log(Level.INFO, "Exception while populating UserManagementData :::::::: {0}", e);
        e.printStackTrace();
      } 
    } 
    return mapping.findForward("usermgmt");
  }
  
  static void clearDelegationCache(String userIDs) {}
  
  /**
   * Builds a query rooted at AaaLogin that joins account, authorized role, role, service, domain
   * mapping, discovered domains, user, resource view and status. Callers set the criteria.
   * AaaService is joined but not selected, so it can only be used in criteria, as populateUserData
   * does with its NAME.
   */
  private SelectQueryImpl getUserMgmtDO() throws Exception {
    SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaLogin"));
    sql.addSelectColumn(new Column("AaaLogin", "*"));
    sql.addSelectColumn(new Column("AaaAccount", "*"));
    sql.addSelectColumn(new Column("AaaAuthorizedRole", "*"));
    sql.addSelectColumn(new Column("AaaRole", "*"));
    sql.addSelectColumn(new Column("LoginToDomainMapping", "*"));
    sql.addSelectColumn(new Column("DiscoveredDomains", "*"));
    sql.addSelectColumn(new Column("AaaUser", "*"));
    sql.addSelectColumn(new Column("UserResourceView", "*"));
    sql.addSelectColumn(new Column("AaaUserStatus", "*"));
    String[] login_id = { "LOGIN_ID" };
    String[] account_id = { "ACCOUNT_ID" };
    String[] role_id = { "ROLE_ID" };
    String[] service_id = { "SERVICE_ID" };
    String[] user_id = { "USER_ID" };
    sql.addJoin(new Join(new Table("AaaLogin"), new Table("AaaAccount"), login_id, login_id, 1));
    sql.addJoin(new Join(new Table("AaaAccount"), new Table("AaaAuthorizedRole"), account_id, account_id, 1));
    sql.addJoin(new Join(new Table("AaaAuthorizedRole"), new Table("AaaRole"), role_id, role_id, 1));
    sql.addJoin(new Join(new Table("AaaRole"), new Table("AaaService"), service_id, service_id, 1));
    sql.addJoin(new Join(new Table("AaaLogin"), new Table("LoginToDomainMapping"), login_id, new String[] { "LOGINID" }, 1));
    sql.addJoin(new Join(new Table("LoginToDomainMapping"), new Table("DiscoveredDomains"), new String[] { "DOMAINID" }, new String[] { "DID" }, 1));
    sql.addJoin(new Join(new Table("AaaLogin"), new Table("AaaUser"), user_id, user_id, 1));
    sql.addJoin(new Join(new Table("AaaUser"), new Table("UserResourceView"), user_id, user_id, 1));
    sql.addJoin(new Join(new Table("AaaUser"), new Table("AaaUserStatus"), user_id, user_id, 1));
    return sql;
  }
  
  /**
   * Smaller query joining only AaaLogin and AaaUserStatus, which is all EnableDisableUsers needs
   * to change a status.
   */
  private SelectQueryImpl getUserStatusMgmtDO() throws Exception {
    SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaLogin"));
    sql.addSelectColumn(new Column("AaaLogin", "*"));
    sql.addSelectColumn(new Column("AaaUserStatus", "*"));
    String[] user_id = { "USER_ID" };
    sql.addJoin(new Join(new Table("AaaLogin"), new Table("AaaUserStatus"), user_id, user_id, 1));
    return sql;
  }
  
  /**
   * Runs up to four queries on the same SelectQueryImpl, narrowing its criteria in steps. The
   * first is unfiltered for the domain list, the second uses system roles for the role list, the
   * third applies the role and domain filters for counts and letters, and the fourth adds the
   * letter filter for the rows shown. Results go into request attributes consumed by the usermgmt
   * view.
   */
  private void populateUserData(HttpServletRequest request) throws Exception {
    String roleId = request.getParameter("roleId");
    String domainId = request.getParameter("domainId");
    String alpha = request.getParameter("alpha");
    LOGGER.log(Level.FINER, "ProductName :::::::: {0}", productName);
    String[] user_id = { "USER_ID" };
    String[] account_id = { "ACCOUNT_ID" };
    String[] role_id = { "ROLE_ID" };
    String[] login_id = { "LOGIN_ID" };
    SelectQueryImpl sql = getUserMgmtDO();
    Criteria headCriteria = new Criteria(new Column("AaaService", "NAME"), "System", 0);
    sql.setCriteria(headCriteria);
    DataObject headDO = DataAccess.get(sql);
    String[] systemRoles = { "ReadAllTables", "AccessAllTables", "AccessAllMethods" };
    // Adds a criterion over the three system role names; the resulting roles become the role
    // drop-down.
    Criteria roleCrit = headCriteria.and(new Criteria(new Column("AaaRole", "NAME"), systemRoles, 9));
    sql.setCriteria(roleCrit);
    DataObject roleDO = DataAccess.get(sql);
    ArrayList roleList = new ArrayList();
    Iterator userItr = roleDO.getRows("AaaRole");
    while (userItr.hasNext()) {
      Row roleRow = (Row)userItr.next();
      // Entries are "NAME,ROLE_ID", for example "Operator,2", and sorting them as strings orders
      // them by name.
      roleList.add((String)roleRow.get("NAME") + "," + (Long)roleRow.get("ROLE_ID"));
    } 
    Collections.sort(roleList);
    ArrayList domainList = new ArrayList();
    Iterator domainItr = headDO.getRows("DiscoveredDomains");
    while (domainItr.hasNext()) {
      Row domainRow = (Row)domainItr.next();
      domainList.add((String)domainRow.get("NAME") + "," + (Long)domainRow.get("DID"));
    } 
    Collections.sort(domainList);
    // A non-numeric roleId or domainId makes new Long throw NumberFormatException; execute logs
    // and swallows it, so no listing attributes are set.
    if (roleId != null && !"".equals(roleId))
      headCriteria = headCriteria.and(new Criteria(new Column("AaaRole", "ROLE_ID"), new Long(roleId), 0)); 
    if (domainId != null && !"".equals(domainId))
      headCriteria = headCriteria.and(new Criteria(new Column("DiscoveredDomains", "DID"), new Long(domainId), 0)); 
    sql.setCriteria(headCriteria);
    // headDO is replaced by the role/domain-filtered result, so userCount, the letter set and the
    // status lookups all reflect those filters and not the letter filter.
    headDO = DataAccess.get(sql);
    String[] alphaArray = { 
        "ALL", "A", "B", "C", "D", "E", "F", "G", "H", "I", 
        "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", 
        "T", "U", "V", "W", "X", "Y", "Z" };
    HashSet contentAlphaSet = new HashSet();
    contentAlphaSet.add("ALL");
    int userCount = 0;
    // Collects the initial letters present among filtered logins, for example login "bob" becomes
    // "BOB" and adds "B". Names starting with a digit add nothing. "ALL" is always present.
    for (Iterator loginItr = headDO.getRows("AaaLogin"); loginItr.hasNext(); ) {
      Row loginRow = (Row)loginItr.next();
      String LOGIN_NAME = ((String)loginRow.get("NAME")).toUpperCase();
      for (int i = 0; i < alphaArray.length; i++) {
        if (LOGIN_NAME != null && LOGIN_NAME.startsWith(alphaArray[i]))
          contentAlphaSet.add(alphaArray[i]); 
      } 
      userCount++;
    } 
    if (alpha != null && !"".equals(alpha)) {
      // With alpha "B" the pattern is "B*". Without alpha the query keeps the role/domain
      // criteria, so nameDO matches headDO, and alpha becomes "ALL" only locally.
      headCriteria = headCriteria.and(new Criteria(new Column("AaaLogin", "NAME"), alpha + "*", 2, false));
      sql.setCriteria(headCriteria);
    } else {
      alpha = "ALL";
    } 
    DataObject nameDO = DataAccess.get(sql);
    LOGGER.log(Level.FINER, "UserManagementData DO:::::::: {0}", nameDO);
    DataObject deviceDO = DataAccess.get(deviceTable, startCrit);
    Iterator AllDeviceItr = deviceDO.getRows(deviceTable);
    int AllDeviceCount = deviceDO.size(deviceTable);
    String AllDevices = "";
    while (AllDeviceItr.hasNext()) {
      Row deviceRow = (Row)AllDeviceItr.next();
      // Each name is prefixed with a comma, so two devices give ",dev1,dev2"; per-user DEVICES
      // strings use the same leading-comma form.
      AllDevices = AllDevices + "," + deviceRow.get(deviceNameCol);
    } 
    HashMap userMap = new HashMap();
    HashMap iteratorMap = new HashMap();
    String devices = "";
    int deviceCount = 0;
    Iterator alphaItr = nameDO.getRows("AaaLogin");
    while (alphaItr.hasNext()) {
      // The map and device tallies are reset for each login so nothing carries over from the
      // previous user.
      iteratorMap = new HashMap();
      devices = "";
      deviceCount = 0;
      Row loginRow = (Row)alphaItr.next();
      String loginName = (String)loginRow.get("NAME");
      Long loginId = (Long)loginRow.get("LOGIN_ID");
      Long userId = (Long)loginRow.get("USER_ID");
      iteratorMap.put("USER_ID", userId);
      // Looks up the status in headDO; nameDO is the same query with at most an extra letter
      // filter, so every listed user also appears there.
      iteratorMap.put("STATUS", (String)headDO.getRow("AaaUserStatus", new Criteria(new Column("AaaUserStatus", "USER_ID"), userId, 0)).get("STATUS"));
      int rowCount = 0;
      Iterator viewItr = nameDO.getRows("UserResourceView", new Criteria(new Column("AaaUser", "USER_ID"), userId, 0), new Join(new Table("AaaUser"), new Table("UserResourceView"), user_id, user_id, 1));
      while (viewItr.hasNext()) {
        Row viewRow = (Row)viewItr.next();
        String viewName = (String)viewRow.get("VIEW_NAME");
        String deviceIds = (String)viewRow.get("VIEW_RESOURCE");
        // Only the "All Devices" view sets the device summary. "1=1" means every device in
        // deviceDO. Otherwise the view holds ids, for example "5,9": if only 5 exists in deviceDO
        // the result is ",name5" with count 1, and unknown ids are skipped.
        if ("All Devices".equals(viewName))
          if ("1=1".equals(deviceIds)) {
            devices = AllDevices;
            deviceCount = AllDeviceCount;
          } else {
            devices = "";
            deviceCount = 0;
            String[] deviceArr = "".equals(deviceIds) ? new String[0] : deviceIds.split(",");
            for (int i = 0; i < deviceArr.length; i++) {
              Row deviceRow = deviceDO.getRow(deviceTable, new Criteria(new Column(deviceTable, deviceIdCol), new Long(deviceArr[i]), 0));
              if (deviceRow != null) {
                devices = devices + "," + deviceRow.get(deviceNameCol);
                deviceCount++;
              } 
            } 
          }  
        rowCount++;
      } 
      // A user with no resource view rows is shown with zero devices.
      if (rowCount == 0) {
        deviceCount = 0;
        devices = "";
      } 
      iteratorMap.put("DEVICE_COUNT", deviceCount + "");
      iteratorMap.put("DEVICES", devices);
      // The role is found through the user's account and authorized role row; the domain can be
      // absent and is stored as null.
      Row authRow = nameDO.getRow("AaaAuthorizedRole", new Criteria(new Column("AaaAccount", "LOGIN_ID"), loginId, 0), new Join(new Table("AaaAccount"), new Table("AaaAuthorizedRole"), account_id, account_id, 1));
      Row roleRow = nameDO.getRow("AaaRole", new Criteria(new Column("AaaAuthorizedRole", "ROLE_ID"), (Long)authRow.get("ROLE_ID"), 0), new Join(new Table("AaaAuthorizedRole"), new Table("AaaRole"), role_id, role_id, 1));
      iteratorMap.put("ROLE_NAME", (String)roleRow.get("NAME"));
      Row domainRow = nameDO.getRow("DiscoveredDomains", new Criteria(new Column("LoginToDomainMapping", "LOGINID"), loginId, 0), new Join(new Table("LoginToDomainMapping"), new Table("DiscoveredDomains"), new String[] { "DOMAINID" }, new String[] { "DID" }, 1));
      if (domainRow == null) {
        iteratorMap.put("DOMAIN_NAME", null);
      } else {
        iteratorMap.put("DOMAIN_NAME", (String)domainRow.get("NAME"));
      } 
      // Keyed by login name, so a repeated name overwrites the earlier entry.
      userMap.put(loginName, iteratorMap);
    } 
    request.setAttribute("roleList", roleList);
    request.setAttribute("domainList", domainList);
    request.setAttribute("contentAlphaSet", contentAlphaSet);
    request.setAttribute("userCount", userCount + "");
    request.setAttribute("userMap", userMap);
  }
  
  /**
   * Loads every selected user with their related rows, changes them in one DataObject and writes
   * them with a single persistence.update. The role name is also copied into AaaUser FIRST_NAME.
   * Each AaaAuthorizedRole row loaded for these users is pointed at the new role id.
   */
  private void assignRoles(String userIds, String roleName) throws Exception {
    SelectQueryImpl sql = getUserMgmtDO();
    sql.setCriteria(new Criteria(new Column("AaaLogin", "USER_ID"), userIds.split(","), 8));
    DataObject roleDO = persistence.get(sql);
    Iterator userItr = roleDO.getRows("AaaUser");
    while (userItr.hasNext()) {
      Row userRow = (Row)userItr.next();
      userRow.set("FIRST_NAME", roleName);
      roleDO.updateRow(userRow);
    } 
    Iterator roleItr = roleDO.getRows("AaaAuthorizedRole");
    Long assignRoleId = AuthUtil.getRoleId(roleName);
    while (roleItr.hasNext()) {
      Row roleRow = (Row)roleItr.next();
      roleRow.set("ROLE_ID", assignRoleId);
      roleDO.updateRow(roleRow);
    } 
    // Making a user Administrator widens their "All Devices" view to "1=1" and deletes every other
    // view. If no view rows were loaded, a fresh "All Devices" row with "1=1" is added per id, and
    // DEFAULT_VIEWID takes the VIEW_ID the row holds after addRow.
    if ("Administrator".equals(roleName)) {
      if (roleDO.size("UserResourceView") > 0) {
        Iterator resourceItr = roleDO.getRows("UserResourceView");
        while (resourceItr.hasNext()) {
          Row resourceRow = (Row)resourceItr.next();
          String viewName = (String)resourceRow.get("VIEW_NAME");
          if ("All Devices".equals(viewName)) {
            resourceRow.set("VIEW_RESOURCE", "1=1");
            roleDO.updateRow(resourceRow);
          } else {
            roleDO.deleteRow(resourceRow);
          } 
        } 
      } else {
        String[] userIdArr = userIds.split(",");
        for (int i = 0; i < userIdArr.length; i++) {
          Row resourceRow = new Row("UserResourceView");
          resourceRow.set("USER_ID", userIdArr[i]);
          resourceRow.set("VIEW_NAME", "All Devices");
          resourceRow.set("VIEW_RESOURCE", "1=1");
          roleDO.addRow(resourceRow);
          resourceRow.set("DEFAULT_VIEWID", resourceRow.get("VIEW_ID"));
        } 
      } 
    } else {
      // For any other role, views that were unrestricted ("All Devices" with "1=1") are replaced
      // by the explicit current device ids. For example, devices 3 and 7 give "3,7", so devices
      // added later are not included automatically.
      String deviceIds = "";
      DataObject deviceDO = DataAccess.get(deviceTable, startCrit);
      for (Iterator deviceItr = deviceDO.getRows(deviceTable); deviceItr.hasNext(); ) {
        Row deviceRow = (Row)deviceItr.next();
        deviceIds = deviceIds + deviceRow.get(deviceIdCol) + ",";
      } 
      // strip the trailing comma
      if (deviceIds.length() > 0)
        deviceIds = deviceIds.substring(0, deviceIds.length() - 1); 
      Criteria crit1 = new Criteria(new Column("UserResourceView", "VIEW_NAME"), "All Devices", 0);
      Criteria crit2 = new Criteria(new Column("UserResourceView", "VIEW_RESOURCE"), "1=1", 0);
      Iterator resourceItr = roleDO.getRows("UserResourceView", crit1.and(crit2));
      while (resourceItr.hasNext()) {
        Row resourceRow = (Row)resourceItr.next();
        resourceRow.set("VIEW_RESOURCE", deviceIds);
        roleDO.updateRow(resourceRow);
      } 
    } 
    persistence.update(roleDO);
  }
  
  /**
   * Status is written through DataAccess.update rather than the persistence handle used by the
   * other helpers.
   */
  private void EnableDisableUsers(String userIds, boolean isEnable) throws Exception {
    String statusname = "DISABLED";
    if (isEnable)
      statusname = "ACTIVE"; 
    SelectQueryImpl sql = getUserStatusMgmtDO();
    sql.setCriteria(new Criteria(new Column("AaaLogin", "USER_ID"), userIds.split(","), 8));
    DataObject roleDO = persistence.get(sql);
    Iterator userItr = roleDO.getRows("AaaUserStatus");
    while (userItr.hasNext()) {
      Row userRow = (Row)userItr.next();
      userRow.set("STATUS", statusname);
      roleDO.updateRow(userRow);
    } 
    DataAccess.update(roleDO);
  }
  
  /**
   * For EventLogAnalyzer, report building block groups are removed first. Domain mappings are then
   * deleted by login id, and finally AaaUser rows by user id.
   */
  private void deleteUsers(String userIds) throws Exception {
    if ("EventLogAnalyzer".equals(productName))
      deleteRBBG(userIds); 
    // LoginToDomainMapping is keyed by LOGINID, so the users' login ids are looked up first.
    DataObject loginDO = DataAccess.get("AaaLogin", new Criteria(new Column("AaaLogin", "USER_ID"), userIds.split(","), 8));
    ArrayList loginIds = new ArrayList();
    for (Iterator loginItr = loginDO.getRows("AaaLogin"); loginItr.hasNext(); )
      loginIds.add(((Row)loginItr.next()).get("LOGIN_ID")); 
    // Skipped when no logins matched, so no delete is issued with an empty id list.
    if (!loginIds.isEmpty())
      persistence.delete(new Criteria(new Column("LoginToDomainMapping", "LOGINID"), loginIds.toArray(), 8)); 
    persistence.delete(new Criteria(new Column("AaaUser", "USER_ID"), userIds.split(","), 8));
  }
  
  /**
   * Joins ReportConfig to ReportBuildingBlockGroup on PROFILENAME and RBBGNAME. The join is
   * limited to reports of the given users with type SYSLOG, APPLICATION or SYSLOG-RS. Each matched
   * group row is deleted on its own; the ReportConfig rows are not deleted here.
   */
  private void deleteRBBG(String userIds) throws Exception {
    SelectQueryImpl sq = new SelectQueryImpl(new Table("ReportConfig"));
    String[] profileName = { "PROFILENAME" };
    String[] rbbgName = { "RBBGNAME" };
    String[] reportType = { "SYSLOG", "APPLICATION", "SYSLOG-RS" };
    sq.addJoin(new Join(new Table("ReportConfig"), new Table("ReportBuildingBlockGroup"), profileName, rbbgName, 2));
    sq.setCriteria((new Criteria(new Column("ReportConfig", "USERID"), userIds.split(","), 8)).and(new Criteria(new Column("ReportConfig", "REPORTTYPE"), reportType, 8)));
    sq.addSelectColumn(new Column("ReportBuildingBlockGroup", "*"));
    DataObject doo = persistence.get(sq);
    Iterator itr = doo.getRows("ReportBuildingBlockGroup");
    while (itr.hasNext()) {
      Row r = (Row)itr.next();
      persistence.delete(r);
    } 
  }
  
  /**
   * Loads the whole UserResourceView table once, edits it in memory and writes it back with one
   * DataAccess.update; any exception before that line means nothing is written. Users without an
   * "All Devices" row are skipped. A non-numeric id throws.
   */
  private void assignDevices(String userIds, String selDevices) throws Exception {
    String[] userIdArr = userIds.split(",");
    DataObject resourceDO = DataAccess.get("UserResourceView", (Criteria)null);
    Criteria allDeviceCrit = new Criteria(new Column("UserResourceView", "VIEW_NAME"), "All Devices", 0);
    Criteria viewCrit = new Criteria(new Column("UserResourceView", "VIEW_NAME"), "All Devices", 1);
    UserManagementAction userClass = new UserManagementAction();
    for (int i = 0; i < userIdArr.length; i++) {
      Criteria userCrit = new Criteria(new Column("UserResourceView", "USER_ID"), new Long(userIdArr[i]), 0);
      Row allDeviceRow = resourceDO.getRow("UserResourceView", allDeviceCrit.and(userCrit));
      if (allDeviceRow == null)
        continue; 
      String oldDevices = (String)allDeviceRow.get("VIEW_RESOURCE");
      // The helper's result is kept as removedDevices. When it is non-empty, each of the user's
      // other views is passed through the same helper with it. A view left empty is set to "-2".
      String removedDevices = userClass.getUpdatedDevicesList(oldDevices, selDevices);
      allDeviceRow.set("VIEW_RESOURCE", selDevices);
      resourceDO.updateRow(allDeviceRow);
      if (!"".equals(removedDevices)) {
        Iterator viewItr = resourceDO.getRows("UserResourceView", viewCrit.and(userCrit));
        while (viewItr.hasNext()) {
          Row viewRow = (Row)viewItr.next();
          String viewDevices = (String)viewRow.get("VIEW_RESOURCE");
          String updatedView = userClass.getUpdatedDevicesList(viewDevices, removedDevices);
          if ("".equals(updatedView)) {
            viewRow.set("VIEW_RESOURCE", "-2");
          } else {
            viewRow.set("VIEW_RESOURCE", updatedView);
          } 
          resourceDO.updateRow(viewRow);
        } 
      } 
    } 
    DataAccess.update(resourceDO);
  }
}
