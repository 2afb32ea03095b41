/*
 * Holds the SMTP settings and the state of one message. A message is built by constructMessage
 * from the fields as they stand at that moment, so setters called afterwards have no effect until
 * initialize or constructMessage runs again. initialize clears only the text, the attachments and
 * the built message; the server settings and the subject carry over to the next mail.
 */
package com.adventnet.la.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A report mail: the settings and text are set one by one, constructMessage builds the message
 * over SmtpMailer (the text as HTML-escaped preformatted text, the files attached) and sendIt
 * sends it.
 */
public class Mailer {

    private static final Logger LOGGER = Logger.getLogger(Mailer.class.getName());

    private String userName;
    private String password;
    private String smtpPort = "25";
    private String tls = "no";
    private String mailHost;
    private String fromAddress;
    private String toAddress;
    private String subject = "";
    private String text = "";
    private final List<String> attachments = new ArrayList<>();
    private SmtpMailer smtpMailer;
    private String body;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSmtpPort(String smtpPort) {
        this.smtpPort = smtpPort;
    }

    public void setTLS(String tls) {
        this.tls = tls;
    }

    public void setMailHost(String mailHost) {
        this.mailHost = mailHost;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    /** Starts a new message: no attachments, no text. */
    public void initialize() {
        // Dropping smtpMailer makes the next sendIt rebuild the message from the current fields
        // instead of resending the old one.
        attachments.clear();
        text = "";
        smtpMailer = null;
    }

    public void setMailSubject(String subject) {
        this.subject = subject;
    }

    public void setAutoReplyText(String text) {
        this.text = text;
    }

    public void addFilesToAttach(String file) {
        if (file != null) {
            attachments.add(file);
        }
    }

    public void constructMessage() throws Exception {
        // The attachment paths travel as one comma-joined string, e.g. "a.pdf,b.csv", or null when
        // none were added.
        String files = attachments.isEmpty() ? null : String.join(",", attachments);
        smtpMailer = new SmtpMailer(mailHost, fromAddress, toAddress, subject, files, userName, password, smtpPort, tls);
        // Escaping shows characters such as < and & literally inside the pre block rather than
        // letting them act as markup.
        body = "<pre>" + StringEscapeUtils.escapeHtml4(text) + "</pre>";
    }

    /** True when the mail went out. */
    public boolean sendIt() throws Exception {
        // The message is built lazily when constructMessage has not run since the last initialize.
        if (smtpMailer == null) {
            constructMessage();
        }
        // A non-null return is treated as the error text, and the mail counts as not sent.
        String error = smtpMailer.sendMessage(body, true);
        if (error != null) {
            LOGGER.log(Level.INFO, "Report mail to {0} not sent: {1}", new Object[] {toAddress, error});
        }
        return error == null;
    }
}
