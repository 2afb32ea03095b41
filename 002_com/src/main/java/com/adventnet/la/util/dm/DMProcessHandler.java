package com.adventnet.la.util.dm;

import com.adventnet.la.util.QueryUtil;

import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the SQL statements of a data-management task. Each ${name} a statement declares is filled
 * from the task's parameter of that name, else from replaceVariablesFromOtherSources (which
 * subclasses supply); a statement with a variable that cannot be filled is skipped.
 */
public class DMProcessHandler {

    private static final Logger LOGGER = Logger.getLogger(DMProcessHandler.class.getName());

    protected DMTaskConfig config;
    private Statement statement;

    /** Runs the task's statements on the given statement (of the task's connection). */
    public void executeProcess(Statement stmt) throws Exception {
        statement = stmt;
        executeUpdate(config.getQueries());
    }

    protected void executeUpdate(LinkedHashMap queries) throws Exception {
        for (Iterator i = queries.keySet().iterator(); i.hasNext();) {
            String sql = (String) i.next();
            String filled = replaceVariables(sql, (Vector) queries.get(sql));
            if (filled == null) {
                LOGGER.log(Level.INFO, "{0}: a variable has no value, statement skipped: {1}", new Object[] {config.getName(), sql});
                continue;
            }
            QueryUtil.executeUpdate(config.getName(), statement, filled);
        }
    }

    /** The statement with each of the named variables filled in, or null when one has no value. */
    protected String replaceVariables(String sql, Vector variables) {
        for (int i = 0; variables != null && i < variables.size(); i++) {
            String name = (String) variables.get(i);
            Object value = config.getParameter(name);
            if (value == null) {
                value = replaceVariablesFromOtherSources(name);
            }
            if (value == null) {
                return null;
            }
            sql = sql.replace("${" + name + "}", value.toString());
        }
        return sql;
    }

    /** The value of a variable the task's parameters lack; none here. */
    protected Object replaceVariablesFromOtherSources(String toBeReplaced) {
        return null;
    }
}
