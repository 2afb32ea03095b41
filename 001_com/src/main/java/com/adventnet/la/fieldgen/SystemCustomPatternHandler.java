/*
 * Keeps the custom log-type regex configuration both in memory and in an XML file under the
 * server's conf directory, and applies it to incoming log records. On first use the singleton
 * parses that file into CustomLogTypePatterns objects held in logTypePatternMap, keyed by format
 * id or by name when a type has no id, and registers the built-in common patterns. If the file is
 * missing, only the built-in patterns are registered. The editing methods change a map entry and
 * the matching DOM node, found by XPath, then rewrite the whole file through writeToFile. Format
 * ids, names and database rows come from a LogFormatHandler that setLogFormatHandlerObj must
 * supply first. At ingest time getFormatId resolves or creates a log type for a record, and parse
 * runs that type's patterns over the message.
 */
package com.adventnet.la.fieldgen;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.code.regexp.NamedMatcher;
import com.google.code.regexp.NamedPattern;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SystemCustomPatternHandler {

    private static final Logger LOG = Logger.getLogger(SystemCustomPatternHandler.class.getName());

    /**
     * Absolute location of the XML file that is read at startup and rewritten by writeToFile: the
     * server.home system property followed by server, conf and CustomPatterns.xml, joined with the
     * platform separator.
     */
    private final String patternFilePath = System.getProperty("server.home") + File.separator + "server" + File.separator + "conf" + File.separator + "CustomPatterns.xml";
    /**
     * Created lazily by getInstance; that method is synchronized, so concurrent first calls build
     * just one handler.
     */
    private static SystemCustomPatternHandler patternHandlerInstance = null;

    /**
     * In-memory pattern sets per log type. The key is the format id as a decimal string when the
     * type has one (for example "12"), otherwise the log type name. getPatternMapKey,
     * getNewLogTypeElement and visitLogType all build keys this way. Insertion order is kept, so
     * listings and tracker output follow file order and then creation order.
     */
    private LinkedHashMap<String, CustomLogTypePatterns> logTypePatternMap = null;
    /**
     * Root of the DOM mirror of the pattern file. Mutating methods edit this tree and then
     * serialise rootElement back to disk. It stays null when no file existed at startup, until a
     * method builds a fresh SystemPatterns root.
     */
    private Element rootElement = null;
    private Document rootDocument = null;
    /**
     * Shared XPath evaluator for all //LogType lookups. It is set while visiting the file, or at
     * the end of the constructor when nothing set it.
     */
    private XPath xpath = null;
    /**
     * Source of format ids, names and database rows. It is null until setLogFormatHandlerObj runs,
     * so every method that delegates to it needs that call first.
     */
    private LogFormatHandler formatHandler = null;
    /**
     * Runs regex matching under a time limit; matchPattern uses it with a 1500 ms bound.
     */
    private TimedPatternValidator tpvObj = null;

    /**
     * Set once a DefaultPatterns element has been read from the file or written into it, so
     * populateDefaultPatterns adds that element a single time.
     */
    boolean defaultPatternsVisited = false;
    /**
     * Built-in patterns shared by all types. The list index plus one becomes the pattern ID (1 to
     * 6), and each regex's named groups become its Fields list, for example IPAddress and Port for
     * the first entry.
     */
    private List<String> defaultPatternRegexes = Arrays.asList(
            "(?sm)(?<IPAddress>(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}" + "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?))(?:[\\\\/](?<Port>\\d+))?",
            "(?ism)(?<MACAddress>(?:[0-9a-f][0-9a-f]:){5}(?:[0-9a-f][0-9a-f]))",
            "(?ism)(?<Email>[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4})",
            "(?sm)(?<Url>(?:mailto\\:|(?:news|(?:ht|f)tp(?:s?))\\://){1}\\S+)",
            "(?ism)(?<UserName>user\\s*name\\s*:?=?\\s*(?:\"([^\"]+)\"|[^\\s+]))",
            "(?ism)(?<Exception>\\s*(?:\\w+\\.)*\\w+exception)(?:.+?(?:at\\s+)(?<Exception_Class>.+?)"
            + "(?:\\.)(?<Exception_Method>[^\\.]*)[\\(].*?(?<Exception_Line>\\d+))?"
    );

    /**
     * Loads the configuration once. The constructor is private, so the instance comes only from
     * getInstance.
     */
    private SystemCustomPatternHandler() {
        logTypePatternMap = new LinkedHashMap<>();
        // With an existing file, parsing rebuilds the map and registers common patterns. If the
        // file had no DefaultPatterns element, populateDefaultPatterns then appends one holding
        // the built-in regexes and rewrites the file.
        if (new File(patternFilePath).exists()) {
            parseXML();
            if (!defaultPatternsVisited) {
                populateDefaultPatterns();
            }

        } else {
            // Without a file nothing is written here. The built-in regexes are only registered as
            // common patterns with IDs 1 to 6, and the file is first created by a later edit.
            for (int i = 0; i < defaultPatternRegexes.size(); i++) {
                try {
                    String s = defaultPatternRegexes.get(i);
                    NamedPattern np = NamedPattern.compile(s);
                    CustomLogTypePatterns.addCommonPatterns((i + 1), s, np.groupNames());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // parseXML sets xpath inside visitSystemPatterns; this line covers the no-file case and a
        // parse that failed before that point.
        if (xpath == null) {
            xpath = XPathFactory.newInstance().newXPath();
        }

        // Created after parsing; matchPattern relies on it.
        tpvObj = new TimedPatternValidator();
    }

    /**
     * The first call builds the handler, which reads the pattern file; later calls return the same
     * object.
     */
    public static synchronized SystemCustomPatternHandler getInstance() {
        if (patternHandlerInstance == null) {
            patternHandlerInstance = new SystemCustomPatternHandler();
        }
        return patternHandlerInstance;
    }

    /**
     * Appends a DefaultPatterns element that holds the six built-in regexes as Pattern children
     * with ID, Fields and a CDATA body. It then marks defaultPatternsVisited and rewrites the
     * file. It only writes the file; the regexes are registered as common patterns by the
     * constructor or by visitSystemPatterns.
     */
    private void populateDefaultPatterns() {
        // When no document is loaded, the pattern file is read from disk. A failure logs, leaves
        // rootElement null and skips adding the defaults.
        if (rootElement == null) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                rootDocument = factory.newDocumentBuilder().newDocument();
                rootElement = rootDocument.createElement("SystemPatterns");

                rootDocument = factory.newDocumentBuilder().parse(new File(patternFilePath));
                rootElement = rootDocument.getDocumentElement();

            } catch (Exception e) {
                e.printStackTrace();
                LOG.log(Level.SEVERE, "Error while creating DefaultPattern Element in {0}", patternFilePath);
                rootElement = null;
                return;
            }
        }
        Element defaultPatternsElement = rootDocument.createElement("DefaultPatterns");
        rootElement.appendChild(defaultPatternsElement);
        Element patternElement = null;

        for (int i = 0; i < defaultPatternRegexes.size(); i++) {
            try {
                String patrn = defaultPatternRegexes.get(i);
                NamedPattern np = NamedPattern.compile(patrn);
                patternElement = rootDocument.createElement("Pattern");
                // IDs are 1-based positions in defaultPatternRegexes, the same IDs that are given
                // to addCommonPatterns.
                patternElement.setAttribute("ID", (i + 1) + "");
                // Fields is the comma list of group names, for example IPAddress,Port.
                patternElement.setAttribute("Fields", getStringValOfList(np.groupNames()));
                // The regex goes into a CDATA section so that backslashes, angle brackets and
                // quotes are stored unescaped.
                CDATASection cdata = rootDocument.createCDATASection(patrn);
                patternElement.appendChild(cdata);
                defaultPatternsElement.appendChild(patternElement);

            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

        defaultPatternsVisited = true;
        writeToFile();
    }

    /**
     * Besides storing the handler, this drops tags that point at log types no longer in the map.
     * Call it once after getInstance, since many lookups delegate to the handler.
     */
    public void setLogFormatHandlerObj(LogFormatHandler formatHandler) {
        this.formatHandler = formatHandler;
        checkTaggingToDeletedType();
    }

    /**
     * Walks a copy of the keys. For each type tagged to a format id that has no map entry, the
     * tagging is removed from the DOM, the entry and the file. Keys that are names rather than
     * numbers fail Long.parseLong and are skipped through the catch.
     */
    private void checkTaggingToDeletedType() {
        List<String> logTypeKeys = new ArrayList<>(logTypePatternMap.keySet());
        for (String type : logTypeKeys) {
            CustomLogTypePatterns clp = logTypePatternMap.get(type);
            long mappingFormatId = clp.getMappingFormatId();
            if (mappingFormatId > -1) {
                if (logTypePatternMap.get(mappingFormatId + "") == null) {
                    try {
                        long fromFormatId = Long.parseLong(type);
                        deleteTagging(fromFormatId, mappingFormatId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public long getFormatIdForName(String formatName) {
        return formatHandler.getFormatIdForName(formatName);
    }

    /**
     * Resolves the key through getPatternMapKey, so a name that has a database id finds the
     * id-keyed entry.
     */
    public boolean isDefaultType(String logType, long formatId) {
        String key = getPatternMapKey(logType, formatId);
        CustomLogTypePatterns ltpObj = logTypePatternMap.get(key);
        if (ltpObj != null) {
            return ltpObj.isDefaultType();
        } else {
            return true; // By default it will be considered as Default Type
        }
    }

    public Map<Long, String> getIdVsLogTypeNameMap() {
        return formatHandler.getIdVsLogTypeNameMap();
    }

    public List getIndexedFields(String key) {
        return formatHandler.getIndexedFields(key);
    }

    /**
     * Looks up by id string only; types stored under a name are not found and report false.
     */
    public boolean isKeyValOrCsvType(long formatId) {
        CustomLogTypePatterns ltpObj = logTypePatternMap.get(formatId + "");
        if (ltpObj != null) {
            return ltpObj.isKeyValOrCsvType();
        } else {
            return false;
        }
    }

    /**
     * Convenience overloads of the four-argument getFormatId. They default the date-time pattern
     * to null and the key-value/CSV flag to false.
     */
    public long getFormatId(Hashtable data, String logTypeName) {
        return this.getFormatId(data, logTypeName, null, false);
    }

    public long getFormatId(Hashtable data, String logTypeName, boolean isKVPairOrCSV) {
        return this.getFormatId(data, logTypeName, null, isKVPairOrCSV);
    }

    public long getFormatId(Hashtable data, String logTypeName, String dateTimePattern) {
        return this.getFormatId(data, logTypeName, dateTimePattern, false);
    }

    /**
     * Resolves the format id for a record, creating a new log type when none matches. The message
     * is RAWLOG, else MESSAGE; with neither, -1 is returned. getExistingFormatId tries names and
     * then identity rules. Only when both fail is a row added through the format handler and a
     * LogType node, with the given date-time pattern and flag, built and written to the file.
     */
    public long getFormatId(Hashtable data, String logTypeName, String dateTimePattern, boolean isKVPairOrCSV) {
        long formatId = -1;
        String msg = (String) data.get("RAWLOG");
        if (msg == null) {
            msg = (String) data.get("MESSAGE");
        }

        if (msg == null) {
            LOG.log(Level.SEVERE, " FormatId is NULL for logTypeName {0}, whose message is {1}", new Object[]{logTypeName, msg});
            return formatId;
        }
        LOG.log(Level.FINER, " During getAvailableFormatId for logTypeName {0}, message is {1}", new Object[]{logTypeName, msg});
        if ((formatId = getExistingFormatId(logTypeName, msg)) > -1) {
            return formatId;
        }

        // The id returned by the database insert becomes the key of the new map entry and the
        // FormatId of the new node.
        formatId = formatHandler.addFormatDetailsInToTable(logTypeName);
        LOG.log(Level.FINER, "LogTypeName added into DB & the new formatId : {0}", formatId);
        constructNewLogTypeNode(logTypeName, formatId, dateTimePattern, isKVPairOrCSV);
        return formatId;
    }

    /**
     * Works like the creating branch of getFormatId but runs unconditionally. It records
     * origLogTypeName as OrigName, so getExistingFormatId can still match the type by that earlier
     * name.
     */
    public long getNewFormatId(String logTypeName, String origLogTypeName, String dateTimePattern, boolean isKVPairOrCSV) {
        long formatId = formatHandler.addFormatDetailsInToTable(logTypeName);
        LOG.log(Level.FINER, "LogTypeName added into DB & the new formatId : {0}", formatId);
        constructNewLogTypeNode(logTypeName, origLogTypeName, formatId, dateTimePattern, isKVPairOrCSV);
        return formatId;
    }

    private void constructNewLogTypeNode(String logTypeName, long formatId, boolean isKVPairOrCSV) {
        constructNewLogTypeNode(logTypeName, formatId, null, isKVPairOrCSV);
    }

    /**
     * Uses the log type name as its own original name.
     */
    private void constructNewLogTypeNode(String logTypeName, long formatId, String dateTimePattern, boolean isKVPairOrCSV) {
        constructNewLogTypeNode(logTypeName, logTypeName, formatId, dateTimePattern, isKVPairOrCSV);
    }

    /**
     * Adds a LogType node and its entry and sets OrigName. IsKVPairOrCSV is written only when
     * true, and DateTimeDetails only for a non-empty pattern; then the file is rewritten. When no
     * document existed, a new SystemPatterns root is built and written out, and the file is parsed
     * back so rootDocument matches the disk. Last, the built-in DefaultPatterns block is added if
     * the file still lacks it.
     */
    private void constructNewLogTypeNode(String logTypeName, String origLogTypeName, long formatId, String dateTimePattern, boolean isKVPairOrCSV) {
        boolean initRootDoc = false;
        DocumentBuilderFactory factory = null;
        if (rootElement == null) {
            try {
                factory = DocumentBuilderFactory.newInstance();
                rootDocument = factory.newDocumentBuilder().newDocument();
                rootElement = rootDocument.createElement("SystemPatterns");
                initRootDoc = true;

            } catch (Exception e) {
                e.printStackTrace();
                LOG.log(Level.SEVERE, "Error while creating DefaultPattern Element in {0}", patternFilePath);
            }
        }

        // getNewLogTypeElement already registers the entry and appends the node. Appending it
        // again only moves it to the end of the root's children, because DOM appendChild first
        // removes a node from its current place.
        Element logTypeElement = getNewLogTypeElement(logTypeName, formatId, 0, false);
        rootElement.appendChild(logTypeElement);
        // Looked up by id string. The entry is found when formatId is not negative, since
        // getNewLogTypeElement keys by id only then.
        CustomLogTypePatterns ltpObj = logTypePatternMap.get(formatId + "");
        ltpObj.setOrigLogTypeName(origLogTypeName);
        logTypeElement.setAttribute("OrigName", origLogTypeName);
        if (isKVPairOrCSV) {
            ltpObj.setKeyValOrCsvType(isKVPairOrCSV);
            logTypeElement.setAttribute("IsKVPairOrCSV", isKVPairOrCSV + "");
        }
        if (dateTimePattern != null && dateTimePattern.length() > 0) {
            addDateTimePatternIntoLogTypeNode(ltpObj, logTypeElement, dateTimePattern);
        }
        writeToFile();
        // Reload from disk only when this call built the document from scratch.
        if (initRootDoc) {
            try {
                rootDocument = factory.newDocumentBuilder().parse(new File(patternFilePath));
                rootElement = rootDocument.getDocumentElement();
            } catch (Exception ex) {
                Logger.getLogger(SystemCustomPatternHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        if (!defaultPatternsVisited) {
            populateDefaultPatterns();
        }
    }

    /**
     * Without a message only name matches apply; identity rules are not tried.
     */
    public long getExistingFormatId(String logTypeName) {
        return getExistingFormatId(logTypeName, null);
    }

    /**
     * First asks the format handler for the name's id. Failing that, it makes one pass over the
     * entries in insertion order. Each entry is tested for a case-insensitive match on its current
     * or original name. If that fails, and a message is given and the entry is untagged, its
     * identity rules are tested. The first entry that matches either way decides. Returns -1 when
     * nothing matches.
     */
    private long getExistingFormatId(String logTypeName, String msg) {
        long formatId = -1;
        if ((formatId = getFormatIdForName(logTypeName)) > -1) {
            return formatId;
        }

        List<CustomLogTypePatterns> ltpObjList = new ArrayList<>(); // To avoid Concurrent Mod Exception
        ltpObjList.addAll(logTypePatternMap.values());

        for (CustomLogTypePatterns ltpObj : ltpObjList) {
            if (logTypeName.equalsIgnoreCase(ltpObj.getLogTypeName())
                    || logTypeName.equalsIgnoreCase(ltpObj.getOrigLogTypeName())) {
                // Should handle the Deleted LogType's Tagged CustomLogTypePatterns Object
                LOG.log(Level.FINER, " FormatId : {0} directly got from existing CustomLogTypePattern Obj", ltpObj.getFormatId());
                long mappedFormatId = ltpObj.getMappingFormatId();
                // A name match on a tagged type resolves to its destination while that destination
                // still has an entry. Example: entry 20 tagged to 15 returns 15 while "15" is in
                // the map; once 15 is removed, 20 is returned.
                if (mappedFormatId > -1) {
                    CustomLogTypePatterns mappedObj = logTypePatternMap.get(mappedFormatId + "");
                    if (mappedObj != null) // Checking whether the mappedFormatId is yet to be deleted
                    {
                        return mappedFormatId;
                    }
                }
                return ltpObj.getFormatId();

            } else if (msg != null && ltpObj.getMappingFormatId() < 0) { // Tagged CustomLogTypePatterns Objects will not have FieldSpecificPatterns, hence no need to check
                boolean identityMatched = ltpObj.isIdentityMatched(msg);
                if (identityMatched) {
                    LOG.log(Level.FINER, " IdentityRules matched & it's FormatId : {0}", ltpObj.getFormatId());
                    return ltpObj.getFormatId();
                }
            }
        }

        return -1;
    }

    /**
     * Applies a log type's patterns to one record in place. The entry is found by FORMATID, else
     * HOSTTYPE, turned into a string, so it can match an id-keyed or a name-keyed type. Unknown
     * keys leave the record unchanged. A known key-value or CSV type gets KVPAIR set to 1 even
     * when the record then has no RAWLOG or MESSAGE, in which case no patterns run.
     */
    public void parse(Hashtable data) {
        Object key = data.get("FORMATID");
        if (key == null) {
            key = data.get("HOSTTYPE"); // If formatID is not available, using logType
        }

        LOG.log(Level.FINER, "While Parsing data in SystemCustomPatternHandler, key got : {0} & Hashtable = {1}", new Object[]{key, data});

        if (key != null) {
            CustomLogTypePatterns ltpObj = logTypePatternMap.get(key + "");
            if (ltpObj == null) {
                LOG.log(Level.FINER, "While Parsing, no entry avail in CustomLogTypePatterns for key  : {0}", key);
                return;
            }

            if (ltpObj.isKeyValOrCsvType()) {
                data.put("KVPAIR", 1);
            }

            String msg = (String) data.get("RAWLOG");
            if (msg == null) {
                msg = (String) data.get("MESSAGE");
                if (msg == null) {
                    LOG.log(Level.FINER, " MESSAGE in the Hashtable is null");
                    return;
                }
            }
            ltpObj.applyPatterns(data, msg);
        }

    }

    /**
     * Falls back to the format handler when the id has no map entry, so types known only to the
     * database still resolve to a name.
     */
    public String getLogTypeNameForFormatId(long formatId) {
        String logTypeName = null;
        CustomLogTypePatterns ltpObj = logTypePatternMap.get(formatId + "");
        if (ltpObj != null) {
            logTypeName = ltpObj.getLogTypeName();

        } else {
            logTypeName = formatHandler.getFormatNameForId(formatId);
        }

        return logTypeName;
    }

    /**
     * Turns a list's toString into a comma list by dropping brackets and all spaces: [IPAddress,
     * Port] becomes IPAddress,Port. Spaces or brackets inside a field name are lost as well.
     */
    private String getStringValOfList(List l) {
        return l.toString().replace("[", "").replace("]", "").replace(" ", "");
    }

    /**
     * Quotes a value for use in an XPath predicate. Without an apostrophe, the value is wrapped in
     * apostrophes. With an apostrophe but no double quote, it is wrapped in double quotes, so it's
     * becomes "it's". With both, the value is split on apostrophes and the pieces are joined with
     * a quoted apostrophe: a'b"c becomes concat('a', "'", 'b"c'). A null value is quoted as the
     * text null.
     */
    private static String xpathLiteral(String value) {
        String str = String.valueOf(value);
        if (str.indexOf('\'') < 0) {
            return "'" + str + "'";
        }
        if (str.indexOf('"') < 0) {
            return "\"" + str + "\"";
        }
        StringBuilder sb = new StringBuilder("concat(");
        // The -1 limit keeps empty pieces, so a leading or trailing apostrophe still produces its
        // joining "'" term.
        String[] parts = str.split("'", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(", \"'\", ");
            }
            sb.append("'").append(parts[i]).append("'");
        }
        return sb.append(")").toString();
    }

    /**
     * Negative ids, and ids without an entry, are never taggable.
     */
    public boolean isTaggable(long formatId) {
        if (formatId < 0) {
            return false;
        }
        CustomLogTypePatterns ltpObj = logTypePatternMap.get(formatId + "");
        if (ltpObj == null) {
            return false;
        }
        return ltpObj.isTaggable();
    }

    public boolean isTagged(long formatId) {
        CustomLogTypePatterns ltpObj = logTypePatternMap.get(formatId + "");
        if (ltpObj == null) {
            return false;
        }
        return ltpObj.isTagged();
    }

    /**
     * Lists the custom types that can be tag destinations. These are names from
     * CustomLogTypePatterns.getAllCustomLogTypeNames that have a database id and whose entry is
     * neither a default type nor itself tagged. Each goes into the result under its id with
     * LogType, FormatID, PatternsCount and Patterns. TagDestFormatIds lists the same ids except
     * excludeFormatId.
     */
    public JSONObject getAllTaggableLogTypeDetails(long excludeFormatId) {
        JSONObject result = new JSONObject();

        List<String> taggableFormatIds = new ArrayList<>();
        List<String> allCustomTypes = CustomLogTypePatterns.getAllCustomLogTypeNames();
        for (int i = 0; i < allCustomTypes.size(); i++) {
            String logTypeName = allCustomTypes.get(i);
            long formatId = formatHandler.getFormatIdForName(logTypeName);
            // Names that have no id in the database are skipped.
            if (formatId > -1) {
                CustomLogTypePatterns logTypePatternsObj = logTypePatternMap.get(formatId + "");
                if (!logTypePatternsObj.isDefaultType() && logTypePatternsObj.getMappingFormatId() == -1) {
                    JSONObject typeBasedJsonObj = new JSONObject();
                    try {
                        typeBasedJsonObj.put("LogType", logTypeName);
                        typeBasedJsonObj.put("FormatID", formatId);
                        List<String> allPatterns = logTypePatternsObj.getAllPatterns();
                        typeBasedJsonObj.put("PatternsCount", allPatterns.size());
                        JSONArray allPatternsArray = new JSONArray();
                        for (String pat : allPatterns) {
                            allPatternsArray.put(pat);
                        }
                        typeBasedJsonObj.put("Patterns", allPatternsArray);
                        if (formatId != excludeFormatId) {
                            taggableFormatIds.add(formatId + "");
                        }
                        // Stored under the id string, so the excluded id is still described in the
                        // result even though it is not offered as a destination.
                        result.put(formatId + "", typeBasedJsonObj);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        try {
            result.put("TagDestFormatIds", taggableFormatIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds the pattern-list view. For each entry, keyed by log type name, it holds
     * AvailCriterias, IsDefaultType, and the default criteria "-" details at top level (IdOrder
     * plus one object per pattern id). It also holds one sub-object per available criteria, built
     * the same way. LogTypesWithId pairs each name with its format id. A JSONException stops the
     * build, and the partly filled object is returned.
     */
    public JSONObject getJSONObjectForAllPatterns() {
        JSONObject patternList = new JSONObject();
        try {
            JSONArray logTypeWithId = new JSONArray();
            List<CustomLogTypePatterns> ltpObjList = new ArrayList<>(); // To avoid Concurrent Mod Exception
            ltpObjList.addAll(logTypePatternMap.values());
            for (CustomLogTypePatterns ltpObj : ltpObjList) {
                String logType = ltpObj.getLogTypeName();
                List<String> availCriterias = ltpObj.getAvailableCriterias();
                String patternOrder = ltpObj.getPatternOrder("-"); // Retrieving the patternOrder for DefaultPatterns (-)
                JSONObject typeId = new JSONObject();
                typeId.put("LogType", logType);
                typeId.put("FormatId", ltpObj.getFormatId());
                logTypeWithId.put(typeId);
                JSONObject logTypePatterns = new JSONObject();

                // Loads the AvailCriterias Details
                JSONArray availCritArr = new JSONArray();
                for (String crit : availCriterias) {
                    availCritArr.put(crit);
                }
                logTypePatterns.put("AvailCriterias", availCritArr);
                logTypePatterns.put("IsDefaultType", ltpObj.isDefaultType());

                // Loading the Details based on Criteria
                putPatternDetailsIntoJSONObj(ltpObj, patternOrder, logTypePatterns);
                for (String critStr : availCriterias) {
                    JSONObject critBasedObj = new JSONObject();
                    patternOrder = ltpObj.getPatternOrder(critStr);
                    putPatternDetailsIntoJSONObj(ltpObj, patternOrder, critBasedObj);
                    logTypePatterns.put(critStr, critBasedObj);
                }

                // Two entries with the same name share this key, so the later one replaces the
                // earlier.
                patternList.put(logType, logTypePatterns);
            }
            patternList.put("LogTypesWithId", logTypeWithId);

        } catch (JSONException ex) {
            Logger.getLogger(SystemCustomPatternHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        LOG.log(Level.FINER, "JSONObject for Pattern List Display is {0}", patternList);
        return patternList;
    }

    /**
     * Creates the database row and the XML node in one step, with no date-time pattern and not as
     * a key-value/CSV type. insertPatternDetails uses it to create a type.
     */
    public long addNewLogTypeIntoDBAndXML(String newLogTypeName) {
        long formatId = formatHandler.addFormatDetailsInToTable(newLogTypeName);
        constructNewLogTypeNode(newLogTypeName, formatId, false);
        return formatId;
    }

    /**
     * Expands a comma-separated id order into per-pattern details in that order; for example,
     * "3,1" adds keys "3" and "1" after IdOrder. An empty order adds nothing. A non-numeric id or
     * a failing lookup ends the loop in the catch, and the ids already added are kept.
     */
    private void putPatternDetailsIntoJSONObj(CustomLogTypePatterns ltpObj, String patternOrder, JSONObject inputObj) {
        if (patternOrder.length() > 0) {
            try {
                inputObj.put("IdOrder", patternOrder);
                String[] patternOrderArr = patternOrder.split(",");
                for (String id : patternOrderArr) {
                    int patternId = Integer.parseInt(id);
                    JSONArray fields = new JSONArray(ltpObj.getFieldNames(patternId));
                    JSONObject patternDetails = new JSONObject();
                    patternDetails.put("Pattern", ltpObj.getPattern(patternId)); // Loads Pattern Details
                    patternDetails.put("Fields", fields); // Loads Fields Details
                    patternDetails.put("IsIdentiRule", ltpObj.isIdentityRule(patternId)); // For Display setting High Light of the Pattern
                    patternDetails.put("openAttribute", ltpObj.getAttributesMap(patternId));
                    inputObj.put(patternId + "", patternDetails);
                }

            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Renames a log type in the file and in memory, and in the database too when the type is keyed
     * by id. The duplicate check looks only at map keys, and those are names only for types
     * without an id. For a name-keyed type the entry moves to the new name; for an id-keyed type
     * the key stays and formatHandler renames the row. Returns false when no LogType node is
     * found. An exception in the XML step is only printed, and the in-memory rename still happens.
     */
    public boolean changeLogTypeName(String logType, long formatId, String newLogTypeName) {
        if (logTypePatternMap.containsKey(newLogTypeName)) {
            // If LogType already exists, return false
            return false;

        }

        String key = getPatternMapKey(logType, formatId);
        String exprStr;
        boolean doDBUpdate = false;
        // key equals logType only when neither formatId nor the handler supplies an id. The node
        // then has no FormatId and is found by Name.
        if (key.equals(logType)) {
            exprStr = "//LogType[@Name=" + xpathLiteral(logType) + "]";
        } else {
            exprStr = "//LogType[@FormatId='" + key + "']";
            doDBUpdate = true;
        }
        try {
            XPathExpression expr = xpath.compile(exprStr);
            Element logTypeElem = (Element) expr.evaluate(rootDocument, XPathConstants.NODE);
            if (logTypeElem == null) {
                LOG.log(Level.WARNING, "During changeLogTypeName, Unable to find LogtypeElem for logtype {0} & formatId {1} with the expr {2}", new Object[]{logType, formatId, exprStr});
                return false;
            }

            logTypeElem.setAttribute("Name", newLogTypeName);
            writeToFile();

        } catch (Exception e) {
            e.printStackTrace();
        }

        CustomLogTypePatterns ltpObj;
        if (key.equals(logType)) {
            ltpObj = logTypePatternMap.remove(key);
            logTypePatternMap.put(newLogTypeName, ltpObj);

        } else {
            ltpObj = logTypePatternMap.get(key);
        }

        ltpObj.setLogTypeName(newLogTypeName);
        if (doDBUpdate) {
            formatHandler.changeFormatNameFromTable(Long.parseLong(key), newLogTypeName);
        }

        return true;

    }

    /**
     * Looks up by raw map key, meaning an id string for typed entries or a name otherwise, with no
     * id resolution.
     */
    public CustomLogTypePatterns getCustomLogTypePatternsObj(String logType) {
        return logTypePatternMap.get(logType);
    }

    /**
     * Returns a snapshot list that later map changes do not alter.
     */
    public List<CustomLogTypePatterns> getAllCustomPatternsObjList() {
        return new ArrayList<>(logTypePatternMap.values());
    }

    /**
     * Set after pattern or field changes, so callers can tell that cached field details are stale.
     * Nothing in this class resets it to false.
     */
    private boolean needToReloadFieldDetails = false;

    public boolean isNeedToReloadFieldDetails() {
        return this.needToReloadFieldDetails;
    }

    /**
     * Adds the pattern as a new CDATA child of the type's existing DateTimeDetails element and
     * stores it on the entry. Returns false when the type or that element is missing. Only
     * id-keyed types are found, because both lookups use formatId. On reload visitDateTimeDetails
     * keeps the last CDATA, which is this newest one.
     */
    public boolean updateDateTimePattern(long formatId, String dateTimePattern) {
        boolean status = false;
        CustomLogTypePatterns ltpObj = logTypePatternMap.get(formatId + "");
        if (ltpObj != null) {
            try {
                String exprStr = "//LogType[@FormatId='" + formatId + "']/DateTimeDetails";
                XPathExpression expr = xpath.compile(exprStr);
                Element datetimeElem = (Element) expr.evaluate(rootDocument, XPathConstants.NODE);
                if (datetimeElem != null) {
                    CDATASection cdata = rootDocument.createCDATASection(dateTimePattern);
                    datetimeElem.appendChild(cdata);
                    status = true;
                    ltpObj.setDateTimePattern(dateTimePattern);
                    writeToFile();
                } else {
                    LOG.log(Level.WARNING, "Unable to find datetimeElem during updateDateTimePattern for formatID {0}", formatId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    /**
     * Adds a DateTimeDetails child to a type by one of three routes. A known id gets it on its
     * existing node; if that node is not found, only a warning is logged. An unknown type with a
     * loaded document first gets a new LogType node. With no document at all, a fresh root is
     * built, addDateTimePatternIntoLogTypeNode writes it to the file, and the file is parsed back
     * into rootDocument.
     */
    public synchronized void addDateTimePattern(String logType, long formatId, String dateTimePattern) {
        CustomLogTypePatterns ltpObj = logTypePatternMap.get(formatId + "");
        if (ltpObj != null) {
            try {
                String exprStr = "//LogType[@FormatId='" + formatId + "']";
                XPathExpression expr = xpath.compile(exprStr);
                Element logTypeElem = (Element) expr.evaluate(rootDocument, XPathConstants.NODE);
                if (logTypeElem != null) {
                    addDateTimePatternIntoLogTypeNode(ltpObj, logTypeElem, dateTimePattern);

                } else {
                    LOG.log(Level.WARNING, "During addDateTimePattern, LogType Element for Expr {0} is NULL", exprStr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (rootElement != null) {
            // Registers the entry and appends the node. The id-string lookup below returns that
            // entry when formatId is not negative.
            Element logTypeElement = getNewLogTypeElement(logType, formatId, 0, false);
            ltpObj = logTypePatternMap.get(formatId + "");
            addDateTimePatternIntoLogTypeNode(ltpObj, logTypeElement, dateTimePattern);

        } else {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                rootDocument = factory.newDocumentBuilder().newDocument();
                rootElement = rootDocument.createElement("SystemPatterns");

                Element logTypeElement = getNewLogTypeElement(logType, formatId, 0, false);
                ltpObj = logTypePatternMap.get(formatId + "");
                addDateTimePatternIntoLogTypeNode(ltpObj, logTypeElement, dateTimePattern);

                rootDocument = factory.newDocumentBuilder().parse(new File(patternFilePath));
                rootElement = rootDocument.getDocumentElement();

            } catch (Exception e) {
                e.printStackTrace();
                LOG.log(Level.SEVERE, "Error while creating DefaultPattern Element in {0}", patternFilePath);
            }
        }

    }

    /**
     * Stores the pattern on the entry, appends a DateTimeDetails element with the pattern as
     * CDATA, and rewrites the file. Existing DateTimeDetails children are left in place.
     */
    private synchronized void addDateTimePatternIntoLogTypeNode(CustomLogTypePatterns ltPatternObj, Element logTypeElement, String dateTimePattern) {
        ltPatternObj.setDateTimePattern(dateTimePattern);
        Element dateTimeElem = rootDocument.createElement("DateTimeDetails");
        CDATASection cdata = rootDocument.createCDATASection(dateTimePattern);

        dateTimeElem.appendChild(cdata);
        logTypeElement.appendChild(dateTimeElem);
        writeToFile();
    }

    /**
     * Adds several patterns to one type under the default criteria "-", creating the type first
     * when the map has no entry for it. The key is the id string for a non-negative formatId, else
     * logType, and a missing logType is fetched from the format handler. A null or empty array
     * changes nothing and returns the current entry, which may be null.
     */
    public CustomLogTypePatterns insertMultiPatterns(String logType, long formatId, JSONArray patterns) {
        String key = formatId > -1 ? formatId + "" : logType;
        CustomLogTypePatterns logTypePatternsObj = logTypePatternMap.get(key);
        if (patterns != null && patterns.length() > 0) {
            // Before adding into XML File, need to check the CustomLogTypePatternObj availability in HashMap
            if (logTypePatternsObj == null) {

                // With no document yet, an empty SystemPatterns root is written to the file and
                // read back, so the new LogType node joins a tree that matches the file.
                if (rootElement == null) {
                    try {
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        rootDocument = factory.newDocumentBuilder().newDocument();
                        rootElement = rootDocument.createElement("SystemPatterns");
                        writeToFile();
                        rootDocument = factory.newDocumentBuilder().parse(new File(patternFilePath));
                        rootElement = rootDocument.getDocumentElement();

                    } catch (Exception e) {
                        e.printStackTrace();
                        LOG.log(Level.SEVERE, "Error while creating PatternDetails Element in {0}", patternFilePath);
                    }
                }

                if (logType == null && formatId > -1) {
                    logType = formatHandler.getFormatNameForId(formatId);
                }
                // For a new type the default-type flag comes from the format handler, not from the
                // caller.
                boolean isDefaultType = formatHandler.isDefaultType(logType, formatId);
                Element logTypeElement = getNewLogTypeElement(logType, formatId, 0, isDefaultType);
                rootElement.appendChild(logTypeElement);
                logTypePatternsObj = logTypePatternMap.get(key);

            }

            String exprStr;
            if (formatId > -1) {
                exprStr = "//LogType[@FormatId='" + formatId + "']";
                if (logType == null) {
                    logType = formatHandler.getFormatNameForId(formatId);
                    LOG.log(Level.FINER, " During insertPatternDetails with formatId {0}, logType got from DB is {1}", new Object[]{formatId, logType});
                }

            } else {
                exprStr = "//LogType[@Name=" + xpathLiteral(logType) + "]";
            }
            addMultiPatternsIntoLogTypeNode(logTypePatternsObj, exprStr, patterns, "-"); //For Multi Add cannot have specific criteria
        }

        return logTypePatternsObj;
    }

    /**
     * Resolves the type node and makes sure PatternDetails and the Criteria element for
     * criteriaStr exist. Each regex is then added with the next ids from the entry's counter.
     * Every pattern is marked as an identity rule and named General plus its id. The file is
     * written once at the end. Example: maxId 4 and three patterns give ids 5, 6 and 7 and a final
     * maxId attribute of 7. A regex that fails to compile ends the loop in the catch, and this
     * call does not rewrite the file.
     */
    private void addMultiPatternsIntoLogTypeNode(CustomLogTypePatterns logTypePatternsObj, String exprStr, JSONArray patterns, String criteriaStr) {
        try {
            XPathExpression expr = xpath.compile(exprStr);
            Element logTypeElement = (Element) expr.evaluate(rootDocument, XPathConstants.NODE);
            if (logTypeElement != null) {
                // Presets maxId to the first new id; after the loop it is overwritten with the
                // final counter.
                int newPatternId = (logTypePatternsObj.getMaxId() + 1);
                logTypeElement.setAttribute("maxId", newPatternId + "");

                String critPath;
                expr = xpath.compile(exprStr + "/PatternDetails");
                Element patternDetailsElem = (Element) expr.evaluate(rootDocument, XPathConstants.NODE);
                if (patternDetailsElem == null) {
                    patternDetailsElem = rootDocument.createElement("PatternDetails");
                    logTypeElement.appendChild(patternDetailsElem);
                }

                critPath = "Criteria[@Val=" + xpathLiteral(criteriaStr) + "]";
                expr = xpath.compile(exprStr + "/PatternDetails/" + critPath);
                Element critElem = (Element) expr.evaluate(rootDocument, XPathConstants.NODE);
                if (critElem == null) { // If a Criteria is not added, adding it
                    // A criteria created here has no JSON criteria body.
                    critElem = getNewCriteriaElement(criteriaStr, null);
                    patternDetailsElem.appendChild(critElem);
                }

                int len = patterns.length();
                for (int i = 0; i < len; i++) {
                    String pattern = patterns.getString(i);
                    LOG.log(Level.FINER, "Adding Pattern {0} to Existing LogType {1}", new Object[]{pattern, logTypePatternsObj.getLogTypeName()});
                    // Field names are the regex's named groups; a pattern with groups user and ip
                    // gives user,ip.
                    NamedPattern np = NamedPattern.compile(pattern);
                    List<String> fieldNames = np.groupNames();
                    addPatternDetailsIntoLogTypeNode(logTypePatternsObj, critElem, null, pattern, criteriaStr, criteriaStr, fieldNames, true, false);
                }
                logTypeElement.setAttribute("maxId", logTypePatternsObj.getMaxId() + "");
                this.needToReloadFieldDetails = true;
                writeToFile();

            } else {
                LOG.log(Level.WARNING, " LogType Element for Expr {0} is NULL", exprStr);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one pattern and returns the format id it was added under. When logTypeTobeCreated names
     * a type that did not exist, that is the new type's id. A tagged type's pattern is also added
     * to the type it is tagged to; the open attributes then go to the destination's pattern.
     */
    public long insertPatternDetails(String logType, long formatId, String patternName, String pattern, String criteriaStr, String jsonCriteriaStr, List fieldNames, boolean isIdentiRule, String logTypeTobeCreated, JSONObject openAttributeJSON) {
        // A type to be created replaces logType and formatId. An existing database type of that
        // name is reused rather than added again.
        if (logTypeTobeCreated != null) {
            long newFormatId = formatHandler.getFormatIdForName(logTypeTobeCreated);
            if (newFormatId < 0) {
                newFormatId = addNewLogTypeIntoDBAndXML(logTypeTobeCreated);
            }
            if (newFormatId > -1) {
                logType = logTypeTobeCreated;
                formatId = newFormatId;
                isIdentiRule = true; //Since only pattern is given, should have Identity Rule already
            }
        }

        int patternId = -1;
        String key, exprStr;

        // As elsewhere, a non-negative id selects the id key and a FormatId XPath; otherwise the
        // name and a Name XPath are used.
        if (formatId > -1) {
            key = formatId + "";
            exprStr = "//LogType[@FormatId='" + formatId + "']";
            if (logType == null) {
                logType = formatHandler.getFormatNameForId(formatId);
                LOG.log(Level.FINER, " During insertPatternDetails with formatId {0}, logType got from DB is {1}", new Object[]{formatId, logType});
            }

        } else {
            key = logType;
            exprStr = "//LogType[@Name=" + xpathLiteral(logType) + "]";
        }
        String attrLogType = logType;
        long attrFormatId = formatId;
        CustomLogTypePatterns logTypePatternsObj = logTypePatternMap.get(key);
        // Before adding into XML File, need to check the CustomLogTypePatternObj availability in HashMap
        if (logTypePatternsObj != null) {
            LOG.log(Level.FINER, "Adding Pattern {0} to Existing LogType {1}", new Object[]{pattern, logType});
            // Adds the pattern to this type. If the type is tagged, the same pattern is also added
            // to the destination type, and the destination's name, id and new pattern id then
            // receive the open attributes.
            patternId = addPatternsIntoLogTypeNode(exprStr, logTypePatternsObj, patternName, pattern, criteriaStr, jsonCriteriaStr, fieldNames, isIdentiRule);
            long taggedToFormat = logTypePatternsObj.getMappingFormatId();
            if (taggedToFormat > -1) {
                LOG.log(Level.FINER, "FormatId : {0} is mapped to FormatId : {1}. So creating pattern details into Mapped LogType", new Object[]{formatId, taggedToFormat});
                logTypePatternsObj = logTypePatternMap.get(taggedToFormat + "");
                if (logTypePatternsObj != null) {
                    exprStr = "//LogType[@FormatId='" + taggedToFormat + "']";
                    patternId = addPatternsIntoLogTypeNode(exprStr, logTypePatternsObj, patternName, pattern, criteriaStr, jsonCriteriaStr, fieldNames, isIdentiRule);
                    attrLogType = logTypePatternsObj.getLogTypeName();
                    attrFormatId = taggedToFormat;
                }

            }
        } else if (rootElement != null) {
            // An unknown type gets a new LogType node that holds this first pattern.
            patternId = createNewLogTypeElement(key, logType, formatId, patternName, criteriaStr, jsonCriteriaStr, pattern, fieldNames, isIdentiRule);

        } else {
            // With no document, the type node is built on a fresh root and written by
            // addPatternDetailsIntoLogTypeNode, and then the file is read back.
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                rootDocument = factory.newDocumentBuilder().newDocument();
                rootElement = rootDocument.createElement("SystemPatterns");
                patternId = createNewLogTypeElement(key, logType, formatId, patternName, criteriaStr, jsonCriteriaStr, pattern, fieldNames, isIdentiRule);

                rootDocument = factory.newDocumentBuilder().parse(new File(patternFilePath));
                rootElement = rootDocument.getDocumentElement();

            } catch (Exception e) {
                e.printStackTrace();
                LOG.log(Level.SEVERE, "Error while creating PatternDetails Element in {0}", patternFilePath);
            }
        }
        // patternId stays -1 when the node lookup failed. A null openAttributeJSON makes this call
        // return without changes.
        addPatternOpenAttributeJSON(attrLogType, attrFormatId, patternId, openAttributeJSON);

        // Returns the id after any substitution from logTypeTobeCreated. For a tagged type this is
        // the source type's id, not the destination's.
        return formatId;
    }

    /**
     * Adds one pattern to an existing type node, creating PatternDetails and the Criteria element
     * for criteriaStr when absent; a new Criteria carries jsonCriteriaStr as CDATA. Returns the
     * new pattern id, or -1 when the node is not found or an exception occurs. Example: with maxId
     * 4, the returned id and the new Pattern ID are both 5. The counter is read here before
     * addPatternDetailsIntoLogTypeNode advances it.
     */
    private int addPatternsIntoLogTypeNode(String exprStr, CustomLogTypePatterns logTypePatternsObj, String patternName, String pattern, String criteriaStr, String jsonCriteriaStr, List fieldNames, boolean isIdentiRule) {
        int newPatternId = -1;
        try {
            XPathExpression expr = xpath.compile(exprStr);
            Element logTypeElement = (Element) expr.evaluate(rootDocument, XPathConstants.NODE);

            if (logTypeElement != null) {
                newPatternId = (logTypePatternsObj.getMaxId() + 1);
                logTypeElement.setAttribute("maxId", newPatternId + "");

                String critPath;
                expr = xpath.compile(exprStr + "/PatternDetails");
                Element patternDetailsElem = (Element) expr.evaluate(rootDocument, XPathConstants.NODE);
                if (patternDetailsElem == null) {
                    patternDetailsElem = rootDocument.createElement("PatternDetails");
                    logTypeElement.appendChild(patternDetailsElem);
                }

                critPath = "Criteria[@Val=" + xpathLiteral(criteriaStr) + "]";
                expr = xpath.compile(exprStr + "/PatternDetails/" + critPath);
                Element critElem = (Element) expr.evaluate(rootDocument, XPathConstants.NODE);
                if (critElem == null) { // If a Criteria is not added, adding it
                    critElem = getNewCriteriaElement(criteriaStr, jsonCriteriaStr);
                    patternDetailsElem.appendChild(critElem);
                }

                addPatternDetailsIntoLogTypeNode(logTypePatternsObj, critElem, patternName, pattern, criteriaStr, jsonCriteriaStr, fieldNames, isIdentiRule);

            } else {
                LOG.log(Level.WARNING, " LogType Element for Expr {0} is NULL", exprStr);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return newPatternId;
    }

    /**
     * Builds a LogType node holding PatternDetails, one Criteria and one pattern, and registers
     * the entry through getNewLogTypeElement, which creates it with maxId 0. The returned id is
     * computed from that fresh entry's counter, the same way addPatternDetailsIntoLogTypeNode
     * computes it.
     */
    private int createNewLogTypeElement(String key, String logType, long formatId, String patternName, String criteriaStr, String jsonCriteriaStr, String pattern, List fieldNames, boolean isIdentiRule) {
        boolean isDefaultType = formatHandler.isDefaultType(logType, formatId);
        Element logTypeElement = getNewLogTypeElement(logType, formatId, 0, isDefaultType);
        rootElement.appendChild(logTypeElement);

        Element patternDetailsElem = rootDocument.createElement("PatternDetails");
        logTypeElement.appendChild(patternDetailsElem);
        CustomLogTypePatterns logTypePatternsObj = logTypePatternMap.get(key);
        int newPatternId = (logTypePatternsObj.getMaxId() + 1);
        logTypeElement.setAttribute("maxId", newPatternId + "");

        Element critElem = getNewCriteriaElement(criteriaStr, jsonCriteriaStr);
        patternDetailsElem.appendChild(critElem);
        addPatternDetailsIntoLogTypeNode(logTypePatternsObj, critElem, patternName, pattern, criteriaStr, jsonCriteriaStr, fieldNames, isIdentiRule);
        return newPatternId;
    }

    /**
     * Creates a Criteria element whose Val is the criteria string. The JSON criteria is added as a
     * CDATA body only when one is given; visitCriteriaElem reads that body back.
     */
    private Element getNewCriteriaElement(String criteriaStr, String jsonCriteriaStr) {
        Element critElem = rootDocument.createElement("Criteria");
        critElem.setAttribute("Val", criteriaStr);

        if (jsonCriteriaStr != null) {
            CDATASection jsonCritCData = rootDocument.createCDATASection(jsonCriteriaStr);
            critElem.appendChild(jsonCritCData);
        }

        return critElem;
    }

    /**
     * Returns null for ids with no entry.
     */
    public String getDateTimePattern(long formatId) {
        CustomLogTypePatterns ltpObj = logTypePatternMap.get(formatId + "");
        if (ltpObj == null) {
            return null;
        } else {
            return ltpObj.getDateTimePattern();
        }
    }

    /**
     * Applies new pattern orders per criteria: criteriaArr[i] gets patternIdOrderArr[i], so the
     * second array must be at least as long. Each order goes onto the Criteria element's
     * Pattern_Order attribute and into the entry. A missing criteria or an exception marks
     * failure, but later criteria are still processed. The file is written only if every step
     * succeeded; in-memory orders already set stay changed.
     */
    public synchronized boolean changeParsingPatternsOrder(String logType, long formatId, String[] criteriaArr, String[] patternIdOrderArr) {
        String key = getPatternMapKey(logType, formatId);
        CustomLogTypePatterns ltpObj = logTypePatternMap.get(key);
        if (ltpObj == null) {
            return false;
        }

        String exprStr;
        if (key.equals(logType)) {
            exprStr = "//LogType[@Name=" + xpathLiteral(logType) + "]";
        } else {
            exprStr = "//LogType[@FormatId='" + key + "']";
        }

        String crit, patternOrderStr;
        boolean status = true;

        for (int i = 0; i < criteriaArr.length; i++) {
            crit = criteriaArr[i];
            patternOrderStr = patternIdOrderArr[i];
            String critExpr = exprStr + "/PatternDetails/Criteria[@Val=" + xpathLiteral(crit) + "]";
            try {
                XPathExpression expr = xpath.compile(critExpr);
                Element critElem = (Element) expr.evaluate(rootDocument, XPathConstants.NODE);
                if (critElem != null) {
                    critElem.setAttribute("Pattern_Order", patternOrderStr);
                    ltpObj.setPatternOrder(crit, patternOrderStr);

                } else {
                    LOG.log(Level.WARNING, "During changeParsingPatternsOrder, Unable to find LogtypeElem for logtype {0} & formatId {1} with the expr {2}", new Object[]{logType, formatId, exprStr});
                    status = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                status = false;
            }
        }

        if (status) {
            status = writeToFile();
        }
        return status;
    }

    /**
     * Removes a type from the map, from the custom-name list, from the database (non-default types
     * only) and from the file. The map entry goes first, so it is gone even when the XML node
     * cannot be found and false is returned. For a name-keyed type the given formatId is passed to
     * the database delete; otherwise the id parsed from the key is used.
     */
    public synchronized boolean removeLogType(String logType, long formatId) {
        String key = getPatternMapKey(logType, formatId);
        CustomLogTypePatterns ltpObj = logTypePatternMap.remove(key);
        if (ltpObj == null) {
            LOG.log(Level.WARNING, "Unable to remove the logType = {0} as it's not in logTypePatternMap", logType);
            return false;
        }

        ltpObj.removeFromCustomLogTypeNames();
        ltpObj.setMappingFormatId(-1);
        if (!ltpObj.isDefaultType()) {
            formatHandler.deleteLogTypeFromDB(key.equals(logType) ? formatId : Long.parseLong(key));
        }
        ltpObj = null;

        String exprStr;
        if (key.equals(logType)) {
            exprStr = "//LogType[@Name=" + xpathLiteral(logType) + "]";
        } else {
            exprStr = "//LogType[@FormatId='" + key + "']";
        }
        try {
            XPathExpression expr = xpath.compile(exprStr);
            Element logTypeElem = (Element) expr.evaluate(rootDocument, XPathConstants.NODE);

            if (logTypeElem != null) {
                rootElement.removeChild(logTypeElem);
                return writeToFile();
            } else {
                LOG.log(Level.WARNING, "During removeLogType, Unable to find LogtypeElem for logtype {0} & formatId {1} with the expr {2}", new Object[]{logType, formatId, exprStr});
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Renames or removes a field in one pattern and returns a JSON string with patternStr, the
     * rewritten regex, and removalType. The old regex and criteria are read before the edit. If
     * the pattern is not an identity rule and has no fields left, its Pattern element is removed,
     * or the whole Criteria when its order is now empty. removalType is then "pattern" or
     * "criteria". Otherwise Fields and the CDATA text are updated, and the null removalType is
     * left out by org.json. Returns null for an unknown type or pattern.
     */
    public synchronized String editFieldAndGetNewPattern(String logType, long formatId, int patternId, String fieldName, String newFieldName) throws Exception {
        String removalType = null;
        String key = getPatternMapKey(logType, formatId);
        CustomLogTypePatterns ltpObj = logTypePatternMap.get(key);
        if (ltpObj == null) {
            LOG.log(Level.WARNING, "Unable to remove the Field {0} from PatternId {1} of logType {2} as it's not in logTypePatternMap", new Object[]{fieldName, patternId, logType});
            return null;
        }

        String oldPatternStr = ltpObj.getPattern(patternId);
        String critStr = ltpObj.getCriteriaStr(patternId);
        String patternStr = ltpObj.editFieldNameAndGetNewPattern(patternId, fieldName, newFieldName);
        if (patternStr == null) {
            LOG.log(Level.WARNING, "Unable to remove the FieldName {0} for logType = {1} & PatternId = {2} as PatternDetail Object is unavailable", new Object[]{fieldName, logType, patternId});
            return null;
        }

        String exprStr;
        if (key.equals(logType)) {
            exprStr = "//LogType[@Name=" + xpathLiteral(logType) + "]";
        } else {
            exprStr = "//LogType[@FormatId='" + key + "']";
        }

        try {
            XPathExpression expr = xpath.compile(exprStr);
            Element logTypeElem = (Element) expr.evaluate(rootDocument, XPathConstants.NODE);
            if (logTypeElem != null) {
                Element criteriaElem;
                // The Pattern is looked up under any Criteria of the type, since the path needs no
                // criteria value.
                exprStr += ("/PatternDetails/Criteria/Pattern[@ID='" + patternId + "']");
                expr = xpath.compile(exprStr);
                Element patternElem = (Element) expr.evaluate(rootDocument, XPathConstants.NODE);

                if (patternElem != null) {
                    LOG.log(Level.FINER, " patternElem.Fields = {0}", patternElem.getAttribute("Fields"));
                    List fields = ltpObj.getFieldNames(patternId);
                    if (!ltpObj.isIdentityRule(patternId) && fields.isEmpty()) {// Identity Patterns will not have any fields. So no removal. I.e., need to remove only specific Patterns, not Identity Patterns of it
                        criteriaElem = (Element) patternElem.getParentNode();
                        // Read after the in-memory edit, so an empty order means this pattern was
                        // the criteria's last one.
                        String patternIdOrder = ltpObj.getPatternOrder(critStr);
                        if (patternIdOrder.length() == 0) {
                            removalType = "criteria"; // Need to delete criteria since there is no more pattern to be shown
                            criteriaElem.getParentNode().removeChild(criteriaElem);
                        } else {
                            removalType = "pattern";
                            criteriaElem.setAttribute("Pattern_Order", patternIdOrder);
                            criteriaElem.removeChild(patternElem);
                        }

                    } else {
                        LOG.log(Level.FINER, "modified Fields = {0}", fields);
                        patternElem.setAttribute("Fields", getStringValOfList(fields)); // Retrieving FieldNames From Modified PatternDetails Obj's
                        LOG.log(Level.ALL, "After Field Edit.... patternElem.Fields = {0}", patternElem.getAttribute("Fields"));

                        Node cElem = patternElem.getFirstChild();
                        // Only a CDATA first child is edited; if the first child is another kind
                        // of node, the file keeps the old text.
                        if (Node.CDATA_SECTION_NODE == cElem.getNodeType()) {
                            CharacterData cdata = (CharacterData) cElem;
                            // The range starts at 0 and spans the old regex length, so when the
                            // CDATA holds the old regex it ends up holding only patternStr.
                            cdata.replaceData(0, oldPatternStr.length(), patternStr); // To change the Pattern Field
                        }
                    }

                } else {
                    LOG.log(Level.WARNING, "During editFieldAndGetNewPattern, Unable to find PatternElem for PatternId {0} with the expr {1}", new Object[]{patternId, exprStr});
                }

            } else {
                LOG.log(Level.WARNING, "During editFieldAndGetNewPattern, Unable to find LogtypeElem for logtype {0} & formatId {1} with the expr {2}", new Object[]{logType, formatId, exprStr});
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The file is rewritten and the reload flag set even when the node lookups above failed.
        this.needToReloadFieldDetails = true;
        writeToFile();
        JSONObject jsonResponseString = new JSONObject();
        jsonResponseString.put("patternStr", patternStr);
        jsonResponseString.put("removalType", removalType);

        return jsonResponseString.toString();
    }

    /**
     * Removes one pattern from memory and from the file. The entry returns the criteria the
     * pattern belonged to, or an empty string on failure, and then false is returned; the reload
     * flag is set before that check. In the file, the Criteria element is deleted when its new
     * order is empty. Otherwise its Pattern_Order is updated and the Pattern element removed.
     * Returns the file-write result; the write happens even when the XML lookups failed.
     */
    public synchronized boolean removePatternDetails(String logType, long formatId, int patternId) {
        String key = getPatternMapKey(logType, formatId);
        CustomLogTypePatterns ltpObj = logTypePatternMap.get(key);
        if (ltpObj == null) {
            LOG.log(Level.WARNING, "Unable to remove the PatternDetails for logType = {0} as it's not in logTypePatternMap", logType);
            return false;
        }

        String critStr = ltpObj.removePatternDetails(patternId);
        this.needToReloadFieldDetails = true;
        if (critStr.length() == 0) {
            LOG.log(Level.WARNING, "Unable to remove the PatternDetails for logType = {0} & PatternId = {1}", new Object[]{logType, patternId});
            return false;
        }

        String newPatternOrder = ltpObj.getPatternOrder(critStr);
        String exprStr;
        if (key.equals(logType)) {
            exprStr = "//LogType[@Name=" + xpathLiteral(logType) + "]";
        } else {
            exprStr = "//LogType[@FormatId='" + key + "']";
        }
        exprStr += ("/PatternDetails/Criteria[@Val=" + xpathLiteral(critStr) + "]");

        try {
            XPathExpression expr = xpath.compile(exprStr);
            Element criteriaElem = (Element) expr.evaluate(rootDocument, XPathConstants.NODE);
            if (criteriaElem != null) {
                // An empty new order means no patterns remain under this criteria, so the Criteria
                // element and its children go together.
                if (newPatternOrder.length() == 0) {
                    criteriaElem.getParentNode().removeChild(criteriaElem);
                } else {
                    criteriaElem.setAttribute("Pattern_Order", newPatternOrder);
                    exprStr += ("/Pattern[@ID='" + patternId + "']");
                    expr = xpath.compile(exprStr);
                    Element patternElem = (Element) expr.evaluate(rootDocument, XPathConstants.NODE);

                    if (patternElem != null) {
                        patternElem.getParentNode().removeChild(patternElem);

                    } else {
                        LOG.log(Level.WARNING, "During Pattern Deletion, Unable to find PatternElem for PatternId {0} with the expr {1}", new Object[]{patternId, exprStr});
                    }
                }
            } else {
                LOG.log(Level.WARNING, "During Pattern Deletion, Unable to find criteriaElem for logtype {0} & formatId {1} with the expr {2}", new Object[]{logType, formatId, exprStr});
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean status = writeToFile();
        LOG.log(Level.FINER, "PatternId {0} detion status is {1}", new Object[]{patternId, status});
        return status;

    }

    /**
     * Flips a pattern's identity-rule flag. The entry returns 0 for off, 1 for on, and 2 or more
     * when the id is unknown. For values below 2, the Pattern element under any criteria gets the
     * matching isIdentiRule value and the file is written. Returns true only when that write
     * succeeds.
     */
    public synchronized boolean toggleIdentityPattern(String logType, long formatId, int patternId) {
        boolean status = false;
        String key = getPatternMapKey(logType, formatId);
        CustomLogTypePatterns ltpObj = logTypePatternMap.get(key);
        if (ltpObj == null) {
            return status;
        }

        int statusNum = ltpObj.toggleIdentityPattern(patternId);
        if (statusNum < 2) // Whether the PatternId is available in map or not
        {
            String additionalExprStr = "/PatternDetails/*/Pattern[@ID='" + patternId + "']";
            try {
                Element patternElem = getElementForExpressionStr(logType, formatId, key, additionalExprStr);
                if (patternElem != null) {
                    String rule = (statusNum == 0) ? "false" : "true";
                    patternElem.setAttribute("isIdentiRule", rule);
                    status = writeToFile();

                } else {
                    LOG.log(Level.WARNING, "During toggleIdentityPattern, Unable to find PatternElem for patternId {0} for LogType {1} & formatId {2}", new Object[]{patternId, logType, formatId});
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            LOG.log(Level.FINER, "IdentityRule for PatternId {0} is toggled in the file SystemCustomPattern.xml. Finally the xml content is {1}", new Object[]{patternId, rootElement.toString()});
        }

        return status;
    }

    /**
     * Chooses the map key for a type: a non-negative formatId as a string, else the handler's id
     * for the name, else the name. Example: ("Apache", -1) gives "7" when the database has id 7
     * for Apache, and "Apache" when it has none. Callers compare the key with logType to choose
     * between Name and FormatId XPaths.
     */
    public String getPatternMapKey(String logType, long formatId) {
        String key;
        if (formatId > -1) {
            key = formatId + "";
        } else {
            formatId = formatHandler.getFormatIdForName(logType);
            if (formatId > -1) {
                key = formatId + "";
            } else {
                key = logType;
            }
        }
        return key;
    }

    /**
     * Creates the map entry and a matching LogType element with Name, isDefaultType, FormatId
     * (only for a non-negative id) and maxId, then appends the element to the root. A previous
     * entry under the same key is replaced. The file is not written here.
     */
    private Element getNewLogTypeElement(String logType, long formatId, int maxId, boolean isDefaultType) {
        CustomLogTypePatterns ltPatternObj = new CustomLogTypePatterns(logType, formatId, maxId, isDefaultType);
        String key = formatId > -1 ? formatId + "" : logType;
        logTypePatternMap.put(key, ltPatternObj);

        Element logTypeElement = rootDocument.createElement("LogType");
        logTypeElement.setAttribute("Name", logType);
        logTypeElement.setAttribute("isDefaultType", isDefaultType + "");
        if (formatId > -1) {
            logTypeElement.setAttribute("FormatId", formatId + "");
        }
        logTypeElement.setAttribute("maxId", maxId + "");
        rootElement.appendChild(logTypeElement);
        return logTypeElement;
    }

    /**
     * Convenience form that writes the file at once.
     */
    private synchronized void addPatternDetailsIntoLogTypeNode(CustomLogTypePatterns ltPatternObj, Element criteriaElem, String patternName, String pattern, String criteriaStr, String jsonCritStr, List fieldNames, boolean isIdentiRule) {
        addPatternDetailsIntoLogTypeNode(ltPatternObj, criteriaElem, patternName, pattern, criteriaStr, jsonCritStr, fieldNames, isIdentiRule, true);
    }

    /**
     * Adds one Pattern element under a Criteria and registers it on the entry. The id is the
     * entry's counter plus one, and the counter is advanced here, so repeated calls give
     * consecutive ids. A missing name becomes General plus the id, for example General5. The
     * Criteria's Pattern_Order is replaced by the order the entry returns, or by an empty string
     * when that is null. With writeToXmlNow, the reload flag is set and the file written;
     * otherwise the caller must write.
     */
    private synchronized void addPatternDetailsIntoLogTypeNode(CustomLogTypePatterns ltPatternObj, Element criteriaElem, String patternName, String pattern, String criteriaStr, String jsonCritStr, List fieldNames, boolean isIdentiRule, boolean writeToXmlNow) {
        Element patternElem = rootDocument.createElement("Pattern");
        int newPatternId = (ltPatternObj.getMaxId() + 1);
        ltPatternObj.setMaxId(newPatternId);
        patternElem.setAttribute("ID", newPatternId + "");
        patternName = patternName == null ? "General" + newPatternId : patternName;
        patternElem.setAttribute("Name", patternName);
        try {
            // String.format with %s yields the pattern text itself; a null pattern becomes the
            // text null.
            pattern = String.format("%s", pattern);
        } catch (Exception e) {
            e.printStackTrace();
        }

        CDATASection cdata = rootDocument.createCDATASection(pattern);
        patternElem.appendChild(cdata);
        patternElem.setAttribute("isIdentiRule", isIdentiRule + "");

        patternElem.setAttribute("Fields", getStringValOfList(fieldNames));

        LOG.log(Level.FINER, " New Pattern Details with newPatternId : {0} & pattern : {1} added for logType : {2} & FormatId : {3}", new Object[]{newPatternId, pattern, ltPatternObj.getLogTypeName(), ltPatternObj.getFormatId()});
        String patternIdOrder = ltPatternObj.addPatternDetails(newPatternId, patternName, pattern, fieldNames, criteriaStr, jsonCritStr, isIdentiRule);
        patternIdOrder = patternIdOrder == null ? "" : patternIdOrder;
        criteriaElem.setAttribute("Pattern_Order", patternIdOrder);
        criteriaElem.appendChild(patternElem);
        if (writeToXmlNow) {
            this.needToReloadFieldDetails = true;
            writeToFile();
        }
    }

    /**
     * Adds a Key/Value OpenAttribute under the type's TypeOpenAttributes container and to the
     * entry. The container comes from getElementForExpressionStr with a name to create. When that
     * returns null, nothing changes and false is returned. The file is written only after the DOM
     * and the entry were both updated.
     */
    public boolean addTypeOpenAttribute(String logType, long formatId, String key, String val) {
        String typekey = getPatternMapKey(logType, formatId);
        CustomLogTypePatterns ltpObj = logTypePatternMap.get(typekey);
        if (ltpObj == null) {
            return false;
        }

        String addtionalExprStr = "/TypeOpenAttributes";
        boolean status = false;
        try {
            Element typeAttrElem = getElementForExpressionStr(logType, formatId, typekey, addtionalExprStr, "TypeOpenAttributes");
            if (typeAttrElem == null) {
                return false;
            }
            Element openAttrElem = rootDocument.createElement("OpenAttribute");
            typeAttrElem.appendChild(openAttrElem);
            openAttrElem.setAttribute("Key", key);
            openAttrElem.setAttribute("Value", val);
            ltpObj.addTypeOpenAttribute(key, val);
            status = true;

        } catch (Exception ee) {
            ee.printStackTrace();
        }

        if (status) {
            status = writeToFile();
        }
        return status;
    }

    /**
     * Removes the OpenAttribute whose Key equals key. xpathLiteral quotes the key so that
     * apostrophes in it do not end the XPath string early. Returns false when no such element
     * exists.
     */
    public boolean deleteTypeOpenAttribute(String logType, long formatId, String key) {
        String typekey = getPatternMapKey(logType, formatId);
        CustomLogTypePatterns ltpObj = logTypePatternMap.get(typekey);
        if (ltpObj == null) {
            return false;
        }

        String addtionalExprStr = "/TypeOpenAttributes/OpenAttribute[@Key=" + xpathLiteral(key) + "]";
        boolean status = false;
        try {
            Element openAttrElem = getElementForExpressionStr(logType, formatId, typekey, addtionalExprStr);
            if (openAttrElem == null) {
                LOG.log(Level.SEVERE, "Unable to find OpenAttribute Element for given type : {0} & formatId : {1} & Open Attr Key : {2}", new Object[]{logType, formatId, key});
                return false;
            }

            openAttrElem.getParentNode().removeChild(openAttrElem);
            ltpObj.removeTypeOpenAttribute(key);
            status = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (status) {
            status = writeToFile();
        }
        return status;
    }

    /**
     * Removes the whole TypeOpenAttributes element and clears the entry's type attributes.
     */
    public boolean deleteAllTypeOpenAttributes(String logType, long formatId) {
        String typekey = getPatternMapKey(logType, formatId);
        CustomLogTypePatterns ltpObj = logTypePatternMap.get(typekey);
        if (ltpObj == null) {
            return false;
        }

        String addtionalExprStr = "/TypeOpenAttributes";
        boolean status = false;
        try {
            Element typeOpenAttrElem = getElementForExpressionStr(logType, formatId, typekey, addtionalExprStr);
            if (typeOpenAttrElem == null) {
                LOG.log(Level.SEVERE, "Unable to find TypeOpenAttributes Element for given type : {0} & formatId : {1}", new Object[]{logType, formatId});
                return false;
            }

            typeOpenAttrElem.getParentNode().removeChild(typeOpenAttrElem);
            ltpObj.removeAllTypeOpenAttributes();
            status = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (status) {
            status = writeToFile();
        }
        return status;
    }

    /**
     * Returns null for an unknown type; otherwise returns what the entry's getAllOpenAttributes
     * gives.
     */
    public Set getAllPatternOpenAttributes(String logType, long formatId) {
        String typekey = getPatternMapKey(logType, formatId);
        CustomLogTypePatterns ltpObj = logTypePatternMap.get(typekey);
        if (ltpObj == null) {
            return null;
        }

        return ltpObj.getAllOpenAttributes();
    }

    public boolean addPatternOpenAttribute(String logType, long formatId, int patternId, String key, String val) {
        String typekey = getPatternMapKey(logType, formatId);
        CustomLogTypePatterns ltpObj = logTypePatternMap.get(typekey);
        if (ltpObj == null) {
            return false;
        }

        String additionalExprStr = "/PatternDetails/*/Pattern[@ID='" + patternId + "']";
        boolean status = false;
        try {
            Element patternAttrElem = getElementForExpressionStr(logType, formatId, typekey, additionalExprStr, "OpenAttributes");
            if (patternAttrElem == null) {
                return false;
            }
            Element openAttrElem = rootDocument.createElement("OpenAttribute");
            patternAttrElem.appendChild(openAttrElem);
            openAttrElem.setAttribute("Key", key);
            openAttrElem.setAttribute("Value", val);
            ltpObj.addPatternOpenAttribute(patternId, key, val);
            status = true;

        } catch (Exception ee) {
            ee.printStackTrace();
        }

        if (status) {
            status = writeToFile();
        }
        return status;
    }

    /**
     * Replaces all open attributes of a pattern with the JSON object's entries. reCreate makes
     * getElementForExpressionStr remove an existing OpenAttributes element and build an empty one.
     * The entry's attributes for the pattern are cleared before the new keys are added. Values are
     * read with getString; a failure partway leaves the attributes added so far and returns false
     * without writing.
     */
    public boolean addPatternOpenAttributeJSON(String logType, long formatId, int patternId, JSONObject openAttributeJSON) {
        String typekey = getPatternMapKey(logType, formatId);
        CustomLogTypePatterns ltpObj = logTypePatternMap.get(typekey);
        if (ltpObj == null) {
            return false;
        }
        if (openAttributeJSON == null) {
            return false;
        }

        String additionalExprStr = "/PatternDetails/*/Pattern[@ID='" + patternId + "']";
        boolean status = false;
        try {
            Element patternAttrElem = getElementForExpressionStr(logType, formatId, typekey, additionalExprStr, "OpenAttributes", true);
            if (patternAttrElem == null) {
                return false;
            }
            ltpObj.removeAllPatternOpenAttributes(patternId);
            for (Iterator i = openAttributeJSON.keys(); i.hasNext();) {
                Element openAttrElem = rootDocument.createElement("OpenAttribute");
                patternAttrElem.appendChild(openAttrElem);
                String key = (String) i.next();
                String value = openAttributeJSON.getString(key);
                openAttrElem.setAttribute("Key", key);
                openAttrElem.setAttribute("Value", value);
                ltpObj.addPatternOpenAttribute(patternId, key, value);
            }
            status = true;

        } catch (Exception ee) {
            ee.printStackTrace();
        }

        if (status) {
            status = writeToFile();
        }
        return status;
    }

    /**
     * Deletes one pattern attribute by key from both the DOM and the entry, and returns false when
     * the element is not found.
     */
    public boolean deletePatternOpenAttribute(String logType, long formatId, int patternId, String key) {
        String typekey = getPatternMapKey(logType, formatId);
        CustomLogTypePatterns ltpObj = logTypePatternMap.get(typekey);
        if (ltpObj == null) {
            return false;
        }

        String additionalExprStr = "/PatternDetails/*/Pattern[@ID='" + patternId + "']/OpenAttributes/OpenAttribute[@Key=" + xpathLiteral(key) + "]";
        boolean status = false;
        try {
            Element patternAttrElem = getElementForExpressionStr(logType, formatId, typekey, additionalExprStr);
            if (patternAttrElem == null) {
                return false;
            }
            patternAttrElem.getParentNode().removeChild(patternAttrElem);
            ltpObj.removePatternOpenAttribute(patternId, key);
            status = true;

        } catch (Exception ee) {
            ee.printStackTrace();
        }

        if (status) {
            status = writeToFile();
        }
        return status;
    }

    /**
     * Removes the pattern's OpenAttributes element and clears all of that pattern's attributes in
     * the entry.
     */
    public boolean deleteAllPatternOpenAttributes(String logType, long formatId, int patternId) {
        String typekey = getPatternMapKey(logType, formatId);
        CustomLogTypePatterns ltpObj = logTypePatternMap.get(typekey);
        if (ltpObj == null) {
            return false;
        }

        String additionalExprStr = "/PatternDetails/*/Pattern[@ID='" + patternId + "']/OpenAttributes";
        boolean status = false;
        try {
            Element patternAttrElem = getElementForExpressionStr(logType, formatId, typekey, additionalExprStr);
            if (patternAttrElem == null) {
                return false;
            }
            patternAttrElem.getParentNode().removeChild(patternAttrElem);
            ltpObj.removeAllPatternOpenAttributes(patternId);
            status = true;

        } catch (Exception ee) {
            ee.printStackTrace();
        }

        if (status) {
            status = writeToFile();
        }
        return status;
    }

    /**
     * Name to show for a type: the destination's name when the type is tagged and the destination
     * still has an entry, otherwise its own name. Null for unknown ids.
     */
    public String getTaggedDestLogTypeName(long fromFormatId) {
        CustomLogTypePatterns ltpObj = logTypePatternMap.get(fromFormatId + "");
        if (ltpObj != null) {
            String dispName = ltpObj.getLogTypeName();
            if (ltpObj.getMappingFormatId() > -1) {
                ltpObj = logTypePatternMap.get(ltpObj.getMappingFormatId() + "");
                if (ltpObj != null) {
                    dispName = ltpObj.getLogTypeName();
                }
            }
            return dispName;
        }
        return null;

    }

    /**
     * Tags one type to another, so name lookups in getExistingFormatId resolve to the destination.
     * Both ids need entries, and the source must be taggable or the destination must be in the
     * shared destination list. The source node gets a MappingTo attribute and the entry gets the
     * mapping id.
     */
    public boolean tagToAnotherLogType(long fromFormatId, long mappingFormatId) {
        if (fromFormatId < 0) {
            LOG.log(Level.INFO, "Given FormatId for Tagging is < 0");
            return false;
        }
        String typekey = fromFormatId + "";
        CustomLogTypePatterns ltpObj = logTypePatternMap.get(typekey);
        if (ltpObj == null || !logTypePatternMap.containsKey(mappingFormatId + "")) {
            LOG.log(Level.INFO, "CustomLogTypePatterns Obj for fromTagging FormatId : {0} is {1}. So it returns false.", new Object[]{fromFormatId, ltpObj});
            return false;
        }

        // Either condition is enough: a taggable source, or a destination in
        // CustomLogTypePatterns' shared tag-destination list.
        if (!ltpObj.isTaggable() && !CustomLogTypePatterns.getTagDestiFormatIdList().contains(mappingFormatId)) {
            LOG.log(Level.INFO, "ltpObj.isTaggable() : {0} && TagDestiFormatIdList().contains({1}) : {2}", new Object[]{ltpObj.isTaggable(), mappingFormatId, CustomLogTypePatterns.getTagDestiFormatIdList().contains(mappingFormatId)});
            return false;
        }

        String additionalExprStr = "";
        boolean status = false;
        try {
            // An empty logType never equals the id key, so the node is found by FormatId.
            Element logTypeElem = getElementForExpressionStr("", fromFormatId, typekey, additionalExprStr, null);
            if (logTypeElem == null) {
                LOG.log(Level.INFO, "LogType Elem is null for the fromFormatId = {0}, typekey = {1}, additionalExprStr = {2}", new Object[]{fromFormatId, typekey, additionalExprStr});
                return false;
            }
            logTypeElem.setAttribute("MappingTo", mappingFormatId + "");
            ltpObj.setMappingFormatId(mappingFormatId);
            status = true;

        } catch (Exception ee) {
            ee.printStackTrace();
        }

        if (status) {
            status = writeToFile();
        }
        return status;
    }

    /**
     * Removes a tag only when the source is currently mapped to exactly mappingFormatId; otherwise
     * returns false.
     */
    public boolean deleteTagging(long fromFormatId, long mappingFormatId) {
        if (fromFormatId < 0) {
            return false;
        }
        String typekey = fromFormatId + "";
        CustomLogTypePatterns ltpObj = logTypePatternMap.get(typekey);
        if (ltpObj == null || ltpObj.getMappingFormatId() != mappingFormatId) {
            return false;
        }

        String additionalExprStr = "";
        boolean status = false;
        try {
            Element logTypeElem = getElementForExpressionStr("", fromFormatId, typekey, additionalExprStr, null);
            if (logTypeElem == null) {
                return false;
            }
            logTypeElem.removeAttribute("MappingTo");
            ltpObj.setMappingFormatId(-1);
            status = true;
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        if (status) {
            status = writeToFile();
        }
        return status;
    }

    /**
     * Overload that neither creates nor rebuilds the target element.
     */
    private Element getElementForExpressionStr(String logType, long formatId, String typekey, String additionalExprStr) {
        return getElementForExpressionStr(logType, formatId, typekey, additionalExprStr, null);
    }

    /**
     * Overload that may create the target element but never rebuilds it.
     */
    private Element getElementForExpressionStr(String logType, long formatId, String typekey, String additionalExprStr, String elemNameToBeCreated) {
        return getElementForExpressionStr(logType, formatId, typekey, additionalExprStr, elemNameToBeCreated, false);
    }

    /**
     * Finds an element below a type's node. The node is matched by Name when typekey equals
     * logType, otherwise by FormatId, and then additionalExprStr and any element name are
     * appended. With reCreate, an existing element is removed first. A missing named element is
     * created as a child of the path without that name, so that parent must already exist. Returns
     * null when nothing is found or created, or on any exception.
     */
    private Element getElementForExpressionStr(String logType, long formatId, String typekey, String additionalExprStr, String elemNameToBeCreated, boolean reCreate) {
        String logTypeExprStr;
        if (typekey.equals(logType)) {
            logTypeExprStr = "//LogType[@Name=" + xpathLiteral(logType) + "]";
        } else {
            logTypeExprStr = "//LogType[@FormatId='" + typekey + "']";
        }
        String exprStr = logTypeExprStr + additionalExprStr;
        if (elemNameToBeCreated != null) {
            exprStr += ("/" + elemNameToBeCreated);
        }
        try {
            XPathExpression expr = xpath.compile(exprStr);
            Element elem, finalElem;
            finalElem = (Element) expr.evaluate(rootDocument, XPathConstants.NODE);
            if (finalElem != null && reCreate) {
                finalElem.getParentNode().removeChild(finalElem);
                finalElem = null;
            }
            if (finalElem == null && elemNameToBeCreated != null) {
                expr = xpath.compile(logTypeExprStr + additionalExprStr);
                elem = (Element) expr.evaluate(rootDocument, XPathConstants.NODE);
                if (elem != null) {
                    finalElem = rootDocument.createElement(elemNameToBeCreated);
                    elem.appendChild(finalElem);
                    LOG.log(Level.INFO, "Creating {0} - Element for given type : {1} & formatId : {2}", new Object[]{elemNameToBeCreated, logType, formatId});
                }
            }
            return finalElem;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores default pattern ids, excluded common fields and field aliases for a type, both on its
     * entry and as LogType attributes, and creates the type node if needed. Each setting is
     * written only when non-empty. ExclFields holds the entry's full excluded set after merging.
     * FieldAlias holds the entry's full alias map as key:value pairs joined by commas, for example
     * src:Source,dst:Dest. visitLogType reads both back.
     */
    public void addExcludeDefFieldsAndAlias(CustomLogTypePatterns logTypePatternsObj, long formatId, String logType, String defPatternIds, Map<String, String> aliasFields, List<String> exclFields) {
        if (logTypePatternsObj == null) {

            if (rootElement == null) {
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    rootDocument = factory.newDocumentBuilder().newDocument();
                    rootElement = rootDocument.createElement("SystemPatterns");
                    writeToFile();
                    rootDocument = factory.newDocumentBuilder().parse(new File(patternFilePath));
                    rootElement = rootDocument.getDocumentElement();

                } catch (Exception e) {
                    e.printStackTrace();
                    LOG.log(Level.SEVERE, "Error while creating PatternDetails Element in {0}", patternFilePath);
                }
            }

            String key = formatId > -1 ? formatId + "" : logType;
            boolean isDefaultType = formatHandler.isDefaultType(logType, formatId);
            Element logTypeElement = getNewLogTypeElement(logType, formatId, 0, isDefaultType);
            rootElement.appendChild(logTypeElement);
            logTypePatternsObj = logTypePatternMap.get(key);
        }

        if (logTypePatternsObj != null) {
            String logTypeExprStr;
            if (formatId > -1) {
                // Uses the id when given; otherwise the entry's stored name.
                logTypeExprStr = "//LogType[@FormatId='" + formatId + "']";
            } else {
                logTypeExprStr = "//LogType[@Name=" + xpathLiteral(logTypePatternsObj.getLogTypeName()) + "]";
            }
            try {
                XPathExpression expr = xpath.compile(logTypeExprStr);
                Element logTypeElement = (Element) expr.evaluate(rootDocument, XPathConstants.NODE);
                if (logTypeElement != null) {
                    // Adding DefaultPatternIds
                    if (defPatternIds != null && !defPatternIds.isEmpty()) {
                        // The entry gets the comma-split list, and the attribute keeps the raw
                        // string.
                        logTypePatternsObj.setDefaultPatternIds(Arrays.asList(defPatternIds.split(",")));
                        logTypeElement.setAttribute("DefaultPatternIds", defPatternIds);
                    }
                    // Adding Excluded CommonFields
                    if (exclFields != null && !exclFields.isEmpty()) {
                        // Excluded fields are merged into the entry's set, and the attribute is
                        // written from the whole merged set.
                        logTypePatternsObj.addExcludedFields(exclFields);
                        String excl = getStringValOfList(new ArrayList<>(logTypePatternsObj.getExcludedCommonFields()));
                        logTypeElement.setAttribute("ExclFields", excl);
                    }
                    // Adding FieldAlias
                    if (aliasFields != null && !aliasFields.isEmpty()) {
                        logTypePatternsObj.addAliasFields(aliasFields);
                        StringBuilder builder = null;
                        Iterator<Map.Entry<String, String>> itr = logTypePatternsObj.getAliasFields().entrySet().iterator();
                        while (itr.hasNext()) {
                            Map.Entry entry = itr.next();
                            // Puts a comma before every pair except the first.
                            builder = builder == null ? new StringBuilder() : builder.append(",");
                            builder.append(entry.getKey()).append(":").append(entry.getValue());
                        }
                        if (builder
                                != null) {
                            logTypeElement.setAttribute("FieldAlias", builder.toString());
                        }
                    }

                    writeToFile();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Summarises each type for tracking. LogTypes lists names, FieldCounts the number of fields
     * that are not common fields, RegexCounts each entry's maxId, and FieldNames the custom field
     * sets. The first three end with a trailing comma, for example A,B, and FieldNames separates
     * sets with _|_. An empty map gives empty Properties.
     */
    public Properties getPropertiesForMETracker() {
        LOG.log(Level.INFO, "Inside getPropertiesForMETracker -> logTypePatternMap.size = {0}", logTypePatternMap.size());
        Properties prop = new Properties();
        if (logTypePatternMap.isEmpty()) {
            return prop;
        }

        StringBuilder logTypeBuilder = new StringBuilder();
        StringBuilder fieldCountBuilder = new StringBuilder();
        StringBuilder regexCountBuilder = new StringBuilder();
        StringBuilder fieldNameBuilder = new StringBuilder();
        Iterator<CustomLogTypePatterns> itr = logTypePatternMap.values().iterator();
        Set<String> commonFields = CustomLogTypePatterns.getCommonFieldNames();
        while (itr.hasNext()) {
            CustomLogTypePatterns cltp = itr.next();
            LinkedHashSet<String> allFields = new LinkedHashSet<>(cltp.getAllFieldNames());
            allFields.removeAll(commonFields);
            logTypeBuilder.append(cltp.getLogTypeName()).append(",");
            fieldCountBuilder.append(allFields.size()).append(",");
            regexCountBuilder.append(cltp.getMaxId()).append(",");
            fieldNameBuilder.append(allFields.toString()).append("_|_");
        }
        prop.setProperty("LogTypes", logTypeBuilder.toString());
        prop.setProperty("FieldCounts", fieldCountBuilder.toString());
        prop.setProperty("RegexCounts", regexCountBuilder.toString());
        prop.setProperty("FieldNames", fieldNameBuilder.toString());
        return prop;
    }

    /**
     * Records the custom field count for each type that has any, under CONF_NAME FieldExtDetails
     * in the SystemConfigurations table. The value is id:count pairs joined by commas, for example
     * 12:3,Apache:5. It is cut to 100 characters. The row is inserted when absent and updated
     * otherwise, and database errors are only logged.
     */
    private void populateForMETracker() {
        LOG.log(Level.INFO, "Inside populateForMETracker -> logTypePatternMap.size = {0}", logTypePatternMap.size());
        if (logTypePatternMap.isEmpty()) {
            return;
        }

        StringBuilder sb = null;
        Iterator<CustomLogTypePatterns> itr = logTypePatternMap.values().iterator();
        Set<String> commonFields = CustomLogTypePatterns.getCommonFieldNames();
        while (itr.hasNext()) {
            CustomLogTypePatterns cltp = itr.next();
            LinkedHashSet<String> allFields = new LinkedHashSet<>(cltp.getAllFieldNames());
            allFields.removeAll(commonFields);
            int totalCustomFields = allFields.size();
            LOG.log(Level.INFO, "LogType = {0} && cltp.getAllFieldNames().size() = {1} && commonFieldsSize = {2} && totalCustomFields = {3}", new Object[]{cltp.getLogTypeName(), cltp.getAllFieldNames().size(), commonFields.size(), totalCustomFields});
            if (totalCustomFields > 0) {
                sb = sb == null ? new StringBuilder() : sb.append(",");
                // A format id above 0 is used; zero or a negative id falls back to the name.
                String formatIdOrLogType = cltp.getFormatId() > 0 ? cltp.getFormatId() + "" : cltp.getLogTypeName();
                sb.append(formatIdOrLogType).append(":").append(totalCustomFields);
            }
        }

        if (sb == null) {
            return;
        }

        LOG.log(Level.INFO, "In populateForMETracker, FieldExtDetails tobe added/updated = {0}", sb.toString());
        String tableName = "SystemConfigurations";
        String col1 = "CONF_NAME";
        String confName = "FieldExtDetails";
        Criteria criteria = new Criteria(new Column(tableName, col1), confName, 0);
        try {
            DataObject dobj = DataAccess.get(tableName, criteria);
            if (dobj.isEmpty()) {
                Row row = new Row(tableName);
                row.set(col1, confName);
                String data = sb.toString();
                // Truncation keeps the first 100 characters, so the last pair can be cut off
                // partway, for example ending in 12:.
                data = data.length() > 100 ? data.substring(0, 100) : data;
                row.set("CONF_VALUE", data);
                dobj.addRow(row);
                DataAccess.add(dobj);

            } else {
                Row row = dobj.getRow(tableName);
                String data = sb.toString();
                data = data.length() > 100 ? data.substring(0, 100) : data;
                row.set("CONF_VALUE", data);
                dobj.updateRow(row);
                DataAccess.update(dobj);
            }

        } catch (DataAccessException ex) {
            Logger.getLogger(SystemCustomPatternHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Reads the pattern file into rootDocument, rebuilds the map and common patterns through the
     * visit methods, then updates the tracker row. Any failure is printed and logged, and whatever
     * was loaded before it is kept.
     */
    private void parseXML() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            File xmlFile = new File(patternFilePath);
            rootDocument = factory.newDocumentBuilder().parse(xmlFile);
            rootElement = rootDocument.getDocumentElement();
            visitDocument();
            populateForMETracker();

        } catch (Exception e) {
            e.printStackTrace();
            LOG.log(Level.SEVERE, "Error while parsing file {0}", patternFilePath);
        }
    }

    /**
     * Only a root named SystemPatterns is processed.
     */
    private void visitDocument() {
        Element element = rootElement;
        if ((element != null) && (element.getTagName().equals("SystemPatterns"))) {
            visitSystemPatterns(element);
        }
    }

    /**
     * Registers common patterns first: from the DefaultPatterns element when the file has one,
     * otherwise from the built-in regexes with IDs 1 to 6. Then each LogType child becomes a map
     * entry. A DefaultPatterns child is not visited twice, because the XPath step has already set
     * defaultPatternsVisited.
     */
    private void visitSystemPatterns(Element element) {
        try {
            xpath = XPathFactory.newInstance().newXPath();
            XPathExpression expr = xpath.compile("//DefaultPatterns");
            Element defaultPatternsElement = (Element) expr.evaluate(rootDocument, XPathConstants.NODE);
            if (defaultPatternsElement != null) {
                visitDefaultPatterns(defaultPatternsElement);
                defaultPatternsVisited = true;
            } else {
                for (int i = 0; i < defaultPatternRegexes.size(); i++) {
                    try {
                        String s = defaultPatternRegexes.get(i);
                        NamedPattern np = NamedPattern.compile(s);
                        CustomLogTypePatterns.addCommonPatterns((i + 1), s, np.groupNames());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        NodeList nodes = element.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    Element nodeElement = (Element) node;
                    if (nodeElement.getTagName().equals("LogType")) {
                        visitLogType(nodeElement);

                    } else if (nodeElement.getTagName().equals("DefaultPatterns")) {
                        if (!defaultPatternsVisited) {
                            visitDefaultPatterns(nodeElement);
                            defaultPatternsVisited = true;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Builds one entry from a LogType element. All attributes are gathered first, so their order
     * in the file does not matter. For a tagged type (MappingTo present), default pattern ids,
     * aliases and excluded fields are ignored. Child DateTimeDetails, PatternDetails and
     * TypeOpenAttributes elements are then read into the entry. A non-numeric maxId, FormatId or
     * MappingTo throws, and the rest of parseXML's work is skipped.
     */
    private void visitLogType(Element element) {
        NamedNodeMap attrs = element.getAttributes();
        String logTypeName = null;
        String origLogTypeName = null;
        int maxId = 0;
        long formatId = -1, mappingTo = -1;
        boolean isDefaultType = false;
        boolean isKVPairOrCommaBased = false;
        List<String> defPatternIds = new ArrayList();
        HashMap<String, String> fieldAliasMap = null;
        List<String> excludedFields = null;

        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            if (attr.getName().equals("maxId")) {
                maxId = Integer.parseInt(attr.getValue());
            }

            String attrName = attr.getName();
            if (attrName.equals("FormatId")) {
                formatId = Long.parseLong(attr.getValue());
            } else if (attrName.equals("isDefaultType")) {
                isDefaultType = Boolean.parseBoolean(attr.getValue());
            } else if (attrName.equals("Name")) {
                logTypeName = attr.getValue();
            } else if (attrName.equals("OrigName")) {
                origLogTypeName = attr.getValue();
            } else if ("IsKVPairOrCSV".equals(attrName)) {
                isKVPairOrCommaBased = Boolean.parseBoolean(attr.getValue());

            } else if ("MappingTo".equals(attrName)) {
                mappingTo = Long.parseLong(attr.getValue());
            } else if ("DefaultPatternIds".equals(attrName)) {
                // Splitting an empty value gives one empty id rather than none, so the list is
                // still set as non-empty.
                String[] defPatterns = attr.getValue().split(",");
                if (defPatterns.length > 0) {
                    defPatternIds = Arrays.asList(defPatterns);
                }
            } else if ("FieldAlias".equals(attrName)) {
                String fieldAliasStr = attr.getValue();
                String[] aliasArr = fieldAliasStr.split(",");
                fieldAliasMap = new HashMap();
                for (String kv : aliasArr) {
                    // Each alias pair is read as name:value, as addExcludeDefFieldsAndAlias
                    // writes it; pairs without exactly one : are dropped.
                    String[] splittedKV = kv.split(":");
                    if (splittedKV.length == 2) {
                        fieldAliasMap.put(splittedKV[0], splittedKV[1]);
                    }
                }
            } else if ("ExclFields".equals(attrName)) {
                String exclFlds = attr.getValue();
                String[] exclArr = exclFlds.split(",");
                if (exclArr.length > 0) {
                    excludedFields = Arrays.asList(exclArr);
                }
            }
        }

        // Same keying as getNewLogTypeElement: the id string when present, else the name.
        String key = formatId > -1 ? formatId + "" : logTypeName;
        CustomLogTypePatterns logTypePatterns = new CustomLogTypePatterns(logTypeName, formatId, maxId, isDefaultType);
        logTypePatternMap.put(key, logTypePatterns);
        if (origLogTypeName != null) {
            logTypePatterns.setOrigLogTypeName(origLogTypeName);
        }
        if (mappingTo > -1) {
            logTypePatterns.setMappingFormatId(mappingTo);
        } else { // Process further only for the not-tagged logTypes
            if (!defPatternIds.isEmpty()) {
                logTypePatterns.setDefaultPatternIds(defPatternIds);
            }
            if (fieldAliasMap != null && !fieldAliasMap.isEmpty()) {
                logTypePatterns.setAliasFields(fieldAliasMap);
            }
            if (excludedFields != null && !excludedFields.isEmpty()) {
                logTypePatterns.setExcludedFields(excludedFields);
            }
        }
        if (isKVPairOrCommaBased) {
            logTypePatterns.setKeyValOrCsvType(isKVPairOrCommaBased);
        }

        NodeList nodes = element.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    Element nodeElement = (Element) node;
                    if (nodeElement.getTagName().equals("DateTimeDetails")) {
                        visitDateTimeDetails(logTypePatterns, nodeElement);
                    }
                    if (nodeElement.getTagName().equals("PatternDetails")) {
                        visitPatternDetails(logTypePatterns, nodeElement);
                    }
                    if (nodeElement.getTagName().equals("TypeOpenAttributes")) {
                        visitOpenAttrDetails(logTypePatterns, nodeElement, -1); //-1 denotes that the TypeOpenAttributes should not be attached with any pattern ids
                    }
                    break;
            }
        }
    }

    private void visitDefaultPatterns(Element element) {
        NodeList nodes = element.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    Element nodeElement = (Element) node;
                    if (nodeElement.getTagName().equals("Pattern")) {
                        visitDefaultPatternElement(nodeElement);
                    }
                    break;
            }
        }
    }

    /**
     * Reads the ID, Fields and CDATA regex of one default pattern and registers it as a common
     * pattern. A Pattern without CDATA is skipped, and with several CDATA sections the last one
     * wins.
     */
    private void visitDefaultPatternElement(Element patternElement) {
        NamedNodeMap attrs = patternElement.getAttributes();
        int id = -1;
        List fieldNames = new ArrayList();
        String pattern = null;
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            String attrName = attr.getName();
            if (attrName.equals("ID")) {
                id = Integer.parseInt(attr.getValue());
            } else if (attrName.equals("Fields")) {
                fieldNames.addAll(Arrays.asList(attr.getValue().split(",")));
            }
        }

        NodeList nodes = patternElement.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            switch (node.getNodeType()) {
                case Node.CDATA_SECTION_NODE:
                    pattern = ((CDATASection) node).getData();
                    break;
            }
        }

        if (pattern != null) {
            CustomLogTypePatterns.addCommonPatterns(id, pattern, fieldNames);
        }
    }

    /**
     * Each CDATA child overwrites the previous one, so the last section is the date-time pattern
     * that is kept.
     */
    private void visitDateTimeDetails(CustomLogTypePatterns logTypePatterns, Element element) {
        NodeList nodes = element.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            switch (node.getNodeType()) {
                case Node.CDATA_SECTION_NODE:
                    String dateTimePattern = ((CDATASection) node).getData();
                    LOG.log(Level.FINER, "DateTime Pattern for LogType {0} is {1}", new Object[]{logTypePatterns.getLogTypeName(), dateTimePattern});
                    logTypePatterns.setDateTimePattern(dateTimePattern);
                    break;
            }
        }
    }

    private void visitPatternDetails(CustomLogTypePatterns logTypePatterns, Element element) {
        NodeList nodes = element.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    Element nodeElement = (Element) node;
                    if (nodeElement.getTagName().equals("Criteria")) {
                        visitCriteriaElem(logTypePatterns, nodeElement);
                    }
                    break;
            }
        }
    }

    /**
     * A patternId of -1 sends attributes to the type; any other id sends them to that pattern.
     */
    private void visitOpenAttrDetails(CustomLogTypePatterns logTypePatterns, Element element, int patternId) {
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    Element nodeElement = (Element) node;
                    if (nodeElement.getTagName().equals("OpenAttribute")) {
                        handleOpenAttributes(logTypePatterns, nodeElement, patternId);
                    }
                    break;
            }
        }
    }

    /**
     * An OpenAttribute that lacks Key or Value is ignored.
     */
    private void handleOpenAttributes(CustomLogTypePatterns logTypePatterns, Element element, int patternId) {
        NamedNodeMap attrs = element.getAttributes();
        String key = null;
        String val = null;
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            if (attr.getName().equals("Key")) {
                key = attr.getValue();
            } else if (attr.getName().equals("Value")) {
                val = attr.getValue();
            }
        }

        if (key != null && val != null) {
            if (patternId < 0) {
                logTypePatterns.addTypeOpenAttribute(key, val);
            } else {
                logTypePatterns.addPatternOpenAttribute(patternId, key, val);
            }
        }
    }

    /**
     * Reads one Criteria: Val, Pattern_Order, its patterns and an optional JSON CDATA body.
     * Patterns are registered on the entry as they are visited. After that, a
     * CustomPatternCriteria holding the order and the joined field lists is added. A missing or
     * blank Val becomes the default criteria "-". The patterns visited before that substitution
     * received the raw value.
     */
    private void visitCriteriaElem(CustomLogTypePatterns logTypePatterns, Element element) {
        NamedNodeMap attrs = element.getAttributes();
        String patternOrder = "";
        String criteria = null;
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            if (attr.getName().equals("Val")) {
                criteria = attr.getValue();
            }
            if (attr.getName().equals("Pattern_Order")) {
                patternOrder = attr.getValue();
            }
        }
        List<String> fieldNames = new ArrayList();

        NodeList nodes = element.getChildNodes();
        String jsonCriteriaStr = null;
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    Element nodeElement = (Element) node;
                    if (nodeElement.getTagName().equals("Pattern")) {
                        List fields = visitPattern(logTypePatterns, nodeElement, criteria);
                        fieldNames.addAll(fields);
                    }
                    break;
                // No break follows, but this is the last case, so nothing else runs.
                case Node.CDATA_SECTION_NODE:
                    try {
                        jsonCriteriaStr = String.format("%s", ((CDATASection) node).getData());
                    } catch (Exception ex) {
                        Logger.getLogger(SystemCustomPatternHandler.class.getName()).log(Level.SEVERE, null, ex);
                    }
            }
        }

        if (criteria == null || criteria.trim().length() == 0) {
            criteria = "-";
        }

        CustomPatternCriteria critObj = new CustomPatternCriteria(criteria, jsonCriteriaStr);
        critObj.setPatternIdOrder(patternOrder);
        critObj.addCriteriaBasedFields(fieldNames);
        logTypePatterns.addCriteriaObjToMap(critObj);
    }

    /**
     * Reads a Pattern's ID, Name (default "-"), Fields, isIdentiRule and CDATA regex, and adds the
     * pattern to the entry when an ID is present. Its OpenAttributes are read in a second pass,
     * after addPatternDetails, so the pattern is registered when its attributes are attached.
     * Returns the field list for the criteria.
     */
    private List<String> visitPattern(CustomLogTypePatterns logTypePatterns, Element element, String criteriaStr) {
        int patternId = -1;
        String patternName = "-";
        boolean isIdentiRule = false;
        List fieldNames = new ArrayList();
        String pattern = null;
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            String attrName = attr.getName();
            if (attrName.equals("ID")) {
                patternId = Integer.parseInt(attr.getValue());
            } else if (attrName.equals("Name")) {
                patternName = attr.getValue();
            } else if (attrName.equals("Fields")) {
                // An empty Fields attribute yields one empty name, since splitting an empty string
                // gives one element.
                fieldNames.addAll(Arrays.asList(attr.getValue().split(",")));
            } else if (attrName.equals("isIdentiRule")) {
                isIdentiRule = Boolean.parseBoolean(attr.getValue());
            }
        }

        NodeList nodes = element.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            switch (node.getNodeType()) {
                case Node.CDATA_SECTION_NODE:
                    pattern = ((CDATASection) node).getData();
                    break;
            }
        }

        LOG.log(Level.INFO, "LogType = {0}, PatternId = {1}, PatternName = {2}, FieldNames = {3}, Pattern = {4}, isIdentiRule = {5} , formatId = {6}, CriteriaStr = {7}", new Object[]{logTypePatterns.getLogTypeName(), patternId, patternName, fieldNames, pattern, isIdentiRule, logTypePatterns.getFormatId(), criteriaStr});

        if (patternId > -1) {
            logTypePatterns.addPatternDetails(patternId, patternName, pattern, fieldNames, criteriaStr, null, isIdentiRule);
        }

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    Element nodeElement = (Element) node;
                    if ("OpenAttributes".equals(nodeElement.getTagName())) {
                        visitOpenAttrDetails(logTypePatterns, nodeElement, patternId);
                    }
                    break;
            }
        }

        return fieldNames;
    }

    /**
     * Serialises rootElement to the pattern file as UTF-8 with four-space indentation, replacing
     * the whole file. The transformer factory is requested by its internal Xalan class name
     * through the context class loader. Returns false if any step throws. The writer, once opened,
     * is flushed and closed in the finally block.
     */
    private boolean writeToFile() {
        Writer writer = null;
        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", Thread.currentThread().getContextClassLoader());
            transformerFactory.setAttribute("indent-number", 2);
            Transformer trans = transformerFactory.newTransformer();
            trans.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

            DOMSource domSource = new DOMSource(rootElement);

            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(patternFilePath), "UTF-8"));
            StreamResult streamResult = new StreamResult(writer);

            // rootElement, not the document, is the source, so the output holds the SystemPatterns
            // tree.
            trans.transform(domSource, streamResult);

        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Exception while writing in the file {0} with traces {1}", new Object[]{patternFilePath, ex});
            ex.printStackTrace();
            return false;

        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Tests one regex against a message and, when map is not null, copies into it the named groups
     * of the first match that has any. A pattern string of "-" never matches. The trimmed message
     * is wrapped in an InterruptibleCharSequence and checked through the TimedPatternValidator
     * with a 1500 ms limit. Returns true when a match with named values was found.
     */
    public boolean matchPattern(String msg, String patternStr, Map map) {
        boolean status = false;
        if ("-".equals(patternStr)) {
            return status;
        }
        msg = msg.trim();

        NamedPattern npattern = NamedPattern.compile(patternStr);
        InterruptibleCharSequence msg_ics = new InterruptibleCharSequence(msg);
        NamedMatcher nmatcher = npattern.matcher(msg_ics);
        // The matcher is read only when the timed check succeeds; otherwise status stays false.
        if (tpvObj.matchPatternWithTimeOut(npattern, nmatcher, 1500L)) {
            int findStart = 0;
            // When the current match has no named values, the search restarts at that match's end.
            // The loop stops with status false if the end has not moved from findStart, or has
            // reached the message length, or no further match exists. Example: a zero-length match
            // at 0 has end 0, equal to findStart 0, and ends the loop.
            while (true) {
                Map<String, String> matchedVals = nmatcher.namedGroups();
                if (matchedVals.isEmpty()) {
                    LOG.log(Level.FINER, "Inside matchPattern.find(), namedResultMap isEmpty & Next Find Start = {0}", nmatcher.end());
                    if (nmatcher.end() == findStart) // Since the nmatcher.end() indirectly incremented the index, no need to increment again, it may skip the position
                    {
                        break;
                    } else {
                        findStart = nmatcher.end();
                        if (findStart < msg.length() && nmatcher.find(findStart)) {
                            continue;
                        } else {
                            break;
                        }
                    }
                }

                LOG.log(Level.FINER, "After applying Custom Pattern, Fields parsed = {0}", matchedVals);
                if (map != null) {
                    map.putAll(matchedVals);
                }
                status = true;
                break;
            }
        }
        LOG.log(Level.FINER, "After applying the Custom Pattern, status = {0}, given msg = {1}, patternStr = {2} & map = {3}", new Object[]{status, msg, patternStr, map});
        return status;
    }

    public TimedPatternValidator getTimedPatternValidator() {
        return this.tpvObj;
    }
}
