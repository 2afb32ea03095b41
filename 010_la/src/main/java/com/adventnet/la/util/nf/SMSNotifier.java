/*
 * Sends an SMS summary when a filter fires. loadSettings must run before notify: it reads the
 * serial port from the SmsServerSettings row of type FIREWALL and the comma-separated recipient
 * numbers from the SmsSettings row linked to this filter. notify builds the text from
 * prepareMessageBody, opens a modem session with smslib's CService, sends one message per
 * recipient and disconnects in a finally block. Any failure while sending is printed and reported
 * as a single NotifierException.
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
    public Persistence persistence = null;
    Object filterId = null;
    DataObject pgDo = null;
    /**
     * Holds the server settings row first, then is replaced by the filter's SmsSettings row in
     * loadSmsSettings.
     */
    Row ms = null;

    public SMSNotifier(Object filterId) {
        persistence = PersistenceDBUtil.getPersistence();
        this.filterId = filterId;
    }

    public void loadSettings() {
        LOGGER.log(Level.FINER, " LOADING configuration :: {0}", filterId);
        loadSmsServerSettings();
        loadSmsSettings();
    }

    /**
     * Replaced by TO_NUMBER in loadSmsSettings, or set to null if that load fails, in which case
     * the split in notify throws and the send is reported as failed.
     */
    private String to="+15550100100";
    private String smsport;
    private String message;

    private void loadSmsServerSettings() {
        try {
            SelectQuery selectquery = new SelectQueryImpl(new Table("SmsServerSettings"));
            Criteria cri = new Criteria(new Column("SmsServerSettings", "TYPE"),
                    "FIREWALL",
                    0);
            Column col = new Column("SmsServerSettings", "*");
            selectquery.addSelectColumn(col);
            selectquery.setCriteria(cri);
            DataObject smsResult = persistence.get(selectquery);

            // Port and message are set only when the table is present; otherwise smsport stays
            // null.
            if (smsResult.containsTable("SmsServerSettings")) {
                ms = smsResult.getFirstRow("SmsServerSettings");
                LOGGER.log(Level.FINER, " Got sms server settings {0}", ms);
                smsport = (String) ms.get("PORT");
                message = (String) ms.get("MESSAGE");
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Joins NotificationFilters through NFToSmsSettings to SmsSettings for this filter id and
     * keeps the recipient list from the first row.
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

        selectquery.addJoin(new Join("NotificationFilters", "NFToSmsSettings",
                new String[]{"NF_ID"}, new String[]{"NF_ID"}, 2));
        selectquery.addJoin(new Join("NFToSmsSettings", "SmsSettings",
                new String[]{"SMSSETTINGSID"}, new String[]{"SMSSETTINGSID"}, 2));

        try {
            pgDo = persistence.get(selectquery);
            ms = pgDo.getFirstRow("SmsSettings");
            LOGGER.log(Level.FINER," Got sms settings :: {0}", ms);
            to = (String)ms.get("TO_NUMBER");
        } catch (Exception exc) {
            // Any exception from the query or the row read leaves no recipients.
            exc.printStackTrace();
            to = null;
        }
    }

    public void notify(Notification[] s) throws NotifierException {
    }

    /**
     * Requires loadSettings to have run, since it uses smsport and to as loaded there.
     */
    public void notify(NotificationFilter filter, Notification nf, List criterias) throws NotifierException {
        ResourceBundle bundle = ProductBundle.getInstance().getBundle();

        String err=null;
        try{
            String smsmessage = "";
            HashMap map = prepareMessageBody(filter, nf, criterias);
            
            // A new modem session is opened for each call rather than kept between notifications.
            CService srv = new CService(smsport, 9600, "Nokia", "6100");
            srv.setSimPin("0000");
            srv.connect();
            try {
            srv.setSmscNumber("");
            // Numbers are comma-separated: "A,B" sends the same text twice, once to each.
            String[] num = to.split(",");
            // Layout is label=criteria,label=devices,label=profile name,label=log fields, with
            // each label read from the product resource bundle.
            smsmessage = bundle.getString("SmsNotify.criteria")+"="+(String)map.get("criteria")+","+bundle.getString("SmsNotify.devices")+"="+(String)map.get("devices")+","+bundle.getString("SmsNotify.profilename")+"="+(String)map.get("profileName")+","+bundle.getString("SmsNotify.LatestLog")+"="+(String)map.get("firewallLog");
            for(int i=0;i<num.length;i++){
                COutgoingMessage msg = new COutgoingMessage(num[i], smsmessage);
                msg.setMessageEncoding(3);
                msg.setSourcePort(0);
                srv.sendMessage(msg);
            }
            } finally {
                // Runs even when a send throws partway through the list, so the port is released
                // before the error is reported.
                srv.disconnect();
            }
        }catch(Exception e){
            // The original exception is only printed; the caller receives a fixed failure message.
            e.printStackTrace();
            err="SMSNotifier SEND SMS  : FAILED";
        }
        if(err != null ){
            throw new NotifierException(err);
        }
    }

    /**
     * Returns a map with keys criteria, devices, profileName and firewallLog; the first two come
     * from getConstraints and the last from selected notification attributes.
     */
    public HashMap prepareMessageBody(NotificationFilter filter, Notification nf, List criterias) throws MessagingException, IOException {
        HashMap result = new HashMap();
        StringBuffer sb = new StringBuffer();
        StringBuffer resBuffer = new StringBuffer();
        getConstraints(sb, resBuffer, criterias);
        result.put("criteria", sb.toString());
        result.put("devices", resBuffer.toString());
        result.put("profileName", filter.getFilterName());

        String line;
        sb = new StringBuffer();
        for (Iterator i = nf.attributes.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            line = (String)entry.getKey();
            // Only time, src, protocol, type and pri are kept, matched without regard to case and
            // written in lower case, e.g. "src = h1,pri = 3," with a trailing comma, in the
            // attribute map's iteration order.
            if(((line.equalsIgnoreCase("time")) || (line.equalsIgnoreCase("src")) || (line.equalsIgnoreCase("protocol")) || (line.equalsIgnoreCase("type")) || (line.equalsIgnoreCase("pri")))){
                sb.append(line.toLowerCase());
                sb.append(" = ");
                line = (String)((AttributeValue)entry.getValue()).stringValue();
                sb.append(line);
                sb.append(",");
            }
        }
        result.put("firewallLog", sb.toString());
        return result;
    }

    /**
     * Like the script notifier's renderer, but terms are also separated by commas and IF_NAME
     * criteria are handled specially. Example: A = 1 and B = 2 with matchAll give "(A = 1 AND ,B =
     * 2)", since the cut at the end removes exactly one condition.
     */
    private void getConstraints(StringBuffer sb, StringBuffer resBuffer, List criterias) {
        for (int var = 0; var < criterias.size(); var++) {
            boolean appendToSB = false;
            StringBuffer locBuffer = new StringBuffer();
            NFCriteria f = (NFCriteria)criterias.get(var);
            locBuffer.append("(");
            String condition = f.matchAll() ? " AND " : " OR ";
            boolean firstTime = true;
            for (Iterator i = f.constraints.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                String name = (String)entry.getKey();
                for (Iterator li = ((Set)entry.getValue()).iterator(); li.hasNext();) {
                    AttributeConstraint cons = (AttributeConstraint)li.next();
                    if (!firstTime) {
                        locBuffer.append(",");
                    }
                    if ("RESOURCE".equals(name)) {
                        String resName = cons.value.stringValue();
                        // Once the group already holds an IF_NAME term, a resource is added only
                        // if its text is not already in resBuffer; the check is a substring test.
                        if(locBuffer.indexOf("IF_NAME")>-1){
                            if(resBuffer.indexOf(resName)<0){
                                if (resBuffer.length() > 0 && resBuffer.charAt(resBuffer.length() - 1) != ',') {
                                    resBuffer.append(",");
                                }
                                resBuffer.append(cons.value.stringValue());
                            }
                        }else{
                            // Adds a separator only when the buffer does not already end with a
                            // comma, so values from different criteria are not run together.
                            if (resBuffer.length() > 0 && resBuffer.charAt(resBuffer.length() - 1) != ',') {
                                resBuffer.append(",");
                            }
                            resBuffer.append(resName);
                            // A trailing comma is left when more values follow in this set; the
                            // next value's check then skips its own comma.
                            if (li.hasNext()) {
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
                    firstTime = false;
                }
            }
            if (!firstTime) {
                locBuffer = locBuffer.delete(locBuffer.length() -
                        condition.length(), locBuffer.length());
            }
            locBuffer.append(")");
            // Groups with IF_NAME always go into sb, joined to the next group by " OR " unless
            // this is the last criterion.
            if(locBuffer.indexOf("IF_NAME") > -1){
                appendToSB = true;

                if(var != (criterias.size() -1)){
                    locBuffer.append(" ");
                    locBuffer.append("OR");
                    locBuffer.append(" ");
                }
            }
            // As in the script notifier, a group containing RESOURCE is shown only through
            // resBuffer, unless it also has IF_NAME.
            if (locBuffer.indexOf("RESOURCE") < 1 || appendToSB) {
                sb.append(locBuffer);
            }
        }
        if (resBuffer.length() == 0) {
            resBuffer.append(" All Devices ");
        }
    }
}
