/*
 * Keeps at most one periodic sync task per process. It uses a lazily created singleton that owns a
 * single-thread scheduled executor. The executor is created only on a managed server, and every
 * public entry point returns early otherwise, so a null executor is never used. Creating a
 * schedule first cancels any earlier future without interrupting it. Because there is one thread,
 * runs never execute in parallel.
 */
package com.adventnet.la.distributed;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Level;

/**
 * This class is responsible for scheduling up the sync operation that has to be done at regular intervals to communicate the distributedSystem changes to the AdminServer.
 */
public class ManagedServerSyncScheduler {

    private static ManagedServerSyncScheduler managedServerSyncScheduler;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    private static synchronized ManagedServerSyncScheduler getInstance() {
        if (managedServerSyncScheduler == null) {
            managedServerSyncScheduler = new ManagedServerSyncScheduler();
        }
        return managedServerSyncScheduler;
    }

    private ManagedServerSyncScheduler() {
        if(DistributedSystemProperties.getInstance().isManagedServer()){
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }
    }

    private ScheduledExecutorService scheduledExecutorService;
    private ScheduledFuture scheduledFuture;

    /**
     * With fixed delay, the 300-unit wait starts when a run ends. Example: an initialDelay of 30
     * gives a first run after 30 units, and each later run starts 300 units after the previous one
     * finishes.
     */
    private synchronized void createManagedServerSyncSchedule(final DistributedSystemConstants.RequestFrom requestFrom, final long initialDelay) {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
        }

        scheduledFuture = scheduledExecutorService.scheduleWithFixedDelay(new ManagedServerSyncRunner(), initialDelay, 300L, DistributedSystemConstants.Limits.TIMEUNIT);
        DistributedSystemProperties.LOGGER.log(Level.INFO, "ManagedServerSyncScheduler.createManagedServerSyncSchedule :: Schedule created successfully - requestFrom = {0}, initialDelay = {1}", new Object[]
        {
            requestFrom, initialDelay
        });
    }

    /**
     * When mayInterruptIfRunning is true, a sync in progress may be interrupted. The reference is
     * kept, and cancelling an already cancelled future again later has no effect.
     */
    private synchronized void cancelScheduledFuture(final DistributedSystemConstants.RequestFrom requestFrom, final boolean mayInterruptIfRunning) {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(mayInterruptIfRunning);
            DistributedSystemProperties.LOGGER.log(Level.INFO, "ManagedServerSyncScheduler.createManagedServerSyncSchedule :: Schedule cancelled successfully - requestFrom = {0}, mayInterruptIfRunning = {1}", new Object[]
            {
                requestFrom, mayInterruptIfRunning
            });
        }
    }

    public static void syncNow(final DistributedSystemConstants.RequestFrom syncStarter) {
        // A delay of 0 runs the first sync as soon as the single thread is free.
        sync(syncStarter, 0);
    }

    public static void sync(final DistributedSystemConstants.RequestFrom requestFrom, final long delayPeriod) {
        if (!DistributedSystemProperties.getInstance().isManagedServer()) {
            return;
        }
        getInstance().createManagedServerSyncSchedule(requestFrom, delayPeriod);
    }

    public static void stopSyncSchedule(final DistributedSystemConstants.RequestFrom requestFrom) {
        stopSyncSchedule(requestFrom, false);
    }

    /**
     * forceStop is passed on as mayInterruptIfRunning.
     */
    public static void stopSyncSchedule(final DistributedSystemConstants.RequestFrom requestFrom, final boolean forceStop) {
        if (!DistributedSystemProperties.getInstance().isManagedServer()) {
            return;
        }
        getInstance().cancelScheduledFuture(requestFrom, forceStop);
    }
}
