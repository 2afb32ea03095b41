/*
 * Builds and sends one email over SMTP with JavaMail. The constructors store server, addresses,
 * subject, attachments, credentials, port and connection mode, then init creates a Session from
 * them. The setters change only message fields, which sendMessage reads each time it assembles the
 * MimeMessage. HTML messages become a multipart holding the body, any inline images and
 * comma-separated file attachments, while plain messages carry text only. Sending returns null on
 * success and a localized error string on failure instead of throwing.
 */
package com.adventnet.la.util;

import com.adventnet.la.i18n.ResourceBundleMgr;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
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
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class SmtpMailer
{
	private String server = null;
	private String to = null;
	private String cc = null;
	private String bcc = null;
	/**
	 * Every constructor overwrites this default with its from argument, even when that argument is
	 * null.
	 */
	private String from = "nobody@mailer.example";
	private String subject = "";
	private String fileAttachment = null;
	private Map<String,String> inlineImages = null;
	private String port = "25";
	private String userName = null;
	private String password = null;
	private Session session;
	private String defaultCharset = "UTF-8";
	private static final Logger LOGGER = Logger.getLogger(SmtpMailer.class.getName()); 
	private String connectionMode;
	
	/**
	 * The shorter constructors chain down to the full one, filling in no attachment, no
	 * credentials, port "25" and mode "no", which matches neither tls nor ssl and so gives a plain
	 * connection.
	 */
	public SmtpMailer(String server,String from,String to,String sub) throws IOException
	{
		this(server,from,to,sub,null);
	}

	public SmtpMailer(String server,String from,String to,String sub,String fileAttach) throws IOException
	{
		this(server,from,to,sub,fileAttach,null,null);
	}

	public SmtpMailer(String server,String from,String to,String sub,String fileAttach,String userName, String password) throws IOException
	{
		this(server, from, to, sub, fileAttach, userName, password, "25","no");
	}
	
	public SmtpMailer(String server,String from,String to,String sub,String fileAttach,String userName, String password, String port) throws IOException
	{
		this(server, from, to, sub, fileAttach, userName, password, port,"no");
	}
		
	public SmtpMailer(String server,String from,String to,String sub,String fileAttach,String userName, String password, String port, String tls) throws IOException
	{
		this.to = to;
		this.from = from;
		this.subject = sub;
		this.server = server;
		this.fileAttachment = fileAttach ;
		this.userName = userName;
		this.password = password;
		this.port = port;
		this.connectionMode = tls;
		// The session is built once here, so a user name changed later through setUserName does
		// not reach the session's authenticator, though sendMessage still passes the current
		// userName to connect.
		init();
	}
	
	/**
	 * Keys become Content-ID headers and values are file paths; the map is read only for HTML
	 * messages.
	 */
	public void  addInlineImages(Map<String,String> inlineImages)
	{
		this.inlineImages = inlineImages;
	}

	private void init()
	{
		// Works on a copy so these mail settings do not leak into the JVM-wide system properties.
		Properties props = (Properties) System.getProperties().clone();
		props.put("mail.smtp.host", server);
		try
		{
			// If the local host name cannot be resolved, the client is told to announce itself as
			// localhost.
			InetAddress.getLocalHost().getHostName();
		}
		catch(Exception ex)
		{
			LOGGER.info("Hostname cannot be resolved..So setting the localhost to default(localhost)");
			props.put("mail.smtp.localhost", "localhost");
		}
		if(port == null)
		{
			port = "25";
		}
		props.put("mail.smtp.port", port);
		// Lets the message go to the valid recipients when the server rejects some of the
		// addresses.
		props.put("mail.smtp.sendpartial", "true");
		if("tls".equalsIgnoreCase(connectionMode))
		{
	        LOGGER.log(Level.INFO, "TLS ENABLED");
	        props.put("mail.smtp.starttls.enable", "true");
	        // Requiring STARTTLS makes sending fail instead of continuing unencrypted when the
	        // server does not offer it.
	        props.put("mail.smtp.starttls.required","true");
		}
		else if ("ssl".equalsIgnoreCase(connectionMode))
		{
			// ssl opens an SSL socket directly on the given port, with no fallback to a plain
			// socket.
			props.put("mail.smtp.socketFactory.port", port);
			props.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
		    props.put("mail.smtp.socketFactory.fallback", "false");
		}
		// Authentication is turned on only when both user name and password are non-blank.
		if(checkValidity(userName) && checkValidity(password)) 
		{
			props.put("mail.smtp.auth", "true");
			Authenticator auth = new SMTPAuthenticator(userName, password);
			session = Session.getInstance(props, auth);
		}
		else
		{
			session = Session.getInstance(props, null);
		}
      
		session.setDebug(false);

	}
	public void setFromAddress(String from)
	{
		// sender address is kept as given to the constructor
	}
	public void setToAddress(String to)
	{
		this.to = to;
	}
	
	public void setSubject(String sub)
	{
		subject = sub;
	}
	
	public void setFileAttachment(String file)
	{
		fileAttachment = file;		
	}
	
	public void setUserName(String uName)
	{
		this.userName= uName;
	}
	
	
	public String sendSmtpMail(String message,ResourceBundle rb)
	{
    	String responseMessage = null;
    	try
    	{
    		// The result is discarded; a null to makes this throw, which is caught and printed,
    		// and null is returned.
    		to.substring(to.indexOf("@")+1);
			responseMessage = sendMessage(message);
    	}
    	catch (Exception e) 
    	{
			e.printStackTrace();
    	}
    	// Null means the send succeeded; an error key present in rb is translated, and any other
    	// text is returned unchanged.
    	return responseMessage != null && rb.containsKey(responseMessage) ? rb.getString(responseMessage) : responseMessage;
	}
	
	
	public String sendMessage(String message) throws Exception
	{
		return sendMessage(message, true);
	}
	/**
	 * Returns null on success; every exception is caught and turned into a message by
	 * getResponseMessage, so callers check the return value rather than catch.
	 */
	public String sendMessage(String message, boolean isHTMLFormat) throws Exception
	{
		StringBuffer ret = new StringBuffer();
		try
		{
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(from));
	    	// Non-strict parsing of a comma-separated list, so two addresses separated by a comma
	    	// give two TO recipients.
	    	msg.setRecipients(Message.RecipientType.TO,InternetAddress.parse(to, false));
	    	if (cc != null)
			{
				msg.setRecipients(Message.RecipientType.CC,InternetAddress.parse(cc, false));
	    	}
	    	if(bcc != null)
	    	{
				msg.setRecipients(Message.RecipientType.BCC,InternetAddress.parse(bcc, false));
			}
			msg.setSubject(subject,defaultCharset);
			msg.setSentDate(new Date());
			if(isHTMLFormat)
			{
				MimeBodyPart messageBodyPart = new MimeBodyPart();
				messageBodyPart.setContent(message,"text/html;  charset=\"" + defaultCharset + "\"");
			
				Multipart multipart = new MimeMultipart();
				multipart.addBodyPart(messageBodyPart);
				if(inlineImages != null && ! inlineImages.isEmpty())
				{
					Iterator<Map.Entry<String,String>> imagesItr = inlineImages.entrySet().iterator();
					while(imagesItr.hasNext())
					{
						Map.Entry<String,String> image = imagesItr.next();
						//inline images
						
						messageBodyPart = new MimeBodyPart();
						// The angle brackets form the Content-ID, so the HTML body can reference
						// an image stored under key logo as cid:logo.
						String imageHeader = "<" + image.getKey() +">";
						messageBodyPart.setHeader("Content-ID", imageHeader);
						messageBodyPart.setDisposition("inline");
						messageBodyPart.attachFile(image.getValue());
						multipart.addBodyPart(messageBodyPart);
					}
				}
				if (fileAttachment != null) {
				// fileAttachment is split on commas, so "a.pdf,b.txt" becomes two attachment parts
				// named a.pdf and b.txt.
				StringTokenizer st=new StringTokenizer(fileAttachment,",");
				while(st.hasMoreTokens())
				{
					String fileUrl= st.nextToken();
					messageBodyPart = new MimeBodyPart();
					DataSource source = new FileDataSource(fileUrl);
					File file = new File(fileUrl);
					String filename = file.getName();
					messageBodyPart.setDataHandler(new DataHandler(source));
					//to support non-english characters in filename
					filename = MimeUtility.encodeText(filename, "UTF-8", "B");
				    messageBodyPart.setFileName(filename);
					multipart.addBodyPart(messageBodyPart);
				}
			}
			msg.setContent(multipart);
			}else{
					// The plain text path ignores inline images and file attachments.
					msg.setText(message);
			}
			if(checkValidity(userName) && checkValidity(password))
			{
				Transport bus=session.getTransport("smtp");
				try
				{
					bus.connect(server,userName,password);
					// Transport.sendMessage does not update headers itself, so saveChanges must
					// run first; closing in finally releases the connection even when sending
					// fails.
					msg.saveChanges();
					bus.sendMessage(msg,msg.getAllRecipients());
				}
				finally
				{
					bus.close();
				}
			}
			else
			{
				Transport.send(msg);
			}	
		}
		catch(Exception mex){
			mex.printStackTrace();
			return getResponseMessage(mex);
		}
		return null;
	}
	/**
	 * Maps the failure to text through MailException with the bundle for the current locale; if
	 * that fails, the message of the new exception is returned instead.
	 */
	private String getResponseMessage(Exception mex)
	{
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(ResourceBundleMgr.getInstance().getLocale());
			return MailException.handleMailExceptions(mex, rb);
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}
	private boolean checkValidity(String value)
	{
		if(value != null && !value.trim().equals(""))
		{
			return true;
		}
		return false;
	}
	/**
	 * Hands the stored credentials to the session when the server asks for authentication, and
	 * answers null if either value is null.
	 */
	private static class SMTPAuthenticator extends javax.mail.Authenticator {
		private String userName = null;
		private String password = null;
	    public SMTPAuthenticator(String userName, String password) {
	    	this.userName = userName;
	    	this.password = password;
	    }
	    public PasswordAuthentication getPasswordAuthentication()
	    {
	    	if(userName != null && password != null) return new PasswordAuthentication(userName, password);
	        return null;
	    }
	}
}
