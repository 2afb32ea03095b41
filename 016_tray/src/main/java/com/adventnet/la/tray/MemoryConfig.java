/*
 * Raises the heap size in the service wrapper's wrapper.conf after an out-of-memory condition,
 * scaled to the machine's RAM. checkMemoryConfg reads the RAM size and the current
 * wrapper.java.maxmemory value, asks getNewSizeForRAM for a target, and asks isAlreadySet whether
 * the target is worth writing. If it is, changeMemConfg rewrites the file twice, once for the max
 * heap key and once for the initial heap key. Each of those rewrites first backs the file up and
 * restores the copy if writing fails. main runs the whole check once.
 */
package com.adventnet.la.tray;

import com.calvodex.ads.startup.util.FileUtil;
import com.calvodex.ads.startup.util.MemoryManagement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MemoryConfig {
private static Logger logger = Logger.getLogger("General");
  
  /**
   * Heap ceilings and the step size are in MB, the same unit as the RAM size and as the
   * wrapper.conf values.
   */
  private static final long MAX_MEMORY_32_BIT = 1536;  //1.5GB
  private static final long MAX_MEMORY_64_BIT = 8192;  //8GB
  private static final long RAM_INCREMENT_SIZE = 1024; //1GB
  
  /**
   * Both wrapper.conf paths are built from the product.home system property, so it must be set
   * before this runs.
   */
  public static void checkMemoryConfg() {
	  logger.log(Level.INFO, " Out of Memory Exception Occurs,going to increase java heap space");
		  
      String productHome = System.getProperty("product.home");

      // A RAM size of 0 means it could not be determined, and the check below then skips the
      // rewrite.
      long ramSize = getSystemRamSizeinMB();
      logger.log(Level.INFO, "System RAM Size"+ramSize);
      long existingMaxMemory = getExistingMaxMemory();
      long canBeSetMem = getNewSizeForRAM(ramSize,existingMaxMemory);
          // Nothing is written when the target exceeds the configured maximum by less than 50 MB,
          // so repeated runs settle instead of rewriting the file each time.
          if(ramSize !=0 && (!isAlreadySet(canBeSetMem,existingMaxMemory))) {
              String memValueStr = new Long(canBeSetMem).toString();
              logger.log(Level.INFO, "memValueStr "+memValueStr);
              String filePath      = productHome+File.separator+"server"+File.separator+"conf"+File.separator+"wrapper.conf";
              logger.log(Level.INFO, "filePath: "+ filePath);
              
              String findStr = "wrapper.java.maxmemory";
              String replaceStr = "wrapper.java.maxmemory = "+ memValueStr;
              changeMemConfg(filePath, findStr, replaceStr);
              
              // The initial heap is set to the same value as the maximum, so the JVM starts with
              // its full heap.
              findStr = "wrapper.java.initmemory";
              replaceStr = "wrapper.java.initmemory = "+ memValueStr;
              changeMemConfg(filePath, findStr, replaceStr);
          } else {
              logger.log(Level.INFO, "Current Memory Settings are OK");
          }
  }
              
  /**
   * Returns true when currMemSize is less than 50 MB above existingMaxMemory, negative differences
   * included. For example, 2048 against 2000 gives 48, which counts as already set, and 2100
   * against 2000 gives 100, which does not.
   */
  private static boolean isAlreadySet(long currMemSize,long existingMaxMemory){
          boolean ret = false;
          logger.log(Level.INFO, "Checking current memory settings");
          logger.log(Level.INFO, "Max Memory set in wrapper.conf is "+existingMaxMemory);
          long diff = currMemSize - existingMaxMemory;
          if(diff < 50){
              ret= true;
          }
          return ret;
      }
  
  /**
   * Returns the number after '=' on the first wrapper.conf line that contains the key, for example
   * 1024 for "wrapper.java.maxmemory=1024".
   */
  public static long getExistingMaxMemory(){
      long existingMaxMemorySize = 0;
      String productHome = System.getProperty("product.home");
      String processFileStr  = productHome+File.separator+"server"+File.separator+"conf"+File.separator+"wrapper.conf";
      FileReader inputFileReader = null;
      try
      {
          File processFile  = new File (processFileStr);
          inputFileReader   = new FileReader(processFile);
          BufferedReader bfre = new BufferedReader(inputFileReader);
          String fileStr = "";
          String containsStr = "wrapper.java.maxmemory";
          while ((fileStr = bfre.readLine()) != null) 
          {
            if (fileStr.contains(containsStr))
            {
              break;
            }
          }
          // If no line matched, fileStr is null here and the resulting exception is caught, so the
          // method returns 0. A non-numeric value also ends up returning 0.
          String confSizeStr = fileStr.substring(((fileStr.indexOf('=')) + 1)).trim();
          existingMaxMemorySize = new Long(confSizeStr);
          logger.log(Level.INFO, "Max Memory set in wrapper.conf is "+existingMaxMemorySize);
          bfre.close();
      }
      catch(Exception ex)
      {
          ex.printStackTrace();
      }
      finally
      {  
          try 
          {
              if (inputFileReader != null) 
              {
                  inputFileReader.close();
              }
          } 
          catch (Exception e)
          {
              e.printStackTrace();
          }
      }
      return existingMaxMemorySize;
  }
  
  /**
   * The backup directory comes from the SERVER_HOME property, not product.home, and it is created
   * if missing. The file is rewritten only after the copy into it succeeds.
   */
  private static void changeMemConfg(String processFileStr,String containsStr,String replaceStr)
  {
      boolean backUp = false;
      File processFile  = new File (processFileStr);
      FileReader inputFileReader = null;
      FileWriter outFileWriter = null;
      String productHome = System.getProperty("SERVER_HOME");
      String backUpDirStr = productHome+File.separator+"backUp";
      File backUpDir = new File(backUpDirStr);
      if(!backUpDir.exists()){
              backUpDir.mkdir();
          }
      //taking the backup from the server
          if(FileUtil.isEveryThingOk(backUpDir) && FileUtil.isEveryThingOk(processFile)){
              if(FileUtil.copy(processFileStr,backUpDirStr)){
                  backUp= true;
              } 
          } 
          if(backUp && FileUtil.isEveryThingOk(processFile)){
          try	
          {
                  inputFileReader   = new FileReader(processFile);
                  BufferedReader bfre = new BufferedReader(inputFileReader);
                  String fileStr = null;
                  String wholefile="";
                  while ((fileStr = bfre.readLine()) != null) 
                  {
                    // Every line that contains the key anywhere, including a commented-out line,
                    // is replaced whole by replaceStr.
                    if (fileStr.contains(containsStr))
                    {
                      fileStr = replaceStr;
                    }
                    // The file is rebuilt in memory with CRLF line endings, whatever its original
                    // endings were, and then written back over the original in a single write.
                    wholefile+=fileStr+"\r\n";
                  }
                  bfre.close();
                  inputFileReader.close();
                  inputFileReader = null;
                  //writing the changes in the file
                  outFileWriter = new FileWriter(processFile);
                  outFileWriter.write(wholefile);
                  outFileWriter.close();
                  outFileWriter = null;
                  logger.log(Level.INFO, processFileStr+" is successfully updated : ");
          } 
          catch (Exception ex) 
          {
              //catch the exception and repalce the file if there is a problem
              ex.printStackTrace();
              if (outFileWriter != null)
              {
                  try
                  {
                      outFileWriter.close();
                  }
                  catch (Exception e)
                  {
                      e.printStackTrace();
                  }
                  outFileWriter = null;
              }
              logger.log(Level.INFO, "Restoring the backup file:");
              // The file is restored by copying the backup back into the original file's parent
              // directory.
              String source = backUpDirStr + File.separator + processFile.getName();
              String dest   = processFile.getParent(); 
              if(FileUtil.copy(source,dest)){
                  logger.log(Level.INFO, "Sucessfully Restored");
              }
          } 
          finally 
          {
              try 
              {
                  if (inputFileReader != null) 
                  {
                      inputFileReader.close();
                  }
              } 
              catch (Exception e) 
              {
                  e.printStackTrace();
              }
          }
          }
      }
	  
	/**
	 * Starts from one third of RAM. On a 32-bit JVM that value is capped at 1536 MB. On 64-bit,
	 * with a known current maximum, the heap grows by 1 GB up to 8 GB. For example, with 12288 MB
	 * of RAM the start is 4096: a current 2048 gives 3072, a current 8000 gives 8192, and a
	 * current 3500 gives 4524, which is not below 4096, so the result stays 4096. A current value
	 * of 0 keeps the one-third figure.
	 */
	private static long getNewSizeForRAM(long ramSize,long existingMaxMemory) {
		long allowedRamSize = ramSize/3;
		long newSize = allowedRamSize;
		
		String processorArch = getBuildProcessorArchitecture();
		if(processorArch != null) {
			if(!"64bit".equalsIgnoreCase(processorArch.trim())) {    
				if(allowedRamSize > MAX_MEMORY_32_BIT) {
					newSize = MAX_MEMORY_32_BIT;
				}
			}
			else {                                  
				if(existingMaxMemory >0 ) {
					long memoryToBeSet = existingMaxMemory + RAM_INCREMENT_SIZE;
					if(memoryToBeSet > MAX_MEMORY_64_BIT) {		   
						newSize = MAX_MEMORY_64_BIT;
					}
					else if(memoryToBeSet < allowedRamSize){
						newSize =  memoryToBeSet;
					}
				}
			 }
		} else {
			logger.log(Level.INFO, " SEVERE ERROR - Processor Architecture can't be NULL in product.conf file ");
			newSize = MAX_MEMORY_32_BIT;
        }
		return newSize;
	}
	 
	/**
	 * Any os.arch value that contains "64", such as amd64, is reported as "64bit", and anything
	 * else as "32bit". If reading the property throws, the default of "64bit" is kept.
	 */
	public static String getBuildProcessorArchitecture()  
	{
		String processorArchitecture = "64bit";
            
		try
		{
		    String jvm_bit = System.getProperty("os.arch");
		    if(jvm_bit.contains("64"))
		        processorArchitecture = "64bit";
		    else 
			    processorArchitecture = "32bit";
		            
		    logger.log(Level.INFO,"Process architecture = {0} ",new Object[]{processorArchitecture});
		}
		catch(Exception ex) 
		{
			logger.log(Level.INFO, "Exception : "+ex);
		}	
		return processorArchitecture;
	}
	
	public static long getSystemRamSizeinMB()
	{
	logger.log(Level.INFO, "getSystemRAMSizeInBytes");
		
	  // When the RAM_MEM property is set, its first space-separated token is divided by 1024. For
	  // example, "16777216 ..." gives 16384. Otherwise the size comes from MemoryManagement.
	  String ramMem = System.getProperty("RAM_MEM");
	  logger.log(Level.INFO, "find ram memory: " + ramMem);
            long ramSize = 0;
		if(ramMem != null)
		{
		    ramMem = ramMem.trim();
		    ramMem = ramMem.split(" ")[0];
		    long test = Long.parseLong(ramMem);
		    ramSize = test /1024;
		}
		else
		{
		    ramSize = MemoryManagement.getSystemRamSizeinMB();
		}
		logger.log(Level.INFO, "GetSystemRAMSizeInBytes: "+ ramSize);  
		return ramSize;
	}
	public static void main(String[] args){
      logger.log(Level.INFO, " Rewriting wrapper.conf...... ");
      checkMemoryConfg();
	}
	}
