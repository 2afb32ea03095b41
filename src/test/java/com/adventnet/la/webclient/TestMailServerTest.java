/*
 * Runs an in-memory GreenMail SMTP server on a free loopback port with the account that the
 * request carries, starts the log server and posts a JSON request to TestMailServer.do. A good
 * request produces two messages, the second a multipart whose second part is Test.zip. A port just
 * freed by a closed ServerSocket produces a failure text instead.
 */
package com.adventnet.la.webclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import testsupport.ServerHome;
import testsupport.WebClient;

class TestMailServerTest {

    private static String request(int smtpPort) {
        return new JSONObject().put("smtpServer", "127.0.0.1").put("port", String.valueOf(smtpPort))
                .put("fromMail", "logs@example.com").put("to", "ops@example.com")
                .put("userName", "logs").put("password", "secret").put("tls", "no").toString();
    }

    @Test
    void sendsTwoTestMailsTheSecondWithTheZipAndReportsAClosedPort() throws Exception {
        // Port 0 lets GreenMail choose a free port, read back later through getSmtp().getPort().
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        // The user name and password match those in the request, so the authenticated send
        // succeeds.
        smtp.setUser("logs@example.com", "logs", "secret");
        smtp.start();
        try (ServerHome home = new ServerHome()) {
            home.newDatabase();
            home.startServer();
            WebClient browser = new WebClient(home.port);
            browser.signIn("admin", "admin");

            assertEquals("Success", browser.post("/event/TestMailServer.do", "request", request(smtp.getSmtp().getPort())));
            MimeMessage[] mails = smtp.getReceivedMessages();
            assertEquals(2, mails.length);
            assertEquals("Test mail from the log server", mails[0].getSubject());
            // getBodyPart(1) is the second part; only its file name is checked.
            MimeMultipart withZip = (MimeMultipart) mails[1].getContent();
            assertEquals("Test.zip", withZip.getBodyPart(1).getFileName());

            int closedPort;
            // Closing the socket right away leaves a port with nothing listening, so the
            // connection is refused.
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            String failure = browser.post("/event/TestMailServer.do", "request", request(closedPort));
            assertTrue(failure.startsWith("Mail server test failed"), failure);
            assertTrue(failure.contains("Unable to connect to the mail server"), failure);
        } finally {
            // The SMTP server is stopped in finally, so it shuts down even when an assertion
            // fails.
            smtp.stop();
        }
    }
}
