/*
 * Converts an installation into a distributed collector ("DS") by moving its existing IDs past the
 * start-id range that registration stored in enterprise.txt. main reads enterprise.txt and stops
 * if the file holds an error key or the server type is AS. Otherwise it opens one Statement and,
 * in a single transaction, runs the primary-key updates, the cruncher-pointer updates, the
 * sequence-state update and the server-type row. The two static flags are set in main from the
 * active database name, and every helper reads them to pick its SQL, so they must be set before
 * any helper runs. The two file edits happen only after COMMIT succeeds; any failure rolls back
 * instead.
 */
package com.adventnet.fa.server.enterprise;

import com.adventnet.la.tools.ChangeDBServer;
import com.adventnet.la.tools.ConnectionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

public class HandleCollectorConversion {
	/**
	 * True for every database name other than "mysql", postgres included.
	 */
	private static boolean isMssql = false;
	private static boolean isPostgres = false;

	
	
	/**
	 * Adds startID to each listed ID column, with foreign-key checks off around the loop so that
	 * parent and child tables can be changed one at a time. The CASE leaves any value already at
	 * or above startID as it is, so rows moved by an earlier run keep their values: with startID
	 * 1000000, ID 42 becomes 1000042, while 1000042 stays unchanged.
	 */
	private static void executeTablePKUpdates(Statement stmt,long startID) throws Exception{
	
		//disabling foreign key update
		if(isPostgres){
			// The replica session role stops postgres from firing the triggers that enforce
			// foreign keys, for this session only.
			stmt.execute("set session_replication_role ='replica'");
		}else if(isMssql){
			// sp_MSforeachtable runs the ALTER once for each user table, putting the table name in
			// place of the ?.
			stmt.execute("exec sp_MSforeachtable 'ALTER TABLE ? NOCHECK CONSTRAINT ALL'");
		}else{
			stmt.execute("set FOREIGN_KEY_CHECKS = 0");
		}

		
		// Parallel to columnList: both arrays must keep the same length and order, because index i
		// picks the column for table i. A table listed twice is updated once for each entry, each
		// time with that entry's column.
		String[] tableList = {"ResourcesToReportConfig",
				"ReportConfig",
				"ReportConfigToRBBGMapping",
				"ReportConfigToRBBPMapping",
				"TaskDetails",
				"ReportConfigToFilters",
				"ReportConfigToDF",
				"ReportConfigToRBBMapping",
				"ReportTaskInput",
				"SystemStatus",
				"Department",
				"Network",
				"IPAddress",
				"IPRange",
				"ResToDept",
				"AlertNote",
				"AlertNote",
				"NotificationFilters",
				"Filters2Criteria",
				"UserToNotificationFilters",
				"NFToMailSettings",
				"NFToSmsSettings",
				"NFToScriptSettings",
				"FAArchivedFiles",
				"AnomalyFilters",
				"AF2Criteria",
				"UserToAnomalyFilters",
				"AFToMailSettings",
				"AFToSmsSettings",
				"AFToRBB",
				"AFToScriptSettings",
				"AnomalyNote",
				"AnomalyNote",			
				"MailSettings",
				"LAAlertAudit",
				"AnomalyAudit",
				"DeviceDetails",
				"DeviceCredentials",
				"DDSchedules",
				"ChangeMgmtSchedules",
				"ChangeMgmt2RptConfig",
				"DDNotifications",
				"FileDetails",
				"DeviceRules",
				"DIPToResourcesMapping"
				
		};

		String[] columnList = {"REPORTID",
				"REPORTID",
				"REPORTID",
				"REPORTID",
				"REPORTID",
				"REPORTID",
				"REPORTID",
				"REPORTID",
				"REPORTID",
				"REPORT_ID",
				"DEPT_ID",
				"DEPT_ID",
				"DEPT_ID",
				"DEPT_ID",
				"DEPT_ID",
				"NOTE_ID",
				"AUDIT_ID",
				"NF_ID",
				"NF_ID",
				"NF_ID",
				"NF_ID",
				"NF_ID",
				"NF_ID",
				"AFID",
				"AF_ID",
				"AF_ID",
				"AF_ID",
				"AF_ID",
				"AF_ID",
				"AF_ID",
				"AF_ID",
				"NOTE_ID",	
				"AUDIT_ID",
				"MAILSETTINGSID",
				"NF_ID",
				"AF_ID",
				"DDID",
				"DDID",
				"DDID",
				"DDID",
				"DDID",
				"DDID",
				"DDID",
				"DDID",
				"DDID"
		};

		for(int i = 0; i < tableList.length; i++){
			// startID is concatenated as a literal number; with 5000 the Department query reads
			// update Department set DEPT_ID = CASE WHEN DEPT_ID >= 5000 THEN DEPT_ID ELSE
			// DEPT_ID+5000 END.
			String query = "update " + tableList[i] + " set " + columnList[i] + " = CASE WHEN " + columnList[i] + " >= " +
			startID + " THEN " + columnList[i] + " ELSE " + columnList[i] + "+" + startID + " END";
			stmt.execute(query);
			System.out.println("Table " + tableList[i] + " successfully updated");
		}
		
		
		/**
		 * enabling foreign key update
		 */

		if(isPostgres){
			// Reached only when every update succeeded, since an exception leaves the method
			// before this point and main's rollback follows.
			stmt.execute("set session_replication_role ='origin'");
		}else if(isMssql){
			stmt.execute("exec sp_MSforeachtable 'ALTER TABLE ? CHECK CONSTRAINT ALL'");
		}else{
			stmt.execute("set FOREIGN_KEY_CHECKS = 1");
		}
		
		System.out.println("Tables PK updated successfully");
	}
	
	
	/**
	 * Gives the CRUNCHER_POINTER row of each listed record table the same offset as the key
	 * columns, using the same at-or-above test.
	 */
	private static void executeCruncherUpdate(Statement stmt,long startID) throws Exception{
		/**
		 * Updating Cruncher Table
		 */
		String[] tableNameList = {"FirewallRecords","FirewallRecords_1","FirewallRecords_2","LiveFirewallRecords","LiveSquidRecords","SquidRecords","SquidRecords_1","SquidRecords_2"};
		for(int i = 0; i < tableNameList.length; i++){
			String query = "update CruncherState set CRUNCHER_POINTER = CASE WHEN CRUNCHER_POINTER >= " + startID+ " THEN CRUNCHER_POINTER ELSE CRUNCHER_POINTER+" + startID + " END where TABLE_NAME='" + tableNameList[i] + "'";
			// This is printed before the update runs, so seeing this line does not mean the update
			// succeeded.
			System.out.println("Cruncherpointer for " + tableNameList[i] + " updated successfully");
			stmt.execute(query);
		}
		System.out.println("CruncherPointer updated successfully");

	}
	
	
	
	/**
	 * Offsets CURRENTBATCHEND for every sequence except those whose SEQNAME starts with one of the
	 * excluded prefixes.
	 */
	private static void executeSeqGenStateUpdate(Statement stmt,long startID) throws Exception{
		/**
		 * Updating SeqGenState table
		 */
		
		String[] exclColumnList = {"AaaRole.","AaaService.", "server.startidrange","Resources.","PathInfo.PATHID"};
		String initStr = " SEQNAME NOT LIKE ";
		StringBuffer sb = new StringBuffer();
		// Joins one NOT LIKE test per prefix with AND, with no AND after the last, e.g. SEQNAME
		// NOT LIKE 'AaaRole.%' AND SEQNAME NOT LIKE 'AaaService.%' and so on.
		for(int i = 0; i<exclColumnList.length; i++){
			sb.append(initStr);
			sb.append("'");			sb.append(exclColumnList[i]);			sb.append("%'");
			if(i<exclColumnList.length-1){
				sb.append(" AND ");
			}
		}
		String query = "update SeqGenState set CURRENTBATCHEND = CASE WHEN CURRENTBATCHEND >= " + startID+ " THEN CURRENTBATCHEND ELSE CURRENTBATCHEND+" + startID + " END where " + sb.toString();
		stmt.execute(query);
		System.out.println("SeqGenState updated successfully");
		
	}
	
	/**
	 * Stores server.type=DS inside the open transaction. On postgres the old row is deleted first
	 * and a plain insert follows; elsewhere the insert is tried and, if it throws, the existing
	 * row is updated instead.
	 */
	private static void setServerType(Statement stmt) throws Exception{
		/**
		 * Updating Server type in SystemConfigurations
		 */
		try{
			if(isPostgres){
				stmt.execute("delete from SystemConfigurations where CONF_NAME='server.type'");
			}
			stmt.execute("insert into SystemConfigurations values('server.type','DS')");
		}catch(Exception e){
			stmt.execute("update SystemConfigurations set CONF_VALUE='DS' where CONF_NAME='server.type'");
		}
		System.out.println("Server noted as Converted Collector");
		
	}
	
	/**
	 * Deletes server/conf/TablesToSync.xml under server.home if it exists. Errors are only
	 * printed, so main carries on.
	 */
	private static void removeTablesToSync(){
		try{
			File fileObj = new File(System.getProperty("server.home")+File.separator+"server"+File.separator+"conf"+File.separator+"TablesToSync.xml");
			if(fileObj.exists()) System.out.println("TablesToSync.xml delete status ::::::: "+fileObj.delete());
		}catch(Exception e){
			System.out.println("Exception deleting the TablesToSync.xml");
			e.printStackTrace();
		}
	}
	
	/**
	 * Properties.store rewrites the whole file, so comments and key order from the original are
	 * not kept. Any failure is only printed.
	 */
	private static void editServerTypeInBuildProperties(String serverType){
		FileInputStream fis = null;		FileOutputStream fos = null;
		try{
			File buildPropLocation = new File(System.getProperty("server.home")+ File.separator + "troubleshooting" + File.separator + "build.properties");
			Properties prop = new Properties();
			fis = new FileInputStream(buildPropLocation); 
			prop.load(fis); 		prop.put("server.type", serverType);
			// The input stream is closed before the same file is reopened for writing.
			fis.close();
			fos = new FileOutputStream(buildPropLocation);
			prop.store(fos, null);		fos.close();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(fis!=null){fis.close();fis=null;} if(fos!=null){fos.close();fos=null;}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public static void main(String[] args){
		
		/**
		 * loading enterprise.txt; quitting on a register error or on the Admin Server
		 */
		String filePath = System.getProperty("server.home") + File.separator + "enterprise.txt";
		Properties entProp = new Properties();
		try {
			FileInputStream entFis = new FileInputStream(new File(filePath));
			try {
				entProp.load(entFis);
			} finally {
				entFis.close();
			}
		}catch(Exception exc){
			System.out.println("Exception while loading enterprise.txt into Properties");
			exc.printStackTrace();
			return;
		}
		// An error key is the one that EnterpriseStartUpUtil writes when registration fails.
		if(entProp.getProperty("error") != null ){
			System.out.println("Exit due to error during register");
			return;
		}
		
		if("AS".equals(entProp.getProperty("server.type"))){
			return;
		}
		/**
		 * getting the propagated value of startid
		 */
		long startID = Long.parseLong(entProp.getProperty("server.startidrange"));
		Connection conn = null;
		Statement stmt = null;
		try{
			String dbserver = ChangeDBServer.getActiveDBName();
			System.out.println("Database Type :::::::::: "+dbserver);
			// Because isMssql is true for postgres as well, postgres takes the BEGIN TRANSACTION
			// and COMMIT TRANSACTION branches, while isPostgres selects the postgres statements
			// inside the helpers.
			isMssql = !"mysql".equals(dbserver);		
			isPostgres = "postgres".equals(dbserver);
			conn = ConnectionUtil.getConnection(dbserver);
			stmt = conn.createStatement();			
			try{
				/**
				 * turning off the auto-commit mode and explictly commit changes to the tables
				 */
				if(!isMssql){
					// All helpers share this Statement, so one rollback undoes all of their
					// changes together.
					stmt.execute("set autocommit=0");
				}else{
					stmt.execute("BEGIN TRANSACTION");
				}
				executeTablePKUpdates(stmt,startID);
				
				executeCruncherUpdate(stmt,startID);
				executeSeqGenStateUpdate(stmt,startID);				
				setServerType(stmt);

				
				if(!isMssql){
					stmt.execute("COMMIT");
					stmt.execute("set autocommit=1");		
				}else{
					stmt.execute("COMMIT TRANSACTION");
				}
				// The file edits come after the commit, so a rolled-back run leaves both files
				// untouched.
				removeTablesToSync();
				editServerTypeInBuildProperties("DS");
				
				
			}catch(Exception e){
				// A failure in any helper or in the commit lands here; on mysql the rollback also
				// restores autocommit.
				e.printStackTrace();
				System.out.println("Going to Rollback due to Exception");
				try{
					if(!isMssql){
						stmt.execute("ROLLBACK");		
						stmt.execute("set autocommit=1");
					}else{
						stmt.execute("ROLLBACK TRANSACTION");						
					}
				}catch(Exception ex){
					System.out.println("Unable to Rollback");
					ex.printStackTrace();
				}
			}
		
		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try{
				if(stmt!=null){
					stmt.close();
				}
				if(conn!=null){
					conn.close();
				}
				// Runs in every outcome, after the statement and connection are closed.
				ConnectionUtil.shutDownDB();
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
	}
}
