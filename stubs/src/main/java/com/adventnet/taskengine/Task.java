// Stand-in for the framework's task type (com.adventnet.taskengine.Task): what the scheduler runs when a schedule is due.
package com.adventnet.taskengine;

public interface Task {

    void executeTask(TaskContext context);

    /** Asked of a run that outlasts its schedule's transaction time. */
    void stopTask();
}
