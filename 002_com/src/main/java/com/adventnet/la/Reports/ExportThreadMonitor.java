/*
 * Watches an export running on another thread through a shared ReportStatusUpdater, polling it
 * every 10 seconds until the updater reports completed, force-stopped or fill-completed. It ends
 * the export through finalizeExportThread in three cases: no entry completes within the initial
 * wait, the completed-entry count stalls for the wait interval, or the updater's own time limit
 * has passed since it started. Ending the export sets the updater's stop and kill flags and
 * interrupts the exporter thread, if one was given.
 */
package com.adventnet.la.Reports;

import java.util.logging.Logger;

public class ExportThreadMonitor extends Thread{

	private long waitInterval = 20*60*1000; //20 min

	/**
	 * Set in minutes when the property exists, so 5 gives 300000 ms; otherwise it is half the
	 * 20-minute wait, 10 minutes. It is computed once at construction, so later setWaitInterval
	 * calls leave it unchanged.
	 */
	private long initialWaitInterval = (System.getProperty("EC_exportInitTimeOut") == null) ? (waitInterval/2) : Long.parseLong(System.getProperty("EC_exportInitTimeOut","10"))*60*1000;
	private long sleepInterval = 10000; //10 sec
	protected ReportStatusUpdater statusUpdater = null;
	protected Thread exporter = null;


	private final static Logger LOGGER =  Logger.getLogger(JasperReportExporter.class.getName());


	public  ExportThreadMonitor(ReportStatusUpdater statusUpdater,Thread destination){
		this.statusUpdater = statusUpdater;
		this.exporter  = destination;
	}

	public  ExportThreadMonitor(ReportStatusUpdater statusUpdater){
		this.statusUpdater = statusUpdater;
	}

	public void setWaitInterval(long interval) {
		waitInterval = interval;
	}

	@Override
	public void run() {

		if(exporter!= null)
			LOGGER.info("Export Monitoring started For thread : "+exporter.getId());
		long startTime = System.currentTimeMillis();
		long completedEntries = 0;

		try {
			while(!statusUpdater.isCompleted() &&  !statusUpdater.isForceStop() && !statusUpdater.isFillcompleted()){
				if(statusUpdater.getCompletedEntries() == 0){
					
					// Measured from the start of monitoring, because startTime only moves once
					// entries have advanced.
					if(startTime + initialWaitInterval < System.currentTimeMillis()){
						LOGGER.info("Unable to start exportProcess for "+initialWaitInterval);
						finalizeExportThread();
						return;
					}
				}else if(completedEntries == statusUpdater.getCompletedEntries()){
					// No new entries since the last advance; the idle clock restarted at that
					// advance, so 20 minutes without progress ends the export.
					if( (startTime + waitInterval ) < System.currentTimeMillis()){
						LOGGER.info("Waiting time ("+waitInterval+") reached max idle time");
						finalizeExportThread();
						return;
					}
				}
				else{
					// Progress was seen, so the overall limit is checked first, then the idle
					// clock and the baseline count are reset.
					if(isExportReportTimeOut()){
						return;
					}
					startTime = System.currentTimeMillis();
					completedEntries = statusUpdater.getCompletedEntries();
				}
				sleep(sleepInterval);
			}
		} catch (Exception exp) {
			// An InterruptedException from sleep also lands here and ends monitoring without
			// finalizing.
			exp.printStackTrace();
		}

	}

	
	private boolean isExportReportTimeOut() {
		if((statusUpdater.getStartedTime() != 0) && (statusUpdater.getExportTimeLimit() != -1) ){
			// The limit is in seconds, so 3600 allows 3600000 ms after the started time; a zero
			// start time or a limit of -1 skips the check.
			if( (System.currentTimeMillis() - statusUpdater.getStartedTime() ) > (statusUpdater.getExportTimeLimit()*1000)) {
				LOGGER.info("Export time limit reached. Time limit = "+statusUpdater.getExportTimeLimit()+" seconds");
				finalizeExportThread();
				return true; 
			}
		}
		return false;
	}

	private void printReportDetails() {
		LOGGER.info("Report details :  " + statusUpdater.toString());
		
	}

	public void finalizeExportThread() {
		printReportDetails();
		statusUpdater.setForceStop(true);
		statusUpdater.setForceKill(true);
		if(exporter!=null){
			exporter.interrupt();
		}
	}
}
