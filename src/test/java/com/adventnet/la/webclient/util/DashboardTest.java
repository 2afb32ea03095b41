/*
 * Starts a full server whose log index node listens on a free port, seeds hosts in Postgres and
 * five events in today's daily index, then checks the JSON of the host overlay, dashboard graph
 * and chart-click actions against those counts. Host 5 is a grouped Windows host, host 6 exists
 * without details or group, and host 7 is only in the index. All events carry one fixed time, now,
 * and the queries span an hour either side of it, so each check sees the same data. The server and
 * its data live for the whole class.
 */
package com.adventnet.la.webclient.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.ServerHome;
import testsupport.WebClient;

/** The dashboard actions on a started server whose log index node holds four events of today. */
class DashboardTest {

    private static ServerHome home;
    private static String database;
    private static WebClient admin;
    /**
     * Read once at class load; both the event TIME and range derive from it, so the events fall
     * inside the window from now − 3600000 to now + 3600000 ms.
     */
    private static long now = System.currentTimeMillis();
    private static String range = "fromTimeForESQuery=" + (now - 3600000) + "&toTimeForESQuery=" + (now + 3600000);

    @BeforeAll
    static void start() throws Exception {
        home = new ServerHome();
        database = home.newDatabase();
        int esPort;
        // Binding port 0 lets the OS pick a free port; the socket is closed again so the index
        // node can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            esPort = socket.getLocalPort();
        }
        // Points the node's HTTP port in the copied config at that free port before the server
        // starts.
        home.write("conf/system_properties.conf", Files.readString(home.file("conf/system_properties.conf"))
                .replace("es.http.port=9200", "es.http.port=" + esPort));
        home.startServer();
        admin = new WebClient(home.port);
        admin.get("/event/");
        admin.signIn("admin", "admin");
        // Host 5 is in group 1, renamed Servers, and has Windows details; host 6 has neither,
        // which the graph tests rely on.
        sql("INSERT INTO Hosts (HOST_ID, HOST_NAME) VALUES (5, 'web1'), (6, 'db1')",
                "INSERT INTO HostDetails (HOST_ID, IMAGE, TYPE) VALUES (5, 'windows.png', 'Windows')",
                "UPDATE HostGroup SET NAME = 'Servers' WHERE ID = 1",
                "INSERT INTO HostGroupMapping (HOSTID, GROUPID) VALUES (5, 1)");
        admin.get("/event/ESHostDetails.do?from=0&to=0&host=5"); // starts the node
        // The index name is logs_ plus today's UTC date as yyyyMMdd; refresh=true makes each
        // document searchable once the POST returns, so the tests need no wait.
        String index = "http://127.0.0.1:" + esPort + "/logs_" + LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE) + "/_doc?refresh=true";
        String logon = "\"HOSTID\":5,\"SEVERITY\":\"Information\",\"EVENTID\":\"4624\",\"TYPE\":\"security\"";
        // Two 4624 logons and one 4625 error for host 5, one information event for host 6 and one
        // for host 7, which is not in Hosts.
        for (String event : new String[] {logon, logon, "\"HOSTID\":5,\"SEVERITY\":\"Error\",\"EVENTID\":\"4625\"", "\"HOSTID\":6,\"SEVERITY\":\"Information\"",
                "\"HOSTID\":7,\"SEVERITY\":\"Information\",\"MESSAGE\":\"The backup was finished\""}) {
            HttpResponse<String> created = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(index))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("{\"TIME\":" + now + ",\"SOURCE\":\"Security\"," + event + "}")).build(),
                    HttpResponse.BodyHandlers.ofString());
            // 201 means the document was created; otherwise the node's reply is shown as the
            // failure message.
            assertEquals(201, created.statusCode(), created.body());
        }
    }

    @AfterAll
    static void stop() throws Exception {
        home.close();
    }

    /**
     * Writes straight to the server's Postgres database, bypassing the web app.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + database, "logserver", "logserver");
             Statement statement = connection.createStatement()) {
            for (String query : statements) {
                statement.execute(query);
            }
        }
    }

    /**
     * similar compares objects regardless of key order, so the server may order keys as it likes;
     * the actual body is the failure message.
     */
    private static void assertJson(String expected, String actual) {
        assertTrue(new JSONObject(expected).similar(new JSONObject(actual)), actual);
    }

    private static String chart(String query) throws Exception {
        return admin.get("/event/ChartQueryUtil.do?" + query);
    }

    @Test
    void hostOverlayCountsEventsPerSourceAndTheImportantOnes() throws Exception {
        String noneElse = "\"Successful User Logoffs\":0,\"Audit Policy Changed\":0,\"Audit Logs Cleared\":0,"
                + "\"User Account Changes\":0,\"Locked User Accounts\":0,\"SceCli Group Policy\":0";
        String hours = "from=" + (now - 3600000) + "&to=" + (now + 3600000);
        // Host 5: the two logons count as Information and as successful logons, the 4625 event as
        // Error and an unsuccessful logon; the six other important-event names are present with 0.
        assertJson("{\"allEvent\":{\"Security\":{\"Information\":2,\"Error\":1}},\"impEvent\":{\"Successful User Logons\":2,"
                + "\"Unsuccessful User Logons\":1," + noneElse + "}}", admin.get("/event/ESHostDetails.do?" + hours + "&host=5"));
        // Host 9 has no events: an empty source map, but every important-event name is still
        // listed with 0.
        assertJson("{\"allEvent\":{},\"impEvent\":{\"Successful User Logons\":0,\"Unsuccessful User Logons\":0," + noneElse + "}}",
                admin.get("/event/ESHostDetails.do?" + hours + "&host=9"));
        // Host 7 is counted from the index alone even though it is absent from Hosts.
        assertJson("{\"allEvent\":{\"Security\":{\"Information\":1}},\"impEvent\":{\"Successful User Logons\":0,\"Unsuccessful User Logons\":0,"
                + noneElse + "}}", admin.get("/event/ESHostDetails.do?" + hours + "&host=7"));
        // Without a to parameter the action answers with an empty body.
        assertEquals("", admin.get("/event/ESHostDetails.do?from=" + now + "&host=5"));
    }

    @Test
    void dashboardGraphCountsSeveritiesOfTheAccessibleHosts() throws Exception {
        // Only host 5's three events are counted; the information events of hosts 6 and 7 are left
        // out.
        assertJson("{\"aggregations\":[{\"name\":\"AllSeverityOverview\",\"values\":[{\"name\":\"Information\",\"total\":2},"
                + "{\"name\":\"Error\",\"total\":1}]}]}", chart(range + "&eventName=AllSeverityOverview&type=Dashboard"));
        JSONObject trend = new JSONObject(chart(range + "&eventName=AllHourlyTrendOverview&type=Dashboard"));
        // A two-hour span gives hourly buckets, and the first bucket holds all three counted
        // events since they share one timestamp.
        assertEquals("hour", trend.getString("interval"));
        assertEquals(3, trend.getJSONArray("aggregations").getJSONObject(0).getJSONArray("values").getJSONObject(0).getLong("total"));
    }

    @Test
    void chartClickJoinsHostCountsWithHostsAndGroups() throws Exception {
        // Host 5's two information events are summed under its group name in graph and listed per
        // host in table, with details from Hosts and HostDetails.
        assertJson("{\"graph\":[{\"name\":\"Servers\",\"total\":2}],\"table\":[{\"hostID\":5,\"total\":2,\"hostName\":\"web1\","
                + "\"logo\":\"windows.png\",\"osType\":\"Windows\",\"hostGroup\":\"Servers\"}]}",
                chart(range + "&eventName=AllSeverityOverview&type=ChartClick&selectedSubEvents=Information"));
        // A range long before the indexed events gives empty graph and table arrays.
        assertJson("{\"graph\":[],\"table\":[]}", chart("fromTimeForESQuery=1000000000000&toTimeForESQuery=1000003600000"
                + "&eventName=AllSeverityOverview&type=ChartClick&selectedSubEvents=Information"));
    }

    @Test
    void fimGraphCountsOnlyHostsWithAFimFormat() throws Exception {
        String fim = range + "&eventName=FIMEventsOverview&type=Dashboard";
        // No host has a FIM format yet, so the values list is empty.
        assertJson("{\"aggregations\":[{\"name\":\"FIMEventsOverview\",\"values\":[]}]}", chart(fim));
        // Configures a FIM format for host 5; these rows stay for the rest of the class.
        sql("INSERT INTO ELALogFormatDetails VALUES (1, 'FIM')", "INSERT INTO ELAConfiguredLogCollection VALUES (1)",
                "INSERT INTO ELAConfiguredLogFormats VALUES (1, 5, 1)");
        assertEquals(2, new JSONObject(chart(fim)).getJSONArray("aggregations").getJSONObject(0).getJSONArray("values").length());
    }

    @Test
    void histogramIntervalIsTheLargestUnitBelowTheSpan() {
        // The interval is one unit below the span: an hour gives minutes, a year gives months, and
        // a second, with nothing below it, gives 0.
        assertEquals(ChartQueryUtil.MINUTE, ChartQueryUtil.analyzerForHistogram(ChartQueryUtil.HOUR));
        assertEquals(ChartQueryUtil.MONTH, ChartQueryUtil.analyzerForHistogram(ChartQueryUtil.YEAR));
        assertEquals(0, ChartQueryUtil.analyzerForHistogram(ChartQueryUtil.SECOND));
    }
}
