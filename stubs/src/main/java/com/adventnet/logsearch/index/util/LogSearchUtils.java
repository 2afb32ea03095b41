// Stand-in for the log-search framework's index helpers (com.adventnet.logsearch.index.util.LogSearchUtils): which daily log indices a time range touches.
package com.adventnet.logsearch.index.util;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashSet;

public class LogSearchUtils {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    /**
     * The names {@code <prefix>_<yyyyMMdd>} (a UTC day) of the given set whose day overlaps the range
     * from..to, both in seconds; names without such a day are left out.
     */
    public static HashSet<String> getIndicesInRange(HashSet<String> indices, long from, long to) {
        HashSet<String> inRange = new HashSet<>();
        for (String name : indices) {
            try {
                long dayStart = LocalDate.parse(name.substring(name.lastIndexOf('_') + 1), DAY).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
                if (dayStart <= to && dayStart + 86400 > from) {
                    inRange.add(name);
                }
            } catch (DateTimeParseException e) {
                // not a daily index
            }
        }
        return inRange;
    }
}
