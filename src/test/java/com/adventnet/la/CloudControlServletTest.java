/*
 * Runs one server and one local SMTP server for all tests, and drives the cloud control servlet
 * through a signed-in web client. One test adds, lists, edits and deletes a cloud service and
 * checks the mail sent on addition. Another inserts a report block and traffic rows directly and
 * checks the top-users table and the dashboard export answer. Both tests share a single database,
 * so rows one test leaves behind are visible to the other.
 */
package com.adventnet.la;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.ServerHome;
import testsupport.WebClient;

class CloudControlServletTest {

    private static final String SERVLET = "/event/servlet/CloudControlServlet";
    /**
     * Port 0 lets GreenMail bind any free port, which is then written into the mail settings.
     */
    private static GreenMail smtp;
    private static ServerHome home;
    private static WebClient browser;
    private static String database;

    /**
     * Opens a fresh connection per call and runs the statements in the given order, stopping at
     * the first that throws.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + database, "logserver", "logserver");
             Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    @BeforeAll
    static void start() throws Exception {
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        smtp.start();
        home = new ServerHome();
        // The returned name is the database that sql connects to.
        database = home.newDatabase();
        home.startServer();
        // Points the FIREWALL mail settings at the local SMTP server so the mail sent on addition
        // lands there.
        sql("INSERT INTO MailServerSettings (TYPE, SMTPSERVER, SMTPSERVERPORT, ACTIVE_TLS) VALUES ('FIREWALL', '127.0.0.1', "
                + smtp.getSmtp().getPort() + ", 'no')");
        browser = new WebClient(home.port);
        // Signed in once; both tests reuse the same session.
        browser.signIn("admin", "admin");
    }

    @AfterAll
    static void stop() throws Exception {
        home.close();
        smtp.stop();
    }

    @Test
    void addsListsEditsAndDeletesACloudServiceAndMailsTheAddition() throws Exception {
        assertEquals("{\"status\":\"success\"}", browser.post(SERVLET, "repType", "repository", "action", "add", "serName", "Dropbox",
                "cat", "Storage", "startip", "10.1.1.1", "endip", "10.1.1.254", "email", "ops@example.org"));
        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(1, mails.length);
        // The recipient is a fixed address, not the email parameter sent with the request.
        assertEquals("cloud-support@vendor.example", mails[0].getAllRecipients()[0].toString());

        JSONObject listed = new JSONArray(browser.post(SERVLET, "repType", "db")).getJSONObject(0);
        assertEquals("Dropbox 10.1.1.1 10.1.1.254", listed.get("ServiceName") + " " + listed.get("Network_Start") + " " + listed.get("Network_End"));
        // Ten characters, a date with no time of day.
        assertEquals(10, listed.getString("Add Date").length());
        assertEquals("[\"Storage\"]", browser.post(SERVLET, "repType", "catList"));
        JSONObject edited = new JSONObject(browser.post(SERVLET, "repType", "repository", "action", "edit", "serName", "Dropbox"));
        assertEquals("10.1.1.1 10.1.1.254", edited.get("startip") + " " + edited.get("endip"));

        assertEquals("{\"status\":\"success\"}", browser.post(SERVLET, "repType", "repository", "action", "delete", "serName", "Dropbox"));
        assertEquals("[]", browser.post(SERVLET, "repType", "db"));
        // A request without repType answers an empty body.
        assertEquals("", browser.post(SERVLET, "other", "x"));
    }

    @Test
    void answersTheTopUsersTableAndTheDashboardGroupForExport() throws Exception {
        // Sorting by bytes in descending order puts 5000 before 700, which fixes the order in the
        // expected JSON.
        sql("INSERT INTO ReportBuildingBlock (RBBNAME, RBBGID, TITLE, SQLTYPE, SQLSTRING) VALUES ('Cloud Service - Top Users', 1901, 'Top Users', 1,"
                + " 'select SRC as \"User\", sum(TOTAL_BYTES) as \"Bytes\" from User_Vs_Protocol_Hr group by SRC order by 2 desc')",
            "INSERT INTO User_Vs_Protocol_Hr VALUES (date_trunc('hour', now()), '10.0.0.5', '10.1.1.7', 5000), (date_trunc('hour', now()), '10.0.0.6', '10.1.1.7', 700)",
            "INSERT INTO Resources (RESOURCEID, RESOURCENAME) VALUES (1, 'r1')");
        // The numbers come back as JSON strings.
        assertEquals("[{\"Bytes\":\"5000\",\"User\":\"10.0.0.5\"},{\"Bytes\":\"700\",\"User\":\"10.0.0.6\"}]",
                browser.post(SERVLET, "repType", "serviceUser", "resName", "r1"));

        String id;
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + database, "logserver", "logserver");
             ResultSet rs = c.createStatement().executeQuery("SELECT RBBGID FROM ReportBuildingBlockGroup WHERE RBBGNAME = 'CloudControl-Dashboard'")) {
            rs.next();
            id = rs.getString(1);
        }
        // The export answers the group id as qRBBGID, compared as text with the one read from the
        // database.
        assertEquals(id, new JSONObject(browser.post(SERVLET, "repType", "dashboard", "export", "dash", "resName", "r1")).getString("qRBBGID"));
    }
}
