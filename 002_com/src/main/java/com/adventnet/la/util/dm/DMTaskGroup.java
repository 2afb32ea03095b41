package com.adventnet.la.util.dm;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** The tasks of one group, scheduled on the processor's scheduler while the group is started. */
public class DMTaskGroup {

    /**
     * While true, reScheduleTask schedules one run of the task (after its interval) beside its
     * regular schedule, which that run neither replaces nor is cancelled by.
     */
    public static boolean START_IMMEDIATELY = false;

    private final DMTaskGroupConfig config;
    private final ScheduledExecutorService scheduler;
    private final Map<String, DMTask> tasks = new LinkedHashMap<>();
    private final Map<String, ScheduledFuture<?>> schedules = new HashMap<>();
    private boolean started = false;

    public DMTaskGroup(DMTaskGroupConfig config, ScheduledExecutorService scheduler) {
        this.config = config;
        this.scheduler = scheduler;
        for (Object taskConfig : config.getTasks()) {
            tasks.put(((DMTaskConfig) taskConfig).getName(), new DMTask((DMTaskConfig) taskConfig));
        }
    }

    public DMTaskGroupConfig getConfig() {
        return config;
    }

    public DMTask getTask(String name) {
        return tasks.get(name);
    }

    public synchronized void startTaskGroup() {
        started = true;
        for (String name : tasks.keySet()) {
            reScheduleTask(name);
        }
    }

    public synchronized void stopTaskGroup() {
        started = false;
        for (ScheduledFuture<?> schedule : schedules.values()) {
            schedule.cancel(false);
        }
        schedules.clear();
    }

    /** Schedules the task anew from its config: once after its interval, or every interval; see START_IMMEDIATELY. */
    public synchronized void reScheduleTask(String name) {
        DMTask task = tasks.get(name);
        DMTaskConfig taskConfig = task.getConfig();
        long delay = unit(taskConfig.getIntervalUnit()).toMillis(taskConfig.getInterval());
        if (START_IMMEDIATELY) {
            scheduler.schedule(task, delay, TimeUnit.MILLISECONDS);
            return;
        }
        ScheduledFuture<?> old = schedules.remove(name);
        if (old != null) {
            old.cancel(false);
        }
        if (!started) {
            return;
        }
        if ("once".equals(taskConfig.getType())) {
            schedules.put(name, scheduler.schedule(task, delay, TimeUnit.MILLISECONDS));
        } else {
            schedules.put(name, scheduler.scheduleWithFixedDelay(task, delay, delay, TimeUnit.MILLISECONDS));
        }
    }

    private static TimeUnit unit(String unit) {
        if ("MIN".equals(unit)) {
            return TimeUnit.MINUTES;
        } else if ("HOUR".equals(unit)) {
            return TimeUnit.HOURS;
        } else if ("DAY".equals(unit)) {
            return TimeUnit.DAYS;
        }
        return TimeUnit.SECONDS;
    }
}
