/*
 * Builds a support zip from the server's log folder and reports any gzip file already in the web
 * application's support folder. A request with action=file first checks that the logs are within
 * the allowed size. It then runs createZipFile in the request thread and writes "result,fileurl"
 * straight to the response. Any other request only sets attributes for the supportAction page. The
 * static flags alreadyStarted and creationStarted are shared by all requests, so a file request
 * made while another runs is refused, and status requests can report that a file is being created.
 */
package com.adventnet.la.webclient;

import com.adventnet.la.SupportZipUtil;
import com.adventnet.la.util.ProductBundle;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SupportAction extends Action
{	
	
	private	static final Logger LOGGER = Logger.getLogger(SupportAction.class.getName());
	/** To avoid multiple request from the browser 
	 */
	private static boolean alreadyStarted = false;
	
	/** Set while the support file is being created
	 */
	private static boolean creationStarted = false;
	
	/**
	 * To store the result of the zip operation
	 */	
	String zipResult = new String();
	
	/** To handle the support action request
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception 
	{
		String action = request.getParameter("action");
		if("file".equals(action))
		{
			// alreadyStarted is set just before the zip is built and cleared by createZipFile, so
			// this refusal applies only while another request is inside that call.
			if(alreadyStarted)
			{
				request.setAttribute("result","failure");
				request.setAttribute("exception","SupportAction.Exception1");
				return mapping.findForward("supportAction");

			}
			String home=System.getProperty("server.dir");
			String logHome = home + File.separator + "logs" + File.separator ;
			
			/* Refuse to create the zip when the log files are too large
			 */
			if(SupportZipUtil.checkForSize(logHome))
			{
				creationStarted = true;	
				List licenseDetails = new ArrayList();
				String userType = request.getParameter("userType");
				String userName = request.getParameter("userName");
				String companyName = request.getParameter("companyName");
				/*
				 * Prepare the user details like userType,
				 * customer name, and company name.
				 * Pass these details to SupportZipUtil to add them as
				 * files.
				 */
				
				licenseDetails.add(userType);
				licenseDetails.add(userName);
				licenseDetails.add(companyName);
				
				String fileName = SupportZipUtil.getFileName();
				try
				{
					String realPath = this.getRealPath(request);
					alreadyStarted = true;
					// Runs synchronously: the response below is written only after the zip attempt
					// has ended, whether it succeeded or failed.
					this.createZipFile(fileName,home,realPath,licenseDetails);
					String existingSupportFile = this.getExistingSupportFile(request);
					if(existingSupportFile != null)
					{
						request.setAttribute("result","existingFile");
						request.setAttribute("fileurl",existingSupportFile);
		
					}
		
					response.setContentType("text/html");
					PrintWriter writer = response.getWriter();
					// Writes, for example, "Success,./support/x.gz", or "Failed,null" when no gzip
					// file is found.
					writer.write(zipResult+","+existingSupportFile);
		
					request.setAttribute("result","success");
					request.setAttribute("exception","SupportAction.Exception2");
					creationStarted = false;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					request.setAttribute("result","failure");
					request.setAttribute("exception","SupportAction.Exception3");
				}
			}else{
			  request.setAttribute("result","failure");
			  // The allowed size text from SupportZipUtil is appended to the message key.
			  request.setAttribute("exception","SupportAction.Exception4"+SupportZipUtil.strAllowedFileSize);
			}
			return mapping.findForward(null);
		}
		else
		{
			/*
			 * try to get support file. if exists send the
			 * results as request attributes
			 */
			String existingSupportFile = this.getExistingSupportFile(request);
			if(existingSupportFile != null)
			{
				request.setAttribute("result","existingFile");
				request.setAttribute("fileurl",existingSupportFile);
				
			}
			// creatingFile wins over existingFile because it is set after the existing file check.
			if(creationStarted)
			{
				request.setAttribute("result","creatingFile");
			}
			return mapping.findForward("supportAction");

		}


	}
	/***
	 * Finds a support file already existing
	 * in the 'support' location
	 */ 
	
	protected String getExistingSupportFile(HttpServletRequest request)
	{
		String realPath = this.getRealPath(request);

		realPath = realPath + File.separator + "support";

		File dir = new File(realPath);

		if(!dir.exists())
		{
			return null;
		}
		String[] files = dir.list();
		if(files == null || files.length == 0)
		{
			return null;
		}
		else
		{
			boolean noGzFile = true;
			String file = null;
			for(int i=0;i<files.length;i++)
			{
				// noGzFile keeps the first match in listing order, which File.list does not
				// define. Any name ending in gz, such as a .tgz file, matches.
				if(files[i].endsWith("gz") && noGzFile)
				{
					noGzFile = false;
					file = files[i];
				}

			}
			if(file == null)
			{
				return null;
			}
			else
			{
				// The result is a path relative to the page, not a file system path.
				return "./support/"+file;
			}

		}
	}

	protected String getRealPath(HttpServletRequest request)
	{
		String virtualPath = request.getServletPath();

		ServletContext context = request.getSession().getServletContext();

		String realPath = context.getRealPath(virtualPath);

		// Backslashes are turned into slashes so that the slash-based servlet path can be found in
		// the next step. For example, /Support.do mapped to C:\app\Support.do becomes C:/app.
		realPath = realPath.replace('\\','/');
		realPath = realPath.substring(0,realPath.indexOf(virtualPath));

		return realPath;
	}


	protected String createZipFile(String fileName, String home, String realPath, List licenseList)
	{

		try
		{
		     String install_country=ProductBundle.getInstance().country;
		     // Maps the install country to a language name used only in the log: US, JP and CN map
		     // to their own languages, and every other code maps to Traditional Chinese.
		     String language = (install_country.equals("US")?"English":(install_country.equals("JP")?"Japanese":(install_country.equals("CN")?"Simplified Chinese" : "Traditional Chinese")));
		  
		     LOGGER.log(Level.INFO," Hei !!! Good Starting Support File Creator ============>>>>{0}",Thread.currentThread().getName());
		     LOGGER.log(Level.INFO," Installation Language of Log Analyzer ==> {0}",language);
		    
		      SupportZipUtil.createSupportZip(fileName, home, realPath, licenseList);
		      zipResult = "Success";
		}
		catch(Exception ee)    
		{
			ee.printStackTrace();
			zipResult = "Failed";
		}
		// Cleared after both success and failure, so a failed attempt does not block later ones.
		alreadyStarted = false;
		return zipResult;
	}

}
