/*
 * Decides whether a log record satisfies a criteria tree held as JSON, and builds such trees from
 * Lucene query text. A tree node is either a group ("isArr" true, "logic" 111 for AND or 100 for
 * OR, children under "crit") or a leaf carrying "key", a condition code "condi", a value type
 * "type" and one or two values. The checkMatching methods walk groups and hand leaves to
 * isCriteriaMatched. For map-shaped records, a class generated from the tree is invoked
 * reflectively first, with the JSON walk as the fallback. When built from a query string, the
 * parsed BooleanQuery is converted recursively, and the same pass accumulates a rewritten batch
 * search string in the shared batchQuery builder, which getBatchSearchQuery later tidies.
 */
package com.zoho.za.ela.logsearch.criteria;

import com.calvodex.ads.fw.common.util.ClassGenerator;
import com.calvodex.ads.fw.common.util.ClassTemplate;
import com.calvodex.ela.server.alert.AlertProfileClassTemplate;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.BytesRef;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONCriteriaHandler {

    /**
     * Field names written into the batch search text: MSG_FIELD stands in for MESSAGE and
     * COMMON_FIELD for any other field outside DEFAULT_INDEX_FIELDS. Both are also default search
     * fields of the query parser.
     */
    private static final String COMMON_FIELD = "FIELD";
    private static final String MSG_FIELD = "MSGFIELD";
    /**
     * Criteria tree this handler evaluates; while it is null, both isCriteriaMatched entry points
     * return false.
     */
    private JSONObject critObj = null;

    /**
     * Class generated or loaded for this profile. It is set to null after one failed invocation,
     * and from then on only the JSON walk is used for map records.
     */
    private Class classObj = null;
    private String className = null;

    /**
     * Suffix for the next class name built by updateCriteria. It starts at 0 and grows by one per
     * update, so successive names end in _0, _1 and so on.
     */
    private int newClassId = 0;
    /**
     * Fields kept under their own name in the batch search text. They are also the only fields
     * whose negated clauses are written there.
     */
    private static final List<String> DEFAULT_INDEX_FIELDS = Arrays.asList(new String[]{"HOSTNAME", "HOSTID", "HOSTTYPE",
        "APPID", "FORMATID"});
    private static final Logger LOGGER = Logger.getLogger(JSONCriteriaHandler.class.getName());
    /**
     * Directory, under the server.home system property, where deleteProfileClass looks for class
     * files. If the property is unset, string concatenation makes the path begin with the text
     * null.
     */
    private static final String CLASS_FILE_LOCATION = System.getProperty("server.home") + File.separator + "lib" + File.separator + "AlertProfiles";
    /**
     * Maps a notification id, as its decimal string, to a class name. In the id-based constructor
     * that name replaces the default AlertProfile<id>.
     */
    public static Map<String, String> alertProfileToClassMapping = new HashMap();
    public static Map<String, String> admpURL = new HashMap();
    private String batchSearchQuery = null;

    /**
     * Severity names in a fixed order. For a Windows host, isCriteriaMatched swaps a severity
     * criteria value for its index in this list, so "warning" becomes "1".
     */
    public static final List<String> WIN_SEVERITY = Arrays.asList(new String[]{"error", "warning", "information", "success", "failure"});
    /**
     * Index list used for every non-Windows host, so here "warning" becomes "4" and "emergency"
     * becomes "0".
     */
    public static final List<String> SYS_SEVERITY = Arrays.asList(new String[]{"emergency", "alert", "critical", "error", "warning", "notice", "information", "debug"});

    /**
     * Record keys tried in order for a LOGTYPE criterion; only the first non-null one is compared.
     */
    private static final String[] MULTIKEYS_FOR_LOGTYPE = {"FORMATID", "HOSTTYPE"};
    /**
     * Record keys tried in order for a TYPE criterion; only the first non-null one is compared.
     */
    private static final String[] MULTIKEYS_FOR_TYPE = {"TYPE", "FACILITY"};
    /**
     * Method looked up on the generated class. It must take one Map, and the text of its return
     * value is read as the boolean result.
     */
    private static final String ALERT_PROFILE_METHOD_NAME = "checkAlertCriteria";

    /**
     * Wraps an existing criteria tree without any generated class, so map records are matched by
     * the JSON walk only.
     */
    public JSONCriteriaHandler(JSONObject jsonObj) {
        critObj = jsonObj;
        LOGGER.log(Level.FINER, " critObj is {1} got from constructor parameter", new Object[]{batchSearchQuery, critObj});
    }

    /**
     * Loads or generates a class for the tree under the given name, so map records are matched
     * through that class first.
     */
    public JSONCriteriaHandler(JSONObject jsonObj, String className, boolean writeClassToFile) {
        initCriteriaClass(jsonObj, className, writeClassToFile);
    }

    /**
     * Class.forName is tried first, so a class that already resolves under this name is reused as
     * it is, whatever jsonObj now holds. Only when the name does not resolve is a template built
     * from the tree and passed to ClassGenerator.
     */
    private void initCriteriaClass(JSONObject jsonObj, String className, boolean writeClassToFile) {
        this.className = className;
        this.critObj = jsonObj;
        try {
            classObj = Class.forName(className); //checking for an already generated class
            LOGGER.log(Level.INFO, "Loaded class for : " + className);
        } catch (ClassNotFoundException e) {
            ClassTemplate alertProfileClassTemplate = new AlertProfileClassTemplate(critObj, className, writeClassToFile); //Dynamically creating class for first time
            classObj = ClassGenerator.getInstance().generateClass(alertProfileClassTemplate);
            LOGGER.log(Level.FINE, "Created class for using class generator :" + className);
        }
        LOGGER.log(Level.FINER, " critObj is {1} got from constructor parameter", new Object[]{batchSearchQuery, critObj});
    }

    
    /**
     * Picks the class name for a notification id: the mapped name when alertProfileToClassMapping
     * has the id, else AlertProfile followed by the id, so id 42 gives AlertProfile42. The class
     * is generated with writing to file enabled.
     */
    public JSONCriteriaHandler(JSONObject jsonObject, long notifId) {
        String className = "AlertProfile" + notifId; // providing default class name if notifId is not available in alertProfileToClassMapping

        // Generate the class using the mapped or default class name and write it to the class file location
        if (alertProfileToClassMapping.containsKey(Long.toString(notifId))) {
            className = alertProfileToClassMapping.get(Long.toString(notifId)).toString();
            LOGGER.log(Level.INFO, "loaded Unauthorized AD Changes Alert class for : " + notifId);
        }
        initCriteriaClass(jsonObject, className, true);
    }

    /**
     * Replaces the tree and binds a freshly generated class under a new name, because the current
     * name may already resolve to the old class. The new name is the part before the first
     * underscore plus the counter, e.g. AlertProfile42 becomes AlertProfile42_0, then
     * AlertProfile42_1. className must be non-null, which holds only after a class-generating
     * constructor.
     */
    public void updateCriteria(JSONObject jsonObj) {
        this.critObj = jsonObj;

        //Delete the old class
        deleteProfileClass();
        LOGGER.log(Level.FINE, "deleted class :" + className);

        //change the classname and regenerate the class 
        className = className.split("_")[0] + "_" + newClassId; // name + newClassId 
        // Unlike the id-based constructor, the regenerated class is built with writing to file
        // disabled.
        ClassTemplate alertProfileClassTemplate = new AlertProfileClassTemplate(critObj, className, false);
        classObj = ClassGenerator.getInstance().generateClass(alertProfileClassTemplate);
        newClassId++; // increase the newClassId and use this for the next update
        LOGGER.log(Level.INFO, "Profile updated for class : " + className);
    }

    /**
     * Removes the profile's class file from CLASS_FILE_LOCATION if it exists. It does nothing when
     * no class name is set, and a missing file is not an error. classObj is left unchanged.
     */
    public void deleteProfileClass() {
        if (className != null) {
            try {
                LOGGER.log(Level.INFO, "Profile is deleted for : " + className + " return : " + Files.deleteIfExists(Paths.get(CLASS_FILE_LOCATION + File.separator + className + ".class")));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts a search query string into a criteria tree. As side effects of the conversion it
     * fills batchSearchQuery and highlightFields. Any exception while building the query gives an
     * empty tree.
     */
    public JSONCriteriaHandler(String basicSearchQuery) throws IOException {
        this.critObj = getJSONObjForQueryStr(basicSearchQuery);
        LOGGER.log(Level.INFO, "batchQueryStr is {0} & critObj is {1}", new Object[]{batchSearchQuery, critObj});
    }

    public String getJSONString() {
        return critObj != null ? critObj.toString() : null;
    }

    /**
     * Unwraps parenthesised groups that hold a single negated field clause, so "( -HOSTNAME:abc )"
     * becomes "-HOSTNAME:abc". The reluctant .+? stops at the first closing parenthesis. The
     * rewritten text is stored back, so each later call runs the rewrite again on the result.
     */
    public String getBatchSearchQuery() {
        if (batchSearchQuery != null && batchSearchQuery.length() > 0) {
            Pattern p = Pattern.compile("\\(\\s*(-\\w+:.+?)\\s*\\)");
            Matcher m = p.matcher(batchSearchQuery);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String replacement = m.group(1);
                // quoteReplacement keeps any $ or backslash in the clause literal, instead of
                // reading it as a group reference.
                m.appendReplacement(sb, Matcher.quoteReplacement(replacement.toString()));
            }
            m.appendTail(sb);
            batchSearchQuery = sb.toString();
        }
        return batchSearchQuery;
    }

    /**
     * Field names seen while converting a query, kept in their original case. Only the
     * query-string constructor path fills this set.
     */
    private HashSet<String> highlightFields = new HashSet<String>();

    public HashSet<String> getHighlightingFieldSet() {
        return highlightFields;
    }

    /**
     * Matches a row given as parallel column names and values. The Lucene document is a fallback
     * source for keys that are not in the columns. The generated class is never used here.
     */
    public boolean isCriteriaMatched(List<?> columnList, String[] colValues, Document luceneDoc) {
        if (critObj == null) {
            return false;
        }
        return checkMatching(columnList, colValues, critObj, luceneDoc);
    }

    /**
     * When set, this is used as the MESSAGE value for row matching in place of the RAWLOG column.
     * It stays set across calls until resetMessageVal.
     */
    private String msgVal = null;

    public void setMessageVal(String msg) {
        msgVal = msg;
    }

    public void resetMessageVal() {
        msgVal = null;
    }

    /**
     * Evaluates a map record through the generated class's checkAlertCriteria when a class is
     * present, creating a new instance on each call. Any exception there, including a null return
     * value, drops the class permanently and falls back to the JSON walk for this call and all
     * later ones.
     */
    public boolean isCriteriaMatched(Map<?, ?> data) {
        if (critObj == null || data == null) {
            return false;
        } else if (classObj != null) {
            Class paramClass = Map.class;
            Object paramObj = data;
            Method thisMethod = null;
            try {
                thisMethod = classObj.getDeclaredMethod(ALERT_PROFILE_METHOD_NAME, paramClass);
                Object returnValue = thisMethod.invoke(classObj.newInstance(), paramObj);
                // Boolean.valueOf is true only for the text "true", ignoring case; any other
                // result counts as no match.
                return Boolean.valueOf(returnValue.toString());
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception occured while processing with class so setting class object as null");
                e.printStackTrace();
                classObj = null;
                return checkMatching(data, critObj);
            }
        } else {
            LOGGER.log(Level.FINE, "Class object is null for Alert profile : " + className);
            return checkMatching(data, critObj);
        }
    }

    /**
     * JSON walk for map records. A node with matchAll true matches every record. A group with no
     * children returns true.
     */
    private boolean checkMatching(Map<?, ?> data, JSONObject inputCritObj) {
        boolean isMatched = true;
        if (inputCritObj.optBoolean("matchAll")) {
            return isMatched;
        }
        try {
            boolean hasCritArr = inputCritObj.optBoolean("isArr");
            if (hasCritArr) {
                // A group without a logic field defaults to AND (111).
                int logicOperator = inputCritObj.has("logic") ? inputCritObj.getInt("logic") : 111; // AND Operator
                JSONArray innerCrit = inputCritObj.getJSONArray("crit");
                for (int i = 0; i < innerCrit.length(); i++) {
                    JSONObject innerObj = innerCrit.getJSONObject(i);
                    isMatched = checkMatching(data, innerObj);
                    // Stops at the first child that settles the result: a true child under OR
                    // (100) or a false child under AND (111). With any other logic code, every
                    // child is evaluated and the last child's result is returned.
                    if ((isMatched && (logicOperator == 100)) || (!isMatched && (logicOperator == 111))) { //OR or AND
                        return isMatched;
                    }
                }
                return isMatched;
            } else {
                String key = inputCritObj.optString("key", null);
                Object mapValue = null;
                // LOGTYPE and TYPE are compared against several record keys instead of a key with
                // the same name, so they skip the ordinary lookup.
                if ("LOGTYPE".equals(key)) {
                    return handleMultiKeyBasedConstraint(inputCritObj, data, MULTIKEYS_FOR_LOGTYPE);
                }
                if ("TYPE".equals(key)) {
                    return handleMultiKeyBasedConstraint(inputCritObj, data, MULTIKEYS_FOR_TYPE);
                }
                mapValue = data.get(key);
                if (mapValue == null) {
                    // When the record has no MESSAGE entry, MESSAGE falls back to RAWLOG and then
                    // to MSGFIELD.
                    if ("MESSAGE".equals(key)) {
                        mapValue = data.get("RAWLOG");
                        if (mapValue == null) {
                            mapValue = data.get("MSGFIELD");
                        }
                    }
                    // A value missing from the record is compared as the text null. For example,
                    // an IS NOT criterion for "x" matches a record without that field.
                    mapValue = mapValue == null ? "null" : mapValue;
                }
                // The host type picks which severity list converts severity names. A missing host
                // type counts as application, which uses the non-Windows list. A HOSTTYPE value
                // that is not a String fails the cast and lands in the catch below.
                String hostTypeStr = (String) data.get("HOSTTYPE");
                if (hostTypeStr == null) {
                    hostTypeStr = "application";
                }
                isMatched = isCriteriaMatched(inputCritObj, mapValue.toString(), hostTypeStr.toLowerCase());
                LOGGER.log(Level.FINER, "In JSONCritHanler, key = {0} && isMatched = {1}, logs value = {2}", new Object[]{key, isMatched, mapValue});
                return isMatched;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.WARNING, "Got Exception during checkMatching for JSONCritObj{0}", inputCritObj);
            e.printStackTrace();
            return isMatched;
        }
    }

    /**
     * Same group walk as the map version, with different edge cases. Null or empty columns never
     * match, and an empty criteria object always matches. Leaves are compared without a host type,
     * so severity names are not converted to indexes. On an exception, isMatched is returned as it
     * stands; it starts as true.
     */
    private boolean checkMatching(List<?> columnList, String[] colValues, JSONObject inputCritObj, Document luceneDoc) {
        if (columnList == null || columnList.isEmpty()) {
            return false;
        }
        boolean isMatched = true;
        try {
            if (inputCritObj.length() == 0) {
                return true;
            }
            boolean hasCritArr = inputCritObj.getBoolean("isArr");
            if (hasCritArr) {
                int logicOperator = inputCritObj.has("logic") ? inputCritObj.getInt("logic") : 111; // AND Operator
                JSONArray innerCrit = inputCritObj.getJSONArray("crit");
                for (int i = 0; i < innerCrit.length(); i++) {
                    JSONObject innerObj = innerCrit.getJSONObject(i);
                    isMatched = checkMatching(columnList, colValues, innerObj, luceneDoc);
                    if ((isMatched && (logicOperator == 100)) || (!isMatched && (logicOperator == 111))) { //OR or AND
                        return isMatched;
                    }
                }
                return isMatched;
            } else {
                String key = inputCritObj.optString("key", null);
                // A key whose column index lies inside colValues uses that value. A non-MESSAGE
                // key absent from the columns is read from the Lucene document, but one whose
                // index is past the end of colValues compares as null. Every value is lower-cased
                // before comparing.
                int index = columnList.indexOf(key);
                String mapValue = null;
                if (index < 0) {
                    if ("MESSAGE".equals(key)) {
                        // When msgVal is set, it takes priority over the RAWLOG column for
                        // MESSAGE.
                        if (msgVal != null) {
                            mapValue = msgVal.toLowerCase();
                        } else {
                            index = columnList.indexOf("RAWLOG");
                            if (index > -1) {
                                mapValue = colValues[index].toLowerCase();
                            } else {
                                mapValue = "null";
                            }
                        }
                    } else {
                        if (luceneDoc != null && luceneDoc.get(key) != null) {
                            mapValue = luceneDoc.get(key).toLowerCase();
                        } else {
                            mapValue = "null";
                        }
                    }
                } else if (index >= colValues.length) {
                    if ("MESSAGE".equals(key)) {
                        if (msgVal != null) {
                            mapValue = msgVal.toLowerCase();
                        } else {
                            index = columnList.indexOf("RAWLOG");
                            if (index > -1) {
                                mapValue = colValues[index].toLowerCase();
                            } else {
                                mapValue = "null";
                            }
                        }
                    } else {
                        mapValue = "null";
                    }
                } else {
                    mapValue = colValues[index].toLowerCase();
                }
                isMatched = isCriteriaMatched(inputCritObj, mapValue);
                LOGGER.log(Level.FINER, "In JSONCritHanler, key = {0} && isMatched = {1}, Log's Value = {2}", new Object[]{key, isMatched, mapValue});
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Got Exception during checkMatching for JSONCritObj {0}", inputCritObj);
            e.printStackTrace();
        }
        return isMatched;
    }

    /**
     * Matches a list of values separated by commas and spaces against the first non-null of the
     * given record keys, ignoring case. Condition 2 inverts the result, and any other code counts
     * as inclusion. If no key has a value, or an exception occurs, the result is false. The value
     * "any" returns true only under condition 1. Example: value "Windows, Linux" with HOSTTYPE
     * "linux" gives true, and false under condition 2.
     */
    private boolean handleMultiKeyBasedConstraint(JSONObject inputCritObj, Map<?, ?> data, String multiKeys[]) {
        boolean status = false;
        int condition = 1;
        try {
            String value = inputCritObj.optString("value", null).toLowerCase();
            condition = inputCritObj.getInt("condi");
            if (!"any".equals(value)) {
                List<String> criteriaArr = Arrays.asList(value.split(",\\s*"));
                Object logVal = null;
                for (String key : multiKeys) {
                    logVal = data.get(key);
                    if (logVal != null) {
                        break;
                    }
                }
                if (logVal != null) {
                    status = criteriaArr.contains((logVal + "").toLowerCase());
                    status = (condition == 2) ? !status : status;
                }
                LOGGER.log(Level.FINER, "In handleLogTypeConstraint, given multikey(logtype/type/severity) criteria = {0} and log data = {1} and matching status = {2}", new Object[]{criteriaArr, data, status});
                return status;
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            return status;
        }
        return (condition == 1);
    }

    /**
     * Leaf match without a host type, so severity values are used as written.
     */
    private boolean isCriteriaMatched(JSONObject inputCritObj, String mapValue) {
        return isCriteriaMatched(inputCritObj, mapValue, null);
    }

    /**
     * Compares one lower-cased record value against a leaf. Criteria values are lower-cased too.
     * Conditions 5 and 10 read value1 and value2 instead of value. Any exception, such as a
     * missing condi, type, key or value field, leaves the result false.
     */
    private boolean isCriteriaMatched(JSONObject inputCritObj, String mapValue, String hostType) {
        mapValue = mapValue.toLowerCase();
        boolean isMatched = false;
        try {
            int condition = inputCritObj.getInt("condi");
            String value = null;
            String value2 = null;
            if (condition == 5 || condition == 10) {
                value = inputCritObj.optString("value1", null).toLowerCase();
                value2 = inputCritObj.optString("value2", null).toLowerCase();
            } else {
                value = inputCritObj.optString("value", null).toLowerCase();
            }
            int type = inputCritObj.getInt("type");
            LOGGER.log(Level.FINER, "In JSONCritHanler, condition value = {0} && condition = {1} && type = {2} && input value = {3}", new Object[]{value, condition, type, mapValue});
            String keyInLower = inputCritObj.optString("key", null).toLowerCase();
            // For severity, type and logtype keys, the value "any" matches every record before any
            // comparison is made.
            List<String> multiValueKeys = Arrays.asList(new String[]{"severity", "type", "logtype"});
            if ("any".equals(value) && multiValueKeys.contains(keyInLower)) // No I18N
            {
                return true;
            }
            // The split is on bare commas, and the pieces are not trimmed here. IS, IS NOT and
            // both Starts With conditions trim each piece, but Contains, Prohibited Contains and
            // Ends With use it untrimmed, so "a, b" looks for " b" with its leading space.
            List<String> valueArr = Arrays.asList(value.trim().split(","));
            // With a host type known, each severity name is replaced by its index in that host's
            // list, and names not in the list stay as they are. For example, a Windows criterion
            // "error,warning" becomes ["0","1"] and matches a record value of 1.
            if ("severity".equals(keyInLower) && hostType != null) // No I18N
            {
                List<String> sevCritVal = new ArrayList<String>();
                for (String sev : valueArr) {
                    int sevIndex = -1;
                    if ("windows".equals(hostType)) {
                        sevIndex = JSONCriteriaHandler.WIN_SEVERITY.indexOf(sev.trim());
                    } else {
                        sevIndex = JSONCriteriaHandler.SYS_SEVERITY.indexOf(sev.trim());
                    }
                    if (sevIndex < 0) {
                        sevCritVal.add(sev);
                    } else {
                        sevCritVal.add(sevIndex + "");
                    }
                }
                valueArr = sevCritVal;
                LOGGER.log(Level.FINER, "Given Severity Criteria Values : {0}", valueArr);
            }
            try {
                switch (condition) {
                    // Matches when any alternative equals the value. Type 102 compares as text.
                    // Other types parse both sides as longs, so "007" equals "7", and use text
                    // equality when either side fails to parse.
                    case 1: { //IS
                        for (String v : valueArr) {
                            if (type == 102) {
                                isMatched = mapValue.equals(v.trim());
                            } else {
                                try {
                                    isMatched = Long.parseLong(mapValue) == Long.parseLong(v.trim());
                                } catch (Exception e) {
                                    isMatched = mapValue.equals(v.trim());
                                }
                            }
                            if (isMatched) {
                                break;
                            }
                        }
                        break;
                    }
                    // Matches only when the value differs from every alternative; the loop stops
                    // at the first equal one.
                    case 2: { //IS NOT
                        for (String v : valueArr) {
                            if (type == 102) {
                                isMatched = !(mapValue.equals(v.trim()));
                            } else {
                                try {
                                    isMatched = !(Long.parseLong(mapValue) == Long.parseLong(v.trim()));
                                } catch (Exception e) {
                                    isMatched = !(mapValue.equals(v.trim()));
                                }
                            }
                            if (!isMatched) {
                                break;
                            }
                        }
                        break;
                    }
                    // Matches when the value starts with any trimmed alternative.
                    case 3: { // Starts With
                        for (String v : valueArr) {
                            isMatched = mapValue.startsWith(v.trim());
                            if (isMatched) {
                                break;
                            }
                        }
                        break;
                    }
                    // Cases 4, 6 and 7 behave the same way: the value matches when any untrimmed
                    // alternative occurs anywhere in it.
                    case 4: { // Contains
                        for (String v : valueArr) {
                            isMatched = (mapValue.indexOf(v) > -1);
                            if (isMatched) {
                                break;
                            }
                        }
                        break;
                    }
                    // Inclusive range from value1 to value2, inverted for 10. With type 101 the
                    // bounds and the value compare as longs when all three parse, so 5 lies in
                    // 3..10. Otherwise, and for every other type, they compare as text, where "5"
                    // falls outside "3".."10" because "5" sorts after "10".
                    case 5: // In
                    case 10: { //!IN
                        String[] values = {value, value2};
                        if (type == 101) {
                            if (values.length == 2) {
                                try {
                                    long mapValNum = Long.parseLong(mapValue);
                                    isMatched = (mapValNum >= Long.parseLong(values[0]) && mapValNum <= Long.parseLong(values[1]));
                                } catch (Exception ee) {
                                    isMatched = (mapValue.compareTo(values[0]) >= 0 && mapValue.compareTo(values[1]) <= 0);
                                }
                            }
                        } else {
                            isMatched = (mapValue.compareTo(values[0]) >= 0 && mapValue.compareTo(values[1]) <= 0);
                        }
                        if (condition == 10) {
                            isMatched = !isMatched;
                        }
                        break;
                    }
                    case 6: { // Contains
                        for (String v : valueArr) {
                            isMatched = (mapValue.indexOf(v) > -1);
                            if (isMatched) {
                                break;
                            }
                        }
                        break;
                    }
                    case 7: { // Contains 
                        for (String v : valueArr) {
                            isMatched = (mapValue.indexOf(v) > -1);
                            if (isMatched) {
                                break;
                            }
                        }
                        break;
                    }
                    // Matches only when the value starts with none of the trimmed alternatives.
                    case 8: { //Prohibited Starts With
                        for (String v : valueArr) {
                            isMatched = mapValue.startsWith(v.trim());
                            isMatched = !(isMatched);
                            if (!isMatched) {
                                break;
                            }
                        }
                        break;
                    }
                    // Matches only when none of the untrimmed alternatives occurs in the value.
                    case 9: { //Prohibited Contains
                        isMatched = valueArr.size() > 0;
                        for (String v : valueArr) {
                            boolean tempMatch = (mapValue.indexOf(v) > -1);
                            if (tempMatch) {
                                isMatched = false;
                                break;
                            }
                        }
                        break;
                    }
                    // Less Than and Greater Than compare as longs and apply only to type 101. Any
                    // other type, or a value that does not parse, gives false.
                    case 11: { // Less Than
                        if (type == 101) {
                            try {
                                isMatched = (Long.parseLong(mapValue) < Long.parseLong(value));
                            } catch (Exception ex) {
                                isMatched = false;
                            }
                        } else {
                            isMatched = false;
                        }
                        break;
                    }
                    case 12: { // Greater Than
                        if (type == 101) {
                            try {
                                isMatched = (Long.parseLong(mapValue) > Long.parseLong(value));
                            } catch (Exception ex) {
                                isMatched = false;
                            }
                        } else {
                            isMatched = false;
                        }
                        break;
                    }
                    // Regex conditions read the raw value field rather than the lower-cased split
                    // list, and split it on commas, so a single pattern cannot contain a comma.
                    // Under 13, any matching pattern wins. Under 14, the loop stops at the first
                    // pattern the value fails, so the result is true when at least one pattern
                    // misses. An invalid pattern ends the loop with the result reached so far.
                    case 13: // Regex
                    case 14: { // Prohibited Regex
                        String fieldName = inputCritObj.optString("key", null);
                        for (String v : inputCritObj.optString("value", null).trim().split(",")) {
                            // MESSAGE regexes match anywhere in the value, while other fields must
                            // match as a whole. The pattern keeps its case and matches case-insensitively.
                            Pattern p = Pattern.compile(v, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                            if ("MESSAGE".equals(fieldName)) {
                                isMatched = p.matcher(mapValue).find();
                            } else {
                                isMatched = p.matcher(mapValue).matches();
                            }
                            if (condition == 14) {
                                isMatched = !isMatched;
                            }
                            if (isMatched) {
                                break;
                            }
                        }
                        break;
                    }
                    // Ends With (15) matches when the value ends with any untrimmed alternative.
                    // Ends With Not (16) matches only when it ends with none of them.
                    case 15: //ENDS WITH
                    case 16: { //ENDS WITH Not

                        for (String v : valueArr) {
                            isMatched = (mapValue.endsWith(v));
                            if (condition == 16) {
                                isMatched = !isMatched;
                                if (!isMatched) {
                                    break;
                                }
                            } else if (isMatched) {
                                break;
                            }
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return isMatched;
    }

    /**
     * Builder for the batch search text. It is live only during one getJSONObjForQueryStr call and
     * is null otherwise, so the converters that append to it must run inside that call.
     */
    private StringBuilder batchQuery = null;

    /**
     * Parses the query with MSGFIELD, FIELD and RAWLOG as default fields, converts it, then
     * publishes the accumulated batch text as batchSearchQuery. With ignoreTransformation true,
     * MESSAGE terms and prefixes keep IS or Starts With conditions instead of Contains, and
     * phrases become IS or IS NOT instead of regexes. Wildcards that start with a star become
     * Contains or Ends With.
     */
    private JSONObject getJSONObjForQueryStr(String queryStr, boolean ignoreTransformation) throws IOException {
        batchQuery = new StringBuilder();
        String[] defaultSearchFields = new String[]{MSG_FIELD, COMMON_FIELD, "RAWLOG"};
        QueryParser parser = getQueryParserInstance(defaultSearchFields);
        BooleanQuery constructedBooleanQuery;
        try {
            long time = System.currentTimeMillis();
            // Both ends of the time range are the current time, and the range is used only when
            // the query text is empty.
            constructedBooleanQuery = JSONCriteriaHandler.getConstructedBooleanQuery(queryStr, new long[]{time, time}, parser);
            LOGGER.log(Level.INFO, "QUERY is {0}", constructedBooleanQuery);
        } catch (Exception e) {
            e.printStackTrace();
            // A query that cannot be built gives an empty tree, and batchSearchQuery is left
            // unchanged.
            return new JSONObject();
        }
        JSONObject result = constructJSONObjForQueryStr(constructedBooleanQuery, false, ignoreTransformation);
        batchSearchQuery = batchQuery.toString();
        batchQuery = null;
        return result;
    }

    /**
     * Wraps the parsed query as the single required clause of a BooleanQuery. Text starting with
     * "-(" is parsed without the minus and added as a prohibited clause beside a match-all clause,
     * because in Lucene a query made only of prohibited clauses matches nothing. If that parse
     * fails, the whole text is parsed the normal way. Empty text becomes an inclusive TIME range
     * between the two given times.
     */
    public static BooleanQuery getConstructedBooleanQuery(String queryLine, long[] timeRangeinMillis, QueryParser parser) {

        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        if (queryLine.startsWith("-(")) // NO I18N
        {
            try {
                queryLine = queryLine.substring(1);
                Query sQuery = parser.parse(queryLine);
                builder.add(new BooleanClause(sQuery, BooleanClause.Occur.MUST_NOT));
                builder.add(new BooleanClause(new MatchAllDocsQuery(), BooleanClause.Occur.MUST));
                return builder.build();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        BooleanClause.Occur occur = BooleanClause.Occur.MUST;
        Object o = null;

        try {
            // TIME terms are compared as text, so both bounds use getFormatedTime's fixed-width
            // form to keep text order the same as numeric order.
            o = queryLine.length() > 0 ? parser.parse(queryLine) : new TermRangeQuery("TIME",
                    new BytesRef(getFormatedTime(timeRangeinMillis[0]).getBytes()),
                    new BytesRef(getFormatedTime(timeRangeinMillis[1]).getBytes()),
                    true, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        builder.add(new BooleanClause((Query) o, occur));
        return builder.build();
    }

    /**
     * Unfielded terms search every given field, and leading wildcards are allowed, so a pattern
     * like *error parses. Terms separated by spaces are combined with AND by default.
     */
    public static QueryParser getQueryParserInstance(String[] fields) {
        QueryParser parser = new MultiFieldQueryParser(fields, LuceneConstants.KEYWORD_ANALYZER);
        parser.setAllowLeadingWildcard(true);
        parser.setDefaultOperator(QueryParser.Operator.AND);
        return parser;
    }

    /**
     * Zero-pads to at least 13 digits without grouping, so 42 gives 0000000000042.
     * getNumberInstance follows the default locale.
     */
    public static String getFormatedTime(long time) {
        NumberFormat numFormat = NumberFormat.getNumberInstance();
        numFormat.setGroupingUsed(false);
        numFormat.setMinimumIntegerDigits(13);
        return numFormat.format(time);
    }

    private JSONObject getJSONObjForQueryStr(String queryStr) throws IOException {
        return getJSONObjForQueryStr(queryStr, false);
    }

    /**
     * Characters that formTokenBasedWildCardSearchStr copies between tokens as wildcards, instead
     * of treating them as separators.
     */
    private static List<Character> wildcards = new ArrayList<Character>();

    static {
        wildcards.add('*');
        wildcards.add('?');
    }

    /**
     * Converts one query node into a criteria object and appends its batch form. isProhibited is
     * the effective negation, already combining the clause flag with any enclosing negation. A
     * match-all query and any query class not handled here give an empty object, which callers
     * drop. Each leaf branch records its field in highlightFields.
     */
    private JSONObject constructJSONObjForQueryStr(Query query, boolean isProhibited, boolean ignoreTransformation) throws IOException {
        JSONObject result = new JSONObject();
        if (query instanceof MatchAllDocsQuery) {
            return result;
        } else if (query instanceof BooleanQuery) {
            BooleanClause innerArr[] = ((BooleanQuery) query).clauses().toArray(new BooleanClause[0]);
            // Each group is bracketed in the batch text. Afterwards the first empty pair "()" is
            // removed together with the one character after it, if there is one.
            batchQuery.append("(");
            result = constructJSONObjForQueryStr(innerArr, isProhibited, ignoreTransformation); // RECURSION
            batchQuery.append(")");
            int emptyBraseIndex = batchQuery.indexOf("()");
            if (emptyBraseIndex > -1) {
                batchQuery.delete(emptyBraseIndex, emptyBraseIndex + 3);
            }
        } else if (query instanceof TermQuery) {
            Term term = ((TermQuery) query).getTerm();
            LOGGER.log(Level.FINER, " TERM QUERY Field is {0} & Val is {1} & TermQuery = {2}", new Object[]{term.field(), term.text(), query});
            String fieldName = term.field().toUpperCase();
            highlightFields.add(term.field());
            // MESSAGE terms become Contains (4) or Prohibited Contains (9), so a word can match
            // inside the message, unless ignoreTransformation is set. Other fields use IS (1) or
            // IS NOT (2). The type is 101 when the text parses as a long; for example MESSAGE:fail
            // becomes Contains "fail" of type 102.
            result = prepareJSONObject(term.field(), term.text(), (isProhibited ? (((ignoreTransformation) || !"MESSAGE".equals(fieldName)) ? 2 : 9) : ((ignoreTransformation || !"MESSAGE".equals(fieldName)) ? 1 : 4)), getCriteriaType(term.text()));
            // Default index fields keep their own name in the batch text, with a leading minus
            // when negated. Other fields map to MSGFIELD or FIELD and are left out of the batch
            // text when negated.
            if (DEFAULT_INDEX_FIELDS.contains(fieldName)) {
                String fName = isProhibited ? "-" + fieldName : fieldName;
                batchQuery.append(" ").append(fName).append(":").append(term.text());
            } else if (!isProhibited)
            {
                batchQuery.append(" ").append("MESSAGE".equals(fieldName) ? MSG_FIELD : COMMON_FIELD).append(":").append(term.text());
            }
        } else if (query instanceof PhraseQuery) {
            Term[] terms = ((PhraseQuery) query).getTerms();
            // Phrase terms are joined with single spaces, and the field comes from the first term.
            // Without ignoreTransformation the spaces become .*, so "disk full" gives the regex
            // disk.*full, which matches the words in order with anything between them.
            String fieldName = terms[0].field();
            highlightFields.add(fieldName);
            StringBuilder val = null;
            for (Term t : terms) {
                val = (val == null) ? new StringBuilder(t.text()) : val.append(" ").append(t.text());
            }
            String fieldValue = val.toString();
            if (ignoreTransformation) {
                result = prepareJSONObject(fieldName, fieldValue, (isProhibited ? 2 : 1), 102);
            } else {
                result = prepareJSONObject(fieldName, fieldValue.replaceAll(" ", ".*"), (isProhibited ? 14 : 13), 102);
            }
            if (DEFAULT_INDEX_FIELDS.contains(fieldName.toUpperCase())) {
                batchQuery.append(" ").append(fieldName).append(":").append("\"").append(fieldValue).append("\"");
            } else if (!isProhibited)
            {
                batchQuery.append(" ").append("MESSAGE".equals(fieldName) ? MSG_FIELD : COMMON_FIELD).append(":").append("\"").append(fieldValue).append("\"");
            }
            LOGGER.log(Level.FINER, "PhraseQuery = {0}", query);
        } else if (query instanceof TermRangeQuery) {
            TermRangeQuery ran = (TermRangeQuery) query;
            int type = 102;
            LOGGER.log(Level.FINER, "RANGE QUERY Field is {0} & Val is {1} TO {2} & INCL LOWER is {3} && INCL UP is {4}", new Object[]{ran.getField(), ran.getLowerTerm(), ran.getUpperTerm(), ran.includesLower(), ran.includesUpper()});
            String fieldName = ran.getField().toUpperCase();
            highlightFields.add(ran.getField());
            // An open lower end becomes the empty string and an open upper end becomes
            // Character.MAX_VALUE; in the batch text both stay as *.
            String lower = ran.getLowerTerm() != null ? ran.getLowerTerm().utf8ToString().trim() : "";
            String upper = ran.getUpperTerm() != null ? ran.getUpperTerm().utf8ToString().trim() : String.valueOf(Character.MAX_VALUE);
            String batchLower = ran.getLowerTerm() != null ? lower : "*";
            String batchUpper = ran.getUpperTerm() != null ? upper : "*";
            // Both ends numbers: the range is compared as numbers.
            if (getCriteriaType(lower) == 101 && getCriteriaType(upper) == 101) {
                type = 101;
            }
            // When both numeric bounds differ in length, the shorter one is zero-padded to the
            // longer one's length. For example, [5 TO 100] stores 005 and 100.
            if (type == 101 && lower.length() != upper.length()) {
                if (lower.length() > upper.length()) {
                    result = prepareJSONObject(ran.getField(), lower, getFormattedNumber(upper, lower.length()) + "", (isProhibited ? 10 : 5), type);
                } else {
                    result = prepareJSONObject(ran.getField(), getFormattedNumber(lower, upper.length()) + "", upper, (isProhibited ? 10 : 5), type);
                }
            } else {
                result = prepareJSONObject(ran.getField(), lower, upper, (isProhibited ? 10 : 5), type);
            }
            if (DEFAULT_INDEX_FIELDS.contains(fieldName)) {
                batchQuery.append(" ").append(fieldName).append(":").append("[").append(batchLower).append(" TO ").append(batchUpper).append("]");
            } else if (!isProhibited)
            {
                batchQuery.append(" ").append("MESSAGE".equals(fieldName) ? MSG_FIELD : COMMON_FIELD).append(":").append("[").append(batchLower).append(" TO ").append(batchUpper).append("]");
            }
        } else if (query instanceof PrefixQuery) {
            // Prefix terms become Starts With (3) or Prohibited Starts With (8). MESSAGE prefixes
            // become Contains (4) or Prohibited Contains (9) unless ignoreTransformation is set.
            PrefixQuery pQuery = ((PrefixQuery) query);
            Term term = pQuery.getPrefix();
            LOGGER.log(Level.FINER, "PREFIX Query Field is {0} & Val is {1}", new Object[]{term.field(), term.text()});
            String fieldName = term.field().toUpperCase();
            highlightFields.add(term.field());
            result = prepareJSONObject(term.field(), term.text(), (isProhibited ? ((ignoreTransformation || !"MESSAGE".equals(fieldName)) ? 8 : 9) : ((ignoreTransformation || !"MESSAGE".equals(fieldName)) ? 3 : 4)), getCriteriaType(term.text()));

            // prohibited conditions go into the batch search query only for default index fields
            if (DEFAULT_INDEX_FIELDS.contains(fieldName) || !isProhibited) {
                // The prefix text is run through KEYWORD_ANALYZER, and every token is joined with
                // AND in the batch text, with the trailing * attached to the last token. For
                // example, tokens a and b give " (FIELD:a AND FIELD:b*)".
                String[] analyzedTokens = getAnalyzedStrArr(fieldName, term.text());
                String critFieldName = (DEFAULT_INDEX_FIELDS.contains(fieldName)) ? fieldName : ("MESSAGE".equals(fieldName) ? MSG_FIELD : COMMON_FIELD);
                batchQuery.append(" (");
                for (String tokenStr : analyzedTokens) {
                    batchQuery.append(critFieldName).append(":").append(tokenStr).append(" AND ");
                }
                batchQuery.delete(batchQuery.length() - 5, batchQuery.length());
                batchQuery.append("*)");
            }
        } else if (query instanceof WildcardQuery) {
            WildcardQuery wQuery = ((WildcardQuery) query);
            Term term = wQuery.getTerm();
            // For the regex form, ? becomes . and * becomes .*; any other regex metacharacter in
            // the text is kept as it is. For example, err*r? becomes err.*r.
            String replacedVal = term.text().replaceAll("\\?", ".").replaceAll("\\*", ".*");
            LOGGER.log(Level.FINER, "WildCard Query Field is {0} & Val is {1}", new Object[]{term.field(), term.text()});
            String fieldName = term.field().toUpperCase();
            highlightFields.add(term.field());

            // With ignoreTransformation set, a leading star turns the pattern into plain text:
            // *abc* becomes Contains abc and *abc becomes Ends With abc, or their negated forms.
            if (ignoreTransformation && term.text().indexOf("*") == 0) {
                if (term.text().endsWith("*")) {
                    result = prepareJSONObject(term.field(), term.text().substring(1, term.text().length() - 1), (isProhibited ? 9 : 4), 102);
                } else {
                    result = prepareJSONObject(term.field(), term.text().substring(1), (isProhibited ? 16 : 15), 102);
                }
            } else {
                result = prepareJSONObject(term.field(), replacedVal, (isProhibited ? 14 : 13), 102);
                try {
                    // origvalue keeps the wildcard text as typed, next to the regex value.
                    result.put("origvalue", term.text());
                } catch (JSONException ex) {
                    Logger.getLogger(JSONCriteriaHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            // prohibited conditions go into the batch search query only for default index fields
            if (DEFAULT_INDEX_FIELDS.contains(fieldName) || !isProhibited) {
                String critFieldName = (DEFAULT_INDEX_FIELDS.contains(fieldName)) ? fieldName : ("MESSAGE".equals(fieldName) ? MSG_FIELD : COMMON_FIELD);
                batchQuery.append(" ");
                // The wildcard text is split by the analyzer, and each token gets the field
                // prefix, with * and ? kept next to their tokens.
                String expandedQueryStr = formTokenBasedWildCardSearchStr(critFieldName, term.text(), false);
                batchQuery.append(expandedQueryStr);
            }
        } else {
            LOGGER.log(Level.WARNING, "UNHANDLED CLASS FOR QUERY is {0}", query.getClass());
        }
        return result;
    }

    /**
     * Returns the tokens KEYWORD_ANALYZER produces for the text, in order. reset must come before
     * incrementToken, as the TokenStream contract requires, and the stream is closed in every
     * case. An error while reading keeps the tokens read so far.
     */
    public static String[] getAnalyzedStrArr(String fieldName, String searchStr) throws IOException {
        List<String> analyzedList = new ArrayList();
        TokenStream ts = LuceneConstants.KEYWORD_ANALYZER.tokenStream(fieldName, new StringReader(searchStr));
        CharTermAttribute charTermAttribute = ts.addAttribute(CharTermAttribute.class);
        ts.reset();
        try {
            while (ts.incrementToken()) {
                analyzedList.add(charTermAttribute.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ts != null) {
                try {
                    ts.close();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
        String arr[] = new String[analyzedList.size()];
        return (String[]) analyzedList.toArray(arr);
    }

    /**
     * Rebuilds a wildcard value as a bracketed batch clause. Each token is located in the original
     * text after the previous one. Between two tokens, a * or ? is copied and keeps the next token
     * attached without a field prefix, while any other character becomes a space that starts a new
     * field:token. Wildcards after the last token are kept; those before the first are dropped. If
     * the tokens are ab, cd and ef, "ab*cd ef" gives "(FIELD:ab*cd FIELD:ef)".
     */
    public static String formTokenBasedWildCardSearchStr(String fieldName, String value, boolean isBatch) throws IOException {
        int start = 0;
        boolean appendFieldName = true;
        TokenStream ts = LuceneConstants.KEYWORD_ANALYZER.tokenStream(fieldName, new StringReader(value));
        ts.addAttribute(OffsetAttribute.class);
        CharTermAttribute charTermAttribute = ts.addAttribute(CharTermAttribute.class);
        StringBuilder sbf = new StringBuilder("(");
        try {
            ts.reset();
            while (ts.incrementToken()) {
                String tokenStr = charTermAttribute.toString();
                int nextTokenStart = value.indexOf(tokenStr, start);
                if (start > 0) {
                    int limit = (nextTokenStart - start);
                    for (int i = 0; i < limit; i++) {
                        char c = value.charAt(start + i);
                        if (wildcards.contains(c)) {
                            sbf.append(c);
                            appendFieldName = false;
                        } else {
                            sbf.append(" ");
                            appendFieldName = true;
                        }
                    }
                }
                if (appendFieldName) {
                    sbf.append(fieldName).append(":");
                }
                sbf.append(tokenStr);
                start = nextTokenStart + tokenStr.length();

            }
            if (start < value.length()) {
                int limit = (value.length() - start);
                for (int i = 0; i < limit; i++) {
                    char c = value.charAt(start + i);
                    if (wildcards.contains(c)) {
                        sbf.append(c);
                    }
                }
            }
            sbf.append(")");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ts != null) {
                try {
                    ts.close();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
        return sbf.toString();
    }

    /**
     * Zero-pads a whole number to at least the given number of digits, so ("5", 3) gives 005. Text
     * that does not parse as a long throws.
     */
    private String getFormattedNumber(String num, int digits) {
        NumberFormat numFormat = NumberFormat.getNumberInstance();
        numFormat.setGroupingUsed(false);
        numFormat.setMinimumIntegerDigits(digits);
        return numFormat.format(Long.parseLong(num));
    }

    /**
     * Turns one boolean clause list into a criteria group. With more than one clause the top group
     * takes its AND (111) or OR (100) logic from the first clause's required or prohibited flag,
     * swapped when the group is negated. A single clause
     * returns that clause's own object with no wrapping group.
     */
    private JSONObject constructJSONObjForQueryStr(BooleanClause[] clauseArr, boolean inputProhibited, boolean ignoreTransformation) throws IOException {

        JSONObject inputJsonObj = new JSONObject();
        JSONArray finalJsonArr = null;

        if (clauseArr.length > 1) {
            try {
                finalJsonArr = new JSONArray();
                inputJsonObj.put("isArr", true);
                inputJsonObj.put("logic", (clauseArr[0].isRequired() || clauseArr[0].isProhibited()) != inputProhibited ? 111 : 100); //AND/OR
                inputJsonObj.put("crit", finalJsonArr);
            } catch (Exception e) {
                e.printStackTrace();;
            }
        }
        // Remembers the last joiner written to the batch text, so it can be trimmed off the end
        // after the loop.
        String prevUsedCondition = "";
        boolean prevConditionisAND = false;
        // The array currently receiving clauses. It stays null for a single clause, so that
        // clause's object is returned directly.
        JSONArray inputJsonArr = finalJsonArr;
        
        for (int i = 0; i < clauseArr.length; i++) {
            BooleanClause booleanClause = clauseArr[i];
            boolean isProhibited = booleanClause.isProhibited();
            boolean isAND = booleanClause.isRequired() || isProhibited;
            Query innerQuery = booleanClause.getQuery();

            int batchQueryLen = batchQuery.length();
            // The clause's own prohibited flag flips the inherited negation, so a prohibited
            // clause inside a negated group is converted as not negated.
            JSONObject result = constructJSONObjForQueryStr(innerQuery, inputProhibited != isProhibited, ignoreTransformation);
            // Only clauses that wrote batch text get a joiner, and prohibited clauses never get
            // one. An optional clause's OR is padded with two spaces.
            if (!isProhibited && batchQuery.length() > batchQueryLen) { // join the appended batch query part with the clause operator
                prevUsedCondition = booleanClause.isRequired() ? " AND " : " OR  ";
                batchQuery.append(prevUsedCondition);
            }
            
            // Start a nested group whenever the AND/OR operator changes between clauses
            boolean operatorChanged = false;
            // Each change between required (or prohibited) and optional clauses opens a new nested group, and
            // later clauses go into it. For example, the flags required, required, optional give
            // {logic 111, crit:[a, b, {logic 100, crit:[c]}]}. A further change nests one level
            // deeper again.
            if (i == 0) {
                prevConditionisAND = isAND;
            } else if (prevConditionisAND != isAND) {
                prevConditionisAND = isAND;
                operatorChanged = true;
            }
            
            // Empty results, such as those from match-all or unhandled queries, are dropped and
            // join no group.
            if (result != null && result.length() > 0) {
                if (inputJsonArr != null) {
                    if (operatorChanged) {
                        inputJsonArr = new JSONArray();
                        JSONObject tmpJsonObj = new JSONObject();
                        try {
                            tmpJsonObj.put("isArr", true);
                            // The new group's logic follows this clause, and is swapped under
                            // negation the same way as the top group's.
                            tmpJsonObj.put("logic", isAND != inputProhibited ? 111 : 100); //AND/OR
                            tmpJsonObj.put("crit", inputJsonArr);
                        } catch (Exception e) {
                            e.printStackTrace();;
                        }
                        finalJsonArr.put(tmpJsonObj);
                        finalJsonArr = inputJsonArr;
                    }

                    //mark nested criteria arrays
                    if (result.optBoolean("isArr")) {
                        try {
                            result.put("sameGroup", true);
                        } catch (JSONException ex) {
                            Logger.getLogger(JSONCriteriaHandler.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    inputJsonArr.put(result);
                } //booleanArr having only one condition
                else {
                    inputJsonObj = result;
                }
            }
        }

        // A top group left with exactly one child is replaced by that child. Nested groups with
        // one child stay as they are.
        JSONArray arr = inputJsonObj.optJSONArray("crit");
        if (arr != null && arr.length() == 1) {
            try {
                inputJsonObj = arr.getJSONObject(0);
            } catch (JSONException ex) {
                Logger.getLogger(JSONCriteriaHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Cuts the joiner appended after the last joined clause off the end of the batch text,
        // when the batch text still ends with it.
        if (prevUsedCondition.length() > 0 && batchQuery.toString().endsWith(prevUsedCondition)) {
            batchQuery.replace(batchQuery.length() - prevUsedCondition.length(), batchQuery.length(), "");
        }
        return inputJsonObj;
    }

    /**
     * Builds a leaf with a single comparison value; isCriteriaMatched reads it for every condition
     * except 5 and 10.
     */
    private JSONObject prepareJSONObject(String key, String val, int condition, int critType) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("isArr", false);
            obj.put("key", key)
                    .put("value", val)
                    .put("condi", condition)
                    .put("type", critType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Builds a range leaf; isCriteriaMatched reads value1 and value2 only for conditions 5 and 10.
     */
    private JSONObject prepareJSONObject(String key, String firstVal, String lastVal, int condition, int critType) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("isArr", false);
            obj.put("key", key)
                    .put("value1", firstVal)
                    .put("value2", lastVal)
                    .put("condi", condition)
                    .put("type", critType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Returns 101 when the whole text parses as a long, such as -42. It returns 102 otherwise,
     * including for decimals like 4.2 and for numbers outside the long range.
     */
    private int getCriteriaType(String val) {
        try {
            Long.parseLong(val);
            return 101; // Number 
        } catch (NumberFormatException nfe) {
            return 102; // String
        }
    }

    @Override
    public String toString() {
        return "Criteria JSON = " + critObj + " & batchSearchQuery = " + batchSearchQuery;
    }
}
