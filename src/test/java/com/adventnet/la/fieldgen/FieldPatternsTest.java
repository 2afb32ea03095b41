/*
 * Exercises the field-pattern engine on the CustomPatterns.xml of a fresh server home with its
 * schema, both set up once for the class. Setup adds a field alias to the file and gives the
 * pattern handler its log format handler. The tests check JSON criteria matching, parsing a format
 * 100 log, reading aliases back, numbering of repeated common fields, and edits to a pattern order
 * string.
 */
package com.adventnet.la.fieldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.PersistenceInitializer;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.ServerHome;

/** The field-pattern engine on the shipped CustomPatterns.xml (Unix, format 100) and its database. */
class FieldPatternsTest {

    /**
     * Shared by all tests and closed once after them.
     */
    private static ServerHome home;

    @BeforeAll
    static void createDatabase() throws Exception {
        home = new ServerHome();
        home.newDatabase();
        home.useInProcess();
        PersistenceInitializer.createSchema();
        // An alias as addExcludeDefFieldsAndAlias writes it.
        home.replace("server/conf/CustomPatterns.xml", "maxId=\"1\">", "maxId=\"1\" FieldAlias=\"src:source\">");
        // Gives the shared pattern handler the log format handler that the parse and lookup calls
        // below use.
        SystemCustomPatternHandler.getInstance().setLogFormatHandlerObj(new LogFormatHandlerImpl());
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        home.close();
    }

    @Test
    void jsonCriteriaIsCheckedByAGeneratedClass() {
        // Condition 17 (field present) is known only to the generated class, not to the JSON walk.
        CustomPatternCriteria criteria = new CustomPatternCriteria("sshd logons", "{\"isArr\":true,\"logic\":111,\"crit\":["
                + "{\"key\":\"LOGTYPE\",\"value\":\"any\",\"condi\":1},"
                + "{\"key\":\"SEVERITY\",\"value\":\"any\",\"condi\":1,\"type\":102},"
                + "{\"key\":\"PROCESSNAME\",\"value\":\"sshd\",\"condi\":1,\"type\":102},"
                + "{\"key\":\"USERNAME\",\"value\":\"\",\"condi\":17,\"type\":102}]}");
        // PROCESSNAME SSHD matches the rule value sshd despite the case.
        assertTrue(criteria.isCriteriaMatched(Map.of("PROCESSNAME", "SSHD", "USERNAME", "alice", "HOSTTYPE", "unix")));
        // A different process fails the match even though USERNAME is present.
        assertFalse(criteria.isCriteriaMatched(Map.of("PROCESSNAME", "cron", "USERNAME", "alice")));
        // Without USERNAME the field-present condition fails.
        assertFalse(criteria.isCriteriaMatched(Map.of("PROCESSNAME", "sshd")));
    }

    @Test
    void shippedPatternParsesALogAndAliasesReload() {
        Hashtable<String, Object> log = new Hashtable<>(Map.of("FORMATID", 100L, "PROCESSNAME", "sshd",
                "MESSAGE", "Failed password for alice from 10.0.0.5 port 22"));
        // A format 100 log from sshd gets USERNAME from the shipped pattern; the same message from
        // cron gets none, so the pattern depends on the process name.
        SystemCustomPatternHandler.getInstance().parse(log);
        assertEquals("alice", log.get("USERNAME"));
        log.put("PROCESSNAME", "cron");
        log.remove("USERNAME");
        SystemCustomPatternHandler.getInstance().parse(log);
        assertFalse(log.containsKey("USERNAME"));

        // The alias written into the file during setup reads back as src to source for format 100.
        assertEquals(Map.of("src", "source"), SystemCustomPatternHandler.getInstance().getCustomLogTypePatternsObj("100").getAliasFields());
    }

    @Test
    void repeatedDefaultFieldsAreNumberedAndOneIdOrdersShrink() {
        Map<String, String> fields = new HashMap<>();
        // Common patterns name fields by kind. When a kind occurs twice, each copy gets a 1-based
        // suffix, while a single occurrence keeps the bare name.
        CustomLogTypePatterns.applyAllCommonPatterns("from 10.0.0.5/22 to 10.0.0.6/80", fields);
        assertEquals(Map.of("IPAddress1", "10.0.0.5", "Port1", "22", "IPAddress2", "10.0.0.6", "Port2", "80"), fields);
        fields.clear();
        CustomLogTypePatterns.applyAllCommonPatterns("from 10.0.0.5/22", fields);
        assertEquals(Map.of("IPAddress", "10.0.0.5", "Port", "22"), fields);

        // The order string holds only id 5: removing the absent id 7 leaves "5", and removing 5
        // leaves the empty string.
        CustomPatternCriteria criteria = new CustomPatternCriteria("-", null);
        criteria.appendPatternOrder(5);
        criteria.removePatternIdFromOrderStr(7);
        assertEquals("5", criteria.getPatternIdOrder());
        criteria.removePatternIdFromOrderStr(5);
        assertEquals("", criteria.getPatternIdOrder());
    }
}
