/*
 * Runs patching on a distributed-server installation by starting the sum script in the working
 * directory with RunCmd. The process parameter (UP, NC or DOWN) selects the action. For UP, the
 * request body is first saved as Patch/patch.ppm under server.home, and the script runs only if
 * the file's MD5 matches the one sent with the request. For DOWN, a revert version is added only
 * when it passes a character check. A server.type other than DS, or any other process value,
 * starts nothing.
 */
package com.adventnet.la.enterprise.servlet;

import com.adventnet.la.distributed.DistributedSystemProperties;
import com.adventnet.la.enterprise.RunCmd;
import com.calvodex.ads.fw.security.CipherUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.logging.Level;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class for supporting patching in Distributed server environment.
 */
public class SUMClient extends HttpServlet {

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res) {
        processRequest(req, res);
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse res) {
        processRequest(req, res);
    }

    private void processRequest(HttpServletRequest req, HttpServletResponse res) {

        if(!"DS".equals(System.getProperty("server.type"))) {//Noi18N
            com.adventnet.la.distributed.DistributedSystemProperties.LOGGER.log(Level.SEVERE, "SUMClient :: Installation is not of type Distributed Server");//Noi18N
            return;
        }

        // The flag is true when jboss.shutdown.forceHalt is unset or "true", and it becomes the
        // first script argument, e.g. "true UP".
        boolean isConsole = "true".equals(System.getProperty("jboss.shutdown.forceHalt", "true"));//Noi18N
        String process = req.getParameter("process");//Noi18N

        if("UP".equals(process) || "NC".equals(process) || "DOWN".equals(process)){//Noi18N

            String arg = isConsole + " " + process;
            try{
                String revertVersion;
                if("UP".equals(process)){
                    // A failed save, a missing checksum or a checksum mismatch all stop here, so
                    // the script is not run.
                    if(!receivePatchFile(req, res)){
                        return;
                    }
                }else if("DOWN".equals(process)){
                    revertVersion = req.getParameter("revertVer");
                    // With revertVer "11.2" the argument becomes true DOWN "11.2". A value that
                    // fails the check is dropped, and the script still runs without a version.
                    if(isPlainArgument(revertVersion)){
                        arg += " \"" + revertVersion + "\"";
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
                return;
            }
            patchProcess(arg);
        }
    }

    /**
     * Accepts a non-empty value only if it has no whitespace, no control characters and none of
     * the listed quote, shell, glob or redirect characters, so it can be wrapped in double quotes
     * on the command line: "11.2" passes, "a b" and "x;y" do not.
     */
    private static boolean isPlainArgument(String value){
        if(value == null || value.isEmpty()){
            return false;
        }
        for(int i = 0; i < value.length(); i++){
            char ch = value.charAt(i);
            if(Character.isWhitespace(ch) || Character.isISOControl(ch) || "\"'`$&|;<>^%!()*?[]{}~\\#\r\n".indexOf(ch) >= 0){
                return false;
            }
        }
        return true;
    }

    private void patchProcess(String arg){

        String osname = System.getProperty("os.name", "Windows");
        String sumbat = null;

        if(osname.startsWith("Win")){//Noi18N
            // On Windows the script path is quoted so that a user.dir containing spaces stays one
            // token; the sh form uses the path unquoted.
            sumbat = "\"" + System.getProperty("user.dir") + File.separator + "sum.bat\" " + arg;
        }else{
            sumbat = "sh " + System.getProperty("user.dir") + File.separator + "sum.sh " + arg;
        }
        new RunCmd(sumbat).start();
                
    }

    private boolean receivePatchFile(HttpServletRequest req, HttpServletResponse res) throws Exception{

        boolean md5sumMatch = false;
        File ff = new File(System.getProperty("server.home") + File.separator + "Patch");//Noi18N
        String ppmFilePath;

        if (!ff.exists()) {
            // mkdir creates only the last level, so server.home must already exist; otherwise the
            // patch is refused.
            if (!ff.mkdir()) {
                com.adventnet.la.distributed.DistributedSystemProperties.LOGGER.log(Level.SEVERE, "SUMClient :: " + "Err while creating dir structure: " + ff.getAbsolutePath()); //NOI18N
                return false;
            }
        }

        ppmFilePath = System.getProperty("server.home") + File.separator + "Patch" + File.separator + "patch.ppm";//Noi18N
        // Any earlier patch.ppm is overwritten, and the body is copied in chunks of up to 1024
        // bytes.
        FileOutputStream fos = new FileOutputStream(ppmFilePath);
        InputStream is = req.getInputStream();

        try {
            byte[] b = new byte[1024];
            int c;
            while ((c = is.read(b)) != -1) {
                fos.write(b, 0, c);
            }
            fos.flush();
        } catch (Exception e) {
            // Copy errors are only printed; the checksum step still runs on whatever was written.
            e.printStackTrace();
        } finally {
            try {
                fos.close();
                is.close();
                com.adventnet.la.distributed.DistributedSystemProperties.LOGGER.log(Level.SEVERE, "SUMClient :: " + "Buildcompatibility: Patch received completely");//NOI18N
                String ppm_AS_md5sum = req.getParameter("ppm_AS_md5sum");
                String ppm_MS_md5sum = CipherUtil.getMD5Sum(new File(ppmFilePath));
                com.adventnet.la.distributed.DistributedSystemProperties.LOGGER.log(Level.SEVERE, "SUMClient.receivePatchFile - ppm_AS_md5sum : " + ppm_AS_md5sum + ", ppm_MS_md5sum : " + ppm_MS_md5sum); //NOI18N
                // With no ppm_AS_md5sum, no header is set and false is returned. Otherwise the
                // ppm_md5sum_check header reports the result of the comparison to the sender.
                if (ppm_AS_md5sum != null && !ppm_AS_md5sum.isEmpty()) {
                    if (ppm_MS_md5sum != null && ppm_MS_md5sum.equals(ppm_AS_md5sum)) {
                        md5sumMatch = true;
                        res.setHeader("ppm_md5sum_check", String.valueOf(true));
                    } else {
                        res.setHeader("ppm_md5sum_check", String.valueOf(false));
                        com.adventnet.la.distributed.DistributedSystemProperties.LOGGER.log(Level.INFO, "SUMClient.processRequest - receivePatchFile : Skipping PPM process due to md5 mismatch");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return md5sumMatch;
    }
}
