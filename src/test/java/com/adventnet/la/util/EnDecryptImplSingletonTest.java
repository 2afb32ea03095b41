/*
 * Checks database password decryption: the encrypted password stored in the home's
 * database_params.conf decrypts to the expected value, and text that is not in encrypted form
 * comes back as it was.
 */
package com.adventnet.la.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class EnDecryptImplSingletonTest {

    @Test
    void storedPasswordDecryptsAndPlainTextComesBack() throws Exception {
        Properties params = new Properties();
        // The path is relative to the working directory, so the tests must run from the project
        // root that holds home.
        try (InputStream in = new FileInputStream("home/conf/database_params.conf")) {
            params.load(in);
        }
        assertEquals("logserver", EnDecryptImplSingleton.getDecryptedDBPassword(params.getProperty("password")));
        assertEquals("not-encrypted", EnDecryptImplSingleton.getDecryptedDBPassword("not-encrypted"));
    }
}
