/*
 * Holds one notification filter loaded from a database row and decides whether an incoming
 * notification should fire it. The constructor copies the row's columns, parses the ADV_NOTIFIER
 * wait setting and builds the notifier objects named in the notification method string; criteria
 * are added later through addCriteria. matches applies the criteria through Evaluator and then
 * passes the notification to the shared ThresholdManager. doNotify rate-limits sending separately,
 * by advancing the next allowed notification time and writing it back to the database.
 */
package com.adventnet.la.util.nf;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.ServerUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationFilter {
    private static final Logger LOGGER = Logger.getLogger(NotificationFilter.class.getName());

    private String criticality = null;
    private String alertOwner = null;
    private int threshold;
    private boolean matchAllCriteria;
    private Object filterId;
    private boolean multiple;
    private String filterName;
    private String notifType;
    /**
     * NFCriteria objects added after construction through addCriteria and evaluated in insertion
     * order by matches; it is an empty list, not null, once the constructor returns.
     */
    private List criteriaList;
    private long period = 0;
    private boolean enabled;
    /**
     * Notifier objects built by createNotifiable; after construction it always holds at least one
     * entry, because EmptyNotifier is added when no method matches.
     */
    private List notiList;
    /**
     * Wait setting from the first part of ADV_NOTIFIER; while it is null, doNotify never holds
     * back a notification.
     */
    private String notiWaitTime;
    /**
     * Epoch milliseconds before which doNotify returns false; it stays -1 until parsed, so the
     * first check after a failed or missing parse passes.
     */
    private long nextNotiTime;

    public NotificationFilter(Row row) {
        // These defaults are overwritten from the row below, except notiWaitTime and nextNotiTime,
        // which change only if ADV_NOTIFIER parses.
        threshold = 0;
        criticality = null;
        alertOwner = null;
        matchAllCriteria = false;
        filterId = null;
        multiple = false;
        filterName = null;
        notifType = null;
        criteriaList = null;
        period = 0;
        enabled = true;
        notiList = null;
        notiWaitTime = null;
        nextNotiTime = -1;
        // The casts unbox directly, so a null THRESHOLD, MULTIPLE, MATCH_ALL, PERIOD or ENABLED
        // column throws NullPointerException and the filter is not built.
        threshold = (Integer) row.get("THRESHOLD");
        criticality = (String) row.get("CRITICALITY");
        alertOwner = (String) row.get("OWNER_NAME");
        multiple = (Boolean) row.get("MULTIPLE");
        matchAllCriteria = (Boolean) row.get("MATCH_ALL");
        filterId = row.get("NF_ID");
        filterName = (String) row.get("FILTER_NAME");
        notifType = (String) row.get("NOTIFICATION_METHOD");
        period = (Long) row.get("PERIOD");
        enabled = (Boolean) row.get("ENABLED");
        // ADV_NOTIFIER has the form <waitTime>_<nextNotificationTime>
        try {
            String advNotifierVal = (String) row.get("ADV_NOTIFIER");
            if (advNotifierVal != null) {
                // Only an exact two-part split is used: "W_5000" gives wait "W" and next time
                // 5000, while a value with no underscore or with two underscores leaves both
                // fields at their defaults.
                String[] notiString = advNotifierVal.split("_");
                if (notiString.length == 2) {
                    notiWaitTime = (String) notiString[0];
                    if (notiWaitTime != null) {
                        // A non-numeric second part throws NumberFormatException, which the
                        // IllegalArgumentException catch swallows; notiWaitTime is already set by
                        // then, so nextNotiTime stays -1.
                        nextNotiTime = Long.parseLong((String) notiString[1]);
                    }
                }
            }
        } catch (IllegalArgumentException exp) {
            ;
        }
        criteriaList = new ArrayList();
        notiList = new ArrayList();
        // Must follow the creation of notiList, which createNotifiable fills; notifType must also
        // be non-null, or indexOf throws.
        createNotifiable();
    }

    /**
     * Matches by substring, so a method string naming several of email, script and sms produces
     * one notifier for each match, in that order, and each loads its own settings keyed by
     * filterId.
     */
    private void createNotifiable() {
        if ((notifType.indexOf("email") > -1)) {
            Object obj = new EMailNotifier(filterId);
            notiList.add(obj);
            ((EMailNotifier) obj).loadSettings();
        }

        if ((notifType.indexOf("script") > -1)) {
            Object obj = new RunProgram(filterId);
            notiList.add(obj);
            ((RunProgram) obj).loadSettings();
        }

        if ((notifType.indexOf("sms") > -1)) {
            Object obj = new SMSNotifier(filterId);
            notiList.add(obj);
            ((SMSNotifier) obj).loadSettings();
        }

        if (notiList.isEmpty()) {
            Object obj = new EmptyNotifier();
            notiList.add(obj);
        }
    }

    public List getNotifiable() {
        return notiList;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public String getFilterName() {
        return filterName;
    }

    public String getNotification() {
        return notifType;
    }

    public int getThreshold() {
        return threshold;
    }

    public boolean matchAllCriteria() {
        return matchAllCriteria;
    }

    public boolean matchMultipleResource() {
        return multiple;
    }

    public Object getFilterId() {
        return filterId;
    }

    public long getPeriod() {
        return period;
    }

    public String getCriticality() {
        return criticality;
    }

    public String getAlertOwner() {
        return alertOwner;
    }

    public List getCriteriaList() {
        return criteriaList;
    }

    public void addCriteria(NFCriteria crit) {
        criteriaList.add(crit);
    }

    /**
     * With no wait setting, every call returns true. Otherwise it returns true only once the clock
     * passes nextNotiTime, computes the next time with ServerUtil and stores "wait_next" in this
     * filter's ADV_NOTIFIER column, so the schedule persists across reloads.
     */
    public boolean doNotify() {
        if (notiWaitTime != null) {
            if (System.currentTimeMillis() > nextNotiTime) {
                try {
                    nextNotiTime = ServerUtil.calculateNextNotificationTime(notiWaitTime);
                    String tableName = "NotificationFilters";
                    UpdateQuery query = new UpdateQueryImpl(tableName);
                    // The criteria on NF_ID with this filter's id selects the single row to
                    // update.
                    Criteria crt = new Criteria(new Column(tableName, "NF_ID"), filterId, 0);
                    query.setCriteria(crt);
                    query.setUpdateColumn("ADV_NOTIFIER", notiWaitTime + "_" + nextNotiTime);
                    DataAccess.update(query);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A failed update is only printed: the in-memory time has already moved forward
                // and the notification is still allowed.
                return true;
            } else {
                return false;
            }
        } else
            return true;
    }

    /**
     * Writes the filter's settings and each criterion's toString at INFO level, numbering the
     * criteria from 1.
     */
    public void printMe() {
        LOGGER.log(Level.INFO,
                " filterId:: {0} name:: {1} multipleResource :{2} threshold ::{3} matchAllCriteria::{4} criterianames :{5} enabled ::{6} NotificationMethod::{7}",
                new Object[]{
                filterId,
                filterName,
                multiple,
                new Integer(threshold),
                matchAllCriteria,
                criteriaList,
                enabled,
                notifType
        });
        LOGGER.log(Level.INFO, "Criteria list size {0}, list elements are given below",
                criteriaList.size());
        Iterator iter = criteriaList.iterator();
        int count = 1;
        LOGGER.log(Level.INFO, "Filter Name: {0}", filterName);
        while (iter.hasNext()) {
            NFCriteria crit = (NFCriteria) iter.next();
            LOGGER.log(Level.INFO, "NFCriteria{0} : {1} ",
                    new Object[]{count++, crit.toString()});
        }
    }

    /**
     * Criteria whose names end in "bw" form an OR group, of which at least one must pass if any
     * exist; every other criterion must pass. Example: Abw fails and Bbw passes, so bwResult is
     * true and the threshold check follows; a failing criterion C returns false at once.
     */
    public boolean matches(Notification e) {

        // A disabled filter returns before any criterion is evaluated or threshold state is
        // touched.
        if (!isEnabled()) {
            return false;
        }
        boolean bwResult = false;
        boolean hasBw = false;
        String critName = "";
//prepare for fetching constraints from notification filter criteria list
        Iterator iter = criteriaList.iterator();
        while (iter.hasNext()) {
            NFCriteria criteria = (NFCriteria) iter.next();
            critName = criteria.getNFCriteriaName();
            // Evaluated before the name test, so later bw criteria still run after one has already
            // passed.
            boolean result = Evaluator.apply(criteria, e);
            if (critName.endsWith("bw")) {
                bwResult = bwResult || result;
                hasBw = true;
            } else {
                if (!result) {
                    return false;
                }
            }
        }
        if (hasBw && !(bwResult)) {
            return false;
        }
        // Reached only when the criteria pass; the filter's threshold then decides the result.
        return ThresholdManager.getInstance().checkWithThreshold(this, e);
    }
}
