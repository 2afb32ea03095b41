/*
 * Runs one background thread that, once enabled, repeatedly reads source and destination addresses
 * from the database and passes each to the DNSResolverThread instance for name lookup. Callers get
 * the single instance from getInstance, set the flag with setAutoDNSStatus, and start or wake the
 * thread with resumeAutoDNSThread. Between passes the thread waits on syncObj for up to an hour.
 * The SQL comes from a stored ReportBuildingBlock row; when none can be read, a built-in query for
 * the 200 highest-traffic pairs is used.
 */
package com.adventnet.la.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class AutoDNSThread extends Thread{
		
    /**
     * Thread.start may only be called once, so this flag sends later resume calls to notify
     * instead.
     */
    private boolean threadStarted = false;
    /**
     * Read at the top of each pass; when false the thread still wakes each hour but does no
     * lookups.
     */
    private boolean runAutoDNS = false;
    private Object syncObj = new Object();
    private static AutoDNSThread autoDNSThread = null;
    private DNSResolverThread dnsThread ;
    	
  public AutoDNSThread(){
     dnsThread = DNSResolverThread.getInstance();
  }
  
    /**
     * The first call starts the thread and later calls end its current wait early. A notify that
     * arrives while a pass is running is not kept, so the next wait runs its full hour.
     */
    public void resumeAutoDNSThread() {
        if (!threadStarted) {
            this.start();
            threadStarted = true;
        } else {
            synchronized (syncObj) {
                syncObj.notify();
            }
        }
    }

    /**
     * Synchronized so that concurrent first callers still share one instance.
     */
    public static synchronized AutoDNSThread getInstance(){
    	if(autoDNSThread == null){
    		autoDNSThread = new AutoDNSThread();
    		autoDNSThread.setName("AutoDNSThread");
    	}
    	return autoDNSThread;
    }
    
    public void setAutoDNSStatus(boolean status){
    	runAutoDNS = status;
    }
   
    @Override
    public void run(){
    	// The loop never exits; exceptions are caught inside it so one failed pass does not end
    	// the thread.
    	while(true){ 
    		try{
    			if(runAutoDNS){
    				// The list holds the source and then the destination of each row, so 200 rows
    				// give up to 400 entries, repeats included.
    				List autoDNSList = getLatestAutoDNSList();
    				int size = autoDNSList.size();
    				if(size > 0){
    					for(int i = 0 ; i < size ; i++){
    						String ipaddress = (String)autoDNSList.get(i);
			    			dnsThread.getDNSName(ipaddress,true,false);
			    		}
    				}
    			}
    		}catch(Exception e){
    			e.printStackTrace();
    		}finally{
    			try{
    				synchronized(syncObj){
    					syncObj.wait(3600000);  //run this thread every one hr.
    				}
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    		}
    	 }
    }
    
    /**
     * Any failure is printed and the addresses read so far are returned, so the caller may get an
     * empty list.
     */
    private List getLatestAutoDNSList(){
    	List autoDNSList = new ArrayList();
    	String query = getQueryFromDB();
    	if(query == null){
    		// Only the DBType system property value "mssql" selects the TOP form; every other
    		// value, including none, uses LIMIT.
    		if("mssql".equals(System.getProperty("DBType"))){
    			query = "select TOP 200 SRC,DEST,sum(TOTAL_BYTES) as TOTAL from User_Vs_Protocol_Hr group by SRC,DEST order by TOTAL DESC";
    		}else{
    			query = "select SRC,DEST,sum(TOTAL_BYTES) as TOTAL from User_Vs_Protocol_Hr group by SRC,DEST order by TOTAL DESC limit 200";
    		}
    	}
    	Connection conn = null;
    	Statement stmt= null;
    	ResultSet rs = null;
    	try{
    		conn = RelationalAPI.getInstance().getConnection();
    		stmt = conn.createStatement();
    		rs = stmt.executeQuery(query);
    		while(rs.next()){
    		  // Only columns 1 and 2 are read, so a stored query must put the two addresses in
    		  // those positions.
    		  String src = rs.getString(1);
    		  String dst = rs.getString(2);	
    		  autoDNSList.add(src);
    		  autoDNSList.add(dst);
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}finally{
    		// Closes the result set, then the statement, then the connection; an exception while
    		// closing is ignored.
    		try{
    			if(rs != null){
    				rs.close();
    			}
    			if(stmt != null){
    				stmt.close();
    			}
    			if(conn != null){
    				conn.close();
    			}
    		}catch(Exception e){
    			
    		}
    	}
    	return autoDNSList;
    }
    
    /**
     * Reads SQLSTRING from the ReportBuildingBlock row whose RBBNAME is "AutoDNSQuery". Any
     * exception during the lookup is printed and gives null, which makes the caller fall back to
     * its built-in query.
     */
    private String getQueryFromDB(){
        String query = null;
    	try{
    		SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportBuildingBlock"));	
    		Criteria crt = new Criteria(new Column("ReportBuildingBlock","RBBNAME"),"AutoDNSQuery",0);
    		Column col = new Column("ReportBuildingBlock","*");
    		sql.addSelectColumn(col);
    		sql.setCriteria(crt);
    		DataObject doo = DataAccess.get(sql);
    		Row row = doo.getFirstRow("ReportBuildingBlock");
                query = (String)row.get("SQLSTRING");
    	}catch(Exception e){
    		e.printStackTrace();
    	}
        return query;
    }
    
}
