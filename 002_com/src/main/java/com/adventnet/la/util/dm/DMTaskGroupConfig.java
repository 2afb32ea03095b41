package com.adventnet.la.util.dm;

import java.util.Vector;

/** A task group as the data-management file names it: its name and its tasks (DMTaskConfig), in file order. */
public class DMTaskGroupConfig {

    private final String name;
    private final Vector tasks = new Vector();

    public DMTaskGroupConfig(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Vector getTasks() {
        return tasks;
    }
}
