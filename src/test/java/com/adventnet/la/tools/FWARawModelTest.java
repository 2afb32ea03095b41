/*
 * Indexes three log lines in process and runs FWARawModel's table query over one day. It checks
 * that only documents matching both the query and the day come back, with their columns in
 * viewFields order.
 */
package com.adventnet.la.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.logsearch.index.api.LogIndexingAPI;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import testsupport.ServerHome;

/** The firewall raw log model (no caller in the program) over logs of log type s. */
class FWARawModelTest {

    /**
     * Builds the model's context with the query, a range covering all of 2024-05-03 and the fields
     * to show, then returns the model's table rows.
     */
    private static List search(String query) {
        Map<String, Object> context = new HashMap<>();
        context.put("query", query);
        context.put("startDate", "2024-05-03 00:00:00");
        context.put("endDate", "2024-05-03 23:59:59");
        context.put("viewFields", new ArrayList<>(List.of("SRC", "USER", "PROTOCOL", "TIME")));
        return new FWARawModel(context).getTableData();
    }

    @Test
    void returnsTheRowsOfTheLogTypeWithTheirStoredColumns() throws Exception {
        try (ServerHome home = new ServerHome()) {
            home.useInProcess();
            Files.createDirectories(home.file("index"));
            long time = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-05-03 10:00").getTime();
            // The second document has log type t. The third is carol's and is stamped 86,400,000
            // ms (one day) earlier, on 2024-05-02, so the carol query over 2024-05-03 finds
            // nothing.
            LogIndexingAPI.getInstance().updateDocToIndex("LOGTYPE=s\tUSER=bob\tSRC=10.0.0.5\tPROTOCOL=http", "" + time, "", null);
            LogIndexingAPI.getInstance().updateDocToIndex("LOGTYPE=t\tUSER=bob\tSRC=10.0.0.6", "" + time, "", null);
            LogIndexingAPI.getInstance().updateDocToIndex("LOGTYPE=s\tUSER=carol\tSRC=10.0.0.7", "" + (time - 86_400_000L), "", null);
            LogIndexingAPI.getInstance().flush();

            // The single row lists SRC, USER, PROTOCOL and TIME in viewFields order, with TIME as
            // the epoch-millisecond string that was indexed.
            assertEquals(List.of(List.of("10.0.0.5", "bob", "http", "" + time)), search("|1|USER:1:bob|LOGTYPE:1:s"));
            assertEquals(List.of(), search("|1|USER:1:carol|LOGTYPE:1:s"));
        }
    }
}
