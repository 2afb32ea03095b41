// Stand-in for the framework's common utility (com.calvodex.ads.fw.util.CommonUtil): the persistence accessors, product parameters and the product ids (no other product installed).
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Persistence;

public class CommonUtil {

    private static final Persistence PERSISTENCE = new Persistence();
    /** Its changes are not told to the persistence change listeners. */
    private static final Persistence PERSISTENCE_LITE = new Persistence(false);

    public static Persistence getPersistence() {
        return PERSISTENCE;
    }

    /** getPersistence(true) is the lite persistence (PersistenceDBUtil.getPersistenceLite). */
    public static Persistence getPersistence(boolean... flags) {
        return flags.length > 0 && flags[0] ? PERSISTENCE_LITE : PERSISTENCE;
    }

    public static Persistence getPersistenceLite() {
        return PERSISTENCE_LITE;
    }

    /** This installation runs one product, the log server: its id in the framework's API registry. */
    public static Long getProductId() {
        return 1L;
    }

    /** The id of the named product: this product's for its own name (PRODUCT_NAME), else null (no other product is installed). */
    public static Long getProductId(String productName) {
        return productName != null && productName.equals(getProductParamValue("PRODUCT_NAME")) ? getProductId() : null;
    }

    /** The parent application's name (product parameter PARENT_APP_NAME), "" when there is none. */
    public static String getParentAppName() {
        return getProductParamValue("PARENT_APP_NAME");
    }

    /** The name of the product with that id: this product's name for its own id, else null. */
    public static String getProductName(String productId) {
        Long own = getProductId();
        return own != null && own.toString().equals(productId) ? getProductParamValue("PRODUCT_NAME") : null;
    }

    /** Whether the product is integrated with another one: no other product is installed. */
    public static boolean isProductIntegrated(Long productId) {
        return false;
    }

    /** The product parameter's value (its SystemConfigurations row), else "". */
    public static String getProductParamValue(String name) {
        Object value = PERSISTENCE.get("SystemConfigurations", new Criteria(new Column("SystemConfigurations", "CONF_NAME"), name, 0))
                .getFirstValue("SystemConfigurations", "CONF_VALUE");
        return value == null ? "" : value.toString();
    }
}
