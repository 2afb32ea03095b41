package com.adventnet.la;

import com.adventnet.la.util.DateFormatUtil;

import java.text.ParseException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Time criteria and report parameters for MySQL. The other dialects' handlers extend this one
 * and change the date expressions. Raw log tables keep TIMESTAMP in epoch milliseconds; trend
 * and per-period tables keep HOUR (ReportSummary: DAY) as a date-time.
 */
public class LaUtilMysqlHandler extends LaUtil implements LaUtilDBHandlerInterface {

    private static final Logger LOGGER = Logger.getLogger(LaUtilMysqlHandler.class.getName());
    private static LaUtilMysqlHandler handler;

    LaUtilMysqlHandler() {
    }

    public static synchronized LaUtilMysqlHandler getInstance() {
        if (handler == null) {
            handler = new LaUtilMysqlHandler();
        }
        return handler;
    }

    /** The local date-time of an epoch-milliseconds column. */
    protected String dateTimeOfMillis(String column) {
        return "FROM_UNIXTIME(" + column + "/1000)";
    }

    protected String hourOf(String dateTime) {
        return "HOUR(" + dateTime + ")";
    }

    /** Monday to Friday. */
    protected String isWeekday(String dateTime) {
        return "DAYOFWEEK(" + dateTime + ") IN (2,3,4,5,6)";
    }

    /** Whether the SQL's clauses may end with a LIMIT, before which conditions go. */
    protected boolean hasLimitClause() {
        return true;
    }

    @Override
    public String appendTimeCriteria(String sql, String timeFrame, String rbbname) {
        this.rbbname = rbbname;
        String oldTableName = getOldTableName(sql);
        if (!shouldAppendTimeCriteria(oldTableName)) {
            return sql;
        }
        return processTimeCriteria(sql, timeFrame, oldTableName);
    }

    @Override
    public String appendTimeCriteriaForRange(String sql, String startDate, String endDate, String weekDay, int startHour, int endHour, String nonworkHour, String rbbname) {
        this.rbbname = rbbname;
        return processSQL(sql, startDate, endDate, weekDay, startHour, endHour, nonworkHour);
    }

    /**
     * Limits the SQL to the window between the two calendar dates ("-1": no window). Per-period
     * tables are swapped for the period table newTableName; tables of neither kind are left alone.
     * weekDay "true" keeps Monday to Friday; an endHour above 0 keeps the hours startHour to
     * endHour, or with nonworkHour "true" the hours outside them.
     */
    public String commonAppendTimeCriteria(String newTableName, String oldTableName, String sql, String startDate, String endDate, String weekDay, int startHour, int endHour, String nonworkHour) {
        if ("-1".equals(startDate) || "-1".equals(endDate)) {
            return sql;
        }
        boolean logTable = isSysLogTables(sql);
        if (!logTable) {
            if (checkForLeavingQuery(oldTableName) && !"ReportSummary".equals(oldTableName)) {
                return sql;
            }
            sql = sql.replace(oldTableName, newTableName);
        }
        String column;
        String dateTime;
        String criteria;
        try {
            if (logTable && !sysTrendTable.contains(oldTableName)) {
                column = oldTableName + ".TIMESTAMP";
                dateTime = dateTimeOfMillis(column);
                criteria = column + " BETWEEN " + DateFormatUtil.getCalendarDate(startDate).getTime() + " AND " + DateFormatUtil.getCalendarDate(endDate).getTime();
            } else {
                column = (logTable ? oldTableName : newTableName) + ("ReportSummary".equals(oldTableName) ? ".DAY" : ".HOUR");
                dateTime = column;
                // The dates are written back from their parsed value, so nothing but a date reaches the SQL.
                criteria = column + " BETWEEN '" + DateFormatUtil.getCalendarDateString(DateFormatUtil.getCalendarDate(startDate))
                        + "' AND '" + DateFormatUtil.getCalendarDateString(DateFormatUtil.getCalendarDate(endDate)) + "'";
            }
        } catch (ParseException e) {
            LOGGER.log(Level.WARNING, "Not a time window: {0} to {1}", new Object[] {startDate, endDate});
            return sql;
        }
        if ("true".equals(weekDay)) {
            criteria += " AND " + isWeekday(dateTime);
        }
        if (endHour > 0) {
            criteria += " AND " + hourOf(dateTime) + ("true".equals(nonworkHour) ? " NOT BETWEEN " : " BETWEEN ") + startHour + " AND " + endHour;
        }
        return appendCriteria(criteria, sql, column);
    }

    /** The whole period (no window): the SQL needs no time condition. */
    public String generateSQLAcrossTables(String sql, String oldTableName, String newTableName, String startDate, String endDate) {
        return sql;
    }

    /** An outer select (startSql: "select" or "select top n") over the SQL's rows as table temp. */
    public String getSelectQuery(String startSql, String sql) {
        return startSql + " * from (" + sql + ") temp";
    }

    /**
     * Puts each ${name} of the SQL in place: Today, Yesterday, Week and Month become their
     * epoch-millisecond ranges, other names the report context's value; a name without a value
     * stays as the bare name.
     */
    @Override
    public String prepareSQL(String sql, Map reportCtxt) {
        Matcher matcher = Pattern.compile(findPattern).matcher(sql);
        StringBuffer prepared = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            Object value = getReplacementString(name);
            if (value == null) {
                value = reportCtxt.get(name);
            }
            matcher.appendReplacement(prepared, Matcher.quoteReplacement(String.valueOf(value != null ? value : name)));
        }
        matcher.appendTail(prepared);
        return prepared.toString();
    }

    /**
     * Adds the criteria to the SQL's WHERE clause (a new one when it has none), before its GROUP
     * BY, ORDER BY or LIMIT. When the pattern already follows the WHERE, the criteria goes in front
     * of it, joined by OR, if an ORDER BY comes after; otherwise the SQL's own condition stands.
     */
    @Override
    public String appendCriteria(String criteria, String sql, String pattern) {
        String lower = sql.toLowerCase();
        int mark = -1;
        for (String clause : hasLimitClause() ? new String[] {"group by", "order by", " limit "} : new String[] {"group by", "order by"}) {
            int index = lower.indexOf(clause);
            if (index > 0 && (mark == -1 || index < mark)) {
                mark = index;
            }
        }
        int ord = lower.indexOf("order by");
        StringBuilder added = new StringBuilder();
        int whereIndex = lower.indexOf("where");
        int open = -1;
        if (whereIndex > 0) {
            int index = lower.lastIndexOf(pattern);
            if (index > whereIndex) {
                if (ord > 0 && index < ord) {
                    mark = index;
                    added.append(criteria).append(" OR ");
                }
            } else {
                open = whereIndex + "where".length();
                added.append(" ) AND ( ").append(criteria).append(" ) ");
            }
        } else {
            added.append(" where ( ").append(criteria).append(" ) ");
        }
        StringBuilder result = new StringBuilder(sql);
        result.insert(mark == -1 ? sql.length() : mark, added);
        if (open > 0) {
            result.insert(open, " ( ");
        }
        return result.toString();
    }
}
