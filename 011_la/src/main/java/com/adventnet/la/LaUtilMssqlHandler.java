package com.adventnet.la;

/**
 * Time criteria for SQL Server: the MySQL forms with SQL Server's date functions (in the
 * server's local time, as the report task takes them); SQL Server queries end with no LIMIT.
 */
public class LaUtilMssqlHandler extends LaUtilMysqlHandler {

    private static LaUtilMssqlHandler handler;

    LaUtilMssqlHandler() {
    }

    public static synchronized LaUtilMssqlHandler getInstance() {
        if (handler == null) {
            handler = new LaUtilMssqlHandler();
        }
        return handler;
    }

    @Override
    protected String dateTimeOfMillis(String column) {
        return "DATEADD(ss, CAST(" + column + " AS BIGINT)/1000+DATEDIFF(ss,GETUTCDATE(),GETDATE()), '19700101')";
    }

    @Override
    protected String hourOf(String dateTime) {
        return "DATEPART(hh, " + dateTime + ")";
    }

    @Override
    protected String isWeekday(String dateTime) {
        return "DATEPART(dw, " + dateTime + ") IN (2,3,4,5,6)";
    }

    @Override
    protected boolean hasLimitClause() {
        return false;
    }
}
