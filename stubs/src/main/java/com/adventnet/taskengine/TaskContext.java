// Stand-in for the framework's task context (com.adventnet.taskengine.TaskContext): the task input of one run.
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

public class TaskContext {

    private final Long instanceId;
    private final DataObject taskInput;

    TaskContext(Long instanceId, DataObject taskInput) {
        this.instanceId = instanceId;
        this.taskInput = taskInput;
    }

    /** The run's Task_Input INSTANCE_ID. */
    public Long getID() {
        return instanceId;
    }

    /** As PersistenceUtil.getTaskInputDO gives it. */
    public DataObject getTaskInputDO() {
        return taskInput;
    }

    public String toString() {
        return "TaskContext " + instanceId;
    }
}
