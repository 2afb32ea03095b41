/*
 * Runs LaUtil against a fresh PostgreSQL database in this process. It stores and reloads
 * configuration values and checks that the time criteria LaUtil appends or substitutes into SQL
 * select the right rows. Each check builds small tables with timestamps at known distances from
 * now, or at known calendar hours, and counts what the generated SQL matches. The checks need the
 * schema that createDatabase creates first.
 */
package com.adventnet.la;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.ServerHome;

class LaUtilTest {

    private static ServerHome home;

    @BeforeAll
    static void createDatabase() throws Exception {
        // DBType is set before the schema is created, so the schema and the generated SQL follow
        // the postgres setting.
        System.setProperty("DBType", "postgres");
        home = new ServerHome();
        home.newDatabase();
        home.useInProcess();
        PersistenceInitializer.createSchema();
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        home.close();
    }

    /**
     * Runs one statement. An update or DDL statement returns its update count, and a query returns
     * the first column of its first row as a long.
     */
    private static long query(String sql) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            if (!statement.execute(sql)) {
                return statement.getUpdateCount();
            }
            try (ResultSet rs = statement.getResultSet()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    @Test
    void configurationValueIsStoredAndReadBackAlsoAfterLoading() {
        LaUtil.updateConfigValue("reportSaveLocation", "/srv/reports");
        LaUtil.updateConfigValue("pdfRowCount", "250");
        assertEquals("/srv/reports", LaUtil.getSysConfiguration("reportSaveLocation"));
        assertEquals("250", LaUtil.getSysConfiguration("pdfRowCount"));

        LaUtil.loadFromDatabase();
        // After loadFromDatabase, the stored values come back through the typed getters, and the
        // minimum disc space, which was never set here, reads as "0".
        assertEquals("/srv/reports", LaUtil.getReportSavePath());
        assertEquals("250", LaUtil.getPdfRowCount());
        assertEquals("0", LaUtil.getMinDiscSpace());
    }

    @Test
    void timeCriteriaOfEachRangeRunOnTheDatabase() throws Exception {
        long now = System.currentTimeMillis();
        long hour = 3_600_000L;
        query("CREATE TABLE SysLog (HOSTID BIGINT, TIMESTAMP BIGINT)");
        // The rows are half an hour, 3 hours, 3 days, 20 days, 60 days and 200 days old, so each
        // wider range takes in one more row.
        for (long age : new long[] {hour / 2, 3 * hour, 72 * hour, 480 * hour, 1440 * hour, 4800 * hour}) {
            query("INSERT INTO SysLog VALUES (1, " + (now - age) + ")");
        }
        String[] names = {"LastHour", "LastDay", "LastWeek", "LastMonth", "LastQuarter", "All"};
        for (int i = 0; i < names.length; i++) {
            // Range i must count i + 1 rows: LastHour one, LastDay two, up to All with six. The
            // range name is the assertion message.
            assertEquals(i + 1, query(LaUtil.getInstance().appendTimeCriteria("select count(*) from SysLog", names[i], "rbb")), names[i]);
        }

        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Host 2 gets one row 1 ms before local midnight and one row 1 ms after it, and ${Today}
        // must admit only the second.
        query("INSERT INTO SysLog VALUES (2, " + (midnight.getTimeInMillis() - 1) + "), (2, " + (midnight.getTimeInMillis() + 1) + ")");
        Map<String, Object> context = new HashMap<>();
        context.put("host", "2");
        assertEquals(1, query(LaUtil.getInstance().prepareSQL("select count(*) from SysLog where HOSTID = ${host} and TIMESTAMP between ${Today}", context)));

        // A date range of weekdays and working hours, on an hourly trend table: Monday 10:00 and
        // 20:00, Saturday 10:00 of the range, and a Monday after it.
        query("CREATE TABLE Log_Hr_Trend (HOSTID BIGINT, HOUR TIMESTAMP, TOTAL_CNT BIGINT)");
        query("INSERT INTO Log_Hr_Trend VALUES (1, '2026-01-05 10:00', 1), (1, '2026-01-05 20:00', 10), (1, '2026-01-10 10:00', 100), (1, '2026-02-02 10:00', 1000)");
        context.put("DateRange", "true");
        context.put("startDate", "2026-01-01 00:00:00");
        context.put("endDate", "2026-01-31 23:59:59");
        context.put("weekDay", "true");
        context.put("startHour", 9L);
        context.put("endHour", 18L);
        String trend = "select sum(TOTAL_CNT) from Log_Hr_Trend where HOSTID = ${host} limit 1";
        // prepareSQL fills ${host} from the context, and appendTimeCriteria then adds the window,
        // weekday and hour limits from the same context.
        context.put("host", "1");
        // Weekdays and hours 9 to 18 inside the range leave only the Monday 10:00 row, worth 1.
        assertEquals(1, query(LaUtil.getInstance().appendTimeCriteria(LaUtil.getInstance().prepareSQL(trend, context), context)));
        context.put("nonworkHour", "true");
        // nonworkHour turns the hour test around, so the Monday 20:00 row, worth 10, matches
        // instead.
        assertEquals(10, query(LaUtil.getInstance().appendTimeCriteria(LaUtil.getInstance().prepareSQL(trend, context), context)));
        context.put("weekDay", "false");
        context.put("endHour", 0L);
        // The expected 111 is 1 + 10 + 100, so every row inside the range counts and only the row
        // after the end date is left out.
        assertEquals(111, query(LaUtil.getInstance().appendTimeCriteria(LaUtil.getInstance().prepareSQL(trend, context), context)));
    }
}
