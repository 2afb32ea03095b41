/*
 * Runs an admin server in this JVM and a registered managed server beside it. It drives the admin
 * side's collector task for that managed server by hand through ELADataCollector.run and checks
 * the admin database, the managed server's output and a directory served by an SSH peer. One
 * instance serves the whole class and the order numbers fix the sequence: polling, SCP archive
 * upload and verification, the licence push, then the migration reset. Later tests rely on state
 * that earlier ones leave behind, such as the collector's saved port and the archive rows.
 */
package com.adventnet.la.enterprise.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.AdminAndManaged.await;
import static testsupport.AdminAndManaged.sql;
import static testsupport.AdminAndManaged.value;

import com.adventnet.la.distributed.DistributedSystemUtil;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import testsupport.AdminAndManaged;
import testsupport.SshPeer;
import testsupport.WebClient;

/**
 * The admin server's collector task for a managed server: polls, central archive over SCP, the
 * licence push and the reset after a migration. The admin server's home is this process's, so its
 * collector task also runs here.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DataCollectorTest {

    private AdminAndManaged servers;
    private SshPeer ssh;
    /**
     * Directory the SSH peer serves; each collector's archives go into a subdirectory named after
     * its cid.
     */
    private Path archiveRoot;
    /**
     * Key of the managed server's row in the admin's collectors table, read once after
     * registration.
     */
    private Long cid;
    private WebClient admin;

    /**
     * Gets an unused port by binding port 0 and closing the socket. It serves both the SSH peer
     * and, in the first test, a port with no listener.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The admin server is started and its central archive set up before the managed server
     * registers, so registration already finds it on. The SSH password stored here is 'wrong', so
     * the upload test sees a failure first.
     */
    @BeforeAll
    void serversWithCentralArchive() throws Exception {
        servers = new AdminAndManaged();
        servers.admin.useInProcess();
        System.setProperty("Context", "event");
        archiveRoot = Files.createTempDirectory("archive-root");
        ssh = new SshPeer(freePort(), archiveRoot, "arch", "secret");
        AdminAndManaged.start(servers.admin, servers.adminDb, "AS");
        // A single statement sets centralArchiveStatus to 'true' and, through the CASE,
        // sysArchiveLocation to the archive root.
        sql(servers.adminDb, "UPDATE systemconfigurations SET conf_value = CASE conf_name WHEN 'centralArchiveStatus' THEN 'true' ELSE ? END"
                + " WHERE conf_name IN ('centralArchiveStatus', 'sysArchiveLocation')", archiveRoot.toString());
        sql(servers.adminDb, "INSERT INTO centralizedarchivesshconfigurations VALUES (?, 'arch', 'wrong', ?)", archiveRoot.toString(), ssh.port());
        assertEquals(0, servers.register(), servers.managed.output());
        AdminAndManaged.start(servers.managed, servers.managedDb, "DS");
        // Central archiving is switched on on the managed side too; the upload messages checked
        // later appear in the managed server's output.
        sql(servers.managedDb, "UPDATE systemconfigurations SET conf_value = 'true' WHERE conf_name = 'centralArchiveStatus'");
        cid = (Long) value(servers.adminDb, "SELECT cid FROM collectors");
        admin = new WebClient(servers.admin.port);
        admin.signIn("admin", "admin");
    }

    @AfterAll
    void stop() throws Exception {
        ssh.close();
        servers.close();
    }

    /**
     * Expected to read 1 after a good poll and 4 after a build mismatch; the migration test sets 0
     * by hand to mark a failed collector.
     */
    private Object status() throws Exception {
        return value(servers.adminDb, "SELECT collection_status FROM datacollectionstatus");
    }

    private Object up() throws Exception {
        return value(servers.adminDb, "SELECT collector_status FROM collectors");
    }

    /**
     * Saves the collector's port and display name through the admin's settings page and returns
     * the response body.
     */
    private String save(int port, String displayName) throws Exception {
        return admin.post("/event/AdminServerView.do", "action", "save", "cid", cid.toString(), "uName", "admin", "accessKey", "admin",
                "protocol", "http", "port", String.valueOf(port), "dName", displayName, "hName", "");
    }

    /**
     * Asks the managed server's distributed servlet for process 2, which the tests use to get new
     * managed rows onto the admin server before awaiting them there.
     */
    private void syncManaged() throws Exception {
        WebClient managed = new WebClient(servers.managed.port);
        managed.signIn("admin", "admin");
        managed.get("/event/servlet/distributed?process=2");
    }

    @Test
    @Order(1)
    void pollRecordsTheCollectorUpDownAndItsBuild() throws Exception {
        // Each run is one synchronous poll of the managed server described by the collector row.
        ELADataCollector collector = new ELADataCollector(DistributedSystemUtil.AdminServerUtil.getCollectorRow(cid));
        collector.run();
        assertEquals(1, status());
        assertEquals(true, up());

        // A rename that fails (its view name too long) keeps the port change saved before it.
        sql(servers.adminDb, "INSERT INTO userresourceview VALUES (9, 1, 'view', '1=1', NULL)");
        sql(servers.adminDb, "INSERT INTO collectortourvmapping (cid, view_id, displayname) VALUES (?, 9, 'view')", cid);
        int stopped = freePort();
        // A 254-character display name makes the view rename fail. The port saved before it stays,
        // so the next poll goes to a port with no listener and marks the collector down.
        save(stopped, "d".repeat(254));
        assertEquals(stopped, value(servers.adminDb, "SELECT webserverport FROM collectors"));
        collector.run();
        assertEquals(false, up());
        save(servers.managed.port, "ms1");
        collector.run();
        assertEquals(true, up());

        // Build 12200 on the managed side no longer matches, so the poll sets status 4; the old
        // build number is put back for the later tests.
        servers.managed.replace("troubleshooting/build.properties", "buildnumber=12100", "buildnumber=12200");
        collector.run();
        assertEquals(4, status());
        servers.managed.replace("troubleshooting/build.properties", "buildnumber=12200", "buildnumber=12100");
    }

    @Test
    @Order(2)
    void archiveFilesArriveOverScpAndAreVerified() throws Exception {
        // Seed 7 gives the same archive contents on every run.
        Random random = new Random(7);
        Files.createDirectories(servers.managed.file("archive"));
        for (String name : new String[] {"a", "b", "c"}) {
            byte[] data = new byte[3000];
            random.nextBytes(data);
            Files.write(servers.managed.file("archive/" + name + ".zip"), data);
        }
        // Three archive rows in the managed server's range with status 1, which syncManaged copies
        // to the admin server.
        sql(servers.managedDb, "INSERT INTO sysarchivedfiles VALUES (1000000101, 'archive/a.zip', 1), (1000000102, 'archive/b.zip', 1), (1000000103, 'archive/c.zip', 1)");
        syncManaged();
        await("the archive rows on the admin server", () -> value(servers.adminDb, "SELECT COUNT(*) FROM sysarchivedfiles").equals(3L), 30);
        Path collectorDir = archiveRoot.resolve(cid.toString());
        assertTrue(Files.isDirectory(collectorDir), "made at registration");

        ELADataCollector collector = new ELADataCollector(DistributedSystemUtil.AdminServerUtil.getCollectorRow(cid));
        collector.run();
        // The first poll starts an upload that reaches the SSH peer. With the wrong password
        // nothing arrives, and all three rows stay at status 1; the pause lets that attempt finish
        // before polling again.
        await("the upload tried", () -> servers.managed.output().contains("is an SSH2 server"), 30);
        Thread.sleep(2000);
        collector.run();
        assertEquals(0, collectorDir.toFile().list().length, "wrong password: nothing uploaded");
        assertEquals(3L, value(servers.adminDb, "SELECT COUNT(*) FROM sysarchivedfiles WHERE status = 1"));

        // Once the password is right, repeated polls copy the three files, then mark them status
        // 10 with file_name pointing into the collector's directory.
        sql(servers.adminDb, "UPDATE centralizedarchivesshconfigurations SET ssh_password = 'secret'");
        await("the files uploaded", () -> {
            collector.run();
            return collectorDir.toFile().list().length == 3;
        }, 30);
        await("the files verified", () -> {
            collector.run();
            return value(servers.adminDb, "SELECT COUNT(*) FROM sysarchivedfiles WHERE status = 10").equals(3L);
        }, 30);
        assertEquals(collectorDir.resolve("a.zip").toString(), value(servers.adminDb, "SELECT file_name FROM sysarchivedfiles WHERE afid = 1000000101"));
        // A later poll reports the verified range to the managed server, which then drops those
        // rows while the admin keeps its own.
        await("the verified files reported", () -> {
            collector.run();
            return servers.managed.output().contains("verified the archive files 1000000101-1000000103");
        }, 30);
        assertEquals(0L, value(servers.managedDb, "SELECT COUNT(*) FROM sysarchivedfiles"), "reported rows leave the managed server");
        assertEquals(3L, value(servers.adminDb, "SELECT COUNT(*) FROM sysarchivedfiles WHERE status = 10"), "the admin keeps its rows");

        // The next batch: 104 arrives; 105 is changed on the admin after the copy, so it stays and goes again.
        Files.delete(collectorDir.resolve("a.zip"));
        for (String name : new String[] {"d", "e"}) {
            Files.writeString(servers.managed.file("archive/" + name + ".zip"), name.repeat(2000));
        }
        sql(servers.managedDb, "INSERT INTO sysarchivedfiles VALUES (1000000104, 'archive/d.zip', 1), (1000000105, 'archive/e.zip', 1)");
        syncManaged();
        await("the new rows on the admin server", () -> value(servers.adminDb, "SELECT COUNT(*) FROM sysarchivedfiles").equals(5L), 30);
        String uploaded = "SCP FILE UPLAOD COMPLETED";
        // Splitting with limit -1 yields one more part than there are matches, so a larger count
        // later means at least one more completed upload.
        int uploads = servers.managed.output().split(uploaded, -1).length;
        collector.run();
        await("the new files uploaded", () -> servers.managed.output().split(uploaded, -1).length > uploads, 30);
        assertEquals(Set.of("b.zip", "c.zip", "d.zip", "e.zip"), Set.of(collectorDir.toFile().list()), "only the new files copied");
        // Changing e.zip after the copy makes it fail verification. Only 104 is reported, the
        // newline ruling out a range such as 104-105, and 105 stays on the managed server.
        Files.writeString(collectorDir.resolve("e.zip"), "changed");
        collector.run();
        await("only the intact file reported", () -> {
            collector.run();
            return servers.managed.output().contains("verified the archive files 1000000104\n");
        }, 30);
        assertEquals(List.of(List.of(1000000105L)), sql(servers.managedDb, "SELECT afid FROM sysarchivedfiles"));
        // Further polls copy e.zip again with its original 2000 'e' characters and bring all five
        // rows to status 10.
        await("the changed file copied again and verified", () -> {
            collector.run();
            return value(servers.adminDb, "SELECT COUNT(*) FROM sysarchivedfiles WHERE status = 10").equals(5L);
        }, 30);
        assertEquals("e".repeat(2000), Files.readString(collectorDir.resolve("e.zip")));
    }

    @Test
    @Order(3)
    void licenceIsCheckedAndNeverApplied() throws Exception {
        WebClient managed = new WebClient(servers.managed.port);
        managed.signIn("admin", "admin");
        // The licence goes to the managed servlet as a multipart upload with boundary b0, together
        // with an admin-side sum of x.
        String licence = "<License><User Name=\"ops\"/></License>";
        String body = "--b0\r\nContent-Disposition: form-data; name=\"license\"; filename=\"AdventNetLicense.xml\"\r\n"
                + "Content-Type: text/xml\r\n\r\n" + licence + "\r\n--b0--\r\n";
        HttpResponse<String> response = managed.exchange("/event/servlet/SendDataServlet?process=applyLic&license_AS_md5sum=x",
                "multipart/form-data; boundary=b0", body.getBytes(StandardCharsets.UTF_8));
        // The reply headers report the failed check and the hex MD5 of the licence bytes the
        // managed server received.
        assertEquals("false", response.headers().firstValue("license_md5sum_check").orElse(null));
        String md5 = HexFormat.of().formatHex(java.security.MessageDigest.getInstance("MD5").digest(licence.getBytes(StandardCharsets.UTF_8)));
        assertEquals(md5, response.headers().firstValue("license_MS_md5Sum").orElse(null));

        // With the licence refused, re-applying it restarts (polls) no collector.
        DCManager.getInstance().addScheduleForSyncing(DistributedSystemUtil.AdminServerUtil.getCollectorRow(cid));
        sql(servers.adminDb, "UPDATE datacollectionstatus SET collection_time = 'before'");
        SyncUtil.getInstance().reApplyLicense();
        Thread.sleep(3000);
        assertEquals("before", value(servers.adminDb, "SELECT collection_time FROM datacollectionstatus"));
        // Stops the task added above before the migration test runs.
        DCManager.getInstance().stopCollectorTask(cid, true, false);
    }

    @Test
    @Order(4)
    void migrationResetsEveryCollectorThenMapsTheViews() throws Exception {
        // A group in the managed server's range is synced over. View 11 lists that group and an id
        // 77, and view 12 uses the rule 1=1.
        sql(servers.managedDb, "INSERT INTO hostgroup VALUES (1000000201, 'Apps')");
        syncManaged();
        await("the group on the admin server", () -> value(servers.adminDb, "SELECT name FROM hostgroup WHERE id = 1000000201") != null, 30);
        sql(servers.adminDb, "INSERT INTO userresourceview VALUES (11, 1, 'apps', '1000000201,77', NULL), (12, 1, 'all', '1=1', NULL)");
        // A registration request flagged EnterpriseMigration=1; the reply carries the start ID
        // range.
        String register = "/event/servlet/Register?dName=localhost&webServerPort=" + servers.managed.port
                + "&https=false&buildNumber=12100&dbType=postgres&startID=1000000000&EnterpriseMigration=1";
        String resetOnManaged = "resetSyncStatus : requestFrom = DISTRIBUTED_SERVLET";
        int resets = servers.managed.output().split(resetOnManaged, -1).length;

        // With collection_status 0 the collector counts as failed: the request marks the migration
        // 'start', but no reset reaches the managed server.
        sql(servers.adminDb, "UPDATE datacollectionstatus SET collection_status = 0");
        assertTrue(new WebClient(servers.admin.port).get(register).contains("startIDRange=1000000000"));
        assertEquals("start", value(servers.adminDb, "SELECT conf_value FROM systemconfigurations WHERE conf_name = 'EnterpriseSyncMigration_11130'"));
        Thread.sleep(3000);
        assertEquals(0, status(), "a failed collector: no reset");
        assertEquals(resets, servers.managed.output().split(resetOnManaged, -1).length);

        // With status 1 the same request resets the managed server once, and then the views are
        // mapped. Only view 11 gets a row, for group 1000000201, and the group itself stays.
        sql(servers.adminDb, "UPDATE datacollectionstatus SET collection_status = 1");
        new WebClient(servers.admin.port).get(register);
        await("the managed server reset", () -> servers.managed.output().split(resetOnManaged, -1).length == resets + 1, 30);
        await("the views mapped", () -> value(servers.adminDb, "SELECT COUNT(*) FROM elaviewgroupmapping").equals(1L), 80);
        assertEquals(1000000201L, value(servers.adminDb, "SELECT group_id FROM elaviewgroupmapping WHERE view_id = 11"));
        assertFalse(sql(servers.adminDb, "SELECT * FROM hostgroup WHERE id = 1000000201").isEmpty());
    }
}
