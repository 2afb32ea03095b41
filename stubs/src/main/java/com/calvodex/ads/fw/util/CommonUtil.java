// Stand-in for the framework's common utility (com.calvodex.ads.fw.util.CommonUtil): the persistence accessors and product parameters.
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Persistence;

public class CommonUtil {

    private static final Persistence PERSISTENCE = new Persistence();

    public static Persistence getPersistence() {
        return PERSISTENCE;
    }

    public static Persistence getPersistence(boolean... flags) {
        return PERSISTENCE;
    }

    /** The product parameter's value (its SystemConfigurations row), else "". */
    public static String getProductParamValue(String name) {
        Object value = PERSISTENCE.get("SystemConfigurations", new Criteria(new Column("SystemConfigurations", "CONF_NAME"), name, 0))
                .getFirstValue("SystemConfigurations", "CONF_VALUE");
        return value == null ? "" : value.toString();
    }
}
