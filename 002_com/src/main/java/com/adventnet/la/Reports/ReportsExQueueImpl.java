package com.adventnet.la.Reports;

/**
 * The export queue of the server: exports put here are taken one at a time by a single
 * JasperReportExporter thread, started on first use.
 */
public class ReportsExQueueImpl {

    private static ReportsExQueueImpl instance;
    private JasperReportExporter exporter;

    public static synchronized ReportsExQueueImpl getInstance() {
        if (instance == null) {
            instance = new ReportsExQueueImpl();
        }
        return instance;
    }

    public synchronized void put(ReportExportData data) {
        if (exporter == null) {
            exporter = new JasperReportExporter();
            exporter.setName("ReportExporter");
            exporter.setDaemon(true);
            exporter.start();
        }
        JasperReportExporter.QUEUE.offer(data);
    }
}
