/*
 * Builds a PostgreSQL schema in a throwaway server home and seeds a report block with a column
 * handler, a link, a colour table and a default legend. It then checks that TableDatasetModel
 * turns a grouped query into named, formatted and coloured rows. The block's rows are read through
 * DataAccess and passed to the model's constructor with a live ResultSet, while standard error is
 * captured to see the unknown formatter reported. formatData(true) must append the total row from
 * the block's companion query only once, even when called twice, and formatData(false) must drop
 * it again.
 */
package com.adventnet.la;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import testsupport.ServerHome;

class TableDatasetModelTest {

    /**
     * Runs one statement and closes only the Statement, so the caller's connection stays open for
     * the next one.
     */
    private static void sql(Connection connection, String sql) throws Exception {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    @Test
    void rowsTotalFormatsAndColoursOfABlock() throws Exception {
        // DBType is set before ServerHome is opened, so the schema created below targets
        // PostgreSQL.
        System.setProperty("DBType", "postgres");
        try (ServerHome home = new ServerHome()) {
            home.newDatabase();
            home.useInProcess();
            PersistenceInitializer.createSchema();
            try (Connection connection = RelationalAPI.getInstance().getConnection()) {
                sql(connection, "INSERT INTO Hosts (HOST_ID, HOST_NAME) VALUES (1, 'hostA'), (2, 'hostA'), (3, 'hostB')");
                sql(connection, "CREATE TABLE HostColors (HOST_NAME VARCHAR(50) PRIMARY KEY, COLOR VARCHAR(20))");
                sql(connection, "INSERT INTO HostColors VALUES ('hostA', '#FF0000'), ('hostB', '#00FF00')");
                // HostCount itself has no SQL; HostCount_Total holds the total-row query, whose
                // doubled quotes yield the literal Total. Three hosts give COUNT 3 and SUM 3 ×
                // 1536 = 4608 bytes, shown as "4.5 KB".
                sql(connection, "INSERT INTO ReportBuildingBlock (RBBNAME, SQLSTRING) VALUES ('HostCount', NULL),"
                        + " ('HostCount_Total', 'SELECT ''Total'', COUNT(*), SUM(1536) FROM Hosts')");
                // host_name names a formatter class that does not exist, so the model must log it
                // rather than fail; that column also gets its link and its colours from
                // HostColors.COLOR.
                sql(connection, "INSERT INTO ReportBuildingBlockColumn (RBBNAME, COLUMNNAME, HANDLER, URL, TABLENAME, COLORCOLUMN) VALUES"
                        + " ('HostCount', 'host_name', 'com.adventnet.la.NoSuchFormatter', 'HostDetails.do', 'HostColors', 'COLOR'),"
                        + " ('HostCount', 'sc_bytes', 'com.adventnet.la.DefaultDataFormatter', NULL, NULL, NULL)");
                sql(connection, "INSERT INTO ReportBuildingBlockColumnDefaults (RBBNAME, COLUMNNAME, VALUE, COLOR) VALUES ('HostCount', 'host_name', 'Others', '#CCCCCC')");
            }
            Row condition = new Row("ReportBuildingBlock");
            condition.set("RBBNAME", "HostCount");
            DataObject block = DataAccess.get(List.of("ReportBuildingBlock", "ReportBuildingBlockColumn", "ReportBuildingBlockColumnDefaults"), condition);

            // The constructor's complaint goes to System.err, so err is redirected into a buffer
            // and restored in finally even if the constructor throws.
            PrintStream err = System.err;
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            TableDatasetModel model;
            try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery("SELECT HOST_NAME, COUNT(*), SUM(1536) AS sc_bytes FROM Hosts GROUP BY HOST_NAME ORDER BY HOST_NAME")) {
                System.setErr(new PrintStream(log, true));
                model = new TableDatasetModel("HostCount", rs, block, new HashMap<>());
            } finally {
                System.setErr(err);
            }
            assertTrue(log.toString().contains("NoSuchFormatter"), log.toString());
            assertEquals(List.of("host_name", "count", "sc_bytes"), List.of(model.getColumnName(0), model.getColumnName(1), model.getColumnName(2)));
            assertEquals(2, model.getRowCount());
            assertEquals("hostA", model.getValueAt(0, 0));
            assertEquals("3 KB", model.getValueAt(0, 2));
            assertEquals("1.5 KB", model.getValueAt(1, 2));
            assertEquals("HostDetails.do", model.getURL("host_name"));
            assertEquals(Map.of("Others", "#CCCCCC"), model.defaultLegendsMap);
            assertEquals(Map.of("hostA", "#FF0000", "hostB", "#00FF00"), model.dataColorMap);

            model.formatData(false);
            assertEquals(2, model.getRowCount());
            // A second formatData(true) must not add a second total row, so three rows remain.
            model.formatData(true);
            model.formatData(true);
            assertEquals(3, model.getRowCount());
            assertEquals(List.of("Total", 3L, "4.5 KB"), List.of(model.getValueAt(2, 0), model.getValueAt(2, 1), model.getValueAt(2, 2)));
            model.formatData(false);
            assertEquals(2, model.getRowCount());

            try (Connection connection = RelationalAPI.getInstance().getConnection()) {
                sql(connection, "UPDATE HostColors SET COLOR = '#0000FF' WHERE HOST_NAME = 'hostB'");
            }
            // The colour was changed by plain SQL, and reload is called before the map is read
            // again, so the new value comes from the table.
            ColorProducer.reload();
            assertEquals("#0000FF", ColorProducer.getColorMap("HostColors", "host_name", "COLOR").get("hostB"));
        }
    }
}
