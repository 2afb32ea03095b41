/*
 * Checks that on a managed server with start ID 5000000, new keys for most tables are drawn from
 * that range while the Aaa tables keep their own sequences. It also checks that a row can take
 * another row's key before either is stored, and that the range is kept as a SeqGenState row.
 */
package com.adventnet.la.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import org.junit.jupiter.api.Test;

import testsupport.ServerHome;

class ExtendedLongSequenceGeneratorTest {

    @Test
    void managedServerKeysStartAtItsRangeAndSkippedTablesKeepTheirOwn() throws Exception {
        try (ServerHome home = new ServerHome()) {
            home.newDatabase();
            home.write("enterprise.txt", "server.type=DS\nserver.startidrange=5000000\n");
            home.useInProcess();
            PersistenceInitializer.createSchema();

            DataObject data = new WritableDataObject();
            Row host = new Row("Hosts");
            host.set("HOST_NAME", "web01");
            Row service = new Row("AaaService");
            service.set("NAME", "Reports");
            Row role = new Row("AaaRole");
            role.set("NAME", "Auditor");
            // The role takes the service's key before either row is stored, and is added before
            // the service; the check on the stored role shows the reference still resolves to the
            // service's assigned key.
            role.set("SERVICE_ID", service.get("SERVICE_ID"));
            data.addRow(role);
            data.addRow(host);
            data.addRow(service);
            DataAccess.add(data);

            // The first host key is the range start plus one: 5000000 + 1.
            assertEquals(5000001L, host.get("HOST_ID"));
            // The Aaa service and role keys come from their own sequences, not from the managed
            // range.
            assertEquals(2L, service.get("SERVICE_ID"));
            assertEquals(4L, role.get("ROLE_ID"));
            assertEquals(service.get("SERVICE_ID"), DataAccess.get("AaaRole", role).getFirstValue("AaaRole", "SERVICE_ID"));
            // The range itself is stored as the CURRENTBATCHEND of the SeqGenState row named
            // server.startidrange.
            assertEquals(5000000L, DataAccess.get("SeqGenState", (com.adventnet.ds.query.Criteria) null)
                    .getValue("SeqGenState", "CURRENTBATCHEND", new com.adventnet.ds.query.Criteria(
                            new com.adventnet.ds.query.Column("SeqGenState", "SEQNAME"), "server.startidrange", 0)));
        }
    }
}
