/*
 * A Struts action that matches search text to search groups and forwards to a results view, with
 * helpers that copy a group's report definitions into new named rows and schedule them. execute
 * trims the searchText form field, asks the shared SearchGroup for matching group names, and
 * stores both in request attributes for the forward chosen by the actionFwd parameter.
 * populateReportQueries clones ReportBuildingBlockGroup, ReportBuildingBlock and
 * ReportBuildingBlockParams rows taken from SearchGroup, prefixes their names with the profile
 * name, fills placeholders through replaceString and persists the batch with one Persistence add.
 * addSchedule builds an AddScheduleForm from request parameters and passes it to ScheduleUtil.
 */
package com.adventnet.la;

import com.adventnet.la.webclient.AddScheduleForm;
import com.adventnet.la.webclient.ScheduleUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class SearchAction extends Action{

		private static final Logger LOGGER = Logger.getLogger(SearchAction.class.getName());
		public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){

				String fwdString = "displayResults";
				// Forwards to displayCollResults only when actionFwd is exactly 'true'; any other
				// value, or none, gives displayResults.
				if("true".equals(request.getParameter("actionFwd"))){
					fwdString = "displayCollResults";
				}
				DynaActionForm dynaForm = (DynaActionForm)form;
				String textToSearch =(String) dynaForm.get("searchText");
				LOGGER.log(Level.FINE, "SearchAction Text to Search is :: {0} " , textToSearch);

				// Without searchText no group lookup happens, and the searchText attribute is set
				// to null.
				if( textToSearch != null){
						SearchGroup sGroup = SearchGroup.getInstance();
						textToSearch = textToSearch.trim();
						String [] searchGroupName = sGroup.findMatchingGroups(textToSearch);

						LOGGER.log(Level.FINE, "SearchAction matching GroupName for Text {0} is  {1} ", new Object[]{textToSearch,searchGroupName});

						// When nothing matches, the attribute is left unset, so the view has to
						// handle its absence.
						if(searchGroupName != null){
								request.setAttribute("searchGroupName", searchGroupName);
						}
				}
				request.setAttribute("searchText", textToSearch);
				return mapping.findForward(fwdString);
		}


		/**
		 * Builds an SQL condition from the session's deviceList: -1 gives the always-true ' 1=1 ',
		 * any other value becomes the IN list, for example 3,7 gives Resources.RESOURCEID IN
		 * (3,7), and null is returned when the attribute is absent. getSession creates a session
		 * if none exists.
		 */
		private String getUserSpecificResourceList(HttpServletRequest request){
			HttpSession session = request.getSession();
			String sessionUserCriteria = null;
			if(session.getAttribute("deviceList") != null){
				String userDevList =(String)session.getAttribute("deviceList");
				if("-1".equals(userDevList)){
					sessionUserCriteria = " 1=1 ";
				}
				else	
					sessionUserCriteria = " Resources.RESOURCEID IN ("+userDevList+") ";
			}

			return sessionUserCriteria;
		}

		/**
		 * Returns what addReportQueries persisted, or null when a group has no block list or any
		 * step throws; because the add happens only after the loop, an early exit persists
		 * nothing.
		 */
		protected DataObject populateReportQueries(String[]groups, SearchGroup sGroup, String profileName, List reportsSelected, String textToSearch, HttpServletRequest request){

				DataObject added = null;
				try{
			    String deviceCriteria = getUserSpecificResourceList(request);
					DataObject contentDO = DataAccess.constructDataObject();
					int num = groups.length;
					for( int i = 0 ; i < num ; i++){

							// dummy.get supplies the RBBGID given to the group row and to every
							// block row of this group, so they all share one value.
							Row dummy = new Row("ReportBuildingBlockGroup");
							// The lookup key is the group name plus ' Search Views', for example
							// Firewall gives 'Firewall Search Views'; the edits below apply to the
							// clone, not to the row SearchGroup returned.
							Row rbbgRow = (Row)sGroup.getRBBGRow(groups[i] + " Search Views" ).clone();
							String rbbgName=(String)  rbbgRow.get("RBBGNAME");

			        LOGGER.log(Level.FINER, "saveSearchResult: ROW IS {0}  " , rbbgRow);
							rbbgRow.set("RBBGID", dummy.get("RBBGID"));
			        rbbgRow.set("REPORTTYPE", "FIREWALL");
							// Names get the profile prefix: profile P and group name X give P_X,
							// and block names follow the same rule below.
							rbbgRow.set("RBBGNAME", profileName + "_" + rbbgName);
							rbbgRow.set("TITLE", replaceString( (String)rbbgRow.get("TITLE"), textToSearch));
							rbbgRow.set("DESCRIPTION", replaceString( (String)rbbgRow.get("DESCRIPTION"), textToSearch));
			        contentDO.addRow ( rbbgRow );

			        LOGGER.log(Level.FINER, "saveSearchResult: Added the ReportBuildingBlockGroup row to contentDO {0} " , rbbgRow);
							String[]rbbg = {groups[i]};
							List rows = sGroup.getRBBNames(rbbg);
							// A null list ends the whole method with null and discards rows
							// gathered for earlier groups.
							if(rows == null){
				      		return null;
							}
							int size = rows.size();
							for( int j = 0 ; j < size ; j++){
									Row r = (Row)rows.get(j);
									String rbbName=(String) r.get("RBBNAME");
									// Only blocks whose RBBNAME appears in reportsSelected are
									// copied; the rest of the group is skipped.
									if(reportsSelected.contains(rbbName)){
										 DataObject rbb_rbbp = sGroup.getDOForRBB(rbbName);
										 //get the list of tables inside the dataobject
										 if(rbb_rbbp.getTableNames().size()>0){
										  List tableNames=rbb_rbbp.getTableNames();
										  if(tableNames.contains("ReportBuildingBlock")){
										   //get the ReportBuildingBlock row
											 Row original=(Row)rbb_rbbp.getFirstRow("ReportBuildingBlock").clone();
											 Row dummyRBB = new Row("ReportBuildingBlock");
											 rbbName=(String)original.get("RBBNAME");

											 original.set("RBBNAME",profileName+"_"+rbbName);
											 original.set("ORDERID",dummyRBB.get("ORDERID"));
											 original.set("RBBGID",dummy.get("RBBGID"));
											 original.set("TITLE", replaceString( (String)original.get("TITLE"), textToSearch));
											 original.set("DESCRIPTION", replaceString( (String)original.get("DESCRIPTION"), textToSearch));
											 // Only placeholders named devCrit are replaced with
											 // the device condition, while the title and
											 // description calls replace every placeholder.
											 if(deviceCriteria != null)
														 original.set("SQLSTRING", replaceString( (String)original.get("SQLSTRING"), deviceCriteria, "devCrit"));
											 contentDO.addRow ( original );
											 LOGGER.log(Level.FINER, "saveSearchResult: Added the ReportBuildingBlock row to contentDO {0}  " , original);
											 if(tableNames.contains("ReportBuildingBlockParams")){
												 Row rbbp=(Row)rbb_rbbp.getFirstRow("ReportBuildingBlockParams").clone();
												 Row dummyRBBP = new Row("ReportBuildingBlockParams");
												 rbbp.set("RBBPID",dummyRBBP.get("RBBPID"));
												 // Links the params row to the new prefixed block
												 // name rather than the original one.
												 rbbp.set("RBBNAME",original.get("RBBNAME"));
												 contentDO.addRow ( rbbp );
												 LOGGER.log(Level.FINER, "saveSearchResult: Added the ReportBuildingBlockParams row to contentDO {0}",rbbp);
											  }
										  }
									  }
								}
							}
					}
					LOGGER.log(Level.FINER, "saveSearchResult Complete DO is {0} " , contentDO );
					added=addReportQueries(contentDO);
					return added;
				}
				catch(Exception exp){
					exp.printStackTrace();
				}
				return added;
		}

		protected DataObject addReportQueries(DataObject contentDO) throws Exception{
		 DataObject added = null;
		 added = getPersistence().add(contentDO);
		 return added;
		}

		Persistence persistence = null;
		/**
		 * Looks up the Persistence bean once and keeps it in this instance; a lookup failure is
		 * rethrown as IllegalArgumentException.
		 */
		Persistence getPersistence(){
				if(persistence == null){
						try{
								persistence = (Persistence)BeanUtil.lookup("Persistence");
						}catch (Exception e){
								throw new IllegalArgumentException(e);
						}
				}
				return persistence;
		}

		/**
		 * The task is named from profile and type, for example profile P with Daily gives
		 * P_DailyTask; only the request parameters for the chosen type are copied, and failures,
		 * including a null rId, are printed and not rethrown.
		 */
		protected void addSchedule(String taskType, String profileName, Long rId, HttpServletRequest request){
				try{
						AddScheduleForm asForm = new AddScheduleForm();
						asForm.setTaskType(taskType);
						asForm.setTaskName(profileName + "_"+ taskType + "Task");
						asForm.setProfileName(profileName);
						asForm.setEndTime(request.getParameter("endTime"));
						asForm.setStartTime(request.getParameter("startTime"));
						asForm.setNonworkHour(request.getParameter("nonworkHour"));
						if("Hourly".equals(taskType)){
								asForm.setHourlyHrs(request.getParameter("hourlyHrs"));
								asForm.setHourlyMns(request.getParameter("hourlyMns"));
								asForm.setHourlyTimeCrit(request.getParameter("hourlyTimeCrit"));
						}
						else if("Daily".equals(taskType)){
								asForm.setDailyHrs(request.getParameter("dailyHrs"));
								asForm.setDailyMns(request.getParameter("dailyMns"));
								asForm.setDailyTimeCrit(request.getParameter("dailyTimeCrit"));
								asForm.setDailyCheck(request.getParameter("dailyCheck"));
						}
						else if("Weekly".equals(taskType)){
								asForm.setWeeklyHrs(request.getParameter("weeklyHrs"));
								asForm.setWeeklyMns(request.getParameter("weeklyMns"));
								asForm.setWeeklyTimeCrit(request.getParameter("weeklyTimeCrit"));
								asForm.setWeeklyCheck(request.getParameter("weeklyCheck"));
								asForm.setWeekDay(request.getParameter("weekDay"));
						}
						else if("Monthly".equals(taskType)){
								asForm.setMonthHrs(request.getParameter("monthHrs"));
								asForm.setMonthMns(request.getParameter("monthMns"));
								asForm.setMonthTimeCrit(request.getParameter("monthTimeCrit"));
								asForm.setMonthCheck(request.getParameter("monthCheck"));
								asForm.setMonthDay(request.getParameter("monthDay"));
						}
						else{
								asForm.setOnceOnlyTime(request.getParameter("onceOnlyTime"));
								asForm.setOnceTimeCrit(request.getParameter("onceTimeCrit"));
						}
						ScheduleUtil sUtil = new ScheduleUtil("FirewallAnalyzer");
						sUtil.execute(asForm, rId.toString());
				}
				catch(Exception exp){
						exp.printStackTrace();
				}
		}

		protected String replaceString(String title, String replacement) {
				return replaceString ( title , replacement , null);
		}

		/**
		 * Scans title with LaUtil.findPattern and uses group 1 as the placeholder name; when
		 * toReplace is null every match is replaced, otherwise only matches with that name. A
		 * skipped match stays in the output because the next appendReplacement or appendTail
		 * copies it along with the surrounding text.
		 */
		protected String replaceString(String title, String replacement, String toReplace){
				if (title == null) {
		return null;
		}
		Pattern p = Pattern.compile(LaUtil.findPattern);
		StringBuffer sb = new StringBuffer();
		Matcher m = p.matcher(title);
		while (m.find()) {
		String toBeReplaced = m.group(1);
		if ((toReplace != null) && (!toBeReplaced.equals(toReplace))) {
		continue;
		}
		String value = replacement;
		// A null replacement writes back the whole match, leaving that placeholder unchanged.
		if (value == null) {
		value = m.group(0);
		}
		// quoteReplacement makes any $ or backslash in the value literal instead of being read as
		// a group reference.
		m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);

		title = sb.toString();
		return title;
		}

}
