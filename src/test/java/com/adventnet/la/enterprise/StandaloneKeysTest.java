/*
 * Shows that without an enterprise.txt, new keys are not moved into any range: two hosts stored
 * together in a fresh standalone database get keys 1 and 2.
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

class StandaloneKeysTest {

    @Test
    void withoutEnterpriseFileKeysStartAtOne() throws Exception {
        try (ServerHome home = new ServerHome()) {
            home.newDatabase();
            home.useInProcess();
            PersistenceInitializer.createSchema();
            DataObject data = new WritableDataObject();
            Row first = new Row("Hosts");
            first.set("HOST_NAME", "web01");
            Row second = new Row("Hosts");
            second.set("HOST_NAME", "web02");
            data.addRow(first);
            data.addRow(second);
            DataAccess.add(data);
            // Keys follow the order in which the rows were added to the data object.
            assertEquals(1L, first.get("HOST_ID"));
            assertEquals(2L, second.get("HOST_ID"));
        }
    }
}
