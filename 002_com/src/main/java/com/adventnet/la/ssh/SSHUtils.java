/*
 * Supports the SCP upload of archived files with helpers built around the SysArchivedFiles table.
 * getArchivedFileDO reads a capped, AFID-ordered batch of rows, and getArchiveFileNames pulls
 * their FILE_NAME values. loadChecksumValues resolves each name through getAbsoluteFilePath and
 * fills an AFID-to-CRC32 map through calculateChecksum, deleting rows whose file is gone.
 * doSftpWork separately creates a remote directory named after the local IP and records that name
 * in downloadDir, and now() gives HH:mm:ss stamps for log lines.
 */
package com.adventnet.la.ssh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.maverick.sftp.SftpStatusException;
import com.maverick.ssh.ChannelOpenException;
import com.maverick.ssh.SshException;
import com.maverick.ssh2.Ssh2Client;
import com.sshtools.sftp.SftpClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.json.JSONObject;

public class SSHUtils {
	private static final Logger LOGGER = Logger.getLogger(SSHUtils.class.getName());
	/**
	 * Holds the local host IP that doSftpWork uses as the remote directory name; it stays null
	 * until doSftpWork gets past the IP lookup.
	 */
	public static String downloadDir = null;
	/**
	 * Caps how many rows getArchivedFileDO returns, read once at class load from the
	 * movearchivefiles system property with 500 as the default; a non-numeric value makes parseInt
	 * throw during class initialization.
	 */
	private static final int ARCHIVE_FILE_LIMIT = Integer.parseInt(System.getProperty("movearchivefiles", "500"));
	public static final String DATE_FORMAT_NOW = "HH:mm:ss";

	/**
	 * Expects a connected client, and each exception is logged without being rethrown, so a
	 * failure skips sftp.exit().
	 */
	public static void doSftpWork(Ssh2Client ssh2) {
		SftpClient sftp = null;
		try {
			/* Create sftp client */
			sftp = new SftpClient(ssh2);
			sftp.setTransferMode(SftpClient.MODE_BINARY);
			String pwd;
			downloadDir = InetAddress.getLocalHost().getHostAddress();
			pwd = sftp.pwd() + File.separator + downloadDir;
			sftp.mkdirs(pwd);
			sftp.exit();
		} catch (SftpStatusException e) {
			LOGGER.log(Level.INFO, "SftpStatusException Occured : {0}", e);
			e.printStackTrace();
		} catch (SshException e) {
			LOGGER.log(Level.INFO, "SshException Occured : {0}", e);
			e.printStackTrace();
		} catch (ChannelOpenException e) {
			LOGGER.log(Level.INFO, "ChannelOpenException Occured : {0}", e);
			e.printStackTrace();
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Unknown Exception Occured : {0}", e);
		}
	}

	/**
	 * A null DataObject or a failing row ends the loop through the catch, but entries already put
	 * into afidChecksum are kept.
	 */
	public static void loadChecksumValues(DataObject sysArchivedfilesDO, JSONObject afidChecksum) {
		try {
			if (!sysArchivedfilesDO.isEmpty()) {
				Iterator rows = sysArchivedfilesDO.getRows("SysArchivedFiles");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					String fileName = (String) row.get("FILE_NAME");
					fileName = getAbsoluteFilePath(fileName);
					if (!new File(fileName).exists()) {
						LOGGER.log(Level.INFO,
								"Archive File {0} not found in MS for calculating ChecksumValues. Going to delete it's entry from DB",
								fileName);
						// Removes the database row for a vanished file, so later queries and
						// uploads no longer see it.
						DataAccess.delete(row);
					} else {
						// calculateChecksum returns null on a read failure, and org.json's put
						// with a null value removes the key rather than storing it.
						afidChecksum.put(row.get("AFID").toString(), calculateChecksum(fileName));
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in geting Checksum Values : {0}", e);
			e.printStackTrace();
		}
		LOGGER.log(Level.INFO, "Final AFID Vs Checksum <-> {0}", afidChecksum.toString());
	}

	/**
	 * Never returns null, because a null DataObject from getArchivedFileDO becomes an empty list
	 * inside getArchiveFileNames.
	 */
	public static List getSysArchivedFileNames() {
		return getArchiveFileNames(getArchivedFileDO());
	}

	/**
	 * Selects every column, sorts ascending by AFID and limits the result with Range(1,
	 * ARCHIVE_FILE_LIMIT), so only the oldest batch by AFID is seen; it returns null if the query
	 * throws.
	 */
	public static DataObject getArchivedFileDO() {
		DataObject sysArchivedfilesDO = null;
		SelectQuery query = null;
		String baseTableName = "SysArchivedFiles";
		try {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("SysArchivedFiles"));
			sql.addSelectColumn(new Column("SysArchivedFiles", "*"));
			sql.addSortColumn(new SortColumn("SysArchivedFiles", "AFID", true));
			sql.setRange(new Range(1, ARCHIVE_FILE_LIMIT));
			sysArchivedfilesDO = DataAccess.get(sql);
			LOGGER.log(Level.INFO, "sysArchivedfilesDO <-> {0}", sysArchivedfilesDO);
		} catch (DataAccessException ex) {
			LOGGER.log(Level.SEVERE, "DataAccessException in getting Archived File DO()::" + ex);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in getting Archived File DO()::" + ex);
		}
		return sysArchivedfilesDO;
	}

	/**
	 * Collects FILE_NAME values in DataObject order, and an exception partway through returns the
	 * names gathered so far.
	 */
	public static List getArchiveFileNames(DataObject sysArchivedfilesDO) {
		List archiveFileNames = new ArrayList();
		try {
			if (!sysArchivedfilesDO.isEmpty()) {
				Iterator rows = sysArchivedfilesDO.getRows("SysArchivedFiles");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					archiveFileNames.add(row.get("FILE_NAME"));
					LOGGER.log(Level.FINER, "archiveFileName <-> {0}", row.get("FILE_NAME"));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO,
					"Exception in getting Archive File Names for the passed DO: "
							+ sysArchivedfilesDO + " & the Exception is:" + e);
			e.printStackTrace();
		}
		return archiveFileNames;
	}

	/**
	 * Only names beginning with "archive" are prefixed, e.g. "archive/a.zip" becomes server.home +
	 * "/archive/a.zip"; other names are returned unchanged, and a null argument throws.
	 */
	public static String getAbsoluteFilePath(String relativeFilePath) {
		String fileWithAbsPath = relativeFilePath;
		if (relativeFilePath.startsWith("archive")) {
			fileWithAbsPath = System.getProperty("server.home")
					+ File.separator + relativeFilePath;
		}
		return fileWithAbsPath;
	}

	/**
	 * Computes the CRC32 of the whole file, or returns null if it is missing or unreadable.
	 */
	public static Long calculateChecksum(String fileName) {
		Long checksum = null;
		FileInputStream file = null;
		BufferedInputStream in = null;
		try {
			file = new FileInputStream(fileName);
			// The buffered stream wraps the CheckedInputStream, so every byte that reaches read()
			// has already updated the CRC32.
			CheckedInputStream check = new CheckedInputStream(file, new CRC32());
			in = new BufferedInputStream(check);
			int ch = 0;
			int EOF = -1;
			do {
				ch = in.read();
			} while (ch != EOF);
			// Read only after EOF, so the value covers every byte of the file.
			checksum = check.getChecksum().getValue();
			LOGGER.log(Level.FINER, "Checksum is <-> {0}", checksum);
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

	public static String now() {
	  Calendar cal = Calendar.getInstance();
	  // A new formatter is made on each call, and the time is the default time zone's wall clock,
	  // e.g. "14:05:09".
	  SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
	  return sdf.format(cal.getTime());
	}

}
