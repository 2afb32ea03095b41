/*
 * Works out which resource views the session's user can choose from and which one is selected,
 * then stores that selection in the HTTP session. The public entry points query UserResourceView
 * rows and pass them to processViewDetails. It adds every row to the ID and name lists, picks the
 * first matching row, and stores that row's device list, collector ID (through setCollectorID),
 * collector time zone and access map JSON. The session attribute "viewIdSet" is cleared at the
 * start of setViewIDInAdminServer, so only one row can win across the two passes made for
 * administrators and guests. Admin-server helpers are called by class name through ReflectionUtil.
 */
package com.adventnet.la.webclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.LaUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.la.util.ReflectionUtil;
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

/**
 * Utility used by webclient actions to resolve the resource views available to
 * the logged in user. The selected view's device list, collector ID and access
 * map are stored in the session and, when a DynaActionForm is given, the
 * properties 'availableViewIds', 'availableViewNames' and 'selectedView' are
 * populated.
 */

public class ViewUtil {
	private static final Logger LOGGER = Logger.getLogger(ViewUtil.class.getName());

	/**
	 * Class name handed to ReflectionUtil along with a method name and "getInstance"; nothing here
	 * refers to that class directly.
	 */
	private static final String ADMIN_SERVER_UTIL_CLASS_PATH = "com.calvodex.ela.server.enterprise.AdminServerUtil";

	/**
	 * Entry point for callers without a form. It rebuilds the selection from the session's last
	 * selected view ID, which is kept as a String. A non-numeric value makes new Long throw here,
	 * outside any try. Because the form is null, only session attributes change.
	 */
	public static void setViewID(HttpServletRequest request) {
		HttpSession session = request.getSession();
		Long userId = (Long) session.getAttribute("USER_ID");
		String strLastViewID = (String) session.getAttribute("lastSelectedViewID");
		Long lastSelectedViewID = null;
		if (strLastViewID != null) {
			lastSelectedViewID = new Long(strLastViewID);
		}

		ResourceBundle bundle = ProductBundle.getInstance().getBundle((Locale) session.getAttribute("USER_LOCALE"));
		String allDeviceKey = bundle.getString("DeviceList.AllDevices");

		setViewIDInAdminServer(userId, lastSelectedViewID, session, request, null, allDeviceKey);

	}

	/**
	 * Builds the available view lists and selects one view, writing the session attributes and,
	 * when dynaForm is non-null, the form properties. Any exception is printed and swallowed, so
	 * the lists may be partly filled.
	 */
	public static void setViewIDInAdminServer(Long userId, Long viewID, HttpSession session,
			HttpServletRequest request, DynaActionForm dynaForm, String allDeviceKey) {
		try {

			LOGGER.log(Level.FINER, "setViewIDInAdminServer() Start ......");

			List viewIDsAvailable = new ArrayList();
			List viewNamesAvailable = new ArrayList();
			String userType = (String) session.getAttribute("USER_TYPE");
			String loginUser = (String) session.getAttribute("LoginName");
			loginUser = loginUser == null ? (String) session.getAttribute("LOGINNAME") : loginUser;

			// Clearing the flag lets processViewDetails pick a view again. Without it, a selection
			// from an earlier request would block every new one.
			session.removeAttribute("viewIdSet");
			SelectQueryImpl sql = new SelectQueryImpl(new Table("UserResourceView"));
			sql.addSelectColumn(new Column("UserResourceView", "*"));
			DataObject dobj = null;
			// Base criteria restricting rows to this user's own views. The admin/guest branch
			// narrows it further and the other branch uses it as is.
			Criteria crt = new Criteria(new Column("UserResourceView", "USER_ID"), userId, 0);

			LOGGER.log(Level.FINER, "UserType ::::::::: " + userType + " loginUserName ::::::::: " + loginUser);

			if (LaUtil.isAdministrator(userId) || "guest".equals(loginUser)) {
				LOGGER.log(Level.FINER, "setViewIDInAdminServer() Inside Admin/guest check ........ ");
				// the "all devices" view is left out here
				Criteria excludeAllDevice = new Criteria(new Column("UserResourceView", "VIEW_RESOURCE"), "1=1", 1);
				sql.setCriteria(crt.and(excludeAllDevice));
				dobj = DataAccess.get(sql);
				LOGGER.log(Level.FINE, " DataObject obatined to process the UserCreatedView's is :::::::::: " + dobj);
				// Becomes true only if one of this user's rows has VIEW_ID equal to its own
				// DEFAULT_VIEWID. The flag is then passed to the collector pass below.
				boolean defaultViewIDExists = false;
				if (!dobj.isEmpty()) {
					Column viewIDCol = new Column("UserResourceView", "VIEW_ID");
					Column defaultViewIDCol = new Column("UserResourceView", "DEFAULT_VIEWID");
					Criteria viewIdExistsCrt = new Criteria(viewIDCol, defaultViewIDCol, 0);
					Iterator itr = dobj.getRows("UserResourceView", viewIdExistsCrt);
					defaultViewIDExists = itr.hasNext();
				}

				LOGGER.log(Level.FINE, " About to call the processViewDetails() with user created view " + dobj);
				// The first pass uses the overload that assumes a default view exists, so with no
				// requested view only a row whose VIEW_ID equals DEFAULT_VIEWID can be selected
				// here.
				processViewDetails(dobj, viewIDsAvailable, viewNamesAvailable, dynaForm, session, viewID);
				LOGGER.log(Level.FINE, " About to process the default views for Admin/guest user ");
				// The second pass appends collector-mapped views to the same lists. If the first
				// pass already set "viewIdSet", these rows are listed but none is selected.
				loadDefaultViewForCollectors(viewIDsAvailable, viewNamesAvailable, dynaForm, session, viewID, userId,
						defaultViewIDExists);

			} else {
				LOGGER.log(Level.FINER, "setViewIDInAdminServer() .. inside operator and guest block check ...... !! ");
				// Other users get all of their own rows in a single pass, with no collector views
				// added.
				sql.setCriteria(crt);
				dobj = DataAccess.get(sql);
				processViewDetails(dobj, viewIDsAvailable, viewNamesAvailable, dynaForm, session, viewID);
			}

			if (dynaForm != null) {
				dynaForm.set("availableViewIds", viewIDsAvailable);
				dynaForm.set("availableViewNames", viewNamesAvailable);
				LOGGER.log(Level.FINER, "setViewIDInAdminServer() viewIDsAvailable is " + viewIDsAvailable);
				LOGGER.log(Level.FINER, "setViewIDInAdminServer() viewNamesAvailable is " + viewNamesAvailable);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	public static void setCollectorTimeZone(HttpSession session, long cid) {
		try {
			String timeZone = (String) ReflectionUtil.getAndInvokeMethod(ADMIN_SERVER_UTIL_CLASS_PATH,
					"getCollectorTimeZone", "getInstance", new Object[] { cid });
			session.setAttribute("collTimeZone", timeZone);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queries logins joined to their views and to CollectorToURVMapping, then hands the result to
	 * processViewDetails with the caller's defaultViewIDExists flag. The login whose views are
	 * read is chosen from the demo setting and the session.
	 */
	private static void loadDefaultViewForCollectors(List viewIDsAvailable, List viewNamesAvailable,
			DynaActionForm dynaForm, HttpSession session, Long viewIDSelected, Long userId,
			boolean defaultViewIDExists) {
		try {
			LOGGER.log(Level.FINER, "loadDefaultViewForCollectors() Entering .......");

			SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaLogin"));
			sql.addSelectColumn(new Column("AaaLogin", "*"));
			sql.addSelectColumn(new Column("UserResourceView", "*"));
			sql.addSelectColumn(new Column("CollectorToURVMapping", "*"));
			String[] jCols1 = { "USER_ID" };
			String[] jCols2 = { "VIEW_ID" };
			sql.addJoin(new Join("AaaLogin", "UserResourceView", jCols1, jCols1, 2));
			sql.addJoin(new Join("UserResourceView", "CollectorToURVMapping", jCols2, jCols2, 2));

			// Demo mode on an admin server reads the "distributed" login's views. Otherwise the
			// Administrator type reads "admin", the guest login reads "guest", and anyone else is
			// filtered by the session USER_ID.
			if (("true".equals(System.getProperty("isDemo", "false")))
					&& "true".equals(session.getAttribute("isAdminServer"))) {
				sql.setCriteria(new Criteria(new Column("AaaLogin", "NAME"), "distributed", 0));
			} else if ("Administrator".equals((String) session.getAttribute("USER_TYPE"))) {
				sql.setCriteria(new Criteria(new Column("AaaLogin", "NAME"), "admin", 0));
			} else if ("guest".equals((String) session.getAttribute("LoginName"))) {
				sql.setCriteria(new Criteria(new Column("AaaLogin", "NAME"), "guest", 0));
			} else {
				sql.setCriteria(new Criteria(new Column("UserResourceView", "USER_ID"),
						(Long) session.getAttribute("USER_ID"), 0));
			}

			DataObject dobj = DataAccess.get(sql);
			LOGGER.log(Level.FINER, "loadDefaultViewForCollectors() dobj is <===>" + dobj);
			processViewDetails(dobj, viewIDsAvailable, viewNamesAvailable, dynaForm, session, viewIDSelected,
					defaultViewIDExists);
		} catch (Exception exp) {
			exp.printStackTrace();
		}

	}

	/**
	 * Shorthand that passes defaultViewIDExists as true.
	 */
	private static void processViewDetails(DataObject dobj, List viewIdsAvailable, List viewNamesAvailable,
			DynaActionForm dynaForm, HttpSession session, Long viewIDSelected) {
		processViewDetails(dobj, viewIdsAvailable, viewNamesAvailable, dynaForm, session, viewIDSelected, true);
	}

	/**
	 * Adds every UserResourceView row to the lists and selects the first row that meets the
	 * selection rule, unless "viewIdSet" is already in the session. For the selected row it stores
	 * the device list, CID, time zone and access map in the session.
	 */
	@SuppressWarnings("unchecked")
	private static void processViewDetails(DataObject dobj, List viewIdsAvailable, List viewNamesAvailable,
			DynaActionForm dynaForm, HttpSession session, Long viewIDSelected, boolean defaultViewIDExists) {
		try {
			// A result with no tables gives nothing to list, so the method returns before touching
			// the session.
			if (dobj.getTableNames().size() == 0) {
				return;
			}
			Long collectorSelected = (Long) session.getAttribute("CID");
			LOGGER.log(Level.FINE, " ViewUtil.processViewDetails() Collector Selected Value is :::::::::::::: {0} ",
					collectorSelected);

			boolean viewIdSet = session.getAttribute("viewIdSet") != null;
			// Only the collector query joins CollectorToURVMapping. When it is present, the
			// display name and CID come from the mapping row linked to each view row.
			boolean mappingRowsExists = dobj.getTableNames().contains("CollectorToURVMapping");
			LOGGER.log(Level.FINE, " Mapping Row in CollectorToURVMapping exists in DO is " + mappingRowsExists);

			Iterator itr = dobj.getRows("UserResourceView");

			while (itr.hasNext()) {
				Row r = (Row) itr.next();
				LOGGER.log(Level.FINE, "processViewDetails() ROW is " + r);
				Long viewID = (Long) r.get("VIEW_ID");
				String viewName = (String) r.get("VIEW_NAME");
				// -1 stands for "no collector" when there is no mapping table, so the collector
				// branch below can match only a session CID of -1.
				Long collectorIDFromRow = new Long(-1);
				if (mappingRowsExists) {
					Row mappingRow = dobj.getFirstRow("CollectorToURVMapping", r);
					viewName = (String) mappingRow.get("DISPLAYNAME");
					collectorIDFromRow = (Long) mappingRow.get("CID");
					LOGGER.log(Level.FINE,
							" ViewUtil.processViewDetails() Collector ID from DB is ::::::::::::::::::: {0} ",
							collectorIDFromRow);
				}
				String viewResource = (String) r.get("VIEW_RESOURCE");
				Long defaultViewID = (Long) r.get("DEFAULT_VIEWID");
				// IDs are stored as Strings, and every row is listed whether or not it gets
				// selected.
				viewIdsAvailable.add(viewID + "");
				viewNamesAvailable.add(viewName);
				LOGGER.log(Level.FINE, "ViewUtil ::: value of VIEW_ID is ::::: " + viewID
						+ " and default view id value is :::::::" + defaultViewID);
				// Example with no requested view, defaultViewIDExists false and no session CID:
				// the last branch reduces to !defaultViewIDExists, which is true, so the first row
				// is selected. With a session CID of 7, only a row mapped to collector 7 matches.
				if (!viewIdSet) {
					// selection order: requested view, then default view, then selected collector
					if (((viewIDSelected != null) ? viewIDSelected.compareTo(viewID) == 0
							: (defaultViewIDExists) ? viewID.compareTo(defaultViewID) == 0
									: (collectorSelected != null) ? collectorSelected.compareTo(collectorIDFromRow) == 0
											: (viewID.compareTo(defaultViewID) == 0) || !defaultViewIDExists)) {
						LOGGER.log(Level.FINE, " ViewUtil Inside my loop");
						if (dynaForm != null) {
							LOGGER.log(Level.FINE, " ViewUtil.processViewDetails() Setting the View ID as ::: {0}  ",
									viewID);
							dynaForm.set("selectedView", viewID + "");
						}
						// A resource of "1=1" means every device and is stored as "-1". Other
						// values are kept as they are.
						String deviceList = ("1=1".equals(viewResource)) ? "-1" : viewResource;
						// The converted list passes through the admin-server helper only when the
						// system property isAdminServer is set; otherwise it equals the raw
						// resource.
						String convertedDeviceList = "1=1".equals(viewResource)
								? "-1"
								: ((System.getProperty("isAdminServer") == null)
										? viewResource
										: (String) ReflectionUtil.getAndInvokeMethod(ADMIN_SERVER_UTIL_CLASS_PATH,
												"getSelectedViewDevice","getInstance",new Object[] { viewResource }));

						setCollectorID(dobj, viewID, viewResource, session);
						// The "event" context stores the list under "groupList" and skips both the
						// converted list and the demo device lookup.
						String keyName = "event".equals(System.getProperty("Context", "fw")) ? "groupList" : "deviceList";
						if (!"event".equals(System.getProperty("Context", "fw"))) {

							session.setAttribute("convertedDeviceList", convertedDeviceList);
							// In demo mode on an admin server, an all-devices selection is
							// replaced by the explicit resource IDs of the collector that
							// setCollectorID just put in the session.
							if ("-1".equals(deviceList) && (System.getProperty("isDemo", "false")
									.equals("true")) && "true".equals(session.getAttribute("isAdminServer"))) {
								deviceList = getDeviceListForDistributedDemo((Long) session.getAttribute("CID"));
							}

						}

						// The access map is fetched for the requested view ID, or 0 when none was
						// requested, not for the row just selected.
						session.setAttribute("adminServerAccessMap", accessMapToJSON(LaUtil.getAccessMap(
								(Long) session.getAttribute("USER_ID"), viewIDSelected == null ? 0 : viewIDSelected))
										.toString());
						session.setAttribute(keyName, deviceList);
						viewIdSet = true;
						// Setting both the local flag and the session attribute stops any later
						// row in this loop, or in a later pass, from overriding the selection.
						session.setAttribute("viewIdSet", "true");

					}
				}

			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Turns each map entry into a JSON array under the same key. An entry that fails to convert is
	 * printed and left out, and the rest are still added.
	 */
	static public JSONObject accessMapToJSON(Map<String, Collection<?>> accessMap) {

		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray;
		for (Map.Entry<String, Collection<?>> entry : accessMap.entrySet()) {

			jsonArray = new JSONArray(entry.getValue());
			try {
				jsonObject.put(entry.getKey(), jsonArray);

			} catch (JSONException e) {

				e.printStackTrace();
			}

		}

		return jsonObject;

	}

	/**
	 * Finds the CID for the selected view and stores it in the session, then loads its time zone.
	 * With mapping rows, it takes the CID of the first mapping row for this view.
	 */
	private static void setCollectorID(DataObject dobj, Long viewID, String viewResource, HttpSession session) {
		try {
			if (dobj.getTableNames().contains("CollectorToURVMapping")) {
				LOGGER.log(Level.FINE, "setCollectorID() Called ............");
				Iterator itr = dobj.getRows("CollectorToURVMapping",
						new Criteria(new Column("CollectorToURVMapping", "VIEW_ID"), viewID, 0));
				if (itr.hasNext()) {
					Row r = (Row) itr.next();
					Long CID = (Long) r.get("CID");
					session.setAttribute("CID", CID);
					LOGGER.log(Level.FINE, "setCollectorID() CollectorToURVMapping check ... CID is " + CID);
				}
			} else {
				LOGGER.log(Level.FINE, "setCollectorID() Inside ELSE BLOCK !!! ");
				// Without a mapping table, the collector is worked out from the first device ID in
				// the comma-separated resource; for example, "12,15" uses 12. This happens only
				// when the session has no CID yet.
				String ids[] = viewResource.split(",");
				if (session.getAttribute("CID") == null) {
					Long CID = (Long) ReflectionUtil.getAndInvokeMethod(ADMIN_SERVER_UTIL_CLASS_PATH, "getCollectorID",
							"getInstance", new Object[] { Long.parseLong(ids[0]) });
					LOGGER.log(Level.FINE, "setCollectorID() VIEW_ID is ======== " + CID);
					session.setAttribute("CID", CID);
				} else {

					LOGGER.log(Level.FINE,
							"setCollectorID() VIEW_ID is ======== " + session.getAttribute("CID"));
				}
			}

			// The time zone lookup is skipped only in demo mode on an admin server. An exception
			// from it is printed and swallowed here.
			if (!(("true".equals(System.getProperty("isDemo", "false"))) && "true".equals(session.getAttribute("isAdminServer")))) {
				setCollectorTimeZone(session, (Long) session.getAttribute("CID"));

			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Builds a comma-separated list of resource IDs within the ID range the admin-server helper
	 * reports for the collector. On any exception it returns "-1", and it returns an empty string
	 * when no resource falls in the range.
	 */
	private static String getDeviceListForDistributedDemo(Long cid) {
		String deviceList = "-1";
		try {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("Resources"));
			sql.addSelectColumn(new Column("Resources", "*"));
			Long[] range = (Long[]) ReflectionUtil.getAndInvokeMethod(ADMIN_SERVER_UTIL_CLASS_PATH,
					"getIDRangeForCollector", "getInstance", new Object[] { cid });
			// range[0] and range[1] are the lower and upper bounds from the helper; both criteria
			// must hold.
			Criteria crtStart = new Criteria(new Column("Resources", "RESOURCEID"), range[0], 4);
			Criteria crtEnd = new Criteria(new Column("Resources", "RESOURCEID"), range[1], 6);
			sql.setCriteria(crtStart.and(crtEnd));
			DataObject dobj = DataAccess.get(sql);
			StringBuffer sb = new StringBuffer();
			Iterator itr = dobj.getRows("Resources");
			while (itr.hasNext()) {
				Row r = (Row) itr.next();
				String displayName = (String) r.get("DISPLAYNAME");
				Long rID = (Long) r.get("RESOURCEID");
				sb.append(rID).toString();
				// A comma is added only when another row follows, so the list has no trailing
				// separator.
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
