// Stand-in for the framework's task scheduler type (com.adventnet.taskengine.Scheduler).
package com.adventnet.taskengine;

public interface Scheduler {
}
