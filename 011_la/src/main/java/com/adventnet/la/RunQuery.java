/*
 * Runs ad hoc SQL read queries and returns the result as a Hashtable. The table holds vectors
 * under "header", "headerTableName" and "tabular", plus an error message key on failure. The
 * request-aware queryDB checks the caller's role and rejects semicolons, then delegates to the
 * string version. That version allows only statements with a read prefix and refuses any query
 * containing a filter word. It also masks columns whose labels look sensitive. executeUpdate runs
 * a statement and returns the affected-row count, and every call opens a fresh connection from
 * RelationalAPI.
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
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

public class RunQuery{

	private static final Logger LOGGER = Logger.getLogger(RunQuery.class.getName());
	/**
	 * Threshold for the row-count log message only; it does not limit how many rows are collected.
	 */
	private int rowCount = 500;
	private static RunQuery runQuery = null;
	private final String locToSearch = System.getProperty("server.home")+File.separator+"conf"+File.separator+"runQueryFilter.conf";

	/**
	 * Creates the shared instance on its first call and returns that same instance afterwards.
	 */
	public static RunQuery getInstance(){
		if(runQuery == null){
			runQuery = new RunQuery();
		}
		return runQuery;
	}

	private Connection getConnection(){
		Connection conn = null;
		try{
			conn = RelationalAPI.getInstance().getConnection();
		}catch(Exception e){
			e.printStackTrace();
			throw new IllegalStateException("Cannot obtain database connection", e);
		}
		return conn;
	}

	/**
	 * Returns null, rather than an error map, both for a caller without the Administrator role and
	 * for a query containing ";".
	 */
	public Hashtable queryDB(String qryStr,HttpServletRequest request)throws Exception{

		if(!request.isUserInRole("Administrator")){
			LOGGER.log(Level.INFO,"[queryDB] DataBase permission denied for this user");
			return null;
		}
		if(qryStr.contains(";")){
			LOGGER.log(Level.INFO,"[queryDB] Restricted Characters used in DBQuery : "+qryStr);
			return null;
		}

		return queryDB(qryStr);
	}

	
	public Hashtable queryDB(String qryStr)throws Exception{

	if(qryStr == null){
		return null;
	}

	// DBType defaults to mysql, so exec is accepted as a read prefix only when DBType is exactly
	// mssql. Other statements return null.
	String DBType = System.getProperty("DBType", "mysql");

	String lowerQuery = qryStr.toLowerCase().trim();

	boolean isReadStatement = lowerQuery.startsWith("select") || lowerQuery.startsWith("show") || lowerQuery.startsWith("desc")
                        || (("mssql").equals(DBType) && lowerQuery.startsWith("exec"));
	if(!isReadStatement){
		return null;
	}

	
	// The built-in filter words. Each one is also compared with column labels when masking.
	List<String> values = new ArrayList<String>();
	
	
	values.add("password");
	values.add("passwd");
	values.add("enablepassword");
	values.add("snmp_read");
	values.add("as");
	values.add("concat");
		
	
	// extra filter words, one per line
	FileReader in = null;
	String inp="";
	// Each line of the config file is lowercased, trimmed and added as a filter word. If the file
	// is missing or unreadable, only the built-in words apply.
	try{
		in = new FileReader(locToSearch);
		BufferedReader bf = new BufferedReader(in);
		while((inp=bf.readLine())!=null){
			inp = inp.toLowerCase().trim();
			values.add(inp);
		}
	}
	catch(Exception e){
	}
	finally{
		if(in != null){
			try{
				in.close();
			}catch(Exception e){
			}
		}
	}

	Connection conn = null;
	ResultSet rs = null;
	Statement stmt = null;

	Hashtable returnHash = new Hashtable();
	Vector dataVector = new Vector();
	Vector headerVector = new Vector();
	Vector headerTableNameVector = new Vector();
	returnHash.put("header",headerVector);
	returnHash.put("headerTableName",headerTableNameVector);
	returnHash.put("tabular",dataVector);

	Pattern pattern = null;
	Matcher matcher = null;

	// Empty entries, such as blank config lines, are skipped because an empty pattern would match
	// everywhere.
	for(int i=0;i<values.size();i++){
		if(values.get(i).isEmpty()){
			continue;
		}
		// Each word is matched as a whole word in the lowercased query. An entry that is not valid
		// regex syntax is quoted and matched literally.
		try{
			pattern = Pattern.compile("\\b"+values.get(i)+"\\b");
		}catch(PatternSyntaxException pe){
			// not a valid pattern: match the word as plain text
			pattern = Pattern.compile("\\b"+Pattern.quote(values.get(i))+"\\b");
		}
		matcher = pattern.matcher(lowerQuery);
		// For example, "select name as n from t" contains the word as, so the map comes back with
		// an error message and empty vectors before any connection is opened.
		if(matcher.find()){
			returnHash.put("errormessage","Cannot execute this query");
			return returnHash;
		}
	}

	
	try{
		conn = getConnection();
		stmt = conn.createStatement();
		rs = stmt.executeQuery(qryStr);
		ResultSetMetaData rsMetaData = rs.getMetaData();
        int columnCount = rsMetaData.getColumnCount();

		// One flag per column, indexed from zero while JDBC columns count from one.
		boolean[] isPasswordField = new boolean[columnCount];


		for(int i=1; i<=columnCount; i++)
		{
			String header = rsMetaData.getColumnLabel(i).trim();
			headerVector.addElement(header);
			for(int j=0;j<values.size();j++){
				if(header.equalsIgnoreCase(values.get(j))){
				isPasswordField[i-1] = true;
				}
			}
				// A column is masked if its label equals a filter word ignoring case, contains
				// lowercase password, or is empty after trimming.
				if(header.contains("password")){
				isPasswordField[i-1] = true;
				}
			if(header.isEmpty()){
				isPasswordField[i-1] = true;
			}
			String headerTableName = rsMetaData.getTableName(i).trim();
                        headerTableNameVector.addElement(headerTableName);
		}

		int rowsReturned = 0;
		while(rs.next()){
			// rowsReturned counts rows already added, so the message is first logged on the 502nd
			// row and again for every row after it; every row is still added.
			if(rowsReturned > rowCount){
				LOGGER.log(Level.FINER,"Number of rows exceeds {0}. Please use limit to ensure that no more than {1} rows are returned",new Object[] {new Integer(rowCount), new Integer(rowCount)});
			}
			Vector tempVect = new Vector();
			for(int ii=1; ii<=columnCount; ii++)
			{
				if(isPasswordField[ii-1]){
					tempVect.addElement("********"); 
				}else{
					String value = rs.getString(ii);
					tempVect.addElement(value);
				}


			}
			dataVector.addElement(tempVect);
			rowsReturned++;
		}
	}
	catch(Exception ee)	{
			// A failed query is reported in the map instead of being thrown, and any header or row
			// vectors filled before the failure stay in it.
			returnHash.put("errorMessage",ee.getMessage());
			ee.printStackTrace();
	}finally{
		try{
			if( conn != null )
				conn.close();
			if( stmt != null )
				stmt.close();
			if( rs != null )
				rs.close();
		}catch(Exception e){
		}
	}
	return returnHash;
	}

	/**
	 * Returns the driver's affected-row count. Failures are logged at FINER and rethrown to the
	 * caller after the statement and connection are closed.
	 */
	public int executeUpdate(String query) throws Exception{
		int count = 0;
		Connection conn = null;
		Statement stmt = null;
		try{
			conn = getConnection();
			stmt = conn.createStatement();
			count = stmt.executeUpdate(query);
		}
		catch(Exception e)	{
			LOGGER.log(Level.FINER,e.getMessage());
			throw e;
		}finally{
			try{
				if(stmt != null){
					stmt.close();
				}
				if(conn != null){
					conn.close();
				}
			}catch(Exception e){
			}
		}
		return count;
	}
}
