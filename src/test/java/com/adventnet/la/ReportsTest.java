/*
 * Starts a server in this JVM with the example report and a GreenMail SMTP server, then exercises
 * report generation end to end. It covers scheduled runs through ScheduleUtil that write, zip,
 * encrypt and mail files, the AddSchedule.do form, direct exports in each format, the HTML table
 * page and its paging, the filtered SQL that SQLGenerator writes, and the weekday parameters of a
 * compliance schedule. The tests share one database, so each sets the mail, format and password
 * rows it needs through settings and restores the hosts, filters and report fields it changes in
 * finally blocks. A scheduled run is forced by moving the task's schedule time to now and polling
 * SystemStatus or the mailbox for up to a minute.
 */
package com.adventnet.la;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.la.webclient.AddScheduleForm;
import com.adventnet.la.webclient.ScheduleUtil;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.DataObject;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import net.lingala.zip4j.core.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.ServerHome;
import testsupport.WebClient;

/** The example report (REPORTID 1, the hosts and their groups) of a server started in this JVM. */
class ReportsTest {

    /** The hosts the tests start from: web01 and db01, both in host group 1. */
    private static final String[] HOSTS = {"INSERT INTO Hosts (HOST_ID, HOST_NAME) VALUES (1, 'web01'), (2, 'db01')",
            "INSERT INTO HostGroupMapping (GROUPID, HOSTID) VALUES (1, 1), (1, 2)"};

    private static ServerHome home;
    private static GreenMail mail;

    @BeforeAll
    static void startServer() throws Exception {
        home = new ServerHome();
        home.newDatabase();
        home.useInProcess();
        Starter.main(new String[0]);
        // The server is set up on port 0, and settings reads the actual port from mail.getSmtp()
        // when it stores the mail server row.
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        mail.start();
        sql(HOSTS);
        // Report 1 gets a recipient, so scheduled runs send their files by mail.
        sql("UPDATE ReportConfig SET MAILID = 'ops@localhost' WHERE REPORTID = 1");
    }

    @AfterAll
    static void stop() throws Exception {
        mail.stop();
        home.close();
    }

    private static void sql(String... statements) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * Returns the first column of the first row, or null when there is no row. The polling in
     * runSchedule relies on null meaning the task has not been recorded yet.
     */
    private static Object value(String query) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(query)) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /** The mail server row (GreenMail) or none, the report's format and the admin's export password (null: none). */
    private static void settings(boolean mailServer, String format, String exportPassword) throws Exception {
        // The earlier mail server and password rows are deleted first, so each call fully replaces
        // the previous settings.
        sql("DELETE FROM ADSMailSettings", "DELETE FROM EventlogUsersPersonal WHERE LOGIN_ID = 1",
                "UPDATE ReportConfig SET REPORTFORMAT = '" + format + "' WHERE REPORTID = 1");
        if (mailServer) {
            sql("INSERT INTO ADSMailSettings (SERVER_NAME, PORT, FROM_MAIL_ID, CONNECTION_SECURITY_ID) VALUES ('127.0.0.1', '"
                    + mail.getSmtp().getPort() + "', 'reports@localhost', 1)");
        }
        if (exportPassword != null) {
            sql("INSERT INTO EventlogUsersPersonal (LOGIN_ID, EXPORT_PASSWORD) VALUES (1, '" + exportPassword + "')");
        }
    }

    /** Schedules the report once through ScheduleUtil, lets the scheduler run it now; the files of its run. */
    private static File[] runSchedule(String task) throws Exception {
        AddScheduleForm form = new AddScheduleForm();
        form.setTaskName(task);
        form.setTaskType("Once");
        // The run time is set a minute ahead. The UPDATE below moves the stored schedule time to
        // now, so the run does not wait for it.
        form.setOnceOnlyTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 60_000)));
        form.setOnceTimeCrit("Last 24 Hours");
        new ScheduleUtil().execute(form, "1");
        sql("UPDATE Task_Input SET SCHEDULE_TIME = now() WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = '" + task + "')");
        long end = System.currentTimeMillis() + 60_000;
        // Polls every 300 ms, for up to 60 s, until SystemStatus has a row for the task.
        while (value("SELECT STATUS FROM SystemStatus WHERE TASKNAME = '" + task + "'") == null && System.currentTimeMillis() < end) {
            Thread.sleep(300);
        }
        // The recorded status for this task and report 1 must be true.
        assertEquals(true, value("SELECT STATUS FROM SystemStatus WHERE TASKNAME = '" + task + "' AND REPORT_ID = 1"));
        return home.file("ReportHistory/schedule_1").toFile().listFiles();
    }

    private static String pdfText(byte[] pdf) throws Exception {
        // Returns the text of page 1 only.
        return new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
    }

    private static void regenerate() {
        // Rewrites the stored SQL of report 1, so added or removed filter rows take effect.
        new SQLGenerator(1L, new HashMap()).generate();
    }

    @Test
    void scheduledReportIsWrittenZippedMailedAndRecorded() throws Exception {
        settings(true, "pdf", null);
        // The mail count before the run, so the new message is at index mails.
        int mails = mail.getReceivedMessages().length;
        File[] files = runSchedule("hostsNightly");
        File pdf = List.of(files).stream().filter(f -> f.getName().endsWith(".pdf")).findFirst().orElseThrow();
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        String text = pdfText(bytes);
        assertTrue(text.contains("web01") && text.contains("db01") && text.contains("Hosts and their groups"), text);
        // The raw PDF bytes hold an image object, which stands for the pie chart.
        assertTrue(new String(bytes, StandardCharsets.ISO_8859_1).contains("/Subtype/Image"), "the pie");
        // LAST_GENERATED_REPORT holds the file name without its extension.
        assertEquals(pdf.getName().replace(".pdf", ""), value("SELECT LAST_GENERATED_REPORT FROM ReportConfig WHERE REPORTID = 1"));

        MimeMessage message = mail.getReceivedMessages()[mails];
        assertEquals("ops@localhost", message.getAllRecipients()[0].toString());
        // The stored subject "$RNAME report", restored in the finally blocks below, becomes "Hosts
        // Overview report".
        assertEquals("Hosts Overview report", message.getSubject());
        Multipart parts = (Multipart) message.getContent();
        // Part 0 is the body and part 1 the attachment: the PDF zipped under the same base name.
        assertEquals(pdf.getName().replace(".pdf", ".zip"), parts.getBodyPart(1).getFileName());
        try (ZipInputStream zip = new ZipInputStream(parts.getBodyPart(1).getInputStream())) {
            assertEquals(pdf.getName(), zip.getNextEntry().getName());
        }
    }

    @Test
    void scheduledRunsFollowTheFormatPasswordMailServerAndRows() throws Exception {
        settings(true, "csv", "Secret#1");
        int mails = mail.getReceivedMessages().length;
        File[] files = runSchedule("hostsCsv");
        // With the CSV format, the run leaves only the zip in the folder.
        assertEquals(1, files.length, "the csv goes into a zip");
        ZipFile zip = new ZipFile(files[0]);
        // The admin's export password encrypts the zip, and extracting with it gives the CSV.
        assertTrue(zip.isEncrypted());
        zip.setPassword("Secret#1");
        Path out = Files.createTempDirectory("csv");
        zip.extractAll(out.toString());
        assertTrue(Files.readString(out.resolve(files[0].getName().replace(".zip", ".csv"))).contains("web01"));
        assertEquals(files[0].getName(), ((Multipart) mail.getReceivedMessages()[mails].getContent()).getBodyPart(1).getFileName());

        settings(false, "pdf", null);
        files = runSchedule("hostsNoMailServer");
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".pdf"));
        // Without a mail server row, the PDF is still written, but the mail count does not grow.
        assertEquals(mails + 1, mail.getReceivedMessages().length);

        settings(true, "pdf", null);
        // A filter that no host name matches makes the report empty, once regenerate has rewritten
        // the SQL.
        sql("INSERT INTO LAExpression (EXP_ID, COLUMN_NAME, COMPARATOR, VALUE, TABLE_NAME) VALUES (90, 'HOST_NAME', '=', 'none', 'Hosts')",
                "INSERT INTO FilterToLAExpression (FILTERNAME, EXP_ID) VALUES ('Hosts Overview', 90)");
        try {
            regenerate();
            runSchedule("hostsEmpty");
            MimeMessage message = mail.getReceivedMessages()[mails + 1];
            Multipart parts = (Multipart) message.getContent();
            // An empty report is mailed with only a body part and no attachment.
            assertEquals(1, parts.getCount(), "no file");
            assertTrue(parts.getBodyPart(0).getContent().toString().contains("There is no data available in the generated report."));
        } finally {
            // The filter row is deleted and the SQL regenerated even if the checks fail, so later
            // tests see every host.
            sql("DELETE FROM LAExpression WHERE EXP_ID = 90");
            regenerate();
        }
    }

    /** Posts AddSchedule.do (reportId, then the fields) signed in as admin; the HTTP status. */
    private static int addSchedule(String... fields) throws Exception {
        // A fresh client signs in for each post.
        WebClient browser = new WebClient(home.port);
        browser.signIn("admin", "admin");
        return browser.postForm("/event/AddSchedule.do", fields).statusCode();
    }

    @Test
    void addSchedulePageSchedulesTheReportAndItsMail() throws Exception {
        settings(true, "pdf", null);
        mail.purgeEmailFromAllMailboxes();
        try {
            assertEquals(200, addSchedule("reportId", "1", "taskName", "hosts-once", "taskType", "Once",
                    "onceOnlyTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 60_000)),
                    "onceTimeCrit", "Last 24 Hours", "reportType", "csv", "mail", "ops@example.com,dev@example.com", "mailSubject", "Hosts"));
            assertEquals("Once", value("SELECT TYPE FROM TaskDetails WHERE TASKNAME = 'hosts-once' AND REPORTID = 1"));
            // The form also stores the recipients, subject and format on report 1, joined here
            // with "|" so one comparison checks all three.
            assertEquals("ops@example.com,dev@example.com|Hosts|csv", value("SELECT MAILID || '|' || SUBJECT || '|' || REPORTFORMAT FROM ReportConfig WHERE REPORTID = 1"));
            PrintStream err = System.err;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            // stderr is captured during the run, to detect a column title missing from the
            // resource bundle.
            System.setErr(new PrintStream(printed, true));
            try {
                sql("UPDATE Task_Input SET SCHEDULE_TIME = now() WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'hosts-once')");
                long end = System.currentTimeMillis() + 60_000;
                // Waits for two messages, one copy for each recipient.
                while (mail.getReceivedMessages().length < 2 && System.currentTimeMillis() < end) {
                    Thread.sleep(300);
                }
            } finally {
                System.setErr(err);
            }
            assertFalse(printed.toString().contains("MissingResourceException"), "column titles are in the bundle: " + printed);
            MimeMessage[] received = mail.getReceivedMessages();
            assertEquals(2, received.length, "one copy for each address");
            for (MimeMessage message : received) {
                assertEquals("Hosts", message.getSubject());
                // Both copies name both recipients in their To header.
                assertEquals("ops@example.com, dev@example.com", message.getHeader("To", ", "));
                try (ZipInputStream zip = new ZipInputStream(((Multipart) message.getContent()).getBodyPart(1).getInputStream())) {
                    assertTrue(zip.getNextEntry().getName().endsWith(".csv"));
                    // The attachment's CSV entry lists both hosts.
                    String csv = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                    assertTrue(csv.contains("db01,") && csv.contains("web01,"), csv);
                }
            }
        } finally {
            mail.purgeEmailFromAllMailboxes();
            // The recipient and subject are restored for the other tests.
            sql("UPDATE ReportConfig SET MAILID = 'ops@localhost', SUBJECT = '$RNAME report' WHERE REPORTID = 1");
        }
    }

    @Test
    void addSchedulePageReplacesTheTasksScheduleAndRefusesABadReportId() throws Exception {
        try {
            assertEquals(200, addSchedule("reportId", "1", "taskName", "hosts-replaced", "taskType", "Once", "onceOnlyTime", "2030-01-01 10:00",
                    "onceTimeCrit", "Last 24 Hours", "reportType", "csv", "mail", "ops@example.com", "mailSubject", "Hosts"));
            // Posting the same task name again with Daily replaces the Once schedule, so the join
            // finds a single periodic unit.
            assertEquals(200, addSchedule("reportId", "1", "taskName", "hosts-replaced", "taskType", "Daily", "hiddenField", "false", "dailyHrs", "6",
                    "dailyMns", "30", "dailyTimeCrit", "Last 24 Hours", "reportType", "pdf", "mail", "ops@example.com", "mailSubject", ""));
            assertEquals("hours", value("SELECT string_agg(UNIT_OF_TIME, ',') FROM Periodic JOIN Schedule ON Schedule.SCHEDULE_ID = Periodic.SCHEDULE_ID"
                    + " WHERE SCHEDULE_NAME = 'hosts-replaced'"));
            assertEquals("Daily", value("SELECT TYPE FROM TaskDetails WHERE TASKNAME = 'hosts-replaced'"));
            // The empty mailSubject is stored as NULL, which COALESCE shows as "null".
            assertEquals("ops@example.com|null|pdf", value("SELECT MAILID || '|' || COALESCE(SUBJECT, 'null') || '|' || REPORTFORMAT FROM ReportConfig WHERE REPORTID = 1"));

            // A reportId that is not a number fails with 500 and stores nothing: there is no
            // schedule, and the report fields stay as before.
            assertEquals(500, addSchedule("reportId", "abc", "taskName", "hosts-bad", "taskType", "Once", "onceOnlyTime", "2030-01-01 10:00",
                    "onceTimeCrit", "Last 24 Hours", "reportType", "csv", "mail", "bad@example.com", "mailSubject", "Bad"));
            assertEquals(0L, value("SELECT COUNT(*) FROM Schedule WHERE SCHEDULE_NAME = 'hosts-bad'"));
            assertEquals("ops@example.com|null|pdf", value("SELECT MAILID || '|' || COALESCE(SUBJECT, 'null') || '|' || REPORTFORMAT FROM ReportConfig WHERE REPORTID = 1"));
        } finally {
            sql("UPDATE ReportConfig SET MAILID = 'ops@localhost', SUBJECT = '$RNAME report' WHERE REPORTID = 1");
        }
    }

    /**
     * When user is null, JSREPORTUSERID is left out of the parameters.
     */
    private static Path export(String format, Long user, String name) throws Exception {
        HashMap params = new HashMap();
        params.put("reportFormat", format);
        params.put("reportName", "Hosts Overview");
        params.put("saveReportAs", name + "." + format);
        if (user != null) {
            params.put("JSREPORTUSERID", user);
        }
        return Path.of(ReportExporter.getInstance().exportReportToFile(1L, new HashMap(), params, true));
    }

    @Test
    void directExportWritesEachFormatForAUserButNotForNoneOrTheGuest() throws Exception {
        settings(true, "pdf", null);
        assertTrue(pdfText(Files.readAllBytes(export("pdf", 1L, "direct"))).contains("web01"));
        assertTrue(Files.readString(export("html", 1L, "direct")).contains("web01"));
        assertTrue(Files.readString(export("csv", 1L, "direct")).contains("web01,"));
        settings(true, "pdf", "Secret#1");
        // The export password becomes the PDF's open password, and the text reads back with it.
        PdfReader locked = new PdfReader(Files.readAllBytes(export("pdf", 1L, "locked")), "Secret#1".getBytes());
        assertTrue(locked.isEncrypted() && new PdfTextExtractor(locked).getTextFromPage(1).contains("web01"));

        // A user 900 named Guest, with a login in the EventLog Authentication domain. Exports for
        // that user, and for no user at all, write no file.
        sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (900, 'Guest')",
                "INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (900, 900, 'guest', 'EventLog Authentication')");
        assertFalse(Files.exists(export("pdf", null, "nouser")));
        assertFalse(Files.exists(export("pdf", 900L, "guest")));
    }

    @Test
    void exportsShowEachHostWithItsGroupCountAndTheTotal() throws Exception {
        settings(true, "pdf", null);
        // Adds a second group for web01 and a host with no group, so web01 counts 2 and mail01
        // counts 0.
        sql("INSERT INTO HostGroup (ID, NAME) VALUES (2, 'LinuxGroup')", "INSERT INTO Hosts (HOST_ID, HOST_NAME) VALUES (3, 'mail01')",
                "INSERT INTO HostGroupMapping (GROUPID, HOSTID) VALUES (2, 1)");
        try {
            String csv = Files.readString(export("csv", 1L, "groups"));
            // Rows come sorted by host name, and the closing row reads Total,3.
            assertTrue(csv.endsWith("Hosts and their groups,\nHost,Groups\ndb01,1\nmail01,0\nweb01,2\nTotal,3\n"), csv);
            byte[] pdf = Files.readAllBytes(export("pdf", 1L, "groups"));
            assertTrue(pdfText(pdf).contains("Host Groups\ndb01 1\nmail01 0\nweb01 2\nTotal 3"), pdfText(pdf));
            assertTrue(new String(pdf, StandardCharsets.ISO_8859_1).contains("/Subtype/Image"), "the pie");

            // With no hosts left, the CSV ends after the header, with no rows and no Total row.
            sql("DELETE FROM HostGroupMapping", "DELETE FROM Hosts");
            csv = Files.readString(export("csv", 1L, "nohosts"));
            assertTrue(csv.endsWith("Hosts and their groups,\nHost,Groups\n"), csv);
        } finally {
            // The hosts and the extra group are rebuilt to the starting state whatever happened
            // above.
            sql("DELETE FROM HostGroupMapping", "DELETE FROM Hosts", "DELETE FROM HostGroup WHERE ID = 2");
            sql(HOSTS);
        }
    }

    @Test
    void tablePageListsTheBlockRowsAndRefusesABadIndex() throws Exception {
        WebClient browser = new WebClient(home.port);
        browser.signIn("admin", "admin");
        String page = browser.get("/event/reportTable.jsp?rbbname=HostGroupCount&FROM_INDEX=1&RANGE=5");
        assertTrue(page.contains("<th>Host</th><th>Groups</th>") && page.contains("<td>web01</td><td>1</td>")
                && page.contains("<td>db01</td><td>1</td>"), page);
        // A FROM_INDEX that is not a number fails with 500.
        assertEquals(500, browser.exchange("/event/reportTable.jsp?rbbname=HostGroupCount&FROM_INDEX=x&RANGE=5", null, null).statusCode());
    }

    @Test
    void tablePagePagesOnlyTheRequestsThatAskForIt() throws Exception {
        // Six more hosts make eight rows in the block.
        sql("INSERT INTO Hosts (HOST_ID, HOST_NAME) VALUES (3, 'h3'), (4, 'h4'), (5, 'h5'), (6, 'h6'), (7, 'h7'), (8, 'h8')");
        try {
            WebClient browser = new WebClient(home.port);
            browser.signIn("admin", "admin");
            String paged = "/event/reportTable.jsp?rbbname=HostGroupCount&completeData=true&FROM_INDEX=1&RANGE=2";
            // completeData with FROM_INDEX and RANGE pages the table, so RANGE=2 shows 2 rows.
            assertEquals(2, rows(browser.get(paged)));
            String plain = browser.get("/event/reportTable.jsp?rbbname=HostGroupCount");
            // Without paging parameters, all 8 rows show and there is no Total row.
            assertTrue(rows(plain) == 8 && !plain.contains("Total"), plain);
            // A paged request in between must not make later requests paged, so FROM_INDEX alone
            // still shows all 8.
            browser.get(paged);
            assertEquals(8, rows(browser.get("/event/reportTable.jsp?rbbname=HostGroupCount&FROM_INDEX=3")));
            assertEquals(2, rows(browser.get(paged)));
        } finally {
            sql("DELETE FROM Hosts WHERE HOST_ID > 2");
        }
    }

    private static int rows(String page) {
        // Splitting with limit -1 keeps trailing empty parts, so the row count is the number of
        // parts minus one.
        return page.split("<tr class=\"row\">", -1).length - 1;
    }

    @Test
    void sqlGeneratorWritesTheBlockSqlWithTheReportFilters() throws Exception {
        String seeded = (String) value("SELECT GENSQL FROM ReportConfigToRBBMapping WHERE REPORTID = 1 AND RBBNAME = 'HostGroupCount'");
        // generate returns the rows it wrote, one mapping per block of report 1.
        DataObject written = new SQLGenerator(1L, new HashMap()).generate();
        assertEquals(2, written.size("ReportConfigToRBBMapping"));
        // Regenerating without changed filters leaves the seeded SQL as it was.
        assertEquals(seeded, value("SELECT GENSQL FROM ReportConfigToRBBMapping WHERE REPORTID = 1 AND RBBNAME = 'HostGroupCount'"));

        sql("INSERT INTO LAExpression (EXP_ID, COLUMN_NAME, COMPARATOR, VALUE, TABLE_NAME) VALUES (91, 'HOST_NAME', 'starts with', 'web', 'Hosts')",
                "INSERT INTO FilterToLAExpression (FILTERNAME, EXP_ID) VALUES ('Hosts Overview', 91)");
        try {
            regenerate();
            // "starts with" web becomes LIKE 'web%' in a WHERE clause placed before GROUP BY.
            assertEquals(seeded.replace(" GROUP BY", " WHERE (Hosts.HOST_NAME LIKE 'web%') GROUP BY"),
                    value("SELECT GENSQL FROM ReportConfigToRBBMapping WHERE REPORTID = 1 AND RBBNAME = 'HostGroupCount'"));
            Map context = new HashMap(Map.of("reportId", "1"));
            // The block's stored SQL now leaves only web01.
            TableDatasetModel rows = SQLConstructor.generateReport("HostGroupCount", context, 2);
            assertEquals(1, rows.getRowCount());
            assertEquals("web01", rows.getValueAt(0, 0));
        } finally {
            sql("DELETE FROM LAExpression WHERE EXP_ID = 91");
            regenerate();
        }
        // A report id without mappings gives an empty DataObject.
        assertTrue(new SQLGenerator(999L, new HashMap()).generate().isEmpty());
        sql("UPDATE ReportBuildingBlock SET HANDLER = 'com.adventnet.la.NoSuchHandler' WHERE RBBNAME = 'HostGroupCount'");
        try {
            // A handler class that cannot be found makes generate return null.
            assertNull(new SQLGenerator(1L, new HashMap()).generate());
        } finally {
            sql("UPDATE ReportBuildingBlock SET HANDLER = NULL WHERE RBBNAME = 'HostGroupCount'");
        }
        // After the failed run, report 1 still has its 2 mappings.
        assertEquals(2L, value("SELECT COUNT(*) FROM ReportConfigToRBBMapping WHERE REPORTID = 1"));
    }

    @Test
    void complianceScheduleHandsOnItsWeekdaysOnlyWhenItHasSome() throws Exception {
        sql("INSERT INTO ReportConfig (REPORTID, PROFILENAME, REPORTFORMAT, REPORTTYPE, USERID) VALUES (50, 'Compliance', 'pdf', 'SYSLOG-CN', 1)",
                "INSERT INTO ELATableExportSchedules (EXPORT_ID, EXPORT_TIME_TYPE) VALUES (7, 2)",
                "INSERT INTO ScheduledReports (REPORT_ID, EXPORT_ID) VALUES (50, 7)",
                "INSERT INTO ELAExportScheduleConfigurations (EXPORT_ID, ADDITIONAL_PARAMS_STR) VALUES (7, '{}')");
        // The configuration holds an empty params object, so neither the result nor its map has a
        // daysOfWeek key.
        Map report = new ReportTask().generateAndSendReport(50L, null);
        assertFalse(report.containsKey("daysOfWeek") || ((Map) report.get("map")).containsKey("daysOfWeek"));

        sql("UPDATE ELAExportScheduleConfigurations SET ADDITIONAL_PARAMS_STR = '{\"DAYS_OF_WEEK\":[\"2\",\"3\"]}'");
        report = new ReportTask().generateAndSendReport(50L, null);
        // With DAYS_OF_WEEK set, the strings come through as a String[] under daysOfWeek in
        // subreportParams.
        assertArrayEquals(new String[] {"2", "3"}, (String[]) ((Map) report.get("subreportParams")).get("daysOfWeek"));
    }
}
