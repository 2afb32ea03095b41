/*
 * Adds a user account or edits an existing one, and keeps the user's "All Devices" resource view
 * in step with the devices chosen in UserManagementForm. A request is allowed when the session
 * user edits their own login (name and user ID match and it is not an add) or when the session
 * user type is Administrator. The add path collects linked authentication rows in one DataObject
 * for AuthUtil.createUserAccount, while the edit path loads the user's rows, optionally changes
 * the password, updates email, group, role and device views, and saves. getUpdatedDevicesList
 * reports through the instance field updated, which the edit path reads inside a synchronized
 * block, and any exception forwards to "error" with a database error message.
 */
package com.adventnet.la.webclient;

import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.AccessValidator;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.zoho.za.ela.security.SecurityProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public final class UserManagementAction extends Action {

	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(UserManagementAction.class.getName());
	/**
	 * Set by getUpdatedDevicesList to true when at least one old entry also appears in the new
	 * list, then read and reset by the edit path.
	 */
	private boolean updated = false;

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		// For requests that SecurityProvider identifies as coming from Log360, the X-Frame-Options
		// value is replaced by an empty string.
		if(SecurityProvider.isRequestFromLog360(request)){
			response.setHeader("X-Frame-Options", "");
			LOGGER.fine("X-Frame-Options header changed");
		}

		UserManagementForm userManagementForm = (UserManagementForm) form;
		HttpSession session = request.getSession();
		boolean isAdminServer = "true".equals(System.getProperty("isAdminServer"));
		try {
			boolean isAdministrator = "Administrator".equalsIgnoreCase(String.valueOf(session.getAttribute("USER_TYPE")));
			// A missing LOGINNAME or USER_ID attribute throws NullPointerException here, which the
			// outer catch turns into the "error" forward.
			if((session.getAttribute("LOGINNAME").toString().equalsIgnoreCase(userManagementForm.getUserName()) &&
					session.getAttribute("USER_ID").toString().equalsIgnoreCase(userManagementForm.getUserID()) &&
					!"true".equals(userManagementForm.getAddField())) ||
					isAdministrator) {

				String name = userManagementForm.getUserName();
				String addField = userManagementForm.getAddField();
				String next = userManagementForm.getNext();
				String pwd = userManagementForm.getPassword();
				String group = userManagementForm.getUserGroup();
				String email = userManagementForm.getEmail();
				String domainName = userManagementForm.getDomainName();
				boolean isPlugin = userManagementForm.getPlugin();
				if("true".equals(addField)) {
					// When adding, the user named "guest" is always put in group "Guest", whatever
					// group the form sent.
					group = "guest".equals(name)? "Guest" : group;
				}

				String productName=userManagementForm.getProductName();
				String licenseType = userManagementForm.getLicType();
				if("eventlog".equals(productName))
				{
					// Names are lowercased for the "eventlog" product before being stored or
					// looked up.
					name = name.toLowerCase();
				}

				LOGGER.log(Level.FINER,"UserName <-> {0} isAdd <-> {1} next <-> {2} Pwd <-> {3} group <-> {4} email <-> {5} ProductName <-> {6} licenseType <-> {7}",new Object[]{name,addField,next,"*****",group,email,productName,licenseType});
				if(addField.equals("true")) {
					// Rows are added in dependency order because later rows read IDs from earlier
					// ones through getFirstRow, e.g. AaaAccPassword needs the ACCOUNT_ID and
					// PASSWORD_ID of the AaaAccount and AaaPassword rows already in db.
					DataObject db=DataAccess.constructDataObject();
					Row row=new Row("AaaUser");
					row.set("FIRST_NAME",group );
					db.addRow(row);

					row=new Row("AaaLogin");
					row.set("NAME",name );
					row.set("DOMAINNAME", "EventLog Authentication");
					db.addRow(row);

					row=new Row("AaaAccount");
					row.set("SERVICE_ID", AuthUtil.getServiceId("System"));
					row.set("ACCOUNTPROFILE_ID", AuthUtil.getAccountProfileId("Profile 2"));
					db.addRow(row);

					row=new Row("AaaPassword");
					row.set("PASSWORD", pwd);
					row.set("PASSWDPROFILE_ID", AuthUtil.getPasswordProfileId("Profile 2"));
					db.addRow(row);

					row=new Row("AaaAccPassword");
					row.set("ACCOUNT_ID", db.getFirstRow("AaaAccount").get("ACCOUNT_ID"));
					row.set("PASSWORD_ID", db.getFirstRow("AaaPassword").get("PASSWORD_ID"));
					db.addRow(row);

					row = new Row("AaaAccOwnerProfile");
					row.set("ACCOUNT_ID", db.getFirstRow("AaaAccount").get("ACCOUNT_ID"));
					row.set("ALLOWED_SUBACCOUNT",  new Integer(-1));
					db.addRow(row);

					row = new Row("AaaContactInfo");
					row.set("EMAILID", email);
					db.addRow(row);

					row = new Row("AaaUserContactInfo");
					row.set("USER_ID",db.getFirstRow("AaaUser").get("USER_ID"));
					row.set("CONTACTINFO_ID",db.getFirstRow("AaaContactInfo").get("CONTACTINFO_ID"));
					db.addRow(row);
					try{
						// On an admin server, administrators and Prof licenses get one view per
						// collector; otherwise a single view is created, unrestricted ("1=1") for
						// Administrator, Prof or guest and limited to the selected devices for
						// everyone else.
						if (isAdminServer && ("Administrator".equalsIgnoreCase(group) || "Prof".equalsIgnoreCase(licenseType))) {
							db = updateAdminServerResourceView(0l, db, true); 
						} else {
							row = new Row("UserResourceView");
							row.set("USER_ID", db.getFirstRow("AaaUser").get("USER_ID"));
							row.set("VIEW_NAME","All Devices");
							if ("Administrator".equalsIgnoreCase(group) || "Prof".equalsIgnoreCase(licenseType) || "guest".equalsIgnoreCase(name)) {
								row.set("VIEW_RESOURCE","1=1");
							} else {
								// Comma-separated IDs from the form, or null when no devices were
								// selected.
								row.set("VIEW_RESOURCE", getAssignedDevicesList(userManagementForm));
							}
							db.addRow(row);
							// DEFAULT_VIEWID is set after addRow, from the VIEW_ID of the first
							// UserResourceView row in db.
							row.set("DEFAULT_VIEWID", db.getFirstRow("UserResourceView").get("VIEW_ID"));
						}
					}catch(Exception e){
						e.printStackTrace(); 
						throw e;
					}
					String arrStr = group;
					row=new Row("AaaAuthorizedRole");
					try{
						row.set("ACCOUNT_ID", db.getFirstRow("AaaAccount").get("ACCOUNT_ID"));
						// The role is looked up by the group name, so group "Administrator" maps
						// to the role of that name.
						row.set("ROLE_ID", AuthUtil.getRoleId(arrStr));
						db.addRow(row);
					}
					catch(Exception e)
					{
						LOGGER.log(Level.FINER,"Failure to add role for <->{0}",arrStr);
						e.printStackTrace();
						throw e;
					}

					// Persists every row collected above in one call.
					AuthUtil.createUserAccount(db);
					return mapping.findForward("success");
				} else { // Edit User Details
					LOGGER.log(Level.FINER,"In edit User Details");
					List criteria = new ArrayList();
					Row row = new Row("AaaUser");
					row.set("USER_ID", userManagementForm.getUserID());
					criteria.add(row);
					// One flag per entry in tableNames, in the same order, passed through to
					// QueryConstructor.get.
					boolean[] boolArray = {false,false,false,false, false, false,false};
					ArrayList tableNames = new ArrayList();
					tableNames.add("AaaUser");
					tableNames.add("AaaLogin");
					tableNames.add("AaaAccount");
					tableNames.add("AaaAccPassword");
					tableNames.add("AaaPassword");
					tableNames.add("AaaUserContactInfo");
					tableNames.add("AaaContactInfo");
					SelectQuery sq = QueryConstructor.get(tableNames,boolArray, QueryConstructor.formCriteria(criteria));
					DataObject doo2 = DataAccess.get(sq);
					String changePassword=userManagementForm.getChangePassword();
					if("true".equals(changePassword)) {
						try {
							LOGGER.log(Level.FINER,"Changing the password");
							// The password is changed by login name for service "System" and the
							// form's domain, with null given as the old password.
							AuthUtil.changePasswordForUser(name, "System", null, pwd, domainName);
						} catch (PasswordException pe) {
							pe.printStackTrace();
							throw pe;
						}
					}

					// Email is set on the loaded DataObject and saved only at the final
					// DataAccess.update(doo2).
					Row r2 = doo2.getFirstRow("AaaContactInfo");
					r2.set("EMAILID", email);
					doo2.updateRow(r2);
					LOGGER.log(Level.FINER,"updating the email");

					// Only an administrator session may change the group, which also replaces the
					// role on every AaaAuthorizedRole row of the account.
					if (group != null && isAdministrator) {
						r2 = doo2.getFirstRow("AaaUser");
						r2.set("FIRST_NAME", group);
						doo2.updateRow(r2);
						Long accountID;
						// An empty domain name uses the lookup without a domain.
						if("".equals(domainName))
							accountID = AuthUtil.getAccountId(name, "System");
						else
							accountID = AuthUtil.getAccountId(name, "System",domainName);
						Long newRoleID = AuthUtil.getRoleId(group);
						UpdateQuery query=new UpdateQueryImpl("AaaAuthorizedRole");
						query.setCriteria(new Criteria(new Column("AaaAuthorizedRole", "ACCOUNT_ID"),accountID,0));
						query.setUpdateColumn("ROLE_ID",newRoleID);
						DataAccess.update(query);

						LOGGER.log(Level.FINER,"updating the role");
					}

					// Update the user's "All Devices" view with the selected devices
					String userIDString = userManagementForm.getUserID();
					// A non-numeric user ID throws NumberFormatException, ending in the "error"
					// forward.
					Long userId = Long.valueOf(userIDString);
					try {
						String assignedDeviceList = null;
						// Example: group "Operator" with license "Std" gets the selected list, and
						// "Administrator" gets "1=1" unless it is a plugin, which always uses the
						// selected list.
						if (!("Administrator".equalsIgnoreCase(group) || "Prof".equalsIgnoreCase(licenseType)) || isPlugin) {
							assignedDeviceList = getAssignedDevicesList(userManagementForm);
						} else {
							assignedDeviceList = "1=1";
						}
						// A null list (no devices selected) or a non-administrator session leaves
						// all views untouched.
						if(isAdministrator && assignedDeviceList!= null) { 
							DataObject resourceDO = DataAccess.constructDataObject();
							if (isAdminServer) {
								Criteria crit1 = new Criteria(new Column("UserResourceView", "USER_ID"), userId, 0);
								crit1 = crit1.and(new Criteria(new Column("UserResourceView", "VIEW_NAME"),"All Devices",0));
								// On an admin server the old "All Devices" views are deleted and
								// rebuilt, one per collector for "1=1", else as a single row.
								DataAccess.delete("UserResourceView",crit1);

								if ("1=1".equals(assignedDeviceList)) {
									resourceDO = updateAdminServerResourceView(userId, resourceDO, false); 
								} else {
									Row resourceRow = new Row("UserResourceView");
									resourceRow.set("USER_ID", userId);
									resourceRow.set("VIEW_NAME", "All Devices");
									resourceRow.set("VIEW_RESOURCE",assignedDeviceList);
									resourceDO.addRow(resourceRow);
									resourceRow.set("DEFAULT_VIEWID", resourceDO.getFirstRow("UserResourceView").get("VIEW_ID") );
								}
								DataAccess.update(resourceDO);

							}  else {

								LOGGER.log(Level.FINER,"updating the devices ::::: {0}",assignedDeviceList);
								SelectQueryImpl resourceSql = new SelectQueryImpl(Table.getTable("UserResourceView"));
								resourceSql.addSelectColumn(new Column("UserResourceView","*"));
								Criteria crit1 = new Criteria(new Column("UserResourceView", "USER_ID"), userId, 0);
								Criteria crit2 = new Criteria(new Column("UserResourceView", "VIEW_NAME"),"All Devices",0);
								resourceSql.setCriteria(crit1.and(crit2));
								resourceDO = DataAccess.get(resourceSql);

								String oldAssignedDeviceList = "";
								if(resourceDO.size("UserResourceView") > 0) {
									Row resourceRow = resourceDO.getRow("UserResourceView");
									oldAssignedDeviceList = ""+resourceRow.get("VIEW_RESOURCE");
								}
								// Entries of the old list missing from the new one, e.g. old
								// "1,2,3" and new "2,3,4" give "1".
								String removedDeviceList =  getUpdatedDevicesList(oldAssignedDeviceList, assignedDeviceList);

								if(resourceDO.size("UserResourceView") > 0){
									Row resourceRow = resourceDO.getRow("UserResourceView");
									resourceRow.set("VIEW_RESOURCE",assignedDeviceList);
									resourceDO.updateRow(resourceRow);
								} else {
									Row resourceRow = new Row("UserResourceView");
									resourceRow.set("USER_ID", userId);
									resourceRow.set("VIEW_NAME", "All Devices");
									resourceRow.set("VIEW_RESOURCE",assignedDeviceList);
									resourceDO.addRow(resourceRow);
									resourceRow.set("DEFAULT_VIEWID", resourceDO.getFirstRow("UserResourceView").get("VIEW_ID") );
								}
								DataAccess.update(resourceDO);

								// Update the group's device list if any of the devices are removed
								if(!"".equals(removedDeviceList)) {
									resourceSql = null;
									resourceDO =null;
									resourceSql = new SelectQueryImpl(new Table("UserResourceView"));
									resourceSql.addSelectColumn(new Column("UserResourceView","*"));
									resourceSql.setCriteria(crit1);
									resourceDO = DataAccess.get(resourceSql);
									Iterator rsrcItr = resourceDO.getRows("UserResourceView");
									while(rsrcItr.hasNext()) {
										Row rsrcRow = (Row)rsrcItr.next();
										String groupIdList = ""+rsrcRow.get("VIEW_RESOURCE");
										// The lock keeps the updated flag read here tied to the
										// call just made on this instance.
										synchronized (this) {
										// Example: view "1,5" with removed "1" gives "5" and
										// updated true, while a view containing none of the
										// removed entries leaves updated false and the row
										// unchanged.
										String updatedGroup = getUpdatedDevicesList(groupIdList, removedDeviceList);
										if(updated) {
											if(updatedGroup.equals(""))
												updatedGroup="-2";
											rsrcRow.set("VIEW_RESOURCE",updatedGroup);
											resourceDO.updateRow(rsrcRow);
											updated = false;
										}
										}
									}
									DataAccess.update(resourceDO);
								}
							}
							// Run after any view change so cached delegation data for this user is
							// rebuilt.
							UserMgmtAction.clearDelegationCache(userIDString);
						}  
					} catch(Exception e) {
						// Any failure while updating views is printed and rethrown, so the outer
						// catch sends the "error" forward.
						System.out.println("Edit User....:"+userIDString+" is not present in UserResourceMap table." );
						e.printStackTrace();
						throw e;
					}

					LOGGER.log(Level.FINER,"userDO <-> {0}",doo2);
					DataAccess.update(doo2);
					// Clears the cached access data once the user rows are saved.
					AccessValidator.getInstance().clearCache();
					return mapping.findForward(next);
				}

			} else {
				return mapping.findForward("error");
			}
		} catch(Exception de) {
			de.printStackTrace();
			ActionErrors errors=new ActionErrors();
			ActionMessage error=new ActionMessage("error.db.databaseException");
			errors.add(ActionErrors.GLOBAL_MESSAGE, error);
			saveErrors(request,errors);
			return mapping.findForward("error");
		}
	}

	/**
	 * Reads every collector's CID and HOSTNAME and adds, per collector, an unrestricted "All
	 * Devices" view plus a CollectorToURVMapping row sharing its VIEW_ID, named hostname plus
	 * "_DV", e.g. "web01_DV". USER_ID comes from the AaaUser row in dataObj when isDataObj is
	 * true, otherwise from userId. No collectors means no rows are added, and a
	 * DataAccessException is rethrown as RuntimeException.
	 */
	private DataObject updateAdminServerResourceView(Long userId, DataObject dataObj, boolean isDataObj) {
		try {
			ArrayList cidList = new ArrayList();
			ArrayList hostNameList = new ArrayList();
			SelectQuery collector = new SelectQueryImpl(Table.getTable("Collectors"));
			collector.addSelectColumn(Column.getColumn("Collectors", "CID"));
			collector.addSelectColumn(Column.getColumn("Collectors", "HOSTNAME"));
			DataObject tempDO = DataAccess.get(collector);
			Iterator<Row> it = tempDO.getRows("Collectors");
			while(it.hasNext()){
				Row r = it.next();
				cidList.add(r.get("CID"));
				hostNameList.add(r.get("HOSTNAME"));
			}
			for(int i=0;i<cidList.size();i++) {
				Row userResourceView = new Row("UserResourceView");
				if (isDataObj) {
					userResourceView.set("USER_ID",dataObj.getFirstRow("AaaUser").get("USER_ID"));
				} else {
					userResourceView.set("USER_ID", userId);
				}
				userResourceView.set("VIEW_NAME","All Devices");
				userResourceView.set("VIEW_RESOURCE","1=1");
				// Both DEFAULT_VIEWID and the mapping row's VIEW_ID are read from this row before
				// it is added to dataObj.
				userResourceView.set("DEFAULT_VIEWID", userResourceView.get("VIEW_ID") );
				Row collector2URV = new Row("CollectorToURVMapping");
				collector2URV.set("CID",cidList.get(i));
				collector2URV.set("VIEW_ID", userResourceView.get("VIEW_ID"));
				collector2URV.set("DISPLAYNAME", hostNameList.get(i)+"_DV");
				dataObj.addRow(userResourceView);
				dataObj.addRow(collector2URV);
			}
		}
		catch (DataAccessException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return dataObj;
	}

	/**
	 * Joins the selected device IDs with commas, e.g. {"4","7","9"} gives "4,7,9"; null when
	 * nothing was selected and "" for an empty array.
	 */
	private String getAssignedDevicesList(UserManagementForm userMForm) {

		String [] selectedDevices = userMForm.getSelectedDevices();
		if(selectedDevices == null) { return null;}

		StringBuffer  userResourceID =  new StringBuffer() ;
		int totalResourceSize = selectedDevices.length ;
		for (int i = 0; i< totalResourceSize; i++){
			if( i == totalResourceSize-1){
				String resID = selectedDevices[i];
				userResourceID.append( resID );
			}
			else {
				String resID = selectedDevices[i];
				userResourceID.append( resID + "," );
			}
		}
		return (userResourceID.toString());
	}

	/**
	 * Returns the entries of oldDeviceList that are absent from newDeviceList, in old order and
	 * comma-joined, and sets updated when any old entry was found in the new list. Example: old
	 * "1,2,3" and new "2" give "1,3" with updated true. Both arguments must be non-null, and an
	 * empty old list splits into one empty entry.
	 */
	public synchronized String getUpdatedDevicesList(String oldDeviceList, String newDeviceList) {

		String [] oldDeviceArray = oldDeviceList.split(",");
		String [] newDeviceArray = newDeviceList.split(",");
		String updatedGroup = "";
		updated = false;

		for(int i=0;i<oldDeviceArray.length;i++) {
			String groupId = oldDeviceArray[i];
			boolean availCheck = false;
			for(int j=0;j<newDeviceArray.length;j++) {
				if(groupId.equals(newDeviceArray[j])) {
					availCheck = true;
					updated = true;
				}
			}
			if(!availCheck) { //If the groupID is not present in the New Devices List to View, we are appending them
				if("".equals(updatedGroup))
					updatedGroup = groupId;
				else
					updatedGroup = updatedGroup+","+groupId;
			}
		}
		return updatedGroup;
	}
}
