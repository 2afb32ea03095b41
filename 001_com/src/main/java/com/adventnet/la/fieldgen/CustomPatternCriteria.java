package com.adventnet.la.fieldgen;

import com.zoho.za.ela.logsearch.criteria.JSONCriteriaHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>CustomPatternCriteria</code> class represents the criteria of a custom pattern. A custom pattern
 * can have any number of CustomPatternCriteria. If any of the criteria satisfies
 * the log msg matches with the corresponding custom pattern. If the corresponding
 * custom pattern will not be initialized for the logs which are not satisfying the
 * criteria. Criteria can be a regex format or a JSON format.
 * <br>
 * The criteria can be defined in two types <br>
 * <li>1. regex string <br>timed_out_item=.*defaultLOgThreesomeTypeComaparator.*$
 * <br>
 * 2. JSON string may given with the regex <br>timed_out_item ={ "operator": "not_contains","value": "sqlexcept"}
 * <br>
 * The criteria string present in the criteria tag will have one regex criteria or a set
 * of regex criteria separated by  <code>&</code> separation
 * <br>
 * The equivalent JSON string  present in the json_criteria tag will have one JSON criteria or a set of criterias also with <code>JSONOp</code> ( and/or ) separations
 *
 */
public class  CustomPatternCriteria
{
    private static final Logger LOGGER = Logger.getLogger(CustomPatternCriteria.class.getName());
    private String criteriaStr = null;
    private String jsonCriteriaStr = null;
    private StringBuilder patternIdOrder = null;
    private JSONCriteriaHandler handler = null;
    private boolean invalidJsonCriteria = false;
    private final Object syncObj = new Object();
    private List<String> criteriaBasedFields = null;
    /**
     * Shared across all instances so each handler gets a distinct name: the first is "CLP_1", the
     * next "CLP_2", and so on.
     */
    private static AtomicLong id = new AtomicLong(0);

    /**
     * Constructor that takes  criteria string and  JSONCriteria String for a custom pattern criteria
     * @param criteriaStr
     * @param jsonCriteriaStr
     */
    public CustomPatternCriteria(String criteriaStr, String jsonCriteriaStr)
    {
        this.criteriaStr = criteriaStr;
        this.jsonCriteriaStr = jsonCriteriaStr;
        patternIdOrder = new StringBuilder();
        criteriaBasedFields = new ArrayList<String>();

        // null, "-" and "" all mean no JSON criteria; handler then stays null and
        // isCriteriaMatched returns true for every record.
        if (!(jsonCriteriaStr == null || jsonCriteriaStr.equals("-") || jsonCriteriaStr.equals("")))
        {
            try
            {
                handler = new JSONCriteriaHandler(new JSONObject(jsonCriteriaStr), "CLP_" + id.incrementAndGet(), false);
            } catch (JSONException e)
            {
                invalidJsonCriteria = true;
                LOGGER.log(Level.WARNING, "JSON Criteria Str " + jsonCriteriaStr + " for Criteria " + criteriaStr + " could not be parsed", e);
                e.printStackTrace();
            }
        }
    }
    /**
     * method to get criteria string 
     * 
     * @return criteriaStr
     */
    public String getCriteriaStr()
    {
        return criteriaStr;
    }
    /**
     * method to get the JSON criteria String
     * @return JSON criteria String
     */
    public String getJsonCriteriaStr()
    {
        return jsonCriteriaStr;
    }
    /**
     * Method to set the fields present in the criteria field
     * @param fieldNames
     */
    public void setcriteriaBasedFields(List<String> fieldNames)
    {
        // Keeps the caller's list itself, so later add and delete calls change that list.
        this.criteriaBasedFields = fieldNames;
    }
    /**
     * method to add a field found to the criteria field
     * @param fieldNames
     */
    public void addCriteriaBasedFields(List<String> fieldNames)
    {
        this.criteriaBasedFields.addAll(fieldNames);
    }
    /**
     * method to get all fields defined in the criteria
     * @return unmodifiable view of the criteria fields
     */
    public List<String> getCriteriaBasedFields()
    {
        // Read-only view over the live list; later add and delete calls show through it.
        return Collections.unmodifiableList(criteriaBasedFields);
    }
    /**
     * method to delete a field from the criteria deleted if the field is found as part of user defined field. This is evaluated after executing user defined field triggers
     * @param fieldName
     */
    public void deleteField(String fieldName)
    {
        this.criteriaBasedFields.remove(fieldName);
    }

    /**
     * delete the passed field names from criteria field if the field is found as part of user defined field.  This is evaluated after executing user defined field triggers
     * @param fieldNames
     */
    public void deleteFields(List fieldNames)
    {
        this.criteriaBasedFields.removeAll(fieldNames);
    }
    /**
     * method to set the entire Pattern Id Order
     * 
     * @param patternIdOrder
     */
    public void setPatternIdOrder(String patternIdOrder)
    {
        this.patternIdOrder = new StringBuilder(patternIdOrder);
    }

    /**
     *
     * @return Pattern Id order
     */
    public String getPatternIdOrder()
    {
        return patternIdOrder.toString();
    }

    /**
     * Method to append a pattern Id to the pattern id order string
     * 
     * @param patternId
     */
    public void appendPatternOrder(int patternId)
    {
        // syncObj serializes append and remove so concurrent calls cannot interleave separators.
        // Appending 5 to "" gives "5", then 9 gives "5,9".
        synchronized (syncObj)
        {
            if (patternIdOrder.length() > 0)
            {
                patternIdOrder.append(",");
            }
            patternIdOrder.append(patternId);
        }
    }

    /**
     * method to remove a pattern id from pattern order string
     * @param patternId
     */
    public void removePatternIdFromOrderStr(int patternId)
    {
        synchronized (syncObj)
        {
            if(patternIdOrder.length()>0)
            {
                String patternIdtobeRemoved = patternId+"";
                String[] splitStr =  patternIdOrder.toString().split(",");
                StringBuilder newPatternIdOrder = null;

                // Ids are compared as strings, so removing 4 turns "4,7,4,14" into "7,14": every
                // exact match goes and "14" stays.
                for(String id :splitStr)
                {
                    if(!patternIdtobeRemoved.equals(id))
                    {
                       newPatternIdOrder = (newPatternIdOrder==null) ?  new StringBuilder().append(id) :newPatternIdOrder.append(",").append(id);
                    }
                }
                // When every id was removed, an empty builder is kept rather than null, so
                // getPatternIdOrder still works.
                patternIdOrder = (newPatternIdOrder!=null) ? newPatternIdOrder : new StringBuilder();
            }
            else
            {
                patternIdOrder = new StringBuilder();
            }
        } 
    }

    public boolean isCriteriaMatched(Map data)
    {
        // Without a JSON handler every record counts as matching, unless the JSON criteria could not be parsed.
        return !invalidJsonCriteria && (handler == null || handler.isCriteriaMatched(data));
    }

    /**
     * Builds the handler lazily with the one-argument constructor. Unlike the constructor, "" is
     * not skipped here; its parse failure is logged and null is returned.
     */
    private JSONCriteriaHandler getJSONCriteriaHandler()
    {

        if (null != jsonCriteriaStr && !"-".equals(jsonCriteriaStr))
        {
            if (handler == null)
            {
                JSONObject jObj;
                try
                {
                    jObj = new JSONObject(jsonCriteriaStr);
                    handler = new JSONCriteriaHandler(jObj);
                } catch (Exception ee)
                {
                    LOGGER.log(Level.WARNING, "JSON Criteria Str {0} for Criteria {1} got from the xml might be wrong.. Got Exception", new Object [] {jsonCriteriaStr,this.criteriaStr});
                    ee.printStackTrace();
                }

            }
            return handler;
        }
        return null;
    }

    /**
     * Equality uses criteriaStr only; two criteria that differ only in their JSON string are
     * equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final CustomPatternCriteria other = (CustomPatternCriteria) obj;
        if ((this.criteriaStr == null) ? (other.criteriaStr != null) : !this.criteriaStr.equals(other.criteriaStr))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        // Uses the same single field as equals. With a null criteriaStr the hash is 59 * 7 = 413.
        hash = 59 * hash + (this.criteriaStr != null ? this.criteriaStr.hashCode() : 0);
        return hash;
    }
}
