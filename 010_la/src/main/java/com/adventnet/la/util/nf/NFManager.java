/*
 * Loads notification filter configuration from the database and answers lookups against it. Each
 * query starts at NotificationFilters and joins through Filters2Criteria, LACriteria and
 * LACriteria2Expressions to LAExpression, sorted by EXP_ID ascending. One instance is shared
 * through getInstance(). Its constructor fills the cached nfConfig once, and
 * refreshConfiguration() replaces it. The lookup methods run the same query limited to one filter
 * and return their own DataObject without touching the cache. updateHitsCount() reads the listed
 * filters, adds the supplied counts to HITS and writes all rows back in one update. Database
 * errors are printed and swallowed.
 */
package com.adventnet.la.util.nf;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;

import java.util.Iterator;
import java.util.Map;

public class NFManager {
	
	
	/**
	 * Cached result of loadConfiguration(); it stays null until the first load succeeds, and a
	 * failed reload keeps the previous object.
	 */
	DataObject nfConfig = null;
	public Persistence persistence = null;
	
	/**
	 * Created lazily by getInstance(); the constructor stays public, so direct calls can still
	 * create further instances, each running its own load query.
	 */
	private static NFManager manager = null;
	
	/**
	 * The query runs here, so building the manager touches the database before getInstance()
	 * returns.
	 */
	public NFManager(){
		
		persistence = PersistenceDBUtil.getPersistence();
		loadConfiguration();
	}
	
	/**
	 * Reruns the full query and swaps nfConfig; this method is not synchronized, so a concurrent
	 * getNFConfiguration() may return either the old or the new object.
	 */
	public void refreshConfiguration(){
		loadConfiguration();
	}

	/**
	 * Synchronized so that concurrent first callers create a single instance and run the initial
	 * load only once.
	 */
	public static synchronized NFManager getInstance(){

		if (manager == null)	{
			manager = new NFManager();
		}
		return manager;
	}

	/**
	 * Returns the cached reference itself, so changes a caller makes to it are visible to every
	 * other caller until the next refresh replaces it.
	 */
	public DataObject getNFConfiguration(){
		return nfConfig;
	}

	/**
	 * Builds the unrestricted form of the filter query: every column of the five tables, so each
	 * result row chains a filter to its criteria and their expressions.
	 */
	private void loadConfiguration(){
		
		Table ent = new Table("NotificationFilters");
		SelectQuery selectquery = new SelectQueryImpl( ent );
		
		Column selectAtt = new Column("NotificationFilters","*");
		selectquery.addSelectColumn(selectAtt);
		
		selectAtt = new Column("Filters2Criteria","*");
		selectquery.addSelectColumn(selectAtt);
		
		selectAtt = new Column("LACriteria","*");
		selectquery.addSelectColumn(selectAtt);
		
		selectAtt = new Column("LACriteria2Expressions","*");
		selectquery.addSelectColumn(selectAtt);
		
		selectAtt = new Column("LAExpression","*");
		selectquery.addSelectColumn(selectAtt);
		
		
		// The joins link adjacent tables in chain order: NF_ID from filters to the link table,
		// then CRIT_ID twice, then EXP_ID into the expressions. Each join starts from a table
		// already in the query.
		Join myJoin = new Join( "NotificationFilters","Filters2Criteria",new String[] { "NF_ID" } , new String[] { "NF_ID" },2);
		Join myJoin1 = new Join( "Filters2Criteria","LACriteria",new String[] { "CRIT_ID" } , new String[] { "CRIT_ID" },2);
		Join myJoin2 = new Join( "LACriteria","LACriteria2Expressions",new String[] { "CRIT_ID" } , new String[] { "CRIT_ID" },2);
		Join myJoin3 = new Join( "LACriteria2Expressions","LAExpression",new String[] { "EXP_ID" } , new String[] { "EXP_ID" },2);

		
		selectquery.addJoin( myJoin );
		selectquery.addJoin( myJoin1 );
		selectquery.addJoin( myJoin2 );
		selectquery.addJoin( myJoin3 );
		// Sorting on EXP_ID ascending returns the expressions in id order, whatever order the
		// database would otherwise use.
		SortColumn sc = new SortColumn( "LAExpression" , "EXP_ID" , true );
		selectquery.addSortColumn( sc );
		try {
			
			// The query goes through PersistenceDBUtil.getPersistence() directly rather than the
			// persistence field. On any exception nfConfig keeps its earlier value.
			nfConfig = PersistenceDBUtil.getPersistence().get(selectquery);
		}catch ( Exception exc ){
			exc.printStackTrace();
		}
		
	}
	
	/**
	 * Writes the cached configuration as XML to the location loc through Do2XmlConverter; failures
	 * are only printed.
	 */
	private void dumpConfiguration(String loc){
		
		try {
			Do2XmlConverter.transform(nfConfig, loc);
		}catch( Exception exc){exc.printStackTrace();}
	}

	/**
	 * Passes a null ID, so getFilterByNameOrID() selects by FILTER_NAME.
	 */
	public DataObject getFilterByName( String filter_name ){
		return getFilterByNameOrID(filter_name, null); 
	}
	
	/**
	 * The ID wins whenever it is non-null. For example, ("x", "42") selects by NF_ID 42 and
	 * ignores the name. The ID is parsed with Long.valueOf outside the try block, so a non-numeric
	 * ID throws NumberFormatException to the caller instead of returning null.
	 */
	public DataObject getFilterByNameOrID( String filter_name, String filterID ){
		Table ent = new Table("NotificationFilters");
		SelectQuery selectquery = new SelectQueryImpl( ent );
		
		Column selectAtt = new Column("NotificationFilters","*");
		selectquery.addSelectColumn(selectAtt);
		
		// Filter criteria.
		Column critAtt = null;
		Criteria fCrit = null;
		if(filterID != null){
			critAtt = new Column("NotificationFilters","NF_ID");
			fCrit = new Criteria(critAtt,Long.valueOf(filterID),0);
		}
		else{
			critAtt = new Column("NotificationFilters","FILTER_NAME");
			fCrit = new Criteria(critAtt,filter_name,0);
		}
		
		selectquery.setCriteria(fCrit);

		selectAtt = new Column("Filters2Criteria","*");
		selectquery.addSelectColumn(selectAtt);
		
		selectAtt = new Column("LACriteria","*");
		selectquery.addSelectColumn(selectAtt);
		
		selectAtt = new Column("LACriteria2Expressions","*");
		selectquery.addSelectColumn(selectAtt);
		
		selectAtt = new Column("LAExpression","*");
		selectquery.addSelectColumn(selectAtt);
		
		
		
		Join myJoin = new Join( "NotificationFilters","Filters2Criteria",new String[] { "NF_ID" } , new String[] { "NF_ID" },2);
		Join myJoin1 = new Join( "Filters2Criteria","LACriteria",new String[] { "CRIT_ID" } , new String[] { "CRIT_ID" },2);
		Join myJoin2 = new Join( "LACriteria","LACriteria2Expressions",new String[] { "CRIT_ID" } , new String[] { "CRIT_ID" },2);
		Join myJoin3 = new Join( "LACriteria2Expressions","LAExpression",new String[] { "EXP_ID" } , new String[] { "EXP_ID" },2);

		
		selectquery.addJoin( myJoin );
		selectquery.addJoin( myJoin1 );
		selectquery.addJoin( myJoin2 );
		selectquery.addJoin( myJoin3 );
		SortColumn sc = new SortColumn( "LAExpression" , "EXP_ID" , true );
		selectquery.addSortColumn( sc );
		
		// This local shadows the field, so a lookup never replaces the cached configuration; it
		// returns null when the query throws.
		DataObject nfConfig = null;
		
		try {
			
			nfConfig = PersistenceDBUtil.getPersistence().get(selectquery);
		}catch ( Exception exc ){
			exc.printStackTrace();
		}
		return nfConfig;
	}
	
	/**
	 * Same query as getFilterByNameOrID() with an ID, but filter_id goes into the criterion
	 * unparsed, so its type must match what the NF_ID column compares against.
	 */
	public DataObject getFilter( Object filter_id ){
		Table ent = new Table("NotificationFilters");
		SelectQuery selectquery = new SelectQueryImpl( ent );
		
		Column selectAtt = new Column("NotificationFilters","*");
		selectquery.addSelectColumn(selectAtt);
		
		// Filter criteria.
		Column critAtt = new Column("NotificationFilters","NF_ID");
		Criteria fCrit = new Criteria(critAtt,filter_id,0);
		selectquery.setCriteria( fCrit );
		selectAtt = new Column("Filters2Criteria","*");
		selectquery.addSelectColumn(selectAtt);
		
		selectAtt = new Column("LACriteria","*");
		selectquery.addSelectColumn(selectAtt);
		
		selectAtt = new Column("LACriteria2Expressions","*");
		selectquery.addSelectColumn(selectAtt);
		
		selectAtt = new Column("LAExpression","*");
		selectquery.addSelectColumn(selectAtt);
		
		
		
		Join myJoin = new Join( "NotificationFilters","Filters2Criteria",new String[] { "NF_ID" } , new String[] { "NF_ID" },2);
		Join myJoin1 = new Join( "Filters2Criteria","LACriteria",new String[] { "CRIT_ID" } , new String[] { "CRIT_ID" },2);
		Join myJoin2 = new Join( "LACriteria","LACriteria2Expressions",new String[] { "CRIT_ID" } , new String[] { "CRIT_ID" },2);
		Join myJoin3 = new Join( "LACriteria2Expressions","LAExpression",new String[] { "EXP_ID" } , new String[] { "EXP_ID" },2);

		
		selectquery.addJoin( myJoin );
		selectquery.addJoin( myJoin1 );
		selectquery.addJoin( myJoin2 );
		selectquery.addJoin( myJoin3 );
		
		SortColumn sc = new SortColumn( "LAExpression" , "EXP_ID" , true );
		selectquery.addSortColumn( sc );
		
		
		DataObject nfConfig = null;
		
		try {
			
			nfConfig = PersistenceDBUtil.getPersistence().get(selectquery);
		}catch ( Exception exc ){
			exc.printStackTrace();
		}
		return nfConfig;
	}
	
	/**
	 * Update the hits count in DB.
	 */
	public void updateHitsCount( Map hitsMap ){
		
		try {
			Criteria crit = null;
			Iterator iter = hitsMap.entrySet().iterator();
			while(iter.hasNext()){
				Map.Entry entry = (Map.Entry)iter.next();
				Long filterId = (Long)entry.getKey();
				
				// The first key starts the criterion and each later key is OR-ed on, so keys 3 and
				// 7 give one criterion covering NF_ID 3 or NF_ID 7.
				if(crit == null)
					crit = new Criteria(new Column("NotificationFilters", "NF_ID"), filterId, 0);
				else
					crit = crit.or(new Criteria(new Column("NotificationFilters", "NF_ID"), filterId, 0));
			}
			
			SelectQuery query = new SelectQueryImpl(new Table("NotificationFilters"));
			query.addSelectColumn(new Column("NotificationFilters","*"));
			query.setCriteria(crit);
			// Rows are read through DataAccess but written back through PersistenceDBUtil's
			// persistence in the last step.
			DataObject dobj = DataAccess.get(query);
			
			iter = dobj.getRows("NotificationFilters");
			while(iter.hasNext()){
				Row filter = (Row)iter.next();
				Long filterId = (Long)filter.get("NF_ID");
				Long addCount = (Long)hitsMap.get(filterId);
				Long existingCount = (Long)filter.get("HITS");
				// For example, a stored HITS of 10 and a map value of 5 give 15. A null HITS or a
				// null map value throws here, and the catch below then skips the final update for
				// every filter.
				existingCount = new Long(addCount.longValue() + existingCount.longValue());
				filter.set("HITS", existingCount);
				dobj.updateRow(filter);
			}
			
			// The single update runs only after every row has been changed, so any exception in
			// the loop leaves all counts unchanged in the database.
			dobj = PersistenceDBUtil.getPersistence().update(dobj);
		}
		catch(Exception ee){
			 ee.printStackTrace();
		}
		
	}

}
