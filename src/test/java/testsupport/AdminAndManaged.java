/*
 * Sets up two server homes with their own databases, writing enterprise.txt so one runs as AS and
 * the other as DS pointed at the first one's port. Tests start each home, wait until its server
 * type appears in its database, then run the registration tool in the managed home; sql, value and
 * await query Postgres directly and poll until a condition holds.
 */
package testsupport;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** An admin server and a managed server home (each its own port and database), set up as the README says. */
public class AdminAndManaged implements AutoCloseable {

    public final ServerHome admin = new ServerHome();
    public final ServerHome managed = new ServerHome();
    public final String adminDb;
    public final String managedDb;

    public AdminAndManaged() throws Exception {
        adminDb = admin.newDatabase();
        admin.write("enterprise.txt", "server.type=AS\n");
        managedDb = managed.newDatabase();
        // The managed home gets the admin's host, port and protocol as well as its own port, so
        // both must run on the ports of these homes.
        managed.write("enterprise.txt", "server.type=DS\nadminserver.hostname=localhost\nadminserver.webserver.port=" + admin.port
                + "\nadminserver.webserver.protocol=http\ncontext=event\nwebserver.port=" + managed.port
                + "\nwebserver.protocol=http\nCollectorIP=localhost\n");
    }

    /** Starts the server and waits until its start-up hook stored its server type. */
    public static void start(ServerHome home, String database, String serverType) throws Exception {
        home.startServer();
        // The start-up hook writes server.type into systemconfigurations, so polling it for up to
        // 60 seconds tells when start-up has reached that point.
        await("server type " + serverType, () -> serverType.equals(value(database, "SELECT conf_value FROM systemconfigurations WHERE conf_name = 'server.type'")), 60);
    }

    /** Registers the managed server with the admin server (DistributedStartUpUtil); its exit code. */
    public int register() throws Exception {
        // Runs the tool in the managed home and blocks until it exits.
        return ServerHome.waitFor(managed.java("com.adventnet.la.distributed.DistributedStartUpUtil"));
    }

    public static List<List<Object>> sql(String database, String sql, Object... params) throws Exception {
        // stringtype=unspecified sends string parameters untyped, so Postgres can cast them to the
        // column's type, for example a number passed as a String.
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + database + "?stringtype=unspecified", "logserver", "logserver");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            List<List<Object>> rows = new ArrayList<>();
            // execute returns false for updates, which then return an empty list.
            if (statement.execute()) {
                try (ResultSet rs = statement.getResultSet()) {
                    while (rs.next()) {
                        List<Object> row = new ArrayList<>();
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            row.add(rs.getObject(i));
                        }
                        rows.add(row);
                    }
                }
            }
            return rows;
        }
    }

    /** The first value of the query's first row; null when there is none. */
    public static Object value(String database, String sql, Object... params) throws Exception {
        List<List<Object>> rows = sql(database, sql, params);
        return rows.isEmpty() ? null : rows.get(0).get(0);
    }

    public static void await(String what, Callable<Boolean> condition, int seconds) throws Exception {
        // The deadline is checked only after a false result, and a condition that throws ends the
        // wait with its exception; with 60 seconds it polls every 250 ms, about 240 times.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(250);
        }
    }

    @Override
    public void close() throws Exception {
        // The admin home is closed even when closing the managed one throws.
        try {
            managed.close();
        } finally {
            admin.close();
        }
    }
}
