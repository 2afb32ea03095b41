/*
 * Keeps static registries that map each log type key to the field names it indexes and, for
 * formats read from the database, the fields it shows, and pushes them into the LogIndexingAPI
 * singleton. Loading the class builds the fixed firewall and proxy lists through initForFWA.
 * initForELA instead rebuilds the registry from the FormatDetails and FormatFields tables,
 * registering each format through addAppToColsMap and addViewColsMap. Query helpers read the
 * registry to turn dash-separated column indexes into names, applying renames that depend on the
 * Context property. Lazily built read-only copies of both registries also pick up later additions.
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

public class LuceneUtil 
{
	/**
	 * Both maps are keyed by log type: appToColsMap holds the indexed field lists, and viewColsMap
	 * the displayed ones, keyed in lower case.
	 */
	private static HashMap appToColsMap = null, viewColsMap = null;
	private static LuceneFormatter format = null;
	private static boolean indexAll = false;
	/**
	 * Runs initForFWA when the class loads, so the firewall lists exist before any getter is
	 * called. Fields declared below with an initializer are assigned after this block, so anything
	 * initForFWA stored in them would be reset to null.
	 */
	static
	{
		initForFWA();
	}
	private static HashSet excludeFields = null;
	private static HashMap<String,List<String>> defaultTypeViewColsMap = null,defaultTypeIndexedColsMap = null;
	public static void initForFWA()
	{
		appToColsMap=new HashMap();
		List ArrayList1=new ArrayList();
		ArrayList1.add("RESOURCE");
		ArrayList1.add("SRCNAME");
		ArrayList1.add("USER");	
		ArrayList1.add("LEARNME");
		ArrayList1.add("PROTOCOL");
		ArrayList1.add("DSTNAME");
		ArrayList1.add("TIME");
		ArrayList1.add("VIRUS");
		ArrayList1.add("VPN");
		ArrayList1.add("PRI");
		ArrayList1.add("RULE");
		ArrayList1.add("STATUS");
		ArrayList1.add("REQUEST");
		ArrayList1.add("DURATION");
		ArrayList1.add("EVENT_TYPE");
		ArrayList1.add("SUBTYPE");
		ArrayList1.add("MSG");
		ArrayList1.add("CATEGORY");
		ArrayList1.add("GROUP_VPN");
		ArrayList1.add("PORT_INFO");
		// SENT and RCVD join the list for s, and for lt, which shares this list object, only when
		// setAllIndexing has turned indexAll on.
		if(indexAll)
		{
			ArrayList1.add("SENT");
			ArrayList1.add("RCVD");
		}
        appToColsMap.put("s",ArrayList1);
        
		List ArrayList32=new ArrayList();
		ArrayList32.add("RESOURCE");
		ArrayList32.add("SRCNAME");
		ArrayList32.add("USER");
		ArrayList32.add("LEARNME");
		ArrayList32.add("PROTOCOL");
		ArrayList32.add("DSTNAME");
		ArrayList32.add("TIME");
		ArrayList32.add("REQUEST");
		ArrayList32.add("VPN");
		ArrayList32.add("RULE");
		ArrayList32.add("SENT");
		ArrayList32.add("RCVD");
		ArrayList32.add("DURATION");
		ArrayList32.add("CATEGORY");
        appToColsMap.put("t",ArrayList32);
        // lt gets the very list object of s, so a change to one shows in the other.
        appToColsMap.put("lt",ArrayList1);

    	List ArrayList3=new ArrayList();
    	ArrayList3.add("RESOURCE");
    	ArrayList3.add("SRCNAME");
    	ArrayList3.add("LEARNME");
    	ArrayList3.add("DSTNAME");
    	ArrayList3.add("USER");
    	ArrayList3.add("VPN");
    	ArrayList3.add("SENT");
    	ArrayList3.add("RCVD");
    	ArrayList3.add("TIME");
    	ArrayList3.add("CATEGORY");
    	ArrayList3.add("STATUS");
    	appToColsMap.put("u",ArrayList3);
    	
    	String[] proxy = new String[]{"RESOURCE", "SRC","AUTHUSER","PROTOCOL","DST","TIME","TRAFFIC_CATEGORY","REQUEST","BYTES","DURATION", "CATEGORY","VIRUS","STATUS"};
    	// Arrays.asList gives a fixed-size list, so adding to it later throws; getColumnsList
    	// works on a copy.
    	appToColsMap.put("proxy",Arrays.asList(proxy));
    	
    	// Hands the whole map to the indexing API, replacing the field map it held, and names
    	// LOGTYPE as the field that carries the log type.
    	setAppToColsMap(appToColsMap);
    	setFormatter(new LuceneFormatter());
    	LogIndexingAPI luceneAPI = LogIndexingAPI.getInstance();
    	luceneAPI.setFieldNameMap(appToColsMap);
    	luceneAPI.setLogTypeFieldNames(new String[]{"LOGTYPE"});
	}
	public static void setAllIndexing(boolean val)
	{
		// The rebuild is needed because indexAll is only read while the lists are built; the fresh
		// map drops any entries added through addAppToColsMap.
		indexAll = val;
		initForFWA();
	}
	public static void initForELA()
	{
		// Both this map and the API's field map start empty, so only formats found in the database
		// remain; viewColsMap is not cleared here.
		appToColsMap = new HashMap();
		LogIndexingAPI luceneAPI = LogIndexingAPI.getInstance();
		luceneAPI.setFieldNameMap(new HashMap<String, List<String>>());
	    try
		{
			Table fmtFieldTable = new Table("FormatFields");
			Table fmtTable = new Table("FormatDetails");
			SelectQueryImpl sq = new SelectQueryImpl(fmtFieldTable);
			sq.addSelectColumn(new Column("FormatFields", "*"));
			sq.addSelectColumn(new Column("FormatDetails", "*"));
			// Each FormatFields row is joined to its FormatDetails row on FORMATID, and the rows
			// are then read per table from the one DataObject.
			Join join = new Join(fmtFieldTable, fmtTable, new String[] {"FORMATID"},new String[] {"FORMATID"}, 2);
			sq.addJoin(join);
			DataObject dobj = DataAccess.get(sq);
			Iterator itr = dobj.getRows("FormatDetails");
			while(itr.hasNext())
			{
				Row fmtRow = (Row)itr.next();
				Long fmtId = (Long)fmtRow.get("FORMATID");
				String fmtName = (String)fmtRow.get("FORMATNAME");
				ArrayList fmtList = new ArrayList();
				// Picks from the fetched FormatFields rows only those of the current format, so
				// fmtList holds just that format's field names.
				Criteria c = new Criteria(new Column("FormatFields", "FORMATID"), fmtId, 0);
				Iterator itr1 = dobj.getRows("FormatFields", c);
				while(itr1.hasNext())
				{
					Row fMtFieldrow = (Row)itr1.next();
					fmtList.add((String)fMtFieldrow.get("FIELDNAME"));
				}
				// these formats do not get the common fields
				if(!fmtName.equals("oracleLogs") && !fmtName.equals("PrinterLogs") && !fmtName.equals("mssqlauditLogs") && 
						!fmtName.equals("TerminalLogs") && !fmtName.equals("PMP") && !fmtName.equals("OPM") && !fmtName.equals("ADAP")){
					fmtList.add("COMMON_SEVERITY");
					fmtList.add("MATCHING_REPORTS");
					fmtList.add("RAWLOG");
					fmtList.add("MESSAGE");
					fmtList.add("LOGTYPE");
				}
				// Both registries key the format by its FORMATID as text, so format 5 is stored
				// under "5". The view list is a separate copy with FORMATID added, which keeps the
				// indexed list without it.
				addAppToColsMap(String.valueOf(fmtRow.get("FORMATID")),fmtList);
				List viewFieldList = new ArrayList(fmtList);
				viewFieldList.add("FORMATID");
				addViewColsMap(String.valueOf(fmtRow.get("FORMATID")),viewFieldList);
			}
		}
		catch (DataAccessException e) {
			e.printStackTrace();
		}
		luceneAPI.setLogTypeFieldNames(new String[]{"HOSTTYPE","FORMATID"});
		// Tells the API which field names each of MESSAGE and LOGTYPE stands for.
		HashMap aliasFieldNameMap = new HashMap();
		aliasFieldNameMap.put("MESSAGE",Arrays.asList(new String[]{"MSGFIELD","RAWLOG"}));
		aliasFieldNameMap.put("LOGTYPE",Arrays.asList(new String[]{"HOSTTYPE","FORMATID"}));
		luceneAPI.setAliasFieldNamesMap(aliasFieldNameMap);
		String[] exclFields = new String[]{"HOUR","HOUROFDAY","HOURINMILLIS","APPID","HOSTID","RAWLOG","UUID"};
		// Replaces the exclude set, so fields added by addFieldsToELAExcludeList before this call
		// are lost; that method has to be called afterwards.
		excludeFields = new HashSet<String>(Arrays.asList(exclFields));
	}
	public static void addFieldsToELAExcludeList(List excList)
	{
		// The set is created on first use, so fields can be added even before initForELA has run.
		if(excludeFields == null)
		{
			excludeFields = new HashSet<String>();
		}
		excludeFields.addAll(excList);
	}
	public static HashSet getELAExcludeFields()
	{
		return excludeFields;
	}
	/**
	 * The local map keeps the key as given, while the API gets it in lower case. Once
	 * getAllDefaultTypeVsIndexedColsMap has built its copy, that copy is updated here as well so
	 * it keeps matching.
	 */
	public static void addAppToColsMap(String fmtId , List fieldList) {
		if(appToColsMap == null)
		{
			appToColsMap = new HashMap();
		}
		appToColsMap.put(fmtId,fieldList);
		if(defaultTypeIndexedColsMap != null)
		{
			defaultTypeIndexedColsMap.put(fmtId, fieldList);
		}
		LogIndexingAPI.getInstance().addFieldNameMapValues(fmtId.toLowerCase(),fieldList);
	}

	public static void addViewColsMap(String fmtId , List fieldList) {
		if(viewColsMap  == null)
		{
			viewColsMap = new HashMap();
		}
		// The key is lower-cased in all three places, unlike addAppToColsMap, which keeps the
		// given case in its local map.
		viewColsMap.put(fmtId.toLowerCase(),fieldList);
		if(defaultTypeViewColsMap != null)
		{
			defaultTypeViewColsMap.put(fmtId.toLowerCase(), fieldList);	
		}
		LogIndexingAPI.getInstance().addViewFieldsForType(fmtId.toLowerCase(), fieldList);
	}
	
	public static void setAppToColsMap(HashMap colsMap)
	{
		appToColsMap = colsMap;
	}
    public static List getColumnsList(String con)
    {
		if (appToColsMap.containsKey(con)) 
		{
			List list = (List)appToColsMap.get(con);
			// Because this is an array copy, the renames below change only the returned list and
			// not the registered one. Arrays.asList allows set but not add or remove.
			String[] columnArr = (String[]) list.toArray(new String[list
					.size()]);
			List storedColumns = Arrays.asList(columnArr);
			// A missing Context property counts as fw. For t under it, index 1 SRCNAME becomes SRC
			// and index 5 DSTNAME becomes DST. indexOf gives -1 for an absent name and set then
			// throws, so every non-proxy list read here needs both names.
			if ("fw".equals(System.getProperty("Context", "fw"))) {
				if ("proxy".equals(con)) {
					storedColumns.set(storedColumns.indexOf("BYTES"),
							"TOTALBYTES");
				} else {
					storedColumns.set(storedColumns.indexOf("SRCNAME"), "SRC");
					storedColumns.set(storedColumns.indexOf("DSTNAME"), "DST");
				}
			}
			return storedColumns;
		}
    	// An unknown key falls back to the list under Unix, which is null unless something has
    	// registered that key.
    	return (List)appToColsMap.get("Unix");
    }
    /**
     * The columns always selected for a log type: TIME and its message columns (those of MSG,
     * MESSAGE and RAWLOG in its column list); TIME and MSG for a type without a list.
     */
    public static List getSpecificColumnsList(String con)
    {
    	List columns = (List)appToColsMap.get(con);
    	List specific = new ArrayList();
    	specific.add("TIME");
    	for(String message : new String[]{"MSG", "MESSAGE", "RAWLOG"})
    	{
    		// For s this yields [TIME, MSG]; for u, which lists none of the three, it yields just
    		// [TIME].
    		if(columns == null ? "MSG".equals(message) : columns.contains(message))
    		{
    			specific.add(message);
    		}
    	}
    	return specific;
    }
    public static HashMap getAllColumnMap() {
    	return appToColsMap;
	}
	public static HashMap getViewColsMap() {
		return viewColsMap;
	}

	public static void setFormatter(LuceneFormatter test) {
		format = test;
	}
    
    public static LuceneFormatter getLuceneFormatter() {
		return format;
	}
    public static String getSqlStringFromColumnIndex(String columnIndexes,String logFormat)
    {

    	StringBuffer buff = new StringBuffer();
    	// Indexes refer to positions in the renamed list, and the value equal to its size stands
    	// for STARTTIME. With t in the fw context, "1-5-14" gives "SRC:DST:STARTTIME". A null
    	// argument yields an empty string, while a non-number or an index past the size throws.
    	List storedColumns = getColumnsList(logFormat);
        
        if ( columnIndexes != null)
        {
        	 String[] indexArray = columnIndexes.split("-");
             for(int i =0 ; i < indexArray.length;i++)
             {
                 int index = Integer.parseInt(indexArray[i]);
                 String name = null;
                 if(index == storedColumns.size())
                 {
                     name = "STARTTIME";
                 }
                 else
                 {
                     name = (String)storedColumns.get(index);
                 }
                 
                 buff.append(name);
                 if(i != indexArray.length-1)
                 {
                     buff.append(":");
                 }
             }
        }
       
        return buff.toString();
    }
    
    public static String[] getColArrFromIndex(String columnIndexes,String logFormat)
    {
    	// Uses the same mapping as getSqlStringFromColumnIndex but returns an array, so "6-14" for
    	// t gives [TIME, STARTTIME]; null yields an empty array.
    	List storedColumns = getColumnsList(logFormat);
        if ( columnIndexes != null)
        {
        	 String[] indexArray = columnIndexes.split("-");
        	 String[] colNameArr = new String[indexArray.length];
             for(int i =0 ; i < indexArray.length;i++)
             {
                 int index = Integer.parseInt(indexArray[i]);
                 if(index == storedColumns.size())
                 {
                     colNameArr[i] = "STARTTIME";
                 }
                 else
                 {
                     colNameArr[i] = (String)storedColumns.get(index);
                 }
             }
             return colNameArr;
        }
       
        return new String[]{};
    }
    public static Map getAllDefaultTypeVsViewColsMap()
    {
    	// viewColsMap is copied once, on the first call, and afterwards addViewColsMap writes into
    	// the copy too; neither init method clears it. The returned view blocks changes to the map
    	// but not to the lists inside it.
    	if(defaultTypeViewColsMap == null)
		{
    		HashMap finalMap = new HashMap();
    		finalMap.putAll(viewColsMap);
			defaultTypeViewColsMap = finalMap;
		}
    	return Collections.unmodifiableMap(defaultTypeViewColsMap);
    }
    public static Map getAllDefaultTypeVsIndexedColsMap()
    {
    	// The indexed lists get the same lazy copy, kept current by addAppToColsMap. initForFWA
    	// and setAllIndexing replace appToColsMap without touching this copy.
    	if(defaultTypeIndexedColsMap == null)
		{
    		HashMap finalMap = new HashMap();
    		finalMap.putAll(appToColsMap);
    		defaultTypeIndexedColsMap = finalMap;
		}
    	return Collections.unmodifiableMap(defaultTypeIndexedColsMap);
    }
}
