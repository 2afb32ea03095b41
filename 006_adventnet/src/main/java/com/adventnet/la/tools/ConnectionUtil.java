/*
 * Opens and caches one shared JDBC connection for tools. It reads the URL, driver, user and
 * encrypted password from server.home/conf/database_params.conf, and starts the database through
 * the persistence layer when a direct connect fails. Callers must call getConnection first,
 * because it sets conn and dbAdapter, which getDBName, getDataBase and getTableList read. All
 * state is static, so username and password hold the values from the last connect, and shutDownDB
 * stops the database only when this class started it.
 */
package com.adventnet.la.tools;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.la.util.EnDecryptImplSingleton;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.PersistenceInitializer;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class ConnectionUtil{

    public static String driver="";    
    public static String connectionURL="";
    public static String username="";
    public static String password="";
    public static String characterEncoding="";
    public static String seperator=File.separator;
    /**
     * Cached connection used by every static method; getConnection reuses it while it is still
     * open.
     */
    public static  java.sql.Connection conn=null;
    /**
     * Set only when getConnection had to start the database itself; it then picks RelationalAPI's
     * adapter and lets shutDownDB stop the database and exit.
     */
    public static boolean stopDB=false;
	public static DBAdapter dbAdapter;
    private static Properties dbProp = null;

       /**
        * Table names dropped from table lists by getTableList(List); matching is exact and
        * case-sensitive.
        */
       public static String[] removeTables= {"trace_xe_action_map","trace_xe_event_map"}; 

    public static Connection getConnection(String dbserver) throws Exception
	{
		return getConnection(dbserver, null, false);
	}

	public static Connection getConnection(String dbserver, String superUserPass, boolean useSuperUserCredentialsForPostgres) throws Exception
	{
		// An open cached connection is returned as it is, which skips the config read, the
		// superuser switch and the adapter refresh.
		if(conn != null && !conn.isClosed())
			return conn;
			parseDSFile(dbserver);
		try
		{
		    Class.forName(driver);
		    conn = DriverManager.getConnection(connectionURL,username, password);
		    System.out.println("Database already started....");
		}
		catch(Exception e)
		{
		    // Any failure of the direct connect, including a missing driver class, is treated as
		    // the database being down, so it is started from the conf directory and the connection
		    // comes from RelationalAPI.
		    System.out.println("Database not started. Starting .........");
			String serverHome = System.getProperty("server.home");
			System.setProperty("tier-type", "BE");
			PersistenceInitializer.initializeDB(serverHome +seperator+"conf");
			conn = RelationalAPI.getInstance().getConnection();
		    stopDB=true;
		}

		// Reconnect as the postgres superuser; the default password depends on the server version
		if ("postgres".equalsIgnoreCase(dbserver) && useSuperUserCredentialsForPostgres) {
            username = "postgres";
            if (superUserPass != null && !"".equals(superUserPass.trim())) {
                password = superUserPass;
            }
            else {
                try {
                    DatabaseMetaData dbm = conn.getMetaData();
                    ConsoleOut.println("Postgres version ::: "+dbm.getDatabaseProductVersion());
                    // Major 10 and minor 3 give 10.3, and only an exact match with 10.3 picks the
                    // first password; 12.1, for example, gets "postgres".
                    Float dbVer = new Float(dbm.getDatabaseMajorVersion()+"."+dbm.getDatabaseMinorVersion());
                    int retVal = Float.compare(dbVer,new Float("10.3"));
                    if (retVal == 0) {
                        password = "<postgres-superuser-password>";
                    } else {
                        password = "postgres";
                    }
                } catch (SQLException ex) {
                    // If the metadata can't be read, the password decrypted from the config file
                    // is kept.
                    ex.printStackTrace();
                }
            }
			// The connection opened as the configured user is closed before reconnecting, and the
			// static username and password now hold the superuser values for later getters.
			try {
				if(conn!=null) {
					conn.close();
				}
			} catch(Exception e) {
				conn=null;
				ConsoleOut.println("Exception while closing connection");
			}
			Class.forName(driver);
			conn = DriverManager.getConnection(connectionURL, username, password);
		}
		// Refreshed on every new connect so the adapter matches how the database was reached.
		getDBAdapter(dbserver);
		return conn;
	}

	
	/**
	 * Fills the static fields from the keys url, drivername, username and password, decrypting the
	 * password; a missing key leaves its field null.
	 */
	public static void parseDSFile(String dbserver)throws Exception{
		String homedir=System.getProperty("server.home");
		String dbFileName=homedir+seperator+"conf"+seperator+"database_params.conf";
		connectionURL=getConstraint(dbFileName,"url");
		driver=getConstraint(dbFileName,"drivername");
		username=getConstraint(dbFileName,"username");
		password=getConstraint(dbFileName,"password");
		password=EnDecryptImplSingleton.getDecryptedDBPassword(password);
	}
	
	

	
	public static String getCharacterEncoding(){
		return characterEncoding;
	}
	
	public static String getUserName(){
		return username;
	}
	public static String getPassword(){
		return password;
	}
	
	public static String getConnectionURL(){
		return connectionURL;
	}
	
	/**
	 * Appends ConnectionProperties after "?" only when they mention characterEncoding or
	 * useUnicode. Lines are joined with "&", so "a=1\nb=2\nc=3" gives
	 * "a=1&b=2&c=3".
	 */
	public static String getConnectionURL(Map connectionProps)throws Exception{
		
		String connectionURL=(String)connectionProps.get("ConnectionURL");
		String connectionProp=(String)connectionProps.get("ConnectionProperties");
		
		System.out.println("Database connectionProp : "+connectionProp);
		
		if(connectionProp!=null){
				
				int encode= connectionProp.indexOf("characterEncoding");
				int unicode= connectionProp.indexOf("useUnicode");
				
				// When neither word appears, the URL comes back unchanged and no properties are
				// appended.
				if( encode!= -1 ||unicode != -1){
					// StringTokenizer merges consecutive newlines, so blank lines between entries
					// add no extra "&".
					StringTokenizer token=new StringTokenizer(connectionProp,"\n");
					StringBuffer strBuf=new StringBuffer();
					boolean firstToken = true;
					while(token.hasMoreTokens()){
								strBuf.append(token.nextToken());
								if( token.hasMoreTokens() ) {
								strBuf.append("&");   
								firstToken=false;
								}
					}
					connectionProp= strBuf.toString();							
					connectionURL=connectionURL+"?"+connectionProp;
				}
				
				
		}
		
		return connectionURL;
	}
    
    public static String getDBName() throws Exception{
        String dbName = dbAdapter.getDefaultDB( conn );
        // Strips parameters returned with the name, so "abc?x=1" becomes "abc".
        int containsConnProps =  dbName.indexOf( "?" );
        if( containsConnProps > -1 ){
            dbName = dbName.substring( 0, containsConnProps );
        }
        return dbName;
    }

	public static String getDataBase()throws Exception{		
		return dbAdapter.getDBName(conn);
	}
	public static DBAdapter getDBAdapter(String dbserver) throws Exception
	{
		if(stopDB)
		{
			dbAdapter = RelationalAPI.getInstance().getDBAdapter();
		}
		else
		{
			// MySQL is the default for any value other than exactly "postgres" or "mssql"; the
			// class is loaded through the thread's context class loader and built with its
			// no-argument constructor.
			String dbAdapterClassName = "com.adventnet.db.adapter.mysql.ELAMysqlDBAdapter";
			if("postgres".equals(dbserver))
			{
				dbAdapterClassName = "com.adventnet.db.adapter.postgres.ELAPostgresDBAdapter";
			}
			else if ("mssql".equals(dbserver))
			{
				dbAdapterClassName = "com.adventnet.db.adapter.mssql.MssqlDBAdapter";
			}
			dbAdapter = (DBAdapter) Thread.currentThread().getContextClassLoader().loadClass(dbAdapterClassName).newInstance();
		}
		return dbAdapter;
	}
	
	public static void shutDownDB()throws Exception{
		try{
			// After stopping the database this exits the JVM with status 0, so the caller never
			// continues; when stopDB is false nothing happens.
			if(stopDB)
			{
				PersistenceInitializer.stopDB();
				System.exit(0);
			}
		}catch(Exception e){e.printStackTrace();}
	}

	public static List getTableList()throws Exception{		
		List tableList = dbAdapter.getTables(conn,"%");		
		tableList = getTableList(tableList);
		return tableList;
	}

	public static List getTableList(Connection con)throws Exception{
		List tableList = dbAdapter.getTables(con,"%");		
		tableList = getTableList(tableList);
		return tableList;
	}

	/**
	 * Edits the given list in place and returns it; List.remove(Object) takes out only the first
	 * copy of a repeated name, and null or empty lists pass through.
	 */
	public static List getTableList(List tableList)throws Exception{
		if (null != tableList && !tableList.isEmpty()) {
            for (String tableName : removeTables) {
                if (tableList.contains(tableName)) {
                    tableList.remove(tableName);
                }
            }
        }
		return tableList;
	}
        
        /**
         * Loads a file only on the first call and caches it, so later calls get those properties
         * whatever path they pass; a failed load caches an empty set, so every lookup returns
         * null.
         */
        private static Properties getDBProperies(String dbConFile){
        if(dbProp == null){
            dbProp = new Properties();
            FileInputStream fi = null;
            try{
                fi = new FileInputStream( new File( dbConFile ) );
                dbProp.load( fi );
            }catch(Exception e){
                System.out.println(e.getMessage());
                e.printStackTrace();
            }finally{
                try{
                    if( fi != null ) { fi.close(); }
                }catch(Exception ee){
                    ee.printStackTrace();
                }
            }
        }
        return dbProp;
    }
    
    public static String getConstraint(String dbConFile,String constraintName){
        Properties dbParamsProp = getDBProperies( dbConFile );
        return dbParamsProp.getProperty( constraintName );
    }
}
