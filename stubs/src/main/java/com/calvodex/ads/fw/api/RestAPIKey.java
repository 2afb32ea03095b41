// Stand-in for the framework's REST API key (com.calvodex.ads.fw.api.RestAPIKey): a random key of this installation, kept in conf/restapi.key of the server home.
package com.calvodex.ads.fw.api;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HexFormat;

public class RestAPIKey {

    private static String key;

    /** The key, made (32 hex digits) and stored on first use. */
    public static synchronized String getKey() {
        if (key == null) {
            File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "restapi.key");
            try {
                if (file.isFile()) {
                    key = Files.readString(file.toPath(), StandardCharsets.UTF_8).trim();
                } else {
                    byte[] random = new byte[16];
                    new SecureRandom().nextBytes(random);
                    key = HexFormat.of().formatHex(random);
                    Files.writeString(file.toPath(), key, StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to read or store the REST API key in " + file, e);
            }
        }
        return key;
    }
}
