/*
 * Answers requests from the admin server on a managed (collector) server, by GET or POST. It first
 * makes sure the install registers with an admin server, then may report build compatibility in
 * response headers. After that it either installs an uploaded license or streams synced data back
 * in the response body. A license upload is decoded into the server directory, checked against the
 * MD5 sum the admin sent, validated and copied into place. For a data request, the central-archive
 * parameters are first stored in static ScpFileUploader fields and archive rows the admin
 * confirmed are deleted; the sync handler then writes to the response and an SCP upload thread may
 * start. Errors are written into the same body between stackTrace markers.
 */
package com.adventnet.la.enterprise.servlet;

import HTTPClient.Codecs;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import com.adventnet.la.distributed.DistributedSystemConstants;
import com.adventnet.la.distributed.DistributedSystemParameters;
import com.adventnet.la.distributed.DistributedSystemProperties;
import com.adventnet.la.distributed.DistributedSystemUtil;
import com.adventnet.la.enterprise.dc.DataHandlerUtil;
import com.adventnet.la.ssh.SSHUtils;
import com.adventnet.la.ssh.ScpFileUploader;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.LUtil;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.security.CipherUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SendDataServlet extends HttpServlet
{
    /**
     * Passed to validateInvoke once a new license is copied in; it is protected, so a subclass can
     * supply its own value.
     */
    protected String productName = "Event License";

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        processRequest(req, res);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        processRequest(req, res);
    }

    /**
     * The order is: registration check, optional build check, then either the license branch or
     * the sync branch. Each stage can return early, leaving whatever headers it set.
     */
    private void processRequest(HttpServletRequest req, HttpServletResponse res)
    {
        // A non-distributed install returns without touching the response, so the caller gets an
        // empty default reply.
        if (!DistributedSystemUtil.ManagedServerUtil.registerWithAdminServer())
        {
            DistributedSystemProperties.LOGGER.log(Level.SEVERE, "SendDataServlet :: Installation is not of type Distributed Server");
            return;
        }

        // reset() drops buffered content, status and headers, so the headers set below are the
        // only ones sent; this works only while the response is not yet committed.
        res.resetBuffer();
        res.reset();

        // An incoming request shows that the admin server is reachable, so its down flag is
        // cleared.
        DistributedSystemParameters.setAdminServerDown(false);
        DistributedSystemProperties.LOGGER.log(Level.FINE, "SendDataServlet: processing request");
        String adminBuild = req.getParameter("adminBuild");

        if (adminBuild != null)
        {
            String result = getBuildDiff(adminBuild);
            String buildVersion = DistributedSystemUtil.getPropertyValue(DistributedSystemConstants.Files.Build.PATH, "buildversion");
            res.addHeader("BCResult", result);//Give result to managedserver
            res.addHeader("buildVersion", buildVersion);//Give buildNo to Manageserver

            // Any result other than "NC" ("UP" or "DOWN") stops here after the headers are set, so
            // no data moves between mismatched builds.
            if (!"NC".equals(result))
            {
                System.out.println("Important::: Data is not sent to Admin server as Build Compatibility check for first time check is not passed");
                return;
            }
        }

        OutputStream outStream = null;

        try
        {
            String toProcess = req.getParameter("process");

            if ("applyLic".equals(toProcess))
            {
                // getContentLength() returns -1 when the length is unknown, and the array
                // allocation then throws; the catch below reports that as an error. readFully
                // blocks until the whole body has been read.
                byte[] body = new byte[req.getContentLength()];
                new DataInputStream(req.getInputStream()).readFully(body);
                // Decoded multipart parts are written under server.home/server, where the license
                // XML is expected afterwards.
                String fileName = System.getProperty("server.home") + File.separator + "server";
                Codecs.mpFormDataDecode(body, req.getContentType(), fileName);

                // Without the admin's checksum nothing is applied and no check header is set; the
                // request still ends here with an empty body.
                if (req.getParameter("license_AS_md5sum") != null)
                {
                    String license_AS_md5sum = req.getParameter("license_AS_md5sum");
                    File licenseFile = new File(fileName + File.separator + "AdventNetLicense.xml");
                    String license_MS_md5Sum = CipherUtil.getMD5Sum(licenseFile);

                    // On a match the license is applied and the header reports true. On a mismatch
                    // the header reports false and carries the local sum, so the admin can compare
                    // the two values.
                    if (license_AS_md5sum.equals(license_MS_md5Sum))
                    {
                        applyLicense(fileName);
                        res.setHeader("license_md5sum_check", String.valueOf(true));
                        DistributedSystemProperties.LOGGER.log(Level.INFO, "SendDataServlet.processRequest - applyLic: License applied successfully");
                        return;
                    }
                    else
                    {
                        DistributedSystemProperties.LOGGER.log(Level.SEVERE, "SendDataServlet.processRequest - applyLic: License apply skipped due to md5sum mismatch");
                        DistributedSystemProperties.LOGGER.log(Level.SEVERE, "license_AS_md5sum : " + license_AS_md5sum + ", license_MS_md5Sum : " + license_MS_md5Sum);
                        res.setHeader("license_md5sum_check", String.valueOf(false));
                        res.setHeader("license_MS_md5Sum", license_MS_md5Sum);
                    }
                }
                return;
            }

            // Runs before the sync, so the uploader fields are current and confirmed archive rows
            // are already deleted when the sync reads its data.
            processCentralArchiveRequest(req);

            outStream = res.getOutputStream();
            // A fixed first line always comes before any sync output.
            outStream.write("No sData response\n".getBytes());
            DataHandlerUtil.getInstance().getHandlerForDataSyncing().sync(toProcess, outStream);
            startSCPFileTransfer();
             
            // Boolean.valueOf(null) is false, so the archive sync runs only when the parameter is
            // present and "true".
            if (Boolean.valueOf(req.getParameter("isCentralArchiveEnabled")))
            {
                 DataHandlerUtil.getInstance().getHandlerForDataSyncing().sync("archive", outStream);
            }
           
        }
        catch (Exception exp)
        {
            // If the body has already been flushed, the container ignores this header, and the
            // error is then visible only through the markers in the body.
            res.setHeader("status", "error");
            exp.printStackTrace();
            sendErrorMsg(exp, res, outStream);
        }
    }

    /**
     * Reuses the sync stream when one is open, so the trace follows any data already written;
     * otherwise it opens the response stream itself.
     */
    private void sendErrorMsg(Throwable exp, HttpServletResponse res, OutputStream os)
    {
        try
        {
            PrintStream pw = new PrintStream(os != null ? os : res.getOutputStream());
            pw.println("stackTrace=Start");
            exp.printStackTrace(pw);
            pw.println("stackTrace=Completed");
        }
        catch (Exception exe)
        {
            exe.printStackTrace();
        }
    }

    /**
     * Validates the new license against the existing install, using the first user listed in the
     * new file. Only on success is the file copied over the existing one, re-validated under
     * productName, and resetLicenseManager called.
     */
    private void applyLicense(String fileLoc)
    {
        String existing_license_dir = System.getProperty("server.home");
        String new_license_dir = fileLoc + File.separator + "AdventNetLicense.xml";
        CMDClass cmd = new CMDClass();
        boolean success = false;
        Wield w = Wield.getInstance();
        Validation valid = Validation.getInstance();

        LUtil.setLicenseDir("lib");
        // elementAt(0) throws if the new file lists no users; processRequest catches this and
        // reports it as an error.
        String user = (String) cmd.getUserList(new_license_dir).elementAt(0);
        success = w.doValidation(existing_license_dir, user, new_license_dir, false, true);

        if (success)
        {
            valid.copyLicenseFile(existing_license_dir, new_license_dir);
            w.validateInvoke(productName, false);
            resetLicenseManager();
        }
    }

    /**
     * Builds look like "number" or "number_suffix", where the suffix is letters followed by
     * digits. Example: collector "5100_SP2" against admin "5100_SP3" gives equal numbers and patch
     * 2 < 3, so "UP". Collector "5100" against admin "5100_SP1" also gives "UP".
     */
    private String getBuildDiff(String adminBuild)
    {
        String state = "NC";

        try
        {
            String collectorBuild = DistributedSystemUtil.getBuildNumber();

            // An unknown collector build, or identical strings, leaves "NC" and lets data flow.
            if (collectorBuild == null || collectorBuild.equals(adminBuild))
            {
                DistributedSystemProperties.LOGGER.log(Level.INFO,"SendDataServlet.getBuildDiff() 1 - Admin Build no: {0} Collector Build no: {1} BuildCompatibility result: Collector needs {2}", new Object[] {adminBuild, collectorBuild, state});
                return state;
            }

            String[] collectorInfo = collectorBuild.split("_");
            String[] adminInfo = adminBuild.split("_");
            int collectorBuildNo = new Integer(collectorInfo[0]);
            int adminBuildNo = new Integer(adminInfo[0]);

            if (collectorBuildNo == adminBuildNo)
            {
                // matches() anchors the whole suffix, so "SP12" yields 12, while "12" or "SP1a" do
                // not match and the state stays "NC".
                Pattern p = Pattern.compile("\\D+(\\d+)");

                if (collectorInfo.length > 1 && adminInfo.length > 1)
                {
                    Matcher m1 = p.matcher(collectorInfo[1]);
                    Matcher m2 = p.matcher(adminInfo[1]);

                    if (m1.matches() && m2.matches())
                    {
                        int collectorPatch = new Integer(m1.group(1));
                        int adminPatch = new Integer(m2.group(1));
                        // Equal patch numbers with different letters, such as "SP2" against "HF2",
                        // give "DOWN".
                        state = collectorPatch < adminPatch ? "UP" : "DOWN";
                    }
                }
                else if (adminInfo.length > 1 && collectorInfo.length == 1)
                {
                    state = "UP";
                }
                else
                {
                    // Reached when only the collector has a suffix, or when neither has one but
                    // the strings differ while parsing to the same number, as with "05100" and
                    // "5100".
                    state = "DOWN";
                }
            }
            else
            {
                if (collectorBuildNo < adminBuildNo)
                {
                    state = "UP";
                }
                else if (collectorBuildNo > adminBuildNo)
                {
                    state = "DOWN";
                }
            }

            DistributedSystemProperties.LOGGER.log(Level.INFO,"SendDataServlet.getBuildDiff() 2 - Admin Build no: {0} Collector Build no: {1} BuildCompatibility result: Collector needs {2}", new Object [] {adminBuild, collectorBuild, state});
        }
        catch (Exception e)
        {
            e.printStackTrace();
            state = "NC";
        }

        return state;
    }

    /**
     * Empty hook called after a license is installed; a subclass may override it.
     */
    protected void resetLicenseManager() {};

    /**
     * Every request overwrites isCentralArchiveEnabled. The SSH settings change only when
     * archiving is enabled and sshUserName is present, and these static fields are shared with the
     * uploader thread.
     */
    protected void processCentralArchiveRequest(HttpServletRequest req)
    {
        ScpFileUploader.isCentralArchiveEnabled = Boolean.valueOf(req.getParameter("isCentralArchiveEnabled"));
        if (ScpFileUploader.isCentralArchiveEnabled && req.getParameter("sshUserName") != null)
        {
            ScpFileUploader.scpUserName = req.getParameter("sshUserName");
            // a '+' of the Base64 text arrives as a space
            ScpFileUploader.scpPassword = Codecs.base64Decode(req.getParameter("sshPassword").replace(' ', '+'));
            // A missing or non-numeric sshPort throws, and the request becomes an error reply
            // before any data is synced.
            ScpFileUploader.scpPort = Integer.parseInt(req.getParameter("sshPort"));
            ScpFileUploader.scpDirectory = req.getParameter("CID");
        }
        if (Boolean.valueOf(req.getParameter("filesReceived")))
        {
            DistributedSystemProperties.LOGGER.log(Level.INFO, "SendDataServlet: the admin server verified the archive files {0}", req.getParameter("successAFIDs"));
            // The verified files ("1-3,7") leave this server's list (a delete the sync does not
            // carry, so the admin server keeps its rows), and the next batch may go.
            List afids = new ArrayList();
            // Each comma-separated entry is either a single id or a "low-high" range. For
            // "4-4,9-10" this adds 4, 9 and 10; a single id uses the same value as both ends.
            for (String range : req.getParameter("successAFIDs").split(","))
            {
                String[] ends = range.split("-");
                for (long afid = Long.parseLong(ends[0]); afid <= Long.parseLong(ends[ends.length - 1]); afid++)
                {
                    afids.add(afid);
                }
            }
            // Deletes the SysArchivedFiles rows matched on AFID against the expanded list. A
            // missing successAFIDs parameter throws before this point.
            PersistenceDBUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("SysArchivedFiles", "AFID"), afids.toArray(), 8));
            // Clearing the complete flag and resetting the uploader lets startSCPFileTransfer
            // launch a new thread for the next batch.
            ScpFileUploader.isScpfileTransferComplete = false;
            ScpFileUploader.resetVariable();
        }
    }

     /**
      * Starts an uploader only when archiving is enabled, the previous batch is not waiting for
      * verification, no upload thread is alive and archived files are present.
      */
     static void startSCPFileTransfer()
    {
       DistributedSystemProperties.LOGGER.log(Level.FINE, "isScpfileTransferComplete <-> "+ScpFileUploader.isScpfileTransferComplete +" isScpThreadAlive <-> "+ScpFileUploader.isScpThreadAlive);
       if(ScpFileUploader.isCentralArchiveEnabled && !ScpFileUploader.isScpfileTransferComplete && !ScpFileUploader.isScpThreadAlive && !SSHUtils.getArchivedFileDO().isEmpty()) 
       {
            DistributedSystemProperties.LOGGER.log(Level.FINE, "Initializing the Scp Thread ........");
            ScpFileUploader scpuploader =  new ScpFileUploader();
            scpuploader.start();
       }    
    }
}
