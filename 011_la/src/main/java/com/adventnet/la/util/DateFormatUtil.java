package com.adventnet.la.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The date formats of the program: the calendar format of report ranges and SQL time criteria,
 * the date picker's format, the format shown to users and the one used in file names.
 */
public class DateFormatUtil {

    private static final String CALENDAR_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String CALENDAR_DISPLAY_FORMAT = "yyyy-MM-dd HH:mm";
    private static final String DISPLAY_FORMAT = "EEE, MMM d, yyyy, HH:mm:ss";
    private static final String NAMING_FORMAT = "MMM_dd_yyyy_HH_mm_ss";

    private static SimpleDateFormat format(String pattern, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        if (zone != null) {
            format.setTimeZone(zone);
        }
        return format;
    }

    public static String getCalendarDateformat() {
        return CALENDAR_FORMAT;
    }

    public static String getCalendarDisplayDateformat() {
        return CALENDAR_DISPLAY_FORMAT;
    }

    public static String getDisplayDateformat() {
        return DISPLAY_FORMAT;
    }

    /** The calendar string ("yyyy-MM-dd HH:mm:ss") of the date in the server's zone. */
    public static String getCalendarDateString(Date date) {
        return getCalendarDateString(date, null);
    }

    public static String getCalendarDateString(Date date, TimeZone zone) {
        return format(CALENDAR_FORMAT, zone).format(date);
    }

    public static Date getCalendarDate(String calendarDate) throws ParseException {
        return format(CALENDAR_FORMAT, null).parse(calendarDate);
    }

    /** A date picked in the schedule form ("yyyy-MM-dd HH:mm"), in the given zone (null: the server's). */
    public static Date getCalendarDateSchedule(String pickedDate, TimeZone zone) throws ParseException {
        return format(CALENDAR_DISPLAY_FORMAT, zone).parse(pickedDate);
    }

    public static Date getCalendarDisplayDate(String pickedDate) throws ParseException {
        return getCalendarDateSchedule(pickedDate, null);
    }

    public static String getDisplayDateString(Date date) {
        return covertDateToFormat(date, DISPLAY_FORMAT);
    }

    /** The date as it appears in names of generated files. */
    public static String getNamingFormatDateString(Date date) {
        return covertDateToFormat(date, NAMING_FORMAT);
    }

    public static String covertDateToFormat(Date date, String pattern) {
        return format(pattern, null).format(date);
    }

    /** The date text re-written from one pattern to another; text that does not parse is returned as given. */
    public static String convertToFormat(String date, String fromPattern, String toPattern) {
        try {
            return covertDateToFormat(format(fromPattern, null).parse(date), toPattern);
        } catch (ParseException notInFormat) {
            return date;
        }
    }

    /** The date set by the administrator for scheduled reports (SystemConfigurations adminDate), or null. */
    public static String getAdminDate() {
        Object adminDate = com.adventnet.la.LaUtil.getSysConfiguration("adminDate");
        return adminDate == null ? null : adminDate.toString();
    }
}
