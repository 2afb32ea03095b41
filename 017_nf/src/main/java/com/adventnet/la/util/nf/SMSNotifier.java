/*
 * Sends an SMS notification for one notification filter, using a serial port and recipient list
 * read from the persistence layer. loadSettings must run before notify, because notify reads the
 * fields it fills: smsport from the FIREWALL server row and to from the SmsSettings row linked to
 * the filter. notify builds the text from prepareMessageBody's map, connects once and sends one
 * message per recipient, then disconnects. Any send failure is rethrown as a NotifierException.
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
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;

import org.smslib.COutgoingMessage;
import org.smslib.CService;

public class SMSNotifier extends AbstractNotifier {

   private static final Logger LOGGER = Logger.getLogger(SMSNotifier.class.getName());
    /**
     * The order here fixes the order of entries in the firewallLog text, and keys missing from the
     * log map are left out.
     */
    private static String keys[] = {"TIME", "SRC", "PROTOCOL", "TYPE", "PRI"};
    
    public Persistence persistence = null;
    Object filterId = null;
    DataObject pgDo = null;
    /**
     * Holds whichever row was read last; loadSmsServerSettings sets it and loadSmsSettings then
     * overwrites it.
     */
    Row ms = null;

    /**
     * Each thread gets one map that is reused on every call. Because prepareMessageBody clears it
     * first, a returned map stays valid only until that thread's next call.
     */
    private static ThreadLocal<HashMap> resultHashMap = new ThreadLocal<HashMap>()
    {
        protected synchronized HashMap initialValue()
        {
            return new HashMap();
        }
    };

    public SMSNotifier(Object filterId) {
        persistence = PersistenceDBUtil.getPersistence();
        this.filterId = filterId;
    }

    /**
     * Server settings load before the recipient list; each loader swallows its own exceptions, so
     * this call does not throw.
     */
    public void loadSettings() {
        LOGGER.log(Level.FINER," LOADING configuration :: {0}", filterId);
        loadSmsServerSettings();
        loadSmsSettings();
    }
    /**
     * Replaced by loadSmsSettings with TO_NUMBER, or with null when that fails; a null makes
     * notify fail at the split.
     */
    private String to = "+10000000000";
    private String smsport;
    private String message;

    /**
     * Uses only the first matching row. If the result has no SmsServerSettings table, smsport and
     * message keep their previous values, which start as null.
     */
    private void loadSmsServerSettings() {
        try {
               SelectQuery selectquery = new SelectQueryImpl(new Table("SmsServerSettings"));
                // comparison type 0: equal
                Criteria cri = new Criteria(new Column("SmsServerSettings","TYPE"), "FIREWALL", 0);
                Column col = new Column("SmsServerSettings","*");
                selectquery.addSelectColumn(col);
                selectquery.setCriteria(cri);
                DataObject smsResult = persistence.get(selectquery);
                if(smsResult.containsTable("SmsServerSettings")){
                    ms = smsResult.getFirstRow("SmsServerSettings");
                    LOGGER.log(Level.FINER," Got sms server settings {0}", ms);
                    smsport = (String)ms.get("PORT");
                    message = (String)ms.get("MESSAGE");

                }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Walks from the filter row through NFToSmsSettings to SmsSettings, restricted to the NF_ID
     * that equals filterId.
     */
    private void loadSmsSettings() {
        
        Table ent = new Table("NotificationFilters");
        SelectQuery selectquery = new SelectQueryImpl(ent);

        Column selectAtt = new Column("SmsSettings","*");
        selectquery.addSelectColumn(selectAtt);
        
        Column selectAtt3 = new Column("NotificationFilters","*");
        selectquery.addSelectColumn(selectAtt3);

        Column selectAtt4 = new Column("NFToSmsSettings","*");
        selectquery.addSelectColumn(selectAtt4);

        Column nfCol = new Column("NotificationFilters","NF_ID");
        Criteria nfCrit = new Criteria(nfCol, filterId, 0);
        selectquery.setCriteria(nfCrit);

        selectquery.addJoin(new Join("NotificationFilters", "NFToSmsSettings",
                new String[]{"NF_ID"}, new String[]{"NF_ID"}, 2));
       selectquery.addJoin(new Join("NFToSmsSettings", "SmsSettings",
                new String[]{"SMSSETTINGSID"}, new String[]{"SMSSETTINGSID"}, 2));

                
        try {
            pgDo = persistence.get(selectquery);

            // Only the first linked SmsSettings row is read, so any other linked rows' TO_NUMBER
            // values are ignored.
            ms = pgDo.getFirstRow("SmsSettings");
            LOGGER.log(Level.FINER," Got sms settings :: {0}",ms);
            to = (String)ms.get("TO_NUMBER");
        }
        catch(Exception exc) {
           exc.printStackTrace();
           to = null;
       }
    }

    /**
     * This batch variant does nothing; only the per-filter overload sends messages.
     */
    public void notify(Map[] s) throws NotifierException {
    }

    public void notify(NotificationFilter filter, Map nf, List criterias) throws NotifierException {
        ResourceBundle bundle = ProductBundle.getInstance().getBundle();
        String err = null;
        CService srv = null;
            try {
               String smsmessage ="";
                HashMap map = prepareMessageBody(filter, nf, criterias);
                srv = new CService(smsport,9600,"Nokia","6100");
                srv.setSimPin("0000");
                srv.connect();
                srv.setSmscNumber("");
                // recipients are stored as a comma separated list
                String num[] = to.split(",");
                // Each value is written as label=value and the pairs are joined by commas, with
                // the labels taken from the resource bundle. For example, a criteria of x with
                // devices d1 gives "<criteria label>=x,<devices label>=d1,...".
                smsmessage = bundle.getString("SmsNotify.criteria")+"="+(String) map.get("criteria")+","
                        + bundle.getString("SmsNotify.devices")+"="+(String) map.get("devices")+","
                        + bundle.getString("SmsNotify.profilename")+"="+(String) map.get("profileName")+","
                        + bundle.getString("SmsNotify.LatestLog")+"="+(String) map.get("firewallLog");
                // A to value of "+111,+222" yields two messages with identical text, sent over the
                // one connection.
                for(int i=0;i<num.length;i++){
                    COutgoingMessage msg = new COutgoingMessage(num[i], smsmessage);
                    msg.setMessageEncoding(3);
                    msg.setSourcePort(0);
                    srv.sendMessage(msg);
                }
                
            }
            catch (Exception e) {
                // A failure partway through the loop leaves earlier recipients already sent. The
                // error is only recorded here, so that the disconnect in finally runs before the
                // exception is thrown.
                e.printStackTrace();
                err = "SMSNotifier SEND SMS  : FAILED";
            }
            finally {
                // srv is still null if the constructor threw, so there is nothing to disconnect.
                if (srv != null) {
                    try {
                        srv.disconnect();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        if (err != null) {
            String str = err;
            
            throw new NotifierException(str);
        }
    }

    /**
     * Fills the thread's shared map with four string entries. criteria and devices come from the
     * two buffers passed to getConstraints, profileName from the filter, and firewallLog is built
     * from the log map below.
     */
    public HashMap prepareMessageBody(NotificationFilter filter, Map nf, List criterias) throws MessagingException, IOException {
        HashMap result = resultHashMap.get();
        result.clear();
        StringBuffer sb = new StringBuffer();
        StringBuffer resBuffer = new StringBuffer();
        getConstraints(sb, resBuffer, criterias, filter);
        result.put("criteria", sb.toString());
        result.put("devices", resBuffer.toString());
        result.put("profileName", filter.getFilterName());

        // A fresh buffer is needed because the old one's text is already stored under criteria.
        sb = new StringBuffer();

        boolean firstTime = true;


        for(String key: keys) {
            Object val = nf.get(key);
            
            if(val != null) {
                // A comma goes before every present entry except the first. For example, with
                // TIME=10 and PRI=3 present and SRC absent, the result is "time = 10,pri = 3".
                sb = firstTime ? sb: sb.append(",");
                sb.append(key.toLowerCase());
                sb.append(" = ");
                sb.append(val.toString());
                firstTime = false;
            }
        }
        result.put("firewallLog", sb.toString());

        return result;
    }

}
