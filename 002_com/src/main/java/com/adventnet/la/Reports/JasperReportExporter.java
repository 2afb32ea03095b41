/*
 * Runs report exports one at a time on a worker thread that takes ReportExportData items from a
 * shared priority queue. For each item, begin starts an ExportThreadMonitor on the same status
 * updater and resolves the time limit. It then fills the Jasper template against a database
 * connection with a swap-file virtualizer. The filled print goes to a class and method looked up
 * by format in the EventlogReportExporter table and called by reflection. Finally it runs the
 * caller's callback or, for password-protected CSV output, zips the file. The monitor shares the
 * updater and may interrupt this thread when a limit passes.
 */
package com.adventnet.la.Reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.zoho.za.ela.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.fill.JRAbstractLRUVirtualizer;
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.util.JRSwapFile;

import org.apache.commons.lang3.StringUtils;

public class JasperReportExporter extends ExportThreadHandler
{

	private final static Logger LOGGER =  Logger.getLogger(JasperReportExporter.class.getName());
	private boolean flag = true;
	private int logFlag = 0;
	
	/**
	 * Method names handed to the reflection handler as the allowed set for the exporter call.
	 */
	private static final String [] SAFE_LIST={"exportJasperPDF","processJasperExporter","exportJasperHtml"};
	
	/**
	 * Static and package-visible, so producers elsewhere in the package enqueue work; take blocks
	 * this thread while the queue is empty.
	 */
	static final BlockingQueue<ReportExportData> QUEUE = new PriorityBlockingQueue<ReportExportData>();
	
	

	@Override
	public void run() {
		// The flag is read only between items, so stopThread takes effect once the current take
		// returns and its item finishes.
		while(flag){  //Normal termination
			try {
				begin(QUEUE.take());
				logFlag = 0;
			}catch(Exception exp) {
				// Failures are logged with less detail each time: a stack trace first, then a
				// message, then nothing until an item completes and resets the counter.
				switch(logFlag) {
					case 0:
						exp.printStackTrace();
						logFlag = 1;
					break;
					case 1:
						LOGGER.info("Exception in JasperExporter : "+exp.getMessage());
						logFlag = 2;
					break;
				}
			}
		}
		
	}
	
	
	@Override
	public void begin(ReportExportData reportExportData) {
		HashMap params = reportExportData.getParams();
		JRAbstractLRUVirtualizer virtualizer = null;
		ReportStatusUpdater statusUpdater = (ReportStatusUpdater) params.get("STATUSUPDATER");

		// Callers without an updater still get one, so the monitor and status calls have a target.
		if(statusUpdater == null){
			statusUpdater = new ReportStatusUpdater();
		}

		// Parsed through toString, so numeric and string IDs both work; a missing key throws
		// before the try, and run's catch handles it.
		Long userID = Long.valueOf(params.get("JSREPORTUSERID").toString());
		statusUpdater.setUserID(userID);
		
		try{
			LOGGER.info("ReportExport Process started for Report : "+statusUpdater.getReportName());
			// The property is read in minutes and stored as seconds, so 30 becomes 1800; the
			// default -1 leaves the limit unset.
			long timeOut = Long.parseLong(System.getProperty("EC_reportTimeOut","-1"));
			
			if(timeOut > 0) {
				statusUpdater.setExportTimeLimit(timeOut*60);
			}
			// Started before the fill so a stalled fill can be detected; the monitor polls the
			// same updater and may interrupt this thread.
			new ExportThreadMonitor(statusUpdater,this).start();

			
			// Runs after the property is applied, so a per-report or scheduled limit replaces it.
			updateReportMaxTimeLimit(params,statusUpdater);
			virtualizer = createNewJasperVitualizer();
			params.put("REPORT_VIRTUALIZER", virtualizer);

			LOGGER.info("Fill Process started for Report : "+statusUpdater.getReportName());
			JasperPrint jprint = fillJasperReport(statusUpdater,reportExportData);
			LOGGER.info("Fill Process Completed for Report "+statusUpdater.getReportName());
			// Pages are final only once the fill has ended.
			virtualizer.setReadOnly(true);
			// Ends the monitor's loop, so the export phase that follows is not watched for
			// idleness.
			statusUpdater.setFillcompleted(true);

			if(params.containsKey("JFONTDEFAULT")){
				jprint.setDefaultFont((JRDesignReportFont)params.get("JFONTDEFAULT"));
			}
			statusUpdater.setStatus(3);
			exportReportReportBytype(jprint,statusUpdater,reportExportData.getExporter(),params);

			checkForCallbackMethod(reportExportData, statusUpdater);

		}catch(Exception exp){
			exp.printStackTrace();
		}finally{
			// Runs on success and on failure, so the virtualizer and its swap file are always
			// cleaned up.
			cleanupVitrualizer(virtualizer);
		}
		// Reached even when an exception was caught above.
		statusUpdater.finalizeReportStatus();
	}

	
	
	
	
	private void updateReportMaxTimeLimit(HashMap params, ReportStatusUpdater statusUpdater) {
		// A local flag, separate from the run flag; it becomes true only once an explicit limit
		// has parsed.
		boolean flag = false;
		statusUpdater.setStatus(1);
		// An explicit limit in seconds takes precedence over the schedule's transaction time.
		if(params.containsKey("JSREPORTMAXTIMELIMIT") && params.get("JSREPORTMAXTIMELIMIT") != null){
			try{
				statusUpdater.setExportTimeLimit(Long.parseLong(params.get("JSREPORTMAXTIMELIMIT").toString()));
				LOGGER.info("Report export time limit : "+statusUpdater.getExportTimeLimit()+" seconds");
				flag = true;
			}catch (Exception exp) {
				exp.printStackTrace();
			}
		}
		// The fallback reads TRANSACTION_TIME from the Scheduled_Task row of the task input for
		// this schedule ID.
		if(flag == false &&  params.containsKey("JSREPORTSCHEDULEID") && params.get("JSREPORTSCHEDULEID") != null){
				try {
					DataObject taskInputDO = PersistenceUtil.getTaskInputDO(Long.parseLong(params.get("JSREPORTSCHEDULEID").toString()));
					if(!taskInputDO.isEmpty() && taskInputDO.containsTable("Scheduled_Task")){
						Row schTaskRow = taskInputDO.getRow("Scheduled_Task");
						statusUpdater.setExportTimeLimit(Long.parseLong(schTaskRow.get("TRANSACTION_TIME").toString()));
						LOGGER.info("Report export time limit : "+schTaskRow.get("TRANSACTION_TIME").toString());
					}
				} catch (DataAccessException e) {
					e.printStackTrace();
				}
		}
	}

	private void checkForCallbackMethod(ReportExportData reportExportData, ReportStatusUpdater statusUpdater) {

		LOGGER.info("Entered Callback condn for Report : "+statusUpdater.getReportName());

		//Get userId
		Long userId = (Long) reportExportData.getParams().get("JSREPORTUSERID");
		//Get export password
		String exportPassword = Utils.getExportPasswordForUser(userId);
		
		// The user ID is cast directly to Long rather than parsed as in begin, so the key must
		// already hold a Long.
		Properties callBackArgs = reportExportData.getCallBackargs();
		// The callback receives the total entry count as a string property.
		callBackArgs.setProperty("totalEntries", String.valueOf(statusUpdater.getTotalEntries()));
		/*Exec callback method and return value send to output */
		
		if(reportExportData.getCallBack() != null){
			// A callback is called only when one exists, and its result is only logged.
			Object obj  = reportExportData.getCallBack().reportExportCallback(callBackArgs);
			
			/**
			 * Point the file path at the zip file for csv, named after the saved report
			 */
			if("csv".equalsIgnoreCase((String)reportExportData.getParams().get("FORMAT")) && StringUtils.isNotEmpty(exportPassword)) {
				// Keeps the directory of JSEXPORTFILE and swaps the .csv suffix of saveReport for
				// .zip, so /out/tmp/a.csv and Logons.csv give /out/tmp/Logons.zip. Each string
				// must contain its separator or suffix, or substring throws.
				String saveReportName = (String)reportExportData.getCallBackargs().get("saveReport");
				String folderLocation = (String)reportExportData.getCallBackargs().get("JSEXPORTFILE");
				if(saveReportName!=null && folderLocation !=null) {
					folderLocation = folderLocation.substring(0,folderLocation.lastIndexOf(File.separator));
					saveReportName = saveReportName.substring(0,saveReportName.lastIndexOf(".csv")) + ".zip";
					String fileAbsolutePath = folderLocation+File.separator+saveReportName;
					statusUpdater.setFilePath(fileAbsolutePath);
				}
			}
			LOGGER.info("Return from callBack method : " +obj);
		} else {
			// Without a callback, the CSV at the updater's path is zipped beside itself, so
			// /x/r.csv becomes /x/r.zip.
			if(reportExportData.getCallBack() == null && "csv".equalsIgnoreCase((String)reportExportData.getParams().get("FORMAT")) && StringUtils.isNotEmpty(exportPassword)) {
				LOGGER.log(Level.FINE,"csv export : "+statusUpdater.getFilePath());
				String fileAbsolutePath = statusUpdater.getFilePath();
				String zipFileAbsolutePath = fileAbsolutePath.substring(0,fileAbsolutePath.lastIndexOf(".csv")) + ".zip";
				
				try {
					File csvFile = new File(fileAbsolutePath);
					LOGGER.log(Level.FINE,"Arguments used in zip utils : "+zipFileAbsolutePath+" & "+fileAbsolutePath);
					
					ArrayList<File> zipFileIncludeList = new ArrayList<File>();
					zipFileIncludeList.add(csvFile);
					
					ZipFile zipFileObject = new ZipFile(zipFileAbsolutePath);
					ZipParameters zipParameters = new ZipParameters();
					
					zipParameters.setCompressionMethod(8);	//use deflate for compression
					zipParameters.setCompressionLevel(5);	//compression level
					
					try {
						// A whitespace-only password passes the outer isNotEmpty check but fails
						// this trim test, so it yields an unencrypted zip.
						if(exportPassword != null && !exportPassword.trim().isEmpty())
						{
							zipParameters.setEncryptFiles(true);	//encrypt files
							zipParameters.setEncryptionMethod(99);	//AES encryption
							zipParameters.setAesKeyStrength(3);	//AES 256-bit key strength
							zipParameters.setPassword(exportPassword);	//set zip password
						}
						
						// The path is updated and the CSV deleted only after the zip is written;
						// on failure the updater still points at the CSV.
						zipFileObject.addFiles(zipFileIncludeList, zipParameters);
						statusUpdater.setFilePath(zipFileAbsolutePath);
						csvFile.delete();
					} catch (Exception e) {
						LOGGER.log(Level.INFO,"Exception while creating zip file with password : {0}",e.getMessage());
						
						e.printStackTrace();
					}
				} catch (Exception e) {
					LOGGER.log(Level.INFO,"Exception while creating zip file for csv : "+e.toString());
				}
			}
		}
		LOGGER.info("Exited form Callback condn for Report : "+statusUpdater.getReportName());
	
	}

	private void cleanupVitrualizer(JRAbstractLRUVirtualizer virtualizer) {
		if(virtualizer != null) {
			try {
				virtualizer.cleanup();
			}catch(Exception eee) {
				eee.printStackTrace();
			}
		}
	}


	private void exportReportReportBytype(JasperPrint jprint, ReportStatusUpdater statusUpdater, JRExporter jrExporter,
			HashMap params) throws Exception {

		Properties parameters= new Properties();
		// The format is read from JREPORTFORMAT here, while the callback logic reads FORMAT.
		String exportType = params.get("JREPORTFORMAT").toString();

		if(jrExporter!=null){
			parameters.put("JEREXPORTOBJECT", jrExporter);
		}
		parameters.put("STATUSUPDATER", statusUpdater);
		parameters.put("JPRINTOBJECT", jprint);


		LOGGER.info("Export Process started for Report "+statusUpdater.getReportName());
		// Each supported format is a row that maps EXPORT_TYPE to EXPORT_CLASS and EXPORT_METHOD;
		// only the first matching row is used.
		Criteria criteria = new Criteria(Column.getColumn("EventlogReportExporter", "EXPORT_TYPE"), exportType, 0);
		DataObject dobj = DataAccess.get("EventlogReportExporter", criteria);
		if(!dobj.isEmpty()){
			Row row = dobj.getFirstRow("EventlogReportExporter");
			makeCallbyjavaReflection(row.get("EXPORT_CLASS").toString(),row.get("EXPORT_METHOD").toString(),parameters);
		}else{
			// No export is made, yet begin still goes on to the callback.
			LOGGER.info("Unsupported fileType : "+exportType);
		}
		LOGGER.info("Export Process Complted for Report "+statusUpdater.getReportName());
	}


	private void makeCallbyjavaReflection(String className, String methodName, Properties parameters) throws Exception {
		HashSet<String> allowedMethods = new HashSet<String>(Arrays.asList(SAFE_LIST));
		WhitelistedReflectionHandler dynamicClass = new WhitelistedReflectionHandler();
		// The handler receives the class name, a list name and the allowed method names from
		// SAFE_LIST.
		dynamicClass.forName(className,"com.adventnet.la.Reports.ReportExporterList",allowedMethods);
		// The target method must take a single Properties argument, which carries the exporter,
		// the updater and the print.
		Method dynamicMethod = dynamicClass.getDeclaredMethod(methodName, new Class[] { Properties.class });
	    dynamicMethod.invoke(dynamicClass.newInstance(), parameters);
	}

	private JasperPrint fillJasperReport(ReportStatusUpdater statusUpdater, ReportExportData exportD) throws JRException, IOException, SQLException {

		InputStream stream = null;
		Connection con = null;

		try
		{
			RelationalAPI rapi = RelationalAPI.getInstance();
			con = rapi.getConnection();
			// Status is set to 1 before the fill and 2 after it; the connection is also placed in
			// params under "connection".
			stream = exportD.getJasPertemplate().openStream();
			statusUpdater.updateReportStatus(1);
			HashMap params = exportD.getParams();
			params.put("connection", con);
			JasperPrint jprint = JasperFillManager.fillReport(stream,exportD.getParams(), con);
			statusUpdater.updateReportStatus(2);
			return jprint;
		} finally {
			if(stream != null){
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(con != null){
				try {
					con.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}


	}

	

	private JRAbstractLRUVirtualizer createNewJasperVitualizer() {
		String tmpLoc = getSwapFileLocation();
		// Block size and minimum grow count are both 1024. The virtualizer keeps up to 100 pages
		// in memory and owns the swap file, so its cleanup disposes of that file.
		JRSwapFile swapFile = new JRSwapFile(tmpLoc,1024,1024);
		JRAbstractLRUVirtualizer virtualizer = new JRSwapFileVirtualizer(100,swapFile, true); 
		return virtualizer;
	}


	private String getSwapFileLocation() {
		// A fixed directory under server.home; each call creates it if it is missing, or else
		// deletes the files already inside.
		String loc = System.getProperty("server.home") + 
				File.separator +"server"+ 
				File.separator +"reports"+ File.separator +"jasperSwapFile";
		File fTmpLoc = new File(loc);
		if (!fTmpLoc.exists()) {
			fTmpLoc.mkdirs();
		} else {
			try {
				File[] files = fTmpLoc.listFiles();
				// A null listing throws inside the loop and is caught below.
				for (File file : files) {
					file.delete();
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
		return loc;
	}


	

	@Override
	public void stopThread() {
		this.flag = false;
	}

}
