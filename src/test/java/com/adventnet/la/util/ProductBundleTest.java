/*
 * Checks product message lookup on a fresh in-process database with its schema: a key resolves to
 * its US English text, an unknown key comes back as the key itself, and a JavaScript message file
 * for a locale is returned as an object literal.
 */
package com.adventnet.la.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.la.I18NUtil;
import com.adventnet.persistence.PersistenceInitializer;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import testsupport.ServerHome;

class ProductBundleTest {

    @Test
    void bundleTextForALocaleAndTheJavaScriptBundle() throws Exception {
        try (ServerHome home = new ServerHome()) {
            home.newDatabase();
            home.useInProcess();
            PersistenceInitializer.createSchema();
            assertEquals("Test mail from the log server", ProductBundle.getInstance().getBundle(Locale.US).getString("TestMail.TestMail"));
            assertEquals("Unknown.Key", ProductBundle.getInstance().getString(Locale.US, "Unknown.Key"));

            // Writing the French message file inside the home's lib directory gives the client
            // lookup a one-entry bundle whose value contains double quotes.
            home.write("lib/resources/jsMessage/MessageResources_JS_fr_FR.properties", "a=say \"hi\"\n");
            // Keys and values are wrapped in double quotes, with inner quotes escaped by a
            // backslash, so a=say "hi" comes out as ({"a": "say \"hi\""}).
            assertEquals("({\"a\": \"say \\\"hi\\\"\"})", I18NUtil.getClientlocale(Locale.FRANCE));
        }
    }
}
