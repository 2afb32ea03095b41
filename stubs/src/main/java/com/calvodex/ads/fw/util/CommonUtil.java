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

    /** This product's id: the product parameter PRODUCT_ID, null when unset. */
    public static Long getProductId() {
        String id = getProductParamValue("PRODUCT_ID");
        return id.isEmpty() ? null : Long.valueOf(id.trim());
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
