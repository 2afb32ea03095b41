/*
 * Writes the per-host text files that MigrateIndex reads under tools/, runs it as a child process
 * into an index directory and then opens the Lucene index to check one document per host. The
 * first run, made before the directory exists, must report an indexing error; the second run
 * writes the documents.
 */
package com.adventnet.la.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TreeMap;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.Test;

import testsupport.ServerHome;

class MigrateIndexTest {

    /**
     * Writes one host's files for a day: time_<id>_<day>.txt holds the day, field_<id>_<day>_0.txt
     * holds the fields and, unless message is null, msg_<id>_<day>_0.txt holds the message.
     */
    private static void host(ServerHome home, String id, String day, String fields, String message) throws Exception {
        home.write("tools/time_" + id + "_" + day + ".txt", day + "\n");
        home.write("tools/field_" + id + "_" + day + "_0.txt", fields + "\n");
        if (message != null) {
            home.write("tools/msg_" + id + "_" + day + "_0.txt", message + "\n");
        }
    }

    @Test
    void loadsOneDocumentPerHostAndFlushesTheLastDay() throws Exception {
        try (ServerHome home = new ServerHome()) {
            // Each line gives the id used in the file names, a 0, the day, the host name and the
            // host type; hosts 2 to 4 share 2024-05-02.
            home.write("tools/hosts.txt", "1,0,2024-05-01,web01,Unix\n2,0,2024-05-02,db01,Unix\n"
                    + "3,0,2024-05-02,app01,Unix\n4,0,2024-05-02,mail01,Unix\n");
            host(home, "1", "2024-05-01", "USERNAME=alice", "sshd failed password for alice");
            host(home, "2", "2024-05-02", "USERNAME=alice", "cron started backup");
            // app01 gets no message file, and the test expects the run to report a read problem
            // and leave app01 out of the index.
            host(home, "3", "2024-05-02", "USERNAME=carol", null);
            host(home, "4", "2024-05-02", "USERNAME=bob", "postfix queue full\nretry later");
            String index = home.file("index").toString();

            ServerHome.waitFor(home.java(MigrateIndex.class.getName(), "postgres", index, "1", "4", "x", "false"));
            assertTrue(home.output().contains("Error while indexing"), home.output());

            Files.createDirectories(Path.of(index));
            // Once the index directory exists, the same arguments must give exit code 0.
            assertEquals(0, ServerHome.waitFor(home.java(MigrateIndex.class.getName(), "postgres", index, "1", "4", "x", "false")));
            assertTrue(home.output().contains("Problem while reading files"), home.output());
            // Documents are keyed by HOSTNAME in a TreeMap, so the key set prints in sorted order
            // and a host indexed twice would keep only its last document.
            Map<String, Document> byHost = new TreeMap<>();
            try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Path.of(index)))) {
                for (LeafReaderContext leaf : reader.leaves()) {
                    for (int i = 0; i < leaf.reader().maxDoc(); i++) {
                        Document doc = leaf.reader().document(i);
                        byHost.put(doc.get("HOSTNAME"), doc);
                    }
                }
            }
            assertEquals("[db01, mail01, web01]", byHost.keySet().toString());
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            // TIME holds the epoch milliseconds of midnight on the host's day in the default time
            // zone, as SimpleDateFormat parses it.
            assertEquals(day.parse("2024-05-01").getTime(), byHost.get("web01").getField("TIME").numericValue());
            assertEquals(day.parse("2024-05-02").getTime(), byHost.get("db01").getField("TIME").numericValue());
            assertEquals("alice", byHost.get("web01").get("USERNAME"));
            assertEquals("sshd failed password for alice", byHost.get("web01").get("MSGFIELD"));
            assertEquals("Unix", byHost.get("mail01").get("HOSTTYPE"));
            // mail01's two message lines are joined by one space in MSGFIELD.
            assertEquals("postfix queue full retry later", byHost.get("mail01").get("MSGFIELD"));
        }
    }
}
