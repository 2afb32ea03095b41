/*
 * Checks how a notification criteria is evaluated against one notification's attributes. matches
 * builds a criteria from name, operator and value triples, each added through the addConstraint
 * overload that fits the value's Java type, and applies it to a fixed firewall notification with
 * PRI 10, a mixed-case RESOURCE host name and TIME one minute after the epoch. The assertions
 * cover numeric, text and date comparison, a missing attribute, and the all-versus-any switch.
 */
package com.adventnet.la.util.nf;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

class EvaluatorTest {

    /**
     * all selects match-all; when false, any single passing constraint is enough.
     */
    private static boolean matches(boolean all, Object[]... constraints) {
        NFCriteria criteria = new NFCriteria("c", 1L);
        criteria.setMatchAll(all);
        for (Object[] c : constraints) {
            // Op.op turns the operator text, such as "<" or "starts with", into the int code that
            // addConstraint takes.
            int op = Op.op((String) c[1]);
            // The value's runtime type picks the overload, so 9L is compared as a number, a Date
            // as a time and any other value as text.
            if (c[2] instanceof Long) {
                criteria.addConstraint((String) c[0], op, (Long) c[2]);
            } else if (c[2] instanceof Date) {
                criteria.addConstraint((String) c[0], op, (Date) c[2]);
            } else {
                criteria.addConstraint((String) c[0], op, (String) c[2]);
            }
        }
        Notification n = new Notification(NotificationDispatcher.FIREWALL);
        n.putAttribute("PRI", 10L);
        n.putAttribute("RESOURCE", "Web1.example.com");
        n.putAttribute("TIME", new Date(60_000));
        return Evaluator.apply(criteria, n);
    }

    private static Object[] c(String name, String op, Object value) {
        return new Object[] {name, op, value};
    }

    @Test
    void constraintsCompareByTypeAndCombineByMatchAll() {
        assertFalse(matches(true, c("PRI", "<", 9L)), "10 is compared as a number");
        assertTrue(matches(true, c("PRI", ">", 9L)));
        // The text "10" against the numeric PRI is still compared as a number, so 10 >= 10 holds.
        assertTrue(matches(true, c("PRI", ">=", "10")) && matches(true, c("PRI", "!=", 11L)));
        // Text equality ignores case, so "web1.EXAMPLE.com" equals "Web1.example.com".
        assertTrue(matches(true, c("RESOURCE", "=", "web1.EXAMPLE.com")), "text ignores case");
        assertTrue(matches(true, c("RESOURCE", "starts with", "web1"), c("RESOURCE", "ends with", ".com"), c("RESOURCE", "contains", "EXAMPLE")));
        // "not contains" ignores case too: "example" is found in the resource, so the constraint
        // fails.
        assertFalse(matches(true, c("RESOURCE", "not contains", "example")));
        // Dates compare by their time: 60000 ms is before 120000 ms, so "<" passes and ">" fails.
        assertTrue(matches(true, c("TIME", "<", new Date(120_000))) && !matches(true, c("TIME", ">", new Date(120_000))));
        // The notification has no SRC, and even "!=" fails on an attribute that is absent.
        assertFalse(matches(true, c("SRC", "!=", "x")), "a missing attribute fails");
        // The same two constraints, where only PRI matches: match-all fails, match-any passes, and
        // with neither matching match-any also fails.
        assertFalse(matches(true, c("PRI", "=", 10L), c("RESOURCE", "=", "web2")));
        assertTrue(matches(false, c("PRI", "=", 10L), c("RESOURCE", "=", "web2")));
        assertFalse(matches(false, c("PRI", "=", 11L), c("RESOURCE", "=", "web2")));
        // With no constraints at all and match-any, the criteria still matches.
        assertTrue(matches(false), "no constraints match");
    }
}
