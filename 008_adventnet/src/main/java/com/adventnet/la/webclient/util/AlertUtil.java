/*
 * Works out which alert (notification) profiles a user may see and returns them as JSON for the
 * alert pages. getAlertProfiles queries NotificationType joined to UserToNotificationType, filters
 * by type and by the notification ids from getOmitedAlertProfiles, and splits the rows into an
 * alert list and a correlation list. getValidAlertProfiles flattens both lists into one id set.
 * The id criteria is rebuilt on every call through a chain: getDisabledActionCategories reads
 * SystemConfigurations through getSysConfiguration, getOmitedRules turns those categories into
 * rule ids, and getOmitedAlertProfiles turns the rules into notification ids.
 */
package com.adventnet.la.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.i18n.ResourceBundleMgr;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* Utilities for alert profiles
*
*
*/
public class AlertUtil {
    /**
     * Values of NotificationType.TYPE: the first and third go into the type criteria of
     * getAlertProfiles, and rows whose TYPE equals the second go to the correlation list.
     */
    public static final long DEFAULT_CORR_TYPE=-1001;
    public static final long DEFAULT_CORR_RULE_NOTIF_TYPE=-1002;
    public static final long ACTIVITY_CORR_RULE_NOTIF_TYPE=-1003;
    /**
     * System configuration names read by getDisabledActionCategories, followed by the
     * FormatDetails names it matches when the related setting is not true.
     */
    public static final String ME_APP_OPM_SYSCONFIG="MEApp_OPM";
    public static final String ME_APP_PMP_SYSCONFIG="MEApp_PMP";
    public static final String ME_APP_OPM="OPM";
    public static final String ME_APP_PMP="PMP";
    
    /**
     * Unions the modelId values of both lists from getAlertProfiles with visual access off, so a
     * non-admin only gets profiles mapped to userId. Duplicates collapse in the set.
     */
    public static Set<Long> getValidAlertProfiles(Long userId, boolean isAdmin) throws DataAccessException, JSONException
    {
		JSONObject object = getAlertProfiles(userId, isAdmin,false);
		Set<Long> corr = new HashSet<>();
		Set<Long> alert = new HashSet<>();
		Set<Long> total = new HashSet<>();
		for(int i=0;i<object.getJSONArray("correlationAlertList").length();i++)
		{
			corr.add((Long)object.getJSONArray("correlationAlertList").getJSONObject(i).get("modelId"));
		}
		for(int i=0;i<object.getJSONArray("alertList").length();i++)
		{
			alert.add((Long)object.getJSONArray("alertList").getJSONObject(i).get("modelId"));
		}
		total.addAll(corr);
		total.addAll(alert);
		return total;
	}
    
    /**
     * Selects name, id, resolve flag, type and status, and returns alertList and
     * correlationAlertList, both present even when no row matches. Only when neither isAdmin nor
     * hasVisualAccess is set are rows limited to those whose UserToNotificationType.USER_ID equals
     * userId. Failures in the omission chain reach callers as RuntimeException.
     */
    public static JSONObject getAlertProfiles(Long userId, boolean isAdmin,boolean hasVisualAccess) throws DataAccessException, JSONException
    {
	JSONArray alertList = new JSONArray();
	JSONArray correlationAlertList = new JSONArray();
	JSONObject tempJSON = null;
	Table ntTable = Table.getTable("NotificationType");
	Table unctTable = Table.getTable("UserToNotificationType");
	SelectQueryImpl query = new SelectQueryImpl(ntTable);
	Column nameColumn = Column.getColumn("NotificationType", "NOTIFNAME");
	Column idColumn = Column.getColumn("NotificationType", "NOTIFID");
	Column resolveColumn = Column.getColumn("NotificationType", "ISRESOLVENEEDED");
        Column typeColumn = Column.getColumn("NotificationType", "TYPE");
        Column statusColumn = Column.getColumn("NotificationType", "STATUS");
        query.addSelectColumn(nameColumn);
        query.addSelectColumn(idColumn);
        query.addSelectColumn(resolveColumn);
        query.addSelectColumn(typeColumn);
        query.addSelectColumn(statusColumn);
	String[] ntId = {"NOTIFID"};
	// Joins each profile to its UserToNotificationType rows on NOTIFID; the USER_ID filter below
	// needs this join.
	query.addJoin(new Join(ntTable, unctTable, ntId, ntId, 2));
	Criteria crit = new Criteria(Column.getColumn("NotificationType", "TYPE"),new long[]{DEFAULT_CORR_TYPE,ACTIVITY_CORR_RULE_NOTIF_TYPE},9);
        // getOmitedAlertProfiles runs three more lookups here, and any failure in them is rethrown
        // unchecked.
        crit=crit.and(new Criteria(Column.getColumn("NotificationType", "NOTIFID"),getOmitedAlertProfiles(),9));
        if(!isAdmin && !hasVisualAccess)
	{
            crit = crit.and(new Criteria(Column.getColumn("UserToNotificationType", "USER_ID"), userId, 0));
	}
	query.setCriteria(crit);
	    DataObject doo = DataAccess.get(query);
	if (doo != null && !doo.isEmpty())
	{
            Iterator it = doo.getRows("NotificationType");
	    while (it.hasNext())
	    {
		tempJSON = new JSONObject();
		Row r = (Row) it.next();
                tempJSON.put("hasDropdown", false);
		tempJSON.put("routeName", "alerts.alert");
		tempJSON.put("modelId", (Long) r.get("NOTIFID"));
                Integer status =(Integer)r.get("STATUS");
                // Any non-zero STATUS counts as enabled, so 0 gives false and 1 gives true.
                tempJSON.put("status", !status.equals(new Integer(0)));
                String notifName = (String) r.get("NOTIFNAME");
		Boolean isResolveNeeded = (Boolean) r.get("ISRESOLVENEEDED");
		// When resolve is needed, the stored name is used as a key into the product bundle for the
		// server locale; otherwise it is shown as stored.
		if (isResolveNeeded != null && isResolveNeeded) {
                    notifName = ProductBundle.getInstance().getString(ResourceBundleMgr.getInstance().getServerLocale(), notifName);
		}
		tempJSON.put("name", notifName);
		// The Long is unboxed for this comparison, so a row with TYPE -1002 lands in
		// correlationAlertList and every other type lands in alertList.
		if(((Long)r.get("TYPE"))!=DEFAULT_CORR_RULE_NOTIF_TYPE){
		    alertList.put(tempJSON);
		} else {
		    correlationAlertList.put(tempJSON);
		}
	    }
	}
	JSONObject alertJSON = new JSONObject();
	alertJSON.put("alertList", alertList);
	alertJSON.put("correlationAlertList", correlationAlertList);
	return alertJSON;
    }
    
    /**
     * Collects as strings the NOTIFID of each CorrNotificationMapping row whose RULE_ID matches
     * the ids from getOmitedRules. Any exception is printed and rethrown as RuntimeException, so
     * callers never get a partial array.
     */
    public static String[] getOmitedAlertProfiles()
    {
        try
        {
            Criteria criteria = new Criteria(          
            Column.getColumn("CorrNotificationMapping", "RULE_ID"), getOmitedRules(), 8);
            DataObject dObj = PersistenceDBUtil.getPersistence().get("CorrNotificationMapping", criteria);
            ArrayList<String> ruleList = new ArrayList<>();
            Iterator iterator = dObj.getRows("CorrNotificationMapping");
            while(iterator.hasNext())
            {
                Row row = (Row) iterator.next();
                ruleList.add(row.get("NOTIFID").toString());
            }
            return listToStringArray(ruleList);
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
            throw new RuntimeException(exp);
        }
    }
    
    /**
     * Finds rule ids by joining CorrRuleInfo through CorrConfiguredActions and CorrActionInfo to
     * CorrActionCategory, and matches CATEGORY_ID against getDisabledActionCategories. Errors are
     * wrapped in RuntimeException.
     */
    public static String[] getOmitedRules()
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("CorrRuleInfo"));
            query.addJoin(new Join("CorrRuleInfo", "CorrConfiguredActions", new String[] {
            "RULE_ID"}, new String[] {
		"RULE_ID"}, 2));
            query.addJoin(new Join("CorrConfiguredActions", "CorrActionInfo", new String[] {
		"ACTION_ID"}, new String[] {
		"ACTION_ID"}, 2));
            query.addJoin(new Join("CorrActionInfo", "CorrActionCategory", new String[] {
		"CATEGORY_ID"}, new String[] {
		"CATEGORY_ID"}, 2));
            query.addSelectColumn(Column.getColumn("CorrRuleInfo", "RULE_ID"));
            query.setCriteria(new Criteria(	Column.getColumn("CorrActionCategory", "CATEGORY_ID"), getDisabledActionCategories(), 8));
            DataObject dObj = PersistenceDBUtil.getPersistence().get(query);
            ArrayList<String> ruleList = new ArrayList<>();
            Iterator iterator = dObj.getRows("CorrRuleInfo");
            while(iterator.hasNext())
            {
                Row row = (Row) iterator.next();
                ruleList.add(row.get("RULE_ID").toString());
            }
            return listToStringArray(ruleList);
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
            throw new RuntimeException(exp);
        }
    }
    
    /**
     * Returns the CorrActionCategory ids whose linked FormatDetails name is OPM or PMP, taking
     * only the apps whose setting is not true. Boolean.valueOf accepts only true, in any case, so
     * a missing setting or any other text counts as disabled. For example, MEApp_OPM=true and no
     * MEApp_PMP row gives a query for PMP alone. Exceptions are printed and give an empty array.
     */
    public static String[] getDisabledActionCategories()
    {
        try
        {
            ArrayList<String> excludingApps = new ArrayList<>();
            String meAppOpmStatus = (String)getSysConfiguration(ME_APP_OPM_SYSCONFIG);
            String meAppPmpStatus = (String)getSysConfiguration(ME_APP_PMP_SYSCONFIG);
            if(!Boolean.valueOf(meAppOpmStatus))
            {
                excludingApps.add(ME_APP_OPM);
            }
            if(!Boolean.valueOf(meAppPmpStatus))
            {
                excludingApps.add(ME_APP_PMP);
            }
            // With no app to exclude, the query is skipped and an empty array is returned.
            if(excludingApps.size()>0)
            {
                SelectQuery query = new SelectQueryImpl(Table.getTable("CorrActionCategory"));
                query.addJoin(new Join("CorrActionCategory", "FormatDetails", new String[] {
                "FORMAT_ID"}, new String[] { "FORMATID"}, 2));
                query.addSelectColumn(Column.getColumn("CorrActionCategory", "CATEGORY_ID"));
                query.addSelectColumn(Column.getColumn("FormatDetails", "FORMATID"));
                query.setCriteria(new Criteria(Column.getColumn("FormatDetails", "FORMATNAME"), listToStringArray(excludingApps), 8));
                DataObject dObj = PersistenceDBUtil.getPersistence().get(query);
                ArrayList<String> categoryList = new ArrayList<>();
                Iterator iterator = dObj.getRows("CorrActionCategory");
                while(iterator.hasNext())
                {
                    Row row = (Row) iterator.next();
                    categoryList.add(row.get("CATEGORY_ID").toString());
                }
                return listToStringArray(categoryList);
            }
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
        }
        return new String[0];
    }
    
    /**
     * Copies the list in order into a new array; an empty list gives a zero-length array.
     */
    public static String[] listToStringArray(List<String> list)
    {
        String[] sArray = new String[list.size()];
        for(int i=0;i<list.size();i++)
        {
            sArray[i]=list.get(i);
        }
        return sArray;
    }
    
    /**
     * Returns CONF_VALUE of the first SystemConfigurations row whose CONF_NAME equals parameter.
     * It returns null both when no row matches and when the lookup throws, so callers cannot tell
     * the two apart.
     */
    public static Object getSysConfiguration(String parameter)
    {
        try
	    {
            Criteria criteria = new Criteria(Column.getColumn("SystemConfigurations","CONF_NAME"),parameter, 0);
		DataObject keyStoreDO = DataAccess.get("SystemConfigurations",criteria);
		if(keyStoreDO.isEmpty())
            {
                return null;
            }
		else
		{
			Row keyRow=keyStoreDO.getFirstRow("SystemConfigurations");
			return keyRow.get("CONF_VALUE");
		}
	}
	catch(Exception exp)
	{
	    exp.printStackTrace();
	}
	return null;
    }
}
