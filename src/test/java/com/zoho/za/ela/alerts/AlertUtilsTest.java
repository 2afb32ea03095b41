/*
 * Seeds an action query, two alerts and a user-alert link in an in-process schema, then checks in
 * turn how an action's query becomes criteria leaves, how status updates are stored and validated,
 * and what a user's delete removes and audits. The steps share the two alerts, so the delete runs
 * after the statuses written before it.
 */
package com.zoho.za.ela.alerts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import testsupport.ServerHome;

class AlertUtilsTest {

    /**
     * Reads the first column of the first row; meant for single-row aggregates such as COUNT and
     * SUM.
     */
    private static long count(Statement s, String sql) throws Exception {
        try (ResultSet rs = s.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void predefinedCriteriaStatusChangesAndDeletesOfAUsersAlerts() throws Exception {
        try (ServerHome home = new ServerHome()) {
            home.newDatabase();
            home.useInProcess();
            PersistenceInitializer.initialize(home.file("conf").toString());
            PersistenceInitializer.createSchema();
            try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
                s.execute("INSERT INTO DAE_ACTIONS (ID, NAME, QUERY) VALUES (901, 'Failed logons', '(EVENTID:4625) AND (SEVERITY:failure)')");
                s.execute("INSERT INTO DAE_ALERTS (ID, NAME, STATUS) VALUES (1, 'a', 'new'), (2, 'b', 'new')");
                s.execute("INSERT INTO DAE_ALERT_PROFILE_USER VALUES (1, 1, 5)");

                // The query's two parenthesized terms joined by AND become two leaves, each an
                // and/equals condition with no children.
                JSONArray leaves = AlertUtils.getPredefinedAlertCritera("Failed logons");
                assertEquals(2, leaves.length(), leaves.toString());
                for (int i = 0; i < 2; i++) {
                    JSONObject leaf = leaves.getJSONObject(i);
                    assertEquals("and", leaf.getString("conditiontype"));
                    assertEquals("equals", leaf.getString("matchtype"));
                    assertEquals(0, leaf.getJSONArray("child").length());
                }
                // An unknown action name yields an empty array rather than an error.
                assertEquals("[]", AlertUtils.getPredefinedAlertCritera("No such action").toString());

                // The status is stored lowercased, one DAE_ALERTS_STATUS row per alert.
                assertTrue(AlertUtils.updateStatus(new ArrayList<>(List.of(1L, 2L)), "Resolved"));
                assertEquals(2, count(s, "SELECT COUNT(*) FROM DAE_ALERTS_STATUS WHERE STATUS = 'resolved'"));
                // An unrecognised status returns false and adds no rows: the count stays 2.
                assertFalse(AlertUtils.updateStatus(new ArrayList<>(List.of(1L, 2L)), "done"));
                assertEquals(2, count(s, "SELECT COUNT(*) FROM DAE_ALERTS_STATUS"));

                // The call returns false, yet alert 1 is deleted and audited: a SUM(ID) of 2 means
                // only alert 2 is left.
                assertFalse(AlertUtils.deleteAlert(new ArrayList<>(List.of(1L, 2L)), 5));
                assertEquals(1, count(s, "SELECT COUNT(*) FROM DAE_INTERNAL_AUDIT WHERE ROWID = 1"));
                assertEquals(2, count(s, "SELECT SUM(ID) FROM DAE_ALERTS"));
            }
        }
    }
}
