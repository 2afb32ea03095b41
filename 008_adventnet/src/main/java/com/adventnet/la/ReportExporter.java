/*
 * Builds JasperReports export jobs for a numeric report id and either queues them or runs them at
 * once. Callers hand in a params map that the methods fill with criteria strings, locale, font,
 * template URL, output path and status objects, and the map is also stored inside itself under
 * "params". The file-oriented entry points choose a target path under the server reports directory
 * and delegate to exportReport or exportPreReport. Those two choose PDF handling or a JRExporter
 * for csv, xls or xml, and most paths converge on jasperExportProcess. jasperExportProcess pairs a
 * ReportStatusUpdater with a ReportExportData and hands it to ReportsExQueueImpl or runs
 * JasperReportExporter directly.
 */
package com.adventnet.la;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.Reports.JasperReportExporter;
import com.adventnet.la.Reports.ReportExportData;
import com.adventnet.la.Reports.ReportExportHashImpl;
import com.adventnet.la.Reports.ReportStatusUpdater;
import com.adventnet.la.Reports.ReportsCallback;
import com.adventnet.la.Reports.ReportsExQueueImpl;
import com.adventnet.la.util.DateFormatUtil;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXmlExporter;

public class ReportExporter {
    
    private static final Logger LOGGER = Logger.getLogger(ReportExporter.class.getName());
    
    /**
     * Shared instance, created lazily by the first getInstance call and reused afterwards.
     */
    private static ReportExporter instance = null; 
    /**
     * Falls back to "Windows" when the JVM has no os.name property set.
     */
    private String osName = System.getProperty("os.name", "Windows");
    
    /**
     * Hands out the shared instance, constructing it only when no instance exists yet.
     */
    public static ReportExporter getInstance() {
        LOGGER.log(Level.FINER, "[ReportExporter] Inside getInstance ");
        if(instance == null) {
            instance = new ReportExporter();
        }
        return instance;
    }
    
    /**
     * Shortcut with an empty subreport map and excludeQueue false, so the export goes through the
     * report queue.
     */
    public String exportReportToFile(Long reportId, HashMap params) {
        return exportReportToFile(reportId, new HashMap(), params, false);
    }
    
    /**
     * Writes one file per building block named in rbbList and returns the path of the last file
     * handled, or null if the last one failed or reportId is null. The subreport map must hold
     * "rbbList" and "rbbGraphMap", and the params map must hold "reportName", or the first lines
     * throw.
     */
    public String preDefinedexportToFile(Long reportId, HashMap parentsubreportParams, HashMap parentParams) {
    	ArrayList<String> rbbList = (ArrayList)parentsubreportParams.get("rbbList");
    	HashMap rbbgraphMap = (HashMap)parentsubreportParams.get("rbbGraphMap");
    	String profileName = parentParams.get("reportName").toString();
    	String url = "";
    	Properties schArgProp = (Properties)parentParams.get("JSREPORTCALLBACKARGS");
    	if(schArgProp != null) {
    		// Tells the callback how many files this call will produce, one per entry in rbbList.
    		schArgProp.put("JSREPORTTSUBREPORTS", rbbList.size());   		
    		
    	}    	
    	// Each block works on fresh copies of both parent maps, so keys set for one block do not
    	// leak into the next.
    	for(String rbbName: rbbList) {

    		if(reportId == null) return null;
    		HashMap params = new HashMap(parentParams);
    		HashMap subreportParams = new HashMap(parentsubreportParams);
    		String pre_report_type = (String)rbbgraphMap.get(rbbName);
    		subreportParams.put("pre_report_type", pre_report_type);
    		params.put("pre_report_type", pre_report_type);
    		subreportParams.put("RBBNAME", rbbName);
    		params.put("RBBNAME", rbbName);
    		params.put("subreportParams", subreportParams);
    		params.put("reportId", reportId);
    		// The file name is the block name minus the profile name and one separator character.
    		// With profile "Daily" (5 chars) and block "Daily_Top Hosts", substring(6) gives "Top
    		// Hosts", which is then tried as a bundle key. If the key is missing, the exception is
    		// printed and "Top Hosts" is kept. If the block name is shorter than the prefix,
    		// substring throws and the name falls back to the full block name plus extension.
    		int plength = profileName.length();
    		String format = (String) params.get("reportFormat");
    		if(format == null) {
    			format = "pdf";
    		}
    		String fileName = (String) params.get("saveReportAs");
    		try{
    			fileName = rbbName.substring(plength+1 , rbbName.length());			
    			try {
					ResourceBundle rb = ProductBundle.getInstance().getBundle();
					fileName = rb.getString(fileName);
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
				if(fileName != null) {
					// The readable name is passed on so initializeReportStatus uses it as the
					// report name instead of looking one up.
					params.put("JSREDEFINEDREPORTNAME", fileName);
				}
    			fileName=fileName+"."+format;
    		}
    		catch(Exception e){
    			e.printStackTrace();
    			fileName = rbbName + "." + format;
    		}
    		// Characters that are not allowed in file names are swapped for underscores before the
    		// name becomes part of a path.
    		fileName = normalizeReportName( fileName );
    		String location = (String) params.get("location");
    		if(location == null) {
    			location = System.getProperty ("server.home");
    			location = location + File.separator+"server"+File.separator+"reports"+File.separator;
    		}
    		// Each report id gets its own subdirectory; the result of mkdirs is only logged, so a
    		// failed create shows up later when the stream opens.
    		File f = new File(location+File.separator+reportId);
    		if(!f.exists()) {
    			LOGGER.log(Level.FINER, " DEBUG : ReportExporter, Directory Created for saving file : {0}" , f.mkdirs());
    		}
    		url = location + File.separator + reportId + File.separator + fileName;
    		LOGGER.log(Level.FINER, " DEBUG : ReportExporter, Location of File : {0}" , url);
    		String masterTemplate = (String) params.get("template");
    		URL mt = (URL) params.get("masterUrl");
    		// The map is stored inside itself so templates and subreports can reach the full
    		// parameter set from one key.
    		params.put("params", params);
    		FileOutputStream fOut = null;
    		try {
    			// Opening the stream creates or truncates the file before the format is checked,
    			// so an unsupported format still leaves an empty file behind.
    			fOut = new FileOutputStream( new File( url ), false );
    			if(format.equalsIgnoreCase("pdf")) {
    				if(masterTemplate != null) {
    					params.put("template", masterTemplate);
    				}
    				if(mt != null) {
    					params.put("masterUrl", mt);
    				}
    				LOGGER.log(Level.FINER, "Inside ReportExporter.exportReportToFile() created outputstream for url {0}", new Object[]{url});
    				try {
    					exportPreReport(reportId, null, params, fOut);    				
    					LOGGER.log(Level.FINER, "Successfully called the exportReport() with outputstream as argument");
    				} catch(Exception exp) {
    					exp.printStackTrace();
    				}
    			} else if(format.equalsIgnoreCase("csv")) {
    				if(masterTemplate != null) {
    					params.put("template", masterTemplate);
    				}
    				if(mt != null) {
    					params.put("masterUrl", mt);
    				}
    				LOGGER.log(Level.FINER, "Inside ReportExporter.exportReportToFile() created outputstream for url {0}", new Object[]{url});
    				try {
    					exportPreReport(reportId, null, params, fOut);
    					LOGGER.log(Level.FINER, "Successfully called the exportReport() with outputstream as argument");
    				} catch(Exception exp) {
    					exp.printStackTrace();
    				}
    			} else {
    				LOGGER.log(Level.FINER, " Format not supported");
    				// A null url reports the unsupported format to the caller, though later blocks
    				// in the loop can overwrite it.
    				url = null;
    			}
    		} catch(Exception ex) {
    			ex.printStackTrace();
    			url = null;
    		} finally {
    			// The stream is closed after each block whether or not the export threw.
    			try {
    				if(fOut != null) {
    					fOut.close();
    				}
    			} catch(Exception exp) {
    				exp.printStackTrace();
    			}

    		}
    	}
    	// Only the path from the final loop pass is returned; earlier paths are not collected.
    	return url;
    	
    }
    
    /**
     * Main file export: resolves a target path, fills defaults and hands off to exportReport or
     * jasperExportProcess. Only an array of exactly one flag is read as excludeQueue; no flags or
     * several leave it false, so the job is queued. Keys "saveReportAs", "location", "template"
     * and "masterUrl" are removed here so that they are not passed on unchanged.
     */
    public String exportReportToFile(Long reportId, HashMap subreportParams, HashMap params, boolean... flags) {
        boolean excludeQueue = false;
        if (flags != null && flags.length == 1) {
            excludeQueue = flags[0];
        }
        if(reportId == null) return null;
        if(params == null) params = new HashMap();
        if(subreportParams == null) subreportParams = new HashMap();
        params.put("subreportParams", subreportParams);
        params.put("reportId", reportId);
        params.put("dateFormat", DateFormatUtil.getDisplayDateformat());
        // reportFormat is read with get, not remove, so exportReport later sees the same format in
        // the map.
        String format = (String) params.get("reportFormat");
        if(format == null) {
            format = "pdf";
        }
        String fileName = (String) params.remove("saveReportAs");
        // A missing name, "-" or an empty string all fall back to a fixed default name plus the
        // format extension.
        if(fileName == null || fileName.equals("-") || fileName.equals("")) {
            fileName = "CherryReport." + format;
        }
        LOGGER.log(Level.FINER, " DEBUG : ReportExporter, File Name : {0}" , fileName);
        String location = (String) params.remove("location");
        if(location == null) {
            location = System.getProperty ("server.home");
            location = location + File.separator+"server"+File.separator+"reports"+File.separator;
        }
        File f = new File(location+File.separator+reportId);
        if(!f.exists()) {
            LOGGER.log(Level.FINER, " DEBUG : ReportExporter, Directory Created for saving file : {0}" , new Boolean(f.mkdirs()));
        }
        String url = location + File.separator + reportId + File.separator + fileName;
        LOGGER.log(Level.FINER, " DEBUG : ReportExporter, Location of File : {0}" , url);
        String masterTemplate = (String) params.remove("template");
        URL mt = null;
        // JSEXPORTFILE carries the full target path to the status updater and, in direct mode, to
        // jasperExportProcess.
        params.put("JSEXPORTFILE", url);
        // Without a caller template, the default wrapper under server.home/lib/reports is used,
        // and its URL, the web context base URL and the image URL are set. An exception in this
        // block only prints, leaving mt null.
        if(masterTemplate == null) {
            String fwContext = System.getProperty("server.home") + File.separator + "webapps" +
            File.separator + "fw" + File.separator;
            masterTemplate = System.getProperty ("server.home") + File.separator+"lib"+File.separator+"reports"+File.separator+"FirewallWrapper.jasper";
            try{
                File masterFile = new File(masterTemplate);
                mt = masterFile.toURL();
                params.put("baseURL", fwContext);
                updatePDFImageURL(reportId+"", params, fwContext, null);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        
        // A caller-supplied masterUrl is used only when the default template URL was not built.
        if( mt == null ) {
        	mt = (URL) params.remove("masterUrl");
        }
        
        params.put("params", params);
        try {
            // pdf and csv both go through exportReport, which reads "template" and "masterUrl"
            // again, so they are put back into the map first.
            if(format.equalsIgnoreCase("pdf")) {
                if(masterTemplate != null) {
                    params.put("template", masterTemplate);
                }
                if(mt != null) {
                    params.put("masterUrl", mt);
                }
                LOGGER.log(Level.FINER, "Inside ReportExporter.exportReportToFile() created outputstream for url {0}", new Object[]{url});
                try {
                    // The stream argument is null, so exportReport produces output through the
                    // export job rather than returning bytes.
                    exportReport(reportId, null, params,null, excludeQueue);
                    LOGGER.log(Level.FINER, "Successfully called the exportReport() with outputstream as argument");
                } catch(Exception exp) {
                    exp.printStackTrace();
                }
            } else if(format.equalsIgnoreCase("csv")) {
                if(masterTemplate != null) {
                    params.put("template", masterTemplate);
                }
                if(mt != null) {
                    params.put("masterUrl", mt);
                }
                LOGGER.log(Level.FINER, "Inside ReportExporter.exportReportToFile() created outputstream for url {0}", new Object[]{url});
                try {
                    exportReport(reportId, null, params,null, excludeQueue);
                    LOGGER.log(Level.FINER, "Successfully called the exportReport() with outputstream as argument");
                } catch(Exception exp) {
                    exp.printStackTrace();
                }
            } else if(format.equalsIgnoreCase("html")) {
                params.put("JREPORTFORMAT", "html");
                jasperExportProcess(mt, params, null, excludeQueue);
            } else{
                LOGGER.log(Level.FINER, " Format not supported");
                url = null;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            url = null;
        }
        // The path is returned once the job has been handed off; when the job is queued, the file
        // may not be written yet.
        return url;
    }
    
    /**
     * Shortcut that supplies an empty subreport map and no output stream.
     */
    public byte[] exportReport(Long reportId, HashMap params) {
        return exportReport(reportId, new HashMap(), params);
    }
    
    public byte[] exportReport(Long reportId, HashMap subreportParams, HashMap params) {
        return exportReport(reportId, subreportParams, params, null);
    }
    
    /**
     * Central export: fills both maps with criteria, locale, font and template data, then
     * dispatches by format. The returned array stays null on every path shown, because output is
     * produced by the export job. Returns null early for the guest user, a null reportId or a
     * malformed qRBBGID or RawRBBOrderId.
     */
    public byte[] exportReport(Long reportId, HashMap subreportParams, HashMap params, OutputStream outStream, boolean... flags) {
        Long userId = (Long) params.get("JSREPORTUSERID");
        try {
            // Finds the user id of the "guest" login in the named domain; when it equals
            // JSREPORTUSERID, nothing is exported. A failed lookup is only logged and the export
            // goes on.
            Criteria crt = new Criteria(Column.getColumn("AaaLogin", "NAME"), "guest", 0);
            crt = crt.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "EventLog Authentication", 0));
            DataObject obj = PersistenceDBUtil.getPersistence().get("AaaLogin", crt);
            Long guestUserId = (Long) obj.getFirstValue("AaaLogin", "USER_ID");
            if (Objects.equals(userId, guestUserId)) {
                return null;
            }
        } catch (Exception exp) {
            LOGGER.log(Level.FINE, "Exception while checking for guest user : {0}", exp);
        }
        // Only the first flag is read; with none the export is queued.
        boolean excludeQueue = false; //Call directly without Queuing 
        if (flags != null) {
            if (flags.length != 0) {
                excludeQueue = flags[0];
            }
        }
        if(reportId == null) {
            return null;
        }
        
        if(params == null) {
            params = new HashMap();
        }
        
        if(subreportParams == null) {
            subreportParams = new HashMap();
        }
        // Mirrors the ImportantEvents system property into both maps as "true" or "false", so
        // either value is always present.
        if("true".equals(System.getProperty("ImportantEvents"))) {
        	subreportParams.put("ImportantEvents", "true");    
        	params.put("ImportantEvents", "true");
        }
        else {
        	subreportParams.put("ImportantEvents", "false");    
            params.put("ImportantEvents", "false");
        }
        
        params.put("dateFormat", DateFormatUtil.getDisplayDateformat());
        params.put("subreportParams", subreportParams);
        params.put("reportId", reportId);
        
        // Copies each listed key that has a non-null value into the subreport map, so subreports
        // share the row count, time range and working-hour settings.
        String extraParams[] = {"rowCount","timeFrame","startDate","endDate","applyTimeCriteria","DateRange","reportId","weekDay","startHour","endHour","nonworkHour","dataObj"};
        int length = extraParams.length;

        for(int i=0;i<length;i++) {
            Object returnValue = params.get(extraParams[i]);
            if(returnValue != null)
            {
                subreportParams.put(extraParams[i],returnValue);
            }
        }

        ResourceBundle bundle = (ResourceBundle) params.get("resourceBundle");
        if(bundle == null) {
            bundle = ProductBundle.getInstance().getBundle();
        }
        Locale locale = bundle.getLocale();
        // A missing or empty bundle locale becomes en_US, so REPORT_LOCALE is never null.
        if(locale ==  null || locale.toString().length() == 0) {
            locale = new Locale("en","US");
        }
        params.put("REPORT_LOCALE",locale);
        
        // FORMAT holds the caller's raw value, which may be null, while the local format falls
        // back to pdf; removing reportFormat keeps it from being passed on unchanged.
        String format = (String) params.remove("reportFormat");
        params.put("FORMAT",format);
        if(format == null) {
            format = "pdf";
        }
              
        // qRBBGID is a comma-separated id list; " 3, 7" becomes "ReportBuildingBlockGroup.RBBGID
        // IN (3,7)". Any entry that is not a long aborts the export with null. Without it, "1=1"
        // leaves queries unfiltered.
        String quickID = (String) params.remove("qRBBGID");
        String quickCrit = "1=1";
        if(quickID != null) {
            try {
                quickCrit = "ReportBuildingBlockGroup.RBBGID IN (" + toNumericList(quickID) + ")";
            } catch (NumberFormatException nfe) {
                LOGGER.log(Level.FINE, "Invalid qRBBGID : {0}", quickID);
                return null;
            }
        }
        
        // reportName must be present, or toString throws; "Quick View Report" is replaced by its
        // localized title from the bundle.
        String profileName = params.get("reportName").toString();
        
        if("Quick View Report".equalsIgnoreCase(profileName)) {
        	params.put("reportName",bundle.getString("PDF.Quick.Report"));
        }
             
        params.put("qCrit", quickCrit);
        subreportParams.put("qCrit", quickCrit);
        
        
        
        // A raw building-block order id is trimmed and must parse as a long, so "12 " gives
        // "ReportBuildingBlock.ORDERID=12". It also swaps reportName for resourceNames and
        // reportList for the bundle's raw-report list.
        String rawid = (String) params.remove("RawRBBOrderId");
        String rawCrit = "1=1";
        if(rawid != null) {
            rawid = rawid.trim();
            try {
                rawCrit = "ReportBuildingBlock.ORDERID=" + Long.parseLong(rawid);
            } catch (NumberFormatException nfe) {
                LOGGER.log(Level.FINE, "Invalid RawRBBOrderId : {0}", rawid);
                return null;
            }
            
            params.put("RBBORDERID", rawid);
            subreportParams.put("RBBORDERID",rawid);
            params.remove("reportList");
            params.remove("reportName");
            params.put("reportName",params.get("resourceNames"));
            params.put("reportList",bundle.getString("VPNRawReport.PdfList"));
        }
       
        params.put("rawCrit",rawCrit);
        subreportParams.put("rawCrit",rawCrit);
        
        // ifCrit defaults to 0 and must be a Long when present, because it is cast directly.
        Long ifCriteria = new Long(0);
        if(params.get("ifCrit") != null) {
            ifCriteria = (Long) params.get("ifCrit");
        }
        params.put("ifCrit", ifCriteria);
        subreportParams.put("ifCrit", ifCriteria);
        String masterTemplate = (String) params.remove("template");
        URL masterUrl = null;
        // With no caller template, the presence of "alert" picks the alert wrapper instead of the
        // standard one. The key is removed either way, and updatePDFImageURL gets it to choose the
        // image directory.
        if(masterTemplate == null) {
        	String alert=(String) params.remove("alert");                                                                  //no I18N
            String homeJasper = (alert!=null)?"FirewallWrapperAlert.jasper":"FirewallWrapper.jasper";          //no I18N
            String fwContext = System.getProperty("server.home") + File.separator + "webapps" +                //no I18N
            File.separator + "fw" + File.separator;
            masterTemplate = System.getProperty ("server.home") + File.separator+"lib"+File.separator+         //no I18N 
            "reports"+File.separator+homeJasper;                                                                                           //no I18N 
            try{
                File masterFile = new File(masterTemplate);
                masterUrl = masterFile.toURL();
                params.put("baseURL", fwContext);
                updatePDFImageURL(reportId+"", params, fwContext, alert);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        String premiumCrt = LaUtil.getInstance().getPremiumCriteria();
        params.put("premiumCrt",premiumCrt);
        subreportParams.put("premiumCrt", premiumCrt);        
        // The exclusion clause depends on a flag in params, so it is rebuilt per call.
        String excludeRBBCrt = getExcludeRBBCriteria(params);
        params.put("excludeRBBCrt",excludeRBBCrt);
        subreportParams.put("excludeRBBCrt",excludeRBBCrt);
        
       // A caller masterUrl is used only when the default template URL was not built above.
       if( masterUrl == null ) {
       	masterUrl = (URL) params.remove("masterUrl");
       }
        
        byte[] secoutput = null;
        try{
        	params.put("params", params);
            if(format.equalsIgnoreCase("pdf")) {
                
                
                // Font and encoding come from system configuration first, then from the bundle
                // keys pdf.font and pdf.encoding, then default to Helvetica and CP1252. A font
                // found without an encoding leaves the encoding null.
                String pdfFont = (String) LaUtil.getSysConfiguration("PDF_font");
                String pdfEncoding = (String) LaUtil.getSysConfiguration("PDF_encoding");
               
                LOGGER.fine("pdf encodin from system configuration in 1 : "+pdfFont+" & "+pdfEncoding);
                
                if (pdfFont == null) {
                	try {
                		 pdfFont = bundle.getString("pdf.font");
                   	  	 pdfEncoding= bundle.getString("pdf.encoding");
                	  }catch (MissingResourceException ee) {
                	   ee.printStackTrace();                		  
                	}
                	
               }
                if(pdfFont == null){
                    pdfFont = "Helvetica";
                    pdfEncoding= "CP1252";
                }
                
                JRDesignReportFont font = new JRDesignReportFont();
                font.setPdfEncoding(pdfEncoding);
                font.setPdfFontName(pdfFont);
                // Any value other than "yes" (case ignored) is normalised to "no", so RMFOOT only
                // ever holds "yes" or "no" for PDF.
                String removeFoot = System.getProperty("noPdfFoot","no");
                if(!"yes".equalsIgnoreCase(removeFoot)) {
                	removeFoot = "no";
                }
                params.put("RMFOOT", removeFoot);
                LOGGER.log(Level.FINER, "ReportExporter: INSIDE JRFileVirtualizer PATCH");

                LOGGER.log(Level.FINER, "ReportExporter input stream opened for url {0}", new Object[]{masterUrl});
                params.put("JREPORTFORMAT", "pdf");
                params.put("JFONTDEFAULT", font);
                // PDF passes a null exporter; JREPORTFORMAT and JFONTDEFAULT in params tell the
                // job how to render.
                jasperExportProcess(masterUrl, params, null, excludeQueue);
                LOGGER.log(Level.FINER, "ReportExporter: JRFileVirtualizer PATCH END");
                return secoutput;
            }
             else{
                 // Non-PDF formats always drop the footer.
                 params.put("RMFOOT", "yes");
                Object exporter = null;
                // Id 99999 with csv and a caller stream writes the DataObject under "dataObj"
                // straight to the stream. The stream is closed, and the queue and status tracking
                // are skipped.
                if(reportId.longValue() == 99999L && format.equalsIgnoreCase("csv") && outStream != null) {
                    LOGGER.log(Level.INFO, "On demand CSV Export invoked");
                    CSVExporter csvExporter = new CSVExporter("dummyRBBName", (DataObject) params.get("dataObj"), params); //no I18N
                    csvExporter.export(outStream);
                    outStream.close();
                    return secoutput;  
                }                
                if(format.equalsIgnoreCase("csv")) {
                   // Search reports use the quoting CSV exporter; all other csv reports use the
                   // stock one.
                   if("Search Report".equalsIgnoreCase((String) params.get("reportList"))) {
                       LOGGER.fine("Usign CustomCsvExporter");
                       exporter = new CustomCsvExporter();
                   } else {
                       LOGGER.fine("using JRCsvExporter");
                       exporter = new JRCsvExporter();
                   }
                    
                    
                } else if(format.equalsIgnoreCase("xls")) {
                    exporter = new JRXlsExporter();
                } else if(format.equalsIgnoreCase("xml")) {
                    exporter = new JRXmlExporter();
                }
                // Formats other than csv, xls and xml reach exportReportProcess with a null
                // exporter.
                exportReportProcess(masterUrl, params, format, (JRExporter) exporter, excludeQueue,bundle);
                 return secoutput;
             }
        } catch(Exception ex) {
            ex.printStackTrace();
            return secoutput;
            
        }
        
    }
    
    
    
    /**
     * Lighter export used per building block: no guest check, no quick or raw criteria and no
     * default template, and reportFormat and masterUrl are read without being removed. It always
     * queues, since excludeQueue is passed as false.
     */
    public byte[] exportPreReport(Long reportId, HashMap subreportParams, HashMap params,OutputStream outStream) {

        if(reportId == null) {
            return null;
        }
        
        if(params == null) {
            params = new HashMap();
        }
        
        if(subreportParams == null) {
            subreportParams = new HashMap();
        }
        
        // The subreport map is set before the extra keys are copied, so subreports see the same
        // instance the loop fills.
        params.put("subreportParams", subreportParams);
        params.put("reportId", reportId);
        params.put("dateFormat", DateFormatUtil.getDisplayDateformat());
        String extraParams[] = {"rowCount","timeFrame","startDate","endDate","applyTimeCriteria","DateRange","reportId","weekDay","startHour","endHour","nonworkHour","dataObj"};
        int length = extraParams.length;

        for(int i=0;i<length;i++) {
            Object returnValue = params.get(extraParams[i]);
            if(returnValue != null)
            {
                subreportParams.put(extraParams[i],returnValue);
            }
        }
        ResourceBundle bundle = (ResourceBundle) params.get("resourceBundle");
        if(bundle == null) {
            bundle = ProductBundle.getInstance().getBundle();
        }
        Locale locale = bundle.getLocale();
        if(locale ==  null || locale.toString().length() == 0) {
            locale = new Locale("en","US");
        }
        params.put("REPORT_LOCALE",locale);
        
        String format = (String) params.get("reportFormat");
        params.put("FORMAT",format);
        if(format == null) {
            format = "pdf";
        }
            
        URL masterUrl = null;
        String premiumCrt = LaUtil.getInstance().getPremiumCriteria();
        params.put("premiumCrt",premiumCrt);
        subreportParams.put("premiumCrt", premiumCrt);        
        String excludeRBBCrt = getExcludeRBBCriteria(params);
        params.put("excludeRBBCrt",excludeRBBCrt);
        subreportParams.put("excludeRBBCrt",excludeRBBCrt);     
        
       // masterUrl is always null at this point, so the URL comes from the "masterUrl" set by the
       // caller.
       if( masterUrl == null ) {
       	masterUrl = (URL) params.get("masterUrl");
       }
        
        byte[] secoutput = null;
        try{
        	params.put("params", params);
            if(format.equalsIgnoreCase("pdf")) {
                
                
                // Same three-level font resolution as exportReport: system configuration, then
                // bundle, then Helvetica with CP1252.
                String pdfFont = (String) LaUtil.getSysConfiguration("PDF_font");
                String pdfEncoding = (String) LaUtil.getSysConfiguration("PDF_encoding");
               
                LOGGER.fine("pdf encodin from system configuration in 1 : "+pdfFont+" & "+pdfEncoding);
                
                if (pdfFont == null) {
                	try {
                		 pdfFont = bundle.getString("pdf.font");
                   	  	 pdfEncoding= bundle.getString("pdf.encoding");
                	  }catch (MissingResourceException ee) {
                	   ee.printStackTrace();                		  
                	}
                	
               }
                if(pdfFont == null){
                    pdfFont = "Helvetica";
                    pdfEncoding= "CP1252";
                }
                
                JRDesignReportFont font = new JRDesignReportFont();
                font.setPdfEncoding(pdfEncoding);
                font.setPdfFontName(pdfFont);
                String removeFoot = System.getProperty("noPdfFoot","no");
                if(!"yes".equalsIgnoreCase( removeFoot )) {
                	removeFoot = "no";
                }
                params.put("RMFOOT", removeFoot);
                LOGGER.log(Level.FINER, "ReportExporter: INSIDE JRFileVirtualizer PATCH");

                LOGGER.log(Level.FINER, "ReportExporter input stream opened for url {0}", new Object[]{masterUrl});
                params.put("JFONTDEFAULT", font);
                params.put("JREPORTFORMAT", "pdf");
                jasperExportProcess(masterUrl, params, null, false);
                LOGGER.log(Level.FINER, "ReportExporter: JRFileVirtualizer PATCH END");
                return secoutput;
            }
             else{
                 params.put("RMFOOT", "yes");
                Object exporter = null;
                if(format.equalsIgnoreCase("csv")) {
                   
                    exporter = new JRCsvExporter();
                    
                    
                } else if(format.equalsIgnoreCase("xls")) {
                    exporter = new JRXlsExporter();
                } else if(format.equalsIgnoreCase("xml")) {
                    exporter = new JRXmlExporter();
                }
                // Unlike exportReport, there is no search-report CSV variant here, and formats
                // other than csv, xls and xml pass a null exporter.
                exportReportProcess(masterUrl, params, format, (JRExporter) exporter, false,bundle);
             }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
		return secoutput;
    }
    
    /**
     * Parses each comma-separated entry as a long and joins them back with commas, so only digits
     * and an optional sign reach the SQL text. " 4,05 " gives "4,5"; an empty entry or a word
     * throws NumberFormatException to the caller.
     */
    private static String toNumericList(String ids) {
        StringBuilder list = new StringBuilder();
        for (String id : ids.split(",")) {
            if (list.length() > 0) {
                list.append(',');
            }
            list.append(Long.parseLong(id.trim()));
        }
        return list.toString();
    }
    
    /**
     * Builds a NOT IN clause on ReportBuildingBlock.RBBNAME. When the flag read here is "true",
     * the result is " ReportBuildingBlock.RBBNAME NOT IN ( 'UnUsed ACEs' ) ". Otherwise a second
     * name is joined in with "','", giving two quoted names.
     */
    private String getExcludeRBBCriteria(HashMap paramsMap) {
        String excludeRbb = "UnUsed ACEs"; // no I18N
        String isCisco = (String) paramsMap.get( "isCisco" );
        if( !"true".equals( isCisco )) {
        	excludeRbb += "','Compliance Tab PDF_Startup_Running Conflict";
        }
        StringBuffer criteria = new StringBuffer();
                criteria.append(" ReportBuildingBlock.RBBNAME NOT IN ( "); // no I18N
                criteria.append("'");  // no I18N
                criteria.append(excludeRbb);  // no I18N
                criteria.append("'");  // no I18N
                criteria.append(" ) ");
       return criteria.toString();
    }
    
    /**
     * Overwrites the file at url with data; null data is a no-op, and write errors are only
     * printed.
     */
    private void writeData(String url, byte[] data) {
        if(data == null) {
            return;
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream( new File( url ), false );
            fOut.write(data);
        } catch(Exception exp) {
            exp.printStackTrace();
        } finally {
            try {
                if(fOut != null) {
                    fOut.close();
                }
            }
            catch(IOException ioExp) {
                fOut = null;
                ioExp.printStackTrace();
            }
            
        }
    }
    
    /**
     * Collapses runs of commas using four replaceAll passes, each roughly halving a run: eight
     * commas go 8, 4, 2, 1. Longer runs can keep more than one comma, e.g. 17 ends as 2. The text
     * is decoded and re-encoded with the platform default charset.
     */
    private byte[] CsvAlignment(byte[] csvout){
    	byte[] secoutput = null;
	 	if(csvout != null) {
			try{
	         String value = new String(csvout);
	 		String f_value = value.replaceAll(",,", ",").replaceAll(",,", ",").replaceAll(",,", ",").replaceAll(",,", ",");//no I18N
	 		secoutput = f_value.getBytes();
			}catch(Exception eee){
				eee.printStackTrace();
			}
		}
		else {
			secoutput = csvout;
		}
	 	return secoutput;
    }
    
    /**
     * Exports into an in-memory buffer and returns its bytes; any exception is printed, and null
     * is returned.
     */
    private byte[] exportReportToBytes(JasperPrint jasperPrint, JRExporter exporter, HashMap params) throws JRException{
        ByteArrayOutputStream baos = null; 
        byte[] output = null;
        try {
            baos = new ByteArrayOutputStream();
            exportReportToBytes(jasperPrint, exporter, params, baos);
            output = baos.toByteArray();
        } catch(Exception exp) {
            exp.printStackTrace();
        } finally {
            try {
                if(baos != null) {
                    baos.close();
                }
            } catch(Exception exp) {
                exp.printStackTrace();
            }
        }
        return output;
    }
    
    private void exportReportToBytes(JasperPrint jasperPrint, JRExporter exporter, HashMap params, OutputStream out) throws JRException {
    }
    
    /**
     * For csv, resolves encoding from system configuration, then the bundle, then UTF-8, and
     * resolves font from configuration, then the bundle with no default. Both bundle lookups share
     * one try, so a missing csv.encoding key also skips the font lookup. Every format then gets
     * JREPORTFORMAT and goes to jasperExportProcess.
     */
    private void exportReportProcess(URL jasPertemplate, HashMap params, String fileType, JRExporter exporter, boolean excludeQueue, ResourceBundle rb) throws JRException {
    	
    	if(fileType.equalsIgnoreCase("csv")) {
    		String csvExport = (String) LaUtil.getSysConfiguration("CSV_encoding");
    		String csvFont = (String) LaUtil.getSysConfiguration("CSV_font");
    		try{
    			if((csvExport == null) || ( csvExport.equals ( "" ))){
        			csvExport = rb.getString("csv.encoding");
        		}
    			if((csvFont == null) || ( csvFont.equals ( "" ))){
        			csvFont = rb.getString("csv.font");
        		}
    			    		
        	} catch(Exception e){
        		//ignore
        	}
        	
        	if((csvExport == null) || ( csvExport.equals ( "" ))){
        		csvExport = "UTF-8";
        	}
        	
        	LOGGER.fine("csvFont : "+csvFont);
        	LOGGER.fine("csvExport : "+csvExport);
        	
        	// The encoding is never empty here, so this choice depends only on the font. With a
        	// font, both go into a report font in params; without one, only the exporter's
        	// character encoding is set.
        	if((csvExport != null && csvFont != null ) && ((!"".equals(csvExport))&&(!"".equals(csvFont)))){
        		JRDesignReportFont font = new JRDesignReportFont();
                font.setPdfEncoding(csvExport);
                font.setPdfFontName(csvFont);
                params.put("JFONTDEFAULT", font);
        	}else{
        		LOGGER.fine("Setting encoding alone for csv");
        		exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, csvExport);	
        	}
        	
        	
            // Pagination is ignored for csv so the rows come out as one continuous page.
            params.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
            
     }
           
    	params.put("JREPORTFORMAT", fileType);
    	jasperExportProcess(jasPertemplate, params, exporter, excludeQueue);
    	
    }
    
    /**
     * Sets "imageURL" to the web context images directory. For non-alert reports, the report's own
     * directory under server.home/server/reports is used instead when it holds both a file ending
     * in pdf.jpg and one ending in foot.jpg.
     */
    private void updatePDFImageURL(String reportId, HashMap params, String baseURL, String alert) {
        String imageURL = baseURL + "images/"; //no I18N
        if( (null != alert) ) { 
             params.put("imageURL", imageURL);
        }
        else {
            // use the report's own directory when it holds both header and footer images
            String reportIdDir = System.getProperty("server.home") + File.separator
                                                                         + "server" + File.separator + "reports"+File.separator+reportId;                              
            File imageDir = new File(reportIdDir);
            if(imageDir.exists()) {
                     String[] fileContents = imageDir.list();
                     boolean homeExists = false;
                     boolean footExists = false;
                     // The else-if means a name ending in pdf.jpg only counts as the header image;
                     // only other names are tested for foot.jpg.
                     for(int fi=0;fi<fileContents.length;fi++) {
                         String fileContentName = (String) fileContents[fi];
                         if(fileContentName.endsWith("pdf.jpg")) { //no I18N
                             homeExists = true;
                         }
                         else if(fileContentName.endsWith("foot.jpg")) { //no I18N
                             footExists = true;
                         }
                     }
                     if(homeExists && footExists) {
                         imageURL = reportIdDir + File.separator;
                         params.put("imageURL", imageURL);
                     }
                     else {
                        params.put("imageURL", imageURL);
                     }
            }
            else {
                  params.put("imageURL", imageURL);
            }
        }
        
    }
    
    /**
     * initializeReportStatus runs first, so the updater and its serial id exist before they are
     * used as the job's priority and, when queued, registered for status lookups. Queued jobs run
     * later; with excludeQueue the export runs on the caller's thread.
     */
    private void jasperExportProcess(URL jasPertemplateUrl, HashMap params, JRExporter exporter, boolean excludeQueue) {
        ReportStatusUpdater updater = initializeReportStatus(params, excludeQueue);
        ReportExportData dataList = getRequiredDataObj(jasPertemplateUrl, params, exporter, updater);
        if (!excludeQueue) {
            LOGGER.info("Report with name  : " + updater.getReportName() + "  Entered into processBlock");
            ReportsExQueueImpl.getInstance().put(dataList);
            LOGGER.info("Report with name  : " + updater.getReportName() + "  SuccessFullyAdded to Queue");        
        } else {
            if (params.containsKey("JSEXPORTFILE") && params.get("JSEXPORTFILE") != null) {
                // In direct mode, the target path from exportReportToFile is set on the updater
                // just before the job starts.
                updater.setFilePath(params.get("JSEXPORTFILE").toString());
            }
            (new JasperReportExporter()).begin(dataList);        
        }    
    }
    
    /**
     * Packs the exporter, params, template URL and updater serial id into the job object; callback
     * and callback arguments are attached only when present and non-null. Callback arguments also
     * receive the updater's current file path under JSEXPORTFILE.
     */
    private ReportExportData getRequiredDataObj(URL jasPertemplateUrl, HashMap params, JRExporter exporter, ReportStatusUpdater updater) {
        ReportExportData dataList = new ReportExportData();
        dataList.setExporter(exporter);
        dataList.setParams(params);
        dataList.setJasPertemplate(jasPertemplateUrl);
        dataList.setPriority(updater.getReportSerialID());         
        if (params.containsKey("JSREPORTCALLBACK") && params.get("JSREPORTCALLBACK") != null) {
            dataList.setCallBack((ReportsCallback) params.get("JSREPORTCALLBACK")); 
        }
        if (params.containsKey("JSREPORTCALLBACKARGS") && params.get("JSREPORTCALLBACKARGS") != null) {
            dataList.setCallBackargs((Properties) params.get("JSREPORTCALLBACKARGS")); 
            dataList.getCallBackargs().setProperty("JSEXPORTFILE", updater.getFilePath());
        }
        return dataList;    
    }
    
    /**
     * Creates the status record for one export and stores it in params under STATUSUPDATER. A
     * predefined name wins, prefixed by JSREDEFINEDREPORTFORMATSH and "_" when that key exists,
     * e.g. "PDF" and "Top Hosts" give "PDF_Top Hosts". User ids are parsed from their string form,
     * so non-numeric values throw NumberFormatException.
     */
    private ReportStatusUpdater initializeReportStatus(HashMap params, boolean excludeQueue) {
        ReportStatusUpdater updater = new ReportStatusUpdater();
        updater.setReportID(params.get("reportId"));
        params.put("STATUSUPDATER", updater);
        params.put("dateFormat", DateFormatUtil.getDisplayDateformat());
        updater.setFileType((String) params.get("JREPORTFORMAT"));
        updater.findJasperExportFile(params);
        if (params.containsKey("JSREDEFINEDREPORTNAME") && params.get("JSREDEFINEDREPORTNAME") != null) {
            if (params.containsKey("JSREDEFINEDREPORTFORMATSH")) {
                updater.setReportName(params.get("JSREDEFINEDREPORTFORMATSH") + "_" + params.get("JSREDEFINEDREPORTNAME")); //no I18N
            } else {
                updater.setReportName(params.get("JSREDEFINEDREPORTNAME")); //no I18N
            }
        } else {
            ResourceBundle rb = null;
            if (params.containsKey("resourceBundle") && params.get("resourceBundle") != null) {
                rb = (ResourceBundle) params.get("resourceBundle");
            } else {
                rb = ProductBundle.getInstance().getBundle();
            }
            String reportName = (String) params.get("reportName");
            // reportName is tried as a bundle key; when lookup fails, the raw name is kept.
            try {
                reportName = rb.getString(reportName);
            } catch (Exception e) {
            }
            // A null or blank name falls back to the bundle's unknown-report text, then to "My
            // Report" if that key is missing too.
            if (reportName == null || reportName.trim().equals("")) {
                try {
                    reportName = rb.getString("eventlog.report.export.unknown.reportname");
                } catch (Exception exp) {
                    reportName = "My Report";
                }
            }
            updater.setReportName(reportName);
        }
        LOGGER.info("userID:" + params.get("JSREPORTUSERID") + ",userViewID:" + params.get("JSREPORTUSERVIEWID") + "accessMap:" + params.get("JSREPORTUSERACCESSMAP"));
        if (params.containsKey("JSREPORTUSERID") && params.get("JSREPORTUSERID") != null) {
            updater.setReportUserMapID(Long.parseLong(params.get("JSREPORTUSERID").toString()));
        }
        if (params.containsKey("JSREPORTUSERVIEWID") && params.get("JSREPORTUSERVIEWID") != null) {
            updater.setReportUserViewID(Long.parseLong(params.get("JSREPORTUSERVIEWID").toString()));
        }
        if (params.get("JSREPORTUSERACCESSMAP") != null) {
            updater.setReportAccessMap(params.get("JSREPORTUSERACCESSMAP").toString());
        }
        // Only queued exports are registered in the shared table, keyed by serial id.
        if (!excludeQueue) {
            ReportExportHashImpl.getInstance().add(updater.getReportSerialID(), updater);
        }
        return updater;
    }
    
    /**
     * CSV exporter that wraps a cell in double quotes only when it contains a comma and no quote:
     * a,b becomes "a,b", while text that already has a quote is left as is.
     */
    private static class CustomCsvExporter extends JRCsvExporter {

        protected String prepareText(String source) {
            if (!source.contains("\"")) { //no I18N            
                if (source.contains(",")) { //no I18N                            
                    source = "\"" + source + "\""; //no I18N                            
                }            
            }
            return source;
        }
    
    }
    
    /**
     * Replaces each of \ < / > ? " : * | with an underscore, so "Q1/Q2: hosts?.pdf" becomes
     * "Q1_Q2_ hosts_.pdf"; a null name throws NullPointerException.
     */
    public static String normalizeReportName ( String reportName ) {
    	reportName = reportName.replaceAll( "[\\\\<\\/>?\":*|]", "_");
    	return reportName;
    }
    
}
