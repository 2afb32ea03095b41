/*
 * Starts a whole server in this JVM on a fresh database, after appending an SSH pattern with ID 2
 * to the Unix log type in CustomPatterns.xml, and tests it through web pages and direct SQL. The
 * pattern page tests act by format id and by log type name, edit and delete patterns and rename
 * the type. Each then restores the name Unix, so the two work in either order. Further tests
 * compare the stored correlation defaults with their in-memory map and check which search groups
 * the search page lists.
 */
package com.adventnet.la.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.Starter;
import com.zoho.za.ela.correlation.CorrelationUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.ServerHome;
import testsupport.WebClient;

/** The log index side of a server started in this JVM: field patterns, correlation defaults, search groups. */
class LogIndexStartTest {

    private static ServerHome home;
    /**
     * Signed in once as admin; its session serves every request.
     */
    private static WebClient browser;

    @BeforeAll
    static void startServer() throws Exception {
        home = new ServerHome();
        home.newDatabase();
        home.useInProcess();
        // Adds pattern 2, with named groups USERNAME and SOURCEIP, inside the criteria and puts it
        // in the pattern order; both edits come before Starter.main starts the server.
        home.replace("server/conf/CustomPatterns.xml", "</Criteria>", "<Pattern Fields=\"USERNAME,SOURCEIP\" ID=\"2\" Name=\"SSH accepted\" isIdentiRule=\"false\">"
                + "<![CDATA[(?i)accepted password for (?<USERNAME>\\S+) from (?<SOURCEIP>\\S+)]]></Pattern></Criteria>");
        home.replace("server/conf/CustomPatterns.xml", "Pattern_Order=\"1\"", "Pattern_Order=\"1,2\"");
        // Runs the server's main entry in this JVM, so query can reach the same database through
        // RelationalAPI.
        Starter.main(new String[0]);
        browser = new WebClient(home.port);
        browser.signIn("admin", "admin");
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        home.close();
    }

    /**
     * Runs a query on the server's own connection and joins the first two columns of each row as
     * a=b, with ; between rows; with no rows it returns an empty string.
     */
    private static String query(String sql) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            StringBuilder rows = new StringBuilder();
            while (rs.next()) {
                rows.append(rows.length() > 0 ? ";" : "").append(rs.getString(1)).append('=').append(rs.getString(2));
            }
            return rows.toString();
        }
    }

    @Test
    void patternPageListsEditsAndDeletes() throws Exception {
        String page = browser.get("/event/CustomPatternList.do");
        // The page embeds the log types as JSON with HTML-escaped quotes, so the match uses
        // &quot;.
        assertTrue(page.contains("&quot;LogType&quot;:&quot;Unix&quot;,&quot;FormatId&quot;:100") && page.contains("failed password for"), page);

        String fields = browser.get("/event/CustomPatternList.do?formatId=100&action=allIndexedFields");
        // Indexed fields come back lower case and comma separated.
        assertEquals(Set.of("username", "processname"), Set.of(fields.split(",")));
        // The rename is checked in FormatDetails and undone at the end of the test.
        assertEquals("true", browser.get("/event/CustomPatternList.do?formatId=100&action=setDispName&dispName=UnixNew"));
        assertEquals("100=UnixNew", query("SELECT FORMATID, FORMATNAME FROM FormatDetails"));

        Path xml = home.file("server/conf/CustomPatterns.xml");
        assertTrue(Files.readString(xml).contains("<Pattern Fields=\"USERNAME\" ID=\"1\""));
        // Deleting pattern 1 removes it from the XML, and a second delete of the same id answers
        // false.
        assertEquals("true", browser.get("/event/CustomPatternList.do?formatId=100&action=delPattern&patternId=1"));
        assertFalse(Files.readString(xml).contains("<Pattern Fields=\"USERNAME\" ID=\"1\""));
        assertEquals("false", browser.get("/event/CustomPatternList.do?formatId=100&action=delPattern&patternId=1"));
        assertEquals("true", browser.get("/event/CustomPatternList.do?formatId=100&action=setDispName&dispName=Unix"));
    }

    @Test
    void patternPageByLogTypeNameWritesTheFile() throws Exception {
        Path xml = home.file("server/conf/CustomPatterns.xml");
        // Renaming a field rewrites both the named group in the regex, which the response shows,
        // and the Fields attribute in the file.
        String edited = browser.get("/event/CustomPatternList.do?logType=Unix&action=editField&patternId=2&fieldName=SOURCEIP&newFieldName=CLIENTIP");
        assertTrue(edited.contains("(?<CLIENTIP>"), edited);
        assertTrue(Files.readString(xml).contains("<Pattern Fields=\"USERNAME,CLIENTIP\" ID=\"2\" Name=\"SSH accepted\" isIdentiRule=\"false\">"));
        // toggleIdentifier flips isIdentiRule from false to true in the file.
        assertEquals("true", browser.get("/event/CustomPatternList.do?logType=Unix&action=toggleIdentifier&patternId=2"));
        assertTrue(Files.readString(xml).contains("ID=\"2\" Name=\"SSH accepted\" isIdentiRule=\"true\""));

        String before = Files.readString(xml);
        // Deleting an unknown id answers false and leaves the file unchanged.
        assertEquals("false", browser.get("/event/CustomPatternList.do?logType=Unix&action=delPattern&patternId=7"));
        assertEquals(before, Files.readString(xml));
        assertEquals("true", browser.get("/event/CustomPatternList.do?logType=Unix&action=delPattern&patternId=2"));
        assertFalse(Files.readString(xml).contains("ID=\"2\" Name=\"SSH accepted\""));

        // A rename by log type name writes the Name attribute and FormatDetails, so the request
        // that sets it back must use the new name UnixRenamed.
        assertEquals("true", browser.get("/event/CustomPatternList.do?logType=Unix&action=setDispName&dispName=UnixRenamed"));
        assertTrue(Files.readString(xml).contains("<LogType FormatId=\"100\" Name=\"UnixRenamed\""));
        assertEquals("100=UnixRenamed", query("SELECT FORMATID, FORMATNAME FROM FormatDetails"));
        assertEquals("true", browser.get("/event/CustomPatternList.do?logType=UnixRenamed&action=setDispName&dispName=Unix"));
    }

    @Test
    void correlationDefaultsAreStoredAndMapped() throws Exception {
        // Both correlation defaults are stored in DAE_ACTIONS, and getQueryMap returns the same
        // name-to-query pairs.
        assertEquals("Account lockouts=(EVENTID:4740);Failed logons=(EVENTID:4625) AND (SEVERITY:failure)",
                query("SELECT NAME, QUERY FROM DAE_ACTIONS ORDER BY NAME"));
        assertEquals(Map.of("Failed logons", "(EVENTID:4625) AND (SEVERITY:failure)", "Account lockouts", "(EVENTID:4740)"),
                new TreeMap<>(CorrelationUtils.getQueryMap()));
    }

    @Test
    void searchListsTheMatchingGroups() throws Exception {
        // Padded search text still finds the IP Address group but not User. With actionFwd=true
        // the heading switches to collected logs, and text that fits no group is echoed back with
        // no group list.
        String page = browser.post("/event/Search.do", "searchText", " 10.0.0.5 ");
        assertTrue(page.contains("<h1>Search groups</h1>") && page.contains("<li>IP Address</li>"), page);
        assertFalse(page.contains("<li>User</li>"), page);
        page = browser.post("/event/Search.do", "searchText", "10.0.0.5", "actionFwd", "true");
        assertTrue(page.contains("<h1>Search groups (collected logs)</h1>") && page.contains("<li>IP Address</li>"), page);
        page = browser.post("/event/Search.do", "searchText", "no group here");
        assertTrue(page.contains("no group here") && !page.contains("searchGroupName"), page);
    }
}
