package com.adventnet.la;

import com.adventnet.la.util.DateFormatUtil;
import com.zoho.za.ela.logsearch.criteria.JSONCriteriaHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Formats the values of raw log search rows (by stored column position) and search criteria
 * values.
 */
public class LuceneFormatter {

    private static final Logger LOGGER = Logger.getLogger(LuceneFormatter.class.getName());

    /** Syslog severities; the position is the severity number (0 emergency .. 7 debug). */
    public static List sysSeverity = Collections.unmodifiableList(JSONCriteriaHandler.SYS_SEVERITY);
    /** Windows event levels; the position is the level number (0 .. 5). */
    public static List winSeverity = Collections.unmodifiableList(Arrays.asList(
            "logalways", "critical", "error", "warning", "information", "verbose"));

    private static Hashtable eventDesc = null;
    private static final String[] BYTE_UNITS = {" B", " KB", " MB", " GB", " TB"};

    private List storedColumns = Collections.EMPTY_LIST;
    private List columnNames = Collections.EMPTY_LIST;
    private int hostType = 2;

    /** The stored columns of the log type (positions in a result line) and the columns shown. */
    public void init(List storedColumns, List columnNames) {
        this.storedColumns = storedColumns == null ? Collections.EMPTY_LIST : storedColumns;
        this.columnNames = columnNames == null ? Collections.EMPTY_LIST : columnNames;
    }

    /** 1 for Windows hosts (Windows levels), 2 for others (syslog severities). */
    public void setHostType(int hostType) {
        this.hostType = hostType;
    }

    /**
     * The value of the stored column at index as shown: TIME (epoch ms) as a display date,
     * SEVERITY and PRI numbers as their names, DURATION (seconds) as a duration, SENT, RCVD, BYTES
     * and TOTALBYTES as sizes; "-", other columns and values that do not parse as they are.
     */
    public String formatValue(String value, int index) {
        if (value == null || "-".equals(value) || index < 0 || index >= storedColumns.size()) {
            return value;
        }
        String column = String.valueOf(storedColumns.get(index));
        try {
            switch (column) {
                case "TIME":
                    return DateFormatUtil.getDisplayDateString(new Date(Long.parseLong(value.trim())));
                case "SEVERITY":
                    List names = hostType == 1 ? winSeverity : sysSeverity;
                    int level = Integer.parseInt(value.trim());
                    return level >= 0 && level < names.size() ? (String) names.get(level) : value;
                case "PRI":
                    int severity = Integer.parseInt(value.trim());
                    return severity >= 0 && severity < sysSeverity.size() ? (String) sysSeverity.get(severity) : value;
                case "DURATION":
                    return formatDuration(Integer.parseInt(value.trim()));
                case "SENT":
                case "RCVD":
                case "BYTES":
                case "TOTALBYTES":
                    return formatByteValue(Double.parseDouble(value.trim()));
                default:
                    return value;
            }
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * Ends a row: a STARTTIME column (shown as "-") gets the log's start, TIME less DURATION
     * seconds, when the result line holds both.
     */
    public void rowEnd(List row, String[] resultCols) {
        int start = columnNames.indexOf("STARTTIME");
        int time = storedColumns.indexOf("TIME");
        int duration = storedColumns.indexOf("DURATION");
        if (start < 0 || start >= row.size() || time < 0 || duration < 0 || Math.max(time, duration) >= resultCols.length) {
            return;
        }
        try {
            long end = Long.parseLong(resultCols[time].trim());
            long seconds = Long.parseLong(resultCols[duration].trim());
            row.set(start, DateFormatUtil.getDisplayDateString(new Date(end - seconds * 1000)));
        } catch (NumberFormatException e) {
            LOGGER.log(Level.FINE, "No start time for {0}", row);
        }
    }

    /** For PRI, syslog severity names become their numbers 0 to 7 (any case); other values and columns pass unchanged. */
    public String formatCriteria(String column, String value) {
        if (!"PRI".equals(column) || value == null) {
            return value;
        }
        switch (value.toLowerCase()) {
            case "emergency":
                return "0";
            case "alert":
                return "1";
            case "critical":
                return "2";
            case "error":
                return "3";
            case "warning":
                return "4";
            case "notification":
                return "5";
            case "information":
                return "6";
            case "debug":
                return "7";
            default:
                return value;
        }
    }

    /**
     * Function columns (name to row position, e.g. "desc(EVENTID)" to 2): the cell shows the event
     * description of its value (getEventDesc) where there is one.
     */
    public void formatFunction(List row, Hashtable formatColumn) {
        Hashtable descriptions = getEventDesc();
        for (Iterator it = formatColumn.values().iterator(); it.hasNext();) {
            int position = ((Integer) it.next()).intValue();
            if (position >= 0 && position < row.size() && row.get(position) != null) {
                Object description = descriptions.get(String.valueOf(row.get(position)).trim());
                if (description != null) {
                    row.set(position, description);
                }
            }
        }
    }

    /** Bytes with the largest unit that keeps the value at 1 or above, two decimals: 1536 gives "1.5 KB". */
    public String formatByteValue(double bytes) {
        int unit = 0;
        while (Math.abs(bytes) >= 1024 && unit < BYTE_UNITS.length - 1) {
            bytes /= 1024;
            unit++;
        }
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(2);
        return format.format(bytes) + BYTE_UNITS[unit];
    }

    /** Seconds as the report tables show durations (DefaultDataFormatter). */
    public String formatDuration(int seconds) {
        return new DefaultDataFormatter().formatDuration(seconds);
    }

    /**
     * Event key (e.g. an event id) to its description, read once from
     * &lt;server.home&gt;/conf/EventDescriptions.properties (none when the file is missing).
     */
    public static synchronized Hashtable getEventDesc() {
        if (eventDesc == null) {
            Properties descriptions = new Properties();
            File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "EventDescriptions.properties");
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    descriptions.load(in);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Could not read " + file, e);
                }
            }
            eventDesc = new Hashtable((Map) descriptions);
        }
        return eventDesc;
    }
}
