/*
 * Imports Active Directory organizational units, groups and users into the AAA login tables and
 * streams progress to the browser as script calls. execute routes each Struts request on its next
 * parameter, either preparing request attributes for the import page or handling rescans and
 * device assignment. startOUImport and loadADUsers are public entry points that take a PrintWriter
 * and emit createNode, addUser and status scripts through writeToClient. OU import authenticates
 * against the primary or a secondary controller, stores OUs, groups and credentials, then rebuilds
 * the OU tree from ADS paths and records parent links in ADOUsRelationInfo. User import resolves
 * the selected OUs and groups to user names, compares them with existing logins, adds and removes
 * accounts and updates the import flags. The printWriter field and the OU tree tables are instance
 * state shared by these methods, and the static isStatic flag is shared by all instances.
 */
package com.adventnet.la.webclient;

import com.adventnet.authentication.lm.ADAuthenticator;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.enterprise.AdminServerUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.WorkStationDiscoverUtil;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@SuppressWarnings({"nls", "unchecked", "rawtypes", "unused", "serial"})
public class ImportADUserAction extends Action {
  private static final Logger LOGGER = Logger
      .getLogger(ImportADUserAction.class.getName());
  // Set by startOUImport and loadADUsers from their writer argument. writeToClient writes nothing
  // while it is null, so the overload without a request runs without sending any scripts.
  protected PrintWriter printWriter = null;
  private boolean flushing = false;

  // Static, so one value is shared by every instance and every request. execute stores the latest
  // request's isStatic parameter here, and loadADUsers uses it as its default when it is called
  // without a request.
  private static boolean isStatic = false;

	// Read once per instance from the isAdminServer system property and true only for the exact
	// string "true". It decides whether new users get a default resource view and whether devices
	// are limited to a collector range.
	private boolean isAdminServer = "true".equals(System.getProperty("isAdminServer"));
	// Exclusive upper bound on the OU count for which processOUInfo streams the tree and stores
	// relations. It defaults to 200, and a non-numeric OULimit property makes Integer.parseInt
	// throw when the action is constructed.
	private int ouLimit = Integer.parseInt(System.getProperty("OULimit", "200"));
	
	// Maps an OU's ADS path to its ouId once that OU is placed in the tree, so that later OUs can
	// find their parent key from the parent's path.
	Hashtable parentIndexTable=new Hashtable();
	// Holds OUs whose parent path was not yet in parentIndexTable when they were first seen.
	// processOUInfo retries them in passes.
	ArrayList nullParentList=new ArrayList();
	// Maps an OU's ADS path to "ouId,parentOuId", the pair written to ADOUsRelationInfo. For
	// example, an OU with id 12 under id 5 is stored as "12,5".
	Hashtable ouRelationTable=new Hashtable();
	// ADS paths of the named OUs just fetched from the controller. Only these paths get relation
	// rows.
	ArrayList newlyAddedOUs=new ArrayList();
	
	public ImportADUserAction() {
	}

  // Dispatches on the next parameter and always returns a forward. "import" and "load" echo the
  // form values back as attributes and advance next to "load" or "loading". "rescan" refreshes the
  // domain list, "loaded" goes to the load mapping, and "showDevice" and "assignDevice" handle
  // device assignment. Anything else, including a missing parameter, shows the page in fetch
  // state. An exception inside a branch is logged and the import page is shown; one escaping the
  // branches forwards to "error".
  public ActionForward execute(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {

    try {
      String next = request.getParameter("next");
		String domainName = request.getParameter("domainName");
		String domainController = request.getParameter("domainController");
		String secondaryDC = request.getParameter("secondaryDC");
		String domainUser = request.getParameter("domainUser");
		String domainPassword = request.getParameter("domainPassword");
		String staticUsers = request.getParameter("staticUsers");
		String userGroups = request.getParameter("userGroups");
		String staticOUs = request.getParameter("staticOUs");
		// Written on every request, whatever the branch. loadADUsers reads this static value when
		// it is called without a request.
		isStatic = "true".equals(request.getParameter("isStatic"));
		
      // Loaded before branching so that every forward to the import page has the domain list, even
      // when a branch fails.
      ArrayList domainList = getDomains();
      request.setAttribute("domainList", domainList);
		
		if ("import".equals(next) || "load".equals(next)) {
			try {
			request.setAttribute("domainName", domainName);
			request.setAttribute("domainController", domainController);
            request.setAttribute("secondaryDC", secondaryDC);
			request.setAttribute("domainPassword", domainPassword);
			request.setAttribute("domainUser", domainUser);
					request.setAttribute("staticUsers", staticUsers);
					request.setAttribute("userGroups", userGroups);
					request.setAttribute("staticOUs", staticOUs);
				if ("import".equals(next)) {
                    request.setAttribute("next", "load");
                } else {
                    request.setAttribute("next", "loading");
					// Only the load step carries the chosen OUs forward. getParameterValues gives
					// null when none were ticked.
					String[] selectedOUs = request.getParameterValues("selectedOUs");
                    request.setAttribute("selectedOUs", selectedOUs);
                }
				return mapping.findForward("import");
			} catch (Exception e) {
				LOGGER.log(Level.INFO,
                    "Exception while fetching the AD Users ::::::: {0}", e);
				e.printStackTrace();
                request.setAttribute("next", "exception");
				return mapping.findForward("import");
			}
		} else if ("rescan".equals(next)) {
			try {
            // The network is rescanned first and the list reloaded afterwards, so the newly found
            // names appear on the page.
            reScanNetwork();
                domainList =getDomains();
                request.setAttribute("next", "fetch");
                request.setAttribute("domainList", domainList);
				return mapping.findForward("import");
			} catch (Exception e) {
				LOGGER.log(Level.INFO,
                    "Exception while fetching Domains in the Network :::::::: {0}", e);
				e.printStackTrace();
				return mapping.findForward("import");
			}
		} else if ("fetch".equals(next)) {
			try {
            request.setAttribute("next", "fetch");
				return mapping.findForward("import");
			} catch (Exception e) {
				LOGGER.log(Level.INFO,
                    "Exception while fetching AD details from DB :::::::: {0}", e);
				e.printStackTrace();
				return mapping.findForward("import");
			}
		} else if ("loaded".equals(next)) {
			return mapping.findForward("load");
		} else if ("showDevice".equals(next)) {
			try {
				// Fills in collectors, devices and the ids of the users named in newUsers for the
				// device assignment page.
				populateDevices(request);
				request.setAttribute("next", "showDevice");
				return mapping.findForward("import");
			} catch (Exception e) {
				LOGGER.log(Level.INFO,
                    "Exception while populating Devices of Collectors :::::::: {0}", e);
				e.printStackTrace();
				return mapping.findForward("import");
			}
		} else if ("assignDevice".equals(next)) {
			try {
				String userIds = request.getParameter("userIds");
				String selDevices = request.getParameter("selDevices");
				LOGGER.log(Level.FINER,
                    "Assigning groups to Users ::::: {0} Devices :::::::: {1}", new Object[]{userIds, selDevices});
                // Writes one resource view per user id. A failure here goes back to the import
                // page instead of the assigned forward.
                assignDevices(userIds, selDevices);
				return mapping.findForward("assigned");
			} catch (Exception e) {
				LOGGER.log(Level.INFO,
                    "Exception while Assigning devices for imported users :::::::: {0}", e);
				e.printStackTrace();
				return mapping.findForward("import");
			}
		} else {
            request.setAttribute("next", "fetch");
		return mapping.findForward("import");
		}
    } catch (Exception de) {
      de.printStackTrace();
      return mapping.findForward("error");
    }
  }

    // Adds each domain name reported by the network scan that is not already stored. Each becomes
    // a DiscoveredDomains row with NAME and PATH both set to the name and TYPE 2, the same type
    // addNewDomain uses. The comparison is List.contains, so it is case-sensitive, and getDomains
    // leaves out the Local User and SSO User entries. All new rows are inserted in one
    // DataAccess.add; with no new names, the DataObject is empty.
    protected void reScanNetwork() throws Exception {
        String domainsFromAD[] = new WorkStationDiscoverUtil().getDomains();
        ArrayList domainsFromDB = getDomains();
        DataObject domainDO = DataAccess.constructDataObject();
        for (int i = 0; i < domainsFromAD.length; i++) {
            if (!domainsFromDB.contains(domainsFromAD[i])) {
                Row domainRow = new Row("DiscoveredDomains");
                domainRow.set("NAME", domainsFromAD[i]);
                domainRow.set("PATH", domainsFromAD[i]);
                domainRow.set("TYPE", new Long("2"));
                domainDO.addRow(domainRow);
            }
        }
        LOGGER.log(Level.FINER, "Newly fetched domains from network : {0}", domainDO);
        DataAccess.add(domainDO);
    }

	// Fills the edit form for the controller named serverName from ActiveDirectoryInfo joined to
	// AdToResourceMapping. When a row is found, its domain, user, transformed stored password and
	// mapped resource ids are set as attributes, and the device lists are loaded for its AD_ID.
	// Otherwise the fields are set blank and only the controller name is kept.
	protected void getADInfo(String serverName, HttpServletRequest request) throws Exception {
		Table table = new Table("ActiveDirectoryInfo");
	    SelectQueryImpl query = new SelectQueryImpl(table);
	    query.addSelectColumn(new Column("AdToResourceMapping", "*"));
        query.addSelectColumn(new Column("ActiveDirectoryInfo", "*"));
	    Join join = new Join("ActiveDirectoryInfo", "AdToResourceMapping", new String[] { "AD_ID" },
	        new String[] { "AD_ID" }, 1);
	    query.addJoin(join);
        query.setCriteria(new Criteria(new Column("ActiveDirectoryInfo", "SERVERNAME"),
				serverName, 2));
        DataObject ADDO = DataAccess.get(query);
        Row ADRow = ADDO.getRow("ActiveDirectoryInfo");
	    Row resourceRow = ADDO.getRow("AdToResourceMapping", ADRow);
	    if (ADRow != null) {
		Long adId = (Long)ADRow.get("AD_ID");
		request.setAttribute("domainName", (String)ADRow.get("DEFAULTDOMAIN"));
		request.setAttribute("domainController", serverName);
		request.setAttribute("domainUser", (String)ADRow.get("USERNAME"));
            // For text without NUL characters, getCodedPassword is its own inverse, so applying it
            // to the stored value gives back the entered password. For example, 'a' becomes 'Q',
            // and 'Q' becomes 'a' again.
            request.setAttribute("domainPassword", getCodedPassword((String) ADRow
                .get("PASSWORD")));
		if (resourceRow != null) {
		    request.setAttribute("resources", (String)resourceRow.get("RESOURCES"));
		}
		populalteDeviceDetails(request, adId );
	    } else {
		request.setAttribute("domainName", "");
		request.setAttribute("domainController", serverName);
		request.setAttribute("domainUser", "");
		request.setAttribute("domainPassword", "");
	    }
	}

	// Sets two maps from resource id to display name. selDevices holds the resources already
	// mapped to this AD entry. allDevices holds the firewall resources, outside Common Log Format
	// and DHCP, that no proxy configuration or AD entry uses yet. Any SQL failure is only printed.
	// The finally block closes the result set, statement and connection, and the maps, possibly
	// partly filled, are still set on the request.
	protected void populalteDeviceDetails(HttpServletRequest request,
                                        Long adId) {
	    Connection conn = null;
	    Statement stmt = null;
	    ResultSet rs = null;
	    Map<Long, String> availableDevices = new HashMap<Long, String>();
	    Map<Long, String> selectedDevices = new HashMap<Long, String>();
		try {
	    conn = RelationalAPI.getInstance().getConnection();
		stmt = conn.createStatement();
		    // Comma-separated id list. It starts as this AD entry's resources and grows into the
		    // exclusion list for the available-device query.
		    String deviceIds = "";
		if (adId != null) {
			rs = stmt.executeQuery("select RESOURCES from AdToResourceMapping where ad_id="
				+ adId);
                // If several mapping rows exist for the id, only the last row's value is kept.
                while (rs.next()) {
                    deviceIds = StringUtils.stripToEmpty(rs.getString("RESOURCES"));
                }
			if (deviceIds != null && !"".equals(deviceIds)) {
				rs = stmt.executeQuery("select DISPLAYNAME,RESOURCEID from Resources where RESOURCEID in ("
					+ deviceIds + ")");
                    while (rs.next()) {
                        selectedDevices.put(rs.getLong("RESOURCEID"), rs.getString("DISPLAYNAME"));
                    }
                }
            }
			// Under JDBC rules, each new executeQuery on the same statement closes the previous
			// result set, so only the last one is left for the finally block.
			rs = stmt.executeQuery("select RESOURCES from ProxyConfigurations");
		    while (rs.next()) {
                String resource = rs.getString("RESOURCES");
                if (StringUtils.isNotBlank(resource)) {
			// Appends with a leading comma unless the list is still empty. For example, "3,4" plus
			// a proxy value of "7" gives "3,4,7".
			deviceIds += "".equals(deviceIds) ? rs.getString("RESOURCES")
				: "," + resource;
		    }
		}
		    // All mappings are read again, including this entry's own, so its ids may appear
		    // twice, as in "3,4,7,3,4". Repeated ids in a NOT IN list select the same rows.
		    rs = stmt.executeQuery("select RESOURCES from AdToResourceMapping");
		    while (rs.next()) {
                String resource = rs.getString("RESOURCES");
                if (StringUtils.isNotBlank(resource)) {
			deviceIds += "".equals(deviceIds) ? rs.getString("RESOURCES")
				: "," + resource;
		    }
		}
		String query = "select DISPLAYNAME,RESOURCEID from Resources where LOG_FORMAT NOT IN ('Common Log Format','DHCP') AND RESOURCETYPE='Firewall'";
		// With no ids in use anywhere, the NOT IN clause is left out rather than built with an
		// empty parenthesised list.
		if (!"".equals(deviceIds)) {
		    query += " AND RESOURCEID NOT IN (" + deviceIds + ")";
		}
		rs = stmt.executeQuery(query);
			while (rs.next()) {
			availableDevices.put(rs.getLong("RESOURCEID"), rs
				.getString("DISPLAYNAME"));
		}
		} catch (Exception e) {
		e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ex) {
				LOGGER
                    .log(Level.INFO,
                        "AssignGroup: Exception while closing the connection: : {0}",
                        ex);
			}
		}
		request.setAttribute("allDevices", availableDevices);
		request.setAttribute("selDevices", selectedDevices);
	}

    // Streams an OU import for one domain. It validates the domain and stores a typed-in domain
    // name if it is new. It then authenticates against the primary controller and, failing that,
    // against each comma-separated secondary controller in turn. On success it hands over to
    // processOUInfo before sending ouImportDone. The first secondary that authenticates replaces
    // domainController for the rest of the call and sets isSecondaryDC on the request. Any
    // exception ends with showErrorMsg on the stream.
    public void startOUImport(PrintWriter out, HttpServletRequest request) {
        try {
            printWriter = out;
            String domainName = request.getParameter("domainName");
			String manualEntry = request.getParameter("newdomainName");
			String domainController = request.getParameter("domainController");
            String secondaryDC = request.getParameter("secondaryDC");
            String domainUser = request.getParameter("domainUser");
            String domainPassword = request.getParameter("domainPassword");
			new WorkStationDiscoverUtil().isvalidDomainName(domainName,
				domainController, domainUser, domainPassword);
            
			ArrayList discoveredDomains = getDomains();
			// containsString ignores case, so a typed name already discovered in another case is
			// not added again.
			if (!"".equals(manualEntry)
				&& !containsString(discoveredDomains, manualEntry)) {
			addNewDomain(manualEntry);
		}
            LOGGER
                .log(
                    Level.FINER,
                    "domainName <-> {0} domainController <-> {1} <-> domainController <-> {2} <->domainUser <-> {3}",
                    new Object[] {domainName, domainController, secondaryDC, domainUser});
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ActiveDirectoryInfo"));
			sql.addSelectColumn(new Column("ActiveDirectoryInfo", "*"));
			sql.setCriteria(new Criteria(
                new Column("ActiveDirectoryInfo", "DEFAULTDOMAIN"), domainName,
                0));
			DataObject ADDO = DataAccess.get(sql);
            LOGGER.log(Level.FINER, "ADDO {0}", ADDO);
            // The domain name is escaped with escapeEcmaScript before it is placed inside the
            // quoted script argument.
            writeToClient("<script> ouImportStarted('" + StringEscapeUtils.escapeEcmaScript(domainName)
                + "') </script> ");
			
			boolean isAuthenticated = new ADAuthenticator().authenticateUser(
				domainController, domainName, domainUser, domainPassword,
				false);
            // Secondary controllers are tried only when the primary fails and the list is
            // non-empty. Each name is trimmed, so "dc2, dc3" works.
            if (!isAuthenticated && !"".equals(secondaryDC)) {
                String secDC[] = secondaryDC.split(",");
                for (String secondDC : secDC) {
                    boolean isAuthSecDC = new ADAuthenticator().authenticateUser(
                        secondDC.trim(), domainName, domainUser, domainPassword, false);
                    if (isAuthSecDC) {
                        isAuthenticated = true;
                        domainController = secondDC.trim();
                        request.setAttribute("isSecondaryDC", "true");
                        LOGGER
                            .log(
                                Level.FINER,
                                "Seconday DC Authenticated <-> {0} <->SecondaryDC Name <-> {1}",
                                new Object[] {isAuthSecDC, secondDC});
                        break;
                    }
                }
            }
            LOGGER.log(Level.FINER, "Authenticated <-> " + isAuthenticated);
            if (isAuthenticated) {
				boolean isFresh = true;
                // An existing entry for the domain with no stored OUs and no stored groups is
                // deleted, and the import is treated as fresh. Otherwise its controller, user and
                // password are updated in place, and the stored OUs are reused.
                if (ADDO.size("ActiveDirectoryInfo") > 0) {
                    if (getDomainInfo(domainName).size("ADOrganizationalUnits") <= 0
                        && getDomaingroupsInfo(domainName).size("ADGroups") <= 0) {
                        // both tables are empty
                        DataAccess.delete(new Criteria(new Column("ActiveDirectoryInfo",
                            "DEFAULTDOMAIN"), domainName, 0));
					} else {
                        isFresh = false;
                        // dont delete the ActiveDirectoryInfo Table
                        Row ADRow = ADDO.getRow("ActiveDirectoryInfo");
                        ADRow.set("SERVERNAME", domainController);
                        ADRow.set("USERNAME", domainUser);
                        ADRow.set("PASSWORD", getCodedPassword(domainPassword));
                        ADDO.updateRow(ADRow);
                        DataAccess.update(ADDO);
					}
				}
				// isRefresh makes processOUInfo fetch from the controller again even though stored
				// OUs exist.
				boolean isRefresh = "true".equals(request.getParameter("isRefresh"));
                LOGGER.log(Level.FINER, "First Time OUImport  <-> " + isFresh + " FetchAgain <->"
                    + isRefresh);
                processOUInfo(domainName, domainController, domainUser, domainPassword, isFresh,
                    isRefresh, request);
                writeToClient("<script> ouImportDone() </script> ");
			} else {
                writeToClient("<script> showErrorMsg() </script> ");
			}
		} catch (ServiceDeskException se) {
            LOGGER.log(Level.SEVERE, "Exception while Processing Domain OUs : {0}", se);
            writeToClient("<script> showErrorMsg() </script> ");
		} catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while Processing Domain OUs : {0}", ex);
			ex.printStackTrace();
            writeToClient("<script> showErrorMsg() </script> ");
		}
	}

    // Decides where the OU and group lists come from, stores them when they came from the
    // controller, and streams the OU tree. Fresh imports read from AD and stored domains read from
    // the database. A refresh deletes the stored entry, relations, OUs and groups, then reads from
    // AD again while keeping each ISIMPORTED flag by ADS path. After storing, the lists are
    // reloaded from the database so that every entry carries its generated ouId. The tree is built
    // only below ouLimit OUs and needs at least one OU, whose first entry becomes the root.
    private void processOUInfo(String domainName, String domainController, String domainUser,
        String domainPassword, boolean isFresh, boolean isRefresh, HttpServletRequest request)
        throws Exception {

		ArrayList domainOUs = new ArrayList();
		ArrayList domainGroups = new ArrayList();
		ArrayList CheckedOUs = new ArrayList();
		ArrayList Checkedgrps = new ArrayList();
		ArrayList alreadySelectedOUs = new ArrayList();
		boolean isOUFromAD = false;
	    // Looked up once by name. The stored OU and group rows for this domain use it as DOMAINID.
	    Long domainId = getDomainId(domainName);	
		if (!isFresh) {
			Properties checkedprop = null;
			boolean isChecked = false;
			String checkedPath = null;
			domainOUs = getOUSfromDB(domainName); 
			domainGroups = getGroupsfromDB(domainName);
			LOGGER.log(Level.INFO,
                "Organizational Units and Groups taken from DB");
			// The ADS paths of imported OUs and groups are collected before deletion so the
			// re-fetched rows can be flagged again. OU ids are collected so their relation rows
			// can be deleted.
			if (isRefresh) {
				isOUFromAD = true;
				ArrayList OUID = new ArrayList();
				for (int i = 0; i < domainOUs.size(); i++) {
					checkedprop = (Properties) domainOUs.get(i);
					isChecked = "1".equals(checkedprop.getProperty("isImported")) ? true
						: false;
					checkedPath = checkedprop.getProperty("adsPath");
                    OUID.add(checkedprop.getProperty("ouId"));
					if (isChecked) {
						CheckedOUs.add(checkedPath);
					}
				}
				for (int i = 0; i < domainGroups.size(); i++) {
					checkedprop = (Properties) domainGroups.get(i);
					isChecked = "1".equals(checkedprop.getProperty("isImported")) ? true
						: false;
					checkedPath = checkedprop.getProperty("adsPath");
					if (isChecked) {
						Checkedgrps.add(checkedPath);
					}
				}
                // Removes the AD entry, the relation rows of the collected OU ids, and the
                // domain's OUs and groups. A new AD entry is added after the fetch.
                DataAccess.delete(new Criteria(new Column("ActiveDirectoryInfo", "DEFAULTDOMAIN"),
                    domainName, 0));
                DataAccess.delete(new Criteria(new Column("ADOUsRelationInfo", "OUID"),
                    OUID.toArray(), 8));
                DataAccess.delete(new Criteria(new Column("ADOrganizationalUnits", "DOMAINID"),
					domainId, 0));
                DataAccess.delete(new Criteria(new Column("ADGroups", "DOMAINID"),
					domainId, 0));
					domainOUs.clear();
					domainGroups.clear();
				domainOUs = new WorkStationDiscoverUtil().getOUsInDomain(domainName,
                    domainController, domainUser, domainPassword, false);
				domainGroups = new WorkStationDiscoverUtil().GetGroups(domainName,
                    domainController, domainUser, domainPassword);
                LOGGER.log(Level.INFO,
                    "Fetch of Organizational Units and Groups is called again");
            }
        } else {
			isOUFromAD = true;
	    domainOUs = new WorkStationDiscoverUtil().getOUsInDomain(domainName,
                domainController, domainUser, domainPassword, false);
			domainGroups = new WorkStationDiscoverUtil().GetGroups(domainName,
                domainController, domainUser, domainPassword);
            LOGGER.log(Level.INFO, "Organizational Units taken from Domain controller");
		}
		if (isOUFromAD) {
			DataObject OUandGroupsDO = DataAccess.constructDataObject();
			Properties prop = null;
			String OUName = null;
			String tempAdsPath = null;
			for (int i = 0; i < domainOUs.size(); i++) {
				prop = (Properties) domainOUs.get(i);
				OUName = prop.getProperty("name");
				tempAdsPath = prop.getProperty("adsPath");
	    			// The entry without a name takes the domain name and is not added to
	    			// newlyAddedOUs, so it gets no relation row. Each named OU is recorded by its
	    			// path.
	    			if(OUName == null) {
					OUName = domainName;
	    		} else {
			 	newlyAddedOUs.add(tempAdsPath);
			}
				Row OURow = new Row("ADOrganizationalUnits");
				OURow.set("OUNAME", OUName);
				OURow.set("ADSPATH", tempAdsPath);
				
				// A re-fetched OU keeps ISIMPORTED 1 only if its ADS path matches one that was
				// imported before the refresh. Paths that changed in AD start at 0.
				if (CheckedOUs.contains(tempAdsPath)) {
					OURow.set("ISIMPORTED", new Integer(1));
				} else {
					OURow.set("ISIMPORTED", new Integer(0));
				}
				OURow.set("DOMAINID", domainId);
				OUandGroupsDO.addRow(OURow);
			}
			for (int i = 0; i < domainGroups.size(); i++) {
				prop = (Properties) domainGroups.get(i);
				OUName = prop.getProperty("name");
				tempAdsPath = prop.getProperty("adsPath");
	    		// Groups without a name also take the domain name. Groups are never added to
	    		// newlyAddedOUs.
	    		if(OUName == null) {
					OUName = domainName;
	    		}
				Row GroupRow = new Row("ADGroups");
				GroupRow.set("OUNAME", OUName);
				GroupRow.set("ADSPATH", tempAdsPath);
				if (Checkedgrps.contains(tempAdsPath)) {
					GroupRow.set("ISIMPORTED", new Integer(1));
				} else {
					GroupRow.set("ISIMPORTED", new Integer(0));
				}
				GroupRow.set("DOMAINID", domainId);
				OUandGroupsDO.addRow(GroupRow);
			}
			// The OUs, the groups and the new AD entry are inserted in one DataAccess.add.
			Row ADRow = new Row("ActiveDirectoryInfo");
			ADRow.set("SERVERNAME", domainController);
			ADRow.set("DEFAULTDOMAIN", domainName);
			ADRow.set("USERNAME", domainUser);
            ADRow.set("PASSWORD", getCodedPassword(domainPassword));
				OUandGroupsDO.addRow(ADRow);
				DataAccess.add(OUandGroupsDO);
				
			// AD_ID is read back from the row held in the DataObject after the add. The resource
			// mapping row is then inserted separately with it.
			Row updatedRow = OUandGroupsDO.getRow("ActiveDirectoryInfo");
			Long ad_id = (Long)updatedRow.get("AD_ID");
			Row resourcesRow = new Row("AdToResourceMapping");
			resourcesRow.set("AD_ID", ad_id);
			resourcesRow.set("ISAUTHENTICATION", true);
				OUandGroupsDO = DataAccess.constructDataObject();
				OUandGroupsDO.addRow(resourcesRow);
				DataAccess.add(OUandGroupsDO);
			// Reloaded so that each entry has the ouId the database assigned. The tree and the
			// relation rows use these ids.
			domainOUs = getOUSfromDB(domainName);
			domainGroups = getGroupsfromDB(domainName);
		}
        request.setAttribute("domainOUs", domainOUs);
        request.setAttribute("domainGroups", domainGroups);
		// Over 100 OUs, the page is told not to use the tree view. The tree scripts below are
		// still sent while the count is under ouLimit. For example, 150 OUs with the default limit
		// of 200 give treeView "false" and a streamed tree.
		if(domainOUs.size() > 100){
			request.setAttribute("treeView", "false");
		} else {
			request.setAttribute("treeView", "true");
		}
        // At or above ouLimit, no nodes are streamed and no relation rows are written. Below it,
        // the list must be non-empty, because get(0) throws on an empty list.
        if (domainOUs.size() < ouLimit) {

				//rootNode Addition
			Properties rootNode = (Properties)domainOUs.get(0);
			rootNode.setProperty("name", domainName); 		//Setting the domainName for rootNode name
			String rootNodeName = rootNode.getProperty("name");
			String rootNodePath = rootNode.getProperty("adsPath");
			String rootKey = rootNode.getProperty("ouId");
			String isRootImported = rootNode.getProperty("isImported");
			
			// The root is sent with the parent key "main" and registered in parentIndexTable by
			// its path, but it gets no ouRelationTable entry.
			addChildNode(rootNodeName,rootKey,"main",rootKey,isRootImported);
			parentIndexTable.put(rootNodePath,rootKey);
				
			for (int i = 1; i < domainOUs.size(); i++) {
				Properties propObject = (Properties)domainOUs.get(i);
				String nodeName = propObject.getProperty("name");
				String adsPath = propObject.getProperty("adsPath");
				String nodeKey = propObject.getProperty("ouId");
				String isNodeImported = propObject.getProperty("isImported");
				
				String parent = getParent(adsPath);
				String parentKey = (String)parentIndexTable.get(parent);
				
					if(parentKey != null){
						addChildNode(nodeName, nodeKey, parentKey, nodeKey,isNodeImported);
						parentIndexTable.put(adsPath, nodeKey);
						ouRelationTable.put(adsPath,nodeKey+","+parentKey);
					}
					else{
						LOGGER.log(Level.FINER, "NULL Parent For OU : {0}",nodeName);
						LOGGER.log(Level.FINER, "NULL Parent For OU ADsPath : {0}",adsPath);
						// A node listed before its parent is deferred here rather than dropped.
						nullParentList.add(propObject);
						
					}
				}
					int count =0;
					boolean breakWhileLoop = false;
					
					// Each pass retries every deferred node, because placing one may register the
					// parent of another. For example, with entries root, C under B, and B under
					// root, C is deferred in the first loop and placed in the first pass once B is
					// registered.
					while(breakWhileLoop!= true && nullParentList != null && !nullParentList.isEmpty()){
						count++;
						
						int prevSize=nullParentList.size();
						
						LOGGER.log(Level.FINER,"Inside While for NULL Parent check. Count : "+count);
						LOGGER.log(Level.FINER," Old Size of List : "+prevSize);
						int j =0;
						// j advances only when nothing is removed, because remove(j) shifts the
						// next entry into position j.
						for(;j<nullParentList.size();)
						{
							Properties propObject = (Properties)nullParentList.get(j);
							String nodeName = propObject.getProperty("name");
							String adsPath = propObject.getProperty("adsPath");
							String nodeKey = propObject.getProperty("ouId");
							String isNodeImported = propObject.getProperty("isImported");
							
							
							String parent = getParent(adsPath);
							String parentKey = (String)parentIndexTable.get(parent);
							
							if(parentKey != null){
								addChildNode(nodeName, nodeKey, parentKey, nodeKey,isNodeImported);
								parentIndexTable.put(adsPath, nodeKey);
								ouRelationTable.put(adsPath,nodeKey+","+parentKey);
								nullParentList.remove(j);
							}
							else{
								j++;
								LOGGER.log(Level.FINER, "Inside While Loop NULL Parent For OU : {0}",nodeName);
								LOGGER.log(Level.FINER, "Inside While Loop NULL Parent For OU ADsPath : {0}",adsPath);
							}
						}
						
						int newSize=nullParentList.size();
						
						LOGGER.log(Level.FINER," Old Size of List : "+newSize);
						// A pass that places nothing means no remaining parent can still be
						// registered. The loop then ends, and every remaining node is attached
						// directly under the root.
						if(newSize!=0 && prevSize==newSize){
							LOGGER.log(Level.FINER," Old Size == New Size : "+newSize);
						breakWhileLoop = true;
						for(int j1 =0;j1<nullParentList.size();j1++)
						{
							Properties propObject = (Properties)nullParentList.get(j1);
							String nodeName = propObject.getProperty("name");
							String adsPath = propObject.getProperty("adsPath");
							String nodeKey = propObject.getProperty("ouId");
							String isNodeImported = propObject.getProperty("isImported");
							
							// rootKey is the root OU's ouId. If it is null, the orphans are only
							// logged.
							if(rootKey != null){
								addChildNode(nodeName, nodeKey, rootKey, nodeKey,isNodeImported);
								parentIndexTable.put(adsPath, nodeKey);
								ouRelationTable.put(adsPath,nodeKey+","+rootKey);
							}
							else{
								LOGGER.log(Level.FINER, "rootKey is NULL while adding node : {0}",nodeName);
								
							}
						}
					}
			}
				// Relation rows are written only for OUs fetched from the controller by this
				// instance and placed in the tree. Each "ouId,parentId" string is split into OUID
				// and PARENTOUID.
				if(newlyAddedOUs != null && !newlyAddedOUs.isEmpty()){
					DataObject RelationDO = DataAccess.constructDataObject();
					for(int i =0;i<newlyAddedOUs.size();i++){
						String newOUPath = (String)newlyAddedOUs.get(i);
						String relation = (String)ouRelationTable.get(newOUPath);
						LOGGER.log(Level.FINER, "OUs relation of OUs in database :::::::: {0}",RelationDO);
					if (relation != null) {
						String[] keys = relation.split(",");

						Row RelRow = new Row("ADOUsRelationInfo");
						RelRow.set("OUID", new Long(keys[0]));
						RelRow.set("PARENTOUID", new Long(keys[1]));

						RelationDO.addRow(RelRow);
						}
					}
					LOGGER.log(Level.FINER, "Adding relation of OUs in database :::::::: {0}",RelationDO);
					// All relation rows go in one add. The DataObject can be empty when no new
					// path had a relation.
					DataAccess.add(RelationDO);
				}	
			}   
	}
	
	// Converts the domain's ADOrganizationalUnits rows into Properties with the keys name,
	// adsPath, ouId and isImported, in the OUID order set by getDomainInfo. Returns null if
	// anything fails, including getDomainInfo itself returning null.
	public ArrayList getOUSfromDB(String domainName) {
		
		 try
		 {
			ArrayList OUList = new ArrayList();
			DataObject domainOUDO = getDomainInfo(domainName);

			Iterator OUItr = domainOUDO.getRows("ADOrganizationalUnits");
            
			while(OUItr.hasNext())
			{
				Properties OUProp = new Properties();;
				
				Row OURow = (Row)OUItr.next();
				OUProp.setProperty("name", (String)OURow.get("OUNAME"));
            	OUProp.setProperty("adsPath", (String)OURow.get("ADSPATH"));
            	// toString throws on a null OUID or ISIMPORTED value, which also leads to the null
            	// result.
            	OUProp.setProperty("ouId",OURow.get("OUID").toString());
            	OUProp.setProperty("isImported",OURow.get("ISIMPORTED").toString());
            	OUList.add(OUProp);
			}
		
		return OUList;
		} catch (Exception e) {
	        e.printStackTrace();
	        return null;
	    }
	}
	// Performs the same conversion for the domain's ADGroups rows. There is no sort, so the order
	// is whatever the query returns, and the ouId key holds the group row's OUID column.
	public ArrayList getGroupsfromDB(String domainName) {
		
		 try
		 {
			ArrayList GroupList = new ArrayList();
			DataObject domainOUDO = getDomaingroupsInfo(domainName);
			Iterator GrpsItr = domainOUDO.getRows("ADGroups");
            
			while(GrpsItr.hasNext())
			{
				Properties Grpproprty = new Properties();;
				
				Row GrpRow = (Row)GrpsItr.next();
				Grpproprty.setProperty("name", (String)GrpRow.get("OUNAME"));
            	Grpproprty.setProperty("adsPath", (String)GrpRow.get("ADSPATH"));
            	Grpproprty.setProperty("ouId",GrpRow.get("OUID").toString());
            	Grpproprty.setProperty("isImported",GrpRow.get("ISIMPORTED").toString());
            	GroupList.add(Grpproprty);
			}
		
		return GroupList;
		} catch (Exception e) {
	        e.printStackTrace();
	        return null;
	    }
	}
	
	// Builds the same list as getGroupsfromDB, reading ADGroups rather than OUs. Returns null on
	// failure.
	public ArrayList getAlreadySelectedList(String domainName) {
		
		 try
		 {
			ArrayList GroupList = new ArrayList();
			DataObject domainOUDO = getDomaingroupsInfo(domainName);
			Iterator GrpsItr = domainOUDO.getRows("ADGroups");
			while(GrpsItr.hasNext())
			{
				Properties Grpproprty = new Properties();;
				
				Row GrpRow = (Row)GrpsItr.next();
				Grpproprty.setProperty("name", (String)GrpRow.get("OUNAME"));
            	Grpproprty.setProperty("adsPath", (String)GrpRow.get("ADSPATH"));
            	Grpproprty.setProperty("ouId",GrpRow.get("OUID").toString());
            	Grpproprty.setProperty("isImported",GrpRow.get("ISIMPORTED").toString());
            	GroupList.add(Grpproprty);
			}
		
		return GroupList;
		} catch (Exception e) {
	        e.printStackTrace();
	        return null;
	    }
	}
	
	// Queries ADOrganizationalUnits joined to DiscoveredDomains on DOMAINID = DID, filtered on the
	// domain NAME and sorted on OUID. The first OU in this order is the one processOUInfo treats
	// as the root. Returns null on failure.
	private DataObject getDomainInfo(String domainName) {

	    try {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ADOrganizationalUnits"));
		    sql.addSelectColumn(new Column("ADOrganizationalUnits", "*"));
            sql.addSelectColumn(new Column("DiscoveredDomains", "*"));
		    sql.addJoin(new Join(new Table("ADOrganizationalUnits"), new Table("DiscoveredDomains"),
                new String[] {"DOMAINID"}, new String[] {"DID"}, 1));
			sql.setCriteria(new Criteria(new Column("DiscoveredDomains", "NAME"), domainName,
                2));
            sql.addSortColumn(new SortColumn("ADOrganizationalUnits", "OUID", true));
			DataObject OUDO = DataAccess.get(sql);
			return OUDO;

	    } catch (Exception e) {
	        e.printStackTrace();
	        return null;
	    }

		}
	
	// Joins ADGroups to DiscoveredDomains the same way, without a sort. Returns null on failure.
	private DataObject getDomaingroupsInfo(String domainName) {

	    try {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ADGroups"));
		    sql.addSelectColumn(new Column("ADGroups", "*"));
            sql.addSelectColumn(new Column("DiscoveredDomains", "*"));
            sql.addJoin(new Join(new Table("ADGroups"), new Table("DiscoveredDomains"),
                new String[] {"DOMAINID"}, new String[] {"DID"}, 1));
            sql.setCriteria(new Criteria(new Column("DiscoveredDomains", "NAME"), domainName,
                2));
			DataObject GroupsDO = DataAccess.get(sql);
			return GroupsDO;

	    } catch (Exception e) {
	        e.printStackTrace();
	        return null;
	    }

		}
	
	// Lists the DEFAULTDOMAIN of every ActiveDirectoryInfo row, meaning the domains that already
	// have stored credentials. Returns null on failure.
	public ArrayList getSelectedDomains() {
	    try {

		    ArrayList domains = new ArrayList();
            SelectQueryImpl sql = new SelectQueryImpl(new Table("ActiveDirectoryInfo"));
            sql.addSelectColumn(new Column("ActiveDirectoryInfo", "*"));
            DataObject domainDO = DataAccess.get(sql);

            Iterator domainItr = domainDO.getRows("ActiveDirectoryInfo");
	      while (domainItr.hasNext()) {

	        Row domainRow = (Row)domainItr.next();
              domains.add((String)domainRow.get("DEFAULTDOMAIN"));
		}
		    return domains;

	    } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while getting the domains :::::::: {0}", e);
	        e.printStackTrace();
	        return null;
	    }

	}
	// Inserts a DiscoveredDomains row for a typed-in domain, with NAME and PATH equal to the name
	// and TYPE 2. Callers first check for duplicates with containsString, and insert errors are
	// only printed.
	protected void addNewDomain(String newdomainName) {
		try
		{
			DataObject domainDO = DataAccess.constructDataObject();
			Row domainRow = new Row("DiscoveredDomains");
			domainRow.set("NAME",newdomainName);
			domainRow.set("PATH",newdomainName);
			domainRow.set("TYPE",new Long("2"));
			domainDO.addRow(domainRow);
			DataAccess.add(domainDO);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// Returns the DID of the first DiscoveredDomains row matching the name, or null if the lookup
	// throws.
	private Long getDomainId(String domainName) {
		Long domainId = null;
		 try
		 {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("DiscoveredDomains"));
			sql.addSelectColumn(new Column("DiscoveredDomains", "*"));
			sql.setCriteria(new Criteria(new Column("DiscoveredDomains", "NAME"), domainName,
                2));
			DataObject discoveredDomainDO = DataAccess.get(sql);
			domainId = (Long)discoveredDomainDO.getFirstValue("DiscoveredDomains", "DID");
		} catch(Exception e){
			e.printStackTrace();
		}
		return domainId;
		}
	private String getDisgroupName(String adsPath)
	{
		String groupname = null;
		int lastindex = adsPath.lastIndexOf('/');
		groupname = adsPath.substring(lastindex+1);
	
		return groupname;
	}
	// Returns the names of all discovered domains except Local User and SSO User, in any case. On
	// an error it prints it and returns whatever was collected, possibly an empty list, but never
	// null.
	public ArrayList getDomains() {
		ArrayList domainList = new ArrayList();
		try {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("DiscoveredDomains"));
			sql.addSelectColumn(new Column("DiscoveredDomains", "*"));
			DataObject discoveredDomainDO = DataAccess.get(sql);
            
			Iterator domainItr = discoveredDomainDO.get("DiscoveredDomains", "NAME");
	      while (domainItr.hasNext()) {
				String domainName = (String)domainItr.next();
				if (!"Local User".equalsIgnoreCase(domainName)
					&& !"SSO User".equalsIgnoreCase(domainName))
					domainList.add(domainName);
	      }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return domainList;
	}
	private String getParent(String adsPath)
	{

		String parent = null;
		String ldapString = null;
		String parentPath = null;

		ldapString =getLDAPString(adsPath);
		parentPath=getParentString(adsPath);
		parent = ldapString+parentPath;



		return parent;
	}
	private String getLDAPString(String adsPath)
	{
		boolean iterate=true;
		String ldapString =null;
		while(iterate)
		{
		int lastIndex = adsPath.lastIndexOf('/');
		char charAtPrevPos =adsPath.charAt(lastIndex-1);
		if (charAtPrevPos == '\\')
		{
			adsPath = adsPath.substring(0, lastIndex-1);
			iterate=true;
		}
		else
		{
			iterate=false;
			ldapString = adsPath.substring(0, lastIndex+1);
		}
		}

		return ldapString;
	}
	private String getParentString(String adsPath)
	{
		int firstIndex =adsPath.indexOf(',');
		String parentPath = adsPath.substring(firstIndex+1);
		if(firstIndex > 0)
		{
			char charAtPrevPos =adsPath.charAt(firstIndex-1);
			while(charAtPrevPos == '\\')
			{
				firstIndex =parentPath.indexOf(',');
				charAtPrevPos = parentPath.charAt(firstIndex-1);
				parentPath =parentPath.substring(firstIndex+1);
			}
		}
		return parentPath;
	}
	// Returns the ADSPATH of the rows in tableName whose OUNAME matches one of the given names
	// within the domain id. On an error it prints it and returns the list gathered so far,
	// possibly empty.
	public ArrayList getADSPath(String tableName, String[] toQuery,Long domainID) {
		ArrayList adsPath = new ArrayList();
		try
		{
			SelectQueryImpl sql = new SelectQueryImpl(new Table(tableName));
			sql.addSelectColumn(new Column(tableName, "*"));
			
			Criteria ounameCrit = new Criteria(new Column(tableName, "OUNAME"), toQuery, 8);
			Criteria domainCrit = new Criteria(new Column(tableName, "DOMAINID"), domainID, 0);
					
			sql.setCriteria(ounameCrit.and(domainCrit));

			DataObject adsDO = DataAccess.get(sql);
			
			Iterator domainItr = adsDO.get(tableName,"ADSPATH");
		while(domainItr.hasNext()){
				adsPath.add((String)domainItr.next());
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	    return adsPath;
	}
	// Sends one createNode script call, escaping only displayName. Each backslash is doubled
	// first, and each single quote then gets a backslash, so O'Neil\x becomes O\'Neil\\x inside
	// the quoted argument. Doubling backslashes first keeps the added quote escape from being
	// doubled. isImported is true only for the string "1".
	private void addChildNode(String displayName, String nodeKey, String parent,String adsPath,String isNodeImported) {
		boolean isImported = "1".equals(isNodeImported) ? true : false;

        if (displayName != null) {
        	displayName = displayName.replaceAll("\\\\", "\\\\\\\\");
			displayName = displayName.replaceAll("'", "\\\\'");
		}
        writeToClient("<script> createNode('" + displayName + "', '" + nodeKey + "' , '" + parent
            + "', '" + adsPath + "', " + isImported + ");</script>");
	}
	// Flushes after each write, so each script is sent to the client at once. With no writer, the
	// call does nothing.
	protected void writeToClient(String outputData) {
		flushing = true;
		if (printWriter != null) {
			printWriter.write(outputData);
			printWriter.flush();
		}
		flushing = false;
	}
	// Case-insensitive membership test. Every element is cast, so every element must be a String.
	protected boolean containsString(ArrayList list, String toSearch) {
		boolean ret = false;
		for (Object search : list) {
			String elementinList = (String)search;
			if (elementinList.equalsIgnoreCase(toSearch)) {
				return true;
			}
		}
		return ret;
	}
	// Runs the user import with no request and no writer. No progress scripts are sent, the static
	// isStatic value from the last execute call is used, and the secondary controller, static
	// user, group and OU lists are empty.
	public void loadADUsers(String domainName, String domainController, String domainUser,
        String domainPassword, Object[] selectedOUs, String lastImportedTime) {
        loadADUsers(null, null, domainName, domainController, domainUser, domainPassword,
            selectedOUs, lastImportedTime);
	}
	
    // Imports the users of a domain. It stores the AD entry if the domain has none and turns the
    // selected or static OUs and groups into user names. It then classifies those names against
    // existing logins, adds new accounts, and deletes logins missing from AD unless in static
    // mode. Finally it updates the import flags and streams counts and names to the client. Errors
    // send showUserErrorMsg. Afterwards enableADAuthentication runs, unless the method returned
    // early for an empty selection.
    public void loadADUsers(HttpServletRequest request, PrintWriter out, String domainName,
        String domainController, String domainUser, String domainPassword, Object[] selectedOUs,
        String lastImportedTime) {
	    try {
			printWriter = out;
			// Starts from the static flag. A request overrides it below.
			boolean isStatic = ImportADUserAction.isStatic;
            String secondaryDC = "";
			String staticUsers = "";
			String userGroups ="";
			String staticOUs = "";
			String treeView = "";
            String newdomainName = "";
			String[] resultAddUsers = new String[0] ;
			List allUsersinDC = null;
			List toaddStaticUsers = new ArrayList();
			List staticerrusersList = new ArrayList();
			ArrayList groups = getGroupsfromDB(domainName);
			ArrayList selectedGroupslist = new ArrayList();
			ArrayList selectedOUslist = new ArrayList();
			Set staticSelectedList = new HashSet();
            ArrayList selectedDomains = getSelectedDomains();
			ArrayList discoveredDomains =getDomains();
			ArrayList availablegroups = new ArrayList();
			Object[] selectedOUsArray = new Object[0];
			Object[] selectedGrpsArray = new Object[0];
			if(request != null) {
                secondaryDC = request.getParameter("secondaryDC");
				staticUsers = request.getParameter("staticUsers");
				userGroups = request.getParameter("userGroups");
				staticOUs = request.getParameter("staticOUs");
				treeView = request.getParameter("treeView");
				isStatic = "true".equals(request.getParameter("isStatic"));
                newdomainName = request.getParameter("newdomainName");
                new WorkStationDiscoverUtil().isvalidDomainName(domainName,
                    domainController, domainUser, domainPassword);
			}
            // newdomainName stays empty without a request, so no domain is added in that case.
            if (!"".equals(newdomainName) && !containsString(discoveredDomains, newdomainName)) {
			addNewDomain(newdomainName);
		}
            // A domain already in ActiveDirectoryInfo is left as it is. Only a new one gets its AD
            // entry and resource mapping row here.
            if (!containsString(selectedDomains, domainName)) {
            DataObject LADO = DataAccess.constructDataObject();

            Row ADRow = new Row("ActiveDirectoryInfo");
                ADRow.set("SERVERNAME", domainController);
                ADRow.set("DEFAULTDOMAIN", domainName);
                ADRow.set("USERNAME", domainUser);
                ADRow.set("PASSWORD", getCodedPassword(domainPassword));
            ADRow.set("SECONDARYSERVERNAME", secondaryDC);
			LADO.addRow(ADRow);
            DataAccess.add(LADO);

			Row updatedRow = LADO.getRow("ActiveDirectoryInfo");
			Long ad_id = (Long)updatedRow.get("AD_ID");
			Row resourcesRow = new Row("AdToResourceMapping");
			resourcesRow.set("AD_ID", ad_id);
			resourcesRow.set("ISAUTHENTICATION", true);
				// The AD row is removed from LADO and the mapping row added before the second add.
				LADO.deleteRow(ADRow);
				LADO.addRow(resourcesRow);
				DataAccess.add(LADO);
					}
			// Static mode resolves OU and group names to ADS paths, first from this domain's
			// stored rows. An empty parameter splits into one empty name.
			if(isStatic && (!"".equals(staticOUs) || !"".equals(userGroups))) {
				Long domainId = getDomainId(domainName);
				String[] staticOUsArray = staticOUs.split(",");
				String[] userGroupsArray = userGroups.split(",");
				ArrayList staticousorgrps;
				staticousorgrps = getADSPath("ADOrganizationalUnits",staticOUsArray,domainId);
				staticSelectedList.addAll(staticousorgrps);
				staticousorgrps = getADSPath("ADGroups",userGroupsArray,domainId);
				staticSelectedList.addAll(staticousorgrps);

				// Only when no stored row matched any name are the names searched on the
				// controller. Groups found there are also added to availablegroups so they are
				// treated as groups below.
				if(staticSelectedList.size() == 0){
					if(staticOUsArray.length > 0) {
						ArrayList staticOU = new WorkStationDiscoverUtil().getStaticOUsandGroups(domainName, domainController, domainUser, domainPassword,staticOUsArray,true);
						staticOU = getADSPath(staticOU);
						staticSelectedList.addAll(staticOU);
					}
					if(userGroupsArray.length > 0) {
						ArrayList staticgroup = new WorkStationDiscoverUtil().getStaticOUsandGroups(domainName, domainController, domainUser, domainPassword,userGroupsArray,false);
						staticgroup = getADSPath(staticgroup);
						availablegroups.addAll(staticgroup);
						staticSelectedList.addAll(staticgroup);
					}
				}
				// A non-empty static result replaces whatever selection was passed in.
				if(staticSelectedList.size() > 0 ) {
					selectedOUs = staticSelectedList.toArray();
				}
			}
			// Starts at index 1, so the first stored group is not added to availablegroups.
			// Selections are later split into groups and OUs by membership in this list.
			for(int i=1;i<groups.size();i++)
			{
				String groupLdapPath  = null;
				Properties grpProp = null;
				grpProp = (Properties) groups.get(i);
				groupLdapPath  = grpProp.getProperty("adsPath");
				availablegroups.add(groupLdapPath);
			}
			// Entries found in availablegroups are treated as groups, and the rest as OUs.
			if(!isStatic && selectedOUs != null) {
				List selectedList = Arrays.asList(selectedOUs);
				Iterator selectedListItr = selectedList.iterator();
				while(selectedListItr.hasNext()){
					String selectedElement = (String)selectedListItr.next();
					if(availablegroups.contains(selectedElement))
						selectedGroupslist.add(selectedElement);
					else
						selectedOUslist.add(selectedElement);
				}
				// In tree view, the OU entries must be ouId strings, which getFinalOUs turns into
				// ADS paths after dropping children of selected parents. Otherwise the selection
				// is used as given.
				if ("true".equals(treeView) && !isStatic) {
					selectedOUs = getFinalOUs(selectedOUslist.toArray(),selectedGroupslist);
				} else {
					selectedOUs = selectedList.toArray();
				}
			}
			if (printWriter != null) {
				// With nothing selected outside static mode, the client is alerted and the method
				// returns, which also skips enableADAuthentication at the end. Without a writer,
				// this check is skipped.
				if (selectedOUs == null && !isStatic) {
                writeToClient("<script> selectOUAlert() </script> ");
            return;
				}
                writeToClient("<script> userImportStarted() </script> ");
    }
			if(selectedOUs!=null)
			{
				ArrayList userstoAdd = new ArrayList();
				ArrayList ouadsPath  = new ArrayList();
				ArrayList grpadsPath  = new ArrayList();
				// Every selected entry is cast to String here.
				String[] toaddAdsPath = (String[])Arrays.asList(selectedOUs).toArray(new String[selectedOUs.length]);
				String[] toAddUsersArray =null;
			for (String path : toaddAdsPath) {
					// OU paths are searched directly with lastImportedTime. Group paths are
					// reduced by getDisgroupName, and their members are fetched through the
					// controller.
					if (!availablegroups.contains(path)) {
						toAddUsersArray = new WorkStationDiscoverUtil().getADUsers(domainName, path, domainUser, domainPassword, lastImportedTime, false);
						if (toAddUsersArray != null) {
                    userstoAdd.addAll(Arrays.asList(toAddUsersArray));
                }
						ouadsPath.add(path);
				} else {
					String groupname = null;
					groupname = getDisgroupName(path);
						toAddUsersArray = new WorkStationDiscoverUtil().GetGroupBasedUsers(domainController, domainName, groupname, domainUser, domainPassword);
						if (toAddUsersArray != null) {
                    userstoAdd.addAll(Arrays.asList(toAddUsersArray));
                }
						grpadsPath.add(path);
					}
				}
				// When no users were found, resultAddUsers stays the empty array set at the start.
				if(userstoAdd.size() > 0)
					resultAddUsers = (String[]) userstoAdd.toArray(new String[userstoAdd.size()]);
				if(ouadsPath.size() > 0)
					selectedOUsArray = ouadsPath.toArray();
				if(grpadsPath.size() > 0)
					selectedGrpsArray = grpadsPath.toArray();
			}
			// Static user names are checked against all users under the controller root and split
			// into found and not found. Only found names are used, and only in static mode.
			if(!"".equals(staticUsers)){
				String[] allUsersArray =  new String[0];
				String pathtoSearch = "LDAP://"+domainController;
				allUsersArray = new WorkStationDiscoverUtil().getADUsers(domainName, pathtoSearch, domainUser, domainPassword, lastImportedTime, false);
				allUsersinDC = Arrays.asList(allUsersArray);
				String[] staticUserArray = staticUsers.split(",");
				for(int i=0;i<staticUserArray.length;i++) {
					String staticUser = staticUserArray[i];
					if(allUsersinDC.contains(staticUser)){
						toaddStaticUsers.add(staticUser);
					}
					else{
						staticerrusersList.add(staticUser);
					}
				}
			}
			if(isStatic && toaddStaticUsers.size() > 0 ){
				resultAddUsers = concatArray(resultAddUsers,(String[]) toaddStaticUsers.toArray(new String[toaddStaticUsers.size()]));
			}
			// Duplicates from overlapping OUs and groups are removed through a HashSet, which also
			// loses the original order. Names are then lowercased, and empty ones are skipped.
			Set resultSet = new HashSet();
			for(int i=0;i<resultAddUsers.length;i++) {
				resultSet.add(resultAddUsers[i]);
			}
			resultAddUsers = (String[]) resultSet.toArray(new String[resultSet.size()]);
            LOGGER.log(Level.INFO, "Length of ADUsers array : " + resultAddUsers.length);
			ArrayList resultUsersList = new ArrayList();
			String ADUser  = null;
			for (int i = 0; i < resultAddUsers.length; i++) {
				ADUser = resultAddUsers[i];
				ADUser = ADUser.toLowerCase();
                if (ADUser.length() >= 1) {
					resultUsersList.add(ADUser);
                }
		}
		// processUserInfo splits the names into existing, new and to-delete lists. It also removes
		// the static mappings of static users now found in AD.
		HashMap userInfo = processUserInfo(domainName,resultUsersList);			

		ArrayList AlreadyExistsUsers = (ArrayList)userInfo.get("AlreadyExistsUsers");
		ArrayList toAddUsers = (ArrayList)userInfo.get("toAddUsers");
		ArrayList toDeleteUsers = (ArrayList)userInfo.get("toDeleteUsers");

        LOGGER.log(Level.INFO, "AlreadyExistsUsers : {0}", AlreadyExistsUsers);
        LOGGER.log(Level.INFO, "toAddUsers : {0}", toAddUsers);
        LOGGER.log(Level.INFO, "toDeleteUsers  : {0}", toDeleteUsers);
			if (toAddUsers != null && !toAddUsers.isEmpty()) {
                addADUsers(domainName, toAddUsers, toaddStaticUsers);
			}
			// Static imports never delete. deleteADUsers returns only the names it actually
			// removed from this domain, and that list replaces toDeleteUsers for the counts.
			if (toDeleteUsers != null && !toDeleteUsers.isEmpty() && !isStatic) {
			toDeleteUsers = deleteADUsers(domainName,toDeleteUsers);
			}
			
			//To change import status of OUs and Groups to false if already choosen
			if (selectedOUsArray.length > 0) {
			changeImportStatus(domainName,selectedOUsArray,"ADOrganizationalUnits");
			}
			if (selectedGrpsArray.length > 0) {
			changeImportStatus(domainName,selectedGrpsArray,"ADGroups");
			}
			
		int ex_users = AlreadyExistsUsers.size();
		int new_users = toAddUsers.size();
		int del_users = toDeleteUsers.size();
		// tot_users counts existing plus new users. For example, 3 existing and 2 new give 5,
		// while deleted users are reported separately.
		int tot_users = ex_users + new_users;
			String newUsers =  "";
		// The deleted count is forced to 0 in static mode, so no del_users rows are sent.
		if (isStatic) {
			del_users = 0;
			}
			if (printWriter != null) {
                writeToClient("<script> userImportDone('" + StringEscapeUtils.escapeEcmaScript(domainName)
                    + "','" + tot_users + "','"
                    + ex_users + "','" + new_users + "','" + del_users + "') </script> ");
                int x = 0;
                // Each list is numbered from 1 in its own addUser calls.
                for (int i = 0; i < ex_users; i++) {
				    x = i + 1;
				    writeToClient("<script> addUser('" + x + "','ex_users','"
                        + StringEscapeUtils.escapeEcmaScript((String) AlreadyExistsUsers.get(i)) + "') </script> ");
			}

			for (int i = 0; i < new_users; i++) {
				    x = i + 1;
                    newUsers = newUsers + toAddUsers.get(i) + ",";
				    writeToClient("<script> addUser('" + x + "','new_users','" + StringEscapeUtils.escapeEcmaScript((String) toAddUsers.get(i))
                        + "') </script> ");
			}

			for (int i = 0; i < del_users; i++) {
				    x = i + 1;
				    writeToClient("<script> addUser('" + x + "','del_users','"
                        + StringEscapeUtils.escapeEcmaScript((String) toDeleteUsers.get(i)) + "') </script> ");
			}
                // Drops the trailing comma, so "bob,carol," becomes "bob,carol". The list is
                // passed to showNext on an admin server.
                newUsers = !"".equals(newUsers) ? newUsers.substring(0, newUsers.length() - 1)
                    : newUsers;
			if (isAdminServer && new_users > 0) {
                    writeToClient("<script> showNext('" + StringEscapeUtils.escapeEcmaScript(newUsers) + "')</script> ");
                }
            }
        } catch (ServiceDeskException se) {
            LOGGER.log(Level.SEVERE, "Exception while Binding to DC {0}", se);
            writeToClient("<script> showUserErrorMsg() </script> ");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while fetching users from AD : {0}", ex);
	        ex.printStackTrace();
			if (printWriter != null) {
                writeToClient("<script> showUserErrorMsg() </script> ");
			}
		}
		// Runs after both success and caught errors. It turns on AD authentication if it has never
		// been configured.
		enableADAuthentication();
	}

	/**
	 * Drops selected OUs that are children of other selected OUs and returns the
	 * ADS paths of the remaining OUs followed by the given groups.
	 */
	private Object[] getFinalOUs(Object[] selectedOUs,ArrayList groupsList) throws Exception {

		ArrayList finalOUList = new ArrayList();
		ArrayList childOUList = new ArrayList();
		
		SelectQueryImpl relsql = new SelectQueryImpl(new Table("ADOUsRelationInfo"));
		relsql.addSelectColumn(new Column("ADOUsRelationInfo", "*"));
		DataObject RelationDO = DataAccess.get(relsql);

		// Each selected id must be a decimal string, as new Long parses it. Its direct children
		// are collected from the relation table.
		for (int i = 0; i < selectedOUs.length; i++) {
			Iterator childItr = RelationDO.getRows("ADOUsRelationInfo",new Criteria(new Column("ADOUsRelationInfo", "PARENTOUID"),new Long((String)selectedOUs[i]), 0));
			while(childItr.hasNext()){
				Row childRow = (Row)childItr.next();
				childOUList.add((Long)childRow.get("OUID"));
			}
			finalOUList.add(new Long((String)selectedOUs[i]));
		}
		LOGGER.log(Level.FINER, "childOUList : {0}",childOUList);
		LOGGER.log(Level.FINER, "OUList : {0}",finalOUList);
		
		// Removes selected ids that are direct children of other selected ids; for example,
		// selected 5 and 7 with 7 under 5 leave 5. Only direct links are read, so a grandchild
		// whose own parent was not selected stays. childOU is a Long, so remove(Object) is called,
		// not remove(int).
		for(int i = 0;i<childOUList.size();i++){
			Long childOU = (Long)childOUList.get(i);
			if(finalOUList.contains(childOU)){
				finalOUList.remove(childOU);
			}
		}
		
		SelectQueryImpl ousql = new SelectQueryImpl(new Table("ADOrganizationalUnits"));
		ousql.addSelectColumn(new Column("ADOrganizationalUnits", "*"));
		// The remaining ids are mapped back to ADS paths, and the groups are appended unchanged.
		ousql.setCriteria(new Criteria(new Column("ADOrganizationalUnits", "OUID"),finalOUList.toArray(), 8));
		DataObject OUDO = DataAccess.get(ousql);
		
		Iterator OUItr = OUDO.get("ADOrganizationalUnits","ADSPATH");
		finalOUList = new ArrayList();
		while(OUItr.hasNext()){
			finalOUList.add((String)OUItr.next());
		}
		finalOUList.addAll(groupsList);
		
		return  finalOUList.toArray();
	}

	// Returns the names of logins that have a LogintoADUserMapping row; these are the static users
	// that processUserInfo does not delete. Errors are printed, and an empty or partial list is
	// returned.
	private List getStaticUsersList(){
		List usersList = new ArrayList();
		try{
			SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaLogin"));
			sql.addSelectColumn(new Column("AaaLogin", "*"));
			sql.addSelectColumn(new Column("LogintoADUserMapping", "*"));
			sql.addJoin(new Join(new Table("AaaLogin"), new Table("LogintoADUserMapping"),
				new String[]{"LOGIN_ID"}, new String[]{"LOGINID"}, 2));
			DataObject adMappingDO = DataAccess.get(sql);
			Iterator loginItr = adMappingDO.getRows("AaaLogin");
			while(loginItr.hasNext()) {
				Row loginItrRow = (Row)loginItr.next();
				usersList.add((String)loginItrRow.get("NAME"));
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return usersList;
	}

    // Compares the AD names with every AaaLogin name across all domains. Names already present are
    // existing, others are new, and logins absent from AD and not static become deletion
    // candidates. For example, AD names alice and bob against logins alice, carol and dave, where
    // dave is static, give existing alice, new bob and delete carol. Static users that now appear
    // in AD lose their LogintoADUserMapping rows.
    private HashMap processUserInfo(String domainName, ArrayList adUsersList) throws Exception {
	ArrayList AlreadyExistsUsers = new ArrayList();
	ArrayList toAddUsers = new ArrayList();
	ArrayList toDeleteUsers = new ArrayList();
	List toDeleteSingleUsers = new ArrayList();
	List alreadyaddedUsers = getStaticUsersList();
	Map loginidusername = new HashMap();
	HashMap userInfo = new HashMap();
	SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaLogin"));

	sql.addSelectColumn(new Column("AaaLogin", "*"));
	DataObject loginDO = DataAccess.get(sql);

    LOGGER.log(Level.FINER, "AaaLogin DO : {0}", loginDO);

	Iterator loginItr = loginDO.getRows("AaaLogin");
	ArrayList DBUsersList = new ArrayList();

	while(loginItr.hasNext())
	{
		Row loginRow = (Row)loginItr.next();
		String username = (String)loginRow.get("NAME");
		DBUsersList.add(username);
		loginidusername.put((Long)loginRow.get("LOGIN_ID"),username);
	}

    // Each static user found in the AD list is matched to its LOGIN_IDs by name. The loop collects
    // every id with that name.
    if (!alreadyaddedUsers.isEmpty()) {
		for (Object staticUser : alreadyaddedUsers) {
			String user = (String)staticUser;
			if (adUsersList.contains(user)) {
				Set keySet = loginidusername.keySet();
				Iterator keySetIterator = keySet.iterator();
				while (keySetIterator.hasNext()) {
					Long key = (Long)keySetIterator.next();
					String uname = (String)loginidusername.get(key);
					if (user.equals(uname)) {
						toDeleteSingleUsers.add(key);
					}
				}
			}
		}
	}
	
	String ADUser  = null;
	for(int i =0;i<adUsersList.size();i++)
	{
		ADUser = (String)adUsersList.get(i);
		if(DBUsersList.contains(ADUser))
			AlreadyExistsUsers.add(ADUser);
		else
			toAddUsers.add(ADUser);
	}
	
	String DBUser = null;
	for(int i=0;i<DBUsersList.size();i++)
	{
		DBUser = (String)DBUsersList.get(i);
		// Comparisons are exact string matches. The caller has already lowercased the AD names.
		if(!adUsersList.contains(DBUser) && !alreadyaddedUsers.contains(DBUser))
			toDeleteUsers.add(DBUser);
	}
	
	if(!toDeleteSingleUsers.isEmpty()) {
			// The static mappings are removed before the lists are returned, so later calls to
			// getStaticUsersList no longer include these users.
			DataAccess.delete("LogintoADUserMapping", new Criteria(new Column("LogintoADUserMapping",  "LOGINID"), toDeleteSingleUsers.toArray(), 8));
		}

	userInfo.put("AlreadyExistsUsers", AlreadyExistsUsers);
	userInfo.put("toAddUsers", toAddUsers);
	userInfo.put("toDeleteUsers", toDeleteUsers);
    return userInfo;
    	}
	
    // Creates one Operator account per new name through AuthUtil.createUserAccount. Each account
    // uses its own DataObject, so a failing user is logged and skipped without stopping the rest.
    // Afterwards, every login with one of the new names gets a LoginToDomainMapping row for this
    // domain, and static names also get a LogintoADUserMapping row, all in one add.
    private void addADUsers(String domainName, ArrayList toAddUsers, List staticUsers)
        throws Exception {
	    String userType = "Operator";

		// Default resource view value. In the event context, it becomes the id of the WindowsGroup
		// host group.
		String groupId = "1=1";
		if ("event".equals(System.getProperty("Context", "fw"))) {
			DataObject groupDO = DataAccess.get("HostGroup", new Criteria(
                new Column("HostGroup", "NAME"), "WindowsGroup", 0));
			groupId = ((Long)groupDO.getFirstValue("HostGroup", "ID")).toString();
		}

	    for (int i = 0; i < toAddUsers.size(); i++) {

            LOGGER.log(Level.FINER, "{0}", toAddUsers.get(i));
        
	    DataObject db = DataAccess.constructDataObject();
	    Row row = new Row("AaaUser");
		row.set("FIRST_NAME", userType);
	    db.addRow(row);

	    row = new Row("AaaLogin");
		row.set("NAME", (String)toAddUsers.get(i));
		row.set("DOMAINNAME", domainName);
	    db.addRow(row);

	    row = new Row("AaaAccount");
		row.set("SERVICE_ID", AuthUtil.getServiceId("System"));
	    row.set("ACCOUNTPROFILE_ID", AuthUtil.getAccountProfileId("Profile 2"));
	    db.addRow(row);

	    row = new Row("AaaPassword");
		// Each account gets a random UUID string as its local password rather than the AD
		// password.
		row.set("PASSWORD", UUID.randomUUID().toString());
	    row.set("PASSWDPROFILE_ID", AuthUtil.getPasswordProfileId("Profile 2"));
	    db.addRow(row);

	    row = new Row("AaaAccPassword");
	    // The link rows read ids from rows already in db, so each row must be added before a later
	    // row refers to it.
	    row.set("ACCOUNT_ID", db.getFirstRow("AaaAccount").get("ACCOUNT_ID"));
	    row.set("PASSWORD_ID", db.getFirstRow("AaaPassword").get("PASSWORD_ID"));
	    db.addRow(row);

		DataObject dobj = db;

	    row = new Row("AaaAccOwnerProfile");
	    row.set("ACCOUNT_ID", db.getFirstRow("AaaAccount").get("ACCOUNT_ID"));
		row.set("ALLOWED_SUBACCOUNT", new Integer(-1));
	    db.addRow(row);

	    row = new Row("AaaContactInfo");
	    row.set("EMAILID", "");
	    db.addRow(row);

	    row = new Row("AaaUserContactInfo");
	    row.set("USER_ID", db.getFirstRow("AaaUser").get("USER_ID"));
	    row.set("CONTACTINFO_ID", db.getFirstRow("AaaContactInfo").get("CONTACTINFO_ID"));
	    db.addRow(row);

        // Only outside the admin server does the user get a default All Devices view.
        // DEFAULT_VIEWID is set on that same row from its own VIEW_ID.
        if (!isAdminServer) {
            row = new Row("UserResourceView");
        row.set("USER_ID", db.getFirstRow("AaaUser").get("USER_ID"));
			row.set("VIEW_NAME", "All Devices");
			row.set("VIEW_RESOURCE", groupId);
        db.addRow(row);
			row.set("DEFAULT_VIEWID", db.getFirstRow("UserResourceView").get("VIEW_ID"));
        }

	    row = new Row("AaaAuthorizedRole");
	    // A failed role lookup is logged, and the account is still created without the role row.
	    try {
            row.set("ACCOUNT_ID", db.getFirstRow("AaaAccount").get("ACCOUNT_ID"));
		    row.set("ROLE_ID", AuthUtil.getRoleId(userType));
		    db.addRow(row);
	    } catch (Exception e) {
            LOGGER.log(Level.INFO, "Failure to add role for <->{0}", userType);
		    e.printStackTrace();
	    }
            LOGGER.log(Level.FINER, "AuthUtil DO :::::: {0}", dobj);
        try {
                AuthUtil.createUserAccount(dobj);
        } catch (Exception ee) {
                LOGGER.log(Level.INFO,
                    "Unable to add AD-USER (Username < 5 characters) -->:::::::: {0}",
                    (String)toAddUsers.get(i));
        ee.printStackTrace();
            }
        }
	    Long domainId = getDomainId(domainName);		
        // Logins are looked up by name again, so a name whose account creation failed gets no
        // mapping.
        DataObject loginDO = DataAccess.get("AaaLogin", new Criteria(
            new Column("AaaLogin", "NAME"), toAddUsers.toArray(), 8, false));
		DataObject loginMappingDO = DataAccess.constructDataObject();
        Iterator loginItr = loginDO.getRows("AaaLogin");
        while (loginItr.hasNext()) {
        	Row loginRow = (Row)loginItr.next();
        	Row mappingRow = new Row("LoginToDomainMapping");
        	mappingRow.set("LOGINID", (Long)loginRow.get("LOGIN_ID"));
        	mappingRow.set("DOMAINID", domainId);
        	loginMappingDO.addRow(mappingRow);
		}
		if (!staticUsers.isEmpty()) {
            DataObject loginADuserDO = DataAccess.get("AaaLogin", new Criteria(new Column(
                "AaaLogin", "NAME"), staticUsers.toArray(), 8, false));
			Iterator adItr = loginADuserDO.getRows("AaaLogin");
			while (adItr.hasNext()) {
				Row loginRow = (Row)adItr.next();
				Row mappingRow = new Row("LogintoADUserMapping");
				mappingRow.set("LOGINID", (Long)loginRow.get("LOGIN_ID"));
				loginMappingDO.addRow(mappingRow);
			}
		}
		DataAccess.add(loginMappingDO);
	}

    // Deletes the AaaLogin rows for the given names that are mapped to this domain through
    // LoginToDomainMapping and DiscoveredDomains, and returns the names actually deleted. Logins
    // of other domains and unmapped logins are left alone.
    private ArrayList deleteADUsers(String domainName, ArrayList toDeleteUsers) throws Exception {
		ArrayList deletedUsers = new ArrayList();
		SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaLogin"));
		sql.addSelectColumn(new Column("AaaLogin", "*"));
		sql.addSelectColumn(new Column("LoginToDomainMapping", "*"));
		sql.addSelectColumn(new Column("DiscoveredDomains", "*"));
        sql.addJoin(new Join(new Table("AaaLogin"), new Table("LoginToDomainMapping"),
            new String[] {"LOGIN_ID"}, new String[] {"LOGINID"}, 1));
        sql.addJoin(new Join(new Table("LoginToDomainMapping"), new Table("DiscoveredDomains"),
            new String[] {"DOMAINID"}, new String[] {"DID"}, 1));
		Criteria DomainCriteria = new Criteria(new Column("DiscoveredDomains", "NAME"), domainName,
            0, false);
        Criteria userCriteria = new Criteria(new Column("AaaLogin", "NAME"),
            toDeleteUsers.toArray(), 8, false);
		sql.setCriteria(DomainCriteria.and(userCriteria));
		DataObject loginDO = DataAccess.get(sql);
		Iterator loginItr = loginDO.getRows("AaaLogin");
		while (loginItr.hasNext()) {
			Row loginRow = (Row)loginItr.next();
			deletedUsers.add((String)loginRow.get("NAME"));
			DataAccess.delete(loginRow);
		}

		return deletedUsers;
	}

	// Copies arrayA and then arrayB into a new array, so {a,b} and {c} give {a,b,c}. Neither input
	// is changed.
	private String[] concatArray(String[] arrayA,String[] arrayB) {
		String[] resultArray = new String[arrayA.length+arrayB.length];
		System.arraycopy(arrayA,0,resultArray,0,arrayA.length);
		System.arraycopy(arrayB,0,resultArray,arrayA.length,arrayB.length);
		return resultArray;
	}
	
	// Makes ISIMPORTED match the selection for one table in the domain. Imported rows whose ADS
	// path is not selected go to 0, and rows whose path is selected go to 1, saved in one update.
	// For example, stored A=1 and B=0 with selection B end as A=0 and B=1.
	private void changeImportStatus(String domainName, Object[] selectedOUs, String tableName) throws Exception {
		
		SelectQueryImpl ousql = new SelectQueryImpl(new Table(tableName));
		ousql.addSelectColumn(new Column(tableName, "*"));
	    ousql.addSelectColumn(new Column("DiscoveredDomains", "*"));
        ousql.addJoin(new Join(new Table(tableName), new Table("DiscoveredDomains"),
            new String[] {"DOMAINID"}, new String[] {"DID"}, 1));
        ousql.setCriteria(new Criteria(new Column("DiscoveredDomains", "NAME"), domainName,
            2));
		DataObject OUDO = DataAccess.get(ousql);
		
		//To change import status of OUs and groups to false if already choosen 
		ArrayList selectedOUList = new ArrayList();
		String strSelectedOUs[] = new String[selectedOUs.length];
		for(int i =0;i<selectedOUs.length;i++){
			selectedOUList.add((String)selectedOUs[i]);
			strSelectedOUs[i] = (String)selectedOUs[i];
		}
		Iterator OUItr = OUDO.getRows(tableName,new Criteria(new Column(tableName, "ISIMPORTED"),new Integer(1), 0));
		
		String adsPath = null;
		while(OUItr.hasNext()) {
			Row OURow = (Row)OUItr.next();
			adsPath = (String)OURow.get("ADSPATH");
			if(!selectedOUList.contains(adsPath)){
				OURow.set("ISIMPORTED", new Integer(0));
				OUDO.updateRow(OURow);
			}
		}
		OUItr = OUDO.getRows(tableName,new Criteria(new Column(tableName, "ADSPATH"),strSelectedOUs, 8));
		while(OUItr.hasNext()){
			Row OURow = (Row)OUItr.next();
			OURow.set("ISIMPORTED", new Integer(1));
			OUDO.updateRow(OURow);
		}
		DataAccess.update(OUDO);
	}
	// Extracts the adsPath property of each Properties entry, in order. A missing property adds
	// null.
	private ArrayList getADSPath(ArrayList ousGrps) {
		Properties prop = null;
		ArrayList<String> list = new ArrayList<String>();
		String tempAdsPath = null;
		for(int i=0;i<ousGrps.size();i++) {
			prop = (Properties) ousGrps.get(i);
			tempAdsPath = prop.getProperty("adsPath");
				list.add(tempAdsPath);
		}
		return list;
	}

    // XORs every character except '0' with the character '0' (0x30). For example, 'a' (0x61)
    // becomes 'Q' (0x51), and the same step turns 'Q' back into 'a' for text without NUL
    // characters. An empty password gives null, and a null one throws.
    private String getCodedPassword(String pwd) {
	String coded_pwd = null;
	char[] c = pwd.toCharArray();
	if (c.length > 0) {
		for (int i = 0; i < c.length; i++) {
			// A '0' is left as is, because XOR with itself would turn it into NUL.
			if (c[i] != '0') {
				c[i] = (char)(c[i] ^ '0');
			} else {
				c[i] = (char)(c[i]);
			}
		}
		coded_pwd = new String(c);
        LOGGER.log(Level.FINER, "Coded password generated");
	}
	return coded_pwd;
    }
    // Sets the attributes for the device assignment page. These are all collectors, the devices of
    // FW_Resources or, in the event context, the host groups, and a comma-separated USER_ID list
    // for the logins named in the newUsers parameter. That parameter must be present, since it is
    // split.
    protected void populateDevices(HttpServletRequest request) throws Exception {
        ArrayList collectorIds = new ArrayList();
        ArrayList collectorNames = new ArrayList();
        SelectQueryImpl colSql = new SelectQueryImpl(new Table("Collectors"));
        colSql.addSelectColumn(new Column("Collectors", "*"));
        DataObject colDO = DataAccess.get(colSql);
        Iterator colItr = colDO.getRows("Collectors");
        while (colItr.hasNext()) {
            Row colRow = (Row)colItr.next();
            Long cId = (Long)colRow.get("CID");
            collectorIds.add(cId);
            collectorNames.add((String)colRow.get("HOSTNAME"));
        }
        ArrayList deviceIds = new ArrayList();
        ArrayList deviceNames = new ArrayList();
        String queryTable = "FW_Resources";
        String queryColumn = "RESOURCEID";
        String resColumn = "RESOURCENAME";
        if ("event".equals(System.getProperty("Context", "fw"))) {
            queryTable = "HostGroup";
            queryColumn = "ID";
            resColumn = "NAME";
        }
        SelectQueryImpl deviceSql = new SelectQueryImpl(new Table(queryTable));
        deviceSql.addSelectColumn(new Column(queryTable, "*"));
        // On an admin server, the devices are limited to the range criteria of the first collector
        // read.
        if (isAdminServer && collectorIds.size() > 0) {
            deviceSql.setCriteria(AdminServerUtil.getRangeCriteria((Long)collectorIds.get(0),
                queryTable, queryColumn));
        }
        DataObject deviceDO = DataAccess.get(deviceSql);
        Iterator deviceItr = deviceDO.getRows(queryTable);
        while (deviceItr.hasNext()) {
            Row deviceRow = (Row)deviceItr.next();
            deviceIds.add((Long)deviceRow.get(queryColumn));
            deviceNames.add((String)deviceRow.get(resColumn));
        }
        String newUsers = request.getParameter("newUsers");
        String userIds = "";
        SelectQueryImpl userSql = new SelectQueryImpl(new Table("AaaLogin"));
        userSql.addSelectColumn(new Column("AaaLogin", "*"));
        userSql.setCriteria(new Criteria(new Column("AaaLogin", "NAME"), newUsers.split(","),
            8));
        DataObject userDO = DataAccess.get(userSql);
        Iterator userItr = userDO.getRows("AaaLogin");
        while (userItr.hasNext()) {
            Row userRow = (Row)userItr.next();
            userIds += (Long)userRow.get("USER_ID") + ",";
        }
        // Drops the trailing comma, so "11,12," becomes "11,12".
        userIds = StringUtils.removeEnd(userIds, ",");
        request.setAttribute("collectorIds", collectorIds);
        request.setAttribute("collectorNames", collectorNames);
        request.setAttribute("deviceIds", deviceIds);
        request.setAttribute("deviceNames", deviceNames);
        request.setAttribute("userIds", userIds);
    }

    // Adds one All Devices resource view per comma-separated user id. Each view takes selDevices
    // as its resource value and is stored in its own add, with the id strings set as given.
    protected void assignDevices(String userIds, String selDevices) throws Exception {
		String[] userIdArr = userIds.split(",");
		for(int i = 0 ; i < userIdArr.length ; i++) {
		    DataObject db = DataAccess.constructDataObject();
		    Row row = new Row("UserResourceView");
		    row.set("USER_ID", userIdArr[i]);
			row.set("VIEW_NAME", "All Devices");
			row.set("VIEW_RESOURCE", selDevices);
		    db.addRow(row);
			row.set("DEFAULT_VIEWID", db.getFirstRow("UserResourceView").get("VIEW_ID"));
		    DataAccess.add(db);
		}
    }
	 // Sets ActiveDirectoryEnabled to true through ActiveDirectoryAction only when no value is
	 // stored, so an existing value, even false, is kept. Failures are logged.
	 private void enableADAuthentication() {
		 ActiveDirectoryAction adAuthentication = new ActiveDirectoryAction();
		 String adEnabled = adAuthentication.querySystemConfigurations("ActiveDirectoryEnabled");
		 if(adEnabled == null) {
			 try {
				 adAuthentication.updateSystemConfigurations("ActiveDirectoryEnabled","true");
			 } catch (Exception e){
					LOGGER.log(Level.INFO, "Exception occured while enabling the Active Directory Authentication");
					e.printStackTrace();
			 }
		 }
	 }
	}
