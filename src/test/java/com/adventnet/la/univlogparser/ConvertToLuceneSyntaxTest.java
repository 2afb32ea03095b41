/*
 * Checks how the criteria converter turns search text into a Lucene query by running its
 * command-line entry point and reading back what it logs. convert attaches a temporary handler to
 * the converter's logger, runs main with the criteria as the only argument, and treats the last
 * logged message, minus its prefix, as the produced query. Comparisons joined by AND, a negated
 * comparison and bare words are each compared with the exact expected text.
 */
package com.adventnet.la.univlogparser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class ConvertToLuceneSyntaxTest {

    /** Runs the tool as its main does and returns the query it logs. */
    private static String convert(String criteria) {
        // Filled by the handler below on the thread that runs main, then read once main returns.
        List<String> logged = new ArrayList<>();
        Logger logger = Logger.getLogger(ConvertToLuceneSyntax.class.getName());
        // Keeps the message text of every record the converter's logger publishes, so the query
        // can be read without parsing console output.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        logger.addHandler(handler);
        try {
            ConvertToLuceneSyntax.main(new String[]{criteria});
        } finally {
            // Removed in finally so handlers from earlier calls do not pile up on the shared named
            // logger, even when main throws.
            logger.removeHandler(handler);
        }
        // Only the last message counts, since main may log several; with nothing logged, get(-1)
        // throws IndexOutOfBoundsException and the test fails.
        return logged.get(logged.size() - 1).replace("Processed Criteria is :::::::::", "");
    }

    @Test
    void convertsComparisonsNegationsAndBareWords() {
        assertEquals("( ( SOURCE : sshd )  AND  ( EVENTID : 4625 ) )", convert("SOURCE = sshd AND EVENTID = 4625"));
        // "!=" turns into a "-" prefix on the field clause inside the outer parentheses.
        assertEquals("( -( EVENTID : 12 ) )", convert("EVENTID != 12"));
        // A bare word with no field expands to an OR of the same word over seven columns, in this
        // fixed order.
        assertEquals("( ( FACILITY : failed OR SOURCE : failed OR USERNAME : failed OR PROCESSNAME : failed"
                + " OR TYPE : failed OR MESSAGE : failed OR HOSTNAME : failed ) )", convert("failed"));
        // Two bare words give two OR groups placed side by side, separated only by spaces with no
        // AND between them.
        assertEquals("( ( FACILITY : sshd OR SOURCE : sshd OR USERNAME : sshd OR PROCESSNAME : sshd OR TYPE : sshd OR MESSAGE : sshd OR HOSTNAME : sshd )"
                + "  ( FACILITY : cron OR SOURCE : cron OR USERNAME : cron OR PROCESSNAME : cron OR TYPE : cron OR MESSAGE : cron OR HOSTNAME : cron ) )",
                convert("sshd cron"));
    }
}
