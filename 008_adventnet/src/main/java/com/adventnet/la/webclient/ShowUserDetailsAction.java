/*
 * Decides whether the user details page is shown, using two string flags, showUserDetails and
 * viewRefresh, kept in loginData.properties in the server.home conf folder. execute may write a
 * flag through saveData and then reads both flags through getData. It passes them to the page as
 * request attributes and always uses the showDetails forward. Each helper reloads the file from
 * disk, so the action itself holds no state.
 */
package com.adventnet.la.webclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowUserDetailsAction extends Action
{
	/**
	 * This method is used to decide whether the user Details Login page to be displayed.
 	 */
	 
	
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception 
	{
		
		if(request.getParameter("requestid")!=null)
		{
			// Any requestid value, even an empty one, turns the page off for later calls too,
			// because the flag is written to the file and not to the session.
			this.saveData("showUserDetails","false");
			request.setAttribute("userDetails","saved");
		}

		String showUserDetails = getData("showUserDetails");
		
		// A missing key or a failed load counts as "true". Any other stored text, such as "false",
		// is passed on unchanged.
		if (showUserDetails==null || showUserDetails.equals("true")){
			showUserDetails = "true";
		}
		String viewRefresh	=getData("viewRefresh");
		// viewRefresh acts once: a stored "true" is reset in the file, but this request still gets
		// "true", so the next call sees "false".
		if( viewRefresh!=null && "true".equals(viewRefresh)  ){
				this.saveData("viewRefresh","false");
		}
		
		request.setAttribute("showUserDetails",showUserDetails);
		request.setAttribute("viewRefresh",viewRefresh);
		
		return mapping.findForward("showDetails");
		
	}
	
	private String getData(String key)
	{
		String retStr=null;
		// Returns null when the key is null, when the key is absent or when the file cannot be
		// read; a read failure is only printed.
		String loginFilePath=System.getProperty("server.home")+File.separator+"server"+File.separator+"conf"+File.separator+"loginData.properties";
		Properties loginProp=new Properties();
		try
		{
			try (FileInputStream in = new FileInputStream(new File(loginFilePath))) { loginProp.load(in); }
			if(key!=null && loginProp!=null)
			{
				retStr=loginProp.getProperty(key);
				
			}
	
		}
		catch(Exception exc)
		{
			System.out.println("Problem in Loading LoginData.Properties file");
		}
		return retStr;

	}

	private void saveData(String keyy,String valuep)
	{
			String loginFilePath=System.getProperty("server.home")+File.separator+"server"+File.separator+"conf"+File.separator+"loginData.properties";
			Properties loginProp=new Properties();
			try
			{
				// The file is loaded first so that the other keys survive the rewrite. If it
				// cannot be read, the exception skips the store and nothing is written.
				try (FileInputStream in = new FileInputStream(new File(loginFilePath))) { loginProp.load(in); }
				loginProp.setProperty(keyy,valuep);
				try (FileOutputStream out = new FileOutputStream(new File(loginFilePath))) { loginProp.store(out,null); }
							}
				catch(Exception exc)
				{
					System.out.println("Problem in Loading LoginData.Properties file abs");
				}
	}
}
