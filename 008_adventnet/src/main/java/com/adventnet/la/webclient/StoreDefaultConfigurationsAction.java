/*
 * Shows and stores two yes/no defaults, whether to add a profile and whether to add an alert, for
 * the Firewall module or, for any other module name, for SysLog. In submit mode the form choices
 * are turned into booleans and written as JVM system properties. Otherwise the stored values are
 * read back. Either way both values reach the request as "true" or "false" strings, and the
 * initial forward is used. The values are shared by every request in the JVM and are lost when it
 * stops.
 */
package com.adventnet.la.webclient;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public final class StoreDefaultConfigurationsAction extends Action
{
    private static final Logger LOGGER =  Logger.getLogger(StoreDefaultConfigurationsAction.class.getName());
    public ActionForward execute(ActionMapping mapping,ActionForm form,
                                 HttpServletRequest request,HttpServletResponse response)throws Exception
   

	{

		DynaActionForm dynaForm=(DynaActionForm)form;                    
    		boolean addProfile=true;
    		boolean addAlert=false;
		String mode = request.getParameter("mode");
		String module = request.getParameter("module");
		LOGGER.log(Level.FINER,"StoreDefaultConfigurationsAction: #$%#%%#%%#$#$% Module is --------->  {0}",module);
		LOGGER.log(Level.FINER,"StoreDefaultConfigurationsAction: #$%#%%#%%#$#$% Mode is --------->  {0}",mode);

		String toReturn = "initial";
	
		if ("submit".equals(mode))
		{
			if("Firewall".equals(module))
			{
				String profile =(String)dynaForm.get("firewall");
				String alert =(String)dynaForm.get("alerts");
			        // Only the exact option values count. For example, firewall="addFirewall" with
			        // alerts missing stores true and false.
			        addProfile="addFirewall".equals(profile);
			        addAlert="addAlerts".equals(alert);
    				updateStatus("Firewall.addProfile",addProfile,"Firewall.addAlert",addAlert);

			}
			else
			{
				String profile = (String)dynaForm.get("syslog");
				String alert =(String)dynaForm.get("syslogAlert");
				LOGGER.log(Level.FINER,"StoreDefaultConfigurationsAction: profile is --> {0} Alert is {1}",new Object[]{profile,alert});
			        addProfile="addSyslogProfile".equals(profile);
			        addAlert="addSyslogAlert".equals(alert);
    				updateStatus("SysLog.addProfile",addProfile,"SysLog.addAlert",addAlert);
			}
		}
		else // Not a submit: read the stored settings
		{
			  if("Firewall".equals(module))
			  {
			       // Boolean parsing gives true only for "true" in any letter case, so a property
			       // that was never set reads as false.
			       addProfile = new Boolean(System.getProperty("Firewall.addProfile")).booleanValue();
			       addAlert = new Boolean(System.getProperty("Firewall.addAlert")).booleanValue();
			  }
			  else
			  {
			       addProfile = new Boolean(System.getProperty("SysLog.addProfile")).booleanValue();
			       addAlert = new Boolean(System.getProperty("SysLog.addAlert")).booleanValue();
			  }
		}
		request.setAttribute("addProfile",""+addProfile);
		request.setAttribute("addAlert",""+addAlert);


    		return(mapping.findForward(toReturn));
	}


	/**
	 * Writes both flags as "true" or "false" text under the keys passed in.
	 */
	private void updateStatus(String profilekey,boolean addProfile,String alertKey, boolean addAlert)
	{
		System.setProperty(profilekey,""+addProfile);
		System.setProperty(alertKey,""+addAlert);
	}
}
