/*
 * Exports a JasperPrint to the file path held by a ReportStatusUpdater, taking both objects from a
 * Properties bag under the keys "STATUSUPDATER" and "JPRINTOBJECT". There are three routes: PDF
 * with optional per-user password encryption, HTML through JasperExportManager, and a
 * caller-supplied JRExporter that writes to a file stream and is retried once. In each route the
 * status updater's file path must already be set, for example by findJasperExportFile, before the
 * export runs.
 */
package com.adventnet.la.Reports;

import com.zoho.za.ela.utils.Utils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;

public class ReportExporterList
{
    private static final Logger LOGGER = Logger.getLogger(ReportExporterList.class.getName());
    
    /**
     * Writes the PDF straight to the path named by the status updater; the exporter opens and
     * closes the file itself.
     */
    public void exportJasperPDF(final Properties properties)throws JRException{
        
        final ReportStatusUpdater reportStatusUpdater = (ReportStatusUpdater)properties.get("STATUSUPDATER");
        final JasperPrint jasperPrint = (JasperPrint)properties.get("JPRINTOBJECT");
        final JRPdfExporter exporter = new JRPdfExporter();
        exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
        exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, reportStatusUpdater.getFilePath());
        final String exportPassword = Utils.getExportPasswordForUser(reportStatusUpdater.getUserID());
        // A null, empty or whitespace-only password gives an unencrypted PDF; otherwise the same
        // string becomes both the owner and the user password, so opening the file needs that
        // password.
        if(exportPassword != null && !exportPassword.trim().isEmpty()){
            exporter.setParameter(JRPdfExporterParameter.OWNER_PASSWORD, exportPassword);
            exporter.setParameter(JRPdfExporterParameter.USER_PASSWORD, exportPassword);
            exporter.setParameter(JRPdfExporterParameter.IS_ENCRYPTED, Boolean.TRUE);
            LOGGER.log(Level.FINE, "Set password during pdf export");
        }
        exporter.exportReport();
    }
    
    public void exportJasperHtml(final Properties properties) throws JRException {
        final ReportStatusUpdater reportStatusUpdater = (ReportStatusUpdater)properties.get("STATUSUPDATER");
        final JasperPrint jasperPrint = (JasperPrint)properties.get("JPRINTOBJECT");
        // The HTML file goes to the same path the PDF route would use, so the path's extension
        // must already match the format.
        JasperExportManager.exportReportToHtmlFile(jasperPrint,reportStatusUpdater.getFilePath());
    }
    
    /**
     * The exporter comes from "JEREXPORTOBJECT" and decides the output format; this method only
     * supplies the print and an output stream. A first failure of any Exception type triggers one
     * retry on a fresh stream, and a failure on the retry propagates to the caller.
     */
    public void processJasperExporter(final Properties params)throws JRException{
        final ReportStatusUpdater reportStatusUpdater = (ReportStatusUpdater)params.get("STATUSUPDATER");
        final JasperPrint jasperPrint = (JasperPrint)params.get("JPRINTOBJECT");
        final JRExporter jerExporter = (JRExporter)params.get("JEREXPORTOBJECT");
        // A null stream means the file could not be opened, and it becomes a JRException that
        // names the path.
        OutputStream out = this.getExportoutputStraem(reportStatusUpdater);
        if (out == null) {
            throw new JRException("Unable to open export file: " + reportStatusUpdater.getFilePath());
        }
        jerExporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
        jerExporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
        try {
            jerExporter.exportReport();
        }
        catch (Exception exp) {
            // retry once with an explicit UTF-8 encoding
            jerExporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, "UTF-8");
            ReportExporterList.LOGGER.info("Exception occurred while exporting report going to try again");
            exp.printStackTrace();
            try {
                // The first stream is closed before the path is reopened; a FileOutputStream
                // opened on a path truncates the file, so output left by the failed attempt is
                // discarded.
                out.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            out = this.getExportoutputStraem(reportStatusUpdater);
            if (out == null) {
                throw new JRException("Unable to open export file: " + reportStatusUpdater.getFilePath());
            }
            // The exporter still holds the closed first stream, so it must be pointed at the new
            // one before the second exportReport.
            jerExporter.setParameter(JRExporterParameter.OUTPUT_STREAM, out);
            jerExporter.exportReport();
        }
        finally {
            // Closes whichever stream is current: the only one on success, or the retry stream,
            // since the first was already closed above.
            try {
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns null instead of throwing when the file cannot be created, such as when a directory
     * is missing or access is denied, so callers can raise their own JRException.
     */
    private OutputStream getExportoutputStraem(final ReportStatusUpdater reportStatusUpdater) {
        try {
            return new FileOutputStream(reportStatusUpdater.getFilePath());
        }
        catch (FileNotFoundException exp) {
            exp.printStackTrace();
            return null;
        }
    }
}
