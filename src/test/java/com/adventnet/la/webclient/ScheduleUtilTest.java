/*
 * Boots a full server in this JVM, points the task-engine task rows at RecordingTask, then writes
 * report schedules through ScheduleUtil. It checks both the stored rows and what the scheduler
 * does with them. RecordingTask's static queue receives each run's TaskContext, and its latch
 * holds the run until released, so the once-only test can see a run in progress and then its
 * completion. The helpers read the Schedule, Periodic, Calendar, Scheduled_Task and Task_Input
 * rows back by name pattern and turn a stored SCHEDULE_TIME into local time.
 */
package com.adventnet.la.webclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.LaUtil;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.TaskContext;

import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.ServerHome;

/** Report schedules written by ScheduleUtil and run by the scheduler of a server started in this JVM. */
class ScheduleUtilTest {

    private static ServerHome home;

    @BeforeAll
    static void startServer() throws Exception {
        home = new ServerHome();
        home.newDatabase();
        home.useInProcess();
        // The server and its scheduler start inside the test JVM, which is why RecordingTask's
        // static queue and latch are shared with the tests.
        Starter.main(new String[0]);
        // The update sets no criteria; the tests rely on it reaching the task row that report
        // schedules trigger, so their runs go to RecordingTask.
        UpdateQuery task = new UpdateQueryImpl("TaskEngine_Task");
        task.setUpdateColumn("CLASS_NAME", RecordingTask.class.getName());
        DataAccess.update(task);
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        home.close();
    }

    private static AddScheduleForm form(String taskName, String taskType) {
        AddScheduleForm form = new AddScheduleForm();
        form.setTaskName(taskName);
        form.setTaskType(taskType);
        // Every form uses hours 9 and 18 as its start and end strings; each test sets only the
        // fields of its schedule type.
        form.setStartTime("9");
        form.setEndTime("18");
        return form;
    }

    /** The schedules named after the task, with their periodic or calendar rows and task input. */
    private static DataObject schedules(String taskName) {
        // Selects by the task name followed by the '*' pattern, which also picks up the numbered
        // per-month schedules such as monthlyRpt1.
        return DataAccess.get(Arrays.asList("Schedule", "Periodic", "Calendar", "Scheduled_Task", "Task_Input"),
                new Criteria(new Column("Schedule", "SCHEDULE_NAME"), taskName + "*", 2));
    }

    private static LocalDateTime nextTime(DataObject schedules, Row schedule) {
        // Each schedule has its own Task_Input row, found by SCHEDULE_ID, so multi-schedule types
        // such as weekdays and monthly give one next time per schedule.
        Row input = schedules.getRow("Task_Input", new Criteria(new Column("Task_Input", "SCHEDULE_ID"), schedule.get("SCHEDULE_ID"), 0));
        return ((Timestamp) input.get("SCHEDULE_TIME")).toLocalDateTime();
    }

    @Test
    void onceScheduleIsDescribedAndItsTaskRunsWhenDue() throws Exception {
        AddScheduleForm form = form("nightly", "Once");
        form.setOnceOnlyTime("2020-01-01 10:30");
        form.setOnceTimeCrit("Last 24 Hours");
        // Report ID 7 is passed as a string; the same string reads the description back, and it
        // returns as the long 7 in the task input.
        new ScheduleUtil().execute(form, "7");

        String described = LaUtil.getInstance().getScheduleString("7", Locale.US);
        // The description holds the type line, the once time formatted for Locale.US and the
        // criterion, which ends in 'Last 24 hours' with a lower-case h, unlike the form value.
        assertTrue(described.contains(":&nbsp;Once<br>") && described.contains("Wed, Jan 1, 2020, 10:30:00")
                && described.endsWith("Last 24 hours"), described);

        // A time in the past runs 15 seconds after it was scheduled.
        TaskContext context = RecordingTask.STARTED.poll(60, TimeUnit.SECONDS);
        // poll returns null if no run starts within 60 seconds, which this catches.
        assertNotNull(context);
        assertEquals(7L, context.getTaskInputDO().getFirstValue("ReportTaskInput", "REPORTID"));
        // The form's 'Last 24 Hours' criterion is stored as SCHEDULETYPE LastDay.
        assertEquals("LastDay", context.getTaskInputDO().getFirstValue("ReportTaskInput", "SCHEDULETYPE"));
        assertEquals("nightly", context.getTaskInputDO().getFirstValue("Schedule", "SCHEDULE_NAME"));
        // While RecordingTask holds the run, report 7 still counts as currently scheduled.
        assertEquals(List.of(7L), new ScheduleUtil().getCurrentlyScheduledReports());

        // The latch counts down once for the whole class, so this run and any later one in this
        // JVM return at once. The loop then polls every 200 ms for up to 20 seconds until the
        // status reads done.
        RecordingTask.RELEASE.countDown();
        long end = System.currentTimeMillis() + 20_000;
        while (!"done".equals(schedules("nightly").getFirstValue("Scheduled_Task", "LAST_STATUS")) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals("done", schedules("nightly").getFirstValue("Scheduled_Task", "LAST_STATUS"));
        // After its single run, the once schedule has no next SCHEDULE_TIME and no report is
        // listed as scheduled.
        assertNull(schedules("nightly").getFirstValue("Task_Input", "SCHEDULE_TIME"));
        assertEquals(List.of(), new ScheduleUtil().getCurrentlyScheduledReports());
    }

    @Test
    void eachTypeWritesItsSchedulesAndSchedulingAgainReplacesThem() throws Exception {
        LocalDateTime now = LocalDateTime.now();
        // The hourly minute is the current minute plus 30, wrapped by mod 60. At 10:45 that gives
        // 15, so the next run at 11:15 falls within the coming hour, as asserted below.
        String minute = String.valueOf((now.getMinute() + 30) % 60);
        AddScheduleForm hourly = form("hourlyRpt", "Hourly");
        hourly.setHourlyHrs("0");
        hourly.setHourlyMns(minute);
        hourly.setHourlyTimeCrit("Previous Hour");
        AddScheduleForm daily = form("dailyRpt", "Daily");
        daily.setDailyHrs("6");
        daily.setDailyMns("15");
        daily.setDailyTimeCrit("Previous Day");
        AddScheduleForm weekdays = form("weekdaysRpt", "Daily");
        weekdays.setDailyHrs("6");
        weekdays.setDailyMns("15");
        // The daily check turns the daily schedule into five Calendar rows, and every next run
        // must land on a weekday.
        weekdays.setDailyCheck("true");
        weekdays.setDailyTimeCrit("Last 24 Hours");
        AddScheduleForm weekly = form("weeklyRpt", "Weekly");
        weekly.setWeeklyHrs("7");
        weekly.setWeeklyMns("0");
        weekly.setWeekDay("Saturday");
        weekly.setWeeklyTimeCrit("Last 7 Days");
        AddScheduleForm monthly = form("monthlyRpt", "Monthly");
        monthly.setMonthHrs("8");
        monthly.setMonthMns("45");
        // Day 30 gives twelve monthly schedules. monthlyRpt1 is expected on the last day of its
        // month, which holds for day 30 only in a month of 30 days or fewer.
        monthly.setMonthDay("30");
        monthly.setMonthTimeCrit("Previous Month");
        // Four task names share report ID 8, each with its own schedules. Weekly goes to report 9
        // so its description can be read on its own.
        for (AddScheduleForm form : new AddScheduleForm[] {hourly, daily, weekdays, monthly}) {
            new ScheduleUtil().execute(form, "8");
        }
        new ScheduleUtil().execute(weekly, "9");

        DataObject rows = schedules("hourlyRpt");
        // TIME_PERIOD is 1 for the hourly schedule here and 24 for the daily one below.
        assertEquals(1L, rows.getFirstValue("Periodic", "TIME_PERIOD"));
        LocalDateTime next = nextTime(rows, rows.getRow("Schedule"));
        assertEquals(Integer.parseInt(minute), next.getMinute());
        assertTrue(next.isAfter(now) && next.isBefore(now.plusHours(1)), next.toString());
        assertEquals("11", DataAccess.get("TaskDetails", new Criteria(new Column("TaskDetails", "TASKNAME"), "hourlyRpt", 0))
                .getFirstValue("TaskDetails", "REPORT_CRITERIA"));

        rows = schedules("dailyRpt");
        assertEquals(24L, rows.getFirstValue("Periodic", "TIME_PERIOD"));
        next = nextTime(rows, rows.getRow("Schedule"));
        // The daily run is the next 06:15, today or tomorrow, so it always falls within one day of
        // now.
        assertTrue(next.getHour() == 6 && next.getMinute() == 15 && next.isBefore(now.plusDays(1)), next.toString());

        rows = schedules("weekdaysRpt");
        assertEquals(5, rows.size("Calendar"));
        for (Iterator it = rows.getRows("Schedule"); it.hasNext(); ) {
            DayOfWeek day = nextTime(rows, (Row) it.next()).getDayOfWeek();
            assertTrue(day != DayOfWeek.SATURDAY && day != DayOfWeek.SUNDAY, day.toString());
        }

        rows = schedules("weeklyRpt");
        next = nextTime(rows, rows.getRow("Schedule"));
        assertEquals(DayOfWeek.SATURDAY, next.getDayOfWeek());
        assertEquals(7, next.getHour());
        String described = LaUtil.getInstance().getScheduleString("9", Locale.US);
        // The weekly description shows the type line and the run time as 7 hrs 0 min.
        assertTrue(described.contains(":&nbsp;Weekly<br>") && described.contains(":&nbsp; 7 hrs 0 min"), described);

        rows = schedules("monthlyRpt");
        assertEquals(12, rows.size("Calendar"));
        Row february = rows.getRow("Schedule", new Criteria(new Column("Schedule", "SCHEDULE_NAME"), "monthlyRpt1", 0));
        next = nextTime(rows, february);
        assertEquals(next.toLocalDate().lengthOfMonth(), next.getDayOfMonth());

        AddScheduleForm again = form("monthlyRpt", "Weekly");
        // Scheduling monthlyRpt again as Weekly, with the hidden field false, replaces its twelve
        // monthly schedules with a single weekly one and updates TaskDetails TYPE.
        again.setHiddenField("false");
        again.setWeeklyHrs("7");
        again.setWeeklyMns("30");
        again.setWeekDay("Monday");
        again.setWeeklyTimeCrit("Previous Week");
        new ScheduleUtil().execute(again, "8");
        rows = schedules("monthlyRpt");
        assertEquals(1, rows.size("Schedule"));
        // Monday comes back as 2, the same numbering java.util.Calendar uses for MONDAY.
        assertEquals(2, rows.getFirstValue("Calendar", "DAY_OF_WEEK"));
        assertEquals("Weekly", DataAccess.get("TaskDetails", new Criteria(new Column("TaskDetails", "TASKNAME"), "monthlyRpt", 0))
                .getFirstValue("TaskDetails", "TYPE"));
    }
}
