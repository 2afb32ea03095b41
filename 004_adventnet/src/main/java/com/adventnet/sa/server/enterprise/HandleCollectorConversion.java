/*
 * Rewrites a collector's database so that it can run as a data source under an enterprise start ID
 * taken from enterprise.txt. main opens a single transaction and runs four steps in order:
 * primary-key shifts, dependent-value shifts, SeqGenState realignment, and the server-type flags.
 * It commits only if every step succeeds and otherwise rolls back. Two static flags, set once in
 * main, choose the SQL dialect for every step; when neither is set, MySQL-style statements are
 * used. After the commit, TablesToSync.xml is removed.
 */
package com.adventnet.sa.server.enterprise;

import com.adventnet.la.tools.ChangeDBServer;
import com.adventnet.la.tools.ConnectionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

/**
 * 
 * This class is encapsulated to handle the PK value updations in SysLogAnalyzer tables after
 * Converting the collector to a Datasource and to set the 
 * Server Type property accordingly.
 *
 */
public class HandleCollectorConversion {

	/**
	 * Both flags are set in main before any update runs, and every helper branches on them.
	 */
	private static boolean isMssql = false;
	private static boolean isPostgres = false;

	/**
	 * PK value updations in SysLogAnalyzer tables - Individual table updations
	 * @param stmt Statement 
	 * @param startID Starting ID Value to align the PK updations
	 * @throws Exception If any exceptions occurs while executing the update queries
	 */
	private static void executeTablePKUpdates(Statement stmt, long startID) throws Exception
	{
		//Table names to be updated (PK columns)
		String[] tableList = {
				"HostGroup","HostGroupMapping", "FormatDetails", "AppResources", "AppResources", 
				"FormatFields", "FormatToReportMapping", "ReportGroupMapping", "ReportConfig", "ReportConfigToRBBGMapping",
				"ReportConfigToRBBPMapping", "ReportConfigToRBBMapping", "TaskDetails", "ReportConfigToFilters", "ReportConfigToDF",
				"ReportTaskInput", "SystemStatus", "Hosts2ReportConfig", "HostGroups2ReportConfig", "HostGroups2ReportConfig",
				"ReportConfig2IE", "LAAlertAudit", "NotificationType", "HostNotification", "HostGroupNotification",
				"HostGroupNotification", "NotfnConfigType", "NotfnConfiguration", "NotfnConfigurationSms", "UserToNotificationType",
				"SyslogServers", "SLUPDATE", "SyslogFilter", "Filter2Criteria", "HostFilter",
				"HostGroupFilter", "HostGroupFilter", "UserToSyslogFilter", "ImportedLogs", "ImportedAppLogs",
				"Schedule", "Periodic", "Calendar", "Composite", "Schedule_Audit",
				"Task_Input", "LACriteria", "LACriteria2Expressions", "Filter2Criteria", "ScriptDetails",
				"FormatToOrclActionMapping", "ImportedAppLogs", "ImportedAppLogs", "AuditPolicyNames", "AuditPolicyGroups",
				"AuditPolicyRBBs", "AuditPolicyNamesToGroup", "AuditPolicyNamesToGroup", "AuditPolicyGroupsToRBB", "AuditPolicyGroupsToRBB",
				"AuditPolicyRBBsToCategory", "HostDetails", "FIM_AgentRequest", "FIM_AgentTemplateMapping", "FIM_Hr_Trend",
				"ReportConfigToRuleIdMapping", "Scheduled_Task", "ScheduledTask_Retry", "FormatToTSMapping"
		};

		//Column names to be updated (PK columns)
		String[] columnList = {
				"ID", "GROUPID", "FORMATID", "FORMATID", "APPID", 
				"FORMATID", "FORMATID", "FORMATID", "REPORTID", "REPORTID",
				"REPORTID", "REPORTID", "REPORTID", "REPORTID", "REPORTID",
				"REPORTID", "REPORT_ID", "REPORTID", "REPORTID", "GROUP_ID",
				"REPORTID", "NF_ID", "NOTIFID", "NOTIFID", "NOTIFID",
				"GROUPID", "NOTIFID", "NOTIFID", "NOTIFID", "NOTIFID",
				"SLID", "SLID", "ID", "FILTERID", "FILTERID",
				"FILTERID", "GROUPID", "ID", "IL_ID", "IL_ID",
				"SCHEDULE_ID", "SCHEDULE_ID", "SCHEDULE_ID", "SCHEDULE_ID", "SCHEDULE_ID",
				"SCHEDULE_ID","CRIT_ID","CRIT_ID","CRITERIAID", "NOTIFID",
				"FORMATID", "APPID", "FORMATID", "POLICY_ID", "GROUP_ID",
				"RBB_ID", "POLICYID", "GROUPID", "GROUPID", "RBBID",
				"RBBID", "SLID", "AGENT_ID", "AGENT_ID", "AGENT_ID",
				"REPORTID", "SCHEDULE_ID", "SCHEDULE_ID", "FORMATID"
		};

		// Foreign-key enforcement is switched off here. Otherwise shifting a referenced key in one
		// table before its referencing column in another table would violate the constraints
		// partway through.
		if(isPostgres){
			stmt.execute("set session_replication_role ='replica'");
		} else if(isMssql){
			executeQuery(stmt,"exec sp_MSforeachtable 'ALTER TABLE ? NOCHECK CONSTRAINT ALL'");
		} else {
			executeQuery(stmt,"set FOREIGN_KEY_CHECKS = 0");
		}

		//Update PK values
		for(int i=0; i<tableList.length; i++){
			// Values already at or above the start ID are left alone, so a second run does not
			// shift them again. Example with startID 10000: an ID of 5 becomes 10005, while 12000
			// stays 12000. tableList and columnList are paired by index, so they must keep the
			// same length and order. A table listed twice gets a different column updated each
			// time.
			String query = "update " + tableList[i] + " set " + columnList[i] + " = CASE WHEN " + columnList[i] + " >= " + startID + " THEN " + columnList[i] + " ELSE " + columnList[i] + "+" + startID + " END";
			executeQuery(stmt, query);
			System.out.println("Table "+tableList[i]+" successfully updated");
		}

		//Update PK values for filelogcollector as it runs service based negative Int value
		String[] specialTableList = {"SysArchivedFiles"};
		String[] specialColumnList = {"AFID"};
		for(int i=0; i<specialTableList.length; i++){
			// Negative AFIDs receive an extra 65536 on top of the start ID. Example with startID
			// 10000: -3 becomes 75533, 5 becomes 10005, and 10020 is unchanged.
			String query = "update "+specialTableList[i]+" set "+specialColumnList[i]+" = CASE WHEN "+specialColumnList[i]+" < 0 THEN "+specialColumnList[i]+"+65536+"+startID+" WHEN "+specialColumnList[i]+" >= "+startID+" THEN "+specialColumnList[i]+" ELSE "+specialColumnList[i]+"+"+startID+" END";
			executeQuery(stmt, query);
			System.out.println("Table "+specialTableList[i]+" successfully updated");
		}

		// Enforcement is switched back on only after all the shifts; an earlier failure leaves
		// that to the rollback path in main.
		if(isPostgres){
			stmt.execute("set session_replication_role ='origin'");
		} else if(isMssql){
			executeQuery(stmt,"exec sp_MSforeachtable 'ALTER TABLE ? CHECK CONSTRAINT ALL'");
		} else {
			executeQuery(stmt,"set FOREIGN_KEY_CHECKS = 1");
		}
		System.out.println("Tables PK updated successfully");

	}

	/**
	 * PK value updations in SysLogAnalyzer tables - SeqGenState
	 * @param stmt Statement 
	 * @param startID Starting ID Value to align the PK updations
	 * @throws Exception If any exceptions occurs while executing the update queries
	 */
	private static void executeSeqGenStateUpdate(Statement stmt, long startID) throws Exception
	{
		// Sequences whose names start with these prefixes are kept out of the general shift below.
		String[] exclColumnList={"AaaRole.","AaaService.","server.startidrange", "Hosts."};
		String initStr=" SEQNAME NOT LIKE ";
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<exclColumnList.length;i++)
		{
			sb.append(initStr);
			sb.append("'");
			sb.append(exclColumnList[i]);
			sb.append("%'");
			// The separator is skipped after the last prefix so the WHERE clause ends cleanly,
			// giving for example SEQNAME NOT LIKE 'AaaRole.%' AND ... SEQNAME NOT LIKE 'Hosts.%'.
			if(i<exclColumnList.length-1)
			{
				sb.append(" AND ");
			}
		}
		//update SeqGenState table with new alligned currentbatchend value
		String query = "update SeqGenState set CURRENTBATCHEND = CASE WHEN CURRENTBATCHEND >= " + startID + " THEN CURRENTBATCHEND ELSE CURRENTBATCHEND+" + startID + " END where "+sb.toString();
		executeQuery(stmt, query);

		//Alert Audit Named sequence
		query = "update SeqGenState set CURRENTBATCHEND = " + startID + " where SEQNAME = 'LAAlertAudit.AuditID'";
		executeQuery(stmt, query);

		//update SeqGenState state with max PK value of Filelogcollector, or the start ID if there is none
		if(isPostgres){
			query = "update SeqGenState set CURRENTBATCHEND = (select COALESCE(max(AFID), "+startID+") from SysArchivedFiles) where SEQNAME = 'SysArchivedFiles.AFID'";
		}else if(isMssql){
			query = "update SeqGenState set CURRENTBATCHEND = (select ISNULL(max(AFID), "+startID+") from SysArchivedFiles) where SEQNAME = 'SysArchivedFiles.AFID'";
		}else{
			query = "update SeqGenState set CURRENTBATCHEND = (select IFNULL(max(AFID), "+startID+") from SysArchivedFiles) where SEQNAME = 'SysArchivedFiles.AFID'";
		}
		executeQuery(stmt, query);

		//Insert Named Sequence if doesn't exist in SeqGenState table.
		String[] updateColumnList = {
				"SyslogServers.SLID",
				"LAAlertAudit.AuditID",
				"SysArchivedFiles.AFID"
		};
		// The result set is fully checked before the insert reuses the same Statement. A missing
		// SyslogServers.SLID row starts at startID+1, and the other sequences start at startID.
		for(int i=0; i< updateColumnList.length; i++){
			ResultSet rs = stmt.executeQuery("select * from SeqGenState where SEQNAME = '"+updateColumnList[i]+"'");
			if(!rs.next()){
				long seqID = startID;
				if("SyslogServers.SLID".equals(updateColumnList[i])){
					seqID = startID+1;
				}
				executeQuery(stmt, "insert into SeqGenState values ('"+updateColumnList[i]+"', "+seqID+")");
			}
		}

		System.out.println("SeqGenState updated successfully");
	}

	/**
	 * PK value updations in SysLogAnalyzer tables - Dependant tables
	 * @param stmt Statement 
	 * @param startID Starting ID Value to align the PK updations
	 * @throws Exception If any exceptions occurs while executing the update queries
	 */
	private static void executeDependantUpdates(Statement stmt, long startID) throws Exception
	{
		//LAExpression updation
		if(isPostgres){
			executeQuery(stmt, "update LAExpression set VALUE = CASE WHEN VALUE::bigint >= " + startID + " THEN VALUE::bigint ELSE VALUE::bigint+" + startID + " END where COLUMN_NAME in ('FORMATID','APPID','REPORTID','CompType')");
		} else if(isMssql){
			executeQuery(stmt, "update LAExpression set VALUE = CONVERT(nvarchar(200), CASE WHEN CONVERT(bigint, CAST(VALUE as nvarchar(200))) >= "+startID+" THEN CONVERT(bigint, CAST(VALUE as nvarchar(200))) ELSE CONVERT(bigint, CAST(VALUE as nvarchar(200))) +"+startID+" END) where COLUMN_NAME in ('FORMATID','APPID','REPORTID','CompType')");
		} else {
			executeQuery(stmt, "update LAExpression set VALUE = CASE WHEN VALUE >= " + startID + " THEN VALUE ELSE VALUE+" + startID + " END where COLUMN_NAME in ('FORMATID','APPID','REPORTID','CompType')");
		}

		//UserResourceView updation
		ResultSet rs=stmt.executeQuery("select VIEW_ID,VIEW_RESOURCE from UserResourceView where VIEW_RESOURCE != '1=1'");

		// Results are gathered first and updated afterwards, because executing another statement
		// on the same Statement closes the open ResultSet.
		ArrayList<Long> viewIDList  = new ArrayList<Long>();
		ArrayList<String> newResourceList  = new ArrayList<String>();

		while(rs.next()){
			viewIDList.add(rs.getLong("VIEW_ID"));
			String resources = rs.getString("VIEW_RESOURCE");
			String[] resourceArray = resources.split(",");
			String newResources = "";
			for(int i=0; i<resourceArray.length; i++){
				long currentResource = Long.parseLong(resourceArray[i]);
				// Each ID in the list is shifted on its own. Example with startID 10000: "5,12000"
				// becomes "10005,12000".
				long convertedResource = currentResource >= startID?currentResource:currentResource+startID;
				newResources += convertedResource;
				// A comma follows every converted ID except the last one.
				newResources = i == resourceArray.length-1 ? newResources:newResources+",";
			}
			newResourceList.add(newResources);
		}

		// The two lists are filled together, so index i pairs a VIEW_ID with its rebuilt list.
		for(int i=0; i<viewIDList.size(); i++){
			executeQuery(stmt,"update UserResourceView set VIEW_RESOURCE = '"+newResourceList.get(i)+"' where VIEW_ID = "+viewIDList.get(i));
		}

		System.out.println("Dependant Tables updated successfully");
	}

	/**
	 * Method to set the server type to DS and flag the conversion
	 * @param stmt Statement
	 * @throws Exception If the fallback update queries fail
	 */
	private static void setServerType(Statement stmt) throws Exception
	{
		try{
			if(isPostgres){
				// On Postgres the old row is deleted first so that the insert does not collide. A
				// failed insert falls through to its update.
				stmt.execute("delete from SystemConfigurations where CONF_NAME='server.type'");
			}
			 stmt.execute("insert into SystemConfigurations values('server.type','DS')");
		}catch(Exception e){
			 stmt.execute("update SystemConfigurations set CONF_VALUE='DS' where CONF_NAME='server.type'");
		}
		// The isMSConversion flag is written as an insert that falls back to an update when the
		// row already exists, the same way as server.type.
		try{
			 stmt.execute("insert into SystemConfigurations values ('isMSConversion','true')");
		}catch(Exception e){
			 stmt.execute("update SystemConfigurations set CONF_VALUE='true' where CONF_NAME='isMSConversion'");
		}
		 System.out.println("Server noted as Converted Collector");
	}

	/**
	 * Failures are logged and rethrown, so a failed statement triggers the rollback in main.
	 */
	private static void executeQuery(Statement stmt, String query) throws Exception
	{
		try
		{
			stmt.execute(query);
		}
		catch(Exception e)
		{
			System.out.println("Exception while executing the query ::::::: "+query);
			e.printStackTrace();
			throw e;
		}		
	}

	/**
	 * This runs only after the commit. A failed delete is just printed, so it cannot undo the
	 * conversion.
	 */
	private static void removeTablesToSync()
	{
		try
		{
			File fileObj = new File(System.getProperty("server.home") + File.separator + "server" + File.separator + "conf" + File.separator + "TablesToSync.xml");
			if(fileObj.exists())
			{
				System.out.println("TablesToSync.xml delete status ::::::: "+fileObj.delete());
			}
		}
		catch(Exception e)
		{
			System.out.println("Exception deleting the TablesToSync.xml");
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads build.properties, replaces server.type, and writes the whole file back. Errors are
	 * printed and not rethrown.
	 */
	private static void editServerTypeInBuildProperties(String serverType)
	{
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		try
		{
			File buildPropLocation = new File(System.getProperty("server.home") + File.separator + "troubleshooting" + File.separator + "build.properties");
			Properties prop = new Properties();
			fis = new FileInputStream(buildPropLocation);
			prop.load(fis);
		
			prop.put("server.type", serverType);
			// The input stream is closed before the same file is reopened for writing.
			fis.close();
			
			fos = new FileOutputStream(buildPropLocation);
			prop.store(fos, null);
			fos.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try 
			{
				if(fis != null)
				{
					fis.close();
				}
				if(fos != null)
				{
					fos.close();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public static void main(String args[])
	{
		//Start ID read from enterprise.txt
		String filePath = System.getProperty("server.home") + File.separator + "enterprise.txt";

		System.out.println("enterprise.txt location is "+filePath);

		Properties entProp = new Properties();
		try
		{
			FileInputStream entFis = new FileInputStream(new File(filePath));
			try
			{
				entProp.load(entFis);
			}
			finally
			{
				entFis.close();
			}
		}
		catch(Exception exc)
		{
			System.out.println("Exception while loading enterprise.txt into Properties");
			exc.printStackTrace();
			return;
		}

		// An error key in enterprise.txt means registration failed, so nothing is changed.
		if(entProp.getProperty("error")!=null)
		{
			System.out.println("Exit due to error during register");
			return;
		}

		// This value is the offset and threshold used by every update step below.
		long startID = Long.parseLong(entProp.getProperty("server.startidrange"));
		Connection conn = null;
		Statement stmt = null;

		try
		{
			String dbserver = ChangeDBServer.getActiveDBName();
			System.out.println("Database Type :::::::::: "+dbserver);
			// Any other database name keeps both flags false, which selects the MySQL-style
			// statements.
			if ("mssql".equals(dbserver)) {
				isMssql = true;
			} else if ("postgres".equals(dbserver)) {
				isPostgres = true;
			}
			conn = ConnectionUtil.getConnection(dbserver);
			stmt = conn.createStatement();

			try
			{
				// MSSQL and Postgres use explicit transaction statements. The other dialect turns
				// off autocommit, so every step runs in one unit of work.
				if (isMssql || isPostgres) {
					executeQuery(stmt, "BEGIN TRANSACTION");
				} else {
					executeQuery(stmt, "set autocommit=0");
				}
				executeTablePKUpdates(stmt,startID);
				executeDependantUpdates(stmt,startID);
				executeSeqGenStateUpdate(stmt, startID);
				setServerType(stmt);
				// The other dialect turns autocommit back on only after the commit.
				if (isMssql || isPostgres) {
					executeQuery(stmt, "COMMIT TRANSACTION");
				} else {
					executeQuery(stmt, "COMMIT");
					executeQuery(stmt, "set autocommit=1");
				}
				
				removeTablesToSync();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				System.out.println("Going to Rollback due to Exception");

				try
				{
					// The rollback path also turns autocommit back on for the other dialect. A
					// failed rollback is printed and not rethrown.
					if (isMssql || isPostgres) {
						executeQuery(stmt, "ROLLBACK TRANSACTION");
					} else {
						executeQuery(stmt, "ROLLBACK");
						executeQuery(stmt, "set autocommit=1");
					}
				}
				catch(Exception ex)
				{
					System.out.println("Unable to Rollback");
					ex.printStackTrace();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(stmt != null)
				{
					stmt.close();
				}
				if(conn != null)
				{
					conn.close();
				}
				// The database is shut down after the connection is closed, on success and on
				// failure alike.
				ConnectionUtil.shutDownDB();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}     
		}
	}

}
