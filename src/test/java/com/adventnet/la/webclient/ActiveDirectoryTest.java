/*
 * Sets up an in-memory LDAP directory holding an example.com domain, the organizational units
 * Sales (users jdoe and asmith) and IT (user bob), and an Admins group with bob as member. The
 * server's ActiveDirectory.servers property is pointed at that directory before the server starts,
 * and an admin WebClient is signed in. Ordered steps then post the import page and the settings
 * page through that client and check the outcome in the database with home.sql, whose rows come
 * back joined by ";" and whose columns are concatenated in the queries. Users, OUs, schedules and
 * settings left by one step are the starting point of the next.
 */
package com.adventnet.la.webclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.la.util.EnDecryptImplSingleton;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import testsupport.ServerHome;
import testsupport.WebClient;

/** Active Directory import and settings on one started server, against an in-memory directory; each step builds on the one before. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ActiveDirectoryTest {

    /**
     * The bind account and its password "secret" are added as extra credentials; this is the
     * domain user every import form posts.
     */
    private static final String BIND = "cn=admin,dc=example,dc=com";
    /**
     * Lists each imported login as "name loginDomain discoveredDomain", sorted, so a single string
     * compares the whole user set.
     */
    private static final String USERS = "select l.name || ' ' || l.domainname || ' ' || d.name from aaalogin l"
            + " join logintodomainmapping m on m.loginid = l.login_id join discovereddomains d on d.did = m.domainid order by 1";
    private static InMemoryDirectoryServer directory;
    private static ServerHome home;
    private static WebClient admin;

    @BeforeAll
    static void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // A null schema turns off schema checking, so entries with object classes such as user and
        // group are accepted without definitions.
        config.setSchema(null);
        config.addAdditionalBindCredentials(BIND, "secret");
        // Listens on loopback at a free port chosen by the OS; getListenPort gives the port
        // actually used.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        for (String ou : new String[] {"Sales", "IT"}) {
            directory.add("dn: ou=" + ou + ",dc=example,dc=com", "objectClass: organizationalUnit", "ou: " + ou);
        }
        addUser("jdoe", "Sales");
        addUser("asmith", "Sales");
        addUser("bob", "IT");
        directory.add("dn: cn=Admins,dc=example,dc=com", "objectClass: group", "cn: Admins", "member: cn=bob,ou=IT,dc=example,dc=com");
        // The directory must accept connections before the server starts and reads the property.
        directory.startListening();

        home = new ServerHome();
        home.newDatabase();
        // The property is appended to the existing file so the other system settings stay as they
        // were.
        home.write("conf/system_properties.conf", Files.readString(home.file("conf/system_properties.conf"))
                + "ActiveDirectory.servers=localhost:" + directory.getListenPort() + "\n");
        home.startServer();
        admin = new WebClient(home.port);
        admin.get("/event/");
        admin.signIn("admin", "admin");
    }

    @AfterAll
    static void stop() throws Exception {
        home.close();
        directory.shutDown(true);
    }

    private static void addUser(String name, String ou) throws Exception {
        directory.add("dn: cn=" + name + ",ou=" + ou + ",dc=example,dc=com", "objectClass: person", "objectClass: user",
                "cn: " + name, "sAMAccountName: " + name);
    }

    /** The import page's form, with the fields it always posts. */
    private static String importPage(String next, String password, String... more) throws Exception {
        // Fields the page always posts, with the domain controller set to the in-memory directory;
        // extra pairs are added after them and may repeat a name, as with two selectedOUs.
        List<String> pairs = new ArrayList<>(List.of("next", next, "domainName", "example.com", "newdomainName", "example.com",
                "domainController", "localhost:" + directory.getListenPort(), "domainUser", BIND, "domainPassword", password,
                "secondaryDC", "", "staticUsers", "", "userGroups", "", "staticOUs", "", "isStatic", "", "treeView", "true"));
        pairs.addAll(List.of(more));
        return admin.post("/event/ImportADUser.do", pairs.toArray(new String[0]));
    }

    private static String settings(String query) throws Exception {
        return admin.get("/event/ActiveDirectory.do?" + query);
    }

    /**
     * Reads one value from the SystemConfigurations table by name.
     */
    private static String conf(String name) throws Exception {
        return home.sql("select conf_value from systemconfigurations where conf_name = '" + name + "'");
    }

    @Test
    @Order(1)
    void rescanAddsTheDomainOfTheDirectoryOnce() throws Exception {
        // A rescan run twice still leaves one discovered domain, with type 2.
        admin.get("/event/ImportADUser.do?next=rescan");
        assertTrue(admin.get("/event/ImportADUser.do?next=rescan").contains("Domains: [example.com]"));
        assertEquals("example.com 2", home.sql("select name || ' ' || type from discovereddomains"));
    }

    @Test
    @Order(2)
    void readsTheOuAndGroupTreeAndRefusesAWrongPassword() throws Exception {
        // A wrong password yields the error page with no tree nodes, and nothing is stored in the
        // directory info or OU tables.
        String refused = importPage("import", "wrong");
        assertTrue(refused.contains("showErrorMsg()") && !refused.contains("createNode('"), refused);
        assertEquals("0;0", home.sql("select count(*) from activedirectoryinfo union all select count(*) from adorganizationalunits"));

        String tree = importPage("import", "secret");
        for (String node : new String[] {"createNode('example.com', ", "createNode('Sales', ", "createNode('IT', ", "ouImportDone()"}) {
            assertTrue(tree.contains(node), tree);
        }
        // The bind password is stored encrypted and decrypts back to "secret".
        assertEquals("secret", EnDecryptImplSingleton.getInstance().decrypt(home.sql("select password from activedirectoryinfo")));
        // The domain itself is stored as an OU entry beside Sales and IT.
        assertEquals("IT;Sales;example.com", home.sql("select ouname from adorganizationalunits order by ouname"));
        assertEquals("Admins;example.com", home.sql("select ouname from adgroups order by ouname"));
    }

    @Test
    @Order(3)
    void importsTheUsersOfTheChosenOuOrGroup() throws Exception {
        // Choosing Sales by its ouid imports its two users, jdoe and asmith, and marks that OU as
        // imported.
        String page = importPage("load", "secret", "selectedOUs", home.sql("select ouid from adorganizationalunits where ouname = 'Sales'"));
        assertTrue(page.contains("userImportDone('example.com','2','0','2','0')") && page.contains("'new_users','jdoe'")
                && page.contains("'new_users','asmith'"), page);
        assertEquals("asmith example.com example.com;jdoe example.com example.com", home.sql(USERS));
        assertEquals("1", home.sql("select isimported from adorganizationalunits where ouname = 'Sales'"));
        assertEquals("true", conf("ActiveDirectoryEnabled"));
        // A second client signs in as jdoe with "CHANGE_ME"; the page it gets still has the
        // password field of the sign-in form.
        WebClient imported = new WebClient(home.port);
        imported.get("/event/");
        imported.signIn("jdoe", "CHANGE_ME");
        assertTrue(imported.get("/event/").contains("j_password"));

        // Importing the Admins group by its adspath leaves bob as the only imported user.
        page = importPage("load", "secret", "selectedOUs", home.sql("select adspath from adgroups where ouname = 'Admins'"));
        assertTrue(page.contains("'new_users','bob'"), page);
        assertEquals("bob example.com example.com", home.sql(USERS));
    }

    @Test
    @Order(4)
    void scheduledImportAddsNewAndDeletesRemovedUsers() throws Exception {
        // Sales and Admins are both selected, by two selectedOUs pairs, before the schedule is
        // added.
        importPage("load", "secret", "selectedOUs", home.sql("select ouid from adorganizationalunits where ouname = 'Sales'"),
                "selectedOUs", home.sql("select adspath from adgroups where ouname = 'Admins'"));
        // With NOD=1 the stored schedule period is 24.
        assertTrue(settings("doaction=scheduleAD&disableADSchedule=false&NOD=1").contains("Active Directory schedule added successfully"));
        assertEquals("24", home.sql("select time_period from periodic"));

        // The directory gains carol and loses asmith, and moving the schedule time to now makes
        // the scheduled import due right away.
        addUser("carol", "Sales");
        directory.delete("cn=asmith,ou=Sales,dc=example,dc=com");
        home.sql("update task_input set schedule_time = now()");
        // Polls up to 30 seconds for carol, then waits one more second so the rest of that run
        // finishes before the full list is compared.
        long end = System.currentTimeMillis() + 30_000;
        while (!home.sql(USERS).contains("carol") && System.currentTimeMillis() < end) {
            Thread.sleep(300);
        }
        Thread.sleep(1000);
        assertEquals("bob example.com example.com;carol example.com example.com;jdoe example.com example.com", home.sql(USERS));

        // Disabling the schedule removes its row, and a non-numeric NOD is refused with an error
        // message.
        assertTrue(settings("doaction=scheduleAD&disableADSchedule=true").contains("Active Directory schedule deleted successfully"));
        assertEquals("0", home.sql("select count(*) from schedule"));
        assertTrue(settings("doaction=scheduleAD&disableADSchedule=false&NOD=abc").contains("Error occured while adding Active Directory schedule"));
    }

    @Test
    @Order(5)
    void storesTheAdAndRadiusSignInSettings() throws Exception {
        // ADAuthStatus switches the stored ActiveDirectoryEnabled value between false and true.
        settings("doaction=authAD&ADAuthStatus=Disable");
        assertEquals("false", conf("ActiveDirectoryEnabled"));
        assertTrue(settings("doaction=authAD&ADAuthStatus=Enable").contains("Active Directory Authentication is successfully Enabled"));
        assertEquals("true", conf("ActiveDirectoryEnabled"));

        // The page echoes the RADIUS values in this order: server, port, auth type, secret,
        // retries.
        String radius = "action=radius&radiusServer=127.0.0.1&radiusPort=1812&authType=PAP&authRetries=3";
        String page = settings(radius + "&radiusSecret=s");
        assertTrue(page.contains("RADIUS server: [127.0.0.1, 1812, PAP, s, 3]"), page);
        // radiusAuth=radius stores "radius" as the login method, and ADAuthentication=ADAuth
        // stores the domain name instead.
        settings("radiusAuth=radius");
        assertEquals("radius", conf("loginAuthentication"));
        settings("ADAuthentication=ADAuth");
        assertEquals("example.com", conf("loginAuthentication"));
        // The same settings without a secret are refused with an error.
        assertTrue(settings(radius).contains("Error occured while adding Radius Server Settings"));
    }

    @Test
    @Order(6)
    void readingTheTreeAgainKeepsADomainWhoseImportedGroupsHaveNoOus() throws Exception {
        // With all OU rows deleted, reading the tree again keeps the one domain info row and both
        // group rows, and Admins stays marked as imported.
        home.sql("delete from adorganizationalunits");
        importPage("import", "secret");
        assertEquals("1;2;1", home.sql("select count(*) from activedirectoryinfo union all select count(*) from adgroups"
                + " union all select isimported from adgroups where ouname = 'Admins'"));
    }
}
