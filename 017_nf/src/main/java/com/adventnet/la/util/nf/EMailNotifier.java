/*
 * Sends an alert e-mail for one notification filter. loadSettings must run first: it reads the
 * FIREWALL-type SMTP server row and this filter's recipients, subject and comment into instance
 * fields. notify then builds the subject with getMailSubject and the body map with
 * prepareMessageBody, renders the map through the HTMLFileReader alert template, and sends it with
 * SmtpMailer. Any failure is reported as a NotifierException.
 */
package com.adventnet.la.util.nf;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.HTMLFileReader;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.la.util.SmtpMailer;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.mail.MessagingException;

public class EMailNotifier extends AbstractNotifier{
 
 private static final Logger LOGGER =  Logger.getLogger(EMailNotifier.class.getName());
 
 public Persistence persistence = null;
 /**
  * Used as the NF_ID value that selects this filter's mail settings.
  */
 Object filter_id = null;
 
 DataObject pgDo = null;
 /**
  * Holds the server-settings row first and is then overwritten by the MailSettings row.
  */
 Row ms = null;
 
 /**
  * Each thread reuses one map, which prepareMessageBody clears and refills on every call. A caller
  * must finish with the returned map before calling again on the same thread.
  */
 private static ThreadLocal <HashMap> resultHashMap = new ThreadLocal<HashMap>(){
	     @Override
	    protected synchronized HashMap initialValue()
	    {
	        return new HashMap();
	    }
	 };
 
 private ProductBundle bundle = ProductBundle.getInstance();
 private ResourceBundle rb = bundle.getBundle();
 
 public EMailNotifier(Object filter_id)
 {
  persistence = PersistenceDBUtil.getPersistence();
  this.filter_id = filter_id;
 }

 public void loadSettings()
 {
  LOGGER.log(java.util.logging.Level.FINER, " LOADING configuration :: {0}", filter_id);
  loadMailServerSettings();
  loadMailSettings();
 }

  /**
   * These defaults stay in effect only when loading finds no row to override them.
   */
  private String to = "recipient@mail.example";
  private String subject = null;
  private String note = null;
  private String from = "firewallreport@mail.example";
  private String cc = null;
  private String bcc = null;
  private String url = null;
  private String mailhost = "smtp";
  private String mailPort;
  private String auth = null;
  private String mailer = "msgsend";
  private String protocol = null;
  private String host = null;
  private String user = null;
  private String password = null;
  private String tls="no";
  private String record = null;
  private boolean debug = false;
  private int optind;

 private void loadMailServerSettings()
 {
  try
  {
   SelectQuery selectquery = new SelectQueryImpl(new Table("MailServerSettings"));
   com.adventnet.ds.query.Criteria cri = new com.adventnet.ds.query.Criteria(new Column("MailServerSettings", "TYPE"), "FIREWALL", 0);
   Column col = new Column("MailServerSettings", "*");
   selectquery.addSelectColumn(col);
   selectquery.setCriteria(cri);
   DataObject mailResult = PersistenceDBUtil.getPersistence().get(selectquery);
   // When no FIREWALL row exists, the host, port, credentials and TLS fields keep their defaults.
   if(mailResult.containsTable("MailServerSettings"))
   {
    ms = mailResult.getFirstRow("MailServerSettings");
    LOGGER.log(java.util.logging.Level.FINER, " Got mail server settings {0}", ms); 
    mailhost = (String) ms.get("SMTPSERVER");
	Long port = (Long) ms.get("SMTPSERVERPORT");
	// A missing port leaves mailPort null, which is passed on to SmtpMailer unchanged.
	mailPort = (port !=null)?port.toString():null;
    user = (String) ms.get("USERNAME");
    password = (String) ms.get("PASSWORD");
    auth = (String)ms.get("AUTH_ON_EVERY_LOGIN");
    tls = (String) ms.get("ACTIVE_TLS");
	// The default sender is replaced only when the row supplies a non-null sender id.
	if(ms.get("SENDER_MAILID")!=null)
	{
	 from =  (String) ms.get("SENDER_MAILID");
	}
   }
  }
  catch(Exception exc)
  {
   exc.printStackTrace();
  }
 }

 private void loadMailSettings()
 {
  Table ent = new Table("NotificationFilters");
  SelectQuery selectquery = new SelectQueryImpl(ent);
  Column  selectAtt = new Column("MailSettings", "*");
  selectquery.addSelectColumn(selectAtt);
  Column selectAtt3 = new Column("NotificationFilters", "*");
  selectquery.addSelectColumn(selectAtt3);
  Column selectAtt4 = new Column("NFToMailSettings", "*");
  selectquery.addSelectColumn(selectAtt4);
  Column nfCol = new Column("NotificationFilters", "NF_ID");
  com.adventnet.ds.query.Criteria nfCrit = new com.adventnet.ds.query.Criteria(nfCol, filter_id, 0);
  selectquery.setCriteria(nfCrit);
  selectquery.addJoin(new Join("NotificationFilters","NFToMailSettings", new String[]{"NF_ID"}, new String[]{"NF_ID"},2));
  selectquery.addJoin(new Join("NFToMailSettings","MailSettings", new String[]{"MAILSETTINGSID"}, new String[]{"MAILSETTINGSID"},2));
  try
  {
   pgDo = PersistenceDBUtil.getPersistence().get(selectquery);
   // If the filter has no linked MailSettings row, the failure is handled by the catch below.
   ms = pgDo.getFirstRow("MailSettings");
   LOGGER.log(Level.FINER, " Got mail settings :: {0}", ms);
    to = (String) ms.get("TO_ADDRESS");
	String tempSubject = (String)ms.get("SUBJECT");
	// A null database subject leaves subject unchanged, so notify falls back to the generated
	// profile subject.
	if(tempSubject !=null){
	  subject = tempSubject;	
	}
    cc = (String) ms.get("CC_ADDRESS");
    bcc = (String) ms.get("BCC_ADDRESS");
	note = (String) ms.get("COMMENT");
  }
  catch(Exception exc)
  {
   exc.printStackTrace();
   // Clearing the recipient is what makes notify throw "Mail settings not loaded" instead of
   // sending.
   to = null;
  }
  
 }
 /**
  * The map-array form is accepted but sends nothing.
  */
 public void notify(Map[] maps) throws NotifierException
 { 
 } 
 
 public void notify(NotificationFilter filter, Map nf, List criterias) throws NotifierException
 {
  String tempSubject = this.subject;
    String errMsg = null;  
	// Both a null and an empty template produce the fixed " Alert created by profile :: name"
	// subject; only a non-empty template goes through placeholder substitution.
	if(tempSubject == null || "".equals(tempSubject)) { 
		tempSubject = " Alert created by profile :: "+filter.getFilterName();	  	
	} else {
      tempSubject = getMailSubject(tempSubject,filter,nf,criterias);
	}
	
	if(this.to == null) { throw new NotifierException(" Mail settings not loaded for profile :: "+filter.getFilterName()); }
	try{
	  SmtpMailer mailer = new SmtpMailer(this.mailhost,this.from,this.to,tempSubject,null,this.user,this.password,this.mailPort,this.tls);
	  HashMap  map = prepareMessageBody(filter,nf,criterias);
      errMsg = mailer.sendMessage(HTMLFileReader.getMailContent(HTMLFileReader.ALERT_MAIL_INDEX,map));
	}catch(Exception ee){ throw new NotifierException(ee.getMessage());}
	// sendMessage reports failure through a non-null return string rather than an exception, so it
	// is turned into an exception here.
	if(errMsg !=null) { throw new NotifierException(errMsg); }
 }
 
 // Substitutes the $-placeholders of the subject template with profile, criteria, resource and log values
 public String getMailSubject(String temp,NotificationFilter filter,Map nf,List criterias) {
 	 StringBuffer crt = new StringBuffer();
 	 StringBuffer res = new StringBuffer();
     getConstraints(crt,res,criterias,filter);	 
	 
	 // $URL is rewritten to $REQUEST before the nf loop, so it gets filled from the nf entry keyed
	 // REQUEST.
	 if(temp.indexOf("$URL") != -1) { temp = temp.replaceAll("\\$URL","\\$REQUEST"); }
	 if(temp.indexOf("$PROFILENAME") != -1) { temp = temp.replaceAll("\\$PROFILENAME",Matcher.quoteReplacement(filter.getFilterName())); }
	 // The two buffers filled by getConstraints provide the $CRITERIA and $RESOURCE text.
	 if(temp.indexOf("$CRITERIA") != -1) { temp = temp.replaceAll("\\$CRITERIA",Matcher.quoteReplacement(crt.toString())); }
	 if(temp.indexOf("$RESOURCE") != -1) { temp = temp.replaceAll("\\$RESOURCE",Matcher.quoteReplacement(res.toString())); }
     Iterator i = nf.entrySet().iterator();
     while(i.hasNext()) {
       Map.Entry entry = (Map.Entry) i.next();
       String key = "$"+(String)entry.getKey();
       String value = entry.getValue().toString();   	   
        if(temp.indexOf(key) !=-1) { key = "\\"+key;
         temp = temp.replaceAll(key,Matcher.quoteReplacement(value));
		 }
	 }
	 
	  // The subject is a single header line, so HTML line breaks are removed.
	  if(temp.indexOf("<br>") != -1) { temp = temp.replaceAll("\\<br>",""); }
	  
	 return temp;
 } 

 
 public HashMap prepareMessageBody(NotificationFilter filter, Map nf, List criterias)throws MessagingException,IOException	
 {
   HashMap result = resultHashMap.get();
   result.clear();
   StringBuffer sb = new StringBuffer();
   String msg = rb.getString("AlertMail.AutoMsg");
   String autoMsg = msg.replace("${ProductName}", bundle.getRebrandingString("ProductName"));
   String message = " <br>  "+autoMsg+" ::  "+filter.getFilterName()+" <br> <br>";
   result.put("alertMessage" , message);
   StringBuffer resBuffer =  new StringBuffer();
   getConstraints(sb, resBuffer, criterias, filter);
   // In the criteria text shown in the mail, PIX_LOG_ID is displayed as LOG_ID.
   String crtStr = sb.toString().replaceAll("PIX_LOG_ID","LOG_ID");
   result.put("criteria",crtStr);
   result.put("devices",resBuffer.toString());   
   result.put("profileName",filter.getFilterName());
   sb = new StringBuffer(); 
   updateLogInfo(sb, nf, criterias, filter);
   String logStr = sb.toString();
   result.put("firewallLog", logStr);
   // A blank or whitespace-only comment hides the comment block in the template through the
   // display style value.
   if(note !=null && note.trim().length() >0 ){
    result.put("display","display:block");
    result.put("comment", note);
   } else {
     result.put("display","display:none");
   }
   return result;
 }
}
