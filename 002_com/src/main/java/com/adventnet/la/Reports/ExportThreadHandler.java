package com.adventnet.la.Reports;

/**
 * A thread that exports reports: begin exports one, stopThread asks the thread to end.
 */
public abstract class ExportThreadHandler extends Thread {

    public abstract void begin(ReportExportData reportExportData);

    public abstract void stopThread();
}
