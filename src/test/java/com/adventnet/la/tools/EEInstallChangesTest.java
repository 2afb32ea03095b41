/*
 * Runs EEInstallChanges as a child process in two homes, one set up as a managed server (DS) with
 * a registration error and one as an admin server (AS). It checks which data-dictionary and
 * configuration variants end up in place and what getErrorStatus prints for each.
 */
package com.adventnet.la.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import testsupport.ServerHome;

class EEInstallChangesTest {

    private static String read(ServerHome home, String file) throws Exception {
        return Files.readString(home.file(file));
    }

    @Test
    void swapsInTheVariantsOfTheServerTypeAndPrintsTheRegistrationState() throws Exception {
        try (ServerHome ds = new ServerHome(); ServerHome as = new ServerHome()) {
            ds.write("enterprise.txt", "server.type=DS\ncontext=event\nerror=Database Type mismatch unable to register\n");
            // Rename only: exits -2 after swapping in the managed server's data dictionary.
            assertEquals(-2 & 0xff, ServerHome.waitFor(ds.java("com.adventnet.la.tools.EEInstallChanges", "1")));
            assertTrue(read(ds, "conf/EventLogAnalyzer/data-dictionary.xml").contains("Managed server (DS)"));
            assertTrue(read(ds, "conf/LogFormats/conf-files.xml").contains("Managed server (DS)"));
            // The stand-alone variant is kept beside the swapped-in file under the _as suffix.
            assertTrue(read(ds, "conf/EventLogAnalyzer/data-dictionary_as.xml").contains("Stand-alone server"));
            assertTrue(Files.exists(ds.file("conf/Persistence/persistence-configurations_as.xml")));
            // With the error line in enterprise.txt, getErrorStatus exits 0 and prints 1; the AS
            // home has no error line and prints 0.
            assertEquals(0, ServerHome.waitFor(ds.java("com.adventnet.la.tools.EEInstallChanges", "getErrorStatus")));
            assertEquals("1", ds.output().trim());

            as.write("enterprise.txt", "server.type=AS\ncontext=event\n");
            assertEquals(0, ServerHome.waitFor(as.java("com.adventnet.la.tools.EEInstallChanges")));
            assertTrue(read(as, "conf/LogAnalyzer/data-dictionary.xml").contains("Admin server (AS)"));
            assertTrue(read(as, "conf/EventLogAnalyzer/conf-files_ds.xml").contains("Stand-alone server"));
            assertEquals(0, ServerHome.waitFor(as.java("com.adventnet.la.tools.EEInstallChanges", "getErrorStatus")));
            assertEquals("0", as.output().trim());
        }
    }
}
