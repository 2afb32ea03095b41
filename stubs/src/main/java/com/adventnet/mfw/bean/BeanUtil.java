// Stand-in for the framework's bean registry (com.adventnet.mfw.bean.BeanUtil): the services the program looks up by name.
package com.adventnet.mfw.bean;

import com.adventnet.persistence.Persistence;

public class BeanUtil {

    private static final Persistence PERSISTENCE = new Persistence();

    public static Object lookup(String beanName) throws Exception {
        switch (beanName) {
            case "Persistence":
            case "Persistence-NT":
                return PERSISTENCE;
            default:
                throw new Exception("No bean named " + beanName);
        }
    }
}
