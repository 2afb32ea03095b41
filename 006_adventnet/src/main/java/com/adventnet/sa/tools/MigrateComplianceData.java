/*
 * Moves hourly compliance counts from older trend and important-event tables into new time-stamped
 * Comp_Hr_Trend tables, each registered with a row in MetaTable. main builds the object, runs
 * startMigrating, then closes the connection, shuts the database down and asks the web server to
 * reload its table cache. The constructor opens the log, reads the database type, seeds and loads
 * the MigrateTables work list, and sets the SQL wrapping for that type. For each listed table,
 * startMigrating aggregates rows into the shared Comp_Hr_Trend_Dump table, and checkForSplit moves
 * the dump into a dated table once it is large or the last table is done. Every statement goes
 * through execute, which sets the shared queryFailed flag that both startMigrating and
 * checkForSplit reset and read.
 */
package com.adventnet.sa.tools;

import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;

import com.adventnet.la.tools.ConnectionUtil;
import com.adventnet.la.util.LAClientUtil;
import com.adventnet.la.util.LAInstallUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MigrateComplianceData
{

	/**
	 * Log written by writeToLog, opened in the constructor in the current working directory; if
	 * opening fails it stays null.
	 */
	private BufferedWriter logout = null;

	/**
	 * Root directory for the datasource configuration and bindings files read by getActiveDBServer
	 * and refreshMetaTableCache.
	 */
	private String homeDir = System.getProperty("server.home");

	private Connection con = null;

	private String sep = File.separator;

	/**
	 * Adapter name from datasource-configuration.xml; only "mysql" and "mssql" change the SQL, and
	 * getCreateQuery emits MySQL DDL for any value other than "mssql".
	 */
	private String dbType;

	/**
	 * Prefix placed before the column list of every select that feeds a Comp_Hr_Trend insert; set
	 * by initVariables.
	 */
	private String startString;

	/**
	 * Suffix closing that select; empty unless the prefix opened a parenthesis.
	 */
	private String endString;

	/**
	 * Source table names, newest START_TIME first, filled by initTableList.
	 */
	private ArrayList tableLists = null;

	/**
	 * Set by execute when any statement fails; callers clear it before a group of statements and
	 * read it afterwards.
	 */
	private boolean queryFailed = false;

	/**
	 * The order matters: initConnection sets dbType, which initTables and initVariables read, and
	 * initTables must seed MigrateTables before initTableList reads it. Failures are printed
	 * rather than thrown, so construction always completes even with a null connection.
	 */
	public MigrateComplianceData()
	{
		try
		{
			logout = new BufferedWriter(new FileWriter("MigrateComplianceData.log"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		initConnection();
		initTables();
		initTableList();
		initVariables();
	}

	public String getDbType()
	{
		return dbType;
	}

	private void initConnection()
	{
		try
		{
			// The adapter name chooses the connection; if reading it throws, both dbType and con
			// stay null.
			dbType = getActiveDBServer();
			con = ConnectionUtil.getConnection(dbType);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void initTables()
	{
		Statement stmt = null;
		try
		{
			stmt = con.createStatement();
			// The CREATE succeeds only on the first run; later runs throw here, so the seed insert
			// is skipped and the entries left by an earlier run are kept. On mssql, select into
			// with where 1=0 copies MetaTable's column types without copying rows.
			String query = "CREATE TABLE `MigrateTables` (`TABLE_NAME` varchar(70) NOT NULL, `START_TIME` timestamp NOT NULL default CURRENT_TIMESTAMP on update CURRENT_TIMESTAMP) ENGINE=InnoDB";
			if ("mssql".equals(dbType))
			{
				query = "select LOOKUP_TABLENAME as TABLE_NAME, START_TIME into MigrateTables from MetaTable where 1=0";
			}
			stmt.execute(query);
			System.out.println("MigrateTables is created");

			// Copies the lookup table name and START_TIME of each MetaTable entry whose TABLE_NAME
			// is one of the three source kinds.
			query = "insert into MigrateTables select LOOKUP_TABLENAME as TABLE_NAME, START_TIME from MetaTable where TABLE_NAME in ('EventLog_Hr_Trend', 'ImportantEvents', 'Comp_EventLog_Hr_Trend')";
			stmt.execute(query);

		}
		catch (Exception e)
		{
			// Reached for any failure of either statement, including an insert that fails after
			// the create succeeded.
			System.out.println("Table Already created hence skipping the insert part");
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (SQLException e1)
			{
			}
			finally
			{
				stmt = null;
			}
		}
	}

	private void initTableList()
	{
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			tableLists = new ArrayList();
			stmt = con.createStatement();
			// Descending START_TIME puts the oldest table last, and startMigrating forces a split
			// after that last table.
			rs = stmt.executeQuery("select TABLE_NAME from MigrateTables order by START_TIME desc");
			while (rs.next())
			{
				tableLists.add(rs.getString("TABLE_NAME"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (SQLException se)
			{
			}
		}
		System.out.println("tableLists ::::: " + tableLists);
	}

	private void initVariables()
	{
		System.out.println("DBType ::::: " + dbType);
		// Example: on mysql the insert becomes "insert into Comp_Hr_Trend_Dump (select NULL, HOUR,
		// HOSTID, ...)", which gives five values for CID, HOUR, HOSTID, RID, EVT_CNT; otherwise "
		// select HOUR, ..." gives four, and the server fills the identity CID.
		startString = " select ";
		endString = "";
		if ("mysql".equals(dbType))
		{
			// On mysql a leading NULL is selected for the auto-increment CID column
			startString = " (select NULL, ";
			endString = ")";
		}
	}

	private void startMigrating()
	{
		System.out.println("\n\nPlease wait ! Migrating older compliance data......\n\n");
		writeToLog("Tables to Migrate: " + tableLists);

		// With an empty list the loop is skipped, and only the split of a leftover dump and the
		// drops below run.
		int len = tableLists.size();
		// Only the last index sets this; with three tables, only the third forces a split whatever
		// the row count.
		boolean isFinalTable = false;
		boolean incomplete = false;
		if (len == 0)
		{
			// A dump kept by a failed split of an earlier run still holds rows whose MigrateTables
			// entries are already gone: write them out before the dump is dropped below. Without
			// a dump the count query in checkForSplit fails and nothing is written.
			queryFailed = false;
			checkForSplit(true);
			incomplete = queryFailed;
		}

		for (int i = 0; i < len; i++)
		{
			if (i == (len - 1))
			{
				isFinalTable = true;
			}

			System.out.print(".");
			String tableName = (String) tableLists.get(i);
			writeToLog("Processing table: " + tableName);
			writeToLog("Table Start time : " + new Date());

			String query = "";
			queryFailed = false;
			// CREATE IF NOT EXISTS, so a dump left by an interrupted run is reused and added to.
			execute(getCreateQuery("Comp_Hr_Trend_Dump"));

			// Lookup names are matched by prefix; a name matching none of the three prefixes runs
			// no insert and only has its entry deleted.
			if (tableName.startsWith("Comp_EventLog_Hr_Trend"))
			{
				// The CASE maps EVENTID, and for logon events CLIENT, to a category name that is
				// joined to AuditPolicyCategory; rows whose CASE yields NULL match no category and
				// drop out. Counts are summed per host, hour and category id, which is stored as
				// RID.
				query = "insert into Comp_Hr_Trend_Dump "
						+ startString
						+ "HOUR, HOSTID, CATEGORY_ID as RID, SUM(EVT_CNT) as EVT_CNT from "
						+ tableName
						+ ", AuditPolicyCategory where CATEGORY_NAME= "
						+ "CASE WHEN EVENTID in (528,540,4624) THEN "
						+ "CASE WHEN CLIENT in ('2','7','10','11') THEN 'SUCCESS_USER_LOGON' ELSE 'SUCCESS_NETWORK_LOGON' END "
						+ "WHEN EVENTID in (538,4634) THEN "
						+ "CASE WHEN CLIENT in ('2','7','10','11') THEN 'USER_LOGOFF' ELSE 'NETWORK_LOGOFF' END "
						+ "WHEN EVENTID in (529,530,531,532,533,534,535,536,537,539,4625) THEN "
						+ "CASE WHEN CLIENT in ('2','7','10','11') THEN 'FAIL_USER_LOGON' ELSE 'FAIL_NETWORK_LOGON' END "
						+ "WHEN EVENTID in (682,4778) THEN 'CONNECT' "
						+ "WHEN EVENTID in (683,4779) THEN 'DISCONNECT' "
						+ "WHEN EVENTID in (672,673,674,4768,4769,4770) THEN 'SUCCESS_PREAUTH' "
						+ "WHEN EVENTID in (678,680,4774,4776) THEN 'SUCCESS_POSTAUTH' "
						+ "WHEN EVENTID in (675,676,677,4771,4772,4773) THEN 'FAIL_PREAUTH' "
						+ "WHEN EVENTID in (681,4777) THEN 'FAIL_POSTAUTH' "
						+ "WHEN EVENTID in (624,4720) THEN 'USER_CREATED' "
						+ "WHEN EVENTID in (625,626,627,628,629,642,4721,4722,4723,4724,4725,4738) THEN 'USER_MODIFIED' "
						+ "WHEN EVENTID in (630,4726) THEN 'USER_DELETED' "
						+ "WHEN EVENTID in (644,4740) THEN 'USER_LOCKOUT' "
						+ "WHEN EVENTID in (645,4741) THEN 'COMPUTER_CREATED' "
						+ "WHEN EVENTID in (646,4742) THEN 'COMPUTER_MODIFIED' "
						+ "WHEN EVENTID in (647,4743) THEN 'COMPUTER_DELETED' "
						+ "WHEN EVENTID in (631,635,648,653,658,663,4727,4731,4744,4749,4754,4759) THEN 'GROUP_CREATED' "
						+ "WHEN EVENTID in (632,633,636,637,639,641,643,649,650,651,654,655,656,659,660,661,664,665,666,668,4728,4729,4732,4733,4735,4737,4739,4745,4746,4747,4750,4751,4752,4755,4756,4757,4760,4761,4762,4764) THEN 'GROUP_MODIFIED' "
						+ "WHEN EVENTID in (634,638,652,657,662,667,4730,4734,4748,4753,4758,4763) THEN 'GROUP_DELETED' "
						+ "WHEN EVENTID in (560,565,566,4656,4661,4662) THEN 'OBJECT_ACCESSED' "
						+ "WHEN EVENTID in (563,564,4659,4660) THEN 'OBJECT_DELETED' "
						+ "WHEN EVENTID in (561) THEN 'ALLOCATED' "
						+ "WHEN EVENTID in (562,4658) THEN 'CLOSED' "
						+ "WHEN EVENTID in (512,4608) THEN 'STARTUP' "
						+ "WHEN EVENTID in (513,4609) THEN 'SHUT_DOWN' "
						+ "WHEN EVENTID in (514,515,516,518,519,520,4610,4611,4612,4614,4615,4616) THEN 'SECURITY_EVENTS' "
						+ "WHEN EVENTID in (517,1102) THEN 'AUDIT_CLEARED' "
						+ "WHEN EVENTID in (608,4704) THEN 'ASSIGNED' "
						+ "WHEN EVENTID in (609,4705) THEN 'REMOVED' "
						+ "WHEN EVENTID in (610,4706) THEN 'DOMAIN_ADDED' "
						+ "WHEN EVENTID in (611,4707) THEN 'DOMAIN_REMOVED' "
						+ "WHEN EVENTID in (612,4719) THEN 'AUDIT_CHANGES' "
						+ "WHEN EVENTID in (592,4688) THEN 'PROCESS_CREATED' "
						+ "WHEN EVENTID in (593,4689) THEN 'PROCESS_EXITED' "
						+ "WHEN EVENTID in (594,4690) THEN 'PROCESS_DUPLICATED' "
						+ "WHEN EVENTID in (595) THEN 'PROCESS_ACCESSED' " + "END group by HOSTID, HOUR, CATEGORY_ID "
						+ endString;
				execute(query);

				// A second pass adds listed events that carry a user name other than empty or '-'
				// under the USER_ACTION category, so one source row can add to two categories.
				query = "insert into Comp_Hr_Trend_Dump "
						+ startString
						+ "HOUR, HOSTID, CATEGORY_ID as RID, SUM(EVT_CNT) as EVT_CNT from "
						+ tableName
						+ ", AuditPolicyCategory where ((EVENTID in (517,552,560,563,565,566,576,592,593,595,609,610,611,612,617,618,619,642,644,646,672,676)) or (EVENTID between 528 and 540)"
						+ " or (EVENTID between 627 and 630) or (EVENTID between 680 and 683) or (EVENTID in (4612,4648,4656,4659,4661,4664,4672,4688,4689,4691,4705,4706,4719,4714,4715"
						+ ",4738,4740,4742,4768,4772))) and USER_NAME NOT LIKE ('') and USER_NAME NOT LIKE ('-') and CATEGORY_NAME='USER_ACTION' group by HOSTID, HOUR, CATEGORY_ID "
						+ endString;
				execute(query);
			}
			else if (tableName.startsWith("EventLog_Hr_Trend"))
			{
				// Only System and Application rows are used, and each row's five count columns are
				// summed into one EVT_CNT.
				query = "insert into Comp_Hr_Trend_Dump "
						+ startString
						+ "HOUR, HOSTID, CATEGORY_ID as RID, SUM(ERROR_CNT + WARNING_CNT + INFORMATION_CNT + SUCCESS_CNT + FAILURE_CNT) as EVT_CNT from "
						+ tableName
						+ ", AuditPolicyCategory where TYPE in ('System', 'Application') and CATEGORY_NAME= "
						+ "CASE WHEN SOURCE in ('Windows Update Agent','Microsoft-Windows-WindowsUpdateClient') and EVENTID in (27,28,38,39) THEN 'AVAILABILITY' "
						+ "WHEN SOURCE in ('Windows Update Agent','Microsoft-Windows-WindowsUpdateClient') and EVENTID in (16,29,30,32) THEN 'CONNECTIVITY' "
						+ "WHEN SOURCE in ('Windows Update Agent','Microsoft-Windows-WindowsUpdateClient') and EVENTID in (25,26,34,35,36,37,40) THEN 'DETECTED' "
						+ "WHEN SOURCE in ('Windows Update Agent','Microsoft-Windows-WindowsUpdateClient') and EVENTID in (17,18,31,33,41) THEN 'DOWNLOADED' "
						+ "WHEN SOURCE in ('Windows Update Agent','Microsoft-Windows-WindowsUpdateClient') and EVENTID in (19,20,21,22,23,24,4377) THEN 'INSTALLED' "
						+ "WHEN SOURCE in ('Microsoft-Windows-Windows Defender') and (EVENTID between 1000 and 1005) THEN 'SCAN' "
						+ "WHEN SOURCE in ('Microsoft-Windows-Windows Defender') and (EVENTID between 1006 and 1010) THEN 'SPYWARE_REMOVED' "
						+ "WHEN SOURCE in ('Microsoft-Windows-Windows Defender') and EVENTID in (2002,2003,5007,5008) THEN 'UPDATED' "
						+ "WHEN SOURCE in ('Service Control Manager') and EVENTID in (7035) THEN 'SERVICE_STARTED' "
						+ "WHEN SOURCE in ('Service Control Manager') and EVENTID in (7036) THEN 'SERVICE_STOPPED' "
						+ "WHEN SOURCE in ('Service Control Manager') and (EVENTID between 7000 and 7034) THEN 'SERVICE_FAILED' "
						+ "WHEN SOURCE in ('MsiInstaller') and EVENTID in (11707,11728) THEN 'SOFTWARE_INSTALLED' "
						+ "WHEN SOURCE in ('MsiInstaller') and EVENTID in (11724) THEN 'SOFTWARE_REMOVED' "
						+ "WHEN SOURCE in ('MsiInstaller') and EVENTID in (7023) THEN 'SOFTWARE_EXPIRED' "
						+ "WHEN SOURCE in ('ntbackup','Microsoft-Windows-Backup') and EVENTID in (1,8000) THEN 'BACKUP_STARTED' "
						+ "WHEN SOURCE in ('ntbackup','Microsoft-Windows-Backup') and EVENTID in (4,8001) THEN 'BACKUP_FINISHED' "
						+ "WHEN SOURCE in ('ntbackup','Microsoft-Windows-Backup') and (EVENTID in (8010,8011,8017) or (EVENTID between 5 and 100) or (EVENTID between 517 and 528)) "
						+ "THEN 'BACKUP_FAILED' "
						+ "WHEN SOURCE in ('ntbackup','Microsoft-Windows-Backup') and EVENTID in (192,8002) THEN 'RESTORE_STARTED' "
						+ "WHEN SOURCE in ('ntbackup','Microsoft-Windows-Backup') and EVENTID in (194,8003) THEN 'RESTORE_FINISHED' "
						+ "WHEN SOURCE in ('ntbackup','Microsoft-Windows-Backup') and ((EVENTID between 194 and 245) or (EVENTID between 706 and 774)) THEN 'RESTORE_FAILED' "
						+ "END group by HOSTID, HOUR, CATEGORY_ID " + endString;
				execute(query);
			}
			else if (tableName.startsWith("ImportantEvents"))
			{
				// The first half maps three IE_NAME values to logon categories, and the second
				// adds the same events with a real user name under USER_ACTION. The union drops
				// any row that is identical in both halves, and with the mysql wrapping each half
				// is parenthesised.
				query = "insert into Comp_Hr_Trend_Dump " + startString
						+ "HOUR, HOSTID, CATEGORY_ID as RID, SUM(EVENT_CNT) as EVT_CNT from " + tableName
						+ ", AuditPolicyCategory where IE_NAME IS NOT NULL and IE_NAME != '' and"
						+ " CATEGORY_NAME= " + "CASE WHEN IE_NAME in ('Successful User Logon') THEN 'SUCCESS_USER_LOGON' "
						+ "WHEN IE_NAME in ('Successful User Logoff') THEN 'USER_LOGOFF' "
						+ "WHEN IE_NAME in ('Unsuccessful User Logon') THEN 'FAIL_USER_LOGON' "
						+ "END group by HOSTID, HOUR, CATEGORY_ID " + endString + " union " + startString
						+ "HOUR, HOSTID, CATEGORY_ID as RID, SUM(EVENT_CNT) as EVT_CNT from " + tableName
						+ ", AuditPolicyCategory where IE_NAME IS NOT NULL and IE_NAME != '' and"
						+ " IE_NAME in ('Successful User Logon','Successful User Logoff','Unsuccessful User Logon') and"
						+ " CATEGORY_NAME='USER_ACTION' and USER_NAME NOT LIKE ('') and USER_NAME NOT LIKE ('-')"
						+ " group by HOSTID, HOUR, CATEGORY_ID " + endString;
				execute(query);
			}
			writeToLog("Table End time : " + new Date());
			// The entry is removed only after this table's inserts succeed, so an interrupted run
			// resumes with the remaining tables.
			if (queryFailed)
			{
				incomplete = true;
			}
			else
			{
				// The table name is placed directly inside the quoted literal of the delete.
				execute("delete from MigrateTables where TABLE_NAME='" + tableName + "'");
			}
			// This runs even after a failed insert, so rows already in the dump can still be moved
			// out or pushed past the size limit; a failure inside the split also marks the run
			// incomplete.
			checkForSplit(isFinalTable);
			incomplete = incomplete || queryFailed;
		}
		// If a failure left the run incomplete, MigrateTables and the dump are kept so the next
		// run resumes from them.
		if (incomplete)
		{
			System.out.println("\nData Migration did not complete, please run it again.......");
			return;
		}
		// Both working tables are dropped only after every listed table has been processed
		// without a failed query.
		execute("drop table Comp_Hr_Trend_Dump");
		execute("drop table MigrateTables");
		System.out.println("\nData Migration completed successfully.......");	
	}

        /**
         * Posts to the RefreshMetaTableCache servlet at this host's address, using the web port
         * read from sample-bindings.xml, so the server picks up the MetaTable rows added here. On
         * status 200 it prints the first response line; any other status or exception prints a
         * warning to restart the service.
         */
        private void refreshMetaTableCache() {
            try {
			CookieModule.setCookiePolicyHandler(null);

			InetAddress inetAddress = InetAddress.getLocalHost();
			String serverIP = inetAddress.getHostAddress();

			String webProtocol = LAClientUtil.getWebProtocol();
			int webPort = LAInstallUtil.getWebServerPort(homeDir + sep+"server"+sep+"conf"+sep+"sample-bindings.xml");
			URL completeURL = new URL(webProtocol + "://" +serverIP +":"+ webPort + "/event/servlet/RefreshMetaTableCache");
			HTTPConnection conn = new HTTPConnection(completeURL);
			HTTPResponse rsp = conn.Post(completeURL.getFile());
			if (rsp.getStatusCode() == 200) {
				BufferedReader br = new BufferedReader(new InputStreamReader(rsp.getInputStream()));
				System.out.println(br.readLine());
			} else {
				System.out.println("WARNING: Problem while clearing table cache, please restart the EventLog Analyzer service");
			}

		} catch (Exception e) {
			System.out.println("ERROR: Problem while clearing table cache, please restart the EventLog Analyzer service");
		}
	}

	/**
	 * Builds idempotent DDL for a table with CID, HOUR, HOSTID, RID and EVT_CNT. The same three
	 * index names are used for every table it creates, both the dump and each dated table.
	 */
	private String getCreateQuery(String tName)
	{
		String query = "";
		try
		{
			query = "CREATE TABLE IF NOT EXISTS `" + tName + "` ("
					+ "`CID` bigint(19) NOT NULL auto_increment," + "`HOUR` datetime NOT NULL,"
					+ "`HOSTID` bigint(19) NOT NULL default '0'," + "`RID` bigint(19) NOT NULL default '0'," + "`EVT_CNT` bigint(19) NOT NULL default '0',"
					+ "PRIMARY KEY  (`CID`)," + "KEY `Comp_Hr_Trend_CIDX1` (`HOUR`)," + "KEY `Comp_Hr_Trend_CIDX2` (`HOSTID`),"
					+ "KEY `Comp_Hr_Trend_CIDX3` (`RID`)" + ") ENGINE=InnoDB";

			if ("mssql".equals(dbType))
			{
				// On mssql the sysobjects check gives the same create-once behaviour as IF NOT
				// EXISTS, and CID becomes an IDENTITY column.
				query = "IF NOT EXISTS (select * from sysobjects where name='" + tName + "' and xtype='U') " + "BEGIN "
						+ "CREATE TABLE " + tName + " (" + "CID bigint  IDENTITY  NOT NULL , "
						+ "HOUR datetime  DEFAULT  GETDATE() NOT NULL , " + "HOSTID bigint  DEFAULT  '0' NOT NULL , "
						+ "RID bigint DEFAULT  '0' NOT NULL , " + "EVT_CNT bigint  DEFAULT  '0' NOT NULL , "
						+ "PRIMARY KEY  (CID) );" + "CREATE INDEX Comp_Hr_Trend_CIDX1 ON " + tName + "  ( HOUR );"
						+ "CREATE INDEX Comp_Hr_Trend_CIDX2 ON " + tName + "  ( HOSTID );"
						+ "CREATE INDEX Comp_Hr_Trend_CIDX3 ON " + tName + "  ( RID ); " + "END";
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return query;
	}

	/**
	 * Moves the dump into a dated table when it passes 500000 rows or when isFinalTable is set. If
	 * the dump does not exist, the count query throws, the stack trace is printed, and queryFailed
	 * is left unchanged.
	 */
	private void checkForSplit(boolean isFinalTable)
	{
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.createStatement();
			rs = stmt.executeQuery("select count(*) as Total_Count from Comp_Hr_Trend_Dump");
			long count = 0;
			if (rs.next())
			{
				try
				{
					// The count is read as a string and parsed, so any numeric column type works;
					// if parsing fails, count stays 0 and only isFinalTable can start a split.
					count = Long.parseLong(rs.getString("Total_Count"));
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

			// Example: 500000 rows are kept in the dump, 500001 rows start a split.
			if (count > 500000 || isFinalTable)
			{
				// The 14-digit second-resolution stamp is the table suffix; two splits in the same
				// second would share one name, and the IF NOT EXISTS create would then reuse that
				// table.
				String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				writeToLog("MetaTable entry for table Comp_Hr_Trend_" + date);
				execute(getCreateQuery("Comp_Hr_Trend_" + date));
				queryFailed = false;
				// The inner join drops dump rows whose HOSTID has no Hosts row, and the SUM merges
				// rows from several source tables that share HOUR, HOSTID and RID.
				execute("INSERT INTO Comp_Hr_Trend_" + date + " " + startString
						+ " HOUR, HOSTID, RID, SUM(EVT_CNT) as EVT_CNT from Comp_Hr_Trend_Dump "
						+ "inner join Hosts on Hosts.HOST_ID=Comp_Hr_Trend_Dump.HOSTID "
						+ "group by HOUR, HOSTID, RID " + endString);
				// On a failed copy the dump keeps its rows for a later split or run, and the dated
				// table may already exist with no rows.
				if (queryFailed)
				{
					return;
				}
				// Dropping and recreating the dump empties it for the next tables.
				execute("drop table Comp_Hr_Trend_Dump");
				execute(getCreateQuery("Comp_Hr_Trend_Dump"));
				// Registers the dated table with the min and max HOUR it holds; a failure here
				// sets queryFailed, which the caller adds to the incomplete flag.
				execute("insert into MetaTable select 'Comp_Hr_Trend', min(HOUR), max(HOUR), -1, -1, 'Comp_Hr_Trend_"
						+ date + "', 'SUCCESS', '4010' from Comp_Hr_Trend_" + date);

			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (SQLException se)
			{
			}
		}
	}

	/**
	 * Returns the name attribute of the first adapter element in datasource-configuration.xml. If
	 * there is no adapter element, getAttribute is called on null and the resulting exception
	 * reaches initConnection.
	 */
	private String getActiveDBServer() throws Exception
	{
		final DocumentBuilderFactory docFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		docBuilder.setEntityResolver(new EntityResolver()
		{
			// DTD references resolve to localhost.dtd in the working directory, created empty if
			// it is missing, so parsing reads a local file.
			public InputSource resolveEntity(String publicId, String systemId)
			{
				try
				{
					new File("localhost.dtd").createNewFile();
					return new InputSource(new FileInputStream("localhost.dtd"));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return null;
			}
		});
		String dsfile = homeDir + sep + "server" + sep;
		dsfile += "conf" + sep + "datasource-configuration.xml";
		Document doc = docBuilder.parse(dsfile);
		NodeList adapter = doc.getElementsByTagName("adapter");
		Element element = (Element) adapter.item(0);
		return element.getAttribute("name");
	}

	/**
	 * Each line is flushed at once so the log survives an abrupt exit; IOExceptions are dropped.
	 */
	private void writeToLog(String msg)
	{
		try
		{
			logout.write(msg);
			logout.newLine();
			logout.flush();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * The connection is closed before the log; if closing it throws, the log is not closed.
	 */
	private void closeConnection()
	{
		try
		{
			if (con != null)
			{
				con.close();
			}
			if (logout != null)
			{
				logout.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The order matters: migrate, close the connection, shut the database down, then refresh the
	 * server's cache over HTTP. An exception thrown from any step skips the steps after it.
	 */
	public static void main(String[] args)
	{
		try
		{
			MigrateComplianceData mbpu = new MigrateComplianceData();
			mbpu.startMigrating();
			mbpu.closeConnection();
			mbpu.stopDBServer();
                        mbpu.refreshMetaTableCache();
		}
		catch (Exception e)
		{
			// ignore..
		}
	}

	/**
	 * Shuts down the database through ConnectionUtil after migration; errors are only printed.
	 */
	private void stopDBServer()
	{
		try
		{
			ConnectionUtil.shutDownDB();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Each statement gets its own Statement. Errors are logged and set queryFailed, not thrown,
	 * so the migration carries on past a failed query.
	 */
	private void execute(String exeQuery)
	{
		Statement stmt = null;
		try
		{
			stmt = con.createStatement();
			writeToLog("Query <-> " + exeQuery);
			// The logged status is JDBC's execute result: true when the statement returned a
			// result set, false for an update count or no result.
			writeToLog("status <-> " + stmt.execute(exeQuery));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			writeToLog("status <-> " + e);
			queryFailed = true;
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (SQLException e1)
			{
			}
			finally
			{
				stmt = null;
			}
		}
	}
}
