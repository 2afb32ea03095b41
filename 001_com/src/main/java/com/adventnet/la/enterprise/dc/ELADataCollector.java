/*
 * Checks archive files that a collector has copied to this server and reports back which ones
 * arrived intact. processCentralArchive reads the collector's reply: JSON lines map archive IDs
 * (AFIDs) to checksums. Once the reply marks the copy as complete, it compares each matching
 * SysArchivedFiles row's file with a CRC32 and marks the rows that match. The matched AFIDs are
 * packed into a range string for the next request. setCentralArchiveParams builds the SSH query
 * text, addSSHParams appends it and any pending report to an outgoing URL, and resetScpVariables
 * then clears a report that has been sent. These calls share state through inherited fields and
 * the static enable flag.
 */
package com.adventnet.la.enterprise.dc;

import HTTPClient.Codecs;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.distributed.DistributedSystemUtil;
import com.adventnet.la.enterprise.EnterpriseException;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.json.JSONObject;

public class ELADataCollector extends DataCollector {
	private static final Logger LOGGER = Logger.getLogger(ELADataCollector.class.getName());
	/**
	 * Static, so every collector instance shares it; addSSHParams sees the value from the latest
	 * setCentralArchiveParams call in any instance.
	 */
	private static boolean isCentralArchiveEnabled = false;

	public ELADataCollector(Row details) {
		super(details);
	}

	/**
	 * Reads br to its end. A line containing isScpfileTransferComplete sets the transfer flag, a
	 * line equal to end sets updateLicenseManager, and any other non-empty line must parse as a
	 * JSON object. Any failure, including a line that is not JSON, is rethrown as
	 * EnterpriseException.
	 */
	@SuppressWarnings("unchecked")
	protected void processCentralArchive(BufferedReader br, String end) throws EnterpriseException {
		try {
			boolean isScpfileTransferComplete = false;
			JSONObject successArchives = new JSONObject();
			ArrayList<String> afidList = new ArrayList<String>();
			ArrayList<Long> successAfidList = new ArrayList<Long>();
			
			String line = null;
			while (( line = br.readLine()) != null) {
				LOGGER.log(Level.FINE, line);
				
				if (line.indexOf("isScpfileTransferComplete") != -1) {
					// Only the exact text after the first '=' counts:
					// "isScpfileTransferComplete=true" gives true, while "=TRUE" or "= true" gives
					// false.
					isScpfileTransferComplete = "true".equals(line.substring(line.indexOf("=") + 1));
					continue;
				}
				// Matching end does not stop the loop, so lines after it are still read.
				if (line.equals(end)) {
					updateLicenseManager = true;
					continue;
				}
				if (!"".equals(line)) {
					// Each JSON line's entries are merged into successArchives, while afidList
					// gathers keys from every line. So the checksum lookup further down sees
					// every JSON line.
					JSONObject lineArchives = new JSONObject(line);
					Iterator<String> iterator = lineArchives.keys();
		        	while(iterator.hasNext()){
		        		String key = (String)iterator.next();
		        		afidList.add(key);
		        		successArchives.put(key, lineArchives.get(key));
		        	}
				}
			}
			
			LOGGER.log(Level.FINE, "SCP File Transfer Status <-> {0}", isScpfileTransferComplete);
			if (isScpfileTransferComplete) {
				LOGGER.log(Level.FINE, "Files received in AS process started");
				LOGGER.log(Level.FINE, "AFIDs to process <-> {0}", afidList);
				// The default server.home/archive is replaced by ARCHIVE_LOCATION from the first
				// SSH configuration row, if there is one. The collector ID is appended either way,
				// so "/data/arch" with collector 5 becomes "/data/arch/5" on a '/' system.
				String archiveHome = System.getProperty("server.home") + File.separator + "archive";
				
				SelectQuery sshQuery = new SelectQueryImpl(Table.getTable("CentralizedArchiveSSHConfigurations"));
				sshQuery.addSelectColumn(Column.getColumn("CentralizedArchiveSSHConfigurations", "*"));
				DataObject sshConfigDO = PersistenceDBUtil.getPersistence().get(sshQuery);
				if (!sshConfigDO.isEmpty()) {
					 Row sshRow = sshConfigDO.getFirstRow("CentralizedArchiveSSHConfigurations");
					 archiveHome = (String) sshRow.get("ARCHIVE_LOCATION");
				}
				archiveHome = archiveHome + File.separator + collectorID;
				LOGGER.log(Level.FINE, "AdminServer archiveHome <-> {0}", archiveHome);
				
				Table sysArchived = Table.getTable("SysArchivedFiles");
				Column afidCol = Column.getColumn("SysArchivedFiles", "AFID");
				SelectQuery selectQuery = new SelectQueryImpl(sysArchived);
				selectQuery.setCriteria(new Criteria(afidCol, afidList.toArray(), 8));
				// Ascending AFID order makes successAfidList ascending, which convertToRange
				// needs.
				selectQuery.addSortColumn(new SortColumn(afidCol, true));
				selectQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "*"));
				DataObject archiveDO = DataAccess.get(selectQuery);
				
				Iterator archiveItr = archiveDO.getRows("SysArchivedFiles");
				while (archiveItr.hasNext()) {
					Row archiveRow = (Row) archiveItr.next();
					Long afid = (Long)archiveRow.get("AFID");
					Long status = (Long)archiveRow.get("STATUS");
					String fileName = (String)archiveRow.get("FILE_NAME");
					// Keeps only the base name and moves it under archiveHome: "C:\logs\a.zip" has
					// no '/', so the last '\' is used and the result is archiveHome/a.zip. When
					// both separators appear, the last '/' wins.
					int fileIndex =  fileName.lastIndexOf("/");
					fileIndex = fileIndex == -1 ? fileName.lastIndexOf("\\") : fileIndex;
					LOGGER.log(Level.FINE, "{0} fileName before", fileName);
					fileName = archiveHome + File.separator + fileName.substring(fileIndex + 1);
					LOGGER.log(Level.FINE, "{0} fileName after", fileName);
					
					// getLong throws if this AFID has no entry in the reply; the catch below turns
					// that into an EnterpriseException for the whole call.
					Long checkSumInMS = successArchives.getLong(afid.toString());
					// A missing or unreadable file or a checksum mismatch leaves the row unchanged
					// and the AFID unreported.
					if (new File(fileName).exists()) {
						Long checkSumInAS = calculateChecksum(fileName);
						LOGGER.log(Level.FINE, "FileName <-> {0} CheckSumInMS <-> {1} CheckSumInAS <-> {2}",
							new Object[]{fileName, checkSumInMS, checkSumInAS});
						// A null checksum means the file could not be read, so the row is skipped
						// rather than compared.
						if (checkSumInAS != null && checkSumInMS.longValue() == checkSumInAS.longValue()) {
							// Changes are made only in archiveDO; they reach the database through
							// the single update after the loop.
							archiveRow.set("FILE_NAME", fileName);
							archiveRow.set("STATUS", "10");
							archiveDO.updateRow(archiveRow);
							successAfidList.add(afid);
						}
					} else {
						LOGGER.log(Level.FINE, "{0} is not found", fileName);
					}
				}
				
				// Nothing is written when no file matched. When some did, filesReceived and the
				// range string wait for addSSHParams to send them.
				if (!successAfidList.isEmpty()) {
					DataAccess.update(archiveDO);
					successAFIDs = convertToRange(successAfidList);
					filesReceived = true;
					LOGGER.log(Level.FINE, "Successfully transfered archives <-> {0}", successArchives);
				} else {
					LOGGER.log(Level.FINE, "File Mismatched in Sync or Failed in CheckSum <-> {0}", successArchives);
					// Reached only when the copy was complete; if the flag was false,
					// filesReceived keeps its earlier value.
					filesReceived = false;
				}
			}
			LOGGER.log(Level.FINE, "Files received in AS process completed");
		} catch(Exception ioExp) {
			ioExp.printStackTrace();
            throw new EnterpriseException("Error while processing response from Collector", ioExp);
		}
	}
	
	/**
	 * When central archiving is enabled, builds
	 * "&sshUserName=u&sshPassword=<base64>&sshPort=p&CID=<id>", or just "&CID=<id>" if there is no
	 * SSH configuration row. When it is disabled, or a failure is logged, sshServerParams keeps
	 * its earlier value.
	 */
	protected void setCentralArchiveParams() {
		try {
			isCentralArchiveEnabled = DistributedSystemUtil.AdminServerUtil.isCentralArchiveEnabled();
			if (isCentralArchiveEnabled) {
				StringBuilder param = new StringBuilder();
				
				SelectQuery sshQuery = new SelectQueryImpl(Table.getTable("CentralizedArchiveSSHConfigurations"));
				sshQuery.addSelectColumn(Column.getColumn("CentralizedArchiveSSHConfigurations", "*"));
				DataObject sshConfigDO = PersistenceDBUtil.getPersistence().get(sshQuery);
				if (!sshConfigDO.isEmpty()) {
					 Row sshRow = sshConfigDO.getFirstRow("CentralizedArchiveSSHConfigurations");
					 param.append("&sshUserName="+(String)sshRow.get("SSH_USERNAME"));
					 param.append("&sshPassword="+Codecs.base64Encode((String)sshRow.get("SSH_PASSWORD")));
					 param.append("&sshPort="+(Long)sshRow.get("SSH_PORT"));
				}
				
				sshServerParams = param.toString() + "&CID=" + collectorID;
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while setting Central Archive params <-> {0}", e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Example: with a pending report the URL gains "&isCentralArchiveEnabled=true", the SSH
	 * parameters, then "&filesReceived=true&successAFIDs=3-5". Setting resetAfterTransfer lets the
	 * next resetScpVariables know the report was sent.
	 */
	protected String addSSHParams(String url) {
		if (isCentralArchiveEnabled) {
			url = url + "&isCentralArchiveEnabled="+isCentralArchiveEnabled;
			url = url + sshServerParams;
			
			if (filesReceived) {
				url = url + "&filesReceived="+filesReceived;
				url = url + "&successAFIDs="+successAFIDs;
				resetAfterTransfer = true;
			}
		}
		
		return url;
	}
	
	/**
	 * Clears the report only if addSSHParams has sent it since the last reset; the sent flag is
	 * always dropped.
	 */
	protected void resetScpVariables() {
		if (resetAfterTransfer) {
			LOGGER.log(Level.FINE, "Resetting SCP Variables");
			filesReceived = false;
			successAFIDs = "";
		}
		resetAfterTransfer = false;
	}
	
	/**
	 * Returns the CRC32 of the whole file as an unsigned 32-bit value in a Long, or null if the
	 * file cannot be opened or read.
	 */
	private Long calculateChecksum(String fileName) {
		Long checksum = null;
		FileInputStream file = null;
		BufferedInputStream in = null;
		try {
			file = new FileInputStream(fileName);
			CheckedInputStream check = new CheckedInputStream(file, new CRC32());
			in = new BufferedInputStream(check);
			
			int ch = 0;
			boolean isEOF = false;
			// The bytes are thrown away; reading them only pushes every byte through the CRC32.
			do {
				ch = in.read();
				if (ch == -1) {
					isEOF = true;
				}
			} while (!isEOF);
			checksum = check.getChecksum().getValue();

			LOGGER.log(Level.FINE, "Checksum for file <> {0} is <-> {1}", new Object[]{fileName, checksum});
		} catch (FileNotFoundException e) {
			LOGGER.log(Level.SEVERE, "File not found while calculating checksum for the file" + fileName + " <-> {0}", checksum);
			e.printStackTrace();
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "IO Exception while calculating checksum for the file" + fileName + " <-> {0}", checksum);
			e.printStackTrace();
		} finally {
			try {
				if (file != null) {
					file.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while clossing IO Strams, while calculating checksum for the file" + fileName + " <-> {0}", checksum);
			}
		}
		
		return checksum;	
	}
	
	/**
	 * Caller must pass a non-empty, ascending list; an empty one makes the final substring throw.
	 * Examples: [7] gives "7", [3,4,5] gives "3-5", [3,7] gives "3,7" and [1,2,5,6] gives "1-2,5-6".
	 */
	private String convertToRange(ArrayList<Long> successArchives){
		// i is the current ID, j starts the current run of consecutive IDs and k is the run's
		// length.
		long i, j = 0, k = 1;
		String archiveRangeString = "";
		
		if(successArchives.size() == 1) {
			archiveRangeString = successArchives.get(0).toString();
			LOGGER.finer("Range of successArchives :::: "+archiveRangeString);
			return archiveRangeString;
		}

		for (int index=0; index < successArchives.size(); index++) {
			i = successArchives.get(index);

			if (index==0) {
				j = i;
				k = 1;
			} else if ((j+k)==i) {
				k++;

				// A run that reaches the last element is closed here, because the else branch will
				// not run again.
				if (index==(successArchives.size()-1)) {
					archiveRangeString += j+"-"+i+",";
				}
			} else {
				// The run that just ended: j alone, or j to its last ID j+k-1.
				archiveRangeString += (k == 1 ? "" + j : j + "-" + (j + k - 1)) + ",";

				// A final ID that breaks a run is added alone: [3,4,9] gives "3-4," and then "9,",
				// so the result is "3-4,9".
				if (index == (successArchives.size() - 1)) {
					archiveRangeString += i+",";
				}
				j = i;
				k = 1;
			}
		}

		// Drops the trailing comma that each appended part carries.
		archiveRangeString = archiveRangeString.substring(0,archiveRangeString.length()-1);
		LOGGER.finer("Range of successArchives :::: "+archiveRangeString);

		return archiveRangeString;
	}
}
