/*
 * Drives an admin server and a managed server through ordered tests that share one AdminAndManaged
 * fixture, the two database names and the rows each step leaves behind, so later tests depend on
 * earlier ones. Registration writes a start ID range into enterprise.txt and a collector row on
 * the admin side. Startup then syncs rows keyed above that range, incremental syncs carry inserts,
 * renames and deletes, and the admin page's actions change the collection status. The patch
 * servlet is checked against an MD5 digest. Changes are made on the managed database through
 * DataAccess in this process, and the admin database is polled with await until they arrive.
 */
package com.adventnet.la.distributed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.AdminAndManaged.await;
import static testsupport.AdminAndManaged.sql;
import static testsupport.AdminAndManaged.value;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import testsupport.AdminAndManaged;
import testsupport.WebClient;

/**
 * An admin server and a managed server: registration, start, sync, the admin's collector page and
 * the patch servlet. The managed server's home is this process's, so rows changed here are queued
 * for the sync as the managed server's own changes are.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DistributedSyncTest {

    /**
     * Kept across tests by the per-class lifecycle, so every ordered test talks to the same two
     * servers.
     */
    private AdminAndManaged servers;
    private String adminDb;
    private String managedDb;

    /**
     * Only the admin server starts here. The managed one is registered in the first test and
     * started in the second, after its schema exists.
     */
    @BeforeAll
    void adminServerStarted() throws Exception {
        servers = new AdminAndManaged();
        adminDb = servers.adminDb;
        managedDb = servers.managedDb;
        servers.managed.useInProcess();
        AdminAndManaged.start(servers.admin, adminDb, "AS");
    }

    @AfterAll
    void stop() throws Exception {
        servers.close();
    }

    /**
     * Read afresh on each call, because each register call rewrites the file.
     */
    private String enterprise() throws Exception {
        return Files.readString(servers.managed.file("enterprise.txt"));
    }

    /**
     * Relies on there being a single collector row, which the first test asserts.
     */
    private Long collector() throws Exception {
        return (Long) value(adminDb, "SELECT cid FROM collectors");
    }

    private static Row hostGroup(String name) {
        Row row = new Row("HostGroup");
        row.set("NAME", name);
        return row;
    }

    /** Asks the managed server to sync now, as the admin's "up" does (process 2). */
    private void syncNow() throws Exception {
        WebClient managed = new WebClient(servers.managed.port);
        managed.signIn("admin", "admin");
        // A SCHEDULE_RESPONSE header of "1" is the only answer accepted; a missing header gives
        // null and fails.
        assertEquals("1", managed.exchange("/event/servlet/distributed?process=2", null, null).headers().firstValue("SCHEDULE_RESPONSE").orElse(null));
    }

    @Test
    @Order(1)
    void registerGivesTheStartIDRangeAndKeepsIt() throws Exception {
        // register returns 0 on success and 255 on each failure below. Each broken setting is
        // restored before the next case, so only one thing is wrong at a time.
        assertEquals(0, servers.register(), servers.managed.output());
        assertTrue(enterprise().contains("server.startidrange=1000000000"), enterprise());
        assertEquals(servers.managed.port, value(adminDb, "SELECT webserverport FROM collectors WHERE hostname = 'localhost'"));

        // A database type other than the admin's makes registration fail, with the mismatch
        // written into enterprise.txt.
        servers.managed.replace("conf/Persistence/persistence-configurations.xml", "value=\"postgres\"", "value=\"mysql\"");
        assertEquals(255, servers.register());
        assertTrue(enterprise().contains("error=Database Type mismatch unable to register"), enterprise());
        servers.managed.replace("conf/Persistence/persistence-configurations.xml", "value=\"mysql\"", "value=\"postgres\"");

        // an answer other than 200 (no such context on the admin server) is a failed registration
        servers.managed.replace("enterprise.txt", "context=event", "context=nothing");
        assertEquals(255, servers.register());
        assertFalse(servers.managed.output().contains("Successfully registered"), servers.managed.output());
        servers.managed.replace("enterprise.txt", "context=nothing", "context=event");

        // A port bound and released at once is used as one nothing listens on, so the connection
        // attempt is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        servers.managed.replace("enterprise.txt", "adminserver.webserver.port=" + servers.admin.port, "adminserver.webserver.port=" + closedPort);
        assertEquals(255, servers.register());
        assertTrue(servers.managed.output().contains("Register Failed, Connect Support"), servers.managed.output());
        servers.managed.replace("enterprise.txt", "adminserver.webserver.port=" + closedPort, "adminserver.webserver.port=" + servers.admin.port);

        // Registering again after the failures must keep the same range, clear the error and leave
        // one collector.
        assertEquals(0, servers.register());
        assertTrue(enterprise().contains("server.startidrange=1000000000") && !enterprise().contains("error="), enterprise());
        assertEquals(1L, value(adminDb, "SELECT COUNT(*) FROM collectors"));
    }

    @Test
    @Order(2)
    void startRegistersAndSyncsTheManagedServer() throws Exception {
        // The schema must exist before rows can be added here, ahead of the managed server's
        // start.
        PersistenceInitializer.createSchema();
        DataObject groups = new WritableDataObject();
        Row servers = hostGroup("Servers");
        groups.addRow(servers);
        DataAccess.add(groups);
        Long id = (Long) servers.get("ID");
        // The generated key must lie above the registered start of 1000000000, which keeps this
        // server's rows apart from keys below the range.
        assertTrue(id > 1000000000L, "key from the start ID: " + id);

        AdminAndManaged.start(this.servers.managed, managedDb, "DS");
        // The managed server's start is what carries the group over, so the test polls until it
        // appears on the admin side or the limit passes.
        await("the group on the admin server", () -> "Servers".equals(value(adminDb, "SELECT name FROM hostgroup WHERE id = ?", id)), 30);
        assertEquals("AS", value(adminDb, "SELECT conf_value FROM systemconfigurations WHERE conf_name = 'server.type'"));
        // the admin server takes registrations without a sign-in
        assertTrue(new WebClient(this.servers.admin.port).get("/event/servlet/Register?dbType=mysql").contains("DBTypeMsg="));
    }

    @Test
    @Order(3)
    void syncCarriesInsertsRenamesAndDeletes() throws Exception {
        // Bound before the changes below so the rename and delete are recorded for the sync; the
        // deleteupdatequeries count checked later must fall back to zero.
        DistributedSystemUtil.ManagedServerUtil.bindDeleteUpdateNotificationListener();
        DataObject groups = new WritableDataObject();
        Row web = hostGroup("Web");
        groups.addRow(web);
        DataAccess.add(groups);
        syncNow();
        await("the new group", () -> value(adminDb, "SELECT name FROM hostgroup WHERE id = ?", web.get("ID")) != null, 30);

        UpdateQuery rename = new UpdateQueryImpl("HostGroup");
        rename.setCriteria(new Criteria(new Column("HostGroup", "ID"), web.get("ID"), 0));
        rename.setUpdateColumn("NAME", "Frontend");
        DataAccess.update(rename);
        syncNow();
        await("the rename", () -> "Frontend".equals(value(adminDb, "SELECT name FROM hostgroup WHERE id = ?", web.get("ID"))), 30);

        DataAccess.delete(new Criteria(new Column("HostGroup", "ID"), web.get("ID"), 0));
        syncNow();
        await("the delete", () -> value(adminDb, "SELECT name FROM hostgroup WHERE id = ?", web.get("ID")) == null, 30);
        await("the queue emptied", () -> value(managedDb, "SELECT COUNT(*) FROM deleteupdatequeries").equals(0L), 30);
        // After the normal syncs the test expects collection_status 1.
        assertEquals(1, value(adminDb, "SELECT collection_status FROM datacollectionstatus"));

        WebClient anyone = new WebClient(this.servers.admin.port);
        // Sync requests sent without a sign-in. A wrong HANDSHAKE_KEY must get STATUS_CODE 9. The
        // managed server's restapi.key with build 99999 must get 8 and set collection_status to 4.
        // A syncType 2 body naming HostGroup must get 2.
        String sync = "/event/servlet/distributed?process=1&syncType=1&startID=1000000000&buildNumber=";
        HttpResponse<String> refused = anyone.exchange(sync + "12100&HANDSHAKE_KEY=wrong", "text/plain", new byte[0]);
        assertEquals("9", refused.headers().firstValue("STATUS_CODE").orElse(null));
        String key = Files.readString(servers.managed.file("conf/restapi.key"));
        HttpResponse<String> otherBuild = anyone.exchange(sync + "99999&HANDSHAKE_KEY=" + key, "text/plain", new byte[0]);
        assertEquals("8", otherBuild.headers().firstValue("STATUS_CODE").orElse(null));
        assertEquals(4, value(adminDb, "SELECT collection_status FROM datacollectionstatus"));
        HttpResponse<String> failedMatch = anyone.exchange(sync.replace("syncType=1", "syncType=2") + "12100&HANDSHAKE_KEY=" + key, "text/plain",
                "insertSQLsProcessing=Start\nCompletedProcessingFor=HostGroup\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("2", failedMatch.headers().firstValue("STATUS_CODE").orElse(null));
    }

    @Test
    @Order(4)
    void adminPageTriggersStopsResetsEditsAndDeletes() throws Exception {
        Long cid = collector();
        WebClient admin = new WebClient(servers.admin.port);
        admin.signIn("admin", "admin");
        assertTrue(admin.get("/event/AdminServerView.do").contains("<tr class=\"collector\" id=\"cid" + cid + "\">"));

        // 205 groups: the full sync compares them in batches of 200
        DataObject groups = new WritableDataObject();
        for (int i = 0; i < 205; i++) {
            groups.addRow(hostGroup("G" + i));
        }
        DataAccess.add(groups);
        // "up" starts a sync that must carry all 205 groups, and collection_status must return to
        // 1.
        admin.post("/event/AdminServerView.do", "action", "conf", "configure", "up", "cid", cid.toString());
        await("the groups on the admin server", () -> value(adminDb, "SELECT COUNT(*) FROM hostgroup WHERE name LIKE 'G%'").equals(205L), 30);
        await("data collected", () -> Integer.valueOf(1).equals(value(adminDb, "SELECT collection_status FROM datacollectionstatus")), 30);

        admin.post("/event/AdminServerView.do", "action", "conf", "configure", "stop", "cid", cid.toString());
        // Read without waiting: "stop" must have set status 2 by the time the post returns.
        assertEquals(2, value(adminDb, "SELECT collection_status FROM datacollectionstatus"));

        // renamed behind the sync's back: only the full sync of a reset brings the names over
        sql(managedDb, "UPDATE hostgroup SET name = 'R' || name WHERE name LIKE 'G%'");
        // Reset is given a longer limit of 60, since its full sync compares every group.
        admin.post("/event/AdminServerView.do", "action", "conf", "configure", "reset", "cid", cid.toString());
        await("the full sync", () -> value(adminDb, "SELECT COUNT(*) FROM hostgroup WHERE name LIKE 'RG%'").equals(205L), 60);

        // The edit form must show the access key masked, and an unknown cid must give a page
        // without that field.
        String edit = admin.post("/event/AdminServerView.do", "action", "edit", "cid", cid.toString());
        assertTrue(edit.contains("name=\"accessKey\" value=\"*****\""), edit);
        assertFalse(admin.post("/event/AdminServerView.do", "action", "edit", "cid", "999").contains("name=\"accessKey\""));

        // Saving posts every collector setting, and the returned page must list the display name
        // ms1.
        String saved = admin.post("/event/AdminServerView.do", "action", "save", "cid", cid.toString(), "uName", "admin", "accessKey", "admin",
                "protocol", "http", "port", String.valueOf(servers.managed.port), "dName", "ms1", "hName", "localhost");
        assertTrue(saved.contains("<td>ms1</td>"), saved);

        String deleting = admin.post("/event/AdminServerView.do", "action", "delete", "cid", cid.toString());
        // The delete answers at once with status 3 in the row. Removal of the collector and of the
        // rows keyed from 1000000000 up only follows later, so it is awaited, and
        // datacollectionstatus must lose its cid.
        assertTrue(deleting.contains("<td class=\"status\">3</td>"), deleting);
        await("the collector and its rows gone", () -> value(adminDb, "SELECT COUNT(*) FROM collectors").equals(0L)
                && value(adminDb, "SELECT COUNT(*) FROM hostgroup WHERE id >= 1000000000").equals(0L), 10);
        assertNull(value(adminDb, "SELECT cid FROM datacollectionstatus"));
    }

    @Test
    @Order(5)
    void patchIsSavedAndRunOnlyWhenItsDigestMatches() throws Exception {
        WebClient managed = new WebClient(servers.managed.port);
        managed.signIn("admin", "admin");
        byte[] patch = "patch body".getBytes(StandardCharsets.UTF_8);
        // A digest of 0 cannot match the body, so the check header must be false.
        HttpResponse<String> wrong = managed.exchange("/event/servlet/SUMClient?process=UP&ppm_AS_md5sum=0", "application/octet-stream", patch);
        assertEquals("false", wrong.headers().firstValue("ppm_md5sum_check").orElse(null));
        // HexFormat.of() writes lowercase hex, which is the form sent as ppm_AS_md5sum.
        String md5 = java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("MD5").digest(patch));
        HttpResponse<String> right = managed.exchange("/event/servlet/SUMClient?process=UP&ppm_AS_md5sum=" + md5, "application/octet-stream", patch);
        assertEquals("true", right.headers().firstValue("ppm_md5sum_check").orElse(null));
        // Only the matching upload is saved as Patch/patch.ppm and runs the update program.
        assertEquals("patch body", Files.readString(servers.managed.file("Patch/patch.ppm")));
        await("the update program run", () -> Files.exists(servers.managed.file("logs/sum.log")), 10);
        assertTrue(Files.readString(servers.managed.file("logs/sum.log")).trim().endsWith("true UP"));
        // sum.log must hold exactly one line, so the mismatched upload must not have run the
        // program.
        assertEquals(1, Files.readAllLines(servers.managed.file("logs/sum.log")).size());
    }
}
