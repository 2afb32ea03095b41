// Stand-in for the data engine's query helpers (com.zoho.za.dae.elastic.retriever.Utils): the histogram interval of a time span.
package com.zoho.za.dae.elastic.retriever;

public class Utils {

    private static final long DAY = 86400000L;
    private static final long[] UNITS = {365 * DAY, 31 * DAY, DAY, 3600000L, 60000L, 1000L};
    private static final String[] NAMES = {"year", "month", "day", "hour", "minute", "second"};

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
