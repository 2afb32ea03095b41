package com.adventnet.la.webclient;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A report task for the tests: hands over each run's context and holds the run until released. */
public class RecordingTask implements Task {

    static final BlockingQueue<TaskContext> STARTED = new LinkedBlockingQueue<>();
    static final CountDownLatch RELEASE = new CountDownLatch(1);

    @Override
    public void executeTask(TaskContext context) {
        STARTED.add(context);
        try {
            RELEASE.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void stopTask() {
    }
}
