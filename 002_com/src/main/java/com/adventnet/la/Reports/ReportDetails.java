/*
 * Holds the progress and metadata of one report export: identity, owner, entry counts, timing,
 * file details, a status code, and the completed, stop, kill and fill-completed flags. Most
 * members are plain accessors, but two setters enforce rules and one keeps a running average.
 */
package com.adventnet.la.Reports;

public class ReportDetails {
	private Object reportID = null;
	private Object reportName = null; 
	private long totalEntries = 0;
	private long completedEntries = 0;
	/**
	 * Starts at 1 and becomes the running average per completed entry once setAvgTimetaken is
	 * called.
	 */
	private long avgTimetaken = 1;
	private long startedTime = 0;
	private long completedTime = 0;
	private long reportSerialID = 0; 
	private Long userID = null;
	private int status = 0;
	private int reportType = 0;
	private boolean isCompleted = false;
	private boolean forceStop = false;
	private boolean forceKill = false;
	private boolean isFillcompleted = false;
	/**
	 * -1 means no limit; setExportTimeLimit only stores values of 60 or more.
	 */
	private long exportTimeLimit = -1;
	private long reportUserMapID = 1;
	private String filePath = null;
	private String fileType = null;
	private String createdDate = null;
	long reportUserViewID;
	String reportAccessMap;

	public ReportDetails(long serialID){
		this.setReportSerialID(serialID);
	}
	public Object getReportID() {
		return reportID;
	}
	public void setReportID(Object reportID) {
		this.reportID = reportID;
	}

	public Object getReportName() {
		return reportName;
	}

	public void setReportName(Object reportName) {
		this.reportName = reportName;
	}

	public long getTotalEntries() {
		return totalEntries;
	}

	public void setTotalEntries(long totalEntries) {
		this.totalEntries = totalEntries;
	}

	public long getCompletedEntries() {
		return completedEntries;
	}

	public void setCompletedEntries(long completedEntries) {
		this.completedEntries = completedEntries;
	}


	public long getAvgTimetaken() {
		return avgTimetaken;
	}


	/**
	 * Folds a new sample into the mean, using completedEntries as the count, so callers must
	 * increment the count first. With mean 10, count 3 and sample 16, the result is (10*2+16)/3 =
	 * 12, and integer division truncates. A count of 0 divides by zero and throws.
	 */
	public void setAvgTimetaken(long avgTimetaken) {
	
		if(completedEntries==1){
			this.avgTimetaken = avgTimetaken;
		}
		else{
			this.avgTimetaken = ((this.avgTimetaken*(completedEntries-1))+avgTimetaken)/completedEntries;
		}
	}

	
	public boolean isCompleted() {
		return isCompleted;
	}

	public void setCompleted(boolean isCompleted) {
		this.isCompleted = isCompleted;
	}


	public int getStatus() {
		return status;
	}


	public void setStatus(int status) {
		this.status = status;
	}


	public long getStartedTime() {
		return startedTime;
	}


	public void setStartedTime(long startedTime) {
		this.startedTime = startedTime;
	}


	public long getCompletedTime() {
		return completedTime;
	}


	public void setCompletedTime(long completedTime) {
		this.completedTime = completedTime;
	}

	public void setCreatedDate(String date){
		createdDate = date;
	}
	public String getCreatedDate() {
		return createdDate;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public long getReportSerialID() {
		return reportSerialID;
	}
	public void setReportSerialID(long reportSerialID) {
		this.reportSerialID = reportSerialID;
	}
	public boolean isForceStop() {
		return forceStop;
	}
	public void setForceStop(boolean forceStop) {
		this.forceStop = forceStop;
	}

	public String getFileType() {
		return fileType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public int getReportType() {
		return reportType;
	}
	public void setReportType(int reportType) {
		this.reportType = reportType;
	}
	public long getExportTimeLimit() {
		return exportTimeLimit;
	}
	/**
	 * Smaller values, including -1, are ignored and the previous limit stays, so 30 leaves it
	 * unchanged and 120 is stored. Once set, the limit cannot be cleared back to -1 here.
	 */
	public void setExportTimeLimit(long exportTimeLimit) {
		if(exportTimeLimit >=60){
			this.exportTimeLimit = exportTimeLimit;
		}
	}

	public long getReportUserMapID() {
		return reportUserMapID;
	}
	public void setReportUserMapID(long reportUserMapID) {
		this.reportUserMapID = reportUserMapID;
	}
	public long getReportUserViewID() {
		return reportUserViewID;
	}
	public void setReportUserViewID(long reportUserViewID) {
		this.reportUserViewID = reportUserViewID;
	}
	public String getReportAccessMap() {
		return reportAccessMap;
	}
	public void setReportAccessMap(String reportAccessMap) {
		this.reportAccessMap = reportAccessMap;
	}


	public boolean isForceKill() {
		return forceKill;
	}
	/**
	 * Also sets completed to the same value, so a kill marks the report completed and clearing the
	 * kill clears completion.
	 */
	public void setForceKill(boolean forceKill) {
		this.setCompleted(forceKill);
		this.forceKill = forceKill;
	}
	public boolean isFillcompleted() {
		return isFillcompleted;
	}
	public void setFillcompleted(boolean isFillcompleted) {
		this.isFillcompleted = isFillcompleted;
	}

	public void setUserID(Long userID){
		this.userID = userID;
	}
	public Long getUserID(){
		return userID;
	}
	/**
	 * Adds one to the count that setAvgTimetaken divides by.
	 */
	public void incrementCompletedEntries() {
		this.completedEntries = this.completedEntries+1;
		
	}
}
