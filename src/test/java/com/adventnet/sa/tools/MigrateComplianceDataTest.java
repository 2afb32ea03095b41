/*
 * Seeds a throwaway MySQL database with three hourly trend tables and their MetaTable rows, starts
 * a server, and runs MigrateComplianceData from a second home pointed at that database and at the
 * server's port. The test then reads back the new Comp_Hr_Trend MetaTable entry, the split table
 * it names and the absence of the helper tables, and checks that the tool reported the cache
 * refresh. The database is dropped in a finally, so a failed run leaves nothing behind.
 */
package com.adventnet.sa.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import testsupport.ServerHome;

/** The migration's SQL is written for MySQL and SQL Server: it runs on the local MySQL (MariaDB). */
class MigrateComplianceDataTest {

    /**
     * Hosts 1 and 2 and the five AuditPolicyCategory rows supply the host and category ids that
     * the migrated rows are keyed by.
     */
    private static final String[] SEED = {
        "CREATE TABLE MetaTable (TABLE_NAME VARCHAR(100), START_TIME DATETIME, END_TIME DATETIME, START_ID BIGINT, END_ID BIGINT,"
                + " LOOKUP_TABLENAME VARCHAR(100), STATUS VARCHAR(20), VERSION VARCHAR(20))",
        "CREATE TABLE Hosts (HOST_ID BIGINT, HOST_NAME VARCHAR(100))",
        "CREATE TABLE AuditPolicyCategory (CATEGORY_ID BIGINT, CATEGORY_NAME VARCHAR(50))",
        "CREATE TABLE Comp_EventLog_Hr_Trend_1 (HOUR DATETIME, HOSTID BIGINT, EVENTID INT, CLIENT VARCHAR(10), USER_NAME VARCHAR(50), EVT_CNT BIGINT)",
        "CREATE TABLE EventLog_Hr_Trend_1 (HOUR DATETIME, HOSTID BIGINT, EVENTID INT, TYPE VARCHAR(20), SOURCE VARCHAR(100), ERROR_CNT BIGINT,"
                + " WARNING_CNT BIGINT, INFORMATION_CNT BIGINT, SUCCESS_CNT BIGINT, FAILURE_CNT BIGINT)",
        "CREATE TABLE ImportantEvents_1 (HOUR DATETIME, HOSTID BIGINT, IE_NAME VARCHAR(100), USER_NAME VARCHAR(50), EVENT_CNT BIGINT)",
        "INSERT INTO Hosts VALUES (1, 'web01'), (2, 'dc01')",
        "INSERT INTO AuditPolicyCategory VALUES (1, 'SUCCESS_USER_LOGON'), (2, 'SUCCESS_NETWORK_LOGON'), (3, 'USER_ACTION'), (4, 'SERVICE_STARTED'), (5, 'FAIL_USER_LOGON')",
        "INSERT INTO Comp_EventLog_Hr_Trend_1 VALUES ('2024-01-01 10:00', 1, 528, '2', 'alice', 3), ('2024-01-01 10:00', 1, 528, '3', 'bob', 2),"
                + " ('2024-01-01 10:00', 1, 528, '2', '-', 4)",
        // host 3 is not in Hosts: its rows are left out
        "INSERT INTO EventLog_Hr_Trend_1 VALUES ('2024-01-01 10:00', 1, 7035, 'System', 'Service Control Manager', 0, 0, 2, 0, 0),"
                + " ('2024-01-01 10:00', 3, 7035, 'System', 'Service Control Manager', 0, 0, 9, 0, 0)",
        "INSERT INTO ImportantEvents_1 VALUES ('2024-01-01 11:00', 2, 'Unsuccessful User Logon', 'carol', 5)",
        "INSERT INTO MetaTable VALUES ('Comp_EventLog_Hr_Trend', '2024-01-01', '2024-01-02', -1, -1, 'Comp_EventLog_Hr_Trend_1', 'SUCCESS', '4010'),"
                + " ('EventLog_Hr_Trend', '2024-01-01', '2024-01-02', -1, -1, 'EventLog_Hr_Trend_1', 'SUCCESS', '4010'),"
                + " ('ImportantEvents', '2024-01-01', '2024-01-02', -1, -1, 'ImportantEvents_1', 'SUCCESS', '4010')",
    };

    private static Connection mysql(String db) throws Exception {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/" + db, "logserver", "logserver");
    }

    /**
     * Renders a result as space-separated columns with ';' after each row, so an empty result is
     * the empty string and a null column prints as null.
     */
    private static String rows(Statement s, String sql) throws Exception {
        StringBuilder rows = new StringBuilder();
        try (ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    rows.append(i > 1 ? " " : "").append(rs.getString(i));
                }
                rows.append(';');
            }
        }
        return rows.toString();
    }

    @Test
    void turnsTheTrendTablesIntoACompHrTrendTableAndTheServerRefreshesItsCache() throws Exception {
        // A hex suffix from nanoTime gives a database name unique to the run.
        String db = "migrate_" + Long.toHexString(System.nanoTime());
        try (ServerHome server = new ServerHome(); ServerHome tool = new ServerHome(); Connection admin = mysql("")) {
            admin.createStatement().execute("CREATE DATABASE " + db);
            try (Connection c = mysql(db); Statement s = c.createStatement()) {
                for (String sql : SEED) {
                    s.execute(sql);
                }
                server.newDatabase();
                server.startServer();
                // The tool's home gets the MySQL connection settings with the database name
                // swapped for the seeded one.
                tool.write("conf/database_params.conf", Files.readString(tool.file("conf/database_params_mysql.conf")).replace("/logserver?", "/" + db + "?"));
                tool.replace("server/conf/datasource-configuration.xml", "\"postgres\"", "\"mysql\"");
                // Swapping the tool's own port for the server's in server.xml lets the tool
                // address the running server, which the cache-refresh check below depends on.
                tool.replace("conf/server.xml", "port=\"" + tool.port + "\"", "port=\"" + server.port + "\"");

                // Exit code 0 is success; the tool's output is searched afterwards.
                assertEquals(0, ServerHome.waitFor(tool.java("com.adventnet.sa.tools.MigrateComplianceData")));
                assertTrue(tool.output().contains("MetaTable cache refreshed"), tool.output());
                // Dropping the ';' row end leaves the single table name, which must be
                // Comp_Hr_Trend_ followed by 14 digits.
                String split = rows(s, "SELECT LOOKUP_TABLENAME FROM MetaTable WHERE TABLE_NAME = 'Comp_Hr_Trend'").replace(";", "");
                assertTrue(split.matches("Comp_Hr_Trend_\\d{14}"), split);
                // START_TIME and END_TIME are the earliest and latest seeded hours, 10:00 and
                // 11:00; the ids, status and version match the source rows.
                assertEquals("Comp_Hr_Trend 2024-01-01 10:00:00.0 2024-01-01 11:00:00.0 -1 -1 " + split + " SUCCESS 4010;",
                        rows(s, "SELECT * FROM MetaTable WHERE TABLE_NAME = 'Comp_Hr_Trend'"));
                // Expected counts: host 1 category 1 is 3 + 4 from the two client-'2' rows,
                // category 2 is bob's 2, category 3 is alice's 3 plus bob's 2 without the '-'
                // user's 4, category 4 is the 2 information events of 7035; host 2 gets carol's 5
                // under categories 3 and 5.
                assertEquals("1 1 7;1 2 2;1 3 5;1 4 2;2 3 5;2 5 5;", rows(s, "SELECT HOSTID, RID, EVT_CNT FROM " + split + " ORDER BY HOSTID, RID"));
                // Both helper tables must be gone after the run.
                assertEquals("", rows(s, "SHOW TABLES LIKE 'MigrateTables'") + rows(s, "SHOW TABLES LIKE 'Comp_Hr_Trend_Dump'"));
            } finally {
                // Runs even when an assertion fails, so the per-run databases do not pile up.
                admin.createStatement().execute("DROP DATABASE " + db);
            }
        }
    }
}
