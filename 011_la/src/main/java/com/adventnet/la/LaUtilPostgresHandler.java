/*
 * Supplies PostgreSQL date expressions to the time criteria that the MySQL handler builds. It
 * keeps one shared instance, which the first getInstance call creates.
 */
package com.adventnet.la;

/** Time criteria for PostgreSQL: the MySQL forms with PostgreSQL's date functions. */
public class LaUtilPostgresHandler extends LaUtilMysqlHandler {

    private static LaUtilPostgresHandler handler;

    LaUtilPostgresHandler() {
    }

    public static synchronized LaUtilPostgresHandler getInstance() {
        if (handler == null) {
            handler = new LaUtilPostgresHandler();
        }
        return handler;
    }

    @Override
    protected String dateTimeOfMillis(String column) {
        return "TO_TIMESTAMP(" + column + "/1000)";
    }

    @Override
    protected String hourOf(String dateTime) {
        return "EXTRACT(HOUR FROM " + dateTime + ")";
    }

    @Override
    protected String isWeekday(String dateTime) {
        // DOW counts Sunday as 0, so 1 to 5 are Monday to Friday, the same days as MySQL's
        // DAYOFWEEK 2 to 6.
        return "EXTRACT(DOW FROM " + dateTime + ") IN (1,2,3,4,5)";
    }
}
