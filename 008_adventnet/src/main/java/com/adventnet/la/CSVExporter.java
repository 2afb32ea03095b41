/*
 * Turns a RawTableModel report into one CSV stream, with one section for each log type. Each model
 * row holds a map from log type to a CSV block. export writes each block into a per-type temp file
 * under a folder named with a timestamp below server.home. It then copies the files to the
 * caller's stream in the order each type first appeared, and deletes the files and the folder. The
 * folder, the writers and the file list are created in the constructor and used up by that one
 * export call.
 */
package com.adventnet.la;

import com.adventnet.persistence.DataObject;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CSVExporter
{
	private static final Logger LOGGER = Logger.getLogger(ReportExporter.class.getName());
	private RawTableModel rtm = null;
	private HashMap<String, BufferedWriter> fileWriterMap = null;
	private ArrayList<File> fileList = null;
	String fileLocation = null;

	public CSVExporter(String rbbName,DataObject dObj, Map params)
	{
		// The folder name ends in System.currentTimeMillis(), so two exporters built in the same
		// millisecond would share a folder.
		fileLocation = System.getProperty("server.home")+File.separator+"server"+File.separator+"default"+File.separator+"csv"+File.separator+System.currentTimeMillis();
		new File(fileLocation).mkdirs();
		// Added to the caller's own params map before the model is built, so RawTableModel sees
		// the flag and the caller's map keeps it afterwards.
		params.put("isLogTypeBasedCSVExport","true");
		rtm = new RawTableModel(rbbName,dObj,params);
		fileWriterMap = new HashMap<String, BufferedWriter>();
		fileList = new ArrayList<File>();
	}

	public boolean export(OutputStream outputStream)
	{
		try
		{
			while (rtm.next())
			{
				// Column 0 of the current row is a map from log type to that row's CSV block; the
				// first line of each block is its column header.
				HashMap<String,StringBuilder> resultMap = (HashMap<String, StringBuilder>)rtm.getValueAt(rtm.getRowIndex(), 0);
				for (String logType: resultMap.keySet())
				{
					BufferedWriter bufferedWriter = null;
					StringBuilder resultBuilder = resultMap.get(logType);
					// The first block for a log type opens its file and writes the title and the
					// query and time-range lines, then the whole block including its header.
					if (fileWriterMap.get(logType) == null)
					{
						bufferedWriter = new BufferedWriter(new FileWriter(fileLocation+File.separator+logType+".csv"));
						bufferedWriter.append("\n\n\nCalvoDex Eventlog Analyzer - CSV Report");
						fileWriterMap.put(logType, bufferedWriter);
						fileList.add(new File(fileLocation+File.separator+logType+".csv"));
						bufferedWriter.append("\nResults for Logtype : "+logType+"\nQuery String : "+ rtm.getQueryStr() + "\nStart date : "+rtm.getStartTime()+"\nEnd date : "+rtm.getEndTime() + "\n\n");
						bufferedWriter.append(resultBuilder);
					}
					else
					{
						bufferedWriter = (BufferedWriter) fileWriterMap.get(logType);
						// Later blocks drop everything up to the first newline, so the header
						// appears once per file; for example "A,B\n1,2" appends "\n1,2". A block
						// with no newline makes index 1 throw, and export then returns false.
						bufferedWriter.append("\n"+resultBuilder.toString().split("\n", 2)[1]);
					}
					LOGGER.log(Level.INFO, "Done writing logType based CSV for {0}", new Object[]{logType});
				}
			}
			BufferedWriter writer = null;
			// The writers must be flushed and closed before the files are read back, or text still
			// held in the buffers would be missing from the output.
			for(String logType : fileWriterMap.keySet())
			{
				writer = (BufferedWriter) fileWriterMap.get(logType);
				writer.flush();
				writer.close();
				LOGGER.log(Level.FINER, "Done closing {0}", new Object[]{logType});
			}

			// Iterate all the files in fileList and append content to final csv
			for(File file : fileList)
			{
				LOGGER.log(Level.FINER, "Appending {0} to final CSV", new Object[]{file.getName()});
				FileInputStream fileInputStream = null;
				BufferedInputStream bufferedInputStream = null;
				try
				{
					fileInputStream = new FileInputStream(file);
					bufferedInputStream = new BufferedInputStream(fileInputStream);
					int data = 0;
					// Copies one byte at a time through the buffered stream; outputStream is left
					// open for the caller.
					while((data = bufferedInputStream.read())!=-1)
					{
						outputStream.write(data);
					}
					// A file is deleted once it has been fully copied.
					file.delete();
				}
				catch(Exception ex)
				{
					throw ex;
				}
				finally
				{
					fileInputStream.close();
					bufferedInputStream.close();
				}
			}
			// The folder is removed only if every file in it was deleted. With no rows there is
			// no file, and the empty folder is removed as well.
			boolean folderDelete = new File(fileLocation).delete();
			LOGGER.log(Level.INFO, "Deleting temp CSV folder {0}, delete status is {1}", new Object[]{fileLocation, folderDelete});
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		finally
		{
			// Runs on success too, when the files are already gone. After a failure it closes any
			// writers still open and removes the partial files and the folder.
			for(BufferedWriter w : fileWriterMap.values())
			{
				try { w.close(); } catch(Exception e) { }
			}
			for(File f : fileList)
			{
				f.delete();
			}
			new File(fileLocation).delete();
		}
		// Returns true only when the export succeeded.
		return true;
	}
}
