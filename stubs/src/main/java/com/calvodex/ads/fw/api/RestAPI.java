// Stand-in for the framework's REST client to integrated products (com.calvodex.ads.fw.api.RestAPI): no other product is installed, so no call reaches one.
package com.calvodex.ads.fw.api;

import java.util.Properties;

public class RestAPI {

    private String responseText = null;

    /** Calls the API of the product with that id: none is installed here, so it fails. */
    public void execute(Long productId, String api) {
        execute(productId, api, new Properties());
    }

    public void execute(Long productId, String api, Properties params) {
        responseText = null;
        throw new IllegalStateException("No product with id " + productId + " is installed to answer " + api);
    }

    /** The answer of the last call; null when it failed. */
    public String getResponseText() {
        return responseText;
    }
}
