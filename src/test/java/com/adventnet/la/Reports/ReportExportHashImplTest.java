/*
 * Checks the shared store of report exports, keyed by export id. Exports are listed per user
 * newest first, and lookups and removals respect the owning user unless the all-users flag is set.
 * A second test checks how ReportStatusUpdater names the export file from the parameters and moves
 * an existing file aside.
 */
package com.adventnet.la.Reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReportExportHashImplTest {

    private static ReportStatusUpdater export(long userID) {
        ReportStatusUpdater updater = new ReportStatusUpdater();
        updater.setUserID(userID);
        return updater;
    }

    @Test
    void exportsListedPerUserNewestFirst() {
        // getInstance returns shared state, so this test uses its own ids 10 to 12.
        ReportExportHashImpl exports = ReportExportHashImpl.getInstance();
        ReportStatusUpdater first = export(1L);
        ReportStatusUpdater other = export(2L);
        ReportStatusUpdater second = export(1L);
        exports.add(10L, first);
        exports.add(11L, other);
        exports.add(12L, second);
        // Without the flag, user 1 sees only its own exports, newest first: 12, then 10.
        assertEquals(List.of(12L, 10L), List.copyOf(exports.getReportsData(1L, 10, false).keySet()));
        // With the flag set, the exports of every user are listed: 12, 11, 10.
        assertEquals(List.of(12L, 11L, 10L), List.copyOf(exports.getReportsData(1L, 10, true).keySet()));
        // User 2 does not own id 10, so without the flag the lookup gives null, and with the flag
        // it finds the entry.
        assertNull(exports.get(10L, 2L, false));
        assertSame(first, exports.get(10L, 2L, true));

        // A removal by a user who is not the owner, without the flag, leaves the entry in place.
        exports.remove(10L, 2L, false);
        assertSame(first, exports.get(10L, 1L, false));
        exports.remove(10L, 1L, false);
        assertNull(exports.get(10L, 1L, false));
        assertEquals(List.of(12L), List.copyOf(exports.getReportsData(1L, 10, false).keySet()));
    }

    @Test
    void exportFileNamedFromTheParametersAndAnOldOneMovedAside() throws Exception {
        // The directory name holds a dot, and the file name still takes its extension from the
        // format.
        Path dir = Files.createTempDirectory("exports").resolve("a.b");
        HashMap<String, Object> params = new HashMap<>();
        params.put("JSREDEFINEDPATH", dir.toString());
        params.put("JSREDEFINEDFILENAME", "Top:Hosts");
        params.put("JREPORTFORMAT", "PDF");
        ReportStatusUpdater export = new ReportStatusUpdater();
        export.findJasperExportFile(params);
        // The ":" in the name becomes "_", and the PDF format adds ".pdf".
        File file = dir.resolve("Top_Hosts.pdf").toFile();
        assertEquals(file.getAbsolutePath(), export.getFilePath());

        Files.writeString(file.toPath(), "old");
        // With the file already present, a second call renames the old file to Top_Hosts_ plus
        // digits and keeps the same path for the new export.
        export.findJasperExportFile(params);
        assertEquals(file.getAbsolutePath(), export.getFilePath());
        String[] names = dir.toFile().list();
        // Only the renamed file is listed, since nothing has been written to the new path yet.
        assertEquals(1, names.length);
        assertTrue(names[0].matches("Top_Hosts_\\d+\\.pdf"), names[0]);
        assertEquals("old", Files.readString(dir.resolve(names[0])));
    }
}
