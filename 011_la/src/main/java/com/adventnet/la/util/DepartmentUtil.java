/*
 * Holds the working-hour settings in static fields, all guarded by the class lock; every accessor
 * fills them through load() on its first call. load reads four SystemConfigurations values once
 * and then builds the work and non-work hour lists from workingHours. Setters change only the
 * fields in memory until updateWorkingHours writes all four back. The lists change only when
 * populateWorkNonWorkList runs again.
 */
package com.adventnet.la.util;

import com.adventnet.la.LaUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The working hours of the department: either a start and end hour ("general") or a list of hours
 * ("advanced", advCheck "true"). workingHours always holds the hours as a comma-separated list,
 * e.g. "9,10,11". The values live in SystemConfigurations rows and are read on first use.
 */
public class DepartmentUtil {

    static final String START_TIME = "workingHourStartTime";
    static final String END_TIME = "workingHourEndTime";
    static final String WORKING_HOURS = "workingHours";
    static final String ADV_CHECK = "workingHourAdvCheck";

    private static boolean loaded = false;
    private static int workingHourStartTime = 0;
    private static int workingHourEndTime = 0;
    private static String workingHours = "";
    private static String advCheck = "false";
    private static List<Integer> workHourList = new ArrayList<>();
    private static List<Integer> nonWorkHourList = new ArrayList<>();

    private static synchronized void load() {
        if (loaded) {
            return;
        }
        // The flag is set before reading, so the nested load() in populateWorkNonWorkList returns
        // at once. It also means a value that fails to parse is not read again.
        loaded = true;
        Object start = LaUtil.getSysConfiguration(START_TIME);
        Object end = LaUtil.getSysConfiguration(END_TIME);
        Object hours = LaUtil.getSysConfiguration(WORKING_HOURS);
        Object adv = LaUtil.getSysConfiguration(ADV_CHECK);
        // A missing value gives 0. A value that is not a number throws NumberFormatException, and
        // the fields after it keep their defaults.
        workingHourStartTime = start == null ? 0 : Integer.parseInt(start.toString().trim());
        workingHourEndTime = end == null ? 0 : Integer.parseInt(end.toString().trim());
        // A missing value gives "", which makes all 24 hours non-working.
        workingHours = hours == null ? "" : hours.toString();
        advCheck = adv == null ? "false" : adv.toString();
        populateWorkNonWorkList();
    }

    /** Stores the current values. */
    public static synchronized void updateWorkingHours() {
        // load comes first so that stored values are read before being written; otherwise the
        // defaults 0, "" and "false" would replace them.
        load();
        LaUtil.updateConfigValue(START_TIME, String.valueOf(workingHourStartTime));
        LaUtil.updateConfigValue(END_TIME, String.valueOf(workingHourEndTime));
        LaUtil.updateConfigValue(WORKING_HOURS, workingHours);
        LaUtil.updateConfigValue(ADV_CHECK, advCheck);
    }

    /** Splits the hours 0 to 23 into the working hours and the others. */
    public static synchronized void populateWorkNonWorkList() {
        load();
        Set<Integer> work = new HashSet<>();
        // For "9,10,11" the work list is 9 to 11 and the non-work list is 0 to 8 and 12 to 23.
        // Blank entries are skipped, duplicates collapse in the set, and hours outside 0 to 23
        // never reach either list.
        for (String hour : workingHours.split(",")) {
            if (!hour.trim().isEmpty()) {
                work.add(Integer.valueOf(hour.trim()));
            }
        }
        List<Integer> workList = new ArrayList<>();
        List<Integer> nonWorkList = new ArrayList<>();
        for (int hour = 0; hour <= 23; hour++) {
            (work.contains(hour) ? workList : nonWorkList).add(hour);
        }
        // New lists replace the old ones, so a list a caller already holds does not change.
        workHourList = workList;
        nonWorkHourList = nonWorkList;
    }

    public static synchronized List<Integer> getWorkHourList() {
        load();
        return workHourList;
    }

    public static synchronized List<Integer> getNonWorkHourList() {
        load();
        return nonWorkHourList;
    }

    public static synchronized void setWorkingHourStartTime(int startTime) {
        // Loading before setting keeps a later first load from overwriting the new value.
        load();
        workingHourStartTime = startTime;
    }

    public static synchronized int getWorkingHourStartTime() {
        load();
        return workingHourStartTime;
    }

    public static synchronized void setWorkingHourEndTime(int endTime) {
        load();
        workingHourEndTime = endTime;
    }

    public static synchronized int getWorkingHourEndTime() {
        load();
        return workingHourEndTime;
    }

    public static synchronized void setWorkingHours(String hours) {
        load();
        // The hour lists are not rebuilt here; populateWorkNonWorkList must run for them to
        // follow.
        workingHours = hours;
    }

    public static synchronized String getWorkingHours() {
        load();
        return workingHours;
    }

    public static synchronized void setAdvCheck(String check) {
        load();
        advCheck = check;
    }

    public static synchronized String getAdvCheck() {
        load();
        return advCheck;
    }
}
