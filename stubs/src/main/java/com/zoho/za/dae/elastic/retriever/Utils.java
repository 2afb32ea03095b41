// Stand-in for the data engine's query helpers (com.zoho.za.dae.elastic.retriever.Utils): Lucene clauses for working hours and week days, the histogram interval of a time span.
package com.zoho.za.dae.elastic.retriever;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class Utils {

    private static final long DAY = 86400000L;
    private static final long[] UNITS = {365 * DAY, 31 * DAY, DAY, 3600000L, 60000L, 1000L};
    private static final String[] NAMES = {"year", "month", "day", "hour", "minute", "second"};
    private static final String[] DAYS = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

    /**
     * The logs of the given hours of the day: hours and ranges, comma separated ("9,10,11",
     * "9-17", "0-6,22-23"), as one clause over the HOUROFDAY field (0..23): one term per hour, as
     * the field holds the hour as text, e.g. "9-10" gives "(HOUROFDAY:9 OR HOUROFDAY:10)". Holds
     * no comma, as callers join clauses with commas.
     */
    public static String getWorkingHourQuery(String hours) {
        StringBuilder clause = new StringBuilder();
        for (String part : hours.split(",")) {
            String[] range = part.trim().split("-");
            int from = Integer.parseInt(range[0].trim());
            int to = range.length > 1 ? Integer.parseInt(range[1].trim()) : from;
            for (int hour = from; hour <= to; hour++) {
                clause.append(clause.length() > 0 ? " OR " : "").append("HOUROFDAY:").append(hour);
            }
        }
        return "(" + clause + ")";
    }

    /**
     * The logs of the given week days between from and to (epoch ms): one TIME range per such
     * day, in the server's zone, joined with OR (a range matching nothing when no day falls in
     * the window). Days are English names (or their first three letters) or 1 (Sunday) to 7, any
     * case. Holds no comma.
     */
    public static String getWeekDaysQuery(long from, long to, String[] days) {
        Set<Integer> wanted = new HashSet<>();
        for (String day : days) {
            String name = day.trim().toLowerCase(Locale.ENGLISH);
            for (int i = 0; i < DAYS.length; i++) {
                if (name.length() >= 3 && DAYS[i].startsWith(name) || name.equals(String.valueOf(i + 1))) {
                    wanted.add(i + 1);
                }
            }
        }
        StringBuilder clause = new StringBuilder();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(from);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        while (day.getTimeInMillis() <= to) {
            long start = Math.max(from, day.getTimeInMillis());
            boolean chosen = wanted.contains(day.get(Calendar.DAY_OF_WEEK));
            day.add(Calendar.DATE, 1);
            long end = Math.min(to, day.getTimeInMillis() - 1);
            if (chosen) {
                clause.append(clause.length() > 0 ? " OR " : "").append("TIME:[").append(start).append(" TO ").append(end).append("]");
            }
        }
        return clause.length() > 0 ? "(" + clause + ")" : "(TIME:[1 TO 0])";
    }

    /** The interval name of the largest unit smaller than the span (ms), or null when none is. */
    public static String analyzerForHistogram(long deltaInMills) {
        for (int i = 0; i < UNITS.length; i++) {
            if (deltaInMills > UNITS[i]) {
                return NAMES[i];
            }
        }
        return null;
    }
}
