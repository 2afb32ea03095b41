package com.adventnet.la;

import com.adventnet.la.util.DateFormatUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The time window of a report or search: its start and end, given and shown as calendar strings
 * ("yyyy-MM-dd HH:mm:ss") in the window's time zone.
 */
public class TimePack {

    private final SimpleDateFormat calendarFormat;
    private final long startTime;
    private final long endTime;

    /** Today in the default zone: from midnight until now. */
    public TimePack() {
        this(TimeZone.getDefault());
    }

    /** As TimePack(timeFrame, zone) in the default zone. */
    public TimePack(String timeFrame) {
        this(timeFrame, TimeZone.getDefault());
    }

    /** As TimePack(startDate, endDate, zone) in the default zone. */
    public TimePack(String startDate, String endDate) {
        this(startDate, endDate, TimeZone.getDefault());
    }

    /** Today: from midnight until now. */
    public TimePack(TimeZone timeZone) {
        this("Today", timeZone);
    }

    /**
     * The window that ends now and starts one LastHour, LastDay, LastWeek, LastMonth or
     * LastQuarter before; any other name gives today's window.
     */
    public TimePack(String timeFrame, TimeZone timeZone) {
        calendarFormat = calendarFormat(timeZone);
        Calendar calendar = Calendar.getInstance(timeZone);
        endTime = calendar.getTimeInMillis();
        if ("LastHour".equals(timeFrame)) {
            calendar.add(Calendar.HOUR, -1);
        } else if ("LastDay".equals(timeFrame)) {
            calendar.add(Calendar.DATE, -1);
        } else if ("LastWeek".equals(timeFrame)) {
            calendar.add(Calendar.WEEK_OF_MONTH, -1);
        } else if ("LastMonth".equals(timeFrame)) {
            calendar.add(Calendar.MONTH, -1);
        } else if ("LastQuarter".equals(timeFrame)) {
            calendar.add(Calendar.MONTH, -3);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }
        startTime = calendar.getTimeInMillis();
    }

    /** The window between two calendar strings of the zone. */
    public TimePack(String startDate, String endDate, TimeZone timeZone) {
        calendarFormat = calendarFormat(timeZone);
        try {
            startTime = calendarFormat.parse(startDate).getTime();
            endTime = calendarFormat.parse(endDate).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a time window: " + startDate + " to " + endDate, e);
        }
    }

    private static SimpleDateFormat calendarFormat(TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(DateFormatUtil.getCalendarDateformat());
        format.setTimeZone(timeZone);
        return format;
    }

    public String getStartDate() {
        return calendarFormat.format(startTime);
    }

    public String getEndDate() {
        return calendarFormat.format(endTime);
    }

    public long getEndTimeInLong() {
        return endTime;
    }

    public long getStartTimeInLong() {
        return startTime;
    }

    public TimeZone getTimeZone() {
        return calendarFormat.getTimeZone();
    }
}
