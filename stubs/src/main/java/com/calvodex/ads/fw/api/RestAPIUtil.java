// Stand-in for the framework's REST API registry (com.calvodex.ads.fw.api.RestAPIUtil): the details of the registered APIs, and response text.
package com.calvodex.ads.fw.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public class RestAPIUtil {

    /** The APIs this installation serves, by name: the handshake key check of the admin and managed servers. */
    private static final Map<String, String> API_URLS = Map.of("HSKEY_AUTHENTICATOR", "/servlet/HandshakeKeyAuthenticator");

    /** {"API_URL": ...} of the named API; an empty object for an API not registered. */
    public static JSONObject getAPIDetails(Long productId, String apiName) {
        JSONObject details = new JSONObject();
        if (API_URLS.containsKey(apiName)) {
            details.put("API_URL", API_URLS.get(apiName));
        }
        return details;
    }

    /** The stream's text (UTF-8). */
    public static String getString(InputStream in) {
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
