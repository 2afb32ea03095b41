/*
 * Builds the stored SQL for one report config. It loads the report's filters, block groups,
 * blocks, block parameters and graph options, then follows graph-option drill links to gather
 * further blocks and groups. createGenSQL picks which blocks get a ReportConfigToRBBMapping row,
 * and addMappingRow rewrites each block's SQLSTRING and PARAMSQL values through a QueryHandler
 * named by the block's HANDLER column. All new rows collect in one DataObject, and only after both
 * passes finish are the report's old rows in both tables deleted and the new ones written. The
 * sqlCtxt map is shared with every handler call and carries the current block name under
 * "regenerateRBBNAME".
 */
package com.adventnet.la;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generates the SQL of the report building blocks of a report config and
 * stores it in the ReportConfigToRBBMapping and ReportConfigToRBBPMapping tables.
 */
public class SQLGenerator{

    private static final Logger LOGGER = Logger.getLogger(SQLGenerator.class.getName());
    private Long reportId = null;
    /**
     * Context map passed to every QueryHandler.handleSQL call; addMappingRow also puts and removes
     * the "regenerateRBBNAME" key in it, so the caller's own map is changed while generate runs.
     */
    private Map sqlCtxt = null;
    /**
     * Handler class used when a block's HANDLER column is null; handleSQL loads it by reflection,
     * so it must implement QueryHandler and have an accessible no-argument constructor.
     */
    private static String default_handler = "com.adventnet.la.QueryHandlerImpl";
    public SQLGenerator(int reportId, Map sqlCtxt){
        // Boxes the int id so both constructors store the same Long reportId, which every query
        // criteria and mapping row uses.
        this(new Long(reportId),sqlCtxt);
    }
    
    public SQLGenerator(Long reportId, Map sqlCtxt){
        super();
        this.sqlCtxt = sqlCtxt;
        this.reportId = reportId;
    }
    
    /**
     * Returns the DataObject of mapping rows that was written, or null when any step throws; an
     * exception raised before the delete calls leaves the report's previously stored rows
     * untouched.
     */
    public DataObject generate(){
    
        DataObject dobj = null;
        DataObject generateObj = null;
        DataObject totalObj = null;
        try
        {
            Persistence persistence = PersistenceDBUtil.getPersistence();

            //add the query fragment
            Row row = new Row("ReportConfig");
            row.set("REPORTID",reportId);
            
            List tableNames = new ArrayList();
            tableNames.add("Filters");
            tableNames.add("FilterToLAExpression");
            tableNames.add("LAExpression");

            tableNames.add("ReportConfigToFilters");
            tableNames.add("ReportConfig");
            tableNames.add("ReportConfigToRBBGMapping");
            tableNames.add("ReportBuildingBlockGroup");
            tableNames.add("ReportBuildingBlock");
            tableNames.add("ReportBuildingBlockParams");
            tableNames.add("RBBGraphOptions");

                

            // Each flag pairs with the table at the same index in tableNames; only the last two,
            // ReportBuildingBlockParams and RBBGraphOptions, are true, so keep both lists in step
            // when editing either.
            boolean[] boolArray = new boolean[]{false,false,false,false,false,false,false,false,true,true};

            // Restricts the listed tables by the ReportConfig row's REPORTID, so dobj holds this
            // report's filter expressions and its block groups, blocks, params and graph options.
            SelectQuery sq = QueryConstructor.get(tableNames,boolArray,QueryConstructor.formCriteria(row));
            RelationalAPI.getInstance();

            dobj = persistence.get(sq);


            generateObj = persistence.constructDataObject();

            // First pass over the report's own blocks, with dobj also serving as the source of
            // filter expressions.
            createGenSQL(dobj,dobj,generateObj);

            //add the drill-down SQLs
            DataObject result = persistence.constructDataObject();

            Set rbbSet = new HashSet();
            Set rbbgSet = new HashSet();
            // Seeding the set with the groups already loaded keeps getDrillObject from fetching
            // those groups again when a drill link points back to one of them.
            fillRbbgSet(dobj,rbbgSet);

            // rbbSet starts empty, so each linked block name is fetched once, even one already in
            // dobj; result ends up holding every linked block with its params and graph options.
            DataObject drillObj = getDrillObject(dobj,result,rbbgSet,rbbSet);

            // Second pass over the drilled blocks; filter expressions still come from dobj because
            // drill fetches load no LAExpression rows, and generateObj gains rows beside those
            // from the first pass.
            createGenSQL(drillObj,dobj,generateObj);
            Column col = new Column("ReportConfigToRBBMapping","REPORTID");
            Criteria criteria = new Criteria(col,reportId,0);
            // Old rows are removed only after all new rows are built, so a failure while building
            // leaves the stored SQL as it was.
            persistence.delete(criteria);

            col = new Column("ReportConfigToRBBPMapping","REPORTID");
            criteria = new Criteria(col,reportId,0);
            persistence.delete(criteria);

            persistence.update(generateObj);
            return generateObj;
        }
        catch(Exception excep)
        {
            // Any failure in generate, not only getting the persistence handle, ends here and
            // makes generate return null.
            LOGGER.log(Level.FINER, " Exception while getting handle for PersistenceService {0}", excep);
            excep.printStackTrace();
            return null;
        }
    }

    /**
     * Adds the RBBGNAME of each loaded group row; repeated names collapse in the set.
     */
    private void fillRbbgSet(DataObject dobj, Set rbbgSet) throws Exception{
        Iterator iter = dobj.getRows("ReportBuildingBlockGroup");
        while(iter.hasNext()){

            Row row = (Row) iter.next();
            String name = (String) row.get("RBBGNAME");
            rbbgSet.add(name);
        }
    }

    /**
     * Adds mapping rows for the blocks in dobj, narrowed by ACTION expressions in filterObject.
     * Example: an ACTION expression on FormatToOrclActionMapping with VALUE "20" allows only
     * OracleImpReport20, SQLImpReport20 and PrintJob20; with VALUE "12", which is in
     * escapePrinter_List, PrintJob12 is left out. With no such expression every block is mapped.
     */
    private void createGenSQL(DataObject dobj,DataObject filterObject, DataObject generateObj)
            throws Exception{

        ArrayList selOrclRbbs = new ArrayList();

        // Action values for which no PrintJob block name is added.
        List<String> escapePrinter_List = Arrays.asList(new String[]{"10","11","12","13","14","18","54","56","57"});

        // The criteria already limits rows to COLUMN_NAME "ACTION", so the test below effectively
        // adds only the TABLE_NAME check.
        Iterator iterator = filterObject.getRows("LAExpression",new Criteria(new Column("LAExpression","COLUMN_NAME"),"ACTION",0));
        while(iterator.hasNext()){

            Row row = (Row) iterator.next();
            String tableName = (String) row.get("TABLE_NAME");
            String key = (String) row.get("COLUMN_NAME");
            String value = (String) row.get("VALUE");
            if("ACTION".equals(key) && "FormatToOrclActionMapping".equals(tableName)){
                selOrclRbbs.add("OracleImpReport"+value);
                selOrclRbbs.add("SQLImpReport"+value);
                if(escapePrinter_List.contains(value) != true){
                    selOrclRbbs.add("PrintJob"+value);
                }
            }
        }

        Iterator it = dobj.getRows("ReportBuildingBlock");
        while(it.hasNext()){

                Row row = (Row) it.next();
                String rbbname = (String) row.get("RBBNAME");
                // An empty list means no format filter applies; a non-empty list maps only blocks
                // whose name is in it, in both the report pass and the drill pass.
                if(selOrclRbbs.size() > 0){

                    if(selOrclRbbs.contains(rbbname)){
                        addMappingRow(row,generateObj,dobj,filterObject);
                    }
                }
                else{

                    addMappingRow(row,generateObj,dobj,filterObject);
                }
        }
    }

    //recursively get drill data object till there is none
    private DataObject getDrillObject(DataObject dobj, DataObject result,Set rbbgSet, Set rbbSet)
                                                                            throws Exception{
        // Walks each RBBGraphOptions row of dobj, fetching the block named in LINKINGRBBNAME and
        // the group named in LINKINGRBBGNAME, merging each non-empty fetch into the shared result
        // and recursing on that fetch, so links are followed depth first; the same result object
        // passed in is returned.
        Persistence persistence = PersistenceDBUtil.getPersistence();
        Iterator iter = dobj.getRows("RBBGraphOptions");
        while(iter.hasNext()){

            Row row = (Row) iter.next();
            String rbb = (String) row.get("LINKINGRBBNAME");
            String rbbName = (String) row.get("RBBNAME");
            // Set.add returns false for a block already seen, so a block is fetched at most once
            // per generate call.
            if(rbb != null && rbbSet.add(rbb)){

                // The link sets stop the recursion from revisiting a block or group, so cyclic
                // drill links end. Hitting an already seen block skips only that block's fetch.
                ArrayList tableNames = new ArrayList();

                tableNames.add("ReportBuildingBlock");
                tableNames.add("ReportBuildingBlockParams");
                tableNames.add("RBBGraphOptions");
                
               Criteria crit = new Criteria(
                    new Column("ReportBuildingBlock","RBBNAME"), rbb,
                                            0);
                                            
                // One flag per table in tableNames, in the same order, as in generate's query.
                boolean[] boolArray = new boolean[]{false,true,true};
                
            
            SelectQuery sel = QueryConstructor.get(tableNames,boolArray,crit);
            
            DataObject temp = persistence.get(sel);
            // A fetch with no tables means the linked name matched nothing; it is neither merged
            // nor recursed on.
            if(temp.getTableNames().size() > 0){
                    result.merge(temp);
                    getDrillObject(temp,result,rbbgSet,rbbSet);
            }
            
            }
           
            String rbbg = (String) row.get("LINKINGRBBGNAME");
            rbbName = (String) row.get("RBBNAME");
            if(rbbg != null){

                // A group already in rbbgSet, including any group of the report itself, is
                // skipped; nothing follows this check in the loop body, so no other work for the
                // row is lost.
                if(rbbgSet.add(rbbg) == false){
                    continue;
                }
               ArrayList tableNames = new ArrayList();
               tableNames.add("ReportBuildingBlockGroup");
               tableNames.add("ReportBuildingBlock");
                tableNames.add("ReportBuildingBlockParams");
                tableNames.add("RBBGraphOptions");
               Criteria crit = new Criteria(
                    new Column("ReportBuildingBlockGroup","RBBGNAME"), rbbg,
                                            0);
                                            
                boolean[] boolArray = new boolean[]{false,false,true,true};
                
            
                SelectQuery sel = QueryConstructor.get(tableNames,boolArray,crit);
            
                DataObject temp = persistence.get(sel);
                if(temp.getTableNames().size() > 0){

                    result.merge(temp);
                    // Recursing on the fetched group follows links from its own blocks' graph
                    // options too.
                    getDrillObject(temp,result,rbbgSet,rbbSet);
                }
            
            }

            
        }
        return result;
    }

    /**
     * Builds one ReportConfigToRBBMapping row for a block plus its ReportConfigToRBBPMapping rows;
     * dobj supplies the block's params and filterObj the filter expressions the handler reads.
     */
    private void addMappingRow(Row row, DataObject generateObj, DataObject dobj, DataObject filterObj) throws Exception{
	
	try {
	    String rbbname = (String) row.get("RBBNAME");
        // A null SQLSTRING throws here. The catch below passes it on, so generate stores nothing.
        StringBuffer sql = new StringBuffer((String) row.get("SQLSTRING"));
        String handlerClass = (String) row.get("HANDLER");
        // Lets the handler see which block it is rewriting; the key is removed at the end of the
        // try block.
        sqlCtxt.put("regenerateRBBNAME", rbbname);

        if(handlerClass == null){
            handlerClass = default_handler;
        }
        //handle special tags
        sql = handleSQL(sql,filterObj,sqlCtxt,handlerClass);

        //set sql to generated Sql column
        Row modRBBRow = new Row("ReportConfigToRBBMapping");
        modRBBRow.set("REPORTID",reportId);
        modRBBRow.set("RBBNAME",rbbname);
        modRBBRow.set("GENSQL",sql.toString());
        // The block row is added before its parameters.
        generateObj.addRow(modRBBRow);


            Iterator itr = null;
        // Exact name match, spelling included; in this branch only parameter SQL shaped like "...
        // from (select ...) as alias" gets a mapping row.
        if (rbbname.equals("Overrall Rules Report")) {
	        //separate the static portion of the parameter sql and handle only the inner select of each param sql
	        boolean isPseudoTableNameQuery = false;
	        String[] staticQueryPortion = null;
	        itr =  dobj.getRows("ReportBuildingBlockParams",row);
	        while(itr.hasNext()){
		        Row paramRow = (Row) itr.next();
		        String tempSQL = (String) paramRow.get("PARAMSQL");
		        // Needs lowercase "from", at most one whitespace character, then "(": "from (" and
		        // "from(" pass, "FROM (" and "from  (" do not.
		        Matcher isPseudoQuery = pseudoQueryCheck.matcher(tempSQL);
		        if(isPseudoQuery.find()){
			        Matcher m = pseudoTableName.matcher(tempSQL);
			        // matches requires the whole string to fit and "." skips line breaks, so
			        // multi-line PARAMSQL falls through. Example: "select * from (select a from t)
			        // as x" splits into "select * from (", "select a from t" and ") as x", and
			        // only the middle part goes through the handler. A parameter failing either
			        // check gets no mapping row.
			        if(m.matches()){
				        isPseudoTableNameQuery = true;
				        staticQueryPortion = new String[3];
				        staticQueryPortion[0] = m.group(1);
				        staticQueryPortion[1] = m.group(3);
				        staticQueryPortion[2] = m.group(2);
				        // Index 2 holds the inner select, index 0 the prefix and index 1 the
				        // closing alias part, so prefix plus rewritten inner plus suffix rebuilds
				        // the query below.
				        tempSQL = staticQueryPortion[2];
				        LOGGER.log(Level.FINER,"SQLGenerator.addMappingRow:::::::Pseudo Matching:::::tempSQL:::"+tempSQL);
				        LOGGER.log(Level.FINER,"SQLGenerator.addMappingRow:::::::Pseudo Matching:::::startQuery:::"+staticQueryPortion[0]);
				        LOGGER.log(Level.FINER,"SQLGenerator.addMappingRow:::::::Pseudo Matching:::::endQuery:::"+staticQueryPortion[1]);
				        StringBuffer paramSQL = new StringBuffer(tempSQL);
				        paramSQL = handleSQL(paramSQL, filterObj, sqlCtxt, handlerClass);
				        LOGGER.log(Level.FINER,"SQLGenerator.addMappingRow:::::::Pseudo Query after appending Resource Criteria:::"+paramSQL.toString());
				        StringBuffer sb = new StringBuffer();
				        sb.append(staticQueryPortion[0]);
				        sb.append(paramSQL);
				        sb.append(staticQueryPortion[1]);
				        LOGGER.log(Level.FINER,"SQLGenerator.addMappingRow:::::::Final Param Query is:::"+sb.toString());
				        Row modParamRow = new Row("ReportConfigToRBBPMapping");
				        modParamRow.set("REPORTID",reportId);
				        modParamRow.set("RBBNAME",(String)paramRow.get("RBBNAME"));
			            modParamRow.set("PARAMSQL",sb.toString());
			            generateObj.addRow(modParamRow);
		        }
	        }
	        }
        } else if (rbbname.startsWith("OracleImpReport") || rbbname.startsWith("PrintJob") || rbbname.startsWith("SQLImpReport")) {
	        // do nothing.
        } else {
	        // Becomes true only for compliance summary blocks of a report whose CompType resolves
	        // to GDPR; their parameter rows are then stored with empty SQL.
	        boolean doNotAddParamSQL = false;
	        // Example: "ComplianceOverview_Report" and "Compliance_Summary" qualify,
	        // "Compliance_Summary_Details_Host" does not; checks against the two full-name
	        // constants ignore case, the prefix and "_Details_" checks do not.
	        if(COMPLIANCE_LEGEND_DETAILS_PREFIX.equalsIgnoreCase(rbbname) || COMPLIANCE_OVERVIEW_REPORT_PREFIX.equalsIgnoreCase(rbbname) || (rbbname.startsWith(SQLGenerator.COMPLIANCE_RBBNAME_PREFIX) && !rbbname.contains("_Details_") ))
	        {
	        	SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("ReportConfig"));
	        	sql1.addSelectColumn(Column.getColumn("ReportConfig", "*"));
	        	sql1.addSelectColumn(Column.getColumn("ReportConfigToFilters", "*"));
	        	sql1.addSelectColumn(Column.getColumn("Filters", "*"));
	        	sql1.addSelectColumn(Column.getColumn("FilterToLAExpression", "*"));
	        	sql1.addSelectColumn(Column.getColumn("LAExpression", "*"));
	        	sql1.addJoin(new Join("ReportConfig", "ReportConfigToFilters", new String[] { "REPORTID" }, new String[] { "REPORTID" }, 1));
	            sql1.addJoin(new Join("ReportConfigToFilters", "Filters", new String[] { "FILTERNAME" }, new String[] { "FILTERNAME" }, 1));
	            sql1.addJoin(new Join("Filters", "FilterToLAExpression", new String[] { "FILTERNAME" }, new String[] { "FILTERNAME" }, 1));
	            sql1.addJoin(new Join("FilterToLAExpression", "LAExpression", new String[] { "EXP_ID" }, new String[] { "EXP_ID" }, 1));
	            // Reads the report's filter chain again, keeping only LAExpression rows whose
	            // COLUMN_NAME is "CompType".
	            final Criteria reportCriteria = new Criteria(Column.getColumn("ReportConfig", "REPORTID"), reportId, 0);
	            Criteria columnCriteria = new Criteria(Column.getColumn("LAExpression", "COLUMN_NAME"), "CompType", 0);
	            sql1.setCriteria(reportCriteria.and(columnCriteria));
	            final DataObject dataObject = DataAccess.get(sql1);
	            itr = dataObject.getRows("LAExpression");
	            // Only the first matching row counts; String.valueOf turns a null VALUE into
	            // "null" before the compliance name lookup.
	            if (itr.hasNext()) {
	                final Row row1 = (Row) itr.next();
	                final String columnValue = String.valueOf(row1.get("VALUE"));
	                if("GDPR".equalsIgnoreCase(PreReportModel.getComplianceName(columnValue))) {
	                	doNotAddParamSQL = true;
	                }
	            }
	        }

	        //modify paramSQL
	        //handle special tags
	        itr =  dobj.getRows("ReportBuildingBlockParams",row);
	        while(itr.hasNext()){

	            Row paramRow = (Row) itr.next();
	            StringBuffer paramSQL = new StringBuffer((String) paramRow.get("PARAMSQL"));
	            // The handler still runs when doNotAddParamSQL is true, so an exception it throws
	            // aborts the block either way; only the stored text is replaced.
	            paramSQL = handleSQL(paramSQL,filterObj,sqlCtxt,handlerClass);

	        //setting the param sql in temp table
	        Row modParamRow = new Row("ReportConfigToRBBPMapping");
	        modParamRow.set("REPORTID",reportId);
	        modParamRow.set("RBBNAME",(String)paramRow.get("RBBNAME"));
            if(!doNotAddParamSQL) {
                modParamRow.set("PARAMSQL",paramSQL.toString());
            } else {//if this is a compliance SRBB and a GDPR compliance report then set EMPTY sql for param sql.
                modParamRow.set("PARAMSQL", "");
            }
	          generateObj.addRow(modParamRow);
	       }
        }
	      // On an exception this line is skipped and the key stays in sqlCtxt; the catch prints
	      // and rethrows, so generate returns null.
	      sqlCtxt.remove("regenerateRBBNAME");  
	} catch(Exception ee){ee.printStackTrace(); throw ee;}
	 
	    
    }

    private StringBuffer handleSQL(StringBuffer sql, DataObject obj,Map sqlCtxt,String handlerClass)
            throws Exception{

        // A fresh handler instance is created on every call, for the block SQL and for each
        // parameter SQL.
        QueryHandler handler = (QueryHandler)  Class.forName(handlerClass).newInstance();
        String unionString = LaUtil.containsUnion(sql.toString());


        // When LaUtil.containsUnion finds a union keyword, the SQL is split on it, each part goes
        // through the handler alone and the parts are rejoined with the keyword padded by single
        // spaces; parts P1 and P2 come back as h(P1) + " " + keyword + " " + h(P2). Otherwise the
        // whole text is handled once.
        if(unionString == null){
                return handler.handleSQL(sql,obj,sqlCtxt);
        }
        else {

            Vector sqls = LaUtil.getInstance().tokenize(sql.toString(),unionString,false);
            StringBuffer result = new StringBuffer();
            for(int i=0;i<sqls.size();i++){
                if(i>0){
                    result.append(" ");
                    result.append(unionString);
                    result.append(" ");
                }
                StringBuffer tempBuffer = new StringBuffer(sqls.get(i).toString());
                tempBuffer = handler.handleSQL(tempBuffer,obj,sqlCtxt);

                result.append(tempBuffer);
            }
            return result;
        }
    }

    /**
     * For each block in obj, looks up a block whose name has "_Total" appended, so "Top Hosts"
     * gives "Top Hosts_Total", and merges each lookup into totalObj; an exception stops the loop
     * but still returns what was merged so far.
     */
    private DataObject getTotalDataObject(DataObject obj)
                throws Exception{

        Persistence persistence = PersistenceDBUtil.getPersistence();
        DataObject totalObj = persistence.constructDataObject();
        try{
            Iterator rbbgIter = obj.getRows("ReportBuildingBlock");
            while(rbbgIter.hasNext()){

                Row row = (Row) rbbgIter.next();
                String rbbName = (String) row.get("RBBNAME");

                ArrayList tableNames = new ArrayList();

                tableNames.add("ReportBuildingBlock");
                Criteria crit = new Criteria(
                    new Column("ReportBuildingBlock","RBBNAME"), rbbName+"_Total",
                                                        0);

                boolean[] boolArray = new boolean[]{false};


                SelectQuery sel = QueryConstructor.get(tableNames,boolArray,crit);
                DataObject result = persistence.get(sel);
                if(totalObj == null){
                    totalObj = result;
                }
                else {
                        totalObj.merge(result);
                }
            }
        }
        catch(Exception ee) {ee.printStackTrace();}
        return totalObj;
    }
	    /**
	     * Splits a query with a derived table into the part before the inner select,
	     * the inner select and the closing part with the alias.
	     */
    private static Pattern pseudoTableName = Pattern.compile("(.*?from\\s*\\()(?i)(select.*)(\\)\\s*as\\s*([^\\n]*))");	
	    /**
	     * Checks whether the query string includes the "from" keyword with a parenthesis after it.
	     */
    private static Pattern pseudoQueryCheck = Pattern.compile("(from\\s?\\()");

    /**
     * Name prefix marking compliance blocks in addMappingRow; package-visible, unlike the two
     * full-name constants below.
     */
    static final String COMPLIANCE_RBBNAME_PREFIX = "Compliance_";

    private static final String COMPLIANCE_OVERVIEW_REPORT_PREFIX = "ComplianceOverview_Report";

    private static final String COMPLIANCE_LEGEND_DETAILS_PREFIX = "ComplianceLegendDetails";

    /**
     * Same text as the COLUMN_NAME value matched in addMappingRow's CompType criteria.
     */
    public static final String COMP_TYPE_LABEL = "CompType";
}
