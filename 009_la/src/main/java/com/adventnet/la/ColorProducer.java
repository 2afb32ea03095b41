/*
 * Caches lookup maps that link a key column to a color column of a database table, with one map
 * for each table, column and color-column triple. getColorMap returns the cached map or builds it
 * through loadColors, which reads every row of the table. reload rebuilds every cached map from
 * the database in place. Both public methods are synchronized on the class, so lookups and
 * rebuilds do not interleave.
 */
package com.adventnet.la;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class ColorProducer {
    /**
     * Keyed by "table.column.colorColumn"; each value is the map from loadColors, or null when
     * that load failed.
     */
    private static HashMap colorTableMap = null;
    private static boolean debug = false;

    static {
        colorTableMap = new HashMap();
        // True only when the system property debug is "true" in any letter case; a missing or
        // other value leaves it false.
        debug = new Boolean(System.getProperty("debug")).booleanValue();
    }

    public static synchronized HashMap getColorMap(String tableName,String columnName,String colorColumn) {
        String key = tableName+"."+columnName+"."+colorColumn;
        HashMap resultMap = (HashMap)colorTableMap.get(key);
        // A null entry left by a failed earlier load counts as a miss, so the load is tried again
        // on the next call.
        if(resultMap == null) {
            resultMap = loadColors(tableName,columnName,colorColumn);
            colorTableMap.put(key,resultMap);
        }
        return resultMap;
    }
    private static HashMap loadColors(String tableName,String columnName,String colorColumn) {
        try {
            debug (" TRYING TO LOAD COLOR =="+colorColumn+" and "+columnName+" in =="+tableName);
            SelectQuery select = new SelectQueryImpl(new Table(tableName));
            select.addSelectColumn (new Column(tableName,"*"));
            DataObject dobj = DataAccess.get (select);
            HashMap colorMap = new HashMap();
            Iterator iter = dobj.getRows(tableName);
            while(iter.hasNext()) {
                Row row = (Row)iter.next();                
                String key = (String)row.get(columnName);
                String value = (String)row.get(colorColumn);
                // Rows with a null key or a null color are skipped, and a later row with the same
                // key overwrites an earlier one.
                if(key != null && value != null ) {                                        
                    colorMap.put(key,value);
                }
            }
            debug ("COLOR MAP AFTER LOADING FROM DATABASE =="+colorMap);
            return colorMap;
        }catch(Exception ee) {
            ee.printStackTrace();
            return null;
        }

    }

    public static synchronized void reload() {
        StringTokenizer token = null;
        Iterator iter = colorTableMap.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String)entry.getKey();
            // Splits the cache key back into its three parts on dots, so a table or column name
            // that contains a dot splits into the wrong parts.
            token = new StringTokenizer (key,".");
            String tableName = token.nextToken();
            String columnName = token.nextToken();
            String colorColumn = token.nextToken();
            // Putting a new value for a key that is already present is not a structural change, so
            // the entry iteration continues.
            colorTableMap.put(key,loadColors(tableName,columnName,colorColumn));
        }
        debug(" AFTER RELOAD COLOR MAP IS =="+colorTableMap);

    }
    private static void debug(String st) {
        if(debug) {
            System.out.println(st);
        }
    }

}
