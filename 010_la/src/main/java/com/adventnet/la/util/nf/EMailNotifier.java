/*
 * Sends one alert email for a notification that matched a filter. The constructor only records the
 * filter id; loadSettings must run before notify to replace the placeholder defaults with the
 * FIREWALL mail server row and the filter's mail settings. notify turns the stored subject into a
 * final subject and builds a map of HTML fragments, which HTMLFileReader merges into the alert
 * template before SmtpMailer sends it. getConstraints renders the matched criteria as text and
 * collects RESOURCE values for both subject and body. Failures while building or sending, and any
 * error text returned by the mailer, reach the caller as NotifierException.
 */
package com.adventnet.la.util.nf;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.mail.MessagingException;

public class EMailNotifier implements Notifiable {

    private static final Logger LOGGER = Logger.getLogger(EMailNotifier.class.getName());

    public Persistence persistence = null;
    Object filter_id  = null;
    DataObject pgDo = null;
    /**
     * Shared by both loaders: it first holds the MailServerSettings row, and loadMailSettings then
     * overwrites it with the filter's MailSettings row.
     */
    Row ms = null;

    /**
     * Only stores the filter id, which is matched against NF_ID when the mail settings are
     * queried; no settings are read until loadSettings runs.
     */
    public EMailNotifier(Object filter_id) {
         persistence = PersistenceDBUtil.getPersistence();
         this.filter_id = filter_id;

    }

    /**
     * Loads the mail server settings and the mail settings of the filter.
     */
    public void loadSettings(){
        LOGGER.log(Level.FINER, " LOADING configuration :: {0}", filter_id);
        // Server settings load first; if the mail settings query then fails, the server fields
        // stay loaded while to, subject, cc, bcc and note are cleared.
        loadMailServerSettings();
        loadMailSettings();
    }

    /**
     * These defaults apply until loadSettings replaces them. from keeps its default when the
     * server row has no SENDER_MAILID, and a null subject makes notify build one from the filter
     * name.
     */
    private String to = "alerts@mailhost.example",
            subject = null,
            note = null,
            from = "reports@mailhost.example",
            cc = null,
            bcc = null,
            url = null,
            mailhost = "smtp",
            mailPort,
            auth = null,
            mailer = "msgsend",
            protocol = null,
            host = null,
            user = null,
            password = null,            
            tls = "no",
            record = null;

    private boolean debug = false;
    private int optind;

    /**
     * Copies the first MailServerSettings row with TYPE FIREWALL into the connection fields. When
     * no such row exists the defaults stay; an exception is printed and leaves whatever fields
     * were already set.
     */
    private void loadMailServerSettings(){
        try{
           SelectQuery selectquery = new SelectQueryImpl(new Table("MailServerSettings"));
            Criteria cri = new Criteria(new Column("MailServerSettings", "TYPE"), "FIREWALL", 0);
            Column col = new Column("MailServerSettings", "*");
            selectquery.addSelectColumn(col);
            selectquery.setCriteria(cri);
            DataObject mailResult = PersistenceDBUtil.getPersistence().get(selectquery);
            if (mailResult.containsTable("MailServerSettings")) {
                ms = mailResult.getFirstRow("MailServerSettings");
                LOGGER.log(Level.FINER, " Got mail server settings {0}", ms.get("SMTPSERVER"));
                mailhost = (String) ms.get("SMTPSERVER");
                Long port = (Long) ms.get("SMTPSERVERPORT");
                // The port column is read as a Long and passed on as text, so 25 becomes "25"; a
                // null column leaves mailPort null.
                mailPort = (port != null) ? port.toString() : null;
                user = (String) ms.get("USERNAME");
                password = (String) ms.get("PASSWORD");
                auth = (String) ms.get("AUTH_ON_EVERY_LOGIN");
                tls = (String) ms.get("ACTIVE_TLS");
                if(ms.get("SENDER_MAILID") != null) {
                    from = (String) ms.get("SENDER_MAILID");
                }
            }
        }
        catch(Exception exc){
            exc.printStackTrace();
        }
    }

    /**
     * Loads the mail settings linked to this filter by joining NotificationFilters to
     * NFToMailSettings on NF_ID and then to MailSettings on MAILSETTINGSID, and takes the first
     * MailSettings row.
     */
    private void loadMailSettings(){
        Table ent = new Table("NotificationFilters");
        SelectQuery selectquery = new SelectQueryImpl(ent);
        Column selectAtt = new Column("MailSettings", "*");
        selectquery.addSelectColumn(selectAtt);
        Column selectAtt3 = new Column("NotificationFilters", "*");
        selectquery.addSelectColumn(selectAtt3);
        Column selectAtt4 = new Column("NFToMailSettings", "*");
        selectquery.addSelectColumn(selectAtt4);
        Column nfCol = new Column("NotificationFilters","NF_ID");
        Criteria nfCrit = new Criteria(nfCol,filter_id,0);
        selectquery.setCriteria(nfCrit);
        selectquery.addJoin(new Join("NotificationFilters","NFToMailSettings",new String[] {"NF_ID"},new String[] {"NF_ID"},2));
        selectquery.addJoin(new Join("NFToMailSettings","MailSettings",new String[] {"MAILSETTINGSID"},new String[] {"MAILSETTINGSID"},2));
        try{
            pgDo = PersistenceDBUtil.getPersistence().get(selectquery);
            ms = pgDo.getFirstRow("MailSettings");
            LOGGER.log(Level.FINER, " Got mail settings :: {0}", ms);
            // to is taken as stored, even when null, while subject keeps its previous value when
            // the column is null.
            to = (String) ms.get("TO_ADDRESS");
            String tempSubject = (String) ms.get("SUBJECT");
            if(tempSubject != null){
                subject = tempSubject;
            }
            cc = (String) ms.get("CC_ADDRESS");
            bcc =  (String) ms.get("BCC_ADDRESS");

            note =  (String) ms.get("COMMENT");
        }
        catch(Exception exc){
            LOGGER.log(Level.SEVERE, "Unable to load mail settings for filter " + filter_id, exc);
            // Any failure clears the recipient fields and the note, so notify then falls back to
            // the default subject.
            to = null;
            subject = null;
            cc = null;
            bcc = null;
            note = null;
        }
    }

    /**
     * This overload does nothing; mail is sent only by the overload that takes a filter and
     * criteria.
     */
    @Override
     public void notify(Notification[] notification) throws NotifierException{

    }

    @Override
    public void notify(NotificationFilter filter, Notification nf, List criterias) throws NotifierException{
        String tempSubject = subject,errMsg = null;
        // A null or empty subject gives " Alert created by profile :: " plus the filter name; any
        // other subject goes through placeholder substitution.
        if(tempSubject == null || "".equals(tempSubject)){
            tempSubject =  " Alert created by profile :: "+filter.getFilterName();
        }
        else{
            tempSubject = getMailSubject(tempSubject, filter, nf, criterias);
        }

        SmtpMailer mailer =null;
        try {
            mailer = new SmtpMailer(mailhost, from, to, tempSubject, null, user, password, mailPort, tls);
            HashMap map = prepareMessageBody(filter, nf, criterias);
            errMsg = mailer.sendMessage(HTMLFileReader.getMailContent(HTMLFileReader.ALERT_MAIL_INDEX, map));
        } catch (Exception ee) {
            // Only the message of the caught exception is carried into NotifierException.
            throw new NotifierException(ee.getMessage());
        }

        // sendMessage reports failure by returning text rather than throwing; this check sits
        // outside the try so its exception is not caught and wrapped a second time.
        if(errMsg != null){
            throw new NotifierException(errMsg);
        }
    }

    /**
	 * Returns the Mail Subject for the Mail with the values replaced.
	 */
	public String getMailSubject(String temp, NotificationFilter filter, Notification nf, List criterias) {

                StringBuffer crt = new StringBuffer(), res = new StringBuffer();
                getConstraints(crt, res, criterias);

		// $URL is renamed to $REQUEST before the attribute loop, so a notification attribute named
		// REQUEST fills it: "Hit $URL" with REQUEST=/login becomes "Hit /login".
		if (temp.indexOf("$URL") != -1) {
			temp = temp.replaceAll("\\$URL", "\\$REQUEST");
		}
                if (temp.indexOf("$PROFILENAME") != -1) {
			// quoteReplacement keeps any $ or backslash in the inserted text literal instead of
			// letting replaceAll read it as a group reference.
			temp = temp.replaceAll("\\$PROFILENAME", Matcher.quoteReplacement(filter.getFilterName()));
		}
                if (temp.indexOf("$CRITERIA") != -1) {
			temp = temp.replaceAll("\\$CRITERIA", Matcher.quoteReplacement(crt.toString()));
		}
                if (temp.indexOf("$RESOURCE") != -1) {
			temp = temp.replaceAll("\\$RESOURCE", Matcher.quoteReplacement(res.toString()));
		}
		Iterator i = nf.attributes.entrySet().iterator();
		while(i.hasNext()) {
			Map.Entry entry = (Map.Entry)i.next();
			String key = "$" + (String)entry.getKey();
			String value = ((AttributeValue)entry.getValue()).stringValue();
			if (temp.indexOf(key) != -1) {
				// The leading $ is escaped because replaceAll treats the key as a regular
				// expression, where a bare $ would match the end of the text.
				key = "\\" + key;
				temp=temp.replaceAll(key,Matcher.quoteReplacement(value));
			}
		}
		// getConstraints separates constraints with <br>, which must not reach the plain-text
		// subject, so every occurrence is removed.
		if (temp.indexOf("<br>") != -1){
			temp = temp.replaceAll("\\<br>","");
		}
		return temp;
	}

    /**
     * Builds the values that notify hands to HTMLFileReader for the alert template: alertMessage,
     * criteria, devices, profileName, firewallLog, display and, when a note exists, comment. The
     * bundle lookup throws if AlertMail.AutoMsg is absent.
     */
    public HashMap prepareMessageBody(NotificationFilter filter, Notification nf, List criterias) throws MessagingException, IOException {        
        HashMap result = new HashMap();
        StringBuffer sb = new StringBuffer();

        ResourceBundle rb = ProductBundle.getInstance().getBundle();
        String autoMsg = rb.getString("AlertMail.AutoMsg");
        String message = " <br>  "+autoMsg+" ::  "+filter.getFilterName()+" <br> <br>";
        result.put("alertMessage", message);
        
        StringBuffer resBuffer = new StringBuffer();
        getConstraints(sb, resBuffer, criterias);

        // The criteria text shows PIX_LOG_ID as LOG_ID; the same rename is applied below to the
        // lowercased attribute lines.
        String crtStr = sb.toString().replaceAll("PIX_LOG_ID","LOG_ID");
        result.put("criteria", crtStr);
        result.put("devices", resBuffer.toString());
        result.put("profileName", filter.getFilterName());

        sb = new StringBuffer();
        Iterator i = nf.attributes.entrySet().iterator();
        while(i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            // Each attribute becomes one HTML line of lowercased key, spacing and escaped value;
            // key SRC with value a<b gives "src&nbsp;&nbsp;  :  a&lt;b<br>".
            String line = (String)entry.getKey();
            sb.append(line.toLowerCase());
            sb.append("&nbsp;&nbsp;  :  ");
            line = ((AttributeValue)entry.getValue()).stringValue();
            // A null value comes back null from escapeHtml, and StringBuffer appends it as the
            // text null.
            sb.append(escapeHtml(line));
            sb.append("<br>");
        }    

        String logStr = sb.toString().replaceAll("pix_log_id","log_id");
        result.put("firewallLog", logStr);

        // display carries the CSS value that shows or hides the comment block; a null or blank
        // note hides it.
        if(note != null && note.trim().length() > 0){
            result.put("display","display:block");
            result.put("comment", note);
        }
        else{
            result.put("display","display:none");
        }

        return result;
    }

    /**
     * Null stays null. For example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int idx = 0; idx < s.length(); idx++) {
            char c = s.charAt(idx);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Renders each NFCriteria into sb as a parenthesised expression and appends RESOURCE
     * constraint values to resBuffer as a comma-separated list. Constraints within one criteria
     * are joined by " AND " when it matches all, otherwise by " OR ", with <br> before each later
     * one. For two constraints SRC and DST the text is "(SRC op v1 AND <br>DST op v2)", where op
     * is the text from Op.op.
     */
    private void getConstraints(StringBuffer sb, StringBuffer resBuffer, List criterias){

          for (int criteriaIndex = 0; criteriaIndex < criterias.size(); criteriaIndex++) {
            boolean appendToSB = false ;
            StringBuffer locBuffer = new StringBuffer();
            NFCriteria f = (NFCriteria)criterias.get(criteriaIndex);
            locBuffer.append("(");
            String condition = f.matchAll()?" AND ":" OR ";
            boolean firstTime=true;
            Iterator i = f.constraints.entrySet().iterator();
            while(i.hasNext()) {
                Map.Entry entry = (Map.Entry)i.next();
                String name = (String)entry.getKey();
                Iterator li = ((Set)entry.getValue()).iterator();
                while(li.hasNext()) {
                    AttributeConstraint cons = (AttributeConstraint)li.next();
                    if (firstTime == false) {
                        locBuffer.append("<br>");
                    }

                    if("RESOURCE".equals(name)){
                        String resName = cons.value.stringValue();
                        // Checks only the constraints appended before this one; in that case
                        // resource names are deduplicated.
                        if(locBuffer.indexOf("IF_NAME") > -1){
                            if(resBuffer.indexOf(resName) < 0 ){
                                // A comma is added only when the list is non-empty and does not
                                // already end in one, so values are never separated by two commas.
                                if(resBuffer.length() > 0 && resBuffer.charAt(resBuffer.length() - 1) != ','){
                                    resBuffer.append(",");
                                }
                                resBuffer.append(cons.value.stringValue());
                            }
                        }
                        else{
                            if(resBuffer.length() > 0 && resBuffer.charAt(resBuffer.length() - 1) != ','){
                                resBuffer.append(",");
                            }
                            resBuffer.append(resName);                            
                            // A trailing comma is left when more values follow in the same set,
                            // and the check above then skips adding another; values r1 and r2 give
                            // "r1,r2".
                            if(li.hasNext()){
                                resBuffer.append(",");   
                            }
                        }
                    }

                    locBuffer.append(name);
                    locBuffer.append(" ");
                    locBuffer.append(Op.op(cons.op));
                    locBuffer.append(" ");
                    locBuffer.append(cons.value.stringValue());
                    locBuffer.append(condition);
                    firstTime =false;
                }
            }
            // Removes the connector after the last constraint; a criteria without constraints
            // stays "()".
            if (firstTime == false) {
                locBuffer = locBuffer.delete(locBuffer.length()-condition.length(),locBuffer.length());
            }
            locBuffer.append(")");
            // Criteria mentioning IF_NAME are always written and, unless last in the list, are
            // followed by " OR ".
            if( locBuffer.indexOf("IF_NAME") > -1){
                appendToSB = true;
                if(criteriaIndex != criterias.size()-1){
                    locBuffer.append(" ");
                    locBuffer.append("OR");
                    locBuffer.append(" ");
                }
            }
            // Index 0 is the opening parenthesis, so a result below 1 means RESOURCE does not
            // occur at all; criteria naming RESOURCE without IF_NAME are left out of the criteria
            // text, though their resources were already collected. Criteria without IF_NAME are
            // appended with no separator.
            if(locBuffer.indexOf("RESOURCE") < 1 || appendToSB){
                sb.append(locBuffer);
            }
            
        }
        // With no RESOURCE constraints, the devices text and $RESOURCE read " All Devices ".
        if(resBuffer.length() == 0){
            resBuffer.append(" All Devices ");
        }
        

    }
}
