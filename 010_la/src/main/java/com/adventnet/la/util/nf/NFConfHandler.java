/*
 * Holds the loaded notification filters in memory, keyed by filter id, and builds them from
 * persistence DataObjects. The constructor stores the new instance in a static field, so
 * getInstance returns the most recently constructed handler, or null before any exists. Both
 * loaders follow the same chain of rows, NotificationFilters to Filters2Criteria to LACriteria to
 * LACriteria2Expressions to LAExpression, and turn each expression into a constraint on an
 * NFCriteria, typed by the column's metadata. A filter that fails part-way is dropped from the
 * map, and removals also clear the filter's threshold in ThresholdManager.
 */
package com.adventnet.la.util.nf;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NFConfHandler {

    private static final Logger LOGGER = Logger.getLogger(NFConfHandler.class.getName());
    /**
     * Overwritten by every constructor call; getInstance reads it.
     */
    private static NFConfHandler handler = null;
    /**
     * Parses DATETIME expression values; its time fields are separated by hyphens, so text using
     * colons fails to parse and that expression is skipped.
     */
    private SimpleDateFormat dateFormat = null;
    /**
     * Maps filter id to NotificationFilter; registering a filter whose id is already present
     * replaces the earlier entry.
     */
    private HashMap filterMap = new HashMap();
    private NotificationEngine ne = null;

    /** Creates the handler and registers it as the shared instance. */
    public NFConfHandler(NotificationEngine ne) {
        this.ne = ne;
        handler = this;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
    }

    public static NFConfHandler getInstance() {
        return handler;
    }

    private NFCriteria constructCriteria(String name, Object critid) {
        NFCriteria nFCriteria = new NFCriteria(name, critid);
        return nFCriteria;
    }

    /**
     * Returns null for an unknown id, including a filter removed after a failed load.
     */
    public NotificationFilter getNotificationFilter(Object nfid) {
        return (NotificationFilter) filterMap.get(nfid);
    }

    private NotificationFilter createNotificationFilter(Row row) {
        NotificationFilter filter = new NotificationFilter(row);
        filterMap.put(filter.getFilterId(), filter);
        return filter;
    }
    /**
     * The threshold is removed too, even when no filter with this id was in the map.
     */
    private void removeNotificationFilter(Object nfid) {
        filterMap.remove(nfid);
        ThresholdManager.getInstance().removeThreshhold(nfid);
    }

    /**
     * Removes the notification filter with the given name.
     */
    public boolean removeFilterByName(String name) {
        // A null name removes nothing; the result is true on every path, whether or not a filter
        // matched.
        if (name == null) {
            return true;
        }
        Iterator iter = filterMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            NotificationFilter filter = (NotificationFilter) entry.getValue();
            if (name.equals(filter.getFilterName())) {
                // Only the first filter with this name, in map order, is removed; returning right
                // after the removal keeps the iterator from advancing over the changed map.
                removeNotificationFilter(filter.getFilterId());
                return true;
            }
        }
        return true;
    }

    public boolean removeFilter(Object nf_id) {
        // Always returns true, whether or not the id was present.
        removeNotificationFilter(nf_id);
        return true;
    }

    /**
     * Returns the column's data type name from the table metadata, or null for a missing table or
     * column or a metadata error. Live_Report_Hr columns ending in PERC are treated as INTEGER
     * before any lookup, with the table name compared without regard to case.
     */
    private String getTableType(String tableName,String columnName)
    {
        if(tableName.equalsIgnoreCase("Live_Report_Hr") && columnName.endsWith("PERC")){
            return "INTEGER";
        }
        try{
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            if(tableDef == null){
                return null;
            }
            ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columnName);
            if(colDef == null){
                return null;
            }
            return colDef.getDataType();
        }
        catch(MetaDataException ee)
        {
            ee.printStackTrace();
        }
        return null;
    }

   private void addExpression(NFCriteria nFCriteria,String tableName,String columnName,String comparator,String value){
      String columnType = getTableType(tableName, columnName);
      LOGGER.log(Level.FINER," TABLE NAME :"+tableName+" COLNAME :"+columnName+" COMPARATOR: "+comparator+" VALUE :"+value+ " columnType "+columnType);
        // A null type drops the expression silently; the criteria keeps its other constraints.
        if(columnType == null){
            return;
        }
        // CHAR, and every type not matched below, keeps the value as a String.
        if (columnType.equalsIgnoreCase("CHAR")) {
          // for String values
          nFCriteria.addConstraint(columnName, Op.op(comparator), value);
        }else if(columnType.equalsIgnoreCase("BOOLEAN")){
            // new Boolean gives true only for "true" in any letter case; any other text, including
            // null, gives false.
            nFCriteria.addConstraint(columnName, Op.op(comparator), new Boolean(value)
                .booleanValue());
        }else if(columnType.equalsIgnoreCase("BIGINT")){
            // Non-numeric text throws here, which drops the filter being loaded in the calling
            // method.
            nFCriteria.addConstraint(columnName, Op.op(comparator), new Long(value)
                .longValue());
        }
        else if(columnType.equalsIgnoreCase("INTEGER")){
            // Like BIGINT, non-numeric text throws here, which drops the whole filter in the
            // calling method.
            nFCriteria.addConstraint(columnName, Op.op(comparator), new Integer(value)
                .intValue());
        }
        else if(columnType.equalsIgnoreCase("DATETIME")){
          try {
            // For time value
            nFCriteria.addConstraint(columnName, Op.op(comparator), dateFormat.parse(value));
          } catch (Exception ee) {
            // A date that fails to parse is logged and skipped; unlike a numeric error it does not
            // drop the filter.
            LOGGER.log(Level.FINER," Exception while parsing Date {0} table name {1} columnName {2}",new Object[]{value,tableName,columnName});
            ee.printStackTrace();
          }
        }
        else{
            nFCriteria.addConstraint(columnName, Op.op(comparator), value);
        }
   }
    /**
     * Loads every NotificationFilters row in nfc without checking whether it is enabled, reading
     * all related rows from the same DataObject.
     */
    public void addFilterConfiguration(DataObject nfc)  {
         try {

             Iterator filters = nfc.getRows("NotificationFilters");
             while (filters.hasNext()) {
                 Row fw = (Row) filters.next();
                 String notificationMethod = (String) fw.get("NOTIFICATION_METHOD");
                 Object nf_id = fw.get("NF_ID");

                 // The filter is registered before its criteria are read, so a failure later
                 // removes it again and loading goes on with the next filter.
                 NotificationFilter filter = createNotificationFilter(fw);
                 try {

                 Column nfCol = new Column("Filters2Criteria", "NF_ID");
                 Criteria nfCrit = new Criteria(nfCol, nf_id, 0);
                 // Each Filters2Criteria row for this filter adds one NFCriteria, found in
                 // LACriteria by its CRIT_ID.
                 Iterator it = nfc.getRows("Filters2Criteria", nfCrit);
                 while (it.hasNext()) {
                 Row fwRow = (Row) it.next();
                 Object crit_id = fwRow.get("CRIT_ID");
                 Row cRow = new Row("LACriteria");
                 cRow.set("CRIT_ID", crit_id);
                 Row cv = nfc.getFirstRow("LACriteria", cRow);
                 String critName = (String) cv.get("CRITERIA_NAME");
                 Object critid = cv.get("CRIT_ID");
                 NFCriteria nFCriteria = constructCriteria(critName, critid);
                 filter.addCriteria(nFCriteria);


                 Column c = new Column("LACriteria2Expressions", "CRIT_ID");
                 Criteria ct = new Criteria(c, crit_id, 0);
                 Iterator itcrit = nfc.getRows("LACriteria2Expressions", ct);
                 while (itcrit.hasNext()) {
                     Row expRow = (Row) itcrit.next();
                     Boolean matchAll = (Boolean) expRow.get("MATCH_ALL");
                     // MATCH_ALL is set once per expression link, so the last link read decides:
                     // links with true then false leave the criteria joined by OR.
                     nFCriteria.setMatchAll(matchAll);
                     Object exp_id = expRow.get("EXP_ID");
                     Row eRow = new Row("LAExpression");
                     eRow.set("EXP_ID", exp_id);
                     Row ev = nfc.getFirstRow("LAExpression", eRow);
                     String columnName = (String) ev.get("COLUMN_NAME");
                     String comparator = (String) ev.get("COMPARATOR");
                     String value = (String) ev.get("VALUE");
                     String tableName = (String)ev.get("TABLE_NAME");
                     addExpression(nFCriteria, tableName, columnName, comparator, value);
                 }
                 }
                 } catch (Exception ex) {
                     filterMap.remove(filter.getFilterId());
                     LOGGER.log(Level.SEVERE, "Could not load notification filter " + nf_id, ex);
                 }
             }
         } catch (Exception ex) {
             // An error outside a single filter's block stops loading the remaining filters;
             // filters already added stay in the map.
             ex.printStackTrace();
         }
    }

   public void populateConfiguration(DataObject nfc)  {
         try {

             // Expects a WritableDataObject whose inner DataObjects each hold one filter with its
             // own criteria and expression rows; the lookups below run against that inner
             // DataObject.
             List dos = ((WritableDataObject)nfc).getDataObjects();
             Iterator dit = dos.iterator();

             while (dit.hasNext()) {

                DataObject d = (DataObject)dit.next();
                Row fw = d.getFirstRow("NotificationFilters");
                NotificationFilter filter = createNotificationFilter(fw);
                // A disabled filter is registered and then removed, so it also evicts any entry
                // already held under the same id.
                if (!filter.isEnabled()) {
                    filterMap.remove(filter.getFilterId());
                    continue;
                }
                try {
                String notificationMethod = (String) fw.get("NOTIFICATION_METHOD");
                Object nf_id = fw.get("NF_ID");
                Column nfCol = new Column("Filters2Criteria", "NF_ID");
                Criteria nfCrit = new Criteria(nfCol, nf_id, 0);
                Iterator it = d.getRows("Filters2Criteria", nfCrit);
                
                while (it.hasNext()) {
                    Row fwRow = (Row) it.next();
                    Object crit_id = fwRow.get("CRIT_ID");
                    Row cRow = new Row("LACriteria");
                    cRow.set("CRIT_ID", crit_id);
                    Row cv = d.getFirstRow("LACriteria", cRow);
                    String critName = (String) cv.get("CRITERIA_NAME");
                    Object critid = cv.get("CRIT_ID");
                    NFCriteria nFCriteria = constructCriteria(critName, critid);
                    filter.addCriteria(nFCriteria);


                    Column c = new Column("LACriteria2Expressions", "CRIT_ID");
                    Criteria ct = new Criteria(c, crit_id, 0);
                    Iterator itcrit = d.getRows("LACriteria2Expressions", ct);
                    while (itcrit.hasNext()) {
                        Row expRow = (Row) itcrit.next();
                        Boolean matchAll = (Boolean) expRow.get("MATCH_ALL");
                        nFCriteria.setMatchAll(matchAll);
                        Object exp_id = expRow.get("EXP_ID");
                        Row eRow = new Row("LAExpression");
                        eRow.set("EXP_ID", exp_id);
                        Row ev = d.getFirstRow("LAExpression", eRow);
                        String columnName = (String) ev.get("COLUMN_NAME");
                        String comparator = (String) ev.get("COMPARATOR");
                        String value = (String) ev.get("VALUE");
                        String tableName = (String)ev.get("TABLE_NAME");
                        addExpression(nFCriteria, tableName, columnName, comparator, value);
                    }
                }
                } catch (Exception ex) {
                    filterMap.remove(filter.getFilterId());
                    LOGGER.log(Level.SEVERE, "Could not load notification filter " + filter.getFilterId(), ex);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    public Iterator getFilterIterator(){
        // Iterates the live map: removing filters through this handler during iteration makes the
        // iterator fail on its next step.
        return filterMap.entrySet().iterator();
    }
    public boolean doesAlertProfileExists(){
        // True once at least one filter is held.
        return  (filterMap.size()>0)?true:false;
    }
}
