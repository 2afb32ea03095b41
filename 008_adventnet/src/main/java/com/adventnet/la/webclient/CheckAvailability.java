/*
 * Answers availability checks. execute reads paramName, paramId and paramValue from the request,
 * picks one check by paramName, and writes that check's plain-text result straight to the
 * response. Name checks query a table for a row whose column matches paramValue and answer
 * "Already Exists" or "New One". Other branches test a port, test or create a directory, ping a
 * host and save its status, or delete a SystemConfigurations row. The three values live in
 * instance fields that the private checks read, and execute is synchronized, so on this Action
 * instance one request at a time sets and reads them.
 */
package com.adventnet.la.webclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.mickey.installutils.PortCheckerUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CheckAvailability extends Action {
	/**
	 * Set at the start of each execute call and read by the check methods; empty string until the
	 * first request.
	 */
	private String paramName= "";
	private String paramValue= "";
	private String paramId= "";
   
	public synchronized ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,HttpServletResponse response) {

		try {
			// Requests with no principal, or with a principal whose name is the text "null", are
			// redirected and get no check.
			if(request.getUserPrincipal() == null || "null".equalsIgnoreCase(request.getUserPrincipal().getName())) {
				response.sendRedirect("../event/index2.do?url=emberapp#/home/dashboard/0");
				return null;
			}
			PrintWriter out = response.getWriter();
			// Each value is decoded before the dispatch; a missing parameter comes back as an
			// empty string, never null.
			paramName = getDecodedString(request,"paramName");
			paramId =  getDecodedString(request,"paramId");
			paramValue = getDecodedString(request,"paramValue");
			String tableName = "";
			String columnName = "";
			String result = "";
		    // Unknown paramName values and migFailedDelete leave result empty, so the response
		    // body is empty.
		    if("userName".equals(paramName)) {
		        result = checkInDB("AaaLogin","NAME");
			}
			else if("groupName".equals(paramName)) {
				result = checkInDB("HostGroup","NAME");
			}
			else if("filterName".equals(paramName)) {
				result = checkInDB("SyslogFilter","NAME");
			}
			else if("alertName".equals(paramName)) {
				result = checkInDB("NotificationType","NOTIFNAME");
			}
			else if("reportName".equals(paramName)) {
				result = checkInDB("ELATableExportSchedules","SCHEDULE_DISPLAY_NAME");
			}
			else if("viewName".equals(paramName)) {
				result = checkInDB("UserResourceView","VIEW_NAME");
			}
			else if("templateName".equals(paramName)) {
				result = checkInDB("FIM_Template","TEMPL_NAME");
			}
			else if("userGroup".equals(paramName)) {
			    result = checkInDB("UserGroup","GROUP_NAME");
			}
			else if("remoteHostGroup".equals(paramName)) {
				result = checkInDB("RemoteHostGroup","GROUP_NAME");
			}
			else if("hostName".equals(paramName)) { 
				result = checkInDB2("Hosts","HOST_NAME");
			}
			else if("hostName2".equals(paramName)) { 
				result = vulnarabilityCheck("Hosts","HOST_NAME");
			}
			else if("policyName".equals(paramName)) {
				result = checkInDB("AuditPolicyNames","POLICY_NAME");
			}
			else if("displayName".equals(paramName)) { 
				// Unlike hostName, this goes through checkInDB, which adds the HOST_ID condition
				// for the Hosts table.
				result = checkInDB("Hosts","HOST_NAME");
			}
			else if("port".equals(paramName)) {
				result = checkPort();
			}
			else if("directory".equals(paramName)) {
				result = checkDirectory();
			}
			else if("ping".equals(paramName)) {
				result = pingHost();
			}
			else if("migFailedDelete".equals(paramName)) {
				deleteMigRow();
			}
			else if("location".equals(paramName) ) {
				result = checkLocation(); 
			} 
			else if("indexLocation".equals(paramName) ) {
				result = checkLocation1();
			}
			out.write(result);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return(mapping.findForward(null));
	}

	/**
	 * Builds the same pattern query as checkInDB2 but without the HostDetails join, so hosts of
	 * any type count.
	 */
	private String vulnarabilityCheck(String tableName,String columnName) throws DataAccessException
    {
		SelectQueryImpl sql = new SelectQueryImpl(new Table(tableName));
		sql.addSelectColumn(new Column(tableName,"*"));
		Criteria crit1 = new Criteria(new Column(tableName,columnName),(paramValue+"*"),2);
		sql.setCriteria(crit1);
		DataObject doo = DataAccess.get(sql);
		if(doo.size(tableName) > 0)
		{
		   return "Already Exists";
		}
	   return "New One";
    }

	private String checkInDB(String tableName,String columnName) throws Exception {

		// The view name All Groups is refused in any letter case without querying the table.
		if(  ("UserResourceView".equals(tableName)  && "VIEW_NAME".equals(columnName) ) && (paramValue.equalsIgnoreCase("All Groups")||paramValue.equalsIgnoreCase("All Groups")))
		{
			return "Already Exists";
		}
		SelectQueryImpl sql = new SelectQueryImpl(new Table(tableName));
		sql.addSelectColumn(new Column(tableName,"*"));
		Criteria crit = new Criteria(new Column(tableName,columnName),(paramValue),0);
		// For Hosts the name match is combined with a second condition on HOST_ID against paramId.
		if("Hosts".equals(tableName)) {
			crit = crit.and(new Criteria(new Column(tableName,"HOST_ID"),paramId,1));
		}
		sql.setCriteria(crit);
		DataObject doo = DataAccess.get(sql);
		// Any matching row, whether one or many, means the name is taken.
		if(doo.size(tableName) > 0) {
		return "Already Exists";
		}
		return "New One";
		}

	private String checkInDB2(String tableName,String columnName) throws Exception {

		SelectQueryImpl sql = new SelectQueryImpl(new Table(tableName));
		sql.addSelectColumn(new Column(tableName,"*"));
		Criteria crit1 = new Criteria(new Column(tableName,columnName),(paramValue+"*"),2);
		// Only hosts whose joined HostDetails TYPE is Windows are counted; the join on HOST_ID
		// links each Hosts row to its details.
		Criteria crit2 = new Criteria(new Column("HostDetails","TYPE"),"Windows",0);
		Criteria crit = crit1.and(crit2);
		sql.setCriteria(crit);
		Join j = new Join(new Table("Hosts"),new Table("HostDetails"),new String[]{"HOST_ID"},new String[]{"HOST_ID"},2);
		sql.addJoin(j);
		DataObject doo = DataAccess.get(sql);
		if(doo.size(tableName) > 0)
		{
		return "Already Exists";
		}

		return "New One";
		}

	private String checkPort() throws Exception {
		// Integer.parseInt throws on text such as "80a", and execute catches it, so no answer is
		// written.
		if(new PortCheckerUtil().checkPortAvailability( Integer.parseInt(paramValue), true)) {
			return "Port Available";
		}
		return "Port Already in use";
	}

	private String checkDirectory() throws Exception {

		File file = new File(paramValue);
		if(file.exists()) {
			// An existing plain file is reported, not replaced. mkdirs is only tried when nothing
			// exists at the path, and it also creates missing parent directories.
			return file.isDirectory() ? "Directory Available" : "Not a directory";
		}
		return file.mkdirs() ? "Directory successfully created" : "Not able to create directory";
	}

	private String checkLocation() throws Exception {

		File file = new File(paramValue);
		// Differs from checkDirectory: an existing plain file falls through to mkdirs, which then
		// returns false and yields the not-able message.
		if(file.isDirectory()) {
			return "valid";
		}
		return file.mkdirs() ? "Directory successfully created" : "Not able to create directory";
	}

	private String checkLocation1() throws Exception {

		// Same logic as checkLocation, reached through the indexLocation parameter.
		File file = new File(paramValue);
		if(file.isDirectory()) {
			return "valid";
		}
		return file.mkdirs() ? "Directory successfully created" : "Not able to create directory";
	}

	private String pingHost() throws Exception {
		InetAddress inet = InetAddress.getByName(paramValue);
		// isReachable waits up to 10000 ms; status 0 means reachable and 1 means not.
		int status = inet.isReachable(10000) ?  0 : 1;

		if(status == 1) { // fall back to the system ping command
			status = ping(paramValue);
		}

		// The status is saved whichever way it was found, keyed by the value pinged as the host's
		// IP address.
		updateStatus(paramValue, status);

		// 1 - not reachable.
		return status == 0 ? "Reachable" : "Not Reachable" ;
	}

	/**
	 * Reads the raw query string first so values are URL-decoded as UTF-8, e.g.
	 * paramValue=a%20b%2Fc gives "a b/c".
	 */
	public static String getDecodedString(HttpServletRequest request,String param) {
		String queryStr = request.getQueryString();
		String outputString = "";
		if(queryStr!=null){
			String[] params = queryStr.split("&");
			for(int i=0;i<params.length;i++) {
				// Matching is by prefix, so a pair whose name merely starts with param also
				// matches and the last match wins. A pair with no = fails the split and is
				// skipped.
				if(params[i].startsWith(param)) {
					try {
						outputString = URLDecoder.decode(params[i].split("=", 2)[1],"UTF-8");
					}
					catch(Exception e){}
				}
			}
		}
		// When the query string gave nothing, the container's parameter map is used, which again
		// gives "" when the name is absent.
		if("".equals(outputString)) {
			Map map = request.getParameterMap();
			try {
				outputString = map.containsKey(param) ? ((String[])map.get(param))[0] :"";
			}
			catch(Exception e) { e.printStackTrace();}
		}
		return outputString;
	}

	public static int ping(String machine) throws Exception {
		// os.name defaults to Windows when the property is absent; -n 1 is used on Windows and -c
		// 1 elsewhere, each sending one request.
		String os = System.getProperty("os.name","Windows");
		Runtime rt = Runtime.getRuntime();
		// Blank names and names starting with - give 1 at once, so the value can never be taken as
		// a ping option.
		if(machine == null || machine.trim().length() == 0 || machine.trim().startsWith("-")) {
			return 1;
		}
		String[] pingCmd = new String[]{"ping", "-c", "1", machine.trim()};
		if(os.indexOf("Windows") != -1) {
			pingCmd = new String[]{"ping", "-n", "1", machine.trim()};
		}
		Process p = null;
		try {
			p = rt.exec(pingCmd);
			// Output is read only after the process ends: at most 65535 bytes, and only what is
			// already available.
			p.waitFor();
			InputStream i = p.getInputStream();
			byte[] b = new byte[65535];
			if(i.available() > 0) {
				i.read(b);
			}
			String r = new String(b);
			r = r.toLowerCase().trim();
			// Output without ttl, ignoring case, counts as not reachable; any exception also gives
			// 1.
			if(r.indexOf("ttl") == -1) {
				return 1;
			}
		}
		catch(Exception e) {
			return 1;
		}
		finally {
			// All three process streams are closed whether or not the ping succeeded.
			if(p != null) {
				try { p.getInputStream().close(); } catch(Exception e) {}
				try { p.getOutputStream().close(); } catch(Exception e) {}
				try { p.getErrorStream().close(); } catch(Exception e) {}
			}
		}
		return 0;
	}

	/**
	 * Finds the HostDetails row joined to the Hosts row whose HOST_IPADDRESS equals the pinged
	 * value; if there is none, nothing is saved.
	 */
	private static void updateStatus(String paramValue,int status) throws Exception {
		com.adventnet.persistence.Persistence persistence = PersistenceDBUtil.getPersistence();
	    com.adventnet.ds.query.SelectQueryImpl sql = new com.adventnet.ds.query.SelectQueryImpl(new com.adventnet.ds.query.Table("Hosts"));
        sql.addSelectColumn(new com.adventnet.ds.query.Column("Hosts","*"));
        sql.addSelectColumn(new com.adventnet.ds.query.Column("HostDetails","*"));
        sql.addJoin(new com.adventnet.ds.query.Join("Hosts","HostDetails",new String[]{"HOST_ID"},new String[]{"HOST_ID"},2));
        sql.setCriteria(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("Hosts","HOST_IPADDRESS"),paramValue,0));
		DataObject hostDO = persistence.get(sql);
        // If several hosts share the address, only the first matching details row is updated.
        Row hostRow = hostDO.getFirstRow("HostDetails");
		if(hostRow == null) {
			return;
		}
		hostRow.set("STATUS",new Integer(status));
		hostDO.updateRow(hostRow);
        persistence.update(hostDO);
	}

	private static void deleteMigRow() throws Exception {
		// Deletes the SystemConfigurations rows whose CONF_NAME is migrationFailed; execute writes
		// an empty body afterwards.
		DataAccess.delete(new Criteria(new Column("SystemConfigurations","CONF_NAME"),"migrationFailed",0));
	}

}
