/*
 * Reads a range of host records from hosts.txt in a tools directory and migrates each host's
 * batched text files into a Lucene-backed index through LogIndexingAPI. main configures the API
 * from its arguments: date style, index path, start line, number of hosts and a CJK analyzer flag.
 * Each MigrateIndex constructor reads that host's time file and builds the matching lists of batch
 * file names. main then sends one document per batch, flushing every tenth batch, and on each new
 * day value it flushes, closes every indexer's writers and clears the indexer map.
 */
package com.adventnet.la.tools;

import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.index.api.LogIndexer;
import com.adventnet.logsearch.index.api.LogIndexingAPI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;

import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;

public class MigrateIndex {
	
	private String hostId;
	private String hostName;
	private String type;
	private String day;
	/**
	 * Highest record number for the host; batch file suffixes step from 0 by batchSize up to this
	 * value, so 25000 gives suffixes 0, 10000 and 20000, which is three batches.
	 */
	private int count=0;
	private int batchSize = 10000;
	private ArrayList timeList;
	private ArrayList msgFileList;
	private ArrayList fieldFileList;
	
	private static String dir="";
	
	/**
	 * hostInfo is one comma-split line of hosts.txt in the order id, count, day, name, type; fewer
	 * than five entries throws ArrayIndexOutOfBoundsException and a non-numeric count throws
	 * NumberFormatException. The static dir must already be set, because initTimeList reads
	 * through it.
	 */
	public MigrateIndex(String[] hostInfo) {
		this.hostId = hostInfo[0];
		this.count = Integer.parseInt(hostInfo[1]);
		this.day = hostInfo[2];
		this.hostName = hostInfo[3];
		this.type = hostInfo[4];
		this.initTimeList();
		this.initFieldFileList();
	}
	
	/**
	 * Holds one date line per batch, in order, so timeList index i lines up with index i of
	 * msgFileList and fieldFileList.
	 */
	private void initTimeList() {
		try {
			this.timeList = new ArrayList();
			String timeFileName = this.dir+"time_"+this.hostId+"_"+this.day+".txt";
			BufferedReader in = new BufferedReader(new FileReader(timeFileName));
			String line="";
			while((line = in.readLine()) != null) {
				timeList.add(line);
			}
			in.close();
		} catch(IOException ioe) {
			System.out.println("Encountered error while reading time file.");
			ioe.printStackTrace();
		}
		
	}
		
	private void initFieldFileList() {
		int count=0;
		this.msgFileList = new ArrayList();
		this.fieldFileList = new ArrayList();
		// The test uses <=, so a count that is an exact multiple of batchSize gets its own batch:
		// 20000 gives 0, 10000 and 20000.
		while(count <= this.count) {
			this.msgFileList.add("msg_"+this.hostId+"_"+this.day+"_"+count+".txt");
			this.fieldFileList.add("field_"+this.hostId+"_"+this.day+"_"+count+".txt");
			count += batchSize;
		}
	}
	/**
	 * dbtype, index Path, startline, offset
	 */
	public static void main(String[] args) {
		// On Windows the tools subdirectory is always appended; elsewhere it is appended only when
		// the working directory path does not already contain "tools".
		if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
			dir = System.getProperty("user.dir")+File.separator+"tools"+File.separator;
		} else {
			dir = System.getProperty("user.dir")+File.separator;
			if (dir.indexOf("tools") < 0) {
				dir = System.getProperty("user.dir")+File.separator+"tools"+File.separator;
			}
		}
		System.out.println(dir);
		String dateFormat = "yyyy-MM-dd";
		// Lines in the time files must match this pattern, "yyyy.MM.dd" for mssql and "yyyy-MM-dd"
		// otherwise, or the batch gets empty start and end times.
		if ("mssql".equals(args[0])) {
			dateFormat = "yyyy.MM.dd";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		LogIndexingAPI api = LogIndexingAPI.getInstance();
		boolean isI18N = false;
		if ("true".equals(args[5])) {
			api.setAnalyzer(new CJKAnalyzer());
			isI18N = true;
		}
		java.util.Properties properties = new java.util.Properties();
		String[] keys = {"maxDocLimit", "archiveTime", "mergeFactor", "maxBuffDocs", "indexCleanupLimit", "indexPath"};
		String[] vals = {"5", "7", "10", "10", "0", args[1]};
		for(int i=0; i<keys.length; i++) {
			properties.setProperty(keys[i], vals[i]);
		}
		api.setIndexDirPath(args[1]);
		api.updateIndexConfigVals(properties);
		// retrieve hosts.
		int startLine = Integer.parseInt(args[2], 10);
		int offset = Integer.parseInt(args[3], 10);
		ArrayList toIndexList = new ArrayList();
		try {
			BufferedReader in = new BufferedReader(new FileReader(dir+"hosts.txt"));
			String line="";
			int lineno = 1;
			int offsetno = 0;
			while((line = in.readLine()) != null) {
				if ((lineno >= startLine) && (offsetno < offset)) {
					String[] params = line.split(",");
					toIndexList.add(new MigrateIndex(params));
					offsetno++;
				}
				lineno++;
			}
			in.close();
		} catch (IOException ioe) {
			System.out.println("Encountered error while trying to index. Exiting.");
			ioe.printStackTrace();
			System.exit(1);
		}
		long startTime = System.currentTimeMillis();
		String prevDay = "";
		for(Iterator iterator=toIndexList.iterator(); iterator.hasNext();) {
			MigrateIndex indexInfo = (MigrateIndex)iterator.next();
			// These host fields are built once per host and reused in every batch document of that
			// host.
			FieldType ft = new FieldType();
			ft.setStored(true);
			ft.setTokenized(true);
			Field hostIdField = new Field("HOSTID", indexInfo.hostId, ft);
			Field hostNameField = new Field("HOSTNAME", indexInfo.hostName.toString(), ft);
			Field hostType = new Field("HOSTTYPE", indexInfo.type, ft);
			boolean closedNow = false;
			for(int i=0; i<indexInfo.msgFileList.size(); i++) {
				// index the doc.
				closedNow = false;
				StringBuffer logBuffer = new StringBuffer();
				StringBuffer msgBuffer = new StringBuffer();
				BufferedReader in = null;
				try {
					if (isI18N) {
						in = new BufferedReader(new InputStreamReader(new FileInputStream(dir+(String)indexInfo.fieldFileList.get(i)), "UTF8"));
					} else {
						in = new BufferedReader(new FileReader(dir+(String)indexInfo.fieldFileList.get(i)));
					}
					String line;
					while((line = in.readLine()) != null) {
						// Field lines are lowercased and joined with no separator, while message
						// lines below are joined with single spaces.
						logBuffer.append(line.toLowerCase());
					}
				} catch(IOException ioe) {
					System.out.println("Error while reading fields file "+indexInfo.fieldFileList.get(i));
				} finally {
					try {
						if (in != null) {
							in.close();
						}
					} catch (IOException ioe) {}
					in = null;
				}
				try {
					if (isI18N) {
						in = new BufferedReader(new InputStreamReader(new FileInputStream(dir+(String)indexInfo.msgFileList.get(i)), "UTF8"));
					} else {
						in = new BufferedReader(new FileReader(dir+(String)indexInfo.msgFileList.get(i)));
					}
					String line;
					while((line = in.readLine()) != null) {
						if (msgBuffer.length() > 0) {
							msgBuffer.append(' ');
						}
						msgBuffer.append(line.toLowerCase());
					}
				} catch(IOException ioe) {
					System.out.println("Error while reading message file "+indexInfo.msgFileList.get(i));
				} finally {
					try {
						if (in != null) {
							in.close();
						}
					} catch (IOException ioe) {}
					in = null;
				}
				// A batch whose field or message file is missing, unreadable or empty is skipped
				// entirely.
				if (msgBuffer.length() != 0 && logBuffer.length() != 0) {
					String batchStartTime="", batchEndTime="";
					String time = (String)indexInfo.timeList.get(i);
					Date date = null;
					try {
						date = sdf.parse(time);
						Calendar cal = new GregorianCalendar();
						cal.setTime(date);
						batchStartTime = cal.getTimeInMillis()+"";
						// The window spans one day after local midnight of the parsed date:
						// "2015-03-04" gives that midnight and the same value plus 86400000 ms.
						batchEndTime = (cal.getTimeInMillis() + 86400000l)+"";
					} catch (ParseException pe) {
						System.out.println("Parse Exception");
					}
					ft = new FieldType();
					ft.setTokenized(true);
					ft.setStored(true);
					Field messageField = null;
					messageField = new Field("MSGFIELD", msgBuffer.toString(), ft);
					Field[] filds = new Field[]{hostType, hostIdField, hostNameField, messageField};
					try {
						api.updateDocToIndex(logBuffer.toString(), batchStartTime, batchEndTime, filds);
					} catch (LogSearchException lse) {
						System.out.println("Error while indexing. Something wrong.");
					}
					// Flushes after batch indexes 10, 20, 30 and so on; index 0 never triggers it.
					if ((i > 0) && (i%10 == 0)) {
						api.flush();
					}
					logBuffer = null;
					msgBuffer = null;
					messageField = null;
				} else {
					System.out.println("Problem while reading files. Skipping this file.");
					continue;
				}
			}
			if (! indexInfo.day.equals(prevDay) ) {
				api.flush();
				if (! closedNow) {
					closeIndexes(api);
				}
				// closeIndexes leaves the map populated, so clearing it here drops the closed
				// indexers before the next host is processed.
				api.getIndexerMap().clear();
				prevDay = indexInfo.day;
			}
		}
		// Hosts after the last change of day are flushed and closed here.
		api.flush();
		// Covers hosts indexed after the last day change, whose writers were not closed inside the
		// loop.
		closeIndexes(api);
	}
	
	/**
	 * Closes the writers of every indexer the API holds. It does not clear the map.
	 */
	private static void closeIndexes(LogIndexingAPI api) {
		// Writers are closed for every indexer in the map, whatever day or host created it.
		Map indexerMap = api.getIndexerMap();
		for(Iterator indexerIterator=indexerMap.values().iterator(); indexerIterator.hasNext();) {
			LogIndexer indexer = (LogIndexer)indexerIterator.next();
			indexer.closeAllWriters();
		}
	}
}
