/*
 * Drives the database change tool in two ways against a local PostgreSQL: the console wizard of
 * tools/changeDBServer.sh fed through standard input, and the Swing window run in process through
 * reflection and posted mouse events. Both paths check the saved conf/database_params.conf, whose
 * password is stored encrypted. Each test drops the database it named in a finally block.
 */
package com.adventnet.la.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.zoho.framework.utils.crypto.CryptoUtil;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import testsupport.ServerHome;

class ChangeDBServerTest {

    /**
     * Asks the postgres maintenance database, as the postgres user, whether pg_database lists this
     * name; any returned row means the database exists.
     */
    private static boolean databaseExists(String name) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", "postgres");
             ResultSet rs = c.createStatement().executeQuery("SELECT 1 FROM pg_database WHERE datname = '" + name + "'")) {
            return rs.next();
        }
    }

    /**
     * Reads conf/database_params.conf as a Java properties file so that the url, username and
     * password keys can be checked one by one.
     */
    private static Properties params(ServerHome home) throws Exception {
        Properties params = new Properties();
        params.load(new StringReader(Files.readString(home.file("conf/database_params.conf"))));
        return params;
    }

    /** Runs the console wizard of tools/changeDBServer.sh with the given answers. */
    private static String console(ServerHome home, String... answers) throws Exception {
        Process process = home.script("tools/changeDBServer.sh", "--console");
        // Every answer is written on its own line, and closing the stream then ends the wizard's
        // input; the process must exit with 0.
        try (OutputStream in = process.getOutputStream()) {
            in.write((String.join("\n", answers) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(0, ServerHome.waitFor(process));
        return home.output();
    }

    @Test
    void consoleWizardCreatesTheDatabaseThatTheServerThenStartsOn() throws Exception {
        // The hex of System.nanoTime gives each run its own database name, so names from separate
        // runs do not clash.
        String db = "console_" + Long.toHexString(System.nanoTime());
        try {
            try (ServerHome home = new ServerHome()) {
                String before = Files.readString(home.file("conf/database_params.conf"));
                // A wrong password must fail the connection check, leave the params file exactly
                // as it was and create no database.
                String out = console(home, "1", "localhost", "5432", db, "postgres", "wrong");
                assertTrue(out.contains("password authentication failed"), out);
                assertTrue(out.contains("DB Server status : [ Not Available ]"), out);
                assertEquals(before, Files.readString(home.file("conf/database_params.conf")));
                assertFalse(databaseExists(db));

                out = console(home, "1", "localhost", "5432", db, "postgres", "postgres");
                assertTrue(out.contains("Database successfully created !!!"), out);
                Properties params = params(home);
                // The saved url gains ?stringtype=unspecified after the database name, and the
                // stored password matches the typed one only after CryptoUtil decryption.
                assertEquals("jdbc:postgresql://localhost:5432/" + db + "?stringtype=unspecified", params.getProperty("url"));
                assertEquals("postgres", params.getProperty("username"));
                assertEquals("postgres", CryptoUtil.decrypt(params.getProperty("password"), 2));
                assertTrue(Files.readString(home.file("conf/Persistence/persistence-configurations.xml")).contains("name=\"DBName\" value=\"postgres\""));

                // Starting the server on the wizard's database and finding rows in AaaUser shows
                // that the new database works as the server's store.
                home.startServer();
                assertEquals("LogAnalyzerServerRunning", home.get("/event/servlet/LAServerStatusServlet"));
                try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + db, "postgres", "postgres");
                     ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM AaaUser")) {
                    assertTrue(rs.next() && rs.getInt(1) > 0);
                }
            }
        } finally {
            // WITH (FORCE) ends any session still open on the database, so the drop goes through
            // even if a connection still holds it.
            ServerHome.superUser("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
        }
    }

    /**
     * Reads a field by name through reflection. getDeclaredField looks only at the object's own
     * class and not its superclasses, so the field must be declared there.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void press(JComponent button, int id) throws Exception {
        // Posted with invokeLater, so the method returns before the button handles the event. The
        // left-button event at (5, 5) with one click acts as a real press, and callers then wait
        // for the result through messageBox.
        SwingUtilities.invokeLater(() -> button.dispatchEvent(new MouseEvent(button, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
    }

    /** The message of the next message box the window shows; the box is closed unless keepOpen. */
    private static String messageBox(boolean keepOpen) throws Exception {
        // Polls all windows every 100 ms for up to 30 seconds, looking for a visible dialog whose
        // content pane starts with a JOptionPane, which is the shape of a message dialog. If none
        // appears in that time, it throws.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isVisible() && ((JDialog) window).getContentPane().getComponentCount() > 0
                        && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
                    JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                    if (!keepOpen) {
                        // Setting the pane's value on the event thread closes the dialog built
                        // around it, just as clicking OK would.
                        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
                    }
                    return String.valueOf(pane.getMessage());
                }
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("no message box");
    }

    @Test
    void windowTestsTheConnectionAndSavesTheNewDatabase() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        String db = "window_" + Long.toHexString(System.nanoTime());
        try (ServerHome home = new ServerHome().useInProcess()) {
            System.setProperty("Context", "event");
            // After main returns, the visible ChangeDBServerGUI is looked up among all frames; if
            // several are visible, the last one found is kept.
            ChangeDBServer.main(new String[0]);
            ChangeDBServerGUI gui = null;
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof ChangeDBServerGUI && frame.isVisible()) {
                    gui = (ChangeDBServerGUI) frame;
                }
            }
            // This final copy exists because the lambdas below may only capture effectively final
            // locals, and gui is assigned in the loop.
            ChangeDBServerGUI window = gui;
            // The fields are filled on the event dispatch thread, and invokeAndWait makes sure the
            // text is in place before any button is pressed.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    ((JTextField) field(window, "database")).setText(db);
                    ((JTextField) field(window, "userName")).setText("postgres");
                    ((JTextField) field(window, "password")).setText("postgres");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // The test button gets a release event and the save button gets a click event; each
            // message box is read and closed before the next press.
            press((JComponent) field(window, "testButton"), MouseEvent.MOUSE_RELEASED);
            assertEquals("Connection Established.", messageBox(false));
            press((JComponent) field(window, "saveButton"), MouseEvent.MOUSE_CLICKED);
            assertEquals("Database successfully created !!!", messageBox(false));
            // The last box is left open: closing it ends the program.
            assertEquals("PostgreSQL Server configured successfully.", messageBox(true));
            assertTrue(databaseExists(db));
            assertEquals("jdbc:postgresql://localhost:5432/" + db + "?stringtype=unspecified", params(home).getProperty("url"));
            assertEquals("postgres", CryptoUtil.decrypt(params(home).getProperty("password"), 2));
        } finally {
            ServerHome.superUser("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
        }
    }
}
