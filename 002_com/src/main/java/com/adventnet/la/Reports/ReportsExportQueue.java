/*
 * Thread-safe queue shared by everything that reads or writes export jobs, ordered by
 * ReportExportData's natural ordering.
 */
package com.adventnet.la.Reports;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

public interface ReportsExportQueue
{
    public static final BlockingQueue<ReportExportData> QUEUE = new PriorityBlockingQueue<ReportExportData>();
}
