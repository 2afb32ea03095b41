/*
 * Turns a JSON alert-criteria tree into Java source for a generated class whose static
 * checkAlertCriteria(Map) method decides whether one log record matches an alert profile. The
 * constructor drives the build. constructCriteriaString walks the tree recursively and turns each
 * leaf into a boolean expression over an args array, appending log keys to a shared key list and
 * regex Pattern field declarations to a field list. getMethodBody then wraps that expression in a
 * method that fills args from the log map. getConditionCriteria maps each numeric condition code
 * to a negation prefix, a comparison method and a joiner between values, and the results go to the
 * ClassTemplate base through its setters.
 */
package com.calvodex.ela.server.alert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.ClassTemplate;
import com.zoho.za.dae.utils.ElasticUtils;
import com.zoho.za.ela.alerts.AlertUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance describes one generated class, so pattern numbering and pattern deduplication are
 * scoped to that class through its instance fields.
 */
public class AlertProfileClassTemplate extends ClassTemplate {

    private static final Logger LOGGER = Logger.getLogger(AlertProfileClassTemplate.class.getName());
    /**
     * Directory passed to the base as the generated class's file location: server.home, then lib,
     * then AlertProfiles.
     */
    private static final String CLASS_FILE_LOCATION = System.getProperty("server.home") + File.separator + "lib" + File.separator + "AlertProfiles";
    /**
     * A LOGTYPE criterion is tested against both of these log fields, and a TYPE criterion against
     * both fields in the next array.
     */
    private static final String[] MULTIKEYS_FOR_LOGTYPE = {"FORMATID", "HOSTTYPE"};
    private static final String[] MULTIKEYS_FOR_TYPE = {"TYPE", "FACILITY"};
    /**
     * Declarations copied into every generated class; severity expressions refer to WIN_SEVERITY
     * and SYS_SEVERITY by name, so both fields must be present for the generated source to
     * compile.
     */
    private static final ArrayList<String> FIELDS_LIST = new ArrayList<String>();

    static {
        FIELDS_LIST.add("private static final java.util.List WIN_SEVERITY = com.zoho.za.ela.logsearch.criteria.JSONCriteriaHandler.WIN_SEVERITY;");
        FIELDS_LIST.add("private static final java.util.List SYS_SEVERITY = com.zoho.za.ela.logsearch.criteria.JSONCriteriaHandler.SYS_SEVERITY;");
    }

    /**
     * Suffix for the next generated Pattern field name, so fields come out as pattern0, pattern1
     * and so on.
     */
    Integer patternCount = 0;
    /**
     * Maps the regex text to the name of the field that already compiles it, so a regex used by
     * several leaves is declared once.
     */
    Map<String, String> patternMap = new ConcurrentHashMap<String, String>();

    public AlertProfileClassTemplate(JSONObject critObject, String className, boolean writeClassToFile) {
        this.setClassName(className);
        this.setClassFileLocation(CLASS_FILE_LOCATION);
        this.setWriteToFile(writeClassToFile);
        ArrayList<String> newClassFieldList = new ArrayList<String>();
        ArrayList<String> keysList = new ArrayList<String>();
        // Each key appended to keysList at position i becomes args[i] in the generated method, so
        // the criteria must be built before getMethodBody sizes and fills the args array.
        String criteria = this.constructCriteriaString(keysList, critObject, newClassFieldList);
        // "&space;" markers in the finished expression are turned back into spaces only after all
        // splitting and escaping is done.
        criteria = criteria.replaceAll("&space;", " ");
        String methodBody = this.getMethodBody(keysList, criteria);
        // The generated method logs its timing through LOGGER, so the field is declared alongside
        // the Pattern fields gathered during criteria building.
        newClassFieldList.add("private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(" + className + ".class.getName());");
        newClassFieldList.addAll(FIELDS_LIST);
        this.setFields(newClassFieldList);
        this.setMethod(methodBody);
        LOGGER.log(Level.INFO, "Criteria for AlertProfileClass created using AlertProfileClassTemplate : {0} is {1}", new Object[]{className, criteria});
    }

    /**
     * Emits a static method that copies each listed log value into args, evaluates the criteria
     * expression once, and returns its result.
     */
    private String getMethodBody(ArrayList<String> keysList, String criteria) {
        StringBuilder checkCriteriaMethodBuilder = new StringBuilder();
        checkCriteriaMethodBuilder.append("public static boolean checkAlertCriteria (java.util.Map log) throws java.lang.Exception{");
        // startTime is pushed 20 ms ahead, so startTime <= endTime holds only when evaluation took
        // at least 20 ms. For example, a real start of 1000 is stored as 1020; an end of 1025 logs
        // 25 ms, while an end of 1010 logs nothing.
        checkCriteriaMethodBuilder.append("long startTime=java.lang.System.currentTimeMillis()+20L;\n");
        checkCriteriaMethodBuilder.append("String args[]=new String[" + keysList.size() + "];\n");
        for (int i = 0; i < keysList.size(); i++) {
            String key = keysList.get(i);
            // String.valueOf turns a missing key into the text "null", and the text is lowercased,
            // so no args entry is Java null; this is why the criteria test for "null" and why
            // criteria values are lowercased too.
            checkCriteriaMethodBuilder.append("\t\targs[" + i + "]=String.valueOf(log.get(\"" + toJavaStringContent(key) + "\")).toLowerCase();\n");
        }
        checkCriteriaMethodBuilder.append("\t\tif(" + criteria + "){\n");
        checkCriteriaMethodBuilder.append("long endTime=java.lang.System.currentTimeMillis();\n");
        checkCriteriaMethodBuilder.append("\t\t\tif(startTime <= endTime){LOGGER.log(java.util.logging.Level.FINE,\"check criteria end for " + this.getClassName() + " with timetaken {0} return true Log : {1}\", new Object[]{Long.valueOf(endTime-(startTime-20)), log.toString()});}\n");
        checkCriteriaMethodBuilder.append("\t\t\treturn true;\n");
        checkCriteriaMethodBuilder.append("\t\t}\n");
        checkCriteriaMethodBuilder.append("long endTime=java.lang.System.currentTimeMillis();\n");
        checkCriteriaMethodBuilder.append("\t\t\tif(startTime <= endTime){LOGGER.log(java.util.logging.Level.FINE,\"check criteria end for " + this.getClassName() + " with timetaken {0} return false Log : {1}\", new Object[]{Long.valueOf(endTime-(startTime-20)), log.toString()});}\n");
        checkCriteriaMethodBuilder.append("\t\treturn false;\n");
        checkCriteriaMethodBuilder.append("\t}");
        return checkCriteriaMethodBuilder.toString();
    }

    /**
     * Recursively builds one boolean expression for a criteria node and returns it. Every log
     * field the expression reads is appended to keyList, and every Pattern declaration it needs is
     * appended to newClassFieldList.
     */
    private String constructCriteriaString(ArrayList<String> keyList, JSONObject inputCritObj, ArrayList<String> newClassFieldList) {
        StringBuilder returnString = new StringBuilder();
        try {
            // A matchAll node ignores everything else and always matches.
            if (inputCritObj.optBoolean("matchAll")) {
                return "true";
            }
            boolean hasCritArr = inputCritObj.optBoolean("isArr");
            if (hasCritArr) {
                // Only logic 100 joins children with ||; any other value, including the default
                // 111, joins them with &&. For example, children A and B with logic 100 give "(A
                // || B)".
                int logicOperator = inputCritObj.has("logic") ? inputCritObj.getInt("logic") : 111; //111 is the default value.
                JSONArray innerCrit = inputCritObj.getJSONArray("crit");
                returnString.append("(");
                for (int i = 0; i < innerCrit.length(); i++) {
                    JSONObject innerObj = innerCrit.getJSONObject(i);
                    returnString.append(this.constructCriteriaString(keyList, innerObj, newClassFieldList));
                    if (i != innerCrit.length() - 1) {
                        if (logicOperator == 100) { //100 is the constant for OR
                            returnString.append(" || ");
                        } else {
                            returnString.append(" && ");
                        }
                    }
                }
                returnString.append(")");
            } else {
                // A missing value becomes the text "null" through String.valueOf before
                // lowercasing and escaping.
                String key = inputCritObj.optString("key", null);
                String value = String.valueOf(inputCritObj.optString("value", null)).toLowerCase();
                value = AlertUtils.getEscapedString(value);
                StringBuilder specialAlertStr = new StringBuilder();
                // A key listed in the special-field table takes precedence over every built-in
                // handling below.
                if (checkAndAddSpecialAlertCriteria(specialAlertStr, inputCritObj)) {
                    return specialAlertStr.toString();
                }
                if ("LOGTYPE".equals(key)) {
                    return handleMultiKeyBasedConstraintForCriteriaString(keyList, inputCritObj, MULTIKEYS_FOR_LOGTYPE, newClassFieldList);
                } else if ("TYPE".equals(key)) {
                    return handleMultiKeyBasedConstraintForCriteriaString(keyList, inputCritObj, MULTIKEYS_FOR_TYPE, newClassFieldList);
                } else if ("MESSAGE".equals(key)) {
                    return handleMultiKeyBasedConstraintForCriteriaString(keyList, inputCritObj, ElasticUtils.DEFAULT_MESSAGE_FIELDS, newClassFieldList);
                }
                // Values are split on commas first and "&comma;" is restored afterwards, so an
                // encoded comma stays inside one value: "a&comma;b,c" gives "a,b" and "c".
                String[] valueArr = value.trim().split(",");
                for (int i = 0; i < valueArr.length; i++) {
                    valueArr[i] = valueArr[i].replaceAll("&comma;", ",");
                }
                int condition = inputCritObj.getInt("condi");
                int type = inputCritObj.getInt("type");
                JSONObject conditionJSON = getConditionCriteria(condition);
                String conditionOperator = conditionJSON.optString("conditionOperator");
                String conditionMethod = conditionJSON.optString("conditionMethod", null);
                String conditionBetweenValues = conditionJSON.optString("conditionOperatorBetweenValues", null);
                /* severity is matched against the Windows or syslog severity list depending on the host type */
                if ("severity".equals(key.toLowerCase())) {
                    int argumentNumber = keyList.size();
                    keyList.add("HOSTTYPE");
                    returnString.append("(((\"windows\".equalsIgnoreCase(args[" + argumentNumber + "]))) ? (");
                    argumentNumber = argumentNumber + 1;
                    keyList.add(key);
                    StringBuilder severityString = new StringBuilder();
                    for (String sev : valueArr) {
                        // "any" ends the loop. Negated, it yields false; otherwise it yields a
                        // test that is always true, because concatenating "" never gives null.
                        if (sev.equalsIgnoreCase("any")) {
                            if (conditionOperator.equalsIgnoreCase("!")) {
                                severityString.append("false");
                            } else {
                                severityString.append("(args["+ argumentNumber +"]+\"\" != null)");
                            }
                            break;
                        }
                        // The joiner is appended only between values, never before the first one.
                        if (severityString.length() != 0) {
                            severityString.append(conditionBetweenValues);
                        }
                        severityString.append("((($SEVERITY_LIST$.indexOf(\"" + sev.trim() + "\") != -1) && " + conditionOperator + "(( (args[" + argumentNumber + "])" + conditionMethod + "($SEVERITY_LIST$.indexOf(\"" + sev.trim() + "\")+\"\"))) || (\"" + sev + "\"" + conditionMethod + "(args[" + argumentNumber + "]))))");
                    }
                    // One expression is built with a $SEVERITY_LIST$ placeholder and instantiated
                    // twice, once with each list name, for the two ternary branches.
                    returnString.append(severityString.toString().replaceAll("\\$SEVERITY_LIST\\$", "WIN_SEVERITY")).append(") : (").append(severityString.toString().replaceAll("\\$SEVERITY_LIST\\$", "SYS_SEVERITY")).append("))");
                    return returnString.toString();
                }
                // An ordinary leaf takes exactly one arg slot, at the index the key receives in
                // keyList.
                int argumentNumber = keyList.size();
                keyList.add(key);
                returnString.append("(");
                switch (condition) {
                    case 1:
                    case 2: {
                        for (String v : valueArr) {
                            // Before the first value returnString holds only "(", so a length of 1
                            // marks the first value, which takes no joiner.
                            if (returnString.length() != 1) {
                                returnString.append(conditionBetweenValues);
                            }
                            // Type 102 compares text with equalsIgnoreCase. Other types parse both
                            // sides as long after excluding "-" and "null"; text that still isn't
                            // numeric throws from checkAlertCriteria, which declares throws
                            // Exception.
                            if (type == 102) {
                                returnString.append("(" + conditionOperator + "((args[" + argumentNumber + "])" + conditionMethod + "(\"" + v.trim() + "\")))");
                            } else {
                                returnString.append("((args[" + argumentNumber + "] != null) && (!args[" + argumentNumber + "].equalsIgnoreCase(\"-\")) && (!args[" + argumentNumber + "].equalsIgnoreCase(\"null\")) && ");
                                returnString.append("(Long.parseLong(args[" + argumentNumber + "])");
                                // The numeric path expresses "not equal" with != instead of the
                                // "!" prefix; because condition 2 joins values with &&, the log
                                // value must differ from every listed value.
                                if (condition == 2) {
                                    returnString.append(" != ");
                                } else {
                                    returnString.append(" == ");
                                }
                                returnString.append("Long.parseLong(\"" + v.trim() + "\")))");
                            }
                        }
                        break;
                    }
                    case 15:
                    case 16:
                    case 8:
                    // Appending "" to args before startsWith or endsWith guards the call;
                    // conditions 8 and 16 add the "!" prefix.
                    case 3: /* 8, 3 - starts with, so always string, so no need to check the type */
                    {
                        for (String v : valueArr) {
                            if (returnString.length() != 1) {
                                returnString.append(conditionBetweenValues);
                            }
                            returnString.append("(" + conditionOperator + "((args[" + argumentNumber + "]+\"\")" + conditionMethod + "(\"" + v.trim() + "\")))");
                        }
                        break;
                    }
                    case 4:
                    case 6:
                    // Contains-type conditions 4, 6 and 7 carry no negation, so any listed
                    // substring is enough under the || joiner.
                    case 7: { /* 6, 7 - contains, so always string, so no need to check the type */
                        for (String v : valueArr) {
                            if (returnString.length() != 1) {
                                returnString.append(conditionBetweenValues);
                            }
                            returnString.append("((args[" + argumentNumber + "])" + conditionMethod + "(\"" + v.trim() + "\"))");
                        }
                        break;
                    }
                    case 5:
                    case 10: {
                        // A range reads value1 and value2 instead of the split value list. Type
                        // 101 checks an inclusive numeric range, so value1 "10", value2 "20" and
                        // log "15" match under condition 5; condition 10 negates the whole range.
                        // Other types compare the text lexically with compareTo.
                        value = AlertUtils.getEscapedString(inputCritObj.optString("value1", null).toLowerCase());
                        String value2 = AlertUtils.getEscapedString(inputCritObj.optString("value2", null).toLowerCase());
                        String[] values = new String[]{value, value2};
                        if (type == 101) {
                            if (values.length == 2) {
                                returnString.append("((args[" + argumentNumber + "] != null) && (!args[" + argumentNumber + "].equalsIgnoreCase(\"-\")) && (!args[" + argumentNumber + "].equalsIgnoreCase(\"null\")) && (" + conditionOperator + "(Long.parseLong(args[" + argumentNumber + "]) >= Long.parseLong(\"" + values[0] + "\") && Long.parseLong(args[" + argumentNumber + "]) <= Long.parseLong(\"" + values[1] + "\"))))");
                            }
                        } else {
                            returnString.append(conditionOperator + "((args[" + argumentNumber + "])" + conditionMethod + "(\"" + values[0] + "\") >= 0 && (args[" + argumentNumber + "])" + conditionMethod + "(\"" + values[1] + "\") <= 0 )");
                        }
                        break;
                    }
                    // Condition 9 always negates and always joins with &&, so every listed
                    // substring must be absent: "a,b" gives !contains("a") && !contains("b").
                    // Values here are not trimmed.
                    case 9: {
                        for (String v : valueArr) {
                            if (returnString.length() != 1) {
                                returnString.append(" && ");
                            }
                            returnString.append("(!((args[" + argumentNumber + "])" + conditionMethod + "(\"" + v + "\")))");
                        }
                        break;
                    }
                    // Less-than and greater-than are numeric only; any type other than 101
                    // compiles to a constant false.
                    case 11: {
                        if (type == 101) {
                            returnString.append("((args[" + argumentNumber + "] != null) && (!args[" + argumentNumber + "].equalsIgnoreCase(\"-\")) && (!args[" + argumentNumber + "].equalsIgnoreCase(\"null\")) &&  (Long.parseLong(args[" + argumentNumber + "]) < Long.parseLong(\"" + value + "\")))");
                        } else {
                            returnString.append("false");
                        }
                        break;
                    }
                    case 12: {
                        if (type == 101) {
                            returnString.append("((args[" + argumentNumber + "] != null) && (!args[" + argumentNumber + "].equalsIgnoreCase(\"-\")) && (!args[" + argumentNumber + "].equalsIgnoreCase(\"null\")) && (Long.parseLong(args[" + argumentNumber + "]) > Long.parseLong(\"" + value + "\")))");
                        } else {
                            returnString.append("false");
                        }
                        break;
                    }
                    case 13:
                    case 14: {
                        // Regex text comes from the value before lowercasing, so the pattern keeps
                        // its original case; matching is still case-insensitive through the
                        // compile flags.
                        String[] rawValueArr = AlertUtils.getEscapedString(String.valueOf(inputCritObj.optString("value", null))).trim().split(",");
                        int valueIndex = 0;
                        for (String v : valueArr) {
                            // The raw-value index advances before the empty check, so the raw and
                            // lowercased arrays stay aligned even when empty entries are skipped.
                            String rawValue = rawValueArr[valueIndex++].replaceAll("&comma;", ",");
                            if (v == null || v.trim().isEmpty()) {
                                continue;
                            }
                            if (returnString.length() != 1) {
                                returnString.append(conditionBetweenValues);
                            }
                            // The new name is used only when this regex text has not been seen
                            // before; otherwise the existing field is reused and the counter stays
                            // where it is.
                            String patternName = "pattern" + patternCount;
                            if (!patternMap.containsKey(rawValue)) {
                                String patternClassField = "private static final java.util.regex.Pattern " + patternName + "=java.util.regex.Pattern.compile(String.valueOf(\"" + rawValue + "\"), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE);";
                                newClassFieldList.add(patternClassField);
                                patternMap.put(rawValue, patternName);
                                patternCount++;
                            } else {
                                patternName = patternMap.get(rawValue);
                            }
                            // find() matches the pattern anywhere in the value, after the "-" and
                            // "null" guards; condition 14 negates the whole test.
                            returnString.append("(" + conditionOperator + "(((args[" + argumentNumber + "] != null) && (!args[" + argumentNumber + "].equalsIgnoreCase(\"-\")) && (!args[" + argumentNumber + "].equalsIgnoreCase(\"null\"))) && " + patternName + ".matcher(String.valueOf(args[" + argumentNumber + "])).find()))");
                        }
                        break;
                    }
                    // Tests only whether the log map has this key, ignoring any value; condition
                    // 18 negates the test.
                    case 17:
                    case 18:{
                        returnString.append(conditionOperator + conditionMethod + "(\"" + toJavaStringContent(key) + "\")");
                        break;
                    }
                }
                returnString.append(")");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnString.toString();
    }

    /**
     * Builds one parenthesised group per field in multiKeys, each with its own arg slot, testing
     * every listed value against that field.
     */
    private String handleMultiKeyBasedConstraintForCriteriaString(ArrayList<String> keyList, JSONObject inputCritObj, String[] multiKeys, ArrayList<String> newClassFieldList) {
        StringBuilder returnValue = new StringBuilder();
        try {
            String value = String.valueOf(inputCritObj.optString("value", null)).toLowerCase();
            value = AlertUtils.getEscapedString(value);
            int condition = inputCritObj.getInt("condi");
            // The value "any" always matches under condition 1 and never matches under any other
            // condition.
            if ("any".equals(value)) {
                if (condition == 1) {
                    returnValue.append("(true)");
                } else {
                    returnValue.append("(false)");
                }
                return returnValue.toString();
            }
            // The split also drops spaces after commas; regex conditions re-split the value before
            // lowercasing so the pattern text keeps its case.
            String[] criteriaArr = value.split(",\\s*");
            if (condition == 13 || condition == 14) {
                criteriaArr = AlertUtils.getEscapedString(String.valueOf(inputCritObj.optString("value", null))).split(",\\s*");
            }
            JSONObject conditionJSON = getConditionCriteria(condition);
            String conditionSymbol = conditionJSON.optString("conditionOperator");
            String conditionMethod = conditionJSON.optString("conditionMethod", null);
            String conditionBetweenValues = conditionJSON.optString("conditionOperatorBetweenValues", null);
            returnValue.append("(");
            for (String key : multiKeys) {
                int argumentNumber = keyList.size();
                keyList.add(key);
                // The first value of each field opens an extra parenthesis, which the ")" after
                // the null guards closes.
                String groupOpen = "(";
                for (String individualValue : criteriaArr) {
                    individualValue = individualValue.replaceAll("&comma;", ",");
                    if ((condition == 13 || condition == 14) && individualValue.trim().isEmpty()) {
                        continue;
                    }
                    // After the first field returnValue is longer than "(", so the same joiner
                    // also links the field groups. For example, LOGTYPE "a" with condition 1 gives
                    // a FORMATID group || a HOSTTYPE group, while negated conditions require every
                    // field to pass.
                    if (returnValue.length() != 1) {
                        returnValue.append(conditionBetweenValues);
                    }
                    if (condition == 13 || condition == 14) {
                         String patternName = "pattern" + patternCount;
                         if (!patternMap.containsKey(individualValue)) {
                             String patternClassField = "private static final java.util.regex.Pattern " + patternName + "=java.util.regex.Pattern.compile(String.valueOf(\"" + individualValue + "\"), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE);";
                             newClassFieldList.add(patternClassField);
                             patternMap.put(individualValue, patternName);
                             patternCount++;
                         } else {
                             patternName = patternMap.get(individualValue);
                         }
                        returnValue.append("(" + groupOpen + conditionSymbol + patternName + ".matcher(String.valueOf(args[" + argumentNumber + "])).find())");
                    } else if (condition == 17 || condition == 18) {
                        returnValue.append("(" + conditionSymbol + conditionMethod + "(\"" + toJavaStringContent(key) + "\"))");
                    }
                    else {
                        returnValue.append("(" + groupOpen + conditionSymbol + "((args[" + argumentNumber + "]))" + conditionMethod + "(\"" + individualValue + "\"))");
                    }
                    groupOpen = "";
                }
                // Message fields skip the guards against null, "-" and "null" text.
                if (!inputCritObj.optString("key").equalsIgnoreCase("Message")) {
                    returnValue.append(" && (args[" + argumentNumber + "] != null) && (!args[" + argumentNumber + "].equalsIgnoreCase(\"-\")) && (!args[" + argumentNumber + "].equalsIgnoreCase(\"null\"))");
                }
                returnValue.append(")");
            }
            returnValue.append(")");
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return returnValue.toString();
    }

    /**
     * Escapes text for use inside a generated Java string literal. Backslash and double quote get
     * a backslash; control characters and DEL become three-digit octal escapes, so a newline (10)
     * becomes \012. Null input becomes the text "null".
     */
    private static String toJavaStringContent(String text) {
        String source = String.valueOf(text);
        StringBuilder builder = new StringBuilder(source.length());
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (c == '\\' || c == '"') {
                builder.append('\\').append(c);
            } else if (c < 0x20 || c == 0x7f) {
                builder.append(String.format("\\%03o", (int) c));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * The same set of codes, 2, 8, 9, 10, 14, 16 and 18, gets both the "!" prefix and the &&
     * joiner, so a negated list must hold for every value. Condition 16, for instance, yields "!",
     * ".endsWith" and " && ". Codes not named here get ".equals", no prefix and " || ".
     */
    private JSONObject getConditionCriteria(int condition) {
        JSONObject returnJSON = new JSONObject();
        String conditionOperator = "";
        String conditionBetweenValues = " || ";

        if (condition == 2 || condition == 9 || condition == 16 || condition == 8 || condition == 14 || condition == 10 || condition == 18) {
            conditionOperator = "!";
        }
        String conditionMethod = ".equals";
        if (condition == 2 || condition == 1) { /* if condition is is Not equals To then !, It is is fild not to equals to given vlaue. and &&*/
            conditionMethod = ".equalsIgnoreCase";
        } else if ((condition == 9 || condition == 4 || condition == 7 || condition == 6)) { /* if condition is Not contains & does not contain then  !, It is is fild does not  contain given vlaue. and &&*/
            conditionMethod = ".contains";
        } else if ((condition == 16 || condition == 15)) {
            conditionMethod = ".endsWith";
        } else if (condition == 8 || condition == 3) { /* if condition is (NOT) Starts with then !, It is is fild not to equals to given vlaue. and &&*/
            conditionMethod = ".startsWith";
        } else if (condition == 5 || condition == 10) {
            conditionMethod = ".compareTo";
        } else if (condition == 17 || condition == 18) {
            conditionMethod = "log.containsKey";
        }

        if ((condition == 2 || condition == 16 || condition == 8 || condition == 14 || condition == 10 || condition == 9 || condition == 18)) {
            conditionBetweenValues = " && ";
        }
        try {
            returnJSON.put("conditionOperator", conditionOperator);
            returnJSON.put("conditionMethod", conditionMethod);
            returnJSON.put("conditionOperatorBetweenValues", conditionBetweenValues);
        } catch (JSONException jse) {
            jse.printStackTrace();
        }
        return returnJSON;
    }

    /**
     * Reads the whole SpecialAlertFieldDetails table on each call and filters its rows on
     * FIELD_NAME against the criterion key. If a row is found, the first one supplies the class
     * and method named in a generated call that receives the log map, the escaped but not
     * lowercased value, and the condition code. It returns false when no row matches or the lookup
     * fails, so the caller goes on with normal handling.
     */
    private boolean checkAndAddSpecialAlertCriteria(StringBuilder returnString, JSONObject innerObj) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SpecialAlertFieldDetails"));
        selectQuery.addSelectColumn(Column.getColumn("SpecialAlertFieldDetails", "*"));
        try {
            String key = innerObj.optString("key", null);
            DataObject specialAlertDO = PersistenceDBUtil.getPersistence().get(selectQuery);
            Iterator specialAlertIt = specialAlertDO.getRows("SpecialAlertFieldDetails", new Criteria(Column.getColumn("SpecialAlertFieldDetails", "FIELD_NAME"), key, 0));
            if (!specialAlertIt.hasNext()) {
                return false;
            }
            Row specialAlertRow = (Row) specialAlertIt.next();
            String criteriaClass = specialAlertRow.get("CRITERIA_CLASS").toString();
            String criteriaMethod = specialAlertRow.get("CRITERIA_METHOD").toString();
            String value = String.valueOf(innerObj.optString("value", null));
            value = AlertUtils.getEscapedString(value);
            int condition = innerObj.getInt("condi");
            returnString.append(criteriaClass + "." + criteriaMethod + "(log, \"" + value + "\", " + condition + ")");
            return true;
        } catch (JSONException | DataAccessException e) {
            e.printStackTrace();
        }
        return false;
    }
}
