/*
 * Keeps static maps from a log type key to its ordered list of indexed column names, and passes
 * them to the LogIndexingAPI singleton so indexing and lookups use the same fields. The static
 * block loads a fixed firewall and proxy set through initForFWA; initForELA instead rebuilds the
 * map from the FormatFields and FormatDetails tables, adds per-format view columns and resets the
 * exclude set. Callers turn hyphen-separated position strings into column names through
 * getColumnsList, so the order of each list defines what each position means.
 */
package com.adventnet.la;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LuceneUtil {
    /**
     * Type key to ordered column list; a column's position in its list is the number used in index
     * strings such as "0-3".
     */
    private static HashMap appToColsMap = null;
    private static HashMap viewColsMap = null;
    private static LuceneFormatter format = null;
    /**
     * Decides whether SENT and RCVD are appended to the shared "s" list during initForFWA.
     */
    private static boolean indexAll = true;
      
    static {
        // Runs when the class loads, so the firewall mappings are in place before any caller reads
        // the maps, even if initForELA replaces them later.
        initForFWA();
    }
    
    public static void initForFWA(){
        appToColsMap = new HashMap();
        
        List atles=new ArrayList();
        atles.add("RESOURCE");
        atles.add("SRCNAME");
        atles.add("USER");
        atles.add("LEARNME");
        atles.add("PROTOCOL");
        atles.add("DSTNAME");
        atles.add("TIME");
        atles.add("VIRUS");
        atles.add("VPN"); // No I18N
        atles.add("PRI"); // No I18N
        atles.add("RULE"); // No I18N
        atles.add("STATUS"); // No I18N
        atles.add("REQUEST"); // No I18N
        atles.add("DURATION"); // No I18N
        atles.add("EVENT_TYPE"); // No I18N
        atles.add("SUBTYPE");
        atles.add("MSG");
        atles.add("PATH_ID");
        atles.add("GROUP_VPN");
        atles.add("PORT_INFO");
        
        if (indexAll) {
            //Indexing for all fields added.
            atles.add("SENT");  //No I18N
            atles.add("RCVD");   //No I18N
        }
        
        // "lt" is mapped to this same list object below, so a change made through one key shows
        // under the other.
        appToColsMap.put("s",atles); // No I18N
        
        ArrayList sentrcvd=new ArrayList();
        sentrcvd.add("RESOURCE");
        sentrcvd.add("SRCNAME");
        sentrcvd.add("USER");
        sentrcvd.add("LEARNME");
        sentrcvd.add("PROTOCOL");
        sentrcvd.add("DSTNAME");
        sentrcvd.add("TIME");
        sentrcvd.add("REQUEST"); // No I18N
        sentrcvd.add("VPN");
        sentrcvd.add("RULE");
        sentrcvd.add("SENT");
        sentrcvd.add("RCVD");
        sentrcvd.add("DURATION");
        sentrcvd.add("PATH_ID"); // No I18N
        
        appToColsMap.put("t", sentrcvd); // No I18N
        appToColsMap.put("lt",atles); // No I18N 
        
        ArrayList shells = new ArrayList();
        shells.add("RESOURCE");
        shells.add("SRCNAME");
        shells.add("LEARNME");
        shells.add("DSTNAME");
        shells.add("USER");
        shells.add("VPN"); // No I18N
        shells.add("SENT");
        shells.add("RCVD");
        shells.add("TIME");
        shells.add("PATH_ID"); // No I18N
        shells.add("STATUS"); // No I18N
        appToColsMap.put("u", shells); // No I18N
        
        // columns for proxy reports
        String[] proxy = new String[]{"RESOURCE","SRC","AUTHUSER","PROTOCOL",
                                        "DST","TIME","CATEGORY","REQUEST","BYTES",
                                        "DURATION","PATH_ID","VIRUS","STATUS"};
        // Proxy columns already use SRC and DST, and getColumnsList skips its renaming for this
        // type.
        appToColsMap.put("proxy", Arrays.asList(proxy));
        
        setAppToColsMap(appToColsMap);
        setFormatter(new LuceneFormatter());
        HashMap aliasMap = new HashMap();
        aliasMap.put("MESSAGE",Arrays.asList(new String[]{"MSG"}));
        // MESSAGE is aliased to MSG, and LOGTYPE is named as the field that carries a record's log
        // type.
        LogIndexingAPI indexingApi = LogIndexingAPI.getInstance();
        indexingApi.setAliasFieldNamesMap(aliasMap);
        indexingApi.setFieldNameMap(appToColsMap);
        indexingApi.setLogTypeFieldNames(new String[]{"LOGTYPE"});
    }
    
    public static void setAllIndexing(boolean val){
        // Rebuilds the whole firewall mapping, replacing any map set since the last call.
        initForFWA();
    }
    
    public static void initForELA(){
        // Starts from empty maps here and in the indexing API, so only formats found in the
        // database, plus FIM, end up mapped.
        appToColsMap = new HashMap();
        LogIndexingAPI.getInstance().setFieldNameMap(new HashMap());
        // intialise the lucene columns mappings here for all logformat available.
        try {
            Table ft = new Table("FormatFields");
            Table fd = new Table("FormatDetails");
            
            SelectQueryImpl sq = new SelectQueryImpl(ft);
            
            sq.addSelectColumn(new Column("FormatFields","*"));
            sq.addSelectColumn(new Column("FormatDetails","*"));
            // Both tables are read in one query; each format's fields are then picked from the
            // returned DataObject in memory rather than by a query per format.
            Join join = new Join(ft,fd, new String[] {"FORMATID"}, new String[] {"FORMATID"},2);
            sq.addJoin(join);
            
            DataObject fmtDo = DataAccess.get(sq);
            Iterator fmItr = fmtDo.getRows("FormatDetails");                
            while(fmItr.hasNext()){
                Row rfd = (Row)fmItr.next();
                Long FormatID = (Long)rfd.get("FORMATID");
                String FormatName = (String)rfd.get("FORMATNAME");
                ArrayList cols = new ArrayList();
                // Picks this format's rows out of the FormatFields rows already fetched, matched
                // on FORMATID.
                Criteria cr = new Criteria(new Column("FormatFields","FORMATID"),FormatID,0);
                Iterator ffItr = fmtDo.getRows("FormatFields",cr);
                while(ffItr.hasNext()){
                    Row rff = (Row)ffItr.next();
                    cols.add((String)rff.get("FIELDNAME"));
                }
                // Every format except these two gets the shared columns appended after its own
                // fields, so their positions start right after the last FIELDNAME.
                if(!FormatName.equals("oracleLogs") && !FormatName.equals("PrinterLogs")){
                    //for format lists, need to put some mandatory cols.
                    cols.add("COMMON_SEVERITY");
                    cols.add("MATCHING_REPORTS");
                    cols.add("RAWLOG");
                    cols.add("MESSAGE");
                    cols.add("LOGTYPE");
                }
                // Keyed by FORMATID as a string, e.g. 12 becomes "12"; the indexing API receives
                // the key lower-cased.
                addAppToColsMap(String.valueOf(rfd.get("FORMATID")),cols);
                List filecols = new ArrayList();
                filecols.add("FILENAME");
                filecols.add("TIME");
                filecols.add("CHANGETYPE");
                filecols.add("ISFILE");
                filecols.add("AGENTID");
                filecols.add("DATE");
                // The same FIM list is put again on every pass, so it is only registered when at
                // least one format row exists.
                addAppToColsMap("FIM",filecols);
                // View columns are a copy of the indexed list plus FORMATID, so editing one list
                // leaves the other unchanged.
                List vcols=new ArrayList(cols);
                vcols.add("FORMATID");
                addViewColsMap(String.valueOf(rfd.get("FORMATID")),vcols);
            }
        } catch (DataAccessException ex) {
            // On a query failure the maps keep whatever was added so far, and the alias and
            // exclude setup below still runs.
            ex.printStackTrace();
        }
        LogIndexingAPI.getInstance().setLogTypeFieldNames(new String[]{"HOSTTYPE","FORMATID"});
        HashMap aliasMap = new HashMap();
        aliasMap.put("MESSAGE",Arrays.asList(new String[]{"MSGFIELD","RAWLOG"}));
        aliasMap.put("LOGTYPE",Arrays.asList(new String[]{"HOSTTYPE","FORMATID"}));
        LogIndexingAPI.getInstance().setAliasFieldNamesMap(aliasMap);
        String[] exclFields     = {"HOUR","HOUROFDAY","HOURINMILLIS","APPID","HOSTID","RAWLOG","UUID"};
        // Replaces the set outright, dropping fields given earlier to addFieldsToELAExcludeList;
        // extra exclusions must be added after this call.
        excludeFields = new HashSet(Arrays.asList(exclFields));
    }
    
    private static HashSet excludeFields = null;
    public static void addFieldsToELAExcludeList(List excList){
        // Creates the set on first use, so exclusions can be added before initForELA, though that
        // call then discards them.
        if(excludeFields == null ) excludeFields = new HashSet();
        excludeFields.addAll(excList);
    }
    
    public static HashSet getELAExcludeFields(){
        return excludeFields;
    }
    
    /**
     * Stores the key as given while the indexing API gets it lower-cased; an existing key is
     * overwritten.
     */
    public static void addAppToColsMap( String Key, List colList){
        if( appToColsMap == null )
            appToColsMap = new HashMap();
        appToColsMap.put(Key,colList);
        LogIndexingAPI.getInstance().addFieldNameMapValues(Key.toLowerCase(), colList);
    }
    
    public static void addViewColsMap( String Key, List colList){
        if( viewColsMap == null )
            viewColsMap = new HashMap();
        // Unlike addAppToColsMap, the local key is lower-cased as well.
        viewColsMap.put(Key.toLowerCase(),colList);
        LogIndexingAPI.getInstance().addViewFieldsForType(Key.toLowerCase(), colList);
    }    
    
    public static void setAppToColsMap(HashMap colsMap) {
        appToColsMap = colsMap;
    }
    
    /**
     * Returns a fresh fixed-size copy of the stored list, so the renaming below never alters the
     * shared map.
     */
    public static List getColumnsList(String type) {
        if(appToColsMap.containsKey(type)){
            List list = (List) appToColsMap.get(type);
            String[] columnArr = (String[])list.toArray(new String[list.size()]);
            List storedColumns = Arrays.asList(columnArr);
            // With the Context property unset or "fw", SRCNAME and DSTNAME are reported as SRC and
            // DST; for the "t" list, position 1 then reads SRC.
            if("fw".equals(System.getProperty("Context","fw")) && (!"proxy".equals(type))) // No I18N
            {
                storedColumns.set(storedColumns.indexOf("SRCNAME"), "SRC"); // No I18N
                storedColumns.set(storedColumns.indexOf("DSTNAME"), "DST"); // No I18N
            }
            return storedColumns;
        }
        // Unknown types fall back to the list under "Unix", which is null when no such key was
        // added.
        return (List) appToColsMap.get("Unix");
    }
    
    public static HashMap getAllColumnMap(){
        return appToColsMap;
    }
    
    public static HashMap getViewColsMap(){
        return viewColsMap;
    }
    
    public static void setFormatter(LuceneFormatter formatter){
        format = formatter;
    }
    
    public static LuceneFormatter getLuceneFormatter(){
        return format;
    }
    
    /**
     * Maps each hyphen-separated position to its column and joins the names with colons; a
     * position equal to the list size means STARTTIME. For type "t" (14 columns) in the default
     * context, "1-14" gives "SRC:STARTTIME". A null string gives an empty result, and a
     * non-numeric part makes parseInt throw.
     */
    public static String getSqlStringFromColumnIndex(String columnIndexes, String logFormat){
        StringBuffer buff = new StringBuffer();
        List storedColumns = getColumnsList(logFormat);
        if(columnIndexes != null) {
            String[] indexArray = columnIndexes.split("-"); //No I18N
            for(int i=0;i<indexArray.length;i++){
                int index = Integer.parseInt(indexArray[i]);
                String name = null;
                if(index == storedColumns.size()) {
                    name = "STARTTIME";    //No I18N
                }
                else {
                    name = (String)storedColumns.get(index);
                }
                buff.append(name);
                // The colon goes between names only, never after the last one.
                if(i != indexArray.length -1)
                buff.append(":");    //No I18N
            }
        }
        return buff.toString();
    }
    
    /**
     * Same position lookup as getSqlStringFromColumnIndex but returns the names as an array; "0-2"
     * for type "t" yields RESOURCE and USER, and a null string yields an empty array.
     */
    public static String[] getColArrFromIndex(String columnIndexes, String logFormat){
        List storedColumns = getColumnsList(logFormat);
        if(columnIndexes != null) {
            String[] indexArray = columnIndexes.split("-"); //No I18N
            String[] colNameArr = new String[indexArray.length];
            for(int i=0;i<indexArray.length;i++){
                int index = Integer.parseInt(indexArray[i]);
                if(index == storedColumns.size()) {
                    colNameArr[i] = "STARTTIME";    //No I18N
                }
                else {
                    colNameArr[i] = (String)storedColumns.get(index);
                }
            }
            return colNameArr;
        }
        return new String[]{};
    }
    
    private static HashMap<String,List<String>> defaultTypeViewColsMap = null;
    /**
     * Copies viewColsMap on the first call only and returns a read-only view of that copy, so
     * entries added later are not seen; viewColsMap starts null and must first be filled through
     * addViewColsMap.
     */
    public static Map getAllDefaultTypeVsViewColsMap() {
        if (defaultTypeViewColsMap == null) {
            HashMap<String, List<String>> finalMap = new HashMap<String, List<String>>();
            finalMap.putAll(viewColsMap);
            defaultTypeViewColsMap = finalMap;
        }
        return Collections.unmodifiableMap(defaultTypeViewColsMap);
    }
    
    private static HashMap<String, List<String>> defaultTypeIndexedColsMap = null;
    /**
     * Likewise snapshots appToColsMap on the first call, so a later initForELA or addAppToColsMap
     * does not change what this returns.
     */
    public static Map getAllDefaultTypeVsIndexedColsMap() {
        if (defaultTypeIndexedColsMap == null) {
            HashMap<String, List<String>> finalMap = new HashMap<String, List<String>>();
            finalMap.putAll(appToColsMap);
            defaultTypeIndexedColsMap = finalMap;
        }
        return Collections.unmodifiableMap(defaultTypeIndexedColsMap);
    }
}
