/*
 * Struts action that manages Active Directory and RADIUS login settings and then renders the
 * "active" page. Each request may do one of three things: re-create or delete the periodic AD user
 * import schedule, switch AD authentication on or off, or replace the RADIUS server configuration.
 * It may also change the default login method. After any change, it reads back the schedule,
 * imported domains, user counts and RADIUS settings into request attributes. Flags are kept as
 * name/value rows in SystemConfigurations, with one row per name maintained by
 * updateSystemConfigurations.
 */
package com.adventnet.la.webclient;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Scheduler;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This class holds all the methods related to Active Directory Import Schedule
 */
public class ActiveDirectoryAction extends Action {

  private static final Logger LOGGER = Logger.getLogger(ActiveDirectoryAction.class.getName());
  /**
   * Persistence handle obtained once per action instance. It is used for the imported-domain query
   * and for deleting RADIUS rows.
   */
  private Persistence persistence = PersistenceDBUtil.getPersistence();

  /**
   * This method handles the ActiveDirectory Import schedule
   *
   * @param mapping  The website ActionMapping
   * @param form     The website ActionForm
   * @param request  ServletRequest object
   * @param response ServletResponse object
   * @return The ActionForward object
   * @throws Exception on Error
   */
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    // "doaction" selects a schedule or AD-authentication change, and "action" selects a RADIUS
    // update. Only one of the three runs per request, with the doaction branches checked first.
    String doaction = request.getParameter("doaction");
    String action = request.getParameter("action");
    String radiusAuth = request.getParameter("radiusAuth");
    String ADAuth = request.getParameter("ADAuthentication");

    if ("scheduleAD".equals(doaction)) {
      try {
        String scheduleName = "Active Directory Users Import Schedule";
        String disableADSchedule = request.getParameter("disableADSchedule");
        // The day count is parsed only when the schedule stays enabled. A missing or non-numeric
        // NOD then throws and is reported through resultMsg.
        long NOD = "false".equals(disableADSchedule) ? Long.parseLong(request.getParameter("NOD")) : 0;
        // The existing schedule is always deleted first, so enabling replaces it and disabling
        // simply leaves it removed.
        DataAccess.delete("Schedule", new Criteria(new Column("Schedule", "SCHEDULE_NAME"), scheduleName, 0));
        if ("false".equals(disableADSchedule)) {
          addSchedule(scheduleName, NOD);
          request.setAttribute("resultMsg", "Active Directory schedule added successfully");
        }
        else {
          request.setAttribute("resultMsg", "Active Directory schedule deleted successfully");
        }
      }
      catch (Exception e) {
        request.setAttribute("resultMsg", "Error occured while adding Active Directory schedule");
        LOGGER.log(Level.INFO, "Exception occured while scheduling the Active Directory Schedule");
        e.printStackTrace();
      }
    }
    else if ("authAD".equals(doaction)) {
      try {
        String adStatus = request.getParameter("ADAuthStatus");
        boolean status = "Enable".equals(adStatus);
        // Any value other than "Enable" stores "false".
        updateSystemConfigurations("ActiveDirectoryEnabled", status + "");
        if (status) {
          adStatus = "Enabled";
        }
        else {
          adStatus = "Disabled";
        }
        // Setting this attribute stops setADDetails from reading the flag back from the database.
        request.setAttribute("ADAuthStatus", adStatus);
        request.setAttribute("resultMsg", "Active Directory Authentication is successfully " + adStatus);
      }
      catch (Exception e) {
        request.setAttribute("resultMsg", "Error occured while changing the Active Directory Authentication status");
        LOGGER.log(Level.INFO, "Exception occured while changing the Active Directory Authentication status");
        e.printStackTrace();
      }
    }
    else if ("radius".equals(action)) {
      updateAAARadiusConfig(request);
    }

    // Default login selection runs independently of doaction. "radius" takes precedence over
    // "ADAuth", and "noDefault" in either parameter falls back to "Local".
    if ("radius".equals(radiusAuth)) {
      LaUtil.setDefaultLogin("radius");
    }
    else if ("ADAuth".equals(ADAuth)) {
      // Uses the DEFAULTDOMAIN of the stored AD info as the login name. This may be null if
      // reading it fails.
      String loginDomain = getDomain();
      LaUtil.setDefaultLogin(loginDomain);
    }
    else if ("noDefault".equals(radiusAuth) || "noDefault".equals(ADAuth)) {
      LaUtil.setDefaultLogin("Local");
    }
    setADDetails(request);
    int orgUnitCount = getRowCount("ActiveDirectoryInfo");
    // With more than one ActiveDirectoryInfo row, any default login other than "Local" or "radius"
    // is reset to "Local". This includes a domain that was just set above.
    if (orgUnitCount > 1) {
      String authentication = querySystemConfigurations("loginAuthentication");
      if (authentication != null && !("Local".equals(authentication)) && !("radius".equals(authentication))) {
        LaUtil.setDefaultLogin("Local");
      }
    }
    request.setAttribute("NoOfOrgUnit", orgUnitCount);
    request.setAttribute("RadiusDetails", getRadiusDetails());

    return mapping.findForward("active");
  }

  /**
   * This method sets all the required attributes
   *
   * @param request the request the attributes are set on
   */
  private void setADDetails(HttpServletRequest request) {

    // Every failure in this method is only logged. Attributes set before the failure remain on the
    // request.
    try {
      SelectQueryImpl sql = new SelectQueryImpl(new Table("Schedule"));
      sql.addSelectColumn(new Column("Schedule", "*"));
      sql.addSelectColumn(new Column("Task_Input", "*"));
      sql.addSelectColumn(new Column("Periodic", "*"));
      sql.addJoin(new Join(new Table("Schedule"), new Table("Task_Input"), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
      sql.addJoin(new Join(new Table("Task_Input"), new Table("Periodic"), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
      sql.setCriteria(new Criteria(new Column("Schedule", "SCHEDULE_NAME"), "Active Directory Users Import Schedule", 2));

      DataObject scheduleDO = DataAccess.get(sql);

      String scheduleStatus = "";
      String nextSchedule = "";
      String NOD = "";
      String NODStatus = "disabled";

      // Schedule attributes are filled only when exactly one matching schedule exists. Otherwise
      // they keep their empty or "disabled" defaults.
      if (scheduleDO.size("Schedule") == 1) {
        String status = ((Integer) scheduleDO.getFirstValue("Task_Input", "ADMIN_STATUS")).toString();
        // An ADMIN_STATUS of 3 marks the schedule as active. This both checks the status box and
        // enables the day-count field.
        scheduleStatus = "3".equals(status) ? "checked" : "";
        NODStatus = "3".equals(status) ? "" : "disabled";
        nextSchedule = ((Timestamp) scheduleDO.getFirstValue("Task_Input", "SCHEDULE_TIME")).toString();
        // Drops the fractional seconds from Timestamp.toString, so "10:15:30.0" becomes
        // "10:15:30".
        nextSchedule = nextSchedule.substring(0, nextSchedule.lastIndexOf("."));
        Long longNOD = (Long) scheduleDO.getFirstValue("Periodic", "TIME_PERIOD");
        long nod = longNOD;
        // TIME_PERIOD is stored in hours by addSchedule, so 72 hours is shown as "3" days. Integer
        // division discards any remainder.
        nod = nod / 24;
        NOD = "" + nod;
      }

      request.setAttribute("scheduleStatus", scheduleStatus);
      request.setAttribute("nextSchedule", nextSchedule);
      request.setAttribute("NOD", NOD);
      request.setAttribute("NODStatus", NODStatus);

      sql = new SelectQueryImpl(new Table("DiscoveredDomains"));
      sql.addSelectColumn(new Column("DiscoveredDomains", "*"));
      sql.addSelectColumn(new Column("ADOrganizationalUnits", "*"));
      sql.addSelectColumn(new Column("LoginToDomainMapping", "*"));
      sql.addJoin(new Join(new Table("DiscoveredDomains"), new Table("ADOrganizationalUnits"), new String[]{"DID"}, new String[]{"DOMAINID"}, 1));
      sql.addJoin(new Join(new Table("DiscoveredDomains"), new Table("LoginToDomainMapping"), new String[]{"DID"}, new String[]{"DOMAINID"}, 1));
      sql.setCriteria(new Criteria(new Column("ADOrganizationalUnits", "ISIMPORTED"), new Integer(1), 0));
      DataObject domainDO = persistence.get(sql);
      // ADSize counts the LoginToDomainMapping rows joined to domains that have imported
      // organizational units.
      request.setAttribute("ADSize", "" + domainDO.size("LoginToDomainMapping"));
      int ADUser = getRowCount("LoginToADUserMapping");
      request.setAttribute("StaticUsers", ADUser);

      // Null unless the authAD branch of execute set it during this request.
      String ADAuthStatus = (String) request.getAttribute("ADAuthStatus");
      if (ADAuthStatus == null) {
        boolean adStatus = isADAuthenticationEnabled();
        if (adStatus) {
          ADAuthStatus = "Enabled";
        }
        else {
          ADAuthStatus = "Disabled";
        }
        request.setAttribute("ADAuthStatus", ADAuthStatus);
      }

    }
    catch (Exception e) {
      LOGGER.log(Level.INFO, "Exception occured getting the Active Directory Information");
      e.printStackTrace();
    }
  }

  /**
   * Returns, in order, the server name, port, protocol, secret and retry count. The list is empty
   * when no configuration exists or reading fails. Only the first row is used.
   */
  public List getRadiusDetails() {
    List radiusDetails = new ArrayList();
    try {
      SelectQuery query = new SelectQueryImpl(new Table("AAARadiusConfig"));
      query.addSelectColumn(new Column("AAARadiusConfig", "*"));
      DataObject doo = DataAccess.get(query);
      if (!doo.isEmpty()) {
        Row rRow = doo.getRow("AAARadiusConfig");
        String radiusIP = (String) rRow.get("SERVER_NAME");
        int radiusPort = (Integer) rRow.get("SERVER_PORT");
        String authType = (String) rRow.get("SERVER_PROTOCOL");
        String radiusSecret = (String) rRow.get("SERVER_SECRET");
        int authRetry = (Integer) rRow.get("RETRIES");
        radiusDetails.add(radiusIP);
        radiusDetails.add(radiusPort);
        radiusDetails.add(authType);
        radiusDetails.add(radiusSecret);
        radiusDetails.add(authRetry);

      }
    }
    catch (Exception ee) {
      System.out.println("Radius Server is not configured");
      ee.printStackTrace();
    }
    return radiusDetails;
  }

  /**
   * Builds the new row before deleting the old one. An unparsable port or retry count therefore
   * throws before anything is removed, and the previous configuration stays in place.
   */
  private void updateAAARadiusConfig(HttpServletRequest request) {

    try {
      String radiusName = request.getParameter("radiusServer");
      String radiusPort = request.getParameter("radiusPort");
      String secret = request.getParameter("radiusSecret");
      // The secret arrives URL-encoded, for example "a%26b" becomes "a&b". A missing secret throws
      // and ends in the error message.
      secret = URLDecoder.decode(secret, "UTF-8");
      String aType = request.getParameter("authType");
      String aTries = request.getParameter("authRetries");

      DataObject doo = DataAccess.constructDataObject();
      Row row = new Row("AAARadiusConfig");
      row.set("SERVER_NAME", radiusName);
      row.set("SERVER_PORT", new Long(radiusPort));
      row.set("SERVER_SECRET", secret);
      row.set("SERVER_PROTOCOL", aType);
      row.set("RETRIES", new Long(aTries));
      doo.addRow(row);
      // Deleting first keeps at most one configuration row. It also removes the
      // RadiusServerConfigured flag, which is set again two lines below.
      deleteAAARadiusConfig();
      DataAccess.add(doo);
      updateSystemConfigurations("RadiusServerConfigured", "true");
      request.setAttribute("resultMsg", "Radius Server settings successfully updated");
    }
    catch (Exception e) {
      request.setAttribute("resultMsg", "Error occured while adding Radius Server Settings");
      LOGGER.log(Level.INFO, "Exception occured while adding Radius Server Settings");
      e.printStackTrace();
    }
  }

  /**
   * Removes every AAARadiusConfig row and the RadiusServerConfigured entry. Errors are only
   * printed.
   */
  public void deleteAAARadiusConfig() {
    try {
      SelectQuery query = new SelectQueryImpl(new Table("AAARadiusConfig"));
      query.addSelectColumn(new Column("AAARadiusConfig", "*"));
      DataObject doo = DataAccess.get(query);
      doo.deleteRows("AAARadiusConfig", (Criteria) null);
      persistence.update(doo);
      Criteria crit = new Criteria(new Column("SystemConfigurations", "CONF_NAME"), "RadiusServerConfigured", 0);
      DataAccess.delete(crit);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * This method schedule the Active Directory Details. This append all the required details which
   * are required by the schedule in TaskInput and add the schedule in the ScheduleEngine.
   *
   * @param nod          the Number of day by whichthe user want to schedule the import
   * @param scheduleName The name of the schedule
   * @throws Exception on Error
   */
  private void addSchedule(String scheduleName, long nod) throws Exception {

    // The Schedule and Periodic rows share the SCHEDULE_ID value that is read from the new
    // Schedule row. The Periodic row is linked before createSchedule assigns the final id.
    DataObject scheduleDO = DataAccess.constructDataObject();
    Row scheduleRow = new Row("Schedule");
    scheduleRow.set("SCHEDULE_NAME", scheduleName);
    scheduleRow.set("DESCRIPTION", "This schedule will import the users from the Active Directory");
    scheduleDO.addRow(scheduleRow);

    Timestamp timestamp = new Timestamp(System.currentTimeMillis());

    Row periodicRow = new Row("Periodic");
    periodicRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
    periodicRow.set("START_DATE", timestamp);
    // The period is stored in hours. For example, nod 7 gives 168 hours, which setADDetails later
    // divides back into days.
    periodicRow.set("TIME_PERIOD", new Long(nod * 24));
    periodicRow.set("UNIT_OF_TIME", "hours");
    scheduleDO.addRow(periodicRow);

    long scheduleID = getScheduler().createSchedule(scheduleDO);
    String taskName = "ADUserImportWorkFlow";

    // Fetches the id of the "ADUserImportWorkFlow" task so the new schedule can be bound to it in
    // Scheduled_Task.
    DataObject taskDO = DataAccess.get(
            "TaskEngine_Task",
            new Criteria(new Column("TaskEngine_Task", "TASK_NAME"), taskName, 2));
    Long taskID = (Long) taskDO.getFirstValue("TaskEngine_Task", 1);
    Row scheduledTaskRow = new Row("Scheduled_Task");
    scheduledTaskRow.set(1, Long.valueOf(scheduleID));
    scheduledTaskRow.set(2, taskID);
    // The value comes from the ReportTimeOut system property and defaults to 1500. A non-numeric
    // property makes this method throw.
    scheduledTaskRow.set(7, new Integer(Integer.parseInt(System.getProperty("ReportTimeOut", "1500"))));
    scheduleDO.addRow(scheduledTaskRow);
    LOGGER.log(Level.FINER, "scheduleDO ::::::::: {0}", scheduleDO);
    // The Scheduled_Task row is written only after createSchedule has returned the schedule id it
    // needs.
    DataAccess.update(scheduleDO);

    DataObject taskInputDO = new WritableDataObject();
    Row taskInputRow = new Row("Task_Input");
    taskInputRow.set(2, new Long(scheduleID));
    taskInputDO.addRow(taskInputRow);
    LOGGER.log(Level.FINER, "TaskDO ::::::::: {0}", taskInputDO);
    // Task_Input carries only the schedule id. The scheduler is then told to run the named task
    // under the named schedule.
    getScheduler().scheduleTask(scheduleName, taskName, taskInputDO, 0, 5);
    LOGGER.log(Level.INFO, "Active Directory Schedule successfully created");
  }

  /**
   * Scans every SystemConfigurations row and returns the value of the last one whose name matches.
   * Returns null when none matches or the query fails.
   */
  protected String querySystemConfigurations(String paramName) {
    String returnValue = null;
    try {
      SelectQuery query = new SelectQueryImpl(new Table("SystemConfigurations"));
      query.addSelectColumn(new Column("SystemConfigurations", "*"));
      DataObject obj = DataAccess.get(query);
      Iterator iter = obj.getRows("SystemConfigurations");
      while (iter.hasNext()) {
        Row row = (Row) iter.next();
        String confName = (String) row.get("CONF_NAME");
        Object confValue = (Object) row.get("CONF_VALUE");
        if (confName.equals(paramName)) {
          returnValue = confValue.toString();
        }
      }
    }
    catch (Exception ee) {
      ee.printStackTrace();
    }
    return returnValue;
  }

  /**
   * True only when the stored value is exactly "true". A missing entry counts as disabled.
   */
  public boolean isADAuthenticationEnabled() {
    String adStatus = querySystemConfigurations("ActiveDirectoryEnabled");
    if ("true".equals(adStatus)) {
      return true;
    }
    return false;
  }

  public boolean isRadiusConfigured() {
    String radiusStatus = querySystemConfigurations("RadiusServerConfigured");
    if ("true".equals(radiusStatus)) {
      return true;
    }
    return false;
  }

  /**
   * Deletes every row with this name and then adds one, so each name keeps a single value. A
   * failure after the delete leaves no row, and it is only printed.
   */
  public void updateSystemConfigurations(String confName, String confVal) {
    try {
      Criteria crit = new Criteria(new Column("SystemConfigurations", "CONF_NAME"), confName, 0);
      DataAccess.delete(crit);
      DataObject doo = DataAccess.constructDataObject();
      Row row = new Row("SystemConfigurations");
      row.set("CONF_NAME", confName);
      row.set("CONF_VALUE", confVal);
      doo.addRow(row);
      DataAccess.add(doo);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs SELECT COUNT(*) through a raw connection and returns 0 on failure. The dataset and
   * connection are closed in the finally block.
   */
  private int getRowCount(String tableName) {
    Connection c = null;
    DataSet ds = null;
    int result = 0;
    SelectQueryImpl sql = new SelectQueryImpl(new Table(tableName));
    // The count column has no table qualifier and is read back through its alias "rowCount".
    Column col = new Column(null, "*").count();
    col.setColumnAlias("rowCount");
    sql.addSelectColumn(col);

    try {
      c = RelationalAPI.getInstance().getConnection();
      ds = RelationalAPI.getInstance().executeQuery(sql, c);
      while (ds.next()) {
        result = ds.getInt("rowCount");
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      try {
        if (ds != null) ds.close();
        if (c != null) c.close();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  /**
   * Returns DEFAULTDOMAIN from the row that getRow yields for ActiveDirectoryInfo. Any error,
   * including an empty table, is printed and yields null.
   */
  private String getDomain() {
    String domain = null;
    try {
      SelectQueryImpl sql = new SelectQueryImpl(new Table("ActiveDirectoryInfo"));
      Column col = new Column("ActiveDirectoryInfo", "*");
      sql.addSelectColumn(col);
      DataObject dobj = PersistenceDBUtil.getPersistence().get(sql);
      Row rRow = dobj.getRow("ActiveDirectoryInfo");
      domain = (String) rRow.get("DEFAULTDOMAIN");
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return domain;
  }

  /**
   * Looks up the Scheduler bean on every call. Lookup failures propagate to the caller.
   */
  private Scheduler getScheduler() throws Exception {
    Scheduler scheduler = null;
    if (scheduler == null) {
      scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
    }
    return scheduler;
  }

  /**
   * Looks up the Persistence bean on each call and wraps any lookup failure in an
   * IllegalArgumentException.
   */
  private Persistence getPersistence() {
    Persistence persistence = null;
    if (persistence == null) {
      try {
        persistence = (Persistence) BeanUtil.lookup("Persistence");
      }
      catch (Exception e) {
        throw new IllegalArgumentException(e);
      }
    }
    return persistence;
  }

}
