package com.adventnet.la.enterprise;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.LaUtil;
import com.adventnet.la.webclient.util.QueryDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * The admin server's view of its managed servers (Collectors rows). Each managed server owns the
 * ID range START_ID .. START_ID + 999999999 of the rows it syncs.
 */
public class AdminServerUtil {

    private static final long ID_RANGE = 999999999L;
    private static final AdminServerUtil INSTANCE = new AdminServerUtil();

    public static AdminServerUtil getInstance() {
        return INSTANCE;
    }

    /** Criteria limiting tableName.columnName to the ID range of the managed server cid. */
    public static Criteria getRangeCriteria(Long cid, String tableName, String columnName) {
        return QueryDBUtil.getRangeCriteria(cid, tableName, columnName);
    }

    /** The first and last ID of the managed server's range, or null for an unknown server. */
    public Long[] getIDRangeForCollector(Long cid) {
        return LaUtil.getInstance().getIDRangeForCollectors(cid);
    }

    /** The managed server (CID) whose ID range holds id, or null. */
    public Long getCollectorID(long id) {
        Criteria inRange = new Criteria(new Column("Collectors", "START_ID"), id, 6)
                .and(new Criteria(new Column("Collectors", "START_ID"), id - ID_RANGE, 4));
        DataObject collectors = DataAccess.get("Collectors", inRange);
        return (Long) collectors.getFirstValue("Collectors", "CID");
    }

    /** Admin server only: comes with the admin and managed servers area. */
    public String getCollectorTimeZone(long cid) {
        throw new UnsupportedOperationException("The managed servers' time zones come with the admin server area");
    }

    /** Admin server only: comes with the admin and managed servers area. */
    public String getSelectedViewDevice(String viewResource) {
        throw new UnsupportedOperationException("The admin server's view devices come with the admin server area");
    }

    /** Admin server only: comes with the admin and managed servers area. */
    public void reloadUserConfig() {
        throw new UnsupportedOperationException("Reloading the users of the managed servers comes with the admin server area");
    }
}
