package com.adventnet.la.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Runs report queries, and holds per thread the extra statements and temporary tables of the running report. */
public class QueryUtil {

    private static final Logger LOGGER = Logger.getLogger(QueryUtil.class.getName());

    /** Statements the running report needs besides its query; null when it needs none. */
    public static final ThreadLocal multiQuery = new ThreadLocal();
    /** Temporary tables the running report created, to drop once it is done; null when none. */
    public static final ThreadLocal temporaryTable = new ThreadLocal();
    /** Boolean: whether the running report's query is being run (true) or only built (false). */
    public static final ThreadLocal execute = new ThreadLocal();

    public static ResultSet executeQuery(String rbbName, Statement statement, String sql) throws SQLException {
        long start = System.currentTimeMillis();
        ResultSet result = statement.executeQuery(sql);
        LOGGER.log(Level.FINE, "{0}: query took {1} ms: {2}", new Object[] {rbbName, System.currentTimeMillis() - start, sql});
        return result;
    }

    /** Runs an update for the report's temporary tables (e.g. dropping one). */
    public static int executeTemporaryUpdate(String rbbName, Statement statement, String sql) throws SQLException {
        int count = statement.executeUpdate(sql);
        LOGGER.log(Level.FINE, "{0}: {1}", new Object[] {rbbName, sql});
        return count;
    }

    /** Runs an update of the named task (e.g. a data-management statement); the count of rows it changed. */
    public static int executeUpdate(String name, Statement statement, String sql) throws SQLException {
        int count = statement.executeUpdate(sql);
        LOGGER.log(Level.FINE, "{0}: {1} rows: {2}", new Object[] {name, count, sql});
        return count;
    }

    /** Runs a statement that fixes a table's automatic numbering; it may also answer rows (e.g. a sequence reset by a SELECT). */
    public static void autoNumberFix(String name, Statement statement, String sql) throws SQLException {
        statement.execute(sql);
        LOGGER.log(Level.FINE, "{0}: {1}", new Object[] {name, sql});
    }
}
