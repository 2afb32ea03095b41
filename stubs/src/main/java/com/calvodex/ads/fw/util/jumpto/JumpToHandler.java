// Stand-in for the framework's product switcher (com.calvodex.ads.fw.util.jumpto.JumpToHandler): the state of an integrated product, none being installed.
package com.calvodex.ads.fw.util.jumpto;

import org.json.JSONObject;

public class JumpToHandler {

    /** {"STATUS_MESSAGE": "not_installed"}: no other product is installed. */
    public static JSONObject getProductStatus(String productName) {
        return new JSONObject().put("STATUS_MESSAGE", "not_installed").put("PRODUCT_NAME", String.valueOf(productName));
    }
}
