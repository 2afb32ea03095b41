package com.adventnet.la.Reports;

import java.util.Properties;

/**
 * Told when a queued report export is written; the arguments are the ones the export was queued
 * with (JSREPORTCALLBACKARGS), with JSEXPORTFILE and totalEntries added.
 */
public interface ReportsCallback {

    Object reportExportCallback(Properties args);
}
