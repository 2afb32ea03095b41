/*
 * Builds and sends one email over SMTP through JavaMail. Each constructor stores the addresses,
 * subject, attachment list, credentials, port and connection mode, then calls init(), which turns
 * them into a Session with host, port, timeouts, TLS or SSL settings and an authenticator.
 * sendMessage composes a MIME message from the stored fields, optionally on a new thread, and
 * returns null on success or a localized error text on failure. sendSmtpMail wraps it and maps
 * that text through a caller's ResourceBundle. Setters change fields read at send time, but the
 * Session settings stay as init() built them at construction.
 */
package com.adventnet.la.util;

import com.adventnet.la.i18n.ResourceBundleMgr;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.mail.MailException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class SmtpMailer {

	private String server = null;
	private String to = null;
	private String cc = null;
	private String bcc = null;
	private String from = "nobody@mailer.example";
	private String subject = "";
	private String fileAttachment = null;
	/**
	 * Maps a Content-ID to an image file path; read only when the message is sent as HTML.
	 */
	private Map<String, String> inlineImages = null;
	private String port = "25";
	private String userName = null;
	private String password = null;
	private Session session;
	private String defaultCharset = "UTF-8";
	private static final Logger LOGGER = Logger.getLogger(SmtpMailer.class.getName());
	/**
	 * Compared case-insensitively with "tls" and "ssl"; any other value, such as the "no" default
	 * the shorter constructors pass, leaves a plain connection.
	 */
	private String connectionMode;
	/**
	 * When true, sendMessage(String) sends on a separate thread named threadName and returns null
	 * at once, before the outcome is known.
	 */
	private boolean isNewThreadNeeded = false;
	private String threadName = null;

	public SmtpMailer(String server, String from, String to, String sub) throws IOException {
		this(server, from, to, sub, null);
	}

	public SmtpMailer(String server, String from, String to, String sub, String fileAttach)
			throws IOException {
		this(server, from, to, sub, fileAttach, null, null);
	}

	public SmtpMailer(String server, String from, String to, String sub, String fileAttach,
			String userName, String password) throws IOException {
		this(server, from, to, sub, fileAttach, userName, password, "25", "no");
	}
	public SmtpMailer(String server, String from, String to, String sub, String fileAttach,
			String userName, String password, String port) throws IOException {
		this(server, from, to, sub, fileAttach, userName, password, port, "no");
	}
	public SmtpMailer(String server, String from, String to, String sub, String fileAttach,
			String userName, String password, String port, String tls) throws IOException {
		this.to = to;
		this.from = from;
		this.subject = sub;
		this.server = server;
		this.fileAttachment = fileAttach;
		this.userName = userName;
		this.password = password;
		this.port = port;
		this.connectionMode = tls;
		init();
	}
	
	public SmtpMailer(String server, String from, String to, String sub, String fileAttach,
			String userName, String password, String port, String tls, boolean isNewThreadNeeded,String threadName) throws IOException {
		this.to = to;
		this.from = from;
		this.subject = sub;
		this.server = server;
		this.fileAttachment = fileAttach;
		this.userName = userName;
		this.password = password;
		this.port = port;
		this.connectionMode = tls;
		this.isNewThreadNeeded = isNewThreadNeeded;
		this.threadName = threadName;
		init();
	}

	
	public void addInlineImages(Map<String, String> inlineImages) {
		this.inlineImages = inlineImages;
	}

	private void init() {
		// Cloning keeps the puts below out of the JVM-wide properties while still letting any
		// mail.* system properties apply; putIfAbsent means timeouts already set there win over
		// the 300000 ms (five minute) default.
		final Properties props = (Properties) ((System.getProperties()).clone());
		props.put("mail.smtp.host", server);
		// Setting Connection and read timeout
		props.putIfAbsent("mail.smtp.timeout", "300000");
		props.putIfAbsent("mail.smtp.connectiontimeout", "300000");
		// The lookup only tests whether the local host name resolves; if it throws, "localhost" is
		// given as the name JavaMail announces in its greeting.
		try {
			InetAddress.getLocalHost().getHostName();
		} catch (Exception ex) {
			SmtpMailer.LOGGER.info("Hostname cannot be resolved..So setting the localhost to default(localhost)");
			props.put("mail.smtp.localhost", "localhost");
		}
		// A null port, for example from the eight-argument constructor, falls back to 25.
		if(port == null) {
			port = "25";
		}
		props.put("mail.smtp.port", port);
		// With sendpartial, a message still goes to the valid recipients when the server rejects
		// some addresses.
		props.put("mail.smtp.sendpartial", "true");
		// TLS upgrades a plain connection with STARTTLS and fails if the server cannot; SSL opens
		// the socket as SSL from the start on the same port, with no fallback to plain sockets.
		if("tls".equalsIgnoreCase(connectionMode))  {
			LOGGER.log(Level.INFO, "TLS ENABLED");
			props.put("mail.smtp.starttls.enable","true");
			props.put("mail.smtp.starttls.required", "true");
		}
		else if("ssl".equalsIgnoreCase(connectionMode)) {
	        props.put("mail.smtp.socketFactory.port", port);
	        props.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
	        props.put("mail.smtp.socketFactory.fallback", "false");
		}
		// Authentication is enabled only when both values are non-blank after trimming, the same
		// test sendMessage uses to choose its transport path.
		if(checkValidity(this.userName) && checkValidity(this.password)) {
			props.put("mail.smtp.auth", "true");
			Authenticator auth = new SMTPAuthenticator(userName, password);
			session = Session.getInstance(props, auth);
		}
		else {
			session = Session.getInstance(props, null);
		}
		session.setDebug(false);
	}

	public void setFromAddress(String from) {
	}

	public void setToAddress(String to) {
		this.to = to;
	}

	public void setSubject(String sub) {
		this.subject = sub;
	}

	public void setFileAttachment(String file) {
		this.fileAttachment = file;
	}

	public void setUserName(String uName) {
		this.userName = uName;
	}

	/**
	 * Returns null on success; otherwise, if rb has a key equal to the returned text, its
	 * translation, else the text itself.
	 */
	public String sendSmtpMail(String message, ResourceBundle rb) {
		String responseMessage = null;
		try {
			String domain = to.substring(to.indexOf("@") + 1);
			responseMessage = sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return responseMessage != null && rb.containsKey(responseMessage) ? rb.getString(responseMessage) : responseMessage;
	}

	/**
	 * This overload always sends HTML.
	 */
	public String sendMessage(String message)  {
		if(isNewThreadNeeded) {
			Thread mailThread = new Thread(threadName) {
				@Override
				public void run() {
				            setName(threadName);
				            sendMessage(message,true);
				            return;
				        }
				    };
			mailThread.start();
			return null;
		}
		else {
			return sendMessage(message,true);		
		} 
	}

	public String sendMessage(String message,boolean isHTMLFormat)  {
		StringBuffer responseMessage = new StringBuffer();
		try {

			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(this.from));

			// Non-strict parsing; the field may hold a comma-separated list of addresses.
			msg.setRecipients(Message.RecipientType.TO,
					InternetAddress.parse(this.to, false));
			if (this.cc != null) {
				msg.setRecipients(Message.RecipientType.CC,
						InternetAddress.parse(this.cc, false));
			}
			if (this.bcc != null) {
				msg.setRecipients(Message.RecipientType.BCC,
						InternetAddress.parse(this.bcc, false));
			}

			msg.setSubject(this.subject, defaultCharset);
			msg.setSentDate(new Date());
			
			if(isHTMLFormat) {
				MimeBodyPart messageBodyPart = new MimeBodyPart();
				// The HTML body is the first part; each inline image gets a Content-ID of its key
				// in angle brackets, so key "logo" becomes "<logo>" and the HTML can refer to it
				// as cid:logo.
				messageBodyPart.setContent(message, "text/html;  charset=\"" + defaultCharset + "\"");

				Multipart multipart = new MimeMultipart();
				multipart.addBodyPart(messageBodyPart);

				if(inlineImages != null && !inlineImages.isEmpty()) {
					Iterator<Map.Entry<String, String>> imagesItr = inlineImages.entrySet().iterator();
					while(imagesItr.hasNext()) {
						Map.Entry<String, String> image = imagesItr.next();
						messageBodyPart = new MimeBodyPart();
						messageBodyPart.setHeader("Content-ID", "<"+ image.getKey() + ">");
						messageBodyPart.setDisposition("inline");  
						messageBodyPart.attachFile(image.getValue()); 
						multipart.addBodyPart(messageBodyPart);
					}		
				}
				// Paths are split on commas, so "a.pdf,b.csv" yields two parts; only the base name
				// is sent, B-encoded in UTF-8 so non-ASCII names survive.
				if (this.fileAttachment != null) {
					java.util.StringTokenizer st = new java.util.StringTokenizer(
							fileAttachment, ",");
					while (st.hasMoreTokens()) {
						String fileUrl = (String) st.nextToken();
						messageBodyPart = new MimeBodyPart();
						DataSource source = new FileDataSource(fileUrl);
						File file = new File(fileUrl);
						String filename = file.getName();
						messageBodyPart.setDataHandler(new DataHandler(source));
						filename = MimeUtility.encodeText(filename, "UTF-8", "B");
						messageBodyPart.setFileName(filename);
						multipart.addBodyPart(messageBodyPart);
					}
				}

				msg.setContent(multipart);
			} else {
				// Plain text carries no inline images or attachments.
				msg.setText(message);
			}
			// With credentials the transport is connected explicitly, saveChanges updates headers
			// before sending, and close runs in finally so the connection is released on failure;
			// otherwise Transport.send handles both.
			if(checkValidity(this.userName) && checkValidity(this.password)) {
				Transport bus = session.getTransport("smtp");
				try {
					bus.connect(server, userName, password);
					msg.saveChanges();
					bus.sendMessage(msg,msg.getAllRecipients());
				} finally {
					bus.close();
				}
			} else {
				Transport.send(msg);
			}

		} catch (Exception mex) {
			// A socket timeout arrives as the next exception of a MessagingException; the
			// configured timeouts are logged to help tune them.
			if (mex instanceof MessagingException && ((MessagingException)mex).getNextException() instanceof SocketTimeoutException) {
                LOGGER.log(Level.INFO, "Read timeout is " + this.session.getProperty("mail.smtp.timeout"));
                LOGGER.log(Level.INFO, "Connection timeout is " + this.session.getProperty("mail.smtp.connectiontimeout"));
            }
			mex.printStackTrace();
			return getResponseMessage(mex);
		}
		return null;
	}

	/**
	 * Turns the exception into localized text for the current locale; if that lookup throws, the
	 * message of that second exception is returned instead.
	 */
	private String getResponseMessage(Exception mex) {
		try{
			ADSResourceBundle rb = I18N.getInstance().getBundle(ResourceBundleMgr.getInstance().getLocale());
			return MailException.handleMailExceptions(mex, rb);
		} catch(Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	/**
	 * True only for non-null values with non-whitespace content, so "  " counts as missing.
	 */
	private boolean checkValidity(String value) {
		if(value != null && (!value.trim().equals(""))) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Hands the stored credentials to JavaMail when the session asks; init() creates it only with
	 * non-blank values.
	 */
	private static class SMTPAuthenticator extends javax.mail.Authenticator {
		private String userName = null;
		private String password = null;
		public SMTPAuthenticator(String userName, String password) {
			this.userName = userName;
			this.password = password;
		}
		public PasswordAuthentication getPasswordAuthentication() {
			if(userName != null && password != null) {
				return new PasswordAuthentication(userName, password);
			}
			else{
				return null;
			}
		}
	}
}
