// Stand-in for the framework's common utility (com.calvodex.ads.fw.util.CommonUtil): the persistence accessors.
package com.calvodex.ads.fw.util;

import com.adventnet.persistence.Persistence;

public class CommonUtil {

    private static final Persistence PERSISTENCE = new Persistence();

    public static Persistence getPersistence() {
        return PERSISTENCE;
    }

    public static Persistence getPersistence(boolean... flags) {
        return PERSISTENCE;
    }
}
