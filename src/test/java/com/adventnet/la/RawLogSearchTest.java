/*
 * Starts a full server in this JVM over logs that the MigrateIndex tool loads, then checks the raw
 * log search from several sides: the search page, its paging and graph, the export model, the
 * pipe-form and on-demand CSV exports, and the raw-line lookup. startServer writes the host,
 * field, message and time files that MigrateIndex reads and runs it as a child process into the
 * index directory. It then starts the server and seeds the hosts, the path of the raw file and the
 * search blocks in the database. All tests share this server and one signed-in browser.
 */
package com.adventnet.la;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.Reports.ReportStatusUpdater;
import com.adventnet.la.tools.MigrateIndex;
import com.adventnet.la.util.RawExtracter;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.DataAccess;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.design.JRDesignField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.ServerHome;
import testsupport.WebClient;

/** The raw log search of a server started in this JVM, over the three logs MigrateIndex loads (web01 on day 1, db01 on day 2, web01 on day 3 without USERNAME and PATH_ID; only the first with a FORMATID). */
class RawLogSearchTest {

    /**
     * The first raw line. Its length plus the newline is the offset at which the second raw line
     * starts, and db01's PATH_ID points at that offset.
     */
    private static final String LINE1 = "May  1 00:00:00 web01 sshd[101]: failed password for alice";
    /**
     * The window covers the first two days, so the third day's log falls outside it.
     */
    private static final String DAYS = "&startDate=" + URLEncoder.encode("2024-05-01 00:00:00", StandardCharsets.UTF_8)
            + "&endDate=" + URLEncoder.encode("2024-05-02 23:59:59", StandardCharsets.UTF_8);
    private static ServerHome home;
    private static WebClient browser;

    /**
     * Writes the three tool files for one host on one day: the day itself, the tab-separated
     * NAME=value fields, and the message.
     */
    private static void host(String id, String day, String fields, String message) throws Exception {
        home.write("tools/time_" + id + "_" + day + ".txt", day + "\n");
        home.write("tools/field_" + id + "_" + day + "_0.txt", fields + "\n");
        home.write("tools/msg_" + id + "_" + day + "_0.txt", message + "\n");
    }

    @BeforeAll
    static void startServer() throws Exception {
        home = new ServerHome();
        home.newDatabase();
        home.useInProcess();
        // One line per host and day; web01 has logs on two of the days.
        home.write("tools/hosts.txt", "1,0,2024-05-01,web01,Unix\n2,0,2024-05-02,db01,Unix\n1,0,2024-05-03,web01,Unix\n");
        host("1", "2024-05-01", "USERNAME=alice\tPATH_ID=7_0\tFORMATID=100", "sshd failed password for alice");
        // LINE1 is 58 characters long, so this PATH_ID is 7_59, the value the CSV test expects.
        host("2", "2024-05-02", "USERNAME=alice\tPATH_ID=7_" + (LINE1.length() + 1), "cron started backup");
        host("1", "2024-05-03", "PROCESSNAME=cron", "cron finished backup");
        home.write("raw/syslog.txt", LINE1 + "\nMay  2 00:00:00 db01 cron[202]: started backup\n");
        // The index directory must exist before MigrateIndex writes into it.
        Files.createDirectories(home.file("index"));
        // The child process must exit with 0 before the server starts, so the index is complete
        // before any search runs.
        assertEquals(0, ServerHome.waitFor(home.java(MigrateIndex.class.getName(), "postgres", home.file("index").toString(), "1", "3", "x", "false")));
        Starter.main(new String[0]);
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("INSERT INTO Hosts (HOST_ID, HOST_NAME) VALUES (1, 'web01'), (2, 'db01')");
            statement.execute("INSERT INTO HostGroupMapping (GROUPID, HOSTID) VALUES (1, 1), (1, 2)");
            // Path 7 resolves to the raw file, so a PATH_ID of 7_offset names a line in it.
            statement.execute("INSERT INTO PathInfo (PATHID, PATHVALUE) VALUES (7, '" + home.file("raw/syslog.txt") + "')");
            // The search blocks, told apart by their SQLSTRING: one matches a message-field term,
            // Zebra a term that no log contains, Batch and PipeExport list columns, NotCron and
            // Web01 each filter on one field, and each of the two view blocks names columns for
            // one log type, Unix for UnixView and Nginx for NginxView.
            statement.execute("INSERT INTO ReportBuildingBlock (RBBNAME, SQLSTRING, SQLTYPE, DISPLAYTYPE) VALUES"
                    + " ('Alice', 'MESSAGE:where:_|_|combined|MSGFIELD:alice', 4, 'TABLE'),"
                    + " ('Zebra', 'MESSAGE:where:_|_|combined|zebra', 4, 'TABLE'),"
                    + " ('Batch', 'USERNAME:MESSAGE:where:', 4, 'TABLE'), ('NotCron', 'MESSAGE:where:MSGFIELD:2:cron', 4, 'TABLE'),"
                    + " ('PipeExport', 'USERNAME:HOSTNAME:MESSAGE:where:', 4, 'TABLE'), ('Web01', 'MESSAGE:where:HOSTNAME:1:web01', 4, 'TABLE'),"
                    + " ('UnixView', '{\"Unix\":\"USERNAME,HOSTNAME\"} MESSAGE:where:_|_|combined|*', 4, 'TABLE'),"
                    + " ('NginxView', '{\"Nginx\":\"USERNAME\"} MESSAGE:where:_|_|combined|*', 4, 'TABLE')");
        }
        // Signing in once gives the shared browser the session cookie that every later page
        // request needs.
        browser = new WebClient(home.port);
        browser.signIn("admin", "admin");
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        home.close();
    }

    /**
     * Requests the search page for a block with log format 100 and the first 10 results over the
     * two-day window, with more appended after that.
     */
    private static String page(String block, String more) throws Exception {
        return browser.get("/event/rawsearch.jsp?RBBNAME=" + block + "&logFormat=100&FROM_INDEX=1&RANGE=10" + DAYS + more);
    }

    /** The cells of each row, and RECORDS_COUNT last. */
    private static List<String> rows(String page) {
        List<String> rows = new ArrayList<>();
        // Without DOTALL, . stops at a line break, so each match is one row on one line. Its cells
        // become text that ends in "|".
        Matcher row = Pattern.compile("<tr class=\"row\">(.*)</tr>").matcher(page);
        while (row.find()) {
            rows.add(row.group(1).replaceAll("<td>", "").replace("</td>", "|"));
        }
        Matcher count = Pattern.compile("id=\"RECORDS_COUNT\">([^<]*)<").matcher(page);
        // When no count is found, the whole page goes last, so a failing assertion shows it.
        rows.add(count.find() ? count.group(1) : page);
        return rows;
    }

    @Test
    void searchPageShowsTheLogsOfTheWindowNewestFirst() throws Exception {
        List<String> all = rows(page("RawLogSearch", ""));
        // Two logs fall in the window, and the count entry makes three.
        assertEquals(3, all.size(), all.toString());
        // Newest first: the db01 log of day two comes before the web01 log of day one.
        assertTrue(all.get(0).startsWith("MESSAGE=cron started backup; HOSTTYPE=Unix; HOSTNAME=db01") && all.get(1).contains("HOSTNAME=web01"), all.toString());
        assertEquals("2", all.get(2));
        List<String> alice = rows(page("Alice", ""));
        assertTrue(alice.size() == 2 && alice.get(0).contains("HOSTNAME=web01") && "1".equals(alice.get(1)), alice.toString());
        // No log contains the term, so only the count "0" is left.
        assertEquals(List.of("0"), rows(page("Zebra", "")));
        // A start date after the end date finds nothing.
        assertEquals(List.of("0"), rows(browser.get("/event/rawsearch.jsp?RBBNAME=RawLogSearch&logFormat=100&startDate="
                + URLEncoder.encode("2024-05-02 23:59:59", StandardCharsets.UTF_8) + "&endDate=" + URLEncoder.encode("2024-05-01 00:00:00", StandardCharsets.UTF_8))));
    }

    @Test
    void nextPageFollowsTheLinkAndThePipeFormGivesTheSameRows() throws Exception {
        // RANGE=1 puts one result on each page.
        String first = browser.get("/event/rawsearch.jsp?RBBNAME=RawLogSearch&logFormat=100&FROM_INDEX=1&RANGE=1" + DAYS);
        assertTrue(rows(first).get(0).contains("HOSTNAME=db01"), first);
        // The fwdUrl element carries the next page's query after mindex.do, and its &amp; must be
        // unescaped before the query is reused.
        Matcher next = Pattern.compile("id=\"fwdUrl\">mindex.do\\?([^<]*)<").matcher(first);
        assertTrue(next.find(), first);
        List<String> second = rows(browser.get("/event/rawsearch.jsp?" + next.group(1).replace("&amp;", "&") + "&FROM_INDEX=2&RANGE=1"));
        // The second page holds the older web01 log, and the count is still the total of 2.
        assertTrue(second.size() == 2 && second.get(0).contains("HOSTNAME=web01") && "2".equals(second.get(1)), second.toString());

        // Batch lists USERNAME and MESSAGE, so each row has two cells. sTerm=* keeps both logs,
        // and "password" keeps only the web01 one.
        assertEquals(List.of("alice|cron started backup|", "alice|sshd failed password for alice|", "2"), rows(page("Batch", "&sTerm=*")));
        assertEquals(List.of("alice|sshd failed password for alice|", "1"), rows(page("Batch", "&sTerm=password")));
        // NotCron leaves out the log whose message contains cron.
        assertEquals(List.of("sshd failed password for alice|", "1"), rows(page("NotCron", "")));
    }

    @Test
    void graphCountsTheLogsPerHour() throws Exception {
        List<String> buckets = rows(page("RawLogSearch", "&reportType=Graph"));
        // The two days hold 48 hourly buckets, and the count entry makes 49.
        assertEquals(49, buckets.size(), buckets.toString());
        // Bucket keys are the hour as yyyyMMddHH digits, and only the first hour of each day has a
        // log.
        assertEquals(List.of("2024050100|1|", "2024050200|1|"), buckets.stream().filter(row -> row.endsWith("|1|")).toList());
        // 48 buckets minus the 2 that hold one log leaves 46 empty ones.
        assertEquals(46, buckets.stream().filter(row -> row.endsWith("|0|")).count());
    }

    /** The export model of a block, as CSVExporter builds it, over a window. */
    private static RawTableModel exportModel(String block, String startDate, String endDate) throws Exception {
        // Reads the block's row by name and hands it, with the context, to RawTableModel.
        return new RawTableModel(block, DataAccess.get("ReportBuildingBlock", new Criteria(new Column("ReportBuildingBlock", "RBBNAME"), block, 0)), exportContext(startDate, endDate));
    }

    /** The export context: ten rows of format 100 over a window. */
    private static Map<String, Object> exportContext(String startDate, String endDate) {
        Map<String, Object> context = new HashMap<>();
        context.put("rowCount", "10");
        context.put("table", "100");
        context.put("startDate", startDate);
        context.put("endDate", endDate);
        ReportStatusUpdater updater = new ReportStatusUpdater();
        updater.setReportUserMapID(1);
        context.put("STATUSUPDATER", updater);
        return context;
    }

    /** The rows the export walk gives, each row's cells joined by "|" (at most 10 rows, so a walk that never ends fails). */
    private static List<String> exportRows(String block, String startDate, String endDate) throws Exception {
        RawTableModel model = exportModel(block, startDate, endDate);
        List<String> rows = new ArrayList<>();
        // next() moves to the following row, and getRowIndex then names that row for getValueAt.
        while (rows.size() < 10 && model.next()) {
            StringBuilder row = new StringBuilder();
            for (int column = 0; column < model.getColumnCount(); column++) {
                row.append(model.getValueAt(model.getRowIndex(), column)).append('|');
            }
            rows.add(row.toString());
        }
        return rows;
    }

    @Test
    void exportModelWalksTheRowsAndFillsEachRowsFields() throws Exception {
        RawTableModel model = exportModel("RawLogSearch", "2024-05-01 00:00:00", "2024-05-02 23:59:59");
        JRDesignField message = new JRDesignField();
        message.setName("MESSAGE");
        List<String> rows = new ArrayList<>();
        while (model.next()) {
            String text = (String) model.getValueAt(model.getRowIndex(), 0);
            // For a field named MESSAGE, the JasperReports data source gives the same text as
            // column 0.
            assertEquals(text, model.getFieldValue(message));
            rows.add(text);
        }
        assertEquals(2, rows.size(), rows.toString());
        // Each cell is labelled "NAME : value" text, and the rows come newest first.
        assertTrue(rows.get(0).startsWith("MESSAGE : cron started backup\nHOSTNAME : db01    USERNAME : alice"), rows.toString());
        assertTrue(rows.get(1).startsWith("MESSAGE : sshd failed password for alice\nHOSTNAME : web01"), rows.toString());
    }

    @Test
    void pipeFormExportGivesEachLogOnceAndEnds() throws Exception {
        // PipeExport lists USERNAME, HOSTNAME and MESSAGE, and its hostname cell shows "-". The
        // walk gives each log once and stops at two rows, below the cap of 10.
        assertEquals(List.of("alice|-|cron started backup|", "alice|-|sshd failed password for alice|"),
                exportRows("PipeExport", "2024-05-01 00:00:00", "2024-05-02 23:59:59"));
        // Web01 filters on HOSTNAME, so only the web01 log is left.
        assertEquals(List.of("sshd failed password for alice|"), exportRows("Web01", "2024-05-01 00:00:00", "2024-05-02 23:59:59"));
        // In a window with no logs, the walk ends at once with no rows.
        assertEquals(List.of(), exportRows("PipeExport", "2024-04-01 00:00:00", "2024-04-02 23:59:59"));
    }

    @Test
    void reportWithAPipeFormBlockExportsAsCsv() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            // A report group, a pipe-form block, a CSV report config for user 1 and both mappings
            // let exportReportToFile run report 2.
            statement.execute("INSERT INTO ReportBuildingBlockGroup (RBBGID, RBBGNAME, TITLE, REPORTTYPE) VALUES (2, 'RawOverview', 'Raw logs', 'SYSLOG')");
            statement.execute("INSERT INTO ReportBuildingBlock (RBBNAME, RBBGID, ORDERID, TITLE, SQLSTRING, SQLTYPE, JASPERNAME, JASPER_CSV, DISPLAYTYPE)"
                    + " VALUES ('PipeReport', 2, 1, 'Raw logs', 'USERNAME:HOSTNAME:MESSAGE:where:', 4, 'report1_table.jasper', 'report1_table.jasper', 'TABLE')");
            statement.execute("INSERT INTO ReportConfig (REPORTID, PROFILENAME, SAVEREPORTAS, REPORTFORMAT, REPORTTYPE, USERID) VALUES (2, 'Raw', 'Raw', 'csv', 'SYSLOG', 1)");
            statement.execute("INSERT INTO ReportConfigToRBBGMapping (REPORTID, RBBGID) VALUES (2, 2)");
            statement.execute("INSERT INTO ReportConfigToRBBMapping (REPORTID, RBBNAME, GENSQL) VALUES (2, 'PipeReport', '|1|')");
        }
        HashMap params = new HashMap();
        params.put("reportFormat", "csv");
        params.put("reportName", "Raw");
        params.put("saveReportAs", "raw.csv");
        params.put("JSREPORTUSERID", 1L);
        params.put("table", "100");
        params.put("startDate", "2024-05-01 00:00:00");
        params.put("endDate", "2024-05-02 23:59:59");
        // The export must finish within 60 s, and the returned value is the path of the written
        // file.
        String csv = Files.readString(Path.of(assertTimeoutPreemptively(Duration.ofSeconds(60),
                () -> ReportExporter.getInstance().exportReportToFile(2L, new HashMap(), params, true))));
        // The CSV ends with the block title, a USERNAME header and one line per log, each padded
        // with empty cells to four columns.
        assertTrue(csv.endsWith("Raw logs,,,\nUSERNAME,,,\nalice,,,\nalice,,,\n"), csv);
    }

    /** The on-demand CSV export of a combined block over a window, as ReportExporter runs it. */
    private static String csvExport(String block, String startDate, String endDate) throws Exception {
        // The export context is copied into the raw HashMap that ReportExporter takes.
        HashMap params = new HashMap(exportContext(startDate, endDate));
        params.put("reportFormat", "csv");
        params.put("reportName", "Search");
        params.put("JSREPORTUSERID", 1L);
        // The block row goes in as dataObj, so the export reads the block from the parameters.
        params.put("dataObj", DataAccess.get("ReportBuildingBlock", new Criteria(new Column("ReportBuildingBlock", "RBBNAME"), block, 0)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> ReportExporter.getInstance().exportReport(99999L, new HashMap(), params, out));
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void onDemandCsvExportHasOneSectionPerLogTypeWithEachValueUnderItsName() throws Exception {
        String csv = csvExport("RawLogSearch", "2024-05-01 00:00:00", "2024-05-03 23:59:59");
        // Splitting on the section header gives two parts, so there is exactly one section: all
        // three logs are Unix.
        assertEquals(2, csv.split("Results for Logtype : ").length, csv);
        // Every field that any log has gets a column, and a log without that field shows "-". The
        // window now includes the third day, and rows come newest first.
        assertTrue(csv.contains("Results for Logtype : Unix\nQuery String : *\n") && csv.endsWith("\n\n\"MESSAGE\",\"HOSTTYPE\",\"HOSTNAME\",\"USERNAME\",\"PATH_ID\",\"FORMATID\",\"TIME\",\"PROCESSNAME\"\n"
                + "\"cron finished backup\",\"Unix\",\"web01\",\"-\",\"-\",\"-\",\"Fri, May 3, 2024, 00:00:00\",\"cron\"\n"
                + "\"cron started backup\",\"Unix\",\"db01\",\"alice\",\"7_59\",\"-\",\"Thu, May 2, 2024, 00:00:00\",\"-\"\n"
                + "\"sshd failed password for alice\",\"Unix\",\"web01\",\"alice\",\"7_0\",\"100\",\"Wed, May 1, 2024, 00:00:00\",\"-\""), csv);
        csv = csvExport("UnixView", "2024-05-01 00:00:00", "2024-05-03 23:59:59");
        // UnixView keeps MESSAGE and then the view's columns, USERNAME and HOSTNAME, in the order
        // the view names them.
        assertTrue(csv.endsWith("\n\n\"MESSAGE\",\"USERNAME\",\"HOSTNAME\"\n\"cron finished backup\",\"-\",\"web01\"\n"
                + "\"cron started backup\",\"alice\",\"db01\"\n\"sshd failed password for alice\",\"alice\",\"web01\""), csv);
        // A view for a type that no log has gives the same output as the plain search.
        assertEquals(csvExport("RawLogSearch", "2024-05-01 00:00:00", "2024-05-03 23:59:59"), csvExport("NginxView", "2024-05-01 00:00:00", "2024-05-03 23:59:59"));
        // A window with no logs produces no CSV text at all.
        assertEquals("", csvExport("RawLogSearch", "2024-04-01 00:00:00", "2024-04-02 23:59:59"));
    }

    @Test
    void rawLineOfEachResult() throws Exception {
        // rtab=1 shows each result's raw line, read from the file through its PATH_ID offset.
        String page = page("Batch", "&sTerm=*&rtab=1");
        assertTrue(page.contains("<li>May  2 00:00:00 db01 cron[202]: started backup</li>\n  <li>" + LINE1 + "</li>"), page);
        // An unknown path id and a bare -1 both give the fallback text.
        assertEquals("The raw log line is not available.", RawExtracter.getRawLog("8_0"));
        assertEquals("The raw log line is not available.", RawExtracter.getRawLog("-1"));
    }
}
