// Stand-in for the log search framework's indexing API (com.adventnet.logsearch.index.api.LogIndexingAPI): writes logs into one Lucene 7 index.
package com.adventnet.logsearch.index.api;

import com.adventnet.logsearch.LogSearchException;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;

/**
 * Index layout (the search side reads it with plain Lucene 7.7.3):
 * <ul>
 * <li>Folder: {@code <server.home>/index}, or the one given to {@link #setIndexDirPath}. It must
 * exist: without it updateDocToIndex throws LogSearchException.</li>
 * <li>One document per updateDocToIndex call (one log; MigrateIndex gives one per host and day).</li>
 * <li>Each field is a stored {@link StringField} (one term, the value as given) under its name:
 * the names of the given Field objects as they are, the {@code NAME=value} pairs of the field
 * text (separated by {@link #getFieldDelimiter()}, a tab) with the name in upper case.
 * MSGFIELD, the message text, is instead a stored {@link TextField} analysed with
 * {@link #getAnalyzer()} (StandardAnalyzer unless setAnalyzer).</li>
 * <li>TIME: the start time in epoch milliseconds, as {@link LongPoint} (range queries),
 * {@link StoredField} and {@link NumericDocValuesField} (sorting).</li>
 * <li>Documents become visible to readers at flush()/fflush() (a commit) or when the writers are
 * closed.</li>
 * </ul>
 * The field-name maps (log type to field names, aliases, view fields) live in memory only.
 */
public class LogIndexingAPI {

    private static final String MESSAGE_FIELD = "MSGFIELD";
    private static final String TIME_FIELD = "TIME";
    private static final LogIndexingAPI INSTANCE = new LogIndexingAPI();

    private String indexDirPath;
    private Analyzer analyzer = new StandardAnalyzer();
    private final Properties indexConfig = new Properties();
    private final Map<String, LogIndexer> indexerMap = Collections.synchronizedMap(new LinkedHashMap<>());
    private Map<String, List> fieldNameMap = Collections.synchronizedMap(new HashMap<>());
    private Map aliasFieldNamesMap = new HashMap();
    private String[] logTypeFieldNames = new String[0];
    private final Map<String, List<String>> typeVsViewFieldsMap = Collections.synchronizedMap(new HashMap<>());

    public static LogIndexingAPI getInstance() {
        return INSTANCE;
    }

    public synchronized void setIndexDirPath(String path) {
        indexDirPath = path;
    }

    /** The index folder (absolute). */
    public synchronized String getIndexDirPath() {
        String path = indexDirPath != null ? indexDirPath
                : System.getProperty("server.home", ".") + File.separator + "index";
        return new File(path).getAbsolutePath();
    }

    /** maxBuffDocs and mergeFactor apply to writers opened afterwards; the other values are kept. */
    public synchronized void updateIndexConfigVals(Properties properties) {
        indexConfig.putAll(properties);
    }

    public synchronized void setAnalyzer(Analyzer analyzer) {
        this.analyzer = analyzer;
    }

    public synchronized Analyzer getAnalyzer() {
        return analyzer;
    }

    public String getFieldDelimiter() {
        return "\t";
    }

    /**
     * Adds one document: the given fields, one field per NAME=value pair of fieldText and TIME =
     * startTime (epoch ms). endTime, the end of the period the log belongs to, is not stored.
     */
    public void updateDocToIndex(String fieldText, String startTime, String endTime, Field[] fields) {
        File folder = new File(getIndexDirPath());
        if (!folder.isDirectory()) {
            throw new LogSearchException("The index folder " + folder + " does not exist");
        }
        long time;
        try {
            time = Long.parseLong(startTime.trim());
        } catch (RuntimeException e) {
            throw new LogSearchException("Not a time in milliseconds: " + startTime, e);
        }
        Document document = new Document();
        if (fields != null) {
            for (Field field : fields) {
                add(document, field.name(), field.stringValue());
            }
        }
        if (fieldText != null) {
            for (String pair : fieldText.split(getFieldDelimiter())) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    add(document, pair.substring(0, equals).trim().toUpperCase(), pair.substring(equals + 1).trim());
                }
            }
        }
        document.add(new LongPoint(TIME_FIELD, time));
        document.add(new StoredField(TIME_FIELD, time));
        document.add(new NumericDocValuesField(TIME_FIELD, time));
        LogIndexer indexer;
        synchronized (indexerMap) {
            indexer = indexerMap.computeIfAbsent(folder.getPath(), path -> new LogIndexer(folder));
        }
        indexer.addDocument(document, getAnalyzer(), intConfig("maxBuffDocs"), intConfig("mergeFactor"));
    }

    private static void add(Document document, String name, String value) {
        if (value == null) {
            return;
        }
        document.add(MESSAGE_FIELD.equals(name) ? new TextField(name, value, Field.Store.YES)
                : new StringField(name, value, Field.Store.YES));
    }

    private synchronized int intConfig(String key) {
        try {
            return Integer.parseInt(indexConfig.getProperty(key, "-1").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Commits every open writer. */
    public void flush() {
        for (LogIndexer indexer : indexers()) {
            indexer.commit();
        }
    }

    public void fflush() {
        flush();
    }

    private LogIndexer[] indexers() {
        synchronized (indexerMap) {
            return indexerMap.values().toArray(new LogIndexer[0]);
        }
    }

    /** The LogIndexer of each index folder written to, by folder path. */
    public Map getIndexerMap() {
        return indexerMap;
    }

    public Map<String, List> getFieldNameMap() {
        return fieldNameMap;
    }

    public void setFieldNameMap(HashMap map) {
        fieldNameMap = Collections.synchronizedMap(new HashMap<String, List>(map));
    }

    public void addFieldNameMapValues(String logType, List fieldNames) {
        fieldNameMap.put(logType, fieldNames);
    }

    public synchronized void setAliasFieldNamesMap(HashMap map) {
        aliasFieldNamesMap = new HashMap(map);
    }

    /** Alias field name to the fields it stands for (e.g. MESSAGE to MSGFIELD and RAWLOG); the search side reads it. */
    public synchronized Map getAliasFieldNamesMap() {
        return new HashMap(aliasFieldNamesMap);
    }

    public synchronized void setLogTypeFieldNames(String[] names) {
        logTypeFieldNames = names.clone();
    }

    public void addViewFieldsForType(String logType, List fields) {
        typeVsViewFieldsMap.put(logType, fields);
    }

    public Map<String, List<String>> getTypeVsViewFieldsMap() {
        return typeVsViewFieldsMap;
    }
}
