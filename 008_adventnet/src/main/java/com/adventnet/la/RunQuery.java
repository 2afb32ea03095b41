/*
 * Runs read-only SQL text against a RelationalAPI connection and returns the result as a Hashtable
 * of vectors for display. getInstance builds one shared instance and fills a static set of
 * base-table names. queryDB later rejects any result column whose source table is outside that
 * set, but only while the set is non-empty. Before executing, queryDB screens the query text by
 * its leading keyword and then against a word list of fixed entries plus lines from a conf file,
 * and it masks selected columns in the rows it returns. executeUpdate runs a statement directly
 * and returns the affected-row count.
 */
package com.adventnet.la;

import com.adventnet.db.api.RelationalAPI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

public class RunQuery {
    private static final Logger LOGGER = Logger.getLogger(RunQuery.class.getName());
	/**
	 * Threshold for the running row count: once rowsReturned exceeds it (from the 502nd row with
	 * 500), each further row logs a FINER message and is still added to the result.
	 */
	private int rowCount=500;
	private static RunQuery runQuery = null;
	/**
	 * queryDB reads this file on every call; its location comes from the server.home system
	 * property, and if the file cannot be read only the built-in entries apply.
	 */
	private final String locToSearch = System.getProperty("server.home") +File.separator + "conf" +File.separator + "runQueryFilter.conf";
	/**
	 * Static, so it is shared by all instances; populateTables leaves it unchanged while it holds
	 * any entry.
	 */
	private static HashSet<String> allowedTables = new HashSet<String>();
	
	/**
	 * Lazily creates the shared instance and fills the table set; synchronized so two first
	 * callers cannot both build it.
	 */
	public static synchronized RunQuery getInstance() {
		if(runQuery == null) {
			runQuery=new RunQuery();
			runQuery.populateTables();
		}
		return runQuery;
	}
	
	/**
	 * Wraps any RelationalAPI failure in an IllegalStateException, so callers get a connection or
	 * an exception; the caller must close the connection.
	 */
	private Connection getConnection(){
		Connection conn=null;
		try{
			RelationalAPI rapi = RelationalAPI.getInstance();
			conn = rapi.getConnection();	
		}catch(Exception e){
			e.printStackTrace();
			throw new IllegalStateException("Cannot obtain database connection", e);
		}
		return conn;
	}

	public void populateTables(){
		// Any DBType other than mysql or mssql, including an unset property, uses the PostgreSQL
		// catalog query.
		String DBType = System.getProperty("DBType", "postgres");
		String query =  null;
		switch (DBType) {
			case "mysql":
				query="show full tables where table_type = 'BASE TABLE'";
				break;
			case "mssql": 
				query = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE'";
				break;
			default:
				query="select tablename from pg_tables where schemaname='public' order by tablename";
				break;
		}

		try{
			if(allowedTables.isEmpty()){
				// Column one holds the table name for each catalog query; names are lowercased to
				// match the lowercased lookup in queryDB. A null result from queryDB throws here
				// and is caught below, leaving the set empty.
				Vector<Vector<String>> vectors=(Vector)queryDB(query).get("tabular");
				for (Vector<String> vector : vectors) {
					allowedTables.add(vector.get(0).toLowerCase());
				}
				// Added after the catalog rows so that the PostgreSQL catalog view passes the
				// per-column table check.
				allowedTables.add("pg_tables");
				allowedTables.add(""); // columns without a source table
			}
		}catch(Exception e){
			// Only a fixed message is logged; the exception detail is dropped.
			LOGGER.log(Level.SEVERE, "Exception while populating Tables");
		}
	}
	
	/**
	 * Rejects queries containing ';' and runs the rest through queryDB(String).
	 * 
	 * @param  qryStr String representing the SQL Query
	 * @return Hashtable containing header and data of the result set of the Query.
	 * @throws Exception Database Exception can occur.
	 */
	public Hashtable queryDB(String qryStr, HttpServletRequest request) throws Exception {
		// Any semicolon, even one inside a string literal, makes this overload return null rather
		// than an error hashtable; the request argument is not read.
		if(qryStr.contains(";")) {
			LOGGER.log(Level.INFO, "[queryDB] Restricted Characters used in DBQuery : "+qryStr);
			return null;
		}
		return queryDB(qryStr);
	}
    
	public Hashtable queryDB(String qryStr) throws Exception {
		if(qryStr==null){
	    return null;
	}
	String DBType = System.getProperty("DBType", "postgres");
        // Every text check uses this lowercased, trimmed copy, while the original qryStr is what
        // gets executed.
        String lowerQuery = qryStr.toLowerCase().trim();
	if (!isAllowedStatement(lowerQuery, DBType)) {
		return null;
	}
	
	// Each entry is used as a regex between word boundaries, so 'as' blocks any query with an AS
	// alias, and '.*agg(.*)' acts as a pattern rather than a literal word; the same list later
	// marks columns for masking.
	List<String> values = new ArrayList<>();
	values.add("password");
	values.add("passwd");
	values.add("enablepassword");
	values.add("snmp_read");
	values.add("as");
	values.add("concat");
	values.add(".*agg(.*)");
	values.add("pg_stat_activity");
	values.add("aaaacchttpsession");
	
	// Lines are lowercased and trimmed, and blank lines are skipped; a missing or unreadable file
	// is ignored silently.
	FileReader in = null;
    String inp = "";
    try {
    	in = new FileReader(locToSearch);
    	BufferedReader bf = new BufferedReader(in);
    	while ((inp = bf.readLine()) != null) {
    		inp = inp.toLowerCase().trim();
    		if (!inp.isEmpty()) values.add(inp);
    	}
	} catch (Exception e) { }
	finally {
		try { if(in != null) in.close(); } catch (Exception e) { }
	}
	
	Connection conn = null;
        ResultSet rs = null;
	Statement stmt = null;

	// The vectors are stored before they are filled, so an early error return still carries any
	// headers added up to that point.
	Hashtable returnHash = new Hashtable();
	Vector dataVector = new Vector();
	Vector headerVector = new Vector();
	Vector headerTableNameVector = new Vector();
        returnHash.put("header", headerVector);
	returnHash.put("headerTableName", headerTableNameVector);
	returnHash.put("tabular", dataVector);
		
	Pattern pattern = null;
	Matcher matcher = null;
	
		for (int i = 0; i < values.size(); i++) {
			try {
				pattern = Pattern.compile("\\b"+values.get(i)+"\\b");
			} catch (PatternSyntaxException pe) {
				// not a valid pattern: match the word as plain text
				pattern = Pattern.compile("\\b"+Pattern.quote(values.get(i))+"\\b");
			}
			matcher = pattern.matcher(lowerQuery);
			// The first entry found anywhere in the query ends the method with an error hashtable
			// before any connection is opened.
			if(matcher.find()) {
				returnHash.put("errormessage", "Cannot execute this query");
				return returnHash;
			}
		}
	
	try{
            conn = getConnection();
            stmt   = conn.createStatement();
						
            // executeQuery is used, so a statement that yields no result set fails here and comes
            // back as an errormessage.
            rs      = stmt.executeQuery(qryStr);
            ResultSetMetaData rsMetaData = rs.getMetaData();	
            int count = rsMetaData.getColumnCount();
                
	    boolean[] isPasswordField = new boolean[count];
	    for(int i=1;i<=count;i++){
		String header = rsMetaData.getColumnLabel(i); 
		String colType = rsMetaData.getColumnTypeName(i);
		header = header.trim();
                headerVector.addElement(header);
		// A label equal to any list entry, ignoring case, is masked; for example, a column
		// labelled SNMP_READ matches snmp_read.
		for (int j = 0; j < values.size(); j++) {
		    if(header.equalsIgnoreCase(values.get(j))) {
		    	isPasswordField[i-1] = true;
			}
		}
		// Any label containing lowercase 'password', and any bytea, varbinary or blob column, is
		// masked regardless of its name.
		if(header.contains("password") || colType.equalsIgnoreCase("bytea") || colType.equalsIgnoreCase("varbinary") || colType.equalsIgnoreCase("blob") ){
		    isPasswordField[i-1] = true;
		}
		
		if(header.isEmpty()) {
		    isPasswordField[i-1] = true;
		}

		String headerTableName = rsMetaData.getTableName(i);
		headerTableName = headerTableName.trim();
		// A single column from a table outside the set aborts the whole query, even if earlier
		// columns passed.
		if(!allowedTables.isEmpty() && !allowedTables.contains(headerTableName.toLowerCase())){
			returnHash.put("errormessage", "Given Table is not allowed");
			return returnHash;
		}
		headerTableNameVector.addElement(headerTableName);
		
		
	    }
	    int rowsReturned=0;
	    while(rs.next()){
				
	        if(rowsReturned > rowCount) {
	        	Object[] args = {new Integer(rowCount),new Integer(rowCount)};
	            LOGGER.log(Level.FINER, "Number of rows exceeds {0}. Please use limit to ensure that no more than {1} rows are returned",args);
	        }
		Vector tempVect = new Vector();
		String str;
					
		for(int i=1;i<=count;i++){
	            // Masked columns get a fixed string and are never read with getString.
	            if(isPasswordField[i-1]) {
	            	tempVect.addElement("********");
	            } else {
                	str = rs.getString(i);
                	tempVect.addElement(str);
	            }
		}
		dataVector.addElement(tempVect);
		rowsReturned++;
	   }
	 } catch(Exception ee){
			// Database errors are reported through errormessage instead of being thrown; rows
			// already collected stay in tabular.
			returnHash.put("errormessage", ee.getMessage() != null ? ee.getMessage() : ee.toString());
			ee.printStackTrace();
        } 
		
		finally{
			// Close failures are swallowed so they do not replace the result built above.
			try{if(conn != null)conn.close();
				if(stmt != null)stmt.close();
                if(rs != null)rs.close();
			}catch(Exception e){}
		}
		return returnHash;
	}
	
	/**
	 * Decides from the leading keyword only: select passes on every DBType, show and desc only on
	 * mysql, exec only on mssql, and all three on any other DBType; 'desc' also admits text
	 * starting with 'describe'.
	 */
	private static boolean isAllowedStatement(String lowerQuery, String DBType) {
		if (lowerQuery.startsWith("select")) {
			return true;
		}
		boolean showOrDesc = lowerQuery.startsWith("show") || lowerQuery.startsWith("desc");
		boolean exec = lowerQuery.startsWith("exec");
		if ("mysql".equals(DBType)) {
			return showOrDesc;
		}
		if ("mssql".equals(DBType)) {
			return exec;
		}
		return showOrDesc || exec;
	}
	
	/**
	 * Exceptions are logged at FINER and rethrown, and the statement and connection are closed
	 * either way.
	 */
	public int executeUpdate(String query) throws Exception {
		int count = 0;
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = getConnection();
			stmt = conn.createStatement();
			count = stmt.executeUpdate(query);
		} catch(Exception e) {
			LOGGER.log(Level.FINER, e.getMessage());
			throw e;
		}
		finally{
			try{
				if(stmt != null)stmt.close();
				if(conn != null)conn.close();
			}catch(Exception e){}
		}
		return count;
	}
}
