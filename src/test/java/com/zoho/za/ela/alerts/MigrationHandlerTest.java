/*
 * Converts a criteria group to a query string: each criterion becomes a parenthesized key : value
 * term, the HOSTNAME one with a trailing *, joined by AND and wrapped once more; an object without
 * isArr or crit throws JSONException.
 */
package com.zoho.za.ela.alerts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MigrationHandlerTest {

    @Test
    void criteriaGroupBecomesALuceneQuery() {
        JSONObject group = new JSONObject("{isArr:true, logic:111, crit:[{isArr:false, key:HOSTNAME, value:web1, condi:3},"
                + " {isArr:false, key:SEVERITY, value:error, condi:1}]}");
        assertEquals("((HOSTNAME : web1*) AND (SEVERITY : error))", MigrationHandler.convertIsArrToLucene(group));
        assertThrows(JSONException.class, () -> MigrationHandler.convertIsArrToLucene(new JSONObject("{key:HOSTNAME, value:web1, condi:3}")));
    }
}
