package com.adventnet.la.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the MetaTable rows tell about split tables: each row names a physical table
 * (LOOKUP_TABLENAME) of a table (TABLE_NAME) and when it was started (START_TIME, epoch ms).
 */
public class MetaTableCache {

    private static final MetaTableCache INSTANCE = new MetaTableCache();

    private final Set<String> fa7000ModifiedTables = ConcurrentHashMap.newKeySet();

    public static MetaTableCache getInstance() {
        return INSTANCE;
    }

    /**
     * Notes the split tables started before the 7000 patch was applied (patchTime) whose table's
     * prefix (its name up to the last "_") is a key of patchTables: they lack the column the patch
     * added.
     */
    public void loadFAPre7000SplitTables(HashMap patchTables, long patchTime) {
        Iterator rows = DataAccess.get("MetaTable", new Criteria(new Column("MetaTable", "START_TIME"), patchTime, 7)).getRows("MetaTable");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String table = (String) row.get("TABLE_NAME");
            if (table.lastIndexOf('_') > 0 && patchTables.containsKey(table.substring(0, table.lastIndexOf('_')))) {
                fa7000ModifiedTables.add((String) row.get("LOOKUP_TABLENAME"));
            }
        }
    }

    public boolean isFA7000ModifiedSplitTable(String splitTableName) {
        return fa7000ModifiedTables.contains(splitTableName);
    }
}
