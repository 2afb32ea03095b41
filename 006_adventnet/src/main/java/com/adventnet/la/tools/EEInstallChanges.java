/*
 * Swaps server-type-specific config files into place at install time according to server.type in
 * server.home/enterprise.txt. For DS the "_ds" XML variants become active, and for AS the "_as"
 * variants do. AS servers with the fw context switch DatabaseSchema .conf files instead. main
 * reads the properties and then calls renameFile once per config path, while the getErrorStatus
 * argument only prints a code derived from the file's error entry.
 */
package com.adventnet.la.tools;

import com.adventnet.tools.update.installer.JarCompressor;
import com.adventnet.tools.update.installer.JarExtractor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

public class EEInstallChanges {
	
	private static String separator = File.separator;

	public static void main(String[] args) throws Exception{
		
		// The first argument picks a mode: "1" exits with the DS error code after renaming, and
		// "getErrorStatus" prints a status and touches no files.
		boolean xmlRenameOnly = (args.length > 0 && "1".equals(args[0]));
		boolean getErrorStatus = (args.length > 0 && "getErrorStatus".equals(args[0]));
		String homeDir = System.getProperty("server.home");
		// The result is null when enterprise.txt is missing or empty, so an empty set stands in
		// for it before the getProperty calls below.
		Properties eProperty = getServerProperties(homeDir + separator +"enterprise.txt");
		if(eProperty == null){
			eProperty = new Properties();
		}
		
		String context = eProperty.getProperty("context");
		String serverType= eProperty.getProperty("server.type");
		
		// Checked before the server-type branches, so this mode never renames anything.
		if(getErrorStatus) {
			System.out.println(getErrorStatus(eProperty));
			return;
		}
		// Any server.type other than DS or AS, including none, leaves all files as they are.
		if("DS".equals(serverType)){
			
			int errorCode = 0;

			String persist_path = homeDir + separator+"conf"+separator+"Persistence"+separator+"persistence-configurations";
			renameFile("as", "ds", persist_path, ".xml");
			
			String ddPath = homeDir + separator+"conf"+separator+"EventLogAnalyzer"+separator+"data-dictionary";
			String fileExt = ".xml";
			File newFileObj = new File(ddPath+"_ds"+fileExt);
			// -2 marks that data-dictionary_ds.xml existed before the swap; it becomes the exit
			// status only in mode "1", and otherwise main returns normally.
			errorCode = newFileObj.exists() ? -2 : errorCode;

			renameFile("as", "ds", ddPath, fileExt);	 

			String eventLogConfPath = homeDir + separator+"conf"+separator+"EventLogAnalyzer"+separator+"conf-files";
			renameFile("as", "ds", eventLogConfPath, fileExt);
			
			String logFormatConfPath = homeDir+separator+"conf"+separator+"LogFormats"+separator+"conf-files";
			renameFile("as", "ds", logFormatConfPath, fileExt);
			
			String reportDDPath = homeDir + separator+"conf"+separator+"EventLogReports"+separator+"data-dictionary";
			renameFile("as", "ds", reportDDPath, fileExt);
			
			if(xmlRenameOnly){
				System.exit(errorCode);
			}
		}
		
		else if("AS".equals(serverType)){
			
			// The fw context switches the DatabaseSchema .conf file for each of the three
			// databases; every other context switches four XML data dictionaries and conf files.
			if("fw".equals(context)){
				String mysql_path = homeDir + separator + "conf"+separator+"FirewallAnalyzer"+separator+"mysql"+separator+"DatabaseSchema";
				String mssql_path = homeDir + separator + "conf"+separator+"FirewallAnalyzer"+separator+"mssql"+separator+"DatabaseSchema";
				String pgsql_path = homeDir + separator + "conf"+separator+"FirewallAnalyzer"+separator+"postgres"+separator+"DatabaseSchema";
				
				renameFile("ds","as",mysql_path,".conf");	 
				renameFile("ds","as",mssql_path,".conf");
				renameFile("ds","as",pgsql_path,".conf");
			}
			else{
				
			String fileExt = ".xml";
			String ddPath = homeDir + separator+"conf"+separator+"EventLogAnalyzer"+separator+"data-dictionary";
			renameFile("ds", "as", ddPath, fileExt);	 

			String eventLogConfPath = homeDir + separator+"conf"+separator+"EventLogAnalyzer"+separator+"conf-files";
			renameFile("ds", "as", eventLogConfPath, fileExt);
				
			String reportDDPath = homeDir + separator+"conf"+separator+"EventLogReports"+separator+"data-dictionary";
			renameFile("ds", "as", reportDDPath, fileExt);
			
			String logAnalyzerDDPath = homeDir + separator+"conf"+separator+"LogAnalyzer"+separator+"data-dictionary";
			renameFile("ds", "as", logAnalyzerDDPath, fileExt);
			}
		}
		
	}	
  
	/**
	 * Read errors are printed and swallowed, and an empty or unreadable file yields null rather
	 * than an empty set.
	 */
	private static Properties getServerProperties(String enterpriseTxtFile){
		
		FileInputStream fin = null;
		Properties eProperty=new Properties();		
		try{
			fin = new FileInputStream(enterpriseTxtFile);
			eProperty.load(fin);
		}
		catch(Exception exp){exp.printStackTrace();}
		finally {
			if(fin != null) {
				try {
					fin.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return eProperty.size() > 0 ? eProperty : null;
	}
	
	// Moves the current file aside as <name>_<old> and puts <name>_<new> in its place
	private static void  renameFile(String oldServerType, String newServerType, String filePath, String fileExtension) throws Exception{
		
			// Traced for path .../data-dictionary, ".xml", "as" to "ds": with both
			// data-dictionary.xml and data-dictionary_ds.xml present, the first becomes
			// data-dictionary_as.xml and the second becomes data-dictionary.xml. Without the _ds
			// file nothing moves, so running it again does nothing.
			File fileObj = new File(filePath+fileExtension);
	    	File newFileObj = new File(filePath+"_"+newServerType+fileExtension);
	    	if(fileObj.exists() && newFileObj.exists()) {
	    	fileObj.renameTo(new File(filePath+"_"+oldServerType+fileExtension));
	    	}	    	
	    	if(newFileObj.exists()) {
			newFileObj.renameTo(new File(filePath+fileExtension));
	    	}
			}	
			
	/**
	 * Unpacks the archive at eearPath into tempDir, swaps the files with renameFile, packs tempDir
	 * back over the same archive, then deletes tempDir with a shell command; a missing archive
	 * makes this do nothing.
	 */
	private static void updateJars(String oldServerType, String newServerType, String fileName, String fileExt , String eearPath, String tempDir) throws Exception{
		File jarFile = new File(eearPath);
				
		if(jarFile.exists()){ 
			JarExtractor.extract(new File(eearPath), new File(tempDir));
			
			renameFile(oldServerType, newServerType, fileName, fileExt);
			
			JarCompressor.compress(new File(tempDir), new File(eearPath));
			
			String osname = System.getProperty("os.name");
			
			// Any os.name containing "indow" is treated as Windows and uses rd; every other system
			// uses rm -rf.
			if(osname.indexOf("indow")!=-1){ 	
				executeCommand("cmd /c rd /s /q "+tempDir);	
			}
			else{
				executeCommand("rm -rf "+tempDir);
			}
		}
	}
	
	private static void executeCommand(String command)throws Exception{
		BufferedReader in = null;
		// Opened without append, so each command overwrites eeInstall.log with its standard
		// output, copied byte by byte until the stream ends.
		FileOutputStream fos = new FileOutputStream(System.getProperty("server.home") + separator + "eeInstall.log");
		
		Process p = Runtime.getRuntime().exec(command);
		try {
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			int c;
			while((c = in.read()) != -1)
			{
				fos.write(c);
			}
		}catch(IOException ioex)
		{
			System.out.println("Problem in renaming the xml files");
			ioex.printStackTrace();
		}
		finally {
			if(in != null) {
				try {
					in.close();
				} catch(Exception ex) {}
			}
			if(fos != null) {
				try {
					fos.close();
				} catch (Exception e) {}
			}
		}
	}

	private static int getErrorStatus(Properties eProperty) {
		String error = eProperty.getProperty("error","");
		// Gives 0 for a missing or empty error entry, 1 when it contains "database type mismatch"
		// in any case, and 2 for any other text; "Database Type Mismatch on upgrade" gives 1.
		int status = error.isEmpty() ? 0 : (error.toLowerCase().indexOf("database type mismatch") >= 0 ? 1 : 2);
		return status;
	}
}
