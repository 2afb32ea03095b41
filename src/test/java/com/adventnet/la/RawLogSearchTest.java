package com.adventnet.la;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.Reports.ReportStatusUpdater;
import com.adventnet.la.tools.MigrateIndex;
import com.adventnet.la.util.RawExtracter;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.DataAccess;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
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

/** The raw log search of a server started in this JVM, over the two logs MigrateIndex loads (web01 on day 1, db01 on day 2). */
class RawLogSearchTest {

    private static final String LINE1 = "May  1 00:00:00 web01 sshd[101]: failed password for alice";
    private static final String DAYS = "&startDate=" + URLEncoder.encode("2024-05-01 00:00:00", StandardCharsets.UTF_8)
            + "&endDate=" + URLEncoder.encode("2024-05-02 23:59:59", StandardCharsets.UTF_8);
    private static ServerHome home;
    private static WebClient browser;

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
        home.write("tools/hosts.txt", "1,0,2024-05-01,web01,Unix\n2,0,2024-05-02,db01,Unix\n");
        host("1", "2024-05-01", "USERNAME=alice\tPATH_ID=7_0", "sshd failed password for alice");
        host("2", "2024-05-02", "USERNAME=alice\tPATH_ID=7_" + (LINE1.length() + 1), "cron started backup");
        home.write("raw/syslog.txt", LINE1 + "\nMay  2 00:00:00 db01 cron[202]: started backup\n");
        Files.createDirectories(home.file("index"));
        assertEquals(0, ServerHome.waitFor(home.java(MigrateIndex.class.getName(), "postgres", home.file("index").toString(), "1", "2", "x", "false")));
        Starter.main(new String[0]);
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("INSERT INTO Hosts (HOST_ID, HOST_NAME) VALUES (1, 'web01'), (2, 'db01')");
            statement.execute("INSERT INTO HostGroupMapping (GROUPID, HOSTID) VALUES (1, 1), (1, 2)");
            statement.execute("INSERT INTO PathInfo (PATHID, PATHVALUE) VALUES (7, '" + home.file("raw/syslog.txt") + "')");
            statement.execute("INSERT INTO ReportBuildingBlock (RBBNAME, SQLSTRING, SQLTYPE, DISPLAYTYPE) VALUES"
                    + " ('Alice', 'MESSAGE:where:_|_|combined|MSGFIELD:alice', 4, 'TABLE'),"
                    + " ('Zebra', 'MESSAGE:where:_|_|combined|zebra', 4, 'TABLE'),"
                    + " ('Batch', 'USERNAME:MESSAGE:where:', 4, 'TABLE'), ('NotCron', 'MESSAGE:where:MSGFIELD:2:cron', 4, 'TABLE')");
        }
        browser = new WebClient(home.port);
        browser.signIn("admin", "admin");
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        home.close();
    }

    private static String page(String block, String more) throws Exception {
        return browser.get("/event/rawsearch.jsp?RBBNAME=" + block + "&logFormat=100&FROM_INDEX=1&RANGE=10" + DAYS + more);
    }

    /** The cells of each row, and RECORDS_COUNT last. */
    private static List<String> rows(String page) {
        List<String> rows = new ArrayList<>();
        Matcher row = Pattern.compile("<tr class=\"row\">(.*)</tr>").matcher(page);
        while (row.find()) {
            rows.add(row.group(1).replaceAll("<td>", "").replace("</td>", "|"));
        }
        Matcher count = Pattern.compile("id=\"RECORDS_COUNT\">([^<]*)<").matcher(page);
        rows.add(count.find() ? count.group(1) : page);
        return rows;
    }

    @Test
    void searchPageShowsTheLogsOfTheWindowNewestFirst() throws Exception {
        List<String> all = rows(page("RawLogSearch", ""));
        assertEquals(3, all.size(), all.toString());
        assertTrue(all.get(0).startsWith("MESSAGE=cron started backup; HOSTTYPE=Unix; HOSTNAME=db01") && all.get(1).contains("HOSTNAME=web01"), all.toString());
        assertEquals("2", all.get(2));
        List<String> alice = rows(page("Alice", ""));
        assertTrue(alice.size() == 2 && alice.get(0).contains("HOSTNAME=web01") && "1".equals(alice.get(1)), alice.toString());
        assertEquals(List.of("0"), rows(page("Zebra", "")));
        assertEquals(List.of("0"), rows(browser.get("/event/rawsearch.jsp?RBBNAME=RawLogSearch&logFormat=100&startDate="
                + URLEncoder.encode("2024-05-02 23:59:59", StandardCharsets.UTF_8) + "&endDate=" + URLEncoder.encode("2024-05-01 00:00:00", StandardCharsets.UTF_8))));
    }

    @Test
    void nextPageFollowsTheLinkAndThePipeFormGivesTheSameRows() throws Exception {
        String first = browser.get("/event/rawsearch.jsp?RBBNAME=RawLogSearch&logFormat=100&FROM_INDEX=1&RANGE=1" + DAYS);
        assertTrue(rows(first).get(0).contains("HOSTNAME=db01"), first);
        Matcher next = Pattern.compile("id=\"fwdUrl\">mindex.do\\?([^<]*)<").matcher(first);
        assertTrue(next.find(), first);
        List<String> second = rows(browser.get("/event/rawsearch.jsp?" + next.group(1).replace("&amp;", "&") + "&FROM_INDEX=2&RANGE=1"));
        assertTrue(second.size() == 2 && second.get(0).contains("HOSTNAME=web01") && "2".equals(second.get(1)), second.toString());

        assertEquals(List.of("alice|cron started backup|", "alice|sshd failed password for alice|", "2"), rows(page("Batch", "&sTerm=*")));
        assertEquals(List.of("alice|sshd failed password for alice|", "1"), rows(page("Batch", "&sTerm=password")));
        assertEquals(List.of("sshd failed password for alice|", "1"), rows(page("NotCron", "")));
    }

    @Test
    void graphCountsTheLogsPerHour() throws Exception {
        List<String> buckets = rows(page("RawLogSearch", "&reportType=Graph"));
        assertEquals(49, buckets.size(), buckets.toString());
        assertEquals(List.of("2024050100|1|", "2024050200|1|"), buckets.stream().filter(row -> row.endsWith("|1|")).toList());
        assertEquals(46, buckets.stream().filter(row -> row.endsWith("|0|")).count());
    }

    @Test
    void exportModelWalksTheRowsAndFillsEachRowsFields() throws Exception {
        Map<String, Object> context = new HashMap<>();
        context.put("rowCount", "10");
        context.put("table", "100");
        context.put("startDate", "2024-05-01 00:00:00");
        context.put("endDate", "2024-05-02 23:59:59");
        ReportStatusUpdater updater = new ReportStatusUpdater();
        updater.setReportUserMapID(1);
        context.put("STATUSUPDATER", updater);
        RawTableModel model = new RawTableModel("RawLogSearch",
                DataAccess.get("ReportBuildingBlock", new Criteria(new Column("ReportBuildingBlock", "RBBNAME"), "RawLogSearch", 0)), context);
        JRDesignField message = new JRDesignField();
        message.setName("MESSAGE");
        List<String> rows = new ArrayList<>();
        while (model.next()) {
            String text = (String) model.getValueAt(model.getRowIndex(), 0);
            assertEquals(text, model.getFieldValue(message));
            rows.add(text);
        }
        assertEquals(2, rows.size(), rows.toString());
        assertTrue(rows.get(0).startsWith("MESSAGE : cron started backup\nHOSTNAME : db01    USERNAME : alice"), rows.toString());
        assertTrue(rows.get(1).startsWith("MESSAGE : sshd failed password for alice\nHOSTNAME : web01"), rows.toString());
    }

    @Test
    void rawLineOfEachResult() throws Exception {
        String page = page("Batch", "&sTerm=*&rtab=1");
        assertTrue(page.contains("<li>May  2 00:00:00 db01 cron[202]: started backup</li>\n  <li>" + LINE1 + "</li>"), page);
        assertEquals("The raw log line is not available.", RawExtracter.getRawLog("8_0"));
        assertEquals("The raw log line is not available.", RawExtracter.getRawLog("-1"));
    }
}
