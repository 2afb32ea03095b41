/*
 * Checks chart rendering in PreDefReportChart against an in-process database seeded with
 * ImpGraphProperties rows that pair each Rbb_Name with a graph type. Setup runs once, so both
 * tests read the same six rows. One test draws fixed rows once for each graph type and compares
 * the pixel arrays. The other writes a Lucene index under the server home. It then checks that
 * getChart, given a time window and an access map, draws the same image as genrateGraphList fed
 * the counts the index should yield.
 */
package com.adventnet.la.webclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.la.Reports.ReportStatusUpdater;
import com.adventnet.persistence.PersistenceInitializer;

import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.ServerHome;

class PreDefReportChartTest {

    private static ServerHome home;

    @BeforeAll
    static void createDatabase() throws Exception {
        // Headless mode lets charts render into BufferedImages without a display; it is set first
        // in setup, before any chart is drawn.
        System.setProperty("java.awt.headless", "true");
        home = new ServerHome();
        // The fresh database must exist and be selected for in-process use before createSchema
        // builds the tables the insert below fills.
        home.newDatabase();
        home.useInProcess();
        PersistenceInitializer.createSchema();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO ImpGraphProperties VALUES (?, ?, 'HOSTNAME', '5', ?)")) {
            // NoGraph has an empty graph type, which the first test expects to give no image.
            // AuthHosts alone has the filter TYPE:auth, which the second test relies on to count
            // only auth logs.
            String[][] rows = {{"HostBar", "BarVertical", null}, {"HostBar3D", "Bar3DVertical", null}, {"HostLine", "Line", null},
                {"HostPie3D", "Pie3D", null}, {"NoGraph", "", null}, {"AuthHosts", "BarVertical", "TYPE:auth"}};
            for (String[] row : rows) {
                insert.setString(1, row[0]);
                insert.setString(2, row[1]);
                insert.setString(3, row[2]);
                insert.executeUpdate();
            }
        }
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        home.close();
    }

    /**
     * Builds the minimal context the chart methods look up by Rbb_Name; the index test adds its
     * own keys to a copy.
     */
    private static HashMap<String, Object> map(String rbbName) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("Rbb_Name", rbbName);
        return map;
    }

    /**
     * Reads the whole image as packed ARGB ints, row by row, so a 500 by 300 chart yields 150000
     * values to compare element by element.
     */
    private static int[] pixels(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    private static boolean hasPixel(BufferedImage image, int rgb) {
        // Masks off the alpha byte so only red, green and blue are compared; an opaque green
        // 0xFF00FF00 becomes 0x00FF00 and matches.
        return Arrays.stream(pixels(image)).anyMatch(p -> (p & 0xFFFFFF) == rgb);
    }

    @Test
    void chartOfEachGraphTypeFromTheBlocksRows() {
        List<List<Object>> rows = List.of(List.of("hostA", 5), List.of("hostB", 3));
        // Even with an empty context map the image comes out at 500 by 300.
        BufferedImage pie = PreDefReportChart.genrateGraph(rows, new HashMap());
        assertEquals(500, pie.getWidth());
        assertEquals(300, pie.getHeight());

        List<BufferedImage> images = new ArrayList<>();
        // Every type is drawn from the same two rows, and each new image must differ pixel for
        // pixel from every earlier one, so two types drawing alike fail here.
        for (String rbb : List.of("HostBar", "HostBar3D", "HostLine", "HostPie3D")) {
            BufferedImage image = PreDefReportChart.genrateGraphList(rows, map(rbb), "top");
            assertEquals(500 * 300, pixels(image).length, rbb);
            for (BufferedImage other : images) {
                assertFalse(Arrays.equals(pixels(other), pixels(image)), rbb);
            }
            images.add(image);
        }
        // The line is drawn green; the bars are not.
        assertTrue(hasPixel(images.get(2), 0x00FF00));
        // Index 0 is HostBar and index 2 is HostLine, in the loop's order.
        assertFalse(hasPixel(images.get(0), 0x00FF00));
        // An empty graph type yields null rather than an image.
        assertNull(PreDefReportChart.genrateGraphList(rows, map("NoGraph"), "top"));
    }

    @Test
    void topValuesOfTheLogsInTheWindowFromTheIndex() throws Exception {
        HashMap<String, Object> context = map("AuthHosts");
        // DateRange false with timeFrame LastDay picks a window measured back from now, which the
        // log times below straddle.
        context.put("DateRange", "false");
        context.put("timeFrame", "LastDay");
        context.put("USER_ID", 1L);
        context.put("VIEW_ID", "0");
        // An export's access map (no host restriction).
        ReportStatusUpdater export = new ReportStatusUpdater();
        export.setReportAccessMap("{\"GROUPID\": [1]}");
        context.put("STATUSUPDATER", export);
        // No index yet: no logs.
        assertArrayEquals(pixels(PreDefReportChart.genrateGraphList(List.of(), map("AuthHosts"), "top")),
                pixels(PreDefReportChart.getChart(new HashMap<>(context))));

        // Log times are set back from now by one hour, one minute, two hours, one minute and three
        // days, in milliseconds.
        long now = System.currentTimeMillis();
        Object[][] logs = {{"hostA", "auth", now - 3_600_000}, {"hostB", "auth", now - 60_000}, {"hostA", "auth", now - 7_200_000},
            {"hostB", "cron", now - 60_000}, {"hostC", "auth", now - 3 * 86_400_000L}};
        // The index goes into the server home's index directory for getChart to read; closing the
        // writer in try-with-resources commits the documents before the chart is drawn.
        try (IndexWriter writer = new IndexWriter(FSDirectory.open(home.file("index")), new IndexWriterConfig())) {
            for (Object[] log : logs) {
                Document document = new Document();
                // StringField indexes the value as one untokenised term, so host and type match
                // exactly.
                document.add(new StringField("HOSTNAME", (String) log[0], Field.Store.YES));
                document.add(new StringField("TYPE", (String) log[1], Field.Store.YES));
                // TIME is added twice: a LongPoint so the window can be queried as a range, and a
                // StoredField because a LongPoint is not stored.
                document.add(new LongPoint("TIME", (Long) log[2]));
                document.add(new StoredField("TIME", (Long) log[2]));
                writer.addDocument(document);
            }
        }
        // Each call gets its own copy of the context, so both calls start from the same keys
        // whatever getChart does with its argument.
        int[] fromIndex = pixels(PreDefReportChart.getChart(new HashMap<>(context)));
        // Of the five logs, hostA has two auth entries within the day and hostB has one. hostB's
        // cron entry fails TYPE:auth, and hostC's is three days old. That leaves hostA 2 and hostB
        // 1.
        assertArrayEquals(pixels(PreDefReportChart.genrateGraphList(List.of(List.of("hostA", 2L), List.of("hostB", 1L)), map("AuthHosts"), "top")), fromIndex);
        // Shows the counted chart differs from the empty one, so the equality above cannot be met
        // by two blank charts.
        assertNotEquals(Arrays.hashCode(pixels(PreDefReportChart.genrateGraphList(List.of(), map("AuthHosts"), "top"))), Arrays.hashCode(fromIndex));
    }
}
