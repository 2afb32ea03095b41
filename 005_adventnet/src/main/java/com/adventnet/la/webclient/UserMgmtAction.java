/*
 * A Struts action that serves a user management page. On each request it first carries out the
 * change named by the doAction parameter: assigning a role, deleting users or assigning devices.
 * It then always gathers the roles, domains, name initials and each user's role, domain and
 * devices into request attributes, and forwards to "usermgmt". execute fills the instance fields
 * that the helper methods read: the persistence handle, the device table and column names, and
 * startCrit. Those helpers therefore depend on execute having run first in the same request.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;


public final class UserMgmtAction extends Action {

       private static final Logger LOGGER=Logger.getLogger(UserMgmtAction.class.getName());
       private Persistence persistence = null;
       /**
        * Chosen from the "Context" system property, which defaults to "fw". Only the value "event"
        * selects EventLogAnalyzer, and every other value selects FirewallAnalyzer.
        */
       private String productName = "event".equals(System.getProperty("Context", "fw"))?"EventLogAnalyzer":"FirewallAnalyzer";
       /**
        * These three defaults name the device table and columns for EventLogAnalyzer. execute
        * overwrites them for FirewallAnalyzer before any query reads them.
        */
       private String deviceTable = "HostGroup";
       private String deviceIdCol = "ID";
       private String deviceNameCol = "NAME";
       /**
        * Stays null unless execute runs on an admin server that has at least one Collectors row.
        * The device fetches in populateUserData and assignRoles pass it as their criteria.
        */
       private Criteria startCrit = null;

       @Override
       public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
                   // Refreshed on every request, because isLocalUserDomainAvailable,
                   // getNonLocalUserLoginIds, assignRoles, deleteUsers and deleteRBBG all read
                   // this field rather than fetching their own handle.
                   persistence = PersistenceDBUtil.getPersistence();
                   if("FirewallAnalyzer".equals(productName)){
                        deviceTable = "Resources";
                        deviceIdCol = "RESOURCEID";
                        deviceNameCol = "DISPLAYNAME";
                   }
                   boolean isAdminServer = "true".equals(System.getProperty("isAdminServer"));
                   if(isAdminServer){
                    DataObject collectorDO = DataAccess.get("Collectors", (Criteria)null);
                    if(!collectorDO.isEmpty()){
                        // Only the first Collectors row's START_ID is used. It is compared with
                        // comparator code 4 against the device id column, so it limits which
                        // devices later fetches return.
                        Long startId = (Long)collectorDO.getFirstValue("Collectors", "START_ID");
                        startCrit = new Criteria(new Column(deviceTable, deviceIdCol), startId, 4);
                   }
                   }
                   // At most one of the three actions runs. A missing or unknown doAction skips
                   // straight to rebuilding the page data.
                   String doAction = request.getParameter("doAction");
                   if("assignRole".equals(doAction)){
                       try{
                        String userIds = request.getParameter("userIds");
                        String roleName = request.getParameter("roleName");
                        LOGGER.log(Level.FINER, "Assigning roles to Users ::::: {0} RoleName :::::::: {1}", new Object[]{userIds, roleName});
                        assignRoles(userIds, roleName);
                      }
                       catch(Exception e){
                           LOGGER.log(Level.INFO, "Exception while Assigning roles to Users :::::::: {0}", e);
                           e.printStackTrace(); 
                       }
                       }
                  else if("delete".equals(doAction)){
                       try{
                        String userIds = request.getParameter("userIds");
                        LOGGER.log(Level.FINER, "Deleting Users ::::: {0}", new Object[]{userIds});
                        deleteUsers(userIds);
                        // Only deletion triggers reloadUserConfig on an admin server. Role and
                        // device changes do not.
                        if(isAdminServer){
                         AdminServerUtil.getInstance().reloadUserConfig();
                        }
                      }
                       catch(Exception e){
                           LOGGER.log(Level.INFO, "Exception while deleting UserManagementData :::::::: {0}", e);
                           e.printStackTrace();
                       }
                       }
                  else if("assignDevice".equals(doAction)){
                       try{
                        String userIds = request.getParameter("userIds");
                        String selDevices = request.getParameter("selDevices");
                        LOGGER.log(Level.FINER, "Assigning groups to Users ::::: {0} Devices :::::::: {1}", new Object[]{userIds, selDevices});
                        assignDevices(userIds, selDevices);
                      }
                       catch(Exception e){
                           LOGGER.log(Level.INFO, "Exception while Assigning groups to Users :::::::: {0}", e);
                           e.printStackTrace(); 
                       }
                       } 
                    // Runs after any action, so the page shows the data as it stands after the
                    // change.
                    try{
                        populateUserData(request);
                    }
                    catch(Exception e){
                        LOGGER.log(Level.INFO, "Exception while populating UserManagementData :::::::: {0}", e);
                        e.printStackTrace();
                    }
                    return mapping.findForward("usermgmt");
                }
       
        /**
         * Returns a new query on each call, so the caller can set criteria on it freely without
         * affecting other callers. No criteria is set here, and every caller adds its own.
         */
        private SelectQueryImpl getUserMgmtDO() throws Exception{
               SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaLogin"));
               sql.addSelectColumn(new Column("AaaLogin","*"));
               sql.addSelectColumn(new Column("AaaAccount","*"));
               sql.addSelectColumn(new Column("AaaAuthorizedRole","*"));
               sql.addSelectColumn(new Column("AaaRole","*"));
               sql.addSelectColumn(new Column("LoginToDomainMapping","*"));
               sql.addSelectColumn(new Column("DiscoveredDomains","*"));
               sql.addSelectColumn(new Column("AaaUser","*"));
               sql.addSelectColumn(new Column("UserResourceView","*"));
               final String[] login_id = new String[]{"LOGIN_ID"};
               final String[] account_id = new String[]{"ACCOUNT_ID"};
               final String[] role_id = new String[]{"ROLE_ID"};
               final String[] service_id = new String[]{"SERVICE_ID"};
               final String[] user_id = new String[]{"USER_ID"};
               sql.addJoin(new Join(new Table("AaaLogin"), new Table("AaaAccount"), login_id, login_id, 1));
               sql.addJoin(new Join(new Table("AaaAccount"), new Table("AaaAuthorizedRole"), account_id, account_id, 1));
               sql.addJoin(new Join(new Table("AaaAuthorizedRole"), new Table("AaaRole"), role_id, role_id, 1));
               // AaaService is joined but not selected. Its NAME column is only used as a filter
               // in populateUserData.
               sql.addJoin(new Join(new Table("AaaRole"), new Table("AaaService"), service_id, service_id, 1));
               sql.addJoin(new Join(new Table("AaaLogin"), new Table("LoginToDomainMapping"), login_id, new String[]{"LOGINID"}, 1));
               sql.addJoin(new Join(new Table("LoginToDomainMapping"), new Table("DiscoveredDomains"), new String[]{"DOMAINID"}, new String[]{"DID"}, 1));
               sql.addJoin(new Join(new Table("AaaLogin"), new Table("AaaUser"), user_id, user_id, 1));
               sql.addJoin(new Join(new Table("AaaUser"), new Table("UserResourceView"), user_id, user_id, 1));
               return sql;
        }
       
        /**
         * Runs a fixed sequence of queries on the same SelectQueryImpl: general data, roles, the
         * role and domain filtered set, and an optional initial-letter filter. Each setCriteria
         * replaces the previous criteria before the next DataAccess.get. The filter parameters
         * roleId, domainId and alpha come from the request, and a non-numeric roleId or domainId
         * makes new Long throw out to execute's catch.
         */
        private void populateUserData(HttpServletRequest request) throws Exception{
                String roleId = request.getParameter("roleId");
                String domainId = request.getParameter("domainId");
                String alpha = request.getParameter("alpha");
                LOGGER.log(Level.FINER, "ProductName :::::::: {0}", productName);
                final String[] user_id = new String[]{"USER_ID"};
                final String[] account_id = new String[]{"ACCOUNT_ID"};
                final String[] role_id = new String[]{"ROLE_ID"};
                SelectQueryImpl sql = getUserMgmtDO();
                // Every query in this method starts from this criteria: the AaaService NAME must
                // equal "System".
                Criteria headCriteria = new Criteria(new Column("AaaService", "NAME"), "System", 0);
                sql.setCriteria(headCriteria);
                
                //General Data
                DataObject headDO = DataAccess.get(sql);                    
                    
                
                //To find the user Roles except {AccessAllMethods, ReadAllTables, AccessAllTables}
                final String[] systemRoles = new String[]{"ReadAllTables", "AccessAllTables", "AccessAllMethods"};
                // The "System" condition is kept and the role-name condition is added with
                // comparator code 9.
                Criteria roleCrit = (headCriteria).and(new Criteria(new Column("AaaRole", "NAME"), systemRoles, 9));
                sql.setCriteria(roleCrit);
                DataObject roleDO = DataAccess.get(sql);
                ArrayList roleList = new ArrayList();
                
                Iterator userItr = roleDO.getRows("AaaRole");
                while(userItr.hasNext()){
                    Row roleRow = (Row)userItr.next();
                    // Each entry is "name,id", for example "Administrator,2". Sorting the strings
                    // therefore orders the list by role name.
                    roleList.add((String)roleRow.get("NAME")+","+(Long)roleRow.get("ROLE_ID")); 
                }
                Collections.sort(roleList);
                
                //To find the domains
                ArrayList domainList = new ArrayList();
                
                // headDO still holds the unfiltered general data here, so the domain list covers
                // every domain reachable from a System login.
                Iterator domainItr = headDO.getRows("DiscoveredDomains");
                while(domainItr.hasNext()){
                    Row domainRow = (Row)domainItr.next();
                    String domainName = (String)domainRow.get("NAME");
                    domainList.add(domainName+","+(Long)domainRow.get("DID")); 
                }
                if(isLocalUserDomainAvailable()){
                    // The id 9999999 added here is the same value tested against domainId below.
                    // Choosing "Local User" in the list therefore takes the special branch.
                    domainList.add("Local User"+","+"9999999");
                }
                Collections.sort(domainList);
                
                //To find the Name of the users based on role, domain
           
                if(roleId != null && !"".equals(roleId)){
                    headCriteria = headCriteria.and(new Criteria(new Column("AaaRole", "ROLE_ID"), new Long(roleId), 0));
                }
                if(domainId != null && !"".equals(domainId)){
                    if("9999999".equals(domainId)){
                        // For the Local User choice, the login ids that have any domain mapping
                        // are combined with comparator code 9. The list is "0" when no mappings
                        // exist or when the lookup fails.
                        String nonLocalUserIdList = getNonLocalUserLoginIds();
                        headCriteria = headCriteria.and(new Criteria(new Column("AaaLogin", "LOGIN_ID"), nonLocalUserIdList.split(","), 9));
                    }else{
                    headCriteria = headCriteria.and(new Criteria(new Column("DiscoveredDomains", "DID"), new Long(domainId), 0));
                }
                }
                sql.setCriteria(headCriteria);
                // Re-queried with the role and domain filters but without the letter filter.
                // userCount and contentAlphaSet therefore describe every user in the current role
                // and domain, not just those under the chosen letter.
                headDO = DataAccess.get(sql);
               
                
                // "ALL" is always put in the set beforehand. The loop adds each letter that begins
                // at least one login name.
                String[] alphaArray = {"ALL","A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
                HashSet contentAlphaSet = new HashSet();
                contentAlphaSet.add("ALL");
                int userCount = 0;
                Iterator loginItr = headDO.getRows("AaaLogin");
                while(loginItr.hasNext()){
                    Row loginRow = (Row)loginItr.next();
                    // Upper-cased before matching, so "bob" and "Bob" both add "B". A name
                    // starting with a digit adds nothing.
                    String LOGIN_NAME = ((String)loginRow.get("NAME")).toUpperCase();
                    for(int i=0;i<alphaArray.length;i++){
                        if(LOGIN_NAME != null && LOGIN_NAME.startsWith(alphaArray[i])){
                            contentAlphaSet.add(alphaArray[i]);
                        }
                    }
                    userCount++;
                }
                if(alpha != null && !"".equals(alpha)){
                    // The letter becomes a pattern, so "B" gives "B*", compared with comparator
                    // code 2 and the extra false argument. When alpha is empty the query keeps the
                    // previous criteria and nameDO holds the same users as headDO.
                    headCriteria = headCriteria.and(new Criteria(new Column("AaaLogin", "NAME"), alpha+"*", 2, false));
                    sql.setCriteria(headCriteria);
                }else{
                    alpha = "ALL";
                }
                DataObject nameDO = DataAccess.get(sql);
                LOGGER.log(Level.FINER, "UserManagementData DO:::::::: {0}", nameDO);
                // Fetches every device within startCrit once, for two uses: the all-devices name
                // string, and looking up names by id for users with an explicit list.
                DataObject deviceDO = DataAccess.get(deviceTable, startCrit);
                Iterator AllDeviceItr = deviceDO.getRows(deviceTable);
                int AllDeviceCount = deviceDO.size(deviceTable);
                String AllDevices = "";
                while(AllDeviceItr.hasNext()){
                    Row deviceRow = (Row)AllDeviceItr.next();
                    // Each name gets a leading comma, so devices "fw1" and "fw2" give ",fw1,fw2".
                    // The per-user lists below use the same format.
                    AllDevices += ","+deviceRow.get(deviceNameCol);
                }
                HashMap userMap = new HashMap();
                HashMap iteratorMap = new HashMap();
                String devices = "";
                int deviceCount = 0;
                Iterator alphaItr = nameDO.getRows("AaaLogin");
                while(alphaItr.hasNext()){
                    // A new map per login. It holds USER_ID, DEVICE_COUNT as a string, DEVICES,
                    // ROLE_NAME and DOMAIN_NAME.
                    iteratorMap = new HashMap<String, String>();
                    devices = "";
                    deviceCount = 0;
                    Row loginRow = (Row)alphaItr.next();
                    final String loginName = (String)loginRow.get("NAME");
                    final Long loginId = (Long)loginRow.get("LOGIN_ID");
                    Long userId = (Long)loginRow.get("USER_ID");
                    iteratorMap.put("USER_ID", userId);
                    int rowCount=0;
                    // Restricted to this user's view rows through the AaaUser-to-UserResourceView
                    // join within the already loaded nameDO.
                    Iterator viewItr = nameDO.getRows("UserResourceView", new Criteria(new Column("AaaUser", "USER_ID"), userId, 0),new Join(new Table("AaaUser"),new Table("UserResourceView"),user_id,user_id,1));
                    while(viewItr.hasNext()){
                        Row viewRow = (Row)viewItr.next();
                        String viewName = (String)viewRow.get("VIEW_NAME");
                        String deviceIds = (String)viewRow.get("VIEW_RESOURCE");
                        // Only the "All Devices" view changes the device fields. Other views are
                        // counted in rowCount but otherwise ignored.
                        if("All Devices".equals(viewName)){
                            // "1=1" is treated as every device, so the string and count built from
                            // deviceDO are reused.
                            if("1=1".equals(deviceIds)){
                                devices = AllDevices;
                                deviceCount = AllDeviceCount;
                            }else{
                                devices = "";
                                deviceCount = 0;
                                // An explicit list such as "5,7" is resolved id by id. If device 7
                                // is missing from deviceDO, the result is ",name5" with a count of
                                // 1. An empty string yields no devices.
                                String deviceArr[] = "".equals(deviceIds) ? new String[0] : deviceIds.split(",");
                                for(int i=0; i<deviceArr.length; i++){
                                    Row deviceRow = deviceDO.getRow(deviceTable, new Criteria(new Column(deviceTable, deviceIdCol), new Long(deviceArr[i]), 0));
                                    if(deviceRow != null){
                                        devices += ","+deviceRow.get(deviceNameCol);
                                        deviceCount++;
                                    }
                                }
                            }
                        }
                        rowCount++;
                    }
                    // A user with no view rows at all reports zero devices and an empty list.
                    if(rowCount == 0){
                        deviceCount = 0;
                        devices = "";
                    }
                    iteratorMap.put("DEVICE_COUNT", ""+deviceCount);
                    iteratorMap.put("DEVICES", devices);
                    // Finds the authorized role row for this login through its account, then the
                    // matching AaaRole row. getRow gives a single row, so only one role name is
                    // shown per user.
                    Row authRow = nameDO.getRow("AaaAuthorizedRole", new Criteria(new Column("AaaAccount", "LOGIN_ID"), loginId, 0), new Join(new Table("AaaAccount"), new Table("AaaAuthorizedRole"), account_id, account_id, 1));
                    Row roleRow = nameDO.getRow("AaaRole", new Criteria(new Column("AaaAuthorizedRole", "ROLE_ID"), (Long)authRow.get("ROLE_ID"), 0), new Join(new Table("AaaAuthorizedRole"), new Table("AaaRole"), role_id, role_id, 1));
                    iteratorMap.put("ROLE_NAME", (String)roleRow.get("NAME"));
                    Row domainRow =nameDO.getRow("DiscoveredDomains", new Criteria(new Column("LoginToDomainMapping", "LOGINID"), loginId, 0), new Join(new Table("LoginToDomainMapping"), new Table("DiscoveredDomains"), new String[]{"DOMAINID"}, new String[]{"DID"}, 1));
                    // A login without a domain mapping gets a null DOMAIN_NAME rather than a
                    // missing key.
                    if(domainRow == null){
                        iteratorMap.put("DOMAIN_NAME", null);
                    }else{
                        iteratorMap.put("DOMAIN_NAME", (String)domainRow.get("NAME"));
                    }
                    // Keyed by login name, so a later row with the same name replaces the earlier
                    // entry.
                    userMap.put(loginName, iteratorMap);
                }
                // These five attributes are the data handed to the "usermgmt" forward.
                request.setAttribute("roleList", roleList);
                request.setAttribute("domainList", domainList);
                request.setAttribute("contentAlphaSet", contentAlphaSet);
                request.setAttribute("userCount", ""+userCount);
                request.setAttribute("userMap", userMap);
            }
        
       /**
        * True when a DiscoveredDomains row is named exactly "Local User". Any exception is logged
        * to stderr and counted as false, so the Local User entry is simply left out of the domain
        * list.
        */
       private boolean isLocalUserDomainAvailable(){
                try{
                    SelectQueryImpl sql = new SelectQueryImpl(new Table("DiscoveredDomains"));
                    sql.addSelectColumn(new Column("DiscoveredDomains","*"));
                    sql.setCriteria(new Criteria(new Column("DiscoveredDomains","NAME"),"Local User",0));
                    DataObject doo=persistence.get(sql);
                    if(doo.isEmpty()){
                        return false;
                    }else{
                        return true;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    return false;
                }
       }
       
        /**
         * Joins every LOGINID in LoginToDomainMapping with commas, so rows 3 and 8 give "3,8".
         * Both an empty table and a failure return "0", which keeps the caller's split from
         * producing an empty filter array.
         */
        private String getNonLocalUserLoginIds(){
                try{
                    SelectQueryImpl sql = new SelectQueryImpl(new Table("LoginToDomainMapping"));
                    sql.addSelectColumn(new Column("LoginToDomainMapping","*"));
                    DataObject doo=persistence.get(sql);
                    StringBuffer loginIds = new StringBuffer();
                    if(doo.isEmpty()){
                        return "0";
                    }else{
                        Iterator itr=doo.getRows("LoginToDomainMapping");
                        while(itr.hasNext()){
                            Row row=(Row)itr.next();
                            Long loginid=(Long)row.get("LOGINID");
                            loginIds.append(loginid+"");
                            loginIds.append(",");
                        }
                        // Removes the trailing comma left by the loop. The check guards the case
                        // where nothing was appended.
                        int lastComma = loginIds.lastIndexOf(",");
                        if(lastComma != -1){
                            loginIds.deleteCharAt(lastComma);
                        }
                        return loginIds.toString();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    return "0";
                }
       }
       
       /**
        * Loads the full joined data for the comma-separated user ids with comparator code 8. It
        * then edits the AaaUser, AaaAuthorizedRole and UserResourceView rows in that one
        * DataObject and writes everything back with a single persistence.update at the end.
        */
       private void assignRoles(String userIds, String roleName)throws Exception{
                
                SelectQueryImpl sql = getUserMgmtDO();
                sql.setCriteria(new Criteria(new Column("AaaLogin", "USER_ID"), userIds.split(","), 8));
                DataObject roleDO = persistence.get(sql);
                
                Iterator userItr = roleDO.getRows("AaaUser");
                while(userItr.hasNext()){
                    Row userRow = (Row)userItr.next();
                    // The role name is also written into each selected user's FIRST_NAME column.
                    userRow.set("FIRST_NAME", roleName);
                    roleDO.updateRow(userRow);
                }
                Iterator roleItr = roleDO.getRows("AaaAuthorizedRole");
                // The role id is looked up once by name, and every authorized role row of the
                // selected users is set to it.
                Long assignRoleId = AuthUtil.getRoleId(roleName);
                while(roleItr.hasNext()){
                    Row roleRow = (Row)roleItr.next();
                    roleRow.set("ROLE_ID", assignRoleId);
                    roleDO.updateRow(roleRow);
                }
                //For Administrator
                if("Administrator".equals(roleName)){
                        // This count covers the view rows of all selected users together, not each
                        // user separately.
                        if(roleDO.size("UserResourceView")>0){
                            Iterator resourceItr = roleDO.getRows("UserResourceView");
                            while(resourceItr.hasNext()){
                                Row resourceRow = (Row)resourceItr.next();
                                String viewName = (String)resourceRow.get("VIEW_NAME");
                                // For an Administrator, the "All Devices" view is widened to "1=1"
                                // and every other view row is deleted.
                                if("All Devices".equals(viewName)){
                                    resourceRow.set("VIEW_RESOURCE", "1=1");
                                    roleDO.updateRow(resourceRow);
                                }else{
                                    roleDO.deleteRow(resourceRow);
                                }
                            }
                        }else{
                            String[] userIdArr = userIds.split(",");
                            for(int i=0; i<userIdArr.length; i++){
                                // When none of the selected users has view rows, one "All Devices"
                                // row with "1=1" is added for each id in userIds.
                                Row resourceRow = new Row("UserResourceView");
                                resourceRow.set("USER_ID", userIdArr[i]);
                                resourceRow.set("VIEW_NAME", "All Devices");
                                resourceRow.set("VIEW_RESOURCE", "1=1");
                                roleDO.addRow(resourceRow);
                                // DEFAULT_VIEWID is copied from whatever VIEW_ID the row holds
                                // after it has been added to the DataObject.
                                resourceRow.set("DEFAULT_VIEWID",resourceRow.get("VIEW_ID"));
                            }
                        }
                }//For other than Administrator
                else{
                        String deviceIds = "";
                        DataObject deviceDO = DataAccess.get(deviceTable, startCrit);
                        Iterator deviceItr = deviceDO.getRows(deviceTable);
                        while(deviceItr.hasNext()){
                            Row deviceRow = (Row)deviceItr.next();
                            // Builds a comma list of every device id within startCrit. Ids 4 and 9
                            // give "4,9", after the trailing comma is cut below.
                            deviceIds += deviceRow.get(deviceIdCol)+",";
                        }
                        if(deviceIds.length() > 0){
                            deviceIds = deviceIds.substring(0,deviceIds.length()-1);
                        }
                        Criteria crit1 = new Criteria(new Column("UserResourceView", "VIEW_NAME"), "All Devices", 0);
                        Criteria crit2 = new Criteria(new Column("UserResourceView", "VIEW_RESOURCE"), "1=1", 0);
                        // Only "All Devices" rows that currently hold "1=1" are replaced with the
                        // explicit list. Rows that already have a list keep it.
                        Iterator resourceItr = roleDO.getRows("UserResourceView",crit1.and(crit2));
                        while(resourceItr.hasNext()){
                            Row resourceRow = (Row)resourceItr.next();
                            resourceRow.set("VIEW_RESOURCE", deviceIds);
                            roleDO.updateRow(resourceRow);
                        }
                }
                persistence.update(roleDO);
       }
       
        /**
         * For EventLogAnalyzer, the users' report building block groups are removed first. The
         * login ids are then collected while looking up AaaLogin by user id, before the AaaUser
         * rows are deleted.
         */
        private void deleteUsers(String userIds)throws Exception{
                if("EventLogAnalyzer".equals(productName)){
                    deleteRBBG(userIds);
                }
                DataObject loginDO = DataAccess.get("AaaLogin", new Criteria(new Column("AaaLogin", "USER_ID"), userIds.split(","), 8));
                ArrayList loginIds = new ArrayList();
                Iterator loginItr = loginDO.getRows("AaaLogin");
                while(loginItr.hasNext()){
                    loginIds.add(((Row)loginItr.next()).get("LOGIN_ID"));
                }
                // Skipped when no logins match, so the mapping delete never receives an empty
                // array.
                if(!loginIds.isEmpty()){
                    persistence.delete(new Criteria(new Column("LoginToDomainMapping", "LOGINID"), loginIds.toArray(), 8));
                }
                persistence.delete(new Criteria(new Column("AaaUser", "USER_ID"),userIds.split(","), 8));
       }
       
       /**
        * Joins ReportConfig PROFILENAME to ReportBuildingBlockGroup RBBGNAME with join type 2. It
        * keeps rows owned by the given users whose report type is SYSLOG, APPLICATION or
        * SYSLOG-RS.
        */
       private void deleteRBBG(String userIds)throws Exception{
                SelectQueryImpl sq=new SelectQueryImpl(new Table("ReportConfig"));
                
                String[] profileName=new String[] {"PROFILENAME"};
                String[] rbbgName=new String[] {"RBBGNAME"};
                String[] reportType = new String[] {"SYSLOG","APPLICATION", "SYSLOG-RS"};
                
                sq.addJoin(new Join(new Table("ReportConfig"),new Table("ReportBuildingBlockGroup"),profileName,rbbgName,2));
                sq.setCriteria(new Criteria(new Column("ReportConfig","USERID"),userIds.split(","),8).and(new Criteria(new Column("ReportConfig","REPORTTYPE"),reportType,8)));
                sq.addSelectColumn(new Column("ReportBuildingBlockGroup","*"));
                DataObject doo=persistence.get(sq);
                
                Iterator itr=doo.getRows("ReportBuildingBlockGroup");
		while(itr.hasNext())
		{   
		 	    Row r=(Row)itr.next();
                // Matched rows are deleted one at a time through persistence rather than in one
                // batch.
                persistence.delete(r);
		}
       }
       
       /**
        * Loads every UserResourceView row once and edits them in memory for each user id. All
        * changes are written with one DataAccess.update at the end.
        */
       private void assignDevices(String userIds, String selDevices) throws Exception{
                String userIdArr[] = userIds.split(",");
                DataObject resourceDO =  DataAccess.get("UserResourceView", (Criteria)null);
                Criteria allDeviceCrit = new Criteria(new Column("UserResourceView", "VIEW_NAME"), "All Devices", 0);
                Criteria viewCrit = new Criteria(new Column("UserResourceView", "VIEW_NAME"), "All Devices", 1);
                UserManagementAction userClass = new UserManagementAction();
                for(int i=0; i<userIdArr.length; i++){
                    Criteria userCrit = new Criteria(new Column("UserResourceView", "USER_ID"), new Long(userIdArr[i]), 0);
                    // Each user is expected to have an "All Devices" row. If it is absent,
                    // allDeviceRow is null and the resulting exception surfaces in execute's
                    // catch.
                    Row allDeviceRow = resourceDO.getRow("UserResourceView", allDeviceCrit.and(userCrit));
                    String oldDevices = (String)allDeviceRow.get("VIEW_RESOURCE");
                    // The helper receives the user's previous device list and the new selection.
                    // Its result is kept as removedDevices before the row is overwritten with
                    // selDevices.
                    String removedDevices = userClass.getUpdatedDevicesList(oldDevices, selDevices);
                    allDeviceRow.set("VIEW_RESOURCE", selDevices);
                    resourceDO.updateRow(allDeviceRow);
                    if(!"".equals(removedDevices)){
                        // viewCrit uses comparator code 1 on the "All Devices" name. Each matching
                        // view of the user is passed through the same helper together with
                        // removedDevices.
                        Iterator viewItr = resourceDO.getRows("UserResourceView", viewCrit.and(userCrit));
                        while(viewItr.hasNext()){
                            Row viewRow = (Row)viewItr.next();
                            String viewDevices = (String)viewRow.get("VIEW_RESOURCE");
                            String updatedView = userClass.getUpdatedDevicesList(viewDevices, removedDevices);
                            if("".equals(updatedView)){
                                // An empty result is stored as "-2" instead of an empty string.
                                viewRow.set("VIEW_RESOURCE", "-2");
                            }else{
                                viewRow.set("VIEW_RESOURCE", updatedView);
                            }
                            resourceDO.updateRow(viewRow);
                        }
                    }
                }
                DataAccess.update(resourceDO);
       }
}
