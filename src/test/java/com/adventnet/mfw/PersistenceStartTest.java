/*
 * Starts the server twice on one database: the first start creates the schema and its seed rows, a
 * row added between starts must survive, and the AaaService seed must not be added again.
 */
package com.adventnet.mfw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import org.junit.jupiter.api.Test;

import testsupport.ServerHome;

class PersistenceStartTest {

    @Test
    void firstStartCreatesSchemaAndSecondKeepsTheData() throws Exception {
        try (ServerHome home = new ServerHome()) {
            home.newDatabase();
            home.useInProcess();
            Process first = home.startServer();
            assertEquals("System", DataAccess.get("AaaService", (Criteria) null).getFirstValue("AaaService", "NAME"));
            DataObject data = new WritableDataObject();
            Row row = new Row("SystemConfigurations");
            row.set("CONF_NAME", "kept");
            row.set("CONF_VALUE", "yes");
            data.addRow(row);
            DataAccess.add(data);
            // destroy followed by waitFor makes sure the first process is gone before the second
            // start uses the same database and ports.
            first.destroy();
            ServerHome.waitFor(first);

            home.startServer();
            assertEquals("yes", DataAccess.get("SystemConfigurations",
                    new Criteria(new Column("SystemConfigurations", "CONF_NAME"), "kept", 0)).getFirstValue("SystemConfigurations", "CONF_VALUE"));
            // A single AaaService row after two starts shows the second start kept the existing
            // data rather than seeding again.
            assertEquals(1, DataAccess.get("AaaService", (Criteria) null).size("AaaService"));
        }
    }
}
