// Stand-in for the framework's task scheduler (com.adventnet.taskengine.Scheduler): keeps schedules in the Schedule, Periodic, Calendar, Scheduled_Task and Task_Input tables and, at each due time, runs the task class TaskEngine_Task names.
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Periodic schedule is due at START_DATE and every TIME_PERIOD after it, up to END_DATE. A
 * Calendar schedule is due at TIME_OF_DAY on each day that every set field allows (DAY_OF_WEEK
 * 1 = Sunday, WEEK_OF_MONTH, DATE_OF_MONTH, MONTH_OF_YEAR 0 = January, YEAR), in TIME_ZONE, up to
 * END_DATE; with RUN_ON_LAST_DAY a DATE_OF_MONTH past the month's end means its last day.
 * Task_Input.SCHEDULE_TIME holds the next due time: it stays at the due time while the task runs
 * and is null once the schedule has no further time.
 */
public class Scheduler {

    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
    /** Task_Input.ADMIN_STATUS of an input that runs when due. */
    private static final int ENABLED = 3;
    private static final long POLL_MILLIS = 1000;

    private final Set<Long> running = ConcurrentHashMap.newKeySet();
    private Thread poller;

    /**
     * The ID of the data object's schedule: its Schedule row, with a Periodic or Calendar row.
     * The caller's update stores the rows.
     */
    public long createSchedule(DataObject schedule) {
        Row row = schedule.getRow("Schedule");
        if (row == null || !schedule.containsTable("Periodic") && !schedule.containsTable("Calendar")) {
            throw new DataAccessException("A schedule needs a Schedule row and a Periodic or Calendar row: " + schedule);
        }
        return (Long) row.get("SCHEDULE_ID");
    }

    /**
     * Stores the task input (its Task_Input row and the rows that refer to it) for the stored
     * schedule of that name, due at the schedule's next time. The last two arguments are not used
     * by this stand-in.
     */
    public void scheduleTask(String scheduleName, String taskName, DataObject taskInput, int notUsed, int alsoNotUsed) {
        if (DataAccess.get("TaskEngine_Task", new Criteria(new Column("TaskEngine_Task", "TASK_NAME"), taskName, 0)).isEmpty()) {
            throw new DataAccessException("No task named " + taskName);
        }
        DataObject schedule = schedule(new Criteria(new Column("Schedule", "SCHEDULE_NAME"), scheduleName, 0));
        if (schedule.isEmpty()) {
            throw new DataAccessException("No schedule named " + scheduleName);
        }
        Row input = taskInput.getRow("Task_Input");
        input.set("SCHEDULE_ID", schedule.getFirstValue("Schedule", "SCHEDULE_ID"));
        input.set("SCHEDULE_TIME", nextTime(schedule, System.currentTimeMillis()));
        input.set("ADMIN_STATUS", ENABLED);
        DataAccess.add(taskInput);
        LOGGER.log(Level.INFO, "Task {0} on schedule {1}, next at {2}", new Object[] {taskName, scheduleName, String.valueOf(input.get("SCHEDULE_TIME"))});
    }

    /** Starts looking for due task inputs, once a second. */
    public synchronized void start() {
        if (poller == null) {
            poller = new Thread(this::poll, "task-scheduler");
            poller.setDaemon(true);
            poller.start();
            LOGGER.info("Task scheduler started");
        }
    }

    private void poll() {
        while (true) {
            try {
                startDueTasks();
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Unable to look for due tasks", e);
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void startDueTasks() {
        Criteria due = new Criteria(new Column("Task_Input", "ADMIN_STATUS"), ENABLED, 0)
                .and(new Criteria(new Column("Task_Input", "SCHEDULE_TIME"), new Timestamp(System.currentTimeMillis()), 6));
        Iterator inputs = DataAccess.get("Task_Input", due).getRows("Task_Input");
        while (inputs.hasNext()) {
            Long instanceId = (Long) ((Row) inputs.next()).get("INSTANCE_ID");
            if (running.add(instanceId)) {
                new Thread(() -> {
                    try {
                        run(instanceId);
                    } finally {
                        running.remove(instanceId);
                    }
                }, "task-" + instanceId).start();
            }
        }
    }

    /** Runs the task of the due input, then records the run and moves the input to its next time. */
    private void run(Long instanceId) {
        DataObject input = PersistenceUtil.getTaskInputDO(instanceId);
        Row taskInput = input.getRow("Task_Input");
        if (taskInput == null) {
            return;
        }
        Row scheduledTask = input.getRow("Scheduled_Task");
        Object scheduleId = taskInput.get("SCHEDULE_ID");
        long dueTime = ((Timestamp) taskInput.get("SCHEDULE_TIME")).getTime();
        Timestamp started = new Timestamp(System.currentTimeMillis());
        String status;
        try {
            Row task = DataAccess.get("TaskEngine_Task", new Criteria(new Column("TaskEngine_Task", "TASK_ID"), scheduledTask.get("TASK_ID"), 0)).getRow("TaskEngine_Task");
            Task instance = (Task) Class.forName((String) task.get("CLASS_NAME")).getDeclaredConstructor().newInstance();
            Number timeout = (Number) scheduledTask.get("TRANSACTION_TIME");
            status = execute(instance, new TaskContext(instanceId, input), timeout == null ? 0 : timeout.longValue());
        } catch (ReflectiveOperationException | RuntimeException | InterruptedException e) {
            LOGGER.log(Level.WARNING, "Unable to run the task of schedule " + scheduleId, e);
            status = "failed";
        }
        Timestamp next = nextTime(schedule(new Criteria(new Column("Schedule", "SCHEDULE_ID"), scheduleId, 0)),
                Math.max(dueTime + 1, System.currentTimeMillis()));
        UpdateQuery moveOn = new UpdateQueryImpl("Task_Input");
        moveOn.setUpdateColumn("SCHEDULE_TIME", next);
        moveOn.setCriteria(new Criteria(new Column("Task_Input", "INSTANCE_ID"), instanceId, 0));
        DataAccess.update(moveOn);
        if (scheduledTask != null) {
            UpdateQuery record = new UpdateQueryImpl("Scheduled_Task");
            record.setUpdateColumn("LAST_START_TIME", started);
            record.setUpdateColumn("LAST_END_TIME", new Timestamp(System.currentTimeMillis()));
            record.setUpdateColumn("LAST_STATUS", status);
            Number runs = (Number) scheduledTask.get("RUN_COUNT");
            record.setUpdateColumn("RUN_COUNT", runs == null ? 1 : runs.intValue() + 1);
            record.setCriteria(new Criteria(new Column("Scheduled_Task", "SCHEDULE_ID"), scheduleId, 0));
            DataAccess.update(record);
        }
        LOGGER.log(Level.INFO, "Task input {0} of schedule {1}: {2}, next at {3}", new Object[] {instanceId, scheduleId, status, String.valueOf(next)});
    }

    /** Runs the task; one still running after timeoutSeconds (0: no limit) is asked to stop. */
    private static String execute(Task task, TaskContext context, long timeoutSeconds) throws InterruptedException {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                task.executeTask(context);
            } catch (RuntimeException | Error e) {
                failure.set(e);
            }
        }, Thread.currentThread().getName() + "-run");
        worker.start();
        worker.join(timeoutSeconds * 1000);
        if (worker.isAlive()) {
            task.stopTask();
            return "timed out";
        }
        if (failure.get() != null) {
            LOGGER.log(Level.WARNING, "The task of " + context + " failed", failure.get());
            return "failed";
        }
        return "done";
    }

    private static DataObject schedule(Criteria criteria) {
        return DataAccess.get(Arrays.asList("Schedule", "Periodic", "Calendar"), criteria);
    }

    /** The schedule's first due time at or after the given time; null when it has none. */
    static Timestamp nextTime(DataObject schedule, long from) {
        Row periodic = schedule.getRow("Periodic");
        if (periodic != null) {
            long start = ((Timestamp) periodic.get("START_DATE")).getTime();
            long period = ((Number) periodic.get("TIME_PERIOD")).longValue() * unitMillis(periodic.get("UNIT_OF_TIME"));
            long next = from <= start ? start : start + (from - start + period - 1) / period * period;
            return before((Timestamp) periodic.get("END_DATE"), next) ? new Timestamp(next) : null;
        }
        Row calendar = schedule.getRow("Calendar");
        if (calendar == null) {
            return null;
        }
        ZoneId zone = calendar.get("TIME_ZONE") != null ? ZoneId.of((String) calendar.get("TIME_ZONE")) : ZoneId.systemDefault();
        long secondOfDay = ((Number) calendar.get("TIME_OF_DAY")).longValue() * unitMillis(calendar.get("UNIT_OF_TIME")) / 1000;
        LocalDate day = Instant.ofEpochMilli(from).atZone(zone).toLocalDate();
        // Eight years hold the next day of every yearly date, February 29 included.
        for (int i = 0; i < 8 * 366; i++, day = day.plusDays(1)) {
            long time = day.atStartOfDay(zone).plusSeconds(secondOfDay).toInstant().toEpochMilli();
            if (!before((Timestamp) calendar.get("END_DATE"), time)) {
                return null;
            }
            if (time >= from && allows(calendar, day)) {
                return new Timestamp(time);
            }
        }
        return null;
    }

    private static boolean before(Timestamp end, long time) {
        return end == null || time <= end.getTime();
    }

    private static boolean allows(Row calendar, LocalDate day) {
        Number date = (Number) calendar.get("DATE_OF_MONTH");
        boolean monthEnd = Boolean.TRUE.equals(calendar.get("RUN_ON_LAST_DAY")) && date != null
                && date.intValue() > day.lengthOfMonth() && day.getDayOfMonth() == day.lengthOfMonth();
        return is(calendar.get("DAY_OF_WEEK"), day.getDayOfWeek().getValue() % 7 + 1)
                && is(calendar.get("WEEK_OF_MONTH"), (day.getDayOfMonth() - 1) / 7 + 1)
                && (monthEnd || is(date, day.getDayOfMonth()))
                && is(calendar.get("MONTH_OF_YEAR"), day.getMonthValue() - 1)
                && is(calendar.get("YEAR"), day.getYear());
    }

    /** Whether an unset field, or a field set to the value. */
    private static boolean is(Object field, int value) {
        return field == null || ((Number) field).intValue() == value;
    }

    private static long unitMillis(Object unit) {
        switch (String.valueOf(unit)) {
            case "seconds":
                return 1000L;
            case "minutes":
                return 60_000L;
            case "hours":
                return 3_600_000L;
            case "days":
                return 86_400_000L;
            default:
                throw new DataAccessException("Unknown unit of time " + unit);
        }
    }
}
