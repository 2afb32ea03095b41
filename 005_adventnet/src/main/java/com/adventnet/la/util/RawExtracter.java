/*
 * Resolves a raw log reference of the form "pathId_offset" to a single log record. It looks up the
 * stored file path for the id, first in a static in-memory cache and otherwise in the PathInfo
 * table. It then reads the record at the given byte offset, decrypting it for ".enc" files. A path
 * value containing "#" names a zip archive and an entry inside it; the archive is extracted into a
 * "warm" directory the first time it is needed. updatePath and getFileId write and read the same
 * PathInfo mapping, and updatePath keeps the cache in step.
 */
package com.adventnet.la.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RawExtracter
{
    /**
     * Directory name for extracted archives. It is resolved two levels above the zip file. The
     * field is public and non-final, so other code can change where extraction goes.
     */
    public static String WARM_DIRECTORY_NAME="warm";
    /**
     * Cache from path id to stored path value, shared by every caller of this class.
     * getResultSource fills it, updatePath overwrites an entry, and getRawLog drops an entry whose
     * archive no longer exists.
     */
    private static FixedHashMap pathMap = null;
    private static ResourceBundle rb=null;
    
    static
    {
        rb=ProductBundle.getInstance().getBundle();
        pathMap = new FixedHashMap(100);
    }
    
    /**
     * The argument is split on "_": the first part is the PathInfo id and the second is a byte
     * offset. For example, "12_4096" reads the record starting at byte 4096 of the file stored for
     * id 12. Most failures return the localized error text; unexpected exceptions return the
     * exception's text instead.
     */
    public static String getRawLog(String pathId)
    {
		String[] idArray = pathId.split("_");
        String message = null;
        String errMessage = rb.getString("RawLogView.ErrMessage");
        
         try
        {
            // A negative id returns the error message before any cache or database lookup. A
            // non-numeric id throws and ends in the catch block.
            if(Integer.parseInt(idArray[0]) < 0)
            {
                return errMessage;
            }

            String fileName = getResultSource(idArray[0]);
            if(fileName==null)
            {
                return errMessage;
            }
            // A value such as "/logs/archive/a.zip#a.txt" gives the archive path and the name of
            // the entry to read. A value without "#" is read directly as a plain file.
            String[] zipArray = fileName.split("#");
            if(zipArray.length>1)
            {
                File zipFile = new File(zipArray[0]);
                    if(!zipFile.exists())
                {
                    // Removing the stale entry makes the next request for this id consult the
                    // database again.
                    pathMap.remove(idArray[0]);
                    return errMessage;
                }
                String asciiFile = zipArray[1];
                // For "/logs/archive/a.zip", the grandparent is "/logs", so the destination
                // becomes "/logs/warm" and the record is read from "/logs/warm/a.txt".
                File parent = zipFile.getParentFile().getParentFile();
                String destination = parent.getAbsolutePath() + File.separator + WARM_DIRECTORY_NAME;

                File extractedFile = new File(destination+File.separator+asciiFile);
                // An entry that was already extracted is reused, so the archive is unpacked only
                // once while the extracted file remains.
                if(extractedFile.exists())
                {
                    message = getLogMessage(extractedFile,Long.parseLong(idArray[1]));
                }
                else
                {
                    // Every entry of the archive is extracted, not only the requested one. The
                    // read that follows then expects the entry to be present under the
                    // destination.
                    extractZipFile(zipFile,new File(destination));//Extract the zip file
                    message = getLogMessage(extractedFile,Long.parseLong(idArray[1]));
                }	
            }
            else
            {
                message = getLogMessage(new File(fileName),Long.parseLong(idArray[1]));
            }
            return message;
                
        }
        catch(Exception ee)
        {
            // This is also the path taken when the id has no "_" part or the offset is not a
            // number. The caller receives the exception's text as the message.
            ee.printStackTrace();
            return ee.toString();
        }
    }

    private static String getResultSource(String pathId) 
    {
        // Cached values are returned without touching the database. A null result from the
        // database is not cached, so unknown ids are queried again on every call.
        String path = (String)pathMap.get(pathId);
        if (path ==null) 
        {			
            path = getFromDB(pathId);
            if (path == null)
            {
                return null;
            }
            pathMap.put(pathId,path);		
        }
        return path; 
    }
    
    /**
     * Returns the PATHVALUE for the id, or null when no row matches or the query fails.
     */
    private static String getFromDB(String pathId)
    {
        try
        {
            String tableName="PathInfo";
            SelectQuery query = new SelectQueryImpl(new Table(tableName));
            query.addSelectColumn(new Column(tableName,"*"));
            query.setCriteria(new Criteria(new Column(tableName,"PATHID"),pathId,0));
            DataObject result = DataAccess.get(query);
            if(result.isEmpty())
            {
                return null;
            }
            return (String)result.getFirstValue(tableName,"PATHVALUE");
        }
        catch(Exception ee)
        {
            ee.printStackTrace();
        }
        return null;
    }

    
    /**
     * Performs the reverse lookup from a stored path value to its id. Any exception, including one
     * raised when no row matches, is printed and yields null.
     */
    public static String getFileId(String fileName)
    {
        try
        {
            String tableName="PathInfo";
            SelectQuery query = new SelectQueryImpl(new Table(tableName));
            query.addSelectColumn(new Column(tableName,"*"));
            query.setCriteria(new Criteria(new Column(tableName,"PATHVALUE"),fileName,0));
            DataObject result = DataAccess.get(query);
            
            return result.getFirstValue(tableName,"PATHID").toString();
        }
        catch(Exception ee)
        {
            ee.printStackTrace();
        }
        return null;
    }

    public static void updatePath(String fileId,String fileName)
    {
        try
        {
            String tableName="PathInfo";
            // Database type comes from the DBType system property and defaults to "mysql" when it
            // is unset.
            String dbType=System.getProperty("DBType","mysql");
            UpdateQueryImpl update=new UpdateQueryImpl(tableName);
            if("mssql".equals(dbType))
            {
                update.setUpdateColumn("PATHVALUE",fileName);
            }
            else
            {
                // The regex matches one backslash, and the replacement emits two. For example,
                // C:\logs\a.txt is stored as C:\\logs\\a.txt. MSSQL receives the value unchanged.
                update.setUpdateColumn("PATHVALUE",fileName.replaceAll("\\\\","\\\\\\\\"));   //doubling the backslashes
            }
            Criteria crit= new Criteria(new Column(tableName,"PATHID"),fileId,0);
            update.setCriteria(crit);
            DataAccess.update(update);
            // The cache stores the un-doubled name, which is the form getRawLog uses for file
            // access.
            pathMap.put(fileId,fileName);
        }
        catch(Exception ee)
        {
            ee.printStackTrace();
        }
    }
    
    
    /**
     * Opens the file read-only and positions it at the given offset. The file is always closed in
     * the finally block.
     */
    private static String getLogMessage(File file, long offset)
    {
        RandomAccessFile raf=null;
        try
        {
            raf = new RandomAccessFile(file,"r");
            raf.seek(offset);
            
            if(file.getName().endsWith(".enc"))
            {
                // For encrypted files, the next encrypted record at the offset is read and then
                // decrypted.
                String encryptedLog=EncryptionAPI.getNextEncryptedLog(raf);
                // When no encrypted record is found, the literal string "null" is returned, not a
                // null reference.
                String decryptedLog="null";
                if(encryptedLog!=null)
                {
                    decryptedLog=EncryptionAPI.getDecryptionObj().decryptLog(encryptedLog);
                }
                return decryptedLog;
            }
            else
            {
                // Returns the text from the offset up to the next line end. This is null if the
                // offset is at or past the end of the file.
                return raf.readLine();
            }
        }
        catch(Exception ee)
        {
            ee.printStackTrace();
        }
        finally
        {
            try
            {
                if(raf!=null)
                {
                    raf.close();
                }
            }
            catch(Exception ee){}
        }
        // Reached only after an exception. The message reports the file and offset that could not
        // be read.
        return rb.getString("RawLogView.NoFileErr") +" : "+ file +" "+rb.getString("RawLogView.Offset")+" : "+ offset ;
    }

    private static void extractZipFile(File sourceFile,File destDir) throws Exception
    {
        ZipInputStream in=null;
        BufferedOutputStream out=null;
                
        try
        {
            in = new ZipInputStream(new BufferedInputStream(new FileInputStream(sourceFile)));
            ZipEntry entry=null;
            
            int count;
            byte data[] = new byte[8192];
            // The trailing separator makes the prefix check below match only paths inside destDir
            // itself. A sibling such as "warm2" does not match "warm".
            String destDirPath = destDir.getCanonicalPath() + File.separator;
            
            while ((entry = in.getNextEntry())!=null)
            {
                File destFile = new File(destDir,entry.getName());
                // Entries whose canonical path resolves outside the destination directory are
                // skipped and not written.
                if(!destFile.getCanonicalPath().startsWith(destDirPath))
                {
                    continue;
                }
                // Parent directories are not created here, so an entry under a missing
                // subdirectory makes FileOutputStream throw.
                out = new BufferedOutputStream(new FileOutputStream(destFile));
                while ((count = in.read(data)) != -1) 
                { 
                    out.write(data, 0, count);
                }
                // Each entry's stream is closed before the next entry is opened. The finally block
                // only closes the last one if an error interrupts the copy.
                out.close();
            }
        }
        catch(Exception ee)
        {
           // Failures are passed to the caller. getRawLog then turns them into the exception's
           // text.
           throw ee;
        }
        finally
        {
            try
            {
                if(in!=null)
                {
                    in.close();
                }
                if(out!=null)
                {
                    out.close();	
                }
            }
            catch(Exception ee)
            {
                ee.printStackTrace();
            }
        }
    }	
}
