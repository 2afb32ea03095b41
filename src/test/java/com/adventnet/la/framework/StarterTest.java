/*
 * Starts the server from a fresh ServerHome and checks what it answers, and also runs Starter
 * alone in a child process to check that bad enterprise.txt contents stop the start with a
 * matching hint. Every test closes its home through try-with-resources.
 */
package com.adventnet.la.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import testsupport.ServerHome;
import testsupport.WebClient;

class StarterTest {

    @Test
    void statusAnswersRunningOnlyOnceTheStartStepsHaveRun() throws Exception {
        try (ServerHome home = new ServerHome()) {
            home.startServer(); // returns at the first LogAnalyzerServerRunning
            // This is checked as soon as startServer returns, so the field patterns' start step
            // must have logged before the status servlet first answered running.
            assertTrue(home.output().contains("FieldExtDetails tobe added/updated = 100:1"), "the field patterns' start step has run");
            WebClient browser = new WebClient(home.port);
            browser.signIn("admin", "admin");
            // The admin sign-in comes first, and then the indexed-field list for format 100 must
            // load with status 200.
            assertEquals(200, browser.exchange("/event/CustomPatternList.do?formatId=100&action=allIndexedFields", null, null).statusCode());
        }
    }

    @Test
    void adminServerTypeStarts() throws Exception {
        try (ServerHome home = new ServerHome()) {
            // The admin server type gets a new database of its own before enterprise.txt names it
            // AS.
            home.newDatabase();
            home.write("enterprise.txt", "server.type=AS\n");
            home.startServer();
            assertEquals("LogAnalyzerServerRunning", home.get("/event/servlet/LAServerStatusServlet"));
        }
    }

    /**
     * Runs Starter in its own process with the given enterprise.txt. It expects exit code 1 and no
     * "Server started" line, and returns the whole output so the caller can check messages.
     */
    private static String refusedStart(String enterpriseTxt) throws Exception {
        try (ServerHome home = new ServerHome()) {
            home.write("enterprise.txt", enterpriseTxt);
            assertEquals(1, ServerHome.waitFor(home.java("com.adventnet.mfw.Starter")));
            assertFalse(home.output().contains("Server started"));
            return home.output();
        }
    }

    @Test
    void registrationErrorsStopTheStart() throws Exception {
        // An unreachable Admin Server must point only to the registration script and not to the
        // database change tool.
        String out = refusedStart("server.type=DS\nerror=Unable to reach\nserver.startidrange=100\n");
        assertTrue(out.contains("troubleshooting/registerWithAdminServer.bat/sh to register with Admin Server again"), out);
        assertFalse(out.contains("changeDBServer.bat"), out);

        out = refusedStart("server.type=DS\nerror=Database Type mismatch unable to register\n");
        assertTrue(out.contains("tools/changeDBServer.bat to change the required database type"), out);

        // A managed server with no error line still fails, with the general registration message.
        out = refusedStart("server.type=DS\n");
        assertTrue(out.contains("Problem encountered while registering with Admin Server"), out);
    }

    @Test
    void deletedCollectorAndEmptyFileStopTheStart() throws Exception {
        // A server deleted as a collector also stops, and the output names the database
        // reinitialize script.
        String out = refusedStart("server.type=DS\nisDeleted=true\nserver.startidrange=100\n");
        assertTrue(out.contains("You have deleted this server from Admin Server collector settings"), out);
        assertTrue(out.contains("bin/reinitializeDB.bat/sh"), out);

        out = refusedStart("");
        assertTrue(out.contains("Problem while loading properties from enterprise.txt file."), out);
    }
}
