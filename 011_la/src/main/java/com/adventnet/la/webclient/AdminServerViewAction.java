/*
 * Struts action behind the admin server's collector management page, driven by the "action" and
 * "cid" parameters. It can delete collectors, start, stop or reset their data collection, load one
 * collector's connection settings into request attributes for an edit form, or save the edited
 * settings. A save compares the form with the stored Collectors row, writes any changes, reloads
 * that collector's managed server properties, restarts its task and logs in again. A delete marks
 * each collector's status at once and hands the actual removal to a shared timer one second later,
 * clearing the session's CID if the current collector is among those removed. The result is a
 * forward named "display", "homeDisplay" or "finalFwd".
 */
package com.adventnet.la.webclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.distributed.DistributedSystemProperties;
import com.adventnet.la.distributed.DistributedSystemServletHandler;
import com.adventnet.la.distributed.DistributedSystemUtil;
import com.adventnet.la.distributed.ManagedServerProperties;
import com.adventnet.la.enterprise.AdminServerUtil;
import com.adventnet.la.enterprise.HTTPUtil;
import com.adventnet.la.enterprise.dc.DCManager;
import com.adventnet.la.enterprise.dc.DeleteCollectorDetails;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class AdminServerViewAction extends Action
{
    /**
     * One Timer serves all requests; its single background thread runs the queued delete tasks one
     * after another.
     */
    private static Timer timer = null;

    static
    {
        timer = new Timer();
    }

    public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Messages use the locale stored in the user's session.
        ResourceBundle rb = ProductBundle.getInstance().getBundle((Locale) request.getSession().getAttribute("USER_LOCALE"));
        String actionForward = "display";

        // This switches the forward to "homeDisplay", though a save later overrides it with
        // "finalFwd".
        if(request.getParameter("licRestrict") != null)
        {
            actionForward = "homeDisplay";
            request.setAttribute("licRestrict", request.getParameter("licRestrict"));
        }

        if (request.getParameter("deleteTriggered") != null)
        {
            request.setAttribute("deleteTriggered", "true");
        }

        String action = request.getParameter("action");
        String cids = request.getParameter("cid");

        if ("delete".equals(action))
        {
            // cid holds a comma-separated list here; if the parameter is missing, split throws out
            // of execute.
            String[] cidListArr = cids.split(",");
            deleteCollectorInfo(cidListArr, request.getSession(), rb);
            request.setAttribute("deleteTriggered", "true");
        }
        else if ("conf".equals(action))
        {
            DCManager dcManagerObj = DCManager.getInstance();
            String confDo = request.getParameter("configure");            
            // "up" and "reset" share the same status write and task restart; the switch below then
            // adds the sync call that matches each value.
            if ("up".equals(confDo) || "reset".equals(confDo))
            {
                UpdateQueryImpl query = new UpdateQueryImpl("DataCollectionStatus");
                Criteria crit = new Criteria(new Column("DataCollectionStatus", "CID"), new Long(cids), 0);
                query.setCriteria(crit);
                query.setUpdateColumn("COLLECTION_STATUS", new Integer(3));
                query.setUpdateColumn("ERROR_DESCRIPTION", rb.getString("Collector.Setting.Request.Trig"));
                DataAccess.update(query);

                dcManagerObj.restartCollectorTask(new Long(cids), true);
            }
            else if ("stop".equals(confDo))
            {
                dcManagerObj.stopCollectorTask(new Long(cids), false, true);
            }

            // A switch on a null String throws NullPointerException; unknown values match no case
            // and do nothing.
            switch (confDo)
            {
                case "up":
                {
                    DistributedSystemServletHandler.triggerManagedServerSync(Long.valueOf(cids));
                    break;
                }
                case "reset":
                {
                    DistributedSystemServletHandler.resetManagedServerSync(Long.valueOf(cids), true);
                    break;
                }
                case "stop":
                {
                    DistributedSystemServletHandler.stopManagedServerSync(Long.valueOf(cids));
                    break;
                }
            }
        }
        else if ("edit".equals(action))
        {
            String cid = request.getParameter("cid");
            DataObject dobj = getDO(cid);

            if(!dobj.isEmpty())
            {
                String key = (String)dobj.getFirstValue("Collectors", "USERNAME");
                String hostName = (String)dobj.getFirstValue("Collectors", "HOSTNAME");
                String dispName = (String)dobj.getFirstValue("Collectors", "DISPLAYNAME");
                String value = (String)dobj.getFirstValue("Collectors", "ACCESS_KEY");
                Boolean webProtocol = (Boolean)dobj.getFirstValue("Collectors", "USEHTTPS");
                // Casting and calling toString on a null port throws out of execute.
                String webPort = ((Integer)dobj.getFirstValue("Collectors", "WEBSERVERPORT")).toString();
                // replaceAll(".", "*") turns each character (other than line terminators) into
                // '*', so the page receives a mask of the same length and never the stored key.
                value = value != null ? value.replaceAll(".", "*") : value;

    			request.setAttribute("uName", key);
   				request.setAttribute("accessKey", value);
   				request.setAttribute("protocol", webProtocol);
   				request.setAttribute("port", webPort);
   				request.setAttribute("hName", hostName);
				request.setAttribute("dName",dispName);
				request.setAttribute("cid",cid);
				request.setAttribute("action", "edit");
            }
        }
        else if ("save".equals(action))
        {
			String key = request.getParameter("uName");
			String value = request.getParameter("accessKey");
			// The form may return the key HTML-escaped, so entities are unescaped before it is
			// compared.
			value = value != null ? StringEscapeUtils.unescapeHtml4(value) : value;
			boolean useHttps = "https".equals(request.getParameter("protocol"));
			String port = request.getParameter("port");
			String dispName = request.getParameter("dName");
			String hostName = request.getParameter("hName");
        	String cid = request.getParameter("cid");

            DataObject dobj = getDO(cid);

            if (!dobj.isEmpty() && key!=null && value!=null)
            {
                String originalKey = (String)dobj.getFirstValue("Collectors","USERNAME");
                String originalValue = (String)dobj.getFirstValue("Collectors","ACCESS_KEY");
                Boolean origUseHttps = (Boolean)dobj.getFirstValue("Collectors", "USEHTTPS");
                int origPort  = (Integer)dobj.getFirstValue("Collectors", "WEBSERVERPORT");
                String replacedValue = originalValue != null ? originalValue.replaceAll(".", "*") : originalValue;
                Row cRow = dobj.getFirstRow("Collectors");
                boolean shouldUpdate = false;

                // A submitted value equal to the masked original means the key was left untouched.
                // For example, a stored "abc" becomes "***": a form value of "***" keeps the
                // stored key, while "xyz" replaces it.
                if (!value.equals(replacedValue))
                {
                    cRow.set("ACCESS_KEY", value);
                    shouldUpdate = true;
                }

                // The username is written when either the key or the username changed.
                if (!shouldUpdate && !originalKey.equals(key))
                {
                    shouldUpdate = true;
                }

                if (shouldUpdate)
                {
                    cRow.set("USERNAME",key);
                }

                // XOR operator
				if( origUseHttps ^ useHttps )
				{
					cRow.set( "USEHTTPS", new Boolean( useHttps ) );
					shouldUpdate = true;
				}

				// A non-numeric port throws NumberFormatException out of execute before anything
				// is saved.
				if( port != null && Integer.parseInt(port) != origPort )
				{
					cRow.set( "WEBSERVERPORT", new Integer( port ) );
					shouldUpdate = true;
				}

				// The display name also updates the mapping table and the cached collector row. A
				// failure there returns false, but an update already flagged still goes ahead.
				if( dispName != null && dispName.length() != 0 )
				{
				    cRow.set("DISPLAYNAME",dispName);
				    shouldUpdate = changeDisplayName(dispName,cid) || shouldUpdate;
				}

				// Any non-empty host name is written and marks an update, even when it is
				// unchanged.
				if( hostName != null && hostName.length() != 0 )
				{
					cRow.set( "HOSTNAME", hostName);
					shouldUpdate = true;
				}

                // Order matters: the row is persisted first, then properties are reloaded and the
                // task is restarted from the new row. After that, old HTTP sessions for the
                // collector are logged out before logging in again.
                if(shouldUpdate)
                {
                    dobj.updateRow(cRow);
                    DataAccess.update(dobj);
                    DistributedSystemProperties.LOGGER.log(Level.INFO, "Managed server properties changes, calling ManagedServerProperties.reinitialize for collectorID = " + cid);
                    ManagedServerProperties.reinitialize(Long.valueOf(cid));
                    DCManager.getInstance().restartCollectorTask(cRow, true);
					HTTPUtil.getInstance().logoutSessionForCollector(cRow);
					//Log in again with the updated collector details
					DistributedSystemUtil.AdminServerUtil.login(Long.valueOf(cid));
                }
            }
            // A save always forwards to "finalFwd", whether or not anything changed.
            actionForward = "finalFwd";
        }
        return mapping.findForward(actionForward);
    }

	/**
	 * Sets CollectorToURVMapping.DISPLAYNAME to the name plus "_DV" (for example "Branch" becomes
	 * "Branch_DV") and sets the plain name on the collector row from AdminServerUtil. Any
	 * exception is printed and the method returns false.
	 */
	private boolean changeDisplayName(String disp, String cid)
	{
	    boolean upD = false;
	    try
	    {
	        UpdateQueryImpl uqi = new UpdateQueryImpl("CollectorToURVMapping");
	        uqi.setCriteria(new Criteria(new Column("CollectorToURVMapping","CID"),new Long(cid),0));
	        uqi.setUpdateColumn("DISPLAYNAME",disp+"_DV");
	        DataAccess.update(uqi);
	        Long cId = Long.parseLong(cid);
		        Row collectorMap = AdminServerUtil.getInstance().getCollectorDetails(cId);
		        collectorMap.set("DISPLAYNAME",disp);
	        upD = true;
	    }
	    catch(Exception ex)
    	{ex.printStackTrace();}
	    return upD;
	}

    /**
     * Selects every column of the Collectors row for the given CID; a non-numeric cid throws
     * NumberFormatException.
     */
    private DataObject getDO(String cid) throws DataAccessException
    {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("Collectors"));
        sql.addSelectColumn(new Column("Collectors", "*"));
        Criteria crt = new Criteria(new Column("Collectors", "CID"), new Long(cid), 0);
        sql.setCriteria(crt);
        return DataAccess.get(sql);
    }

    private void deleteCollectorInfo(String[] cidArr, HttpSession session, ResourceBundle rb)
    {
        try
        {
            boolean clearSession = false;
            Long sessionCID = null;

            int CollectorCount = AdminServerUtil.getInstance().getCollectorCount();

            // Deleting as many CIDs as there are collectors counts as deleting all, so the session
            // is cleared without comparing IDs; otherwise each entry is checked against the
            // session's CID.
            if (cidArr.length == CollectorCount)
            {
                clearSession = true;
            }
            else
            {
                sessionCID = (Long) session.getAttribute("CID");
            }

            DCManager dcManagerObj = DCManager.getInstance();

            for (int i = 0; i < cidArr.length; i++)
            {
                String cid = cidArr[i];
                // Each task is stopped before its status is marked, and the rows themselves are
                // removed later by the timer task.
                dcManagerObj.stopCollectorTask(new Long(cid), true, false);
                dcManagerObj.updateDataCollectionStatus(new Long(cid), 3, rb.getString("Collector.Setting.Delete.Trig"));
                if (!clearSession && sessionCID != null && Long.parseLong(cid) == sessionCID.longValue())
                {
                    clearSession = true;
                }
            }

            // The session is passed only when its CID must be removed; null tells the task to
            // leave the session alone.
            HttpSession sessionObj = clearSession ? session : null;
            CollectorDeleteUpdateTask task = new CollectorDeleteUpdateTask(sessionObj, cidArr, "delete");
            // The one-second delay lets this request return before the deletion runs on the timer
            // thread.
            timer.schedule(task, 1000);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Inner class run on the shared timer. It handles "reset" (all CIDs at once) and "delete" (one
     * CID at a time); this action schedules only "delete".
     */
    class CollectorDeleteUpdateTask extends TimerTask
    {
        private HttpSession session = null;
        private String[] cidArr = null;
        private String action = null;

        public CollectorDeleteUpdateTask(HttpSession session, String[] cidArr, String action)
        {
            this.session = session;
            this.cidArr = cidArr;
            this.action = action;
        }

        public void run()
        {
            // The default bundle is used because the timer thread has no request or user locale.
            ResourceBundle rb = ProductBundle.getInstance().getBundle();

            if ("reset".equals(action))
            {
                try
                {
                    DeleteCollectorDetails.getInstance().handleReset(cidArr);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // A reset failure is recorded only on the first CID, with status 0 and the
                    // exception text.
                    DCManager.getInstance().updateDataCollectionStatus(new Long(cidArr[0]), 0, rb.getString("Collector.Setting.Support.Person") + " " + e);
                }
            }
            else if ("delete".equals(action))
            {
                // Deleting each CID on its own keeps one failure from stopping the rest; a failed
                // CID gets status 0 and the exception text.
                for (String cid : cidArr)
                {
                    try
                    {
                        DeleteCollectorDetails.getInstance().handleDelete(new String[]{cid});
                        // The attribute is removed after each successful delete; removing an
                        // attribute that is already gone has no effect.
                        if (session != null)
                        {
                            System.out.println("CollectorID removed from Session");
                            session.removeAttribute("CID");
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        DCManager.getInstance().updateDataCollectionStatus(new Long(cid), 0, rb.getString("Collector.Setting.Support.SIF") + " " + e);
                    }
                }
            }
        }
    }
}
