/*
 * Gives each test its own server home: the constructor copies the home folder tree into a new
 * temporary folder, binds a free port and writes it into conf/server.xml. newDatabase creates a
 * PostgreSQL database and points the copy's database configuration at it, and sql then reads and
 * writes that database, so sql needs newDatabase first. java, script and startServer launch
 * processes inside the copy with their output in out.log and keep each one in a list. close stops
 * those processes and then drops the database, if one was made.
 */
package testsupport;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** A copy of home/ in a temporary folder, with a free web port, and the program's processes run on it. */
public class ServerHome implements AutoCloseable {

    /**
     * Root of the temporary copy; every relative path given to file, write and replace resolves
     * against it.
     */
    public final Path dir;
    public final int port;
    /**
     * Each started process, in start order; close stops them one by one.
     */
    private final List<Process> processes = new ArrayList<>();
    /**
     * Null until newDatabase; close drops a database only when it is set.
     */
    private String database;

    public ServerHome() throws IOException {
        dir = Files.createTempDirectory("home");
        Path source = Path.of("home");
        try (Stream<Path> files = Files.walk(source)) {
            // The cast lets the stream feed a for-each loop whose body may throw IOException;
            // Files.walk yields a folder before its contents, so each target's parent exists
            // before a file is copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                // Maps home/conf/server.xml to dir/conf/server.xml; the source root itself
                // relativizes to "" and maps to dir.
                Path target = dir.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Port 0 makes the system pick a free port; the socket is closed at once so the server
        // started later can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Replaces every port="8400" in server.xml; without a match the file is written back
        // unchanged.
        replace("conf/server.xml", "port=\"8400\"", "port=\"" + port + "\"");
    }

    /** Points this home at a new, empty database on the local PostgreSQL (dropped on close). */
    public String newDatabase() throws Exception {
        // For port 51234 this gives a name such as test_1f3a9c_51234; lower-case hex digits and
        // underscores keep it a valid unquoted identifier.
        database = "test_" + Long.toHexString(System.nanoTime()) + "_" + port;
        // Owned by logserver so that sql, which connects as logserver, may create and use tables
        // in it.
        superUser("CREATE DATABASE " + database + " OWNER logserver");
        replace("conf/database_params.conf", "/logserver?", "/" + database + "?");
        return database;
    }

    /**
     * Connects to the postgres maintenance database, since a database cannot be created or dropped
     * from a connection to itself.
     */
    public static void superUser(String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", "postgres");
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /** Runs a statement on this home's database; a query ("select ...") gives the first column of each row, joined by ";". */
    public String sql(String query) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + database, "logserver", "logserver");
             Statement statement = connection.createStatement()) {
            // Only a lower-case "select" prefix counts as a query; "SELECT ..." is executed and
            // gives "". Rows a and b give "a;b", no rows give "", and a null value appears as
            // "null".
            if (!query.startsWith("select")) {
                statement.execute(query);
                return "";
            }
            StringJoiner rows = new StringJoiner(";");
            try (ResultSet rs = statement.executeQuery(query)) {
                while (rs.next()) {
                    rows.add(rs.getString(1));
                }
            }
            return rows.toString();
        }
    }

    /** Makes this home the one of the test's own process (persistence reads its conf). */
    public ServerHome useInProcess() {
        // Sets a JVM-wide property, so it stays in effect for later tests in the same JVM.
        System.setProperty("server.home", dir.toString());
        return this;
    }

    public Path file(String relative) {
        return dir.resolve(relative);
    }

    public void write(String relative, String text) throws IOException {
        Files.createDirectories(file(relative).getParent());
        Files.writeString(file(relative), text);
    }

    /**
     * Fails with an IOException when the file does not exist.
     */
    public void replace(String relative, String from, String to) throws IOException {
        write(relative, Files.readString(file(relative)).replace(from, to));
    }

    public static String classPath() throws IOException {
        // The build folder defaults to "target"; trim drops the trailing newline of classpath.txt.
        String build = System.getProperty("build.dir", "target");
        return build + "/classes" + File.pathSeparator
                + Files.readString(Path.of(build, "classpath.txt")).trim();
    }

    /** Starts a Java main class with server.home set to this home; output goes to out.log. */
    public Process java(String mainClass, String... args) throws IOException {
        // Uses the JVM running the tests, with server.home and the native library path inside the
        // copy.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dserver.home=" + dir, "-Djava.library.path=" + file("lib/native"), "-cp", classPath(), mainClass));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into out.log, and each start rewrites that file, so output
        // shows only the latest process.
        Process process = new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(file("out.log").toFile()).start();
        processes.add(process);
        return process;
    }

    /** Runs a script of this home (e.g. tools/restoreData.sh) on the build's classes; output goes to out.log. */
    public Process script(String script, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of("bash", file(script).toString()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(file("out.log").toFile());
        // An absolute path, since the script runs with the copy as its working folder.
        builder.environment().put("TARGET", Path.of(System.getProperty("build.dir", "target")).toAbsolutePath().toString());
        Process process = builder.start();
        processes.add(process);
        return process;
    }

    public String output() throws IOException {
        return Files.readString(file("out.log"));
    }

    /** Runs the server start as home/bin/run.sh does, until the status servlet answers that the start has ended. */
    public Process startServer() throws Exception {
        Process process = java("com.adventnet.mfw.Starter");
        // Gives up after 90 seconds, or sooner when the process ends, and then throws with the
        // log.
        long end = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < end && process.isAlive()) {
            try {
                // Connection refusals and error statuses both arrive as IOException and are
                // retried every 200 ms.
                if (get("/event/servlet/LAServerStatusServlet").equals("LogAnalyzerServerRunning")) {
                    return process;
                }
            } catch (IOException notYet) {
                // the port is not open yet, or the start has not ended
            }
            Thread.sleep(200);
        }
        throw new IllegalStateException("server did not start:\n" + output());
    }

    public static int waitFor(Process process) throws InterruptedException {
        // Waits up to 60 seconds, then kills the process and throws.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("process did not end");
        }
        return process.exitValue();
    }

    public String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        try {
            // getInputStream throws an IOException for an error status (400 or above), so get
            // never returns an error body.
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public void close() throws Exception {
        for (Process process : processes) {
            // A normal termination request first, then a forced kill after 20 seconds.
            process.destroy();
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
        if (database != null) {
            // WITH (FORCE) ends sessions still open on the database so the drop does not fail
            // because of them.
            superUser("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
        }
    }
}
