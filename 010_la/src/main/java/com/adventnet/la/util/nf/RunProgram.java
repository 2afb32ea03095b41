/*
 * Runs an external script as the notification action for one filter. loadSettings joins
 * NotificationFilters through NFToScriptSettings to ScriptSettings and stores the script LOCATION
 * and ARGUMENTS in a static map keyed by filter id, which every instance shares. notify looks up
 * that entry, expands argument placeholders through handleArgument and getConstraints, builds an
 * operating-system-specific command line and starts it with Runtime.exec. The array form of notify
 * does nothing.
 */
package com.adventnet.la.util.nf;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class RunProgram implements Notifiable {

    private static final Logger LOGGER = Logger.getLogger(RunProgram.class.getName());
    /**
     * Static, so entries from every filter gather here; each value is a two-element list of
     * location then arguments.
     */
    private static Map scriptMap = new HashMap();
    Object filter_id = null;
    public Persistence persistence = null;
    /**
     * Falls back to "Windows" when the property is absent; notify builds commands only for names
     * starting with "Win" or "Lin".
     */
    String osname = System.getProperty("os.name", "Windows");

    public RunProgram(Object filter_id) {
        persistence = PersistenceDBUtil.getPersistence();
        this.filter_id = filter_id;
    }

    public void notify(Notification[] s) throws NotifierException {
    }

    public void loadSettings() {
        SelectQueryImpl squery = new SelectQueryImpl(new Table("NotificationFilters"));
        squery.addSelectColumn(new Column("NotificationFilters", "*"));
        squery.addSelectColumn(new Column("NFToScriptSettings", "*"));
        squery.addSelectColumn(new Column("ScriptSettings", "*"));
        Column nfCol = new Column("NotificationFilters", "NF_ID");
        Criteria nfCrit = new Criteria(nfCol, filter_id, 0);
        squery.setCriteria(nfCrit);
        // The two joins restrict the result to script settings linked to this filter's NF_ID.
        squery.addJoin(new Join("NotificationFilters", "NFToScriptSettings", new String[] {"NF_ID"}, new String[] {"NF_ID"}, 2));
        squery.addJoin(new Join("NFToScriptSettings", "ScriptSettings", new String[] {"SCRIPTID"}, new String[] {"SCRIPTID"}, 2));
        DataObject dobj = null;
        try {
            dobj = persistence.get(squery);
            Iterator iter = dobj.getRows("ScriptSettings");
            Row r = null;
            // Every row is stored under the same key, so when several scripts are linked only the
            // last row read is kept.
            while (iter.hasNext()) {
                List scriptSettings = new ArrayList();
                r = (Row) iter.next();
                scriptSettings.add(r.get("LOCATION"));
                scriptSettings.add(r.get("ARGUMENTS"));
                scriptMap.put(filter_id, scriptSettings);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public void notify(NotificationFilter filter, Notification nf, List criterias) throws NotifierException {
        String path = "";
        String args = "";
        // Both the filter id and the map keys are unboxed as Long. When no entry matches, path and
        // args remain empty strings.
        long filterId = (Long) filter.getFilterId();
        for (Iterator i = scriptMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            long nfId = (Long) entry.getKey();
            if (nfId == filterId) {
                List list = (List) entry.getValue();
                path = (String) list.get(0);
                args = (String) list.get(1);
            }
        }
        String cmd = null;
        try {
            String tempArg = "";
            // A null ARGUMENTS column leaves tempArg empty, so the script runs with no arguments.
            if (args != null) {
                args = args.trim();
                tempArg = handleArgument(args, filter, nf, criterias);
            }
            // Example: path "/opt/a.sh" and tempArg "\"x\"" give "sh /opt/a.sh \"x\"" on Linux,
            // while Windows wraps the whole line in cmd /s /c with outer quotes.
            if (osname.startsWith("Win")) {
                cmd = "cmd /s /c \"" + path + " " + tempArg + "\"";
            }
            else if (osname.startsWith("Lin")) {
                cmd = "sh " + path + " " + tempArg;
            }
            // On any other operating system cmd stays null and nothing is run.
            if (cmd != null) {
                Runtime rt = Runtime.getRuntime();
                // Starts the process and returns at once; its output and exit status are not read.
                rt.exec(cmd);
            }
        }
        catch (Exception e) {
            // Any failure, including one from handleArgument, reaches the caller only as a
            // NotifierException message.
            String message = "Err Msg: " + e.getMessage();
            throw new NotifierException(message);
        }
    }

    /**
     * Renders each criterion as a parenthesised group of "NAME op value" terms joined by AND or OR
     * according to its matchAll setting, and appends the group to sb. RESOURCE values also go to
     * resBuffer, which becomes " All Devices " when none are found.
     */
    private void getConstraints(StringBuffer sb, StringBuffer resBuffer, List criterias) {
        for (int var = 0; var < criterias.size(); var++) {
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

// Commas separate RESOURCE values only within one constraint set, so values from different
// criteria are run together without a separator.
if("RESOURCE".equals(name)){
    resBuffer.append(cons.value.stringValue());
    if(li.hasNext()){
    resBuffer.append(",");
    }
}
                    locBuffer.append(name);
                    locBuffer.append(" ");
                    locBuffer.append(Op.op(cons.op));
                    locBuffer.append(" ");
                    locBuffer.append(cons.value.stringValue());
                    locBuffer.append(" ");
                    locBuffer.append(condition);
                    locBuffer.append(" ");
                    firstTime = false;
                }
            }
            // Each term ends with a space, the condition, then another space, so cutting
            // condition.length() characters removes "AND  " or "OR  " and leaves the earlier
            // spaces: "(X = 1  AND  " becomes "(X = 1  )".
            if (!firstTime) {
                locBuffer = locBuffer.delete(locBuffer.length() -
                    condition.length(), locBuffer.length());
            }
            locBuffer.append(")");
            // Any group containing RESOURCE after its opening parenthesis is left out of sb and
            // appears only through resBuffer.
            if(locBuffer.indexOf("RESOURCE" ) < 1){
            sb.append(locBuffer);
            }            
        }
        if(resBuffer.length()==0){
            resBuffer.append(" All Devices ");
        }
    }

    /**
     * Turns the ARGUMENTS text into a quoted argument list. Example: "$PROFILENAME  $src lit" with
     * filter name "My Filter" and src attribute "h 1" gives "\"MyFilter\" \"h1\" \"lit\"", and an
     * unknown $name gives "\"-\"".
     */
    private String handleArgument(String args, NotificationFilter filter, Notification nf, List criterias) throws Exception {
         String a = args.replaceAll("\\s+", " ");
         // Replaces every occurrence of URL, so a $URL placeholder reads the REQUEST attribute.
         a = a.replaceAll("URL", "REQUEST");
        String[] params = a.split(" ");
        String temp = "";
        String arg = "";
        for (int i = 0; i < params.length; i++) {
            temp = "";
            if (params[i].equals("$CRITERIA")) {
                StringBuffer critBuffer = new StringBuffer();
                StringBuffer resBuffer = new StringBuffer();
                getConstraints(critBuffer, resBuffer, criterias);
                temp = critBuffer.toString();
                // The " & " separator loses its spaces in the removal step below, so each line
                // break ends up as a bare "&".
                temp = temp.replaceAll("<br>", " & ");
            }
            else if (params[i].equals("$PROFILENAME")) {
                temp = filter.getFilterName();
            }
            else if (params[i].startsWith("$")) {
                // Strips every dollar sign, not just the leading one, before looking the attribute
                // up.
                AttributeValue att = nf.getAttribute(params[i].replaceAll(
                    "\\$",
                    ""));
                if (att != null) {
                    temp = att.stringValue();
                }
                else {
                    temp = "-";
                }
            }
            else {
                temp = params[i];
            }
            // Double quotes and spaces are removed so that each value stays inside its own pair of
            // quotes.
            temp = temp.replace('"',' ');
            temp = temp.replaceAll(" ", "");
            arg += "\"" + temp + "\" ";
        }
        return arg.trim();
    }
}
