/*
 * Answers a logged-in user's request for one of several availability checks, chosen by the
 * paramName request value, and writes a short status string to the response. Depending on that
 * value, it looks up a name in a database table, tests a port, checks or creates a directory,
 * pings a host and stores its status, or deletes a configuration row. The three request values are
 * copied into instance fields first and then read by the helper methods. For that reason execute
 * is synchronized, so one request's values cannot be overwritten by another request while the
 * helpers run.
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
import com.adventnet.persistence.Persistence;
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

/*
 * Class for checking the availability of names in DB, ports, directories and hosts
 */

public class CheckAvailability extends Action {
    /**
     * Filled by execute from the request on each call and read by the helpers; the default is an
     * empty string.
     */
    private String paramName = "";
    private String paramValue = "";
    private String paramId = "";

    public synchronized ActionForward execute(final ActionMapping mapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response)
    {
        try {
        	
        	// A missing principal, or a principal whose name is the text "null", counts as not
        	// logged in; the user is redirected and no check runs.
        	if (request.getUserPrincipal() == null || "null".equalsIgnoreCase(request.getUserPrincipal().getName())){
				response.sendRedirect("../event/index2.do?url=emberapp#/home/dashboard/0");
				return null;
			}
			
            PrintWriter out = response.getWriter();
            // Each value comes from getDecodedString, so a parameter that is absent becomes ""
            // rather than null.
            this.paramName = getDecodedString(request, "paramName");
            this.paramId = getDecodedString(request, "paramId");
            this.paramValue = getDecodedString(request, "paramValue");
            String tableName = "";
            String columnName = "";
            String result = "";
            if("userName".equals(this.paramName)){
                result = this.checkInDB("AaaLogin", "NAME");
            }
            else if ("groupName".equals(this.paramName)) {
                result = this.checkInDB("HostGroup", "NAME");
            }
            else if ("filterName".equals(this.paramName)) {
                result = this.checkInDB("SyslogFilter", "NAME");
            }
            else if ("alertName".equals(this.paramName)) {
                result = this.checkInDB("NotificationType", "NOTIFNAME");
            }
            else if ("reportName".equals(this.paramName)) {
                result = this.checkInDB("ELATableExportSchedules", "SCHEDULE_DISPLAY_NAME");
            }
            else if ("viewName".equals(this.paramName)) {
                result = this.checkInDB("UserResourceView", "VIEW_NAME");
            }
            else if ("templateName".equals(this.paramName)) {
                result = this.checkInDB("FIM_Template", "TEMPL_NAME");
            }
            else if ("userGroup".equals(this.paramName)) {
                result = this.checkInDB("UserGroup", "GROUP_NAME");
            }
            else if ("remoteHostGroup".equals(this.paramName)) {
                result = this.checkInDB("RemoteHostGroup", "GROUP_NAME");
            }
            else if ("hostName".equals(this.paramName)) {
                // hostName searches with a wildcard and is limited to Windows hosts, while
                // displayName below uses checkInDB's exact comparison plus the HOST_ID condition.
                result = this.checkInDB2("Hosts", "HOST_NAME");
            }
            else if ("hostName2".equals(this.paramName)) {
                result = this.vulnarabilityCheck("Hosts", "HOST_NAME");
            }
            else if ("policyName".equals(this.paramName)) {
                result = this.checkInDB("AuditPolicyNames", "POLICY_NAME");
            }
            else if ("displayName".equals(this.paramName)) {
                result = this.checkInDB("Hosts", "HOST_NAME");
            }
            else if ("port".equals(this.paramName)) {
                result = this.checkPort();
            }
            else if ("directory".equals(this.paramName)) {
                    result = this.checkDirectory();
            }
            else if ("ping".equals(this.paramName)) {
                    result = this.pingHost();
            }
            else if ("migFailedDelete".equals(this.paramName)) {
            		// This branch leaves result empty, so the response body is an empty string.
            		this.deleteMigRow();
            }
            else if ("location".equals(this.paramName)) {
                result = this.checkLocation();
            }
            else if ("indexLocation".equals(this.paramName)) {
                result = this.checkLocation1();
            }
            // When paramName matches no branch, result stays "" and an empty body is written.
            out.write(result);
        }
        catch (final Exception e) {
            // Any failure, such as a non-numeric port or a database error, is only printed;
            // because the write comes last, the response body stays empty.
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
    
    private String vulnarabilityCheck(String tableName, String columnName)throws DataAccessException{
    	SelectQueryImpl sql = new SelectQueryImpl(new Table(tableName));
        sql.addSelectColumn(new Column(tableName, "*"));
        // Compares the column with paramValue plus a trailing "*" using operator code 2; unlike
        // checkInDB, there is no HOST_ID condition.
        Criteria crit1 = new Criteria(new Column(tableName, columnName), this.paramValue+"*", 2);
        sql.setCriteria(crit1);
        DataObject doo = DataAccess.get(sql);
        
        if (doo.size(tableName) > 0) {
        	return "Already Exists";
        }
        else {
        	return "New One";
        }
    }
    
    private String checkInDB(final String tableName, final String columnName) throws Exception {
        final SelectQueryImpl sql = new SelectQueryImpl(new Table(tableName));
        sql.addSelectColumn(new Column(tableName, "*"));
        Criteria crit = new Criteria(new Column(tableName, columnName), this.paramValue, 0);
        // Only for the Hosts table, a second condition compares HOST_ID with paramId using
        // operator code 1.
        if ("Hosts".equals(tableName)) {
        	crit = crit.and(new Criteria(new Column(tableName, "HOST_ID"), this.paramId, 1));
        }
        sql.setCriteria(crit);
        final DataObject doo = DataAccess.get(sql);
        if (doo.size(tableName) > 0) {
            return "Already Exists";
        }
        else {
            return "New One";
        }
    }
    private String checkInDB2(final String tableName, final String columnName) throws Exception {
        final SelectQueryImpl sql = new SelectQueryImpl(new Table(tableName));
        sql.addSelectColumn(new Column(tableName, "*"));
        Criteria crit1 = new Criteria(new Column(tableName, columnName), this.paramValue+"*", 2);
        Criteria crit2 = new Criteria(new Column("HostDetails", "TYPE"), "Windows",0);
        Criteria c = crit1.and(crit2);
        sql.setCriteria(c);
        // The join on HOST_ID brings in HostDetails so the TYPE condition can be tested; the count
        // is still taken over Hosts rows.
        Join j= new Join(new Table("Hosts"),new Table("HostDetails"),new String[] { "HOST_ID" }, new String[] { "HOST_ID" },2);
        sql.addJoin(j);
        final DataObject doo = DataAccess.get(sql);
        
        if (doo.size(tableName) > 0) {
            return "Already Exists";
        }
        else {
            return "New One";
        }
    }

    
    private String checkPort() throws Exception
    {
        // Integer.parseInt throws on empty or non-numeric input, and the exception reaches
        // execute's catch block.
        if (new PortCheckerUtil().checkPortAvailability(Integer.parseInt(this.paramValue), true)) {
            return "Port Available";
        }
        return "Port Already in use";
    }
    private String checkDirectory() throws Exception
    {
        final File file = new File(this.paramValue);
        if (file.exists()) {
            // An existing path is reported without changes; a path that is a regular file gives
            // "Not a directory".
            return file.isDirectory()?"Directory Available":"Not a directory";
        }
        // mkdirs also creates any missing parent directories, and it returns false if the path
        // could not be fully created.
        return file.mkdirs()?"Directory successfully created":"Not able to create directory";
    }
    
    private String checkLocation() throws Exception
    {
        final File file = new File(this.paramValue);
        // Unlike checkDirectory, an existing regular file falls through to mkdirs, which fails and
        // gives "Not able to create directory".
        if (file.isDirectory()) {
            return "valid";
        }
        return file.mkdirs()?"Directory successfully created":"Not able to create directory";
    }
    
    private String checkLocation1() throws Exception
    {
        // Same logic as checkLocation, reached through the indexLocation parameter.
        final File file = new File(this.paramValue);
        if (file.isDirectory()) {
            return "valid";
        }
        return file.mkdirs()?"Directory successfully created":"Not able to create directory";
    }
    
    private String pingHost() throws Exception
    {
    	// Status convention shared with ping and updateStatus: 0 means reachable, 1 means not
    	// reachable.
    	int status= 0;
    	
    	final InetAddress inet = InetAddress.getByName(this.paramValue);
        
        // isReachable waits at most 10000 ms.
        status  = inet.isReachable(10000)?0:1;
        
        // fall back to the system ping command when the Java reachability check fails
        if ( status == 1) { 
        	status = CheckAvailability.ping(this.paramValue); 
        }
        // The status is stored whether the host answered or not, but updateStatus matches only on
        // HOST_IPADDRESS, so a host name finds no row.
        updateStatus(this.paramValue,status);
        
        return status == 0 ? "Reachable"  : "Not Reachable";
    }
    /**
     * The raw query string is searched first, and the parameter map is used only when that search
     * yields an empty string.
     */
    public static String getDecodedString(final HttpServletRequest request, final String param) {
        final String queryStr = request.getQueryString();
        String outputString = "";
        if (queryStr != null) {
            final String[] params = queryStr.split("&");
            for (int i = 0; i < params.length; ++i) {
                // This is a prefix match, so every pair that starts with the name counts and the
                // last one wins. For example, with "paramName=port&paramValue=8080" and param
                // "paramValue", the pair "paramValue=8080" gives "8080".
                if (params[i].startsWith(param)) {
                    try {
                        // Only the text between the first and second "=" is decoded; a pair with
                        // no value throws, the exception is swallowed, and outputString keeps its
                        // earlier value.
                        outputString = URLDecoder.decode(params[i].split("=")[1], "UTF-8");
                    }
                    catch (Exception ex) {}
                }
            }
        }
        if ("".equals(outputString)) {
            final Map map = request.getParameterMap();
            try {
                // Takes the first value when the parameter was sent more than once.
                outputString = (map.containsKey(param) ? ((String[])map.get(param))[0] : "");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return outputString;
    }
    
     public static int ping(String machine) throws Exception{
         // When the os.name property is absent, the default "Windows" selects the "-n" form.
         String os = System.getProperty("os.name","Windows");
         Runtime rt = Runtime.getRuntime();
         String[] pingCmd = new String[] { "ping", "-c", "1", machine };
         if(os.indexOf("Windows")!=-1){
             pingCmd = new String[] { "ping", "-n", "1", machine };
         }
         try{
             Process p = rt.exec(pingCmd);
             // Waits for ping to exit before reading. available() counts only buffered bytes, and
             // one read takes at most 0xffff = 65535 of them.
             p.waitFor();
             InputStream i = p.getInputStream();
             byte[] b = new byte[0xffff]; 
             if(i.available() > 0 )
             	i.read(b);
             i.close();
             p.getOutputStream().close();
             p.getErrorStream().close();
             // The buffer is decoded with the platform charset; trim drops the unused zero bytes
             // at the end, since they fall below the space character.
             String r = new String(b).toLowerCase().trim();
             // a successful ping reply contains the TTL of the answer
             if(r.indexOf("ttl")==-1){
            	 return 1;
             }else{
                 return 0;
             }
             
         }catch(Exception e){
             // A failure to start or read the ping process is reported as not reachable.
             return 1;
         }
     }
     
     private static void updateStatus(String paramValue, int status) throws Exception {
     	
     	Persistence persistence = PersistenceDBUtil.getPersistence();
     	final SelectQueryImpl sql = new SelectQueryImpl(new Table("Hosts"));
     	sql.addSelectColumn(new Column("Hosts", "*"));
     	sql.addSelectColumn(new Column("HostDetails", "*"));
     	// The join on HOST_ID fetches the HostDetails row together with its host, so both can be
     	// found by the host's address.
     	sql.addJoin(new Join("Hosts", "HostDetails", new String[] { "HOST_ID" }, new String[] { "HOST_ID" }, 2));
     	sql.setCriteria(new Criteria(new Column("Hosts", "HOST_IPADDRESS"), paramValue, 0));
     	DataObject hostDO = persistence.get(sql);
     	
     	Row hostRow = hostDO.getFirstRow("HostDetails");
     	// When no host has that address, there is nothing to update and the status is not saved.
     	if (hostRow == null) {
     		return;
     	}
     	hostRow.set("STATUS",new Integer(status));
     	// The row is marked as changed in the DataObject, and persistence.update then writes that
     	// change to the database.
     	hostDO.updateRow(hostRow);
     	persistence.update(hostDO);
     }
     private static void deleteMigRow() throws Exception {
     	// Deletes SystemConfigurations rows whose CONF_NAME matches "migrationFailed" under
     	// operator code 0.
     	DataAccess.delete(new Criteria(new Column("SystemConfigurations", "CONF_NAME"), "migrationFailed", 0));
     
     }
}
