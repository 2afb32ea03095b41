/*
 * Builds a diagnostic archive from a product's logs. createSupportZip first clears old archives
 * and runs the platform DBInfo script. It then writes license details into build.properties and,
 * for MySQL, copies the server's .err files into the logs directory. The logs, plus wrapper.conf,
 * with server output logs limited to today and yesterday, are copied into destDir/support/logs,
 * zipped into the server support directory, gzipped into destDir/support, and the copy is emptied.
 * The static fields hold shared names and limits; serverSupportFile changes with each run and is
 * read through getSupportFileName.
 */
package com.adventnet.la;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.la.util.EnDecryptImplSingleton;
import com.adventnet.la.util.ResourceCheckerUtil;
import com.adventnet.la.util.ServerUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SupportZipUtil {

    /**
     * Prefix of server output log names; getListOfFiles keeps such a file only when its name
     * starts with this prefix, an underscore, today's or yesterday's yyyy-MM-dd date and a dot.
     */
    public static String logFileIndex = "serverout";

    /**
     * 500 * 1024 * 1024 = 524,288,000 bytes, which still fits in int before widening to long;
     * strAllowedFileSize is its readable form and is not derived from it.
     */
    public static long allowedFileSize = 500 * 1024 * 1024;

    public static String strAllowedFileSize = "500 MB";

    /**
     * Bare name, without directory, of the latest zip; the default holds until createSupportZip
     * replaces it with fileName + ".zip".
     */
    public static String serverSupportFile = "supportInfo.zip";

    /**
     * Subdirectory of destDir that receives the .gz archive and the temporary logs copy.
     */
    public static String supportDir = "support";

    /**
     * Relative to the product home; executeScripts uses this one when os.name starts with "Win"
     * and the .sh one when it starts with "Lin".
     */
    public static String winExecutable = "troubleshooting" + File.separator + "DBInfo.bat";

    public static String linuxExecutable = "troubleshooting" + File.separator + "DBInfo.sh";

    public static String logsDir = "logs";

    /**
     * Resolved against the server.dir property, not against the productHome argument.
     */
    public static String serverSupportDir = "server" + File.separator + "support";

    private static final Logger LOGGER = Logger.getLogger(SupportZipUtil.class.getName());
    /**
     * Read once when the class loads, defaulting to "mysql"; createSupportZip copies .err files
     * only for that value.
     */
    private static String dbType = System.getProperty("DBType", "mysql");

    /**
     * Creates the directory with any missing parents when absent; when present, deletes every
     * entry whose name ends with fileExt and leaves all others, so repeated runs do not pile up
     * old archives. Results of delete and mkdirs are not checked.
     */
    private static void createSupportDirectory(final String dirName, final String fileExt) {
        final File supportDir = new File(dirName);

        if (supportDir.exists()) {

            final String[] fileContents = supportDir.list();
            for (int fi = 0; fi < fileContents.length; ++fi) {
                final String fileContentName = fileContents[fi];
                if (fileContentName.endsWith(fileExt)) {
                    new File(supportDir + File.separator + fileContentName).delete();
                }
            }
            LOGGER.log(Level.INFO, " Support Dir ::" + supportDir + " already exists. ");

        } else {

            supportDir.mkdirs();
            LOGGER.log(Level.INFO, " Support Dir ::" + supportDir + " created.  ");
        }

    }

    /**
     * Runs the DBInfo script and reads its output to the end, so the child cannot stall on a full
     * pipe. Connection values come from the "eventlog" section of
     * server.dir/conf/database_params.conf. If os.name starts with neither "Win" nor "Lin",
     * nothing runs. Every failure is printed and swallowed, so zip creation carries on.
     */
    private static void executeScripts(final String home) {

        String osName = System.getProperty("os.name");
        String DBType = System.getProperty("DBType", "mysql");
        final String xmlFilePath = System.getProperty("server.dir") + File.separator + "conf" + File.separator + "database_params.conf";
        String dbport = ResourceCheckerUtil.getConstraint(xmlFilePath, "eventlog", "DBPort");
        final HashMap DBParams = ResourceCheckerUtil.getConstraints(xmlFilePath, "eventlog");
        String dbserver = "", dbname = "", dbuser = "", dbpass = "";
        // When getConstraints returns null, server, name, user and password stay empty strings.
        if (DBParams != null) {
            dbserver = (String) DBParams.get("DBServer");
            dbname = (String) DBParams.get("DBName");
            dbuser = (String) DBParams.get("DBUser");
            dbpass = (String) DBParams.get("DBPass");
            // The stored password is decrypted here; a null result becomes "" so the word "null"
            // never reaches the command line.
            dbpass = EnDecryptImplSingleton.getDecryptedDBPassword(dbpass);
            if (dbpass == null) {
                dbpass = "";
            }
        }

        final String isWinAuthType = System.getProperty("isWinAuthType", "false");
        // exec(String) splits on whitespace, so the doubled space before dbuser yields no empty
        // argument.
        final String commandArgs = " " + DBType + " " + dbserver + " " + dbname + " " + isWinAuthType + " " + dbport + " " + " " + dbuser + " " + dbpass;
        final String DB_CMD = home + File.separator + winExecutable;
        final String DB_LIN_CMD = home + File.separator + linuxExecutable;
        try {
            BufferedReader in = null;

            final Runtime rt = Runtime.getRuntime();
            Process proc;
            if (osName.startsWith("Win")) {
                proc = rt.exec(DB_CMD + commandArgs);
                try {
                    in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                    String line = null;
                    // drain the script output
                    while ((line = in.readLine()) != null) {

                    }
                } catch (IOException ioex) {
                    System.out.println("Problem in executing DBInfo bat command");
                    ioex.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                }

            }

            if (osName.startsWith("Lin")) {
                proc = rt.exec(DB_LIN_CMD + commandArgs);
                try {

                    in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                    String line = null;
                    // drain the script output
                    while ((line = in.readLine()) != null) {

                    }

                } catch (IOException ioex) {
                    System.out.println("Problem in executing DBInfo shell command");
                    ioex.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }

                }
            }
        } catch (Exception rtp) {
            System.out.println("Problem in executing Runtime Command" + rtp);
            rtp.printStackTrace();
        }
    }
    
    /**
     * Only createSupportZip calls this, with the bare zip name.
     */
    private static void setServerSupportFile(String fileName){
        serverSupportFile=fileName;
    }
    /**
     * Returns the bare name set by the last createSupportZip run, or "supportInfo.zip" before any
     * run.
     */
    public static String getSupportFileName(){
        return serverSupportFile;
    }	
		

    /**
     * Returns the path of the .zip.gz under destDir/support; fileName is a base name without
     * extension. For fileName "X", the zip goes to server.dir/server/support/X.zip and the result
     * is destDir/support/X.zip.gz. Synchronized on the class, so two runs never clear or empty the
     * same folders at once. Zip or gzip failures are logged and rethrown.
     */
    public synchronized static String createSupportZip(String fileName, final String productHome, final String destDir, final List licenseDetails) throws Exception {

        boolean done=false;
        String downLoadLink = "";
        final String clientDir = destDir + File.separator + supportDir;
        // Drops earlier .gz archives from destDir/support before building a new one.
        createSupportDirectory(clientDir, ".gz");
       
        // Base for the server support directory; scripts and logs come from productHome instead.
        String producthome =System.getProperty("server.dir");
        executeScripts(productHome);
        
        // populateLicenseDetails reads positions 0, 1 and 2 as user type, user name and company
        // name; a shorter list makes it fail, print the error and go on.
        if (licenseDetails != null && licenseDetails.size() > 0) {
            populateLicenseDetails(productHome, licenseDetails);
        }
        if ("mysql".equals(dbType)) {
            // Puts the .err files into productHome/logs, so the log copy below takes them in.
            copyErrFile(productHome);
        }
        ZipOutputStream out = null;
        GZIPOutputStream out1 = null;
        FileInputStream in = null;
        try {
            final String logsDirectory = productHome + File.separator + logsDir;
            // copyDirectory adds the source folder's own name beneath this, so the logs end up in
            // support/logs/logs.
            final String tempFolder = destDir + File.separator + supportDir + File.separator + "logs";
            final File dirTemp = new File(tempFolder);
            dirTemp.mkdirs();
            
            try{
                
                 // done is true only when productHome/logs exists as a directory; an exception
                 // here is printed and zipping goes on with whatever was copied.
                 done= copyDirectory(logsDirectory, tempFolder);
            }catch(Exception el){
                    el.printStackTrace();
            }
                    
           
            ServerUtil.copyArchivedFiles(tempFolder, productHome);
            // Both names are derived before fileName gains a directory: "X" becomes "X.zip.gz" and
            // "X.zip".
            String outFilename = fileName + ".zip.gz";
            fileName = fileName + ".zip";
           
                    
                            
                    String serverDir = producthome + File.separator + serverSupportDir;
                    // Keeps the server support directory to the new zip by deleting earlier .zip
                    // files there.
                    createSupportDirectory(serverDir, ".zip");
                    // Records the bare name before fileName is turned into a full path.
                    setServerSupportFile(fileName);
                    fileName = serverDir + File.separator + fileName;
           
            String zipDir = destDir + File.separator + "support" + File.separator + "logs";
            out = new ZipOutputStream(new FileOutputStream(fileName));
            // Entry names keep only each file's immediate parent folder name; see zipRecursively.
            zipRecursively(out, zipDir);
            // Closed before being reopened for reading, so every entry and the zip directory are
            // on disk first.
            out.close();
            outFilename = destDir + File.separator + supportDir + File.separator + outFilename;
            out1 = new GZIPOutputStream(new FileOutputStream(outFilename));
            in = new FileInputStream(fileName);

            final byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns -1.
            while ((len = in.read(buf)) > 0) {
                out1.write(buf, 0, len);
            }

            in.close();
            // finish writes the gzip trailer before the stream is closed.
            out1.finish();
            out1.close();

            try {
                // Failure here clears downLoadLink, logs and rethrows, so the caller gets the
                // exception instead of a path.
                ServerUtil.emptyFile(dirTemp);
                // The build.properties that populateLicenseDetails wrote into productHome/logs is
                // deleted once archived.
                final String tmpBuildFileName = productHome + File.separator + logsDir + File.separator + "build.properties";
                final File tmpBuildFile = new File(tmpBuildFileName);
                if (tmpBuildFile.exists()) {
                    tmpBuildFile.delete();
                }

            } catch (Exception dte) {
                downLoadLink = null;
                LOGGER.log(Level.SEVERE, "Exception in deleting the Folder logs under support directory" + dte);
                throw dte;
            }

            downLoadLink = outFilename;
            LOGGER.log(Level.INFO, " Support File ::" + outFilename + " Successfully created ");
            // done only decides whether this extra log line appears.
            if(done){
                LOGGER.log(Level.INFO, " Support File for opmanager ::" + downLoadLink + " Successfully created ");    
              
            }
            
            return downLoadLink;

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "There was a problem in creating the support file. Please zip it manually.");
            throw e;
        } finally {
            // On success the streams were already closed; closing them again does nothing for
            // these stream types.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                if (out1 != null) {
                    out1.close();
                }
            } catch (final Exception e) {
            }
        }
    }

    /**
     * Asks MySQL for its datadir through the RelationalAPI connection. Only when the Context
     * property is "fw" does it copy each .err file found there into productHome/logs. All errors
     * are printed and ignored.
     */
    private static void copyErrFile(final String productHome) {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            String path = null;
            final String query = "show variables like \"datadir\"";
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
            // The last row's Value wins; the path stays null when no row comes back.
            while (rs.next()) {
                path = (String) rs.getObject("Value");
            }
            rs.close();

            String home = System.getProperty("server.dir");
            final String proContext = System.getProperty("Context");
            if (path != null && "fw".equals(proContext)) {
                final String dstPath = productHome + File.separator + logsDir;
                final File dstDir = new File(dstPath);
                File srcFile = dstDir;
                final File errDir = new File(path);
                final String errParent = errDir.getParent();
                // Matches a drive, a colon, a backslash and a folder name, so a server.dir of
                // C:\Prod\server reduces home to C:\Prod; with no match, home stays the whole
                // server.dir.
                final String findPattern = "((\\w+):\\\\(\\w+))";
                final Pattern pattern = Pattern.compile(findPattern);
                final Matcher matcher = pattern.matcher(home);
                if (matcher.find()) {
                    home = matcher.group(1);
                }
                // copy the .err files only when the data directory is outside the server home
                if (errDir.exists() && !home.equals(errParent)) {
                    final String[] errFiles = errDir.list();
                    for (int fi = 0; fi < errFiles.length; ++fi) {
                        final String errFileName = errFiles[fi];
                        if (errFileName.endsWith(".err")) {
                            srcFile = new File(path + errFileName);
                            final File destsrc = new File(dstDir.getPath() + File.separator + srcFile.getName());
                            ServerUtil.copyFile(srcFile, destsrc, false);
                        }
                    }
                    LOGGER.log(Level.INFO, " Err files copied from remote mysql directory... ");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (final Exception ex2) {
            }
        }
    }

    /**
     * Adds userType, userName and companyName to the existing build.properties and stores it back
     * with a timestamp comment. It does nothing when the file is missing; load, store and cast
     * errors are printed and ignored.
     */
    private static void populateLicenseDetails(final String productHome, final List licenseParams) {
        final String buildFileName = productHome + File.separator + logsDir + File.separator + "build.properties";
        final File buildFile = new File(buildFileName);
        if (buildFile.exists()) {
            try {
                final Properties licenseProp = new Properties();
                licenseProp.load(new FileInputStream(buildFile));
                licenseProp.put("userType", (String) licenseParams.get(0));
                licenseProp.put("userName", (String) licenseParams.get(1));
                licenseProp.put("companyName", (String) licenseParams.get(2));
                licenseProp.store(new FileOutputStream(buildFile), null);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Walks the directory depth-first, adding a "name/" entry for each subdirectory and one entry
     * per file. Entry names keep only the immediate parent, so temp/logs/sub/x.log becomes
     * sub/x.log with the platform separator. When Context is "event", any child named "archive" is
     * skipped with its contents. Each failed entry is printed and the walk goes on.
     */
    public static void zipRecursively(final ZipOutputStream jos, final String directory) {
        ZipEntry je = null;
        final File dir = new File(directory);
        String fi = null;
        final File[] files = dir.listFiles();
        File file = null;
       
        for (int i = 0; i < files.length; i++) {
            file = files[i];
        
            if ("event".equals(System.getProperty("Context")) && "archive".equals(file.getName())) {
                continue;
            }
            if (file.isDirectory()) {
               
                fi = file.getName();
                je = new ZipEntry(fi + File.separator);
                try {
                    jos.putNextEntry(je);
                } catch (IOException ioe) {
                    System.out.println(ioe);
                    ioe.printStackTrace();
                }
                zipRecursively(jos, file.getAbsolutePath());
            } else {
                fi = file.getParentFile().getName() + File.separator + file.getName();
                je = new ZipEntry(fi);
                try {
                    jos.putNextEntry(je);
                } catch (IOException ioex) {
                    System.out.println(ioex);
                    ioex.printStackTrace();
                }
                try {
                  
                    SupportZipUtil.getFileContents(file.getAbsolutePath(), jos);
                    
                } catch (Exception fe) {
                    System.out.println("Exception in getFileContents");
                    fe.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies the file byte by byte into ous but leaves ous open, so zipRecursively can keep adding
     * entries. Returns false when the file can't be opened or read, true otherwise; zipRecursively
     * ignores the result.
     */
    public static boolean getFileContents(final String fileName, final OutputStream ous) {
        final File fi = new File(fileName);
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            fis = new FileInputStream(fi);
            bis = new BufferedInputStream(fis);
        } catch (final FileNotFoundException fnfe) {
            System.out.println("Exception thrown in getfilecontents method");
            fnfe.printStackTrace();
            return false;
        }
        try {
            int i;
            while ((i = bis.read()) != -1) {
                ous.write(i);
            }
        } catch (final IOException ioe) {
            System.out.println("Exception thrown in getContentfiles method");
            ioe.printStackTrace();
            return false;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (final Exception e) {
            }
        }
        return true;
    }

    /**
     * Adds file lengths into the totalsize accumulator through the recursion. The loop stops
     * taking further entries once the total exceeds allowedFileSize, so past the limit the result
     * is only a lower bound. For example, after 600 MB is counted, the remaining siblings are
     * skipped. Unreadable directories count as empty, and paths that are neither file nor
     * directory add nothing.
     */
    public static long getFileSize(final File file, long totalsize) {
        if (file.isDirectory()) {
            final String[] entries = file.list();
            final int maxlen = (entries == null) ? 0 : entries.length;
            for (int i = 0; i < maxlen && totalsize <= allowedFileSize; ++i) {
                totalsize = getFileSize(new File(file, entries[i]), totalsize);
            }
        } else if (file.isFile()) {
            totalsize += file.length();
        }
        return totalsize;
    }

    /**
     * Strictly below the limit: a tree of exactly 524,288,000 bytes returns false.
     */
    public static boolean checkForSize(final String logDirectory) {
        return getFileSize(new File(logDirectory), 0L) < allowedFileSize;
    }

    /**
     * Uses local time at one-second resolution, with the month abbreviated in the default locale;
     * two calls in the same second give the same name.
     */
    public static String getFileName() {
        final Date now = new Date();
        final SimpleDateFormat format = new SimpleDateFormat("MMM_dd_yyyy_HH_mm_ss");
        return "Support_" + format.format(now);
    }

    /**
     * Copies source into destination/<source name>; returns false only when source is missing or
     * not a directory, and copy failures do not change the result.
     */
    public static boolean copyDirectory(final String source, final String destination) {
        final File src = new File(source);
        if (!src.exists() || !src.isDirectory()) {
            return false;
        }
        final File dest = new File(destination);
        final File destsrc = new File(dest.getPath() + File.separator + src.getName());
        copyRecursively(getListOfFiles(src), destsrc.getPath());
        return true;
    }

    /**
     * Creates dest when missing, recurses into dest/<name> for each directory and copies each file
     * into dest. Since getListOfFiles puts wrapper.conf at the head of each listing, a copy of it
     * lands at every directory level.
     */
    public static void copyRecursively(final List filesList, final String dest) {
        File f = new File(dest);
        if (!f.exists()) {
            f.mkdirs();
        }
        final Iterator iter = filesList.iterator();
        while (iter.hasNext()) {
            f = (File) iter.next();
            if (f.isDirectory()) {
                copyRecursively(getListOfFiles(f), appendFileSeparator(dest) + f.getName());
            } else {
                ServerUtil.copyFile(f, new File(dest), true);
            }
        }
    }

    /**
     * Lists wrapper.conf from server.dir/server/conf first, then src's entries. Names containing
     * logFileIndex are kept only for today's or yesterday's date; all other names are kept.
     */
    public static List getListOfFiles(final File src) {

        final Calendar calendar = Calendar.getInstance();
        final Date date1 = calendar.getTime();
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        final String formattedcurrentDate = formatter.format(date1);
        // Subtracting a day of the year also rolls back the month and year, so yesterday is
        // correct on the first of January.
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        final Date date2 = calendar.getTime();
        final String formattedbeforeDate = formatter.format(date2);
        // The trailing dot means the date must be followed directly by a dot: with D today's
        // yyyy-MM-dd date, serverout_D.txt is kept but serverout_D_1.txt is dropped.
        final String index1 = "_" + formattedcurrentDate + ".";
        final String index2 = "_" + formattedbeforeDate + ".";
        final String tmpStr = src.getAbsolutePath() + File.separator;
        final String confDir = System.getProperty("server.dir") + File.separator + "server" + File.separator + "conf" + File.separator + "wrapper.conf";
        final String[] fileArr = src.list();
        final ArrayList filesList = new ArrayList();
        filesList.add(new File(confDir));
        // server output logs are taken only for today and yesterday
        for (int i = 0; i < fileArr.length; ++i) {
            final String fileName = fileArr[i];
            if (fileName.indexOf(logFileIndex) > -1) {
                if (fileName.startsWith(logFileIndex + index1) || fileName.startsWith(logFileIndex + index2)) {
                    filesList.add(new File(tmpStr + fileName));
                }
            } else {
                filesList.add(new File(tmpStr + fileName));
            }
        }
        return filesList;
    }

    /**
     * A null path gives a bare separator; a separator is added only when missing, so "a" becomes
     * "a/" and "a/" is unchanged on a slash-separated system.
     */
    public static String appendFileSeparator(final String path) {
        if (path == null) {
            return File.separator;
        }
        if (!path.endsWith(File.separator)) {
            return path + File.separator;
        }
        return path;
    }
}
