/*
 * Handles Struts requests that either show the full custom-pattern list or make one change to a
 * log type's parsing patterns, all through the SystemCustomPatternHandler singleton. With neither
 * logType nor formatId given, or with an unrecognised action, the pattern JSON goes into the
 * "patternList" request attribute and the "list" forward is returned. In every other case formatId
 * defaults to -1, a non-negative id replaces logType with the handler's name for that format, and
 * the chosen action writes a short plain-text result straight to the response before returning
 * null.
 */
package com.adventnet.la.webclient;

import com.adventnet.la.fieldgen.SystemCustomPatternHandler;

import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomPatternListAction extends Action
{
	private static final Logger LOGGER = Logger.getLogger(CustomPatternListAction.class.getName());
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	    String logType = request.getParameter("logType");
	    String formatId = request.getParameter("formatId");
	    // Only when both identifiers are missing is this the plain list view; either one alone
	    // selects the edit path.
	    if(logType == null && formatId == null)
        {
		    JSONObject patternList = SystemCustomPatternHandler.getInstance().getJSONObjectForAllPatterns();
		    request.setAttribute("patternList", patternList);
		    return mapping.findForward("list");
		} 
		else 
		{
		    // "-1" stands for "no format id" in the checks below; a non-numeric formatId makes
		    // Long.parseLong throw NumberFormatException out of execute.
		    if(formatId == null)
		    {
			    formatId = "-1";
			}
			long tempFID = Long.parseLong(formatId);
			// For example, formatId "12" makes logType the handler's name for format 12, even when
			// logType was also sent, while "-1" keeps the request's logType.
			if(tempFID > -1) {
			    logType = SystemCustomPatternHandler.getInstance().getLogTypeNameForFormatId(tempFID);
			}
	        
	        String action = request.getParameter("action");
        
		    // patternId must parse as an int; the handler's boolean result is logged when false
		    // and written as "true" or "false".
		    if("delPattern".equals(action))
		    {
		        String patternId = request.getParameter("patternId");
				boolean status = SystemCustomPatternHandler.getInstance().removePatternDetails(logType, Long.parseLong(formatId), Integer.parseInt(patternId));
				if(!status)
				{
				    LOGGER.log(Level.WARNING,"Problem while removing Pattern Details for the PatternId {0}, logType {1} from Memory/XML", new Object[]{patternId, logType});
				}
				response.getWriter().write(status +"");
			} 
			else if("delLogType".equals(action))
			{    
				boolean status = (SystemCustomPatternHandler.getInstance().removeLogType(logType, Long.parseLong(formatId)));
				if(!status) 
		        {
					LOGGER.log(Level.WARNING,"Problem while removing LogType {0} Details from Memory/XML",logType);
				}
				response.getWriter().write(status+"");
			}
			else if("changeOrder".equals(action))
			{
			    String[] critArr = null;
				String[] patternOrderArr = null;
				// details must be a JSON array of objects, each with string keys "Criteria" and
				// "Order"; index i of both arrays describes the same entry.
				String inputDetails = request.getParameter("details");
				try
				{
					JSONArray arr = new JSONArray(inputDetails);
					int len = arr.length();
			        critArr = new String[len];
					patternOrderArr = new String[len];

				    for(int i = 0; i < len; i++)
				    {
				        JSONObject jobj = arr.getJSONObject(i);
						critArr[i] = jobj.getString("Criteria");
				        patternOrderArr[i] = jobj.getString("Order");
					}
				} 
				catch (Exception e) 
		        {
					e.printStackTrace();
					// Any parse failure, including a missing details parameter or key, clears
					// critArr so the handler is skipped and "false" is written.
					critArr = null;
				}
                boolean status = false;
                if(critArr != null)
				{
				    status = SystemCustomPatternHandler.getInstance().changeParsingPatternsOrder(logType, Long.parseLong(formatId), critArr, patternOrderArr);
				}
				response.getWriter().write(status+"");
			}
			else if("allIndexedFields".equals(action))
			{
			    // logType is re-read from the request, which drops any name derived from formatId
			    // above; it is looked up again only when the parameter is absent and the id is
			    // non-negative.
			    logType = request.getParameter("logType");
				formatId = (request.getParameter("formatId") != null) ? request.getParameter("formatId") : formatId;
				Long fId =  Long.parseLong(formatId);
				// The indexed-field lookup key is the format id as text when one is known,
				// otherwise the log type name; fId 12 gives "12".
				String type = (fId > -1) ? fId+"" : logType;
				if(logType == null && fId > -1) 
		        {
				    logType = SystemCustomPatternHandler.getInstance().getLogTypeNameForFormatId(fId);
			    }
			    List fieldNames = SystemCustomPatternHandler.getInstance().getIndexedFields(type);
				Set openAttributeFieldNames = SystemCustomPatternHandler.getInstance().getAllPatternOpenAttributes(logType, fId);
				if(openAttributeFieldNames != null && fieldNames != null)
				{
				    // Field names already used as open attributes are removed from the indexed
				    // list before it is written.
				    fieldNames.removeAll(openAttributeFieldNames);
				}
				response.getWriter().write(getFieldNamesStrFromList(fieldNames));
			}
			else if("toggleIdentifier".equals(action))
			{
			    String patternId = request.getParameter("patternId");
				boolean status = SystemCustomPatternHandler.getInstance().toggleIdentityPattern(logType, Long.parseLong(formatId), Integer.parseInt(patternId));
                                if(!status)
				{
				    LOGGER.log(Level.WARNING,"Problem while toggle in Identity Rule Id for LogType {0} & pattern id {1}",new Object[]{logType, patternId});
				}
				response.getWriter().write(status+"");
			} 
			else if("setDispName".equals(action)) 
		    {
				String dispName = request.getParameter("dispName");
				boolean status = SystemCustomPatternHandler.getInstance().changeLogTypeName(logType, Long.parseLong(formatId), dispName);
				if(!status) 
		        {
				    LOGGER.log(Level.WARNING,"Problem while setting displayname {0} for logType {1} ",new Object[]{dispName, logType});
				}
				response.getWriter().write(status+"");
			}
			else if("taggingDetails".equals(action))
		    {
				SystemCustomPatternHandler handler = SystemCustomPatternHandler.getInstance();
				long formatIdInLong = Long.parseLong(formatId);
			    boolean isTagged = handler.isTagged(formatIdInLong);
				// The reply is "taggable|tagged", for example "true|false"; when tagged, the
				// destination's format id and name are appended as two more fields.
				String tagDetails = handler.isTaggable(formatIdInLong) + "|" + isTagged;
			    if(isTagged)
				{
				    String taggedAsName = handler.getTaggedDestLogTypeName(formatIdInLong);
					tagDetails = tagDetails + "|" + handler.getFormatIdForName(taggedAsName) + "|" + taggedAsName ;
				}
				response.getWriter().write(tagDetails);
			}
			else if("removeField".equals(action) || "editField".equals(action))
			{
			    String fieldName = request.getParameter("fieldName");
				// removeField passes an empty newFieldName to the handler, and editField passes
				// the requested one.
				String newFieldName = "";
				if("editField".equals(action))
				{
			         newFieldName = request.getParameter("newFieldName");
				}
				
				String patternId = request.getParameter("patternId");
				String editedPattern = SystemCustomPatternHandler.getInstance().editFieldAndGetNewPattern(logType, Long.parseLong(formatId), Integer.parseInt(patternId), fieldName, newFieldName);
					
				if(editedPattern == null)
			    {
					// On a null result only editField writes "Error"; removeField leaves the
					// response body empty.
					if("editField".equals(action))
					{
				        LOGGER.log(Level.WARNING,"Problem while removing/editing fieldname {0} of PatternId {1} for LogType {2} ",new Object[]{fieldName,patternId,logType});
				        response.getWriter().write("Error");
				    }
				}
				else
				{
				    response.getWriter().write(editedPattern);
				}
            }
			else if("deleteOpenAttribute".equals(action)) 
			{
			    String patternId = request.getParameter("patternId");
				boolean status = SystemCustomPatternHandler.getInstance().deleteAllPatternOpenAttributes(logType, Long.parseLong(formatId), Integer.parseInt(patternId));
				if(status) 
				{
			        response.getWriter().write("true");
				}
				else
				{
				     LOGGER.log(Level.WARNING, "Problem while deleting open attributes for patternId {0} and logType {1}", new Object[]{patternId, logType});
			         response.getWriter().write("false");
				}
		    }
			else if("editOpenAttribute".equals(action)) 
			{
			    String patternId = request.getParameter("patternId");
				String openAttributes = request.getParameter("openAttributes");
				// openAttributes must be JSON object text; malformed text makes the JSONObject
				// constructor throw out of execute.
				boolean status = SystemCustomPatternHandler.getInstance().addPatternOpenAttributeJSON(logType, Long.parseLong(formatId), Integer.parseInt(patternId), new JSONObject(openAttributes));
				if(status)
				{ 
			        response.getWriter().write("true");
				}
				else 
				{
				    LOGGER.log(Level.WARNING, "Problem while editing open attributes for patternId {0} and logType {1}", new Object[]{patternId, logType});
				    response.getWriter().write("false");
				}
			}
			else
			{
			    JSONObject patternList = SystemCustomPatternHandler.getInstance().getJSONObjectForAllPatterns();
			    request.setAttribute("patternList", patternList);
			    return mapping.findForward("list");
			}
		}
		// A null forward tells Struts the response body has already been written.
		return null;
	}
    
  
    /**
     * Joins the list's toString output into one lowercase comma-separated string with every space
     * removed, so [SrcIP, User Name] becomes "srcip,username"; a null list gives "".
     */
    private String getFieldNamesStrFromList(List list)
    {
        if(list == null)
        {
            return "";
        }
        return list.toString().toLowerCase().replace("[", "").replace("]", "").replace(" ", "");
    }
}
