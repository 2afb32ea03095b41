/*
 * Exercises the notification engine end to end inside one process. startServer brings up a local
 * SMTP server, builds a fresh database with mail and SMS settings and two profiles (the second
 * then disabled), captures the SMS service's log as the sent messages, starts the server, and
 * registers an audit handler that queues "profile:error" for every handled profile. Each test
 * calls onlyProfile to leave one enabled profile and reload the engine's filters, publishes rows
 * of the AlertTestEvent table, waits through nextAudit, and then checks mail, SMS lines, script
 * output or the stored wait time. Home, SMTP server, counters and queues are static and shared
 * across tests, so each test resets what it reads.
 */
package com.adventnet.la.util.nf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.ServerHome;

/**
 * The server runs in this test's process (as home/bin/run.sh starts it), so events are published to
 * its notification engine as the log collector would. Each matching profile ends in the engine's
 * audit call, which the tests wait for; events are handled in order, one at a time.
 */
class NotificationEngineTest {

    private static ServerHome home;
    private static GreenMail smtp;
    private static int smtpPort;
    /**
     * One counter hands out profile, criteria and expression ids; it starts at 1000 so the
     * generated ids never meet the fixed profile ids 1 and 2.
     */
    private static long nextId = 1000;
    /**
     * A blocking queue, so nextAudit can wait for the engine thread that adds the entries.
     */
    private static final BlockingQueue<String> audits = new LinkedBlockingQueue<>();
    /**
     * Written by the logging handler on the engine's thread while the test thread reads it, hence
     * a copy-on-write list.
     */
    private static final List<String> sms = new CopyOnWriteArrayList<>();
    /**
     * The logger of the SMS library's service; its messages stand for the SMS that would have been
     * sent through the modem.
     */
    private static final Logger modem = Logger.getLogger("org.smslib.CService");

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the OS pick a free port; it is kept in smtpPort so a later restart can
        // listen on the same one the mail settings point to.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        smtp.start();
        smtpPort = smtp.getSmtp().getPort();
        home = new ServerHome();
        home.newDatabase();
        home.useInProcess();
        PersistenceInitializer.initialize(home.file("conf").toString());
        PersistenceInitializer.createSchema();
        // The event table gives the expressions real columns to name; the FIREWALL mail settings
        // point at the local SMTP server with TLS off, and the SMS port value reappears in the SMS
        // log lines.
        sql("CREATE TABLE AlertTestEvent (RESOURCE VARCHAR(100), PRI INTEGER, SRC VARCHAR(100))",
            "INSERT INTO MailServerSettings (TYPE, SMTPSERVER, SMTPSERVERPORT, SENDER_MAILID, ACTIVE_TLS) VALUES ('FIREWALL', '127.0.0.1', " + smtpPort + ", 'alerts@example.com', 'no')",
            "INSERT INTO SmsServerSettings (TYPE, PORT) VALUES ('FIREWALL', '/dev/ttyS0')");
        // Profile 1 stays enabled and profile 2 is disabled right after insertion, which the
        // startup check relies on when it expects only the enabled one to be loaded.
        profile(1, "email", 0, 0, null, "web", "RESOURCE = web1", "PRI < 4");
        profile(2, "email", 0, 0, null, "old", "SRC = x");
        sql("UPDATE NotificationFilters SET ENABLED = false WHERE NF_ID = 2");
        // The handler is attached before the server starts, so no SMS message logged during
        // startup or later is lost.
        modem.addHandler(new Handler() {
            public void publish(LogRecord record) {
                sms.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        });
        // The server starts only after the database holds the profiles, so the engine loads them
        // at startup.
        com.adventnet.mfw.Starter.main(new String[0]);
        // Each handled profile queues its name and the error, which is null after a successful
        // send, for example "Web down:null".
        NotificationEngine.getInstance().registerAuditHandler(NotificationDispatcher.FIREWALL,
                (filter, n, error) -> audits.add(filter.getFilterName() + ":" + error));
    }

    @AfterAll
    static void stop() throws Exception {
        smtp.stop();
        home.close();
    }

    /**
     * Runs the statements in the given order on one connection and closes both statement and
     * connection afterwards.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    /**
     * A profile "Web down" notifying by the given methods, with one criteria per name, each followed
     * by its "COLUMN op value" expressions.
     */
    private static void profile(long nfId, String method, int threshold, long period, String advNotifier, String... criteria) throws Exception {
        // Every profile gets mail, SMS and script settings, all keyed by its own id, so
        // NOTIFICATION_METHOD alone decides which of them is used; the mail subject and script
        // arguments carry placeholders that the engine fills in.
        sql("INSERT INTO NotificationFilters (NF_ID, FILTER_NAME, THRESHOLD, PERIOD, NOTIFICATION_METHOD, ADV_NOTIFIER) VALUES ("
                + nfId + ", 'Web down', " + threshold + ", " + period + ", '" + method + "', " + (advNotifier == null ? "NULL" : "'" + advNotifier + "'") + ")",
            "INSERT INTO MailSettings (MAILSETTINGSID, TO_ADDRESS, SUBJECT) VALUES (" + nfId + ", 'ops@example.com', 'Alert $PROFILENAME on $RESOURCE pri $PRI')",
            "INSERT INTO NFToMailSettings VALUES (" + nfId + ", " + nfId + ")",
            "INSERT INTO SmsSettings VALUES (" + nfId + ", '+15550100001,+15550100002')",
            "INSERT INTO NFToSmsSettings VALUES (" + nfId + ", " + nfId + ")",
            "INSERT INTO ScriptSettings VALUES (" + nfId + ", '" + home.file("alert.sh") + "', '$PROFILENAME $RESOURCE $USER')",
            "INSERT INTO NFToScriptSettings VALUES (" + nfId + ", " + nfId + ")");
        // An expression belongs to the latest criteria name before it; an expression listed before
        // any name would be linked to id 0.
        long critId = 0;
        for (String item : criteria) {
            // The limit of 3 keeps spaces inside the value; "PRI < 4" splits into PRI, <, 4, while
            // "web" stays one part and starts a new criteria.
            String[] exp = item.split(" ", 3);
            if (exp.length == 1) {
                critId = nextId++;
                sql("INSERT INTO LACriteria VALUES (" + critId + ", '" + item + "')", "INSERT INTO Filters2Criteria VALUES (" + nfId + ", " + critId + ")");
            } else {
                long expId = nextId++;
                // Each expression names its column, operator and value against the AlertTestEvent
                // table and is linked to the current criteria.
                sql("INSERT INTO LAExpression VALUES (" + expId + ", '" + exp[0] + "', '" + exp[1] + "', '" + exp[2] + "', 'AlertTestEvent')",
                    "INSERT INTO LACriteria2Expressions VALUES (" + critId + ", " + expId + ", true)");
            }
        }
    }

    /** Only this new profile stays enabled. */
    private static long onlyProfile(String method, int threshold, long period, String advNotifier, String... criteria) throws Exception {
        // All existing profiles are disabled first and the new one inserted enabled;
        // refreshFilters reloads the engine, and the mailbox and audit queue are emptied so only
        // this test's events are counted.
        long nfId = nextId++;
        sql("UPDATE NotificationFilters SET ENABLED = false");
        profile(nfId, method, threshold, period, advNotifier, criteria);
        NotificationEngine.getInstance().refreshFilters();
        smtp.purgeEmailFromAllMailboxes();
        audits.clear();
        return nfId;
    }

    private static void publish(String resource, int pri, String src) throws Exception {
        Row row = new Row("AlertTestEvent");
        row.set("RESOURCE", resource);
        row.set("PRI", pri);
        row.set("SRC", src);
        // Rows are published as FIREWALL events, the same type the audit handler and the mail and
        // SMS settings were registered for.
        NotificationEngine.getInstance().publish(row, NotificationDispatcher.FIREWALL);
    }

    private static String nextAudit() throws InterruptedException {
        // Waits up to 20 seconds for the engine; null means no profile handled an event in that
        // time.
        String audit = audits.poll(20, TimeUnit.SECONDS);
        assertNotNull(audit, "no event was handled");
        return audit;
    }

    @Test
    void engineRunsWithTheEnabledProfilesOfTheDatabase() {
        // The engine runs on a live thread named "NOTIFICATION ENGINE".
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("NOTIFICATION ENGINE") && t.isAlive()));
        assertEquals("Web down", NFConfHandler.getInstance().getNotificationFilter(1L).getFilterName());
        // Profile 2 was disabled before startup, so it is not loaded.
        assertNull(NFConfHandler.getInstance().getNotificationFilter(2L));
    }

    @Test
    void matchingEventIsMailedAndAClosedMailPortDoesNotStopTheEngine() throws Exception {
        onlyProfile("email", 0, 0, null, "web", "RESOURCE = web1", "PRI < 4");
        // The first event fails RESOURCE = web1 and the second fails PRI < 4; events are handled
        // in order, so the single audit belongs to the third one.
        publish("web2", 2, "10.0.0.5");
        publish("web1", 5, "10.0.0.5");
        publish("web1", 3, "10.0.0.5");
        assertEquals("Web down:null", nextAudit());
        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(1, mails.length);
        // The subject template's $PROFILENAME, $RESOURCE and $PRI are replaced with the profile
        // name and the event's values.
        assertEquals("Alert Web down on web1 pri 3", mails[0].getSubject());
        assertEquals("ops@example.com", mails[0].getAllRecipients()[0].toString());
        String body = GreenMailUtil.getBody(mails[0]);
        // The HTML body holds a Devices row with the resource and lists the event's fields, such
        // as pri with its value.
        assertTrue(body.contains("<td>Devices</td><td>web1</td>") && body.contains("pri&nbsp;&nbsp;  :  3<br>"), body);

        // With the SMTP server stopped the send fails, the audit carries the connection error, and
        // the engine keeps handling later events.
        smtp.stop();
        publish("web1", 2, "10.0.0.5");
        assertTrue(nextAudit().contains("Unable to connect to the mail server"));
        // A new server on the saved port, since a stopped one is not restarted; the next event is
        // mailed again.
        smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", "smtp"));
        smtp.start();
        publish("web1", 1, "10.0.0.5");
        assertEquals("Web down:null", nextAudit());
        assertEquals("Alert Web down on web1 pri 1", smtp.getReceivedMessages()[0].getSubject());
    }

    @Test
    void smsGoesToEachNumber() throws Exception {
        onlyProfile("sms", 0, 0, null, "web", "RESOURCE = web1", "PRI < 4");
        // Cleared so messages from earlier tests are not counted.
        sms.clear();
        publish("web1", 3, "10.0.0.5");
        assertEquals("Web down:null", nextAudit());
        // Each of the two numbers gets its own message through the configured port, with the text
        // listing criteria, devices, profile and the event fields as "name = value,"; only lines
        // starting with "SMS to" are compared.
        String text = ": Criteria=,Devices=web1,Profile=Web down,Log=src = 10.0.0.5,pri = 3,";
        assertEquals(List.of("SMS to +15550100001 through port /dev/ttyS0" + text, "SMS to +15550100002 through port /dev/ttyS0" + text),
                sms.stream().filter(m -> m.startsWith("SMS to")).toList());
    }

    @Test
    void scriptGetsTheProfileAndEventValues() throws Exception {
        Path out = home.file("script.out");
        // The script is written before the profile is enabled, so the first matching event runs
        // it; it saves its arguments into script.out.
        Files.writeString(home.file("alert.sh"), "echo \"$*\" > " + out + "\n");
        onlyProfile("script", 0, 0, null, "web", "RESOURCE = web1", "PRI < 4");
        publish("web1", 3, "10.0.0.5");
        assertEquals("Web down:null", nextAudit());
        // The file may appear after the audit, so the check waits up to ten seconds for it.
        for (int i = 0; i < 100 && !Files.exists(out); i++) {
            Thread.sleep(100);
        }
        // Each argument is quoted, the space in the profile name is dropped, and $USER, which the
        // event lacks, becomes "-".
        assertEquals("\"Webdown\" \"web1\" \"-\"\n", Files.readString(out));
    }

    @Test
    void thresholdCountsPerResourceAndTheWaitTimeHoldsBackTheNextMail() throws Exception {
        // With a threshold of 3 and a period of 1, counting is per resource: web1's third match
        // (pri 1) and web2's third match (pri 0) each send one mail, in the order those events
        // were published.
        onlyProfile("email", 3, 1, null, "pri", "PRI < 4");
        for (String event : new String[] {"web1 3", "web1 3", "web2 2", "web2 2", "web1 1", "web2 0"}) {
            publish(event.split(" ")[0], Integer.parseInt(event.split(" ")[1]), "10.0.0.5");
        }
        nextAudit();
        nextAudit();
        assertTrue(smtp.getReceivedMessages()[0].getSubject().endsWith("pri 1"));
        assertTrue(smtp.getReceivedMessages()[1].getSubject().endsWith("pri 0"));

        // An advance notifier of "5_0" sends the first mail; the second event within the wait is
        // audited but not mailed, and the stored value becomes "5_" plus the next allowed time in
        // milliseconds, about now plus five minutes, checked to within 30 seconds.
        long nfId = onlyProfile("email", 0, 0, "5_0", "pri", "PRI < 4");
        publish("web1", 3, "10.0.0.5");
        nextAudit();
        publish("web1", 3, "10.0.0.5");
        nextAudit();
        assertEquals(1, smtp.getReceivedMessages().length);
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT ADV_NOTIFIER FROM NotificationFilters WHERE NF_ID = " + nfId)) {
            rs.next();
            // substring(2) drops the "5_" prefix and keeps the time.
            long next = Long.parseLong(rs.getString(1).substring(2));
            assertTrue(rs.getString(1).startsWith("5_") && Math.abs(next - System.currentTimeMillis() - 5 * 60_000) < 30_000, rs.getString(1));
        }
    }

    @Test
    void failingBwCriteriaBeforeAPassingOneStopsTheProfile() throws Exception {
        // The "a_bw" criteria comes first: the first event fails its SRC = x, which stops the
        // profile, and only the second event, passing both criteria, is mailed; the subject then
        // shows " All Devices " as the resource.
        onlyProfile("email", 0, 0, null, "a_bw", "SRC = x", "plain", "PRI < 4");
        publish("web1", 3, "10.0.0.5");
        publish("web1", 2, "x");
        assertEquals("Web down:null", nextAudit());
        assertEquals("Alert Web down on  All Devices  pri 2", smtp.getReceivedMessages()[0].getSubject());
    }
}
