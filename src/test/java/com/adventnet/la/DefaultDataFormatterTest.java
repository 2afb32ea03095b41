/*
 * Checks how DefaultDataFormatter turns raw column values into the text or numbers that report
 * cells show. Epoch-millisecond timestamps become dates, whether they arrive as a number or a
 * string. Some byte columns are scaled to KB or MB, second counts become durations, and numeric
 * strings become numbers.
 */
package com.adventnet.la;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class DefaultDataFormatterTest {

    @Test
    void timesBytesAndDurationsAsReportCellsShowThem() {
        // The server's settings: on PostgreSQL the result columns come in lower case.
        System.setProperty("DBType", "postgres");
        // Day and month names, and their order, follow the default locale, so it is fixed before
        // formatting.
        Locale.setDefault(Locale.US);
        DataFormatter formatter = new DefaultDataFormatter();
        // The instant is built in the system zone, so it formats as 10:00 wherever the test runs.
        long monday = LocalDateTime.of(2026, 1, 5, 10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals("Mon, Jan 5, 2026, 10:00:00", formatter.format("timestamp", monday));
        assertEquals("Mon, Jan 5, 2026, 10:00:00", formatter.format("timestamp", String.valueOf(monday)));
        // Here the column named bytes comes back as the plain number, while sc_bytes and SIZE_CURR
        // are scaled: 1536 / 1024 = 1.5 KB and 2621440 / 1048576 = 2.5 MB.
        assertEquals(5L, formatter.format("bytes", 5L * 1024 * 1024));
        assertEquals("1.5 KB", formatter.format("sc_bytes", 1536L));
        assertEquals("2.5 MB", formatter.format("SIZE_CURR", 2621440L));
        assertEquals("2 Mins 5 Secs", formatter.format("Duration", 125));
        // 3725 s is 3600 s plus 125 s, so one hour and two minutes show and the 5 seconds are
        // dropped.
        assertEquals("1 Hr 2 Mins", formatter.format("Duration", 3725));
        // 176461 s is 2 × 86400 s plus 3661 s, so two days and one hour show and the rest is
        // dropped.
        assertEquals("2 Days 1 Hrs", formatter.format("Duration", 176461));
        // A numeric string comes back as the Double 1234.5, and a string that is not a number
        // comes back unchanged.
        assertEquals(1234.5, formatter.format("total_cnt", "1234.5"));
        assertEquals("n/a", formatter.format("total_cnt", "n/a"));
    }
}
