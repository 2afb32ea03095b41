/*
 * Starts a patch, upgrade or revert of this server by running the sum.bat or sum.sh script in the
 * working directory, but only on a server of type "DS". The process parameter and, outside "UP",
 * the revertVer parameter are checked against a restricted character set before being put on the
 * command line. For "UP", the request body is first saved as Patch/patch.ppm under server.home. If
 * saving fails or a check fails, no script is launched.
 */
package com.adventnet.la.enterprise.servlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is called to patch/upgrade/revert the data sync server.
 */
public class SUMClient extends HttpServlet {
	
	public void doGet(HttpServletRequest req, HttpServletResponse res) {
		processRequest(req,res);
	}
	
	public void doPost(HttpServletRequest req, HttpServletResponse res) {
		processRequest(req, res);
	}
	
	private void processRequest(HttpServletRequest req, HttpServletResponse res) {
		if (!"DS".equals(System.getProperty("server.type"))) {
			System.out.println(" WARNING: Installation is not of type Distributed Server. ");
			return;
		}		
		// The default is "true", so an unset jboss.shutdown.forceHalt still passes "true" as the
		// script's first argument.
		boolean isConsole = "true".equals(System.getProperty("jboss.shutdown.forceHalt", "true"));
		String process = req.getParameter("process");
		if (!isPlainArgument(process)) {
			System.out.println("SUMClient.java: Invalid process argument received.");
			return;
		}
		// For example, with forceHalt unset and process "UP", the argument string is "true UP";
		// other process values also get the revert version appended.
		String arg = isConsole + " " + process;
		try {
			if ("UP".equals(process)) {
				receivePatchFile(req);
			}else {
				String revertVersion = req.getParameter("revertVer");
				if (!isPlainArgument(revertVersion)) {
					System.out.println("SUMClient.java: Invalid revert version received.");
					return;
				}
				arg += " " + revertVersion;
				
			}
		}catch(Exception e) {
			e.printStackTrace();
			return;
		}
		patchProcess(arg);
	}

	/**
	 * Accepts null, the empty string, and any text made only of ASCII letters, digits, dot,
	 * underscore and hyphen.
	 */
	private static boolean isPlainArgument(String value) {
		return value == null || value.matches("[A-Za-z0-9._\\-]*");
	}

	private void patchProcess(String arg) {
		// When os.name is missing, the default "Windows" selects the .bat script.
		String osname = System.getProperty("os.name", "Windows");
		String sumbat = null;
		if (osname.startsWith("Win")) {		
			sumbat = System.getProperty("user.dir") + File.separator + "sum.bat " + arg;
		}
		else {
			sumbat = "sh " + System.getProperty("user.dir") + File.separator + "sum.sh " + arg;
		}		
		new com.adventnet.la.enterprise.RunCmd(sumbat).start();
	}
	
	/**
	 * Receives the patch file from the request and saves it in the Patch directory of the server home.
	 * 
	 */
	private void receivePatchFile(HttpServletRequest req) throws Exception {	
		// mkdir creates only the Patch folder itself, so server.home must already exist. A failure
		// throws, and processRequest then skips the script.
		File ff = new File(System.getProperty("server.home") + File.separator + "Patch");
		if (!ff.exists()) {
		    if (!ff.mkdir()) {
				System.out.println("SUMClient.java: Err while creating dir structure: "+ff.getAbsolutePath());
				throw new Exception("Unable to create directory: "+ff.getAbsolutePath());
			}
		}
		// Each upload replaces any earlier patch.ppm.
		FileOutputStream fos = new FileOutputStream(System.getProperty("server.home") + File.separator + "Patch"+ File.separator + "patch.ppm");
		InputStream is = req.getInputStream();
		try {
			byte[] b = new byte[1024];
			int c = 0;
			// Copies the body in chunks of up to 1024 bytes until read returns -1.
			while((c=is.read(b)) != -1) {
				fos.write(b,0,c);
			}
			fos.flush();
			System.out.println("Buildcompatibility: Patch received completely");
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			try {
				fos.close();
				is.close();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
