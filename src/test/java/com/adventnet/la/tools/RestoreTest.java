/*
 * Backs up a fresh database with pg_dump and then changes it. The dump is restored once through
 * tools/restoreData.sh in console mode and once through RestoreDialog in process, and each time
 * the Hosts rows must return to their backed-up state.
 */
package com.adventnet.la.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import testsupport.ServerHome;

class RestoreTest {

    /**
     * Every connection uses the logserver account on the named database made by home.newDatabase.
     */
    private static Connection connect(String db) throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + db, "logserver", "logserver");
    }

    /**
     * Returns the host names ordered by HOST_ID and joined by single spaces, such as "web01 dc01",
     * so a whole table state compares as one string.
     */
    private static String names(String db) throws Exception {
        StringBuilder names = new StringBuilder();
        try (Connection c = connect(db); ResultSet rs = c.createStatement().executeQuery("SELECT HOST_NAME FROM Hosts ORDER BY HOST_ID")) {
            while (rs.next()) {
                names.append(rs.getString(1)).append(' ');
            }
        }
        return names.toString().trim();
    }

    /** A database with two hosts, its backup made as the README says, then a change made after the backup. */
    private static String backedUp(ServerHome home) throws Exception {
        String db = home.newDatabase();
        try (Connection c = connect(db)) {
            c.createStatement().execute("CREATE TABLE Hosts (HOST_ID BIGINT PRIMARY KEY, HOST_NAME VARCHAR(255)); INSERT INTO Hosts VALUES (1, 'web01'), (2, 'dc01')");
        }
        // With --clean and --if-exists, the dump drops each object before creating it, so a
        // restore replaces the changed table; --no-owner leaves out ownership commands.
        ProcessBuilder dump = new ProcessBuilder("pg_dump", "--clean", "--if-exists", "--no-owner", "-h", "localhost", "-U", "logserver",
                "-f", home.file("backup.sql").toString(), db).inheritIO();
        // pg_dump reads the password from PGPASSWORD, so it never stops at a prompt.
        dump.environment().put("PGPASSWORD", "logserver");
        assertEquals(0, ServerHome.waitFor(dump.start()));
        try (Connection c = connect(db)) {
            // After the dump, web01 is deleted and "later" is added, giving "dc01 later"; a
            // restore must bring back "web01 dc01".
            c.createStatement().execute("DELETE FROM Hosts WHERE HOST_ID = 1; INSERT INTO Hosts VALUES (3, 'later')");
        }
        assertEquals("dc01 later", names(db));
        return db;
    }

    @Test
    void consoleRestoresTheBackupAndReportsAMissingFile() throws Exception {
        try (ServerHome home = new ServerHome()) {
            String db = backedUp(home);
            assertEquals(0, ServerHome.waitFor(home.script("tools/restoreData.sh", "-c", home.file("backup.sql").toString())));
            assertTrue(home.output().contains("Data restored successfully from " + home.file("backup.sql")), home.output());
            assertEquals("web01 dc01", names(db));

            // An absent backup file still exits 0, so only the printed message shows that nothing
            // was restored.
            assertEquals(0, ServerHome.waitFor(home.script("tools/restoreData.sh", "-c", home.file("missing.sql").toString())));
            assertTrue(home.output().contains("Backup file not found: " + home.file("missing.sql")), home.output());
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    void windowRestoresTheChosenBackup() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        try (ServerHome home = new ServerHome().useInProcess()) {
            String db = backedUp(home);
            // main runs on its own thread while the test thread waits up to 30 seconds for
            // RestoreDialog.getObject() to return a visible dialog.
            new Thread(() -> {
                try {
                    RestoreDialog.main(new String[0]);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).start();
            long end = System.currentTimeMillis() + 30_000;
            while ((RestoreDialog.getObject() == null || !((RestoreDialog) RestoreDialog.getObject()).isVisible()) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            RestoreDialog dialog = (RestoreDialog) RestoreDialog.getObject();
            // The path is typed and OK is clicked on the event dispatch thread; invokeAndWait
            // returns once the click handler has returned.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    ((JTextField) field(dialog, "backupFileText")).setText(home.file("backup.sql").toString());
                    ((JButton) field(dialog, "okButton")).doClick();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // Waits for successLabel to be set, within whatever time is left of the same 30-second
            // deadline that started before the dialog appeared.
            while (field(dialog, "successLabel") == null && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertEquals("Data restored successfully from " + home.file("backup.sql"), ((JLabel) field(dialog, "successLabel")).getText());
            assertEquals("Close", ((JButton) field(dialog, "cancelButton")).getText());
            assertEquals("web01 dc01", names(db));
        }
    }
}
