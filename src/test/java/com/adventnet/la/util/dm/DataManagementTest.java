/*
 * Checks that the data management service's user audit retention deletes internal audit rows older
 * than the configured number of days, and deletes nothing when the setting is out of range. The
 * service is created and started on a fresh in-process database; each call of auditRowsAfterARun
 * resets the audit table, sets the retention, seeds two rows of known age, runs the task group and
 * reports which rows survived.
 */
package com.adventnet.la.util.dm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import testsupport.ServerHome;

class DataManagementTest {

    /**
     * ROWID is set to each row's age in days, so the returned string names the surviving rows
     * directly: "10" means only the 10-day-old row is left, and "10,40" means both are, listed in
     * ascending order.
     */
    private static String auditRowsAfterARun(Statement s, DataManagement service, String retention) throws Exception {
        // Clearing the table first keeps rows from an earlier call out of the result.
        s.execute("DELETE FROM DAE_INTERNAL_AUDIT");
        s.execute("UPDATE SystemConfigurations SET CONF_VALUE = '" + retention + "' WHERE CONF_NAME = 'userAuditRetention'");
        for (int days : new int[] {40, 10}) {
            // DELETED_TIME is computed by PostgreSQL as epoch milliseconds, for example now minus
            // 10 days times 1000 cast to BIGINT.
            s.execute("INSERT INTO DAE_INTERNAL_AUDIT (CATEGORY, TYPE, ROWID, DELETED_TIME) VALUES ('alert', 'delete', " + days
                    + ", (EXTRACT(EPOCH FROM NOW() - INTERVAL '" + days + " days') * 1000)::BIGINT)");
        }
        service.runTaskGroupNow("UserAuditRetention");
        // The pause gives the task group time to finish before the remaining rows are read.
        Thread.sleep(3000);
        StringBuilder rows = new StringBuilder();
        try (ResultSet rs = s.executeQuery("SELECT ROWID FROM DAE_INTERNAL_AUDIT ORDER BY ROWID")) {
            while (rs.next()) {
                rows.append(rows.length() > 0 ? "," : "").append(rs.getLong(1));
            }
        }
        return rows.toString();
    }

    @Test
    void userAuditRetentionDeletesTheRowsOlderThanTheSettingWhenItIsInRange() throws Exception {
        try (ServerHome home = new ServerHome()) {
            home.newDatabase();
            home.useInProcess();
            PersistenceInitializer.initialize(home.file("conf").toString());
            PersistenceInitializer.createSchema();
            DataManagement service = new DataManagement();
            // The service is created and started before any task group runs, and stopped in
            // finally so its threads end even when an assertion fails.
            service.create(null);
            service.start();
            try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
                // With a retention of 30 days the 40-day-old row is deleted and the 10-day-old row
                // stays.
                assertEquals("10", auditRowsAfterARun(s, service, "30"));
                // A retention of 0 is outside the accepted range, so both rows remain.
                assertEquals("10,40", auditRowsAfterARun(s, service, "0"));
            } finally {
                service.stop();
            }
        }
    }
}
