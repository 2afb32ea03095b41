/*
 * Tests user administration and the admin pages against one server process started for the class
 * and signed in once as admin. A loopback HTTP server is written into the server's system
 * properties as its HTTP proxy before start, so outgoing uploads reach it and get uploadReply
 * back. The database persists across tests, so each test adds users under names of its own.
 * keepsWorkingHoursOverARestart has the highest order and restarts the server, so it runs after
 * the rest.
 */
package com.adventnet.la.webclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import testsupport.ServerHome;
import testsupport.WebClient;

/** User administration and the small admin pages, on one started server (the restart comes last). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UserAdministrationTest {

    private static ServerHome home;
    /**
     * The process from the first startServer; the restart test destroys it.
     */
    private static Process server;
    private static WebClient admin;
    private static HttpServer uploadPeer;
    /**
     * volatile because the HTTP server's handler thread reads it while test methods set it.
     */
    private static volatile String uploadReply = "";

    @BeforeAll
    static void start() throws Exception {
        // Bound to loopback port 0 so a free port is picked, read back when the proxy setting is
        // written.
        uploadPeer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        uploadPeer.createContext("/", exchange -> {
            // The request body is read in full before the reply, so the upload finishes sending
            // first.
            exchange.getRequestBody().readAllBytes();
            byte[] reply = uploadReply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        uploadPeer.start();
        home = new ServerHome();
        home.newDatabase();
        // The proxy host and port are appended before startServer, so the server starts with its
        // outgoing HTTP pointed at uploadPeer.
        home.write("conf/system_properties.conf", Files.readString(home.file("conf/system_properties.conf"))
                + "http.proxyHost=127.0.0.1\nhttp.proxyPort=" + uploadPeer.getAddress().getPort() + "\n");
        server = home.startServer();
        admin = signedIn("admin", "admin");
    }

    @AfterAll
    static void stop() throws Exception {
        home.close();
        uploadPeer.stop(0);
    }

    private static WebClient signedIn(String user, String password) throws Exception {
        WebClient browser = new WebClient(home.port);
        // The first GET comes before signing in, the same order frameOptions follows with its own
        // cookie-holding client.
        browser.get("/event/");
        browser.signIn(user, password);
        return browser;
    }

    private static String addUser(WebClient by, String name, String group, String device) throws Exception {
        // Every added user gets the password Secret1, and the device argument is sent as
        // selectedDevices.
        return by.post("/event/UserManagement.do", "addField", "true", "userName", name, "password", "Secret1", "userGroup", group,
                "email", name + "@example.com", "domainName", "", "productName", "eventlog", "selectedDevices", device);
    }

    private static String userId(String name) throws Exception {
        // home.sql returns the result as text; an unknown name gives an empty string, which the
        // mallory check relies on.
        return home.sql("select user_id from aaalogin where name = '" + name + "'");
    }

    @Test
    void addedUserSignsInWithHerDeviceViewAndAnOperatorAddsNoOne() throws Exception {
        assertTrue(addUser(admin, "alice", "Operator", "1").contains("Result: success"));
        // An Operator's view resource is the device given, while an Administrator gets 1=1
        // whatever device was passed.
        assertEquals("1", home.sql("select view_resource from userresourceview where user_id = " + userId("alice")));
        addUser(admin, "root2", "Administrator", "1");
        assertEquals("1=1", home.sql("select view_resource from userresourceview where user_id = " + userId("root2")));

        WebClient alice = signedIn("alice", "Secret1");
        String page = alice.get("/event/");
        assertTrue(page.contains("Signed in as alice (Operator).") && page.contains("Device view: 1"), page);
        // An Operator posting to UserManagement.do gets an error, and no login row is made.
        assertTrue(addUser(alice, "mallory", "Administrator", "1").contains("Result: error"));
        assertEquals("", userId("mallory"));
    }

    @Test
    void editedPasswordIsTheOnlyOneThatSignsIn() throws Exception {
        addUser(admin, "carol", "Operator", "1");
        // With addField false the user is named by userID, and changePassword true with a new
        // password replaces Secret1.
        String page = admin.post("/event/UserManagement.do", "addField", "false", "userID", userId("carol"), "userName", "carol",
                "changePassword", "true", "password", "Secret2", "next", "success");
        assertTrue(page.contains("Result: success"), page);
        // A page that still shows the j_password field means the sign-in did not take.
        assertTrue(signedIn("carol", "Secret1").get("/event/").contains("j_password"));
        assertTrue(signedIn("carol", "Secret2").get("/event/").contains("Signed in as carol"));
    }

    @Test
    void listsUsersWithRoleStatusAndDevicesFilteredByRoleAndLetter() throws Exception {
        addUser(admin, "dave", "Operator", "1");
        String list = admin.get("/event/UserMgmt.do");
        assertTrue(list.contains("<td>admin</td><td>1</td><td>Administrator</td><td>ACTIVE</td>"), list);
        assertTrue(list.contains("<td>dave</td><td>" + userId("dave") + "</td><td>Operator</td><td>ACTIVE</td><td>,WindowsGroup</td><td>1</td>"), list);
        // roleId filters the list by the id read from aaarole, and alpha filters it by first
        // letter; both leave admin out here.
        String operators = admin.get("/event/UserMgmt.do?roleId=" + home.sql("select role_id from aaarole where name = 'Operator'"));
        assertTrue(operators.contains("<td>dave</td>") && !operators.contains("<td>admin</td>"), operators);
        String letterD = admin.get("/event/UserMgmt.do?alpha=D");
        assertTrue(letterD.contains("<td>dave</td>") && !letterD.contains("<td>admin</td>"), letterD);
    }

    @Test
    void disablesEnablesChangesRoleAndDevicesAndDeletesUsers() throws Exception {
        addUser(admin, "erin", "Operator", "1");
        String id = userId("erin");
        // After Status=ACTIVE erin cannot sign in, and after Status=DISABLED she can, as the next
        // assertions show.
        assertEquals("SUCCESS", admin.get("/event/UserMgmt.do?doAction=enabledisable&userIds=" + id + "&Status=ACTIVE"));
        assertTrue(signedIn("erin", "Secret1").get("/event/").contains("j_password"));
        assertEquals("SUCCESS", admin.get("/event/UserMgmt.do?doAction=enabledisable&userIds=" + id + "&Status=DISABLED"));
        WebClient erin = signedIn("erin", "Secret1");
        assertTrue(erin.get("/event/").contains("Signed in as erin"));
        // Signed in as an Operator, erin gets a user list without admin.
        assertFalse(erin.get("/event/UserMgmt.do").contains("<td>admin</td>"));

        // assignRole Administrator widens her view resource to 1=1; assignDevice then narrows it
        // to the list 2,3.
        assertTrue(admin.get("/event/UserMgmt.do?doAction=assignRole&userIds=" + id + "&roleName=Administrator").contains("<td>erin</td><td>" + id + "</td><td>Administrator</td>"));
        assertEquals("1=1", home.sql("select view_resource from userresourceview where user_id = " + id));
        admin.get("/event/UserMgmt.do?doAction=assignDevice&userIds=" + id + "&selDevices=2,3");
        assertEquals("2,3", home.sql("select view_resource from userresourceview where user_id = " + id));
        assertEquals("SUCCESS", admin.get("/event/UserMgmt.do?doAction=delete&userIds=" + id));
        // Both counts come back from one call as '0;0', two result rows joined by a semicolon:
        // delete removes the login row and the view row.
        assertEquals("0;0", home.sql("select count(*) from aaalogin where name = 'erin' union all select count(*) from userresourceview where user_id = " + id));
    }

    @Test
    void checksNamesPortsDirectoriesAndHosts() throws Exception {
        String check = "/event/CheckAvailability.do?paramName=";
        assertEquals("Already Exists", admin.get(check + "userName&paramValue=admin"));
        assertEquals("New One", admin.get(check + "userName&paramValue=bob"));
        // The server's own HTTP port counts as in use.
        assertEquals("Port Already in use", admin.get(check + "port&paramValue=" + home.port));
        // The directory check creates the path it is given, as the disk check next confirms.
        assertEquals("Directory successfully created", admin.get(check + "directory&paramValue=" + home.file("made/here")));
        assertTrue(Files.isDirectory(home.file("made/here")));
        // Host 901 on loopback starts with status 1; a reachable ping sets it to 0.
        home.sql("insert into hosts (host_id, host_name, host_ipaddress) values (901, 'loopback', '127.0.0.1')");
        home.sql("insert into hostdetails (host_id, type, status) values (901, 'Windows', 1)");
        assertEquals("Reachable", admin.get(check + "ping&paramValue=127.0.0.1"));
        assertEquals("0", home.sql("select status from hostdetails where host_id = 901"));
        // A client that never signed in gets the login form instead of a check result.
        assertTrue(new WebClient(home.port).get(check + "userName&paramValue=admin").contains("j_password"));
    }

    @Test
    void looksUpAColumnAndRunsReadOnlyQueries() throws Exception {
        // A match returns the requested column as a one-key JSON object; no match returns an empty
        // body.
        assertEquals("{\"LOGIN_ID\":\"1\"}", admin.get("/event/QueryDBUtil.do?tableName=AaaLogin&columnName=NAME&value=admin&reqColumnName=LOGIN_ID"));
        assertEquals("", admin.get("/event/QueryDBUtil.do?tableName=AaaLogin&columnName=NAME&value=nobody&reqColumnName=LOGIN_ID"));
        addUser(admin, "frank", "Operator", "1");
        // An Operator gets an empty body even when the row matches.
        assertEquals("", signedIn("frank", "Secret1").get("/event/QueryDBUtil.do?tableName=AaaLogin&columnName=NAME&value=admin&reqColumnName=LOGIN_ID"));
        assertTrue(admin.get("/event/jsp/RunQuery.jsp?query=select+name+from+aaalogin").contains("<td>admin</td>"));
        // RunQuery.jsp refuses a query on aaapassword, runs the aaalogin one and shows database
        // errors such as an unknown column.
        assertTrue(admin.get("/event/jsp/RunQuery.jsp?query=select+password+from+aaapassword").contains("Cannot execute this query"));
        String badColumn = admin.get("/event/jsp/RunQuery.jsp?query=select+nosuch+from+aaalogin");
        assertTrue(badColumn.contains("column \"nosuch\" does not exist"), badColumn);
    }

    @Test
    void sendsATestSms() throws Exception {
        // %2B is the URL-encoded '+', so the number reaches the server log with its plus sign.
        assertEquals("Success", admin.get("/event/SendMessage.do?com_port=/dev/ttyS0&to_number=%2B15550100"));
        assertTrue(home.output().contains("SMS to +15550100 through port /dev/ttyS0"));
    }

    @Test
    void buildsTheSupportBundleAndUploadsAFile() throws Exception {
        // The reply names the bundle, a gzip-compressed zip, by a path relative to webapps/event;
        // cutting 'Success,./' off the front locates it on disk.
        String reply = admin.post("/event/Support.do", "action", "file", "userType", "Trial", "userName", "T", "companyName", "C");
        assertTrue(reply.matches("Success,\\./support/Support_.*\\.zip\\.gz"), reply);
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new GZIPInputStream(new FileInputStream(
                home.file("webapps/event/" + reply.substring("Success,./".length())).toFile())))) {
            // Each entry is read to its end into a name-to-text map, so the checks below can look
            // inside DBInfo.txt and build.properties.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertTrue(entries.containsKey("logs/wrapper.conf") && entries.get("logs/DBInfo.txt").contains("aaalogin"), entries.keySet().toString());
        assertTrue(entries.get("logs/build.properties").contains("userType=Trial"));
        // Once a bundle exists, a plain GET reports the existing file.
        assertTrue(admin.get("/event/Support.do").contains("result=existingFile"));

        // The upload is given the relative path exactly as the server returned it.
        String file = reply.substring("Success,".length());
        uploadReply = "<html>Your request file has been uploaded</html>";
        // Success needs both the bundle file and an accepting reply: a file outside the bundle
        // path fails, and the bundle fails too once the reply changes.
        assertTrue(admin.post("/event/UploadFile.do", "uploadfile", file).contains("OutputResult=Success"));
        assertTrue(admin.post("/event/UploadFile.do", "uploadfile", home.file("server/conf/wrapper.conf").toString()).contains("OutputResult=Failure"));
        uploadReply = "<html>Refused</html>";
        assertTrue(admin.post("/event/UploadFile.do", "uploadfile", file).contains("OutputResult=Failure"));
    }

    /**
     * A fresh HttpClient with its own cookie manager keeps the sign-in session for the UserMgmt.do
     * request. The method returns that response's X-Frame-Options header, if one is sent.
     */
    private static Optional<String> frameOptions(String parentApp) throws Exception {
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String base = "http://localhost:" + home.port + "/event/";
        client.send(HttpRequest.newBuilder(URI.create(base)).build(), HttpResponse.BodyHandlers.discarding());
        client.send(HttpRequest.newBuilder(URI.create(base + "j_security_check")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("j_username=admin&j_password=admin")).build(), HttpResponse.BodyHandlers.discarding());
        return client.send(HttpRequest.newBuilder(URI.create(base + "UserMgmt.do?Log360_Request=" + parentApp)).build(),
                HttpResponse.BodyHandlers.discarding()).headers().firstValue("X-Frame-Options");
    }

    @Test
    void storesFlagsSavesThePromptAndLetsTheParentApplicationFrameThePage() throws Exception {
        // mode=submit with firewall=addFirewall stores addProfile true, and alerts=x leaves
        // addAlert false; a read without mode returns the same flags.
        String stored = admin.get("/event/StoreDefaultConfigurations.do?mode=submit&module=Firewall&firewall=addFirewall&alerts=x");
        assertTrue(stored.contains("addProfile=true") && stored.contains("addAlert=false"), stored);
        String read = admin.get("/event/StoreDefaultConfigurations.do?module=Firewall");
        assertTrue(read.contains("addProfile=true") && read.contains("addAlert=false"), read);

        assertTrue(admin.get("/event/ShowUserDetails.do").contains("showUserDetails=true"));
        // Passing requestid saves the prompt, written to loginData.properties as
        // showUserDetails=false.
        assertTrue(admin.get("/event/ShowUserDetails.do?requestid=1").contains("userDetails=saved"));
        assertTrue(Files.readString(home.file("server/conf/loginData.properties")).contains("showUserDetails=false"));

        // With PARENT_APP_SEQNO 42 stored, a request carrying 41 gets no X-Frame-Options header at
        // all, while 42 gets the header with an empty value.
        home.sql("insert into systemconfigurations (conf_name, conf_value) values ('PARENT_APP_SEQNO', '42')");
        assertEquals(Optional.empty(), frameOptions("41"));
        assertEquals(Optional.of(""), frameOptions("42"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void keepsWorkingHoursOverARestart() throws Exception {
        String hours = "/event/WorkingHourConfig.do?updateWorkingHour=true&radioSelect=";
        // advHours takes a comma list with ranges, so '8-10,14' expands to 8,9,10,14.
        assertTrue(admin.get(hours + "advanced&advHours=8-10,14").contains("Hours: 8,9,10,14"));
        String wrong = admin.get(hours + "general&workingHourStart=25&workingHourEnd=17");
        // Start 25 is out of range, so the page reports the pair and keeps the earlier advanced
        // hours.
        assertTrue(wrong.contains("Invalid Range Entries   25-17") && wrong.contains("Hours: 8,9,10,14"), wrong);
        // A general range includes both ends: 9 to 17 gives nine hours.
        assertTrue(admin.get(hours + "general&workingHourStart=9&workingHourEnd=17").contains("Hours: 9,10,11,12,13,14,15,16,17"));

        // destroy and waitFor end the first process before a second starts on the same home. After
        // the restart the page shows the last valid general hours, with advanced off.
        server.destroy();
        server.waitFor();
        home.startServer();
        String page = signedIn("admin", "admin").get("/event/WorkingHourConfig.do");
        assertTrue(page.contains("Advanced: false") && page.contains("Hours: 9,10,11,12,13,14,15,16,17"), page);
    }
}
