/*
 * Starts the server, but first checks an enterprise.txt properties file under server.home when one
 * exists, so that a collector whose registration failed or was deleted from the Admin Server exits
 * with instructions instead of starting. startServer runs that check, hands off to the base Server
 * startup, then initializes the product subsystems in a fixed order. checkForError reads the file
 * and routes to printErrorDetails or printReregisterDetails, which both print console instructions
 * naming scripts under the product home and call System.exit(1).
 */
package com.adventnet.la.framework;

import com.adventnet.mfw.Server;
import com.adventnet.tools.prevalent.ConsoleOut;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class Starter extends Server{

   public void startServer(Properties startupNotifyProps) throws Throwable {
	   String homeLoc = System.getProperty("server.home");
	   File enterpriseFile = new File(homeLoc, "enterprise.txt");
	   if(enterpriseFile.exists()){
		   // The check runs before super.startServer, so a bad registration ends the process
		   // before the base server starts anything.
		   checkForError(enterpriseFile);
	   }
	   super.startServer(startupNotifyProps);
	   // Enterprise-only initialization runs after the base startup, and only when the same file
	   // is present.
	   if (enterpriseFile.exists()) com.adventnet.la.enterprise.startup.StartUPUtil.getInstance().initialize();
	   com.adventnet.la.LaUtil.loadFromDatabase();
	   new com.adventnet.la.util.nf.NFConfHandler(com.adventnet.la.util.nf.NotificationEngine.getInstance()).populateConfiguration(com.adventnet.la.util.nf.NFManager.getInstance().getNFConfiguration());
	   com.adventnet.la.fieldgen.SystemCustomPatternHandler.getInstance().setLogFormatHandlerObj(new com.adventnet.la.fieldgen.LogFormatHandlerImpl());
	   com.zoho.za.ela.correlation.CorrelationUtils.getInstance().init();
	   com.adventnet.la.LuceneUtil.initForELA();
	   com.adventnet.la.util.dm.DataManagement dataManagement = new com.adventnet.la.util.dm.DataManagement();
	   // create(null) comes before start(), and the started instance is then registered with the
	   // platform MBean server under a fixed name.
	   dataManagement.create(null); dataManagement.start();
	   java.lang.management.ManagementFactory.getPlatformMBeanServer().registerMBean(dataManagement, new javax.management.ObjectName("com.adventnet.la:type=DataManagement"));
	   com.adventnet.la.util.AutoDNSThread.getInstance().resumeAutoDNSThread();
   }
    
  public static void checkForError(String fileLocStr){
	  checkForError( new File(fileLocStr));
  }
  
  public static void checkForError(File fileLoc){
	  FileInputStream fIn = null;
	  // The parent directory of the properties file is taken as the product home for every script
	  // path printed below.
	  String productHome = fileLoc.getParent();
     try{
		fIn = new FileInputStream(fileLoc);
		Properties prop = new Properties();
		prop.load(fIn);
		// An empty file, or one with no parseable keys, is fatal rather than treated as a default
		// setup.
		if(prop.size()==0 ){
			 ConsoleOut.println("Enterprise Edition: Problem while loading properties from enterprise.txt file.");
    		 System.exit(1);
		}
	    String serverType = prop.getProperty("server.type");
	    //In case of Admin Server nothing to do.
	    if("AS".equals(serverType)){
	    	return;
	    }
	    //Actual registration error property.
	    String error = prop.getProperty("error");
	    String startID = prop.getProperty("server.startidrange");
	    String deleted = prop.getProperty("isDeleted");
	    // Any value of isDeleted, even "false", counts as deleted; printReregisterDetails exits,
	    // so the registration check below is then never reached.
	    if(deleted != null){
	    	//Collector deleted from Admin Server.
	    	printReregisterDetails(productHome);
	    }
	    // A missing server.startidrange is treated as a failed registration even when no error
	    // property is set.
	    if(error != null || startID == null){
	    	 //registration with Admin Server Failed
	    	 printErrorDetails(productHome, error);
	    }
	 }catch(FileNotFoundException fExp){
	     // A missing file is reported as a registration failure with no specific error text.
	     printErrorDetails(productHome);
	 }catch(IOException ioExp){
	     ConsoleOut.println("Enterprise Edition: Unable to load properties from configuration file.");
		 System.exit(1);
	 }finally{
		try{
			if(fIn != null){
				fIn.close();
			}
		}catch(Exception exp){
			exp.printStackTrace();
		}
	}
  }
  
  private static void printErrorDetails(String productHome){
	  printErrorDetails(productHome, null);
  }
  
  private static void printErrorDetails(String productHome, String errorMsg){
      StringBuffer sb = new StringBuffer("Enterprise Edition: Problem encountered while registering with Admin Server. ");
      sb.append("Kindly execute ");
      // Only this exact error text adds the extra step of running the database-change script
      // first.
      if("Database Type mismatch unable to register".equals(errorMsg)){
    	  sb.append(productHome+File.separator+"tools"+File.separator+"changeDBServer.bat");
    	  sb.append(" to change the required database type and execute ");
      }
      sb.append(productHome+File.separator+"troubleshooting"+File.separator+"registerWithAdminServer.bat/sh");
      sb.append(" to register with Admin Server again. ");
	  ConsoleOut.println(sb.toString());
      System.exit(1);
  }
  private static void printReregisterDetails(String productHome){
      StringBuffer sb = new StringBuffer("You have deleted this server from Admin Server collector settings.\n To start data collection again, kindly execute ");
      sb.append(productHome+File.separator+"bin"+File.separator+"reinitializeDB.bat/sh");
      sb.append(" and then execute ");
      sb.append(productHome+File.separator+"troubleshooting"+File.separator+"registerWithAdminServer.bat/sh");
      ConsoleOut.println(sb.toString());
      System.exit(1);
  }
   
   
   
}
