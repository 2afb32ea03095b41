/*
 * Tracks threshold state per filter for NotificationFilter.matches. A filter with threshold 0
 * always passes; otherwise one ThresholdObject per filter id is created on first use, kept in a
 * static table and asked whether this notification passes.
 */
package com.adventnet.la.util.nf;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThresholdManager {

    private static final Logger LOGGER = Logger.getLogger(ThresholdManager.class.getName());
    private static ThresholdManager manager = null;
    private static Hashtable thresholdMap = new Hashtable();
    private static Hashtable currentStatusMap = new Hashtable(); //maintain the Threshold Object for each notificationfilter

    /**
     * Created on first call; because both tables are static, per-filter state is shared whichever
     * instance is used.
     */
    public static ThresholdManager getInstance() {
        if (manager == null) {
            manager = new ThresholdManager();
        }
        return manager;
    }

    public void setThreshold(Hashtable th) {
        thresholdMap = th;
    }

    /**
     * Removing the entry makes the next check for that filter start again with a new
     * ThresholdObject.
     */
    public void removeThreshhold(Object id) {
        currentStatusMap.remove(id);
    }

    public boolean checkWithThreshold(NotificationFilter filter, Notification noti) {
        Object id = filter.getFilterId();
        String filterName = filter.getFilterName();
        int threshold = filter.getThreshold();
        if (threshold == 0) {
            LOGGER.log(Level.FINER," THRESHOLD Manager  :: {0}   ::  {1}   :: ", new Object[]{filterName, new Integer(threshold)});
            return true;
        }
        ThresholdObject obj = (ThresholdObject) currentStatusMap.get(id);
        if (obj == null) {
            obj = new ThresholdObject(filter, noti);
            currentStatusMap.put(id, obj);
        }
        return obj.checkForThreshold(filter, noti);
    }
}
