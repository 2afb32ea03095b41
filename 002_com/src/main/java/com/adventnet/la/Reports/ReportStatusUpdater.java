/*
 * Holds one report run's state on top of ReportDetails. Each instance gets the next number of a
 * process-wide counter, and findJasperExportFile chooses the output file before exporters read
 * getFilePath. The file name comes from a redefined name and format, a redefined file name, or the
 * report name with a date stamp, in that order, and is followed by the lowercased JREPORTFORMAT.
 * The status methods stamp start and completion times.
 */
package com.adventnet.la.Reports;

import com.adventnet.la.util.DateFormatUtil;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class ReportStatusUpdater extends ReportDetails
{
    /**
     * Shared by every instance and set to 0 in the static block, so the first instance gets 1.
     */
    private static long reportSerialID;
    
    public ReportStatusUpdater() {
        super(nextSerialID());
    }
    
    /**
     * Synchronized so that concurrent constructors never receive the same ID.
     */
    private static synchronized long nextSerialID() {
        return ++ReportStatusUpdater.reportSerialID;
    }
    
    /**
     * A file that already exists at the chosen path is renamed aside, so the new export always
     * writes to the chosen name.
     */
    public void findJasperExportFile(final HashMap params) {
        final String FileName = this.getReportFileName(params);
        final String deaultFilepath = this.getDefaultexportDir(params) + File.separator + FileName;
        File file = new File(deaultFilepath);
        if (file.exists()) {
            file = this.handleDuplicateFiles(file);
        }
        super.setFilePath(file.getAbsolutePath());
    }
    
    /**
     * JREPORTFORMAT must be present. Example: name "Daily/Logins", format "Top" and JREPORTFORMAT
     * "PDF" give "Daily_Logins_Top.pdf".
     */
    private String getReportFileName(final HashMap params) {
        String fileName = null;
        if (params.containsKey("JSREDEFINEDREPORTNAME") && params.containsKey("JSREDEFINEDREPORTFORMAT")) {
            fileName = this.skipUnsupportedChars(params.get("JSREDEFINEDREPORTNAME") + "_" + params.get("JSREDEFINEDREPORTFORMAT"));
        }
        else if (params.containsKey("JSREDEFINEDFILENAME") && params.get("JSREDEFINEDFILENAME") != null) {
            fileName = this.skipUnsupportedChars(params.get("JSREDEFINEDFILENAME").toString());
        }
        else {
            fileName = this.resolveReportName(super.getReportName());
        }
        fileName = fileName + "." + params.get("JREPORTFORMAT").toString().toLowerCase();
        return fileName;
    }
    
    // moves the existing file aside with a timestamp suffix and hands back the original path
    public File handleDuplicateFiles(final File file) {
        final String absolutePath = file.getAbsolutePath();
        // The lookahead splits only at the last dot: "/r/a.v1.pdf" becomes "/r/a.v1" and "pdf",
        // and the file is renamed to "/r/a.v1_<millis>.pdf".
        final String[] filePart = absolutePath.split("\\.(?=[^.]*$)", 2);
        file.renameTo(new File(filePart[0] + "_" + System.currentTimeMillis() + "." + filePart[1]));
        return new File(absolutePath);
    }
    
    public String getDefaultexportDir(final HashMap params) {
        // The ReportExportPath system property overrides the default under server.home, and a
        // non-null JSREDEFINEDPATH parameter overrides both; mkdirs creates any missing parent
        // directories.
        String defaultdir = System.getProperty("ReportExportPath", System.getProperty("server.home") + File.separator + "ReportHistory" + File.separator + "DirectReports");
        if (params.containsKey("JSREDEFINEDPATH") && params.get("JSREDEFINEDPATH") != null) {
            defaultdir = params.get("JSREDEFINEDPATH").toString();
        }
        final File file = new File(defaultdir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return defaultdir;
    }
    
    public String resolveReportName(final Object reportName) {
        String result = this.skipUnsupportedChars(reportName);
        final Date date = new Date();
        result = result + "_" + DateFormatUtil.getNamingFormatDateString(date);
        return result;
    }
    
    public String skipUnsupportedChars(final Object reportName) {
        String result = null;
        if (reportName != null) {
            result = reportName.toString();
            // Brackets, backslash, ~ # % & * { } / : < > ? | quote and hyphen each become an
            // underscore, so "a-b:c" turns into "a_b_c". A null name becomes "ReportName".
            result = result.replaceAll("[\\[\\]\\\\~#%&*{}/:<>?|\"-]", "_");
        }
        else {
            result = "ReportName";
        }
        return result;
    }
    
    /**
     * Only flag 1 records the start time; every flag is stored as the status, and the method
     * always returns true.
     */
    public boolean updateReportStatus(final int flag) {
        if (flag == 1) {
            super.setStartedTime(System.currentTimeMillis());
        }
        super.setStatus(flag);
        return true;
    }
    
    public boolean finalizeReportStatus() {
        super.setCompleted(true);
        super.setCompletedTime(System.currentTimeMillis());
        return true;
    }
    
    /**
     * A report counts as empty only when its total entry count is exactly zero.
     */
    public boolean isEmptyReport() {
        return super.getTotalEntries() == 0L;
    }
    
    static {
        ReportStatusUpdater.reportSerialID = 0L;
    }
}
