/*
 * Builds the schema in-process, seeds notification profiles, their user mappings and a correlation
 * rule tied to an OPM format, then checks which profiles getValidAlertProfiles returns for user 5
 * with the flag off and on.
 */
package com.adventnet.la.webclient.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Set;

import org.junit.jupiter.api.Test;

import testsupport.ServerHome;

class AlertUtilTest {

    @Test
    void validAlertProfilesOfAUser() throws Exception {
        try (ServerHome home = new ServerHome()) {
            home.newDatabase();
            home.useInProcess();
            // initialize reads the home's conf directory and runs before createSchema, so the
            // tables exist for the inserts below.
            PersistenceInitializer.initialize(home.file("conf").toString());
            PersistenceInitializer.createSchema();
            try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
                s.execute("INSERT INTO NotificationType VALUES (11, 'Rule alert', false, -1002, 1), (12, 'Web alert', false, 0, 1),"
                        + " (13, 'Default correlation', false, -1001, 1), (14, 'Other user', false, 0, 1), (15, 'OPM rule', false, -1002, 0)");
                s.execute("INSERT INTO UserToNotificationType VALUES (11, 5), (12, 5), (13, 5), (14, 6), (15, 5)");
                // Rule 21 acts through an OPM category; OPM is not enabled, so its profile 15 is left out.
                s.execute("INSERT INTO FormatDetails (FORMATID, FORMATNAME) VALUES (41, 'OPM')");
                // Links category 31 to format 41, action 51 to category 31, rule 21 to action 51
                // and rule 21 to profile 15, so profile 15 reaches the OPM format only through
                // these rows.
                s.execute("INSERT INTO CorrActionCategory VALUES (31, 41)");
                s.execute("INSERT INTO CorrActionInfo VALUES (51, 31)");
                s.execute("INSERT INTO CorrRuleInfo VALUES (21)");
                s.execute("INSERT INTO CorrConfiguredActions VALUES (21, 51)");
                s.execute("INSERT INTO CorrNotificationMapping VALUES (21, 15)");
            }
            // Profile 13 is left out in both calls; 14 belongs only to user 6, yet true adds it,
            // so the flag widens the set beyond user 5's own mappings.
            assertEquals(Set.of(11L, 12L), AlertUtil.getValidAlertProfiles(5L, false));
            assertEquals(Set.of(11L, 12L, 14L), AlertUtil.getValidAlertProfiles(5L, true));
        }
    }
}
