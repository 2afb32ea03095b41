// Stand-in for the framework's bean registry (com.adventnet.mfw.bean.BeanUtil): the services the program looks up by name.
package com.adventnet.mfw.bean;

import com.adventnet.persistence.Persistence;
import com.adventnet.taskengine.Scheduler;

public class BeanUtil {

    private static final Persistence PERSISTENCE = new Persistence();
    private static final Scheduler SCHEDULER = new Scheduler();

    public static Object lookup(String beanName) throws Exception {
        switch (beanName) {
            case "Persistence":
            case "Persistence-NT":
                return PERSISTENCE;
            case "Scheduler":
                return SCHEDULER;
            default:
                throw new Exception("No bean named " + beanName);
        }
    }
}
