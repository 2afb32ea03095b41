/*
 * Sends a firewall alert as a text message through a serial modem, using smslib's CService, for
 * one notification filter. The constructor stores the filter id and the persistence handle.
 * loadSettings must run before notify: it reads the recipient numbers from the SmsSettings linked
 * to the filter, then the port from the SmsServerSettings row of type FIREWALL. notify gets the
 * message parts from prepareMessageBody, which calls getConstraints to render the criteria and
 * device list, then connects, sends one message per number and disconnects.
 */
package com.adventnet.la.util.nf;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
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

import javax.mail.MessagingException;

import org.smslib.COutgoingMessage;
import org.smslib.CService;

public class SMSNotifier implements Notifiable {

    private static final Logger LOGGER = Logger.getLogger(SMSNotifier.class.getName());
    /**
     * Set by the constructor and used by both loaders to run their queries.
     */
    public Persistence persistence = null;
    /**
     * The NF_ID value that loadSmsSettings matches against NotificationFilters.
     */
    Object filterId = null;
    DataObject pgDo = null;
    /**
     * Shared by both loaders: when a server settings row is found, it replaces the SmsSettings row
     * read first.
     */
    Row ms = null;

    public SMSNotifier(Object filterId) {
        persistence = PersistenceDBUtil.getPersistence();
        this.filterId = filterId;
    }

    /**
     * The SMS settings must load first because the server settings load afterwards overwrites ms.
     */
    public void loadSettings() {
        LOGGER.log(Level.FINER," LOADING configuration :: {0}",filterId);
        loadSmsSettings();
        loadSmsServerSettings();
    }

    /**
     * Stays null when loadSmsSettings fails, so notify sends nothing and reports a failure.
     */
    private String to = null;
    /**
     * Passed to CService as the modem port; it stays null when no FIREWALL row exists.
     */
    private String smsport;
    private String message ;

    /**
     * Only the first matching row is used. If the result holds no SmsServerSettings table, smsport
     * and message keep their previous values. Exceptions are printed and swallowed, so
     * loadSettings still returns normally.
     */
    private void loadSmsServerSettings() {
        try {
            SelectQuery selectquery = new SelectQueryImpl(new Table("SmsServerSettings"));
            Criteria cri = new Criteria(new Column("SmsServerSettings", "TYPE"), "FIREWALL", 0);
            Column col = new Column("SmsServerSettings", "*");
            selectquery.addSelectColumn(col);
            selectquery.setCriteria(cri);
            DataObject smsResult = persistence.get(selectquery);

            if (smsResult.containsTable("SmsServerSettings")) {
                ms = smsResult.getFirstRow("SmsServerSettings");
                LOGGER.log(Level.FINER," Got sms server settings {0}",ms);
                smsport = (String)ms.get("PORT");
                message = (String)ms.get("MESSAGE");
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Reaches SmsSettings from the filter row through NFToSmsSettings by NF_ID and SMSSETTINGSID,
     * so only settings linked to this filter are read.
     */
    private void loadSmsSettings() {
        Table ent = new Table("NotificationFilters");
        SelectQuery selectquery = new SelectQueryImpl(ent);
        Column selectAtt = new Column("SmsSettings", "*");
        selectquery.addSelectColumn(selectAtt);
        Column selectAtt3 = new Column("NotificationFilters", "*");
        selectquery.addSelectColumn(selectAtt3);
        Column selectAtt4 = new Column("NFToSmsSettings", "*");
        selectquery.addSelectColumn(selectAtt4);

        Column nfCol = new Column("NotificationFilters", "NF_ID");
        Criteria nfCrit = new Criteria(nfCol, filterId, 0);
        selectquery.setCriteria(nfCrit);

        //Join between NotificationFilters and NFToSmsSettings table
        selectquery.addJoin(new Join("NotificationFilters", "NFToSmsSettings", new String[]{"NF_ID"}, new String[]{"NF_ID"}, 2));
        //Join between NFToSmsSettings and SmsSettings
        selectquery.addJoin(new Join("NFToSmsSettings", "SmsSettings", new String[]{"SMSSETTINGSID"}, new String[]{"SMSSETTINGSID"}, 2));
 

        // Only the first SmsSettings row supplies TO_NUMBER, even when several are linked. On any
        // exception the stack trace is printed and to is left unchanged.
        try {
            //Get the result
            pgDo = persistence.get(selectquery);
            ms = pgDo.getFirstRow("SmsSettings");
            LOGGER.log(Level.FINER," Got sms settings :: {0}",ms);
            to = (String) ms.get("TO_NUMBER");        

        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    
    public void notify(Notification[] notifications) throws NotifierException {

    }
    
    public void notify(NotificationFilter filter, Notification nf, List criterias) throws NotifierException {

        // A non-numeric baudRate property throws NumberFormatException here, outside the try, so
        // it propagates as is rather than as a NotifierException.
        int baudRate = Integer.parseInt(System.getProperty("baudRate", "9600")); // Default is 9600

        //Get the bundle
        ResourceBundle bundle = ProductBundle.getInstance().getBundle();

        // Set only in the catch block and thrown after the finally block, so the modem is
        // disconnected before the failure is reported.
        String err = null;

        CService srv = new CService(smsport, baudRate, "Nokia", "6100");
        try {
            String smsmessage = "";//No I18N
            // Built before connect, so a failure while formatting never opens the port.
            HashMap map = prepareMessageBody(filter, nf,criterias);
            LOGGER.log(Level.FINER," sending sms in baudRate(TestSMS)::::::" + baudRate);
            srv.setSimPin("0000");
            srv.connect();
            srv.setSmscNumber("");//No I18N
            // Numbers are taken exactly as stored, without trimming: "111,222" gives two sends of
            // the same text.
            String[] num = to.split(",");//No I18N
            // Text is four label=value pairs joined by commas, with the labels taken from the
            // product resource bundle.
            smsmessage = bundle.getString("SmsNotify.criteria")+"="+(String) map.get("criteria")+",";
            smsmessage = smsmessage+bundle.getString("SmsNotify.devices")+"="+(String) map.get("devices")+",";
            smsmessage = smsmessage+bundle.getString("SmsNotify.profilename")+"="+ (String) map.get("profileName")+",";
            smsmessage = smsmessage+bundle.getString("SmsNotify.LatestLog")+"="+(String) map.get("firewallLog");
            // Each number gets its own message. An exception on one send skips the remaining
            // numbers and ends in the failure path.
            for(int i=0;i<num.length;i++) {
                COutgoingMessage msg = new COutgoingMessage(num[i],smsmessage);
                msg.setMessageEncoding(3);
                msg.setSourcePort(0);
                srv.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            err = "SMSNotifier SEND SMS"+"  : FAILED";//No I18N
        } finally {
            // Disconnects only when connected, so a failed connect is not followed by a
            // disconnect.
            if((srv != null) && (srv.getConnected())) {
                srv.disconnect();
            }
        }
        if(err != null) {
            throw new NotifierException(err);
        }
    }

    
    /**
     * Returns four entries: criteria and devices from getConstraints, the filter name, and
     * firewallLog.
     */
    public HashMap prepareMessageBody(NotificationFilter filter , Notification nf, List criterias) throws MessagingException, IOException {
        HashMap<String,String> result = new HashMap<String,String>();
        StringBuffer sb = new StringBuffer();
        StringBuffer resBuffer = new StringBuffer();
        getConstraints(sb, resBuffer, criterias);
        result.put("criteria",sb.toString());//No I18N
        result.put("devices",resBuffer.toString());//No I18N
        result.put("profileName", filter.getFilterName());//No I18N
        sb = new StringBuffer();//No I18N
        //Get the fwlog
        for(Iterator i = nf.attributes.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            String line = (String)entry.getKey();
            if(line.equalsIgnoreCase("time") || line.equalsIgnoreCase("src") ||line.equalsIgnoreCase("protocol")  || line.equalsIgnoreCase("type") ||line.equalsIgnoreCase("pri")) {
                sb.append(line.toLowerCase());
                sb.append(" = ");//No I18N
                sb.append(((AttributeValue)entry.getValue()).stringValue());
                sb.append(",");//No I18N
            }
        }
        result.put("firewallLog",sb.toString());//No I18N
        return result;
    }

    /**
     * Renders each NFCriteria as one parenthesised group in sb and collects RESOURCE values into
     * resBuffer. Both buffers accumulate across all criteria.
     */
    private void getConstraints(StringBuffer sb, StringBuffer resBuffer, List criterias) {
        for(int index = 0; index < criterias.size(); index++) {
            boolean appendToSB = false;
            StringBuffer locBuffer = new StringBuffer();
            NFCriteria f = (NFCriteria)criterias.get(index);
            locBuffer.append("(");//No I18N
            // Constraints in a group are joined by AND when matchAll is true, otherwise by OR.
            String condition = f.matchAll() ? " AND " : " OR ";//No I18N
            boolean firstTime = true;

            for(Iterator i = f.constraints.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                String name = (String)entry.getKey();
                for(Iterator li = ((Set)entry.getValue()).iterator(); li.hasNext();) {
                    AttributeConstraint cons = (AttributeConstraint)li.next();
                    // Every constraint after the first is preceded by a comma, in addition to the
                    // condition word appended after each one.
                    if(!firstTime) {
                        locBuffer.append(",");//No I18N
                    }
                    if("RESOURCE".equals(name)) {
                        String resName = cons.value.stringValue();
                        /* When both IF_NAME and RESOURCE attributes are present, the resource is added
                        only once so that the IF_NAME is shown in the criteria instead of "All devices" */
                        if(locBuffer.indexOf("IF_NAME") > -1) {
                            // Once IF_NAME is already in this criterion, each resource is added at
                            // most once.
                            if(resBuffer.indexOf(resName) < 0) {
                                // Adds a comma only when resBuffer is non-empty and doesn't
                                // already end in one, so no double commas appear.
                                if(resBuffer.length() > 0 && resBuffer.charAt(resBuffer.length() - 1) != ',') {
                                    resBuffer.append(",");//No I18N
                                }
                                resBuffer.append(cons.value.stringValue());
                            }
                        } else {
                            // This branch does no duplicate check, so a resource named in two
                            // criteria without IF_NAME is listed twice.
                            if(resBuffer.length() > 0 && resBuffer.charAt(resBuffer.length() - 1) != ',') {
                                resBuffer.append(",");//No I18N
                            }
                            resBuffer.append(resName);
                            if(li.hasNext()) { //To Skip adding of last comma for multiple selection of resources
                                resBuffer.append(",");//No I18N
                            }
                        }
                    }
                    // RESOURCE constraints are also written into the group text, which the check
                    // below relies on.
                    locBuffer.append(name);
                    locBuffer.append(" ");
                    locBuffer.append(Op.op(cons.op));
                    locBuffer.append(" ");
                    locBuffer.append(cons.value.stringValue());
                    locBuffer.append(condition);
                    firstTime = false;
                }
            }
            // Removes the condition word left after the last constraint: "(SRC = a OR " loses " OR
            // ". Groups with no constraints skip this and become "()".
            if(!firstTime) {
                locBuffer = locBuffer.delete(locBuffer.length() - condition.length(), locBuffer.length());
            }
            locBuffer.append(")");//No I18N
            //Criteria containing IF_NAME are always shown and joined with "OR"
            if(locBuffer.indexOf("IF_NAME") > -1) { //No I18N
                appendToSB = true;
                // " OR " is added after IF_NAME groups except the last criterion. Other groups are
                // appended with no separator, as "(A)(B)".
                if(index != (criterias.size() -1)) {
                    locBuffer.append(" ");//No I18N
                    locBuffer.append("OR");//No I18N
                    locBuffer.append(" ");//No I18N
                }
            }
            // The group starts with "(", so RESOURCE can't be at index 0 and this test is true
            // only when RESOURCE is absent. For example, "(RESOURCE = fw1)" appears only in
            // devices unless it also contains IF_NAME.
            if(locBuffer.indexOf("RESOURCE") < 1 || appendToSB) {
                sb.append(locBuffer);
            }
        }
        // With no resources at all, devices reads " All Devices ", spaces included.
        if(resBuffer.length() == 0) {
            resBuffer.append(" All Devices ");//No I18N
        }
    }
}
