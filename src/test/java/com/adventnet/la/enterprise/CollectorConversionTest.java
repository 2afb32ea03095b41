/*
 * Converts a standalone install that already holds rows into a managed server, running each
 * conversion tool as a separate process against one database and checking its tables afterwards.
 * The first run fails registration and must leave keys as they were. The second run moves keys,
 * sequence state and ids held inside text into the start ID's range and records the server type.
 * The firewall tool then runs twice: as an admin server it changes nothing, and as a managed
 * server it moves its own tables.
 */
package com.adventnet.la.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.AdminAndManaged.sql;
import static testsupport.AdminAndManaged.value;

import com.adventnet.persistence.PersistenceInitializer;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import testsupport.ServerHome;

/** A standalone install with rows, registered as a managed server: its keys move into its start ID's range. */
class CollectorConversionTest {

    /**
     * Start ID 2000000000: each key the conversion moves goes from k to 2000000000 + k.
     */
    private static final String REGISTERED = "server.type=DS\nserver.startidrange=2000000000\n";

    @Test
    void conversionShiftsKeysSequencesAndServerType() throws Exception {
        try (ServerHome home = new ServerHome()) {
            String db = home.newDatabase();
            home.useInProcess();
            PersistenceInitializer.createSchema();
            // Seeds ids that must move: group 5 and its mapping, the group sequence's batch end, a
            // view listing 5 beside the already moved 2000000009, a FORMATID held as the text '3',
            // archive rows -1 and 7, a device and a cruncher pointer.
            sql(db, "INSERT INTO hostgroup VALUES (5, 'Linux'); INSERT INTO hosts (host_id, host_name) VALUES (3, 'web01');"
                    + " INSERT INTO hostgroupmapping (hostid, groupid) VALUES (3, 5); UPDATE seqgenstate SET currentbatchend = 5 WHERE seqname = 'HostGroup.ID';"
                    + " INSERT INTO userresourceview VALUES (4, 1, 'v', '5,2000000009', NULL); INSERT INTO laexpression (exp_id, column_name, comparator, value) VALUES (2, 'FORMATID', '=', '3');"
                    + " INSERT INTO sysarchivedfiles VALUES (-1, 'archive/x.zip', 1), (7, 'archive/y.zip', 1);"
                    + " INSERT INTO devicedetails (ddid) VALUES (12); INSERT INTO cruncherstate VALUES ('FirewallRecords', 40)");

            // The extra error line makes registration fail, so the tool prints the register error
            // and still exits 0, with group 5 left unchanged.
            home.write("enterprise.txt", REGISTERED + "error=Unable to reach the admin server\n");
            assertEquals(0, ServerHome.waitFor(home.java("com.adventnet.sa.server.enterprise.HandleCollectorConversion")));
            assertTrue(home.output().contains("Exit due to error during register"), home.output());
            assertEquals(5L, value(db, "SELECT id FROM hostgroup WHERE name = 'Linux'"));

            home.write("enterprise.txt", REGISTERED);
            assertEquals(0, ServerHome.waitFor(home.java("com.adventnet.sa.server.enterprise.HandleCollectorConversion")));
            // The group moves from 5 to 2000000005 here, while host 3 in the same mapping keeps
            // its id.
            assertEquals(List.of(List.of(3L, 2000000005L)), sql(db, "SELECT hostid, groupid FROM hostgroupmapping"));
            assertEquals(2000000005L, value(db, "SELECT id FROM hostgroup WHERE name = 'Linux'"));
            assertEquals(2000000005L, value(db, "SELECT currentbatchend FROM seqgenstate WHERE seqname = 'HostGroup.ID'"));
            // Inside the view list only 5 moves; 2000000009 is already in range and stays as it
            // is.
            assertEquals("2000000005,2000000009", value(db, "SELECT view_resource FROM userresourceview WHERE view_name = 'v'"));
            assertEquals("2000000003", value(db, "SELECT value FROM laexpression WHERE column_name = 'FORMATID'"));
            // Archive id 7 becomes 2000000007, while -1 becomes 2000065535, that is 2000000000 +
            // 65535.
            assertEquals(List.of(List.of(2000000007L), List.of(2000065535L)), sql(db, "SELECT afid FROM sysarchivedfiles ORDER BY afid"));
            assertEquals(List.of(List.of("isMSConversion", "true"), List.of("server.type", "DS")),
                    sql(db, "SELECT conf_name, conf_value FROM systemconfigurations WHERE conf_name IN ('server.type', 'isMSConversion') ORDER BY 1"));

            // the firewall variant: its own tables, the cruncher pointers, build.properties; not on an admin server
            home.write("enterprise.txt", "server.type=AS\nserver.startidrange=2000000000\n");
            // Under server.type=AS the firewall tool exits 0 without touching device 12.
            assertEquals(0, ServerHome.waitFor(home.java("com.adventnet.fa.server.enterprise.HandleCollectorConversion")));
            assertEquals(12L, value(db, "SELECT ddid FROM devicedetails"));
            home.write("enterprise.txt", REGISTERED);
            assertEquals(0, ServerHome.waitFor(home.java("com.adventnet.fa.server.enterprise.HandleCollectorConversion")));
            assertEquals(2000000012L, value(db, "SELECT ddid FROM devicedetails"));
            // The cruncher pointer moves from 40 to 2000000040 along with the device rows.
            assertEquals(2000000040L, value(db, "SELECT cruncher_pointer FROM cruncherstate"));
            assertTrue(Files.readString(home.file("troubleshooting/build.properties")).contains("server.type=DS"));
        }
    }
}
