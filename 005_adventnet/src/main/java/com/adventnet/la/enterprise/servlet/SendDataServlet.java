/*
 * On a server of type "DS", answers the admin server's data pull. An optional build compatibility
 * check runs first and is reported in the BCResult header; data flows only when the result is
 * "NC". A "applyLic" request instead decodes an uploaded license into server.home/server and
 * validates and installs it. Any other request passes its process value to the DataSync handler
 * created in init, which writes straight to the response stream. It may add an "archive" sync on
 * the same stream. Two empty protected hooks let subclasses add central-archive and license-reset
 * steps.
 */
package com.adventnet.la.enterprise.servlet;

import HTTPClient.Codecs;

import com.adventnet.la.enterprise.EnterpriseException;
import com.adventnet.la.enterprise.dc.DataCollector;
import com.adventnet.la.enterprise.dc.DataHandlerUtil;
import com.adventnet.la.enterprise.dc.DataSync;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.LUtil;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is used making data sync from fwa to admin server
 *
 */
public class SendDataServlet extends HttpServlet {

	/**
	 * Set once in init, which must succeed; if the handler cannot be created, init throws and the
	 * servlet does not serve.
	 */
	DataSync dataSyncHandler = null;
	protected String productName = "Event License";
	/**
	 * Messages are logged under DataCollector's logger name, not this servlet's.
	 */
	private static final Logger LOGGER = Logger.getLogger(DataCollector.class.getName());
	/**
	 * Initializing the class for synch handler
	 */
	public void init() throws ServletException{
		super.init();
		try {
			 dataSyncHandler = DataHandlerUtil.getInstance().getHandlerForDataSyncing();
		}catch(EnterpriseException eExp) {
			eExp.printStackTrace();
			throw new ServletException("Unable to intialize the Data Synch handler",eExp);
		}

	}

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		processRequest(req,res);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		processRequest(req,res);
	}
	private void processRequest(HttpServletRequest req, HttpServletResponse res) {
		if (!"DS".equals(System.getProperty("server.type"))) {
			System.out.println(" WARNING: Installation is not of type Distributed Server. ");
			return;
		}		
		// Clearing buffer and headers first ensures the BCResult header and the data start from an
		// empty response.
		res.resetBuffer();
		res.reset();
		String adminBuild = req.getParameter("adminBuild");
		// Without adminBuild no check is made. With it, any result other than "NC" ends the
		// request with only the header.
		if(adminBuild != null ) {
			String result = getBuildDiff(adminBuild);
			res.addHeader("BCResult", result);
			if (!"NC".equals(result)){
				System.out.println("Important::: Data is not sent to Admin server as Build Compatibility check for first time check is not passed");
				return;
			}
		}
		OutputStream outStream = null;
		try {

			String toProcess = req.getParameter("process");
			if("applyLic".equals(toProcess)) {
				// The body is sized from Content-Length. An unknown length of -1 makes the array
				// allocation throw, and the catch below reports it as an error.
				byte[] body = new byte[req.getContentLength()];
				new java.io.DataInputStream(req.getInputStream()).readFully(body);
				// The multipart form is decoded into the server folder, where applyLicense expects
				// AdventNetLicense.xml.
				String fileName = System.getProperty("server.home")+File.separator+"server";
				Codecs.mpFormDataDecode(body, req.getContentType(), fileName);
				applyLicense(fileName);
				return;
			}
			boolean isCentralArchiveEnabled = "true".equals(req.getParameter("isCentralArchiveEnabled"));
			
			processCentralArchiveRequest(req);
			outStream = res.getOutputStream();
			// The process parameter selects what the handler syncs. With central archive enabled,
			// the archive data follows on the same stream.
			dataSyncHandler.sync(toProcess,outStream);
			if(isCentralArchiveEnabled)
			{
				dataSyncHandler.sync("archive",outStream);
			}
		} catch(Exception exp) {
			res.setHeader("status", "error");
			exp.printStackTrace();
			sendErrorMsg(exp,res,outStream);
		}
	}

	/**
	 * Reuses the stream already obtained for data when there is one; otherwise it takes it from
	 * the response. The trace is framed by start and completed marker lines.
	 */
	private void sendErrorMsg(Throwable exception, HttpServletResponse response, OutputStream outStream) {
		try {
			PrintStream pw = new PrintStream(outStream != null ? outStream : response.getOutputStream());
			pw.println("stackTrace=Start");
			exception.printStackTrace(pw);
			pw.println("stackTrace=Completed");
		}catch(Exception exp) {
			exp.printStackTrace();
		}
	}
	protected void processCentralArchiveRequest(HttpServletRequest req) {
		
	}
	/**
	 * Validates the uploaded license against the one in server.home, using the first user listed
	 * in the new file. Only on success does it copy the file, re-invoke the product check and call
	 * the reset hook.
	 */
	private void applyLicense(String fileLoc) {
		String existing_license_dir = System.getProperty("server.home");
		String new_license_dir = fileLoc+File.separator+"AdventNetLicense.xml";
		CMDClass cmd =new CMDClass();
		boolean success = false;
		Wield w =  Wield.getInstance();
		Validation valid=Validation.getInstance();
		LUtil.setLicenseDir("lib");

		String user = (String)cmd.getUserList(new_license_dir).elementAt(0);
		success=valid.doValidation(existing_license_dir,user,new_license_dir,false);
		if(success) {
			valid.copyLicenseFile(existing_license_dir,new_license_dir);
			w.validateInvoke(productName,false);      	
			resetLicenseManager();
		}
	}

	/**
	 * 
	 * @param adminBuild in the format:buildno_patchno
	 * @return UP DOWN NC depending on the admin build number and the collector build number.
	 *  UP: Updagrade needed from the collector build
	 *  DOWN: Collector can be reverted to the admin build
	 */
	private String getBuildDiff(String adminBuild) {
		// Compares the leading build numbers, then the digits after a non-digit prefix in the
		// patch part. For example, collector 12000_SP1 against admin 12000_SP3 gives 1 < 3, so
		// "UP". Collector 12000 against admin 12000_SP1 gives "UP". Collector 13000 against admin
		// 12000 gives "DOWN". A missing collector build, identical strings or any parse error give
		// "NC".
		String state = "NC";
		try {
			String collectorBuild = getBuildNumber();
			if( collectorBuild == null || collectorBuild.equals(adminBuild)) {
				LOGGER.log(Level.INFO, "Admin Build no: {0} Collector Build no: {1} BuildCompatibility result: Collector needs {2}",new Object[]{adminBuild, collectorBuild, state});
				return state;
			}

			String[] collectorInfo = collectorBuild.split("_");
			String[] adminInfo = adminBuild.split("_");

			int collectorBuildNo = new Integer(collectorInfo[0]);
			int adminBuildNo = new Integer(adminInfo[0]);

			if(collectorBuildNo == adminBuildNo) {
				Pattern p = Pattern.compile("\\D+(\\d+)");
				// If both have patch parts but either fails the pattern, the state stays "NC".
				// Equal patch numbers written differently give "DOWN".
				if ((collectorInfo.length > 1) && (adminInfo.length > 1)) {
					Matcher m1 = p.matcher(collectorInfo[1]);
					Matcher m2 = p.matcher(adminInfo[1]);
					if (m1.matches() && m2.matches()) {
						int collectorPatch = new Integer(m1.group(1));
						int adminPatch = new Integer(m2.group(1));
						state = collectorPatch < adminPatch ? "UP" : "DOWN";
					}
				}
				else {
					if ((adminInfo.length > 1) && (collectorInfo.length == 1)) {
						state = "UP";
					}
					else {
						state = "DOWN";
					}
				}
			}else{
				if(collectorBuildNo < adminBuildNo) {
					state = "UP";
				}else if(collectorBuildNo > adminBuildNo) {
					state = "DOWN";
				}
			}
			LOGGER.log(Level.INFO, "Admin Build no: {0} Collector Build no: {1} BuildCompatibility result: Collector needs {2}",new Object[]{adminBuild, collectorBuild, state});
		}catch(Exception e) {
			state = "NC";
		}
		return state;
	}

	/**
	 * Reads "buildnumber" from troubleshooting/build.properties under server.home and returns null
	 * on any read error, which getBuildDiff treats as "NC".
	 */
	private String getBuildNumber()throws Exception {
		String buildFile = System.getProperty("server.home")+ File.separator +"troubleshooting" + File.separator + "build.properties";
		String collectorBuild = null;
		FileInputStream fi = null;
		Properties buildProp = new Properties();
		try {
			fi = new FileInputStream(new File(buildFile));
			buildProp.load(fi);
			collectorBuild = (String) buildProp.get("buildnumber");
		}catch(Exception e) {
			System.out.println("BuildCompatibility: Error while fetching build information");
			e.printStackTrace();
			collectorBuild = null;
		}finally {
			try {
				if( fi != null )
					fi.close();
			}catch(Exception ee){}
		}
		return collectorBuild;
	}

	/**
	 * Empty here; called after a license is installed so subclasses can refresh their license
	 * state.
	 */
	protected void resetLicenseManager() {

	}
}
