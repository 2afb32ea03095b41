/*
 * Checks that a pass of the automatic DNS thread resolves addresses found in the hourly protocol
 * traffic table and puts the names into the DNS resolver's cache. A fresh database is built and
 * used in process with its schema, one traffic row is seeded, the thread is switched on and
 * resumed, and the cache is polled until the loopback name maps back to its address.
 */
package com.adventnet.la.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import testsupport.ServerHome;

class AutoDNSThreadTest {

    @Test
    void aPassResolvesTheBusiestAddressesIntoTheNameCache() throws Exception {
        try (ServerHome home = new ServerHome()) {
            home.newDatabase();
            home.useInProcess();
            PersistenceInitializer.initialize(home.file("conf").toString());
            PersistenceInitializer.createSchema();
            try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
                // The one traffic row has the loopback address as both source and destination, so
                // it is the only address a pass can find.
                s.execute("INSERT INTO User_Vs_Protocol_Hr (SRC, DEST, TOTAL_BYTES) VALUES ('127.0.0.1', '127.0.0.1', 100)");
            }
            // The status must be set to true before resuming, or the resumed thread has nothing
            // enabled to run.
            AutoDNSThread.getInstance().setAutoDNSStatus(true);
            AutoDNSThread.getInstance().resumeAutoDNSThread();
            String address = null;
            // Resolution happens on other threads, so the lookup is retried up to 50 times at 200
            // ms, about ten seconds in all, before failing.
            for (int i = 0; i < 50 && !"127.0.0.1".equals(address); i++) {
                Thread.sleep(200);
                address = DNSResolverThread.getInstance().getSearchTextFromDNSHash("localhost");
            }
            assertEquals("127.0.0.1", address);
        }
    }
}
