// Stand-in for the log search framework's search request (com.adventnet.logsearch.search.CombinedCriteria): query text, window, paging and result shape.
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.index.util.LuceneConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * A search for CombinedSearchHandler. Paging pointers are "doc_row" pairs whose doc part is a
 * position in the ordered result (see CombinedSearchHandler); Integer.MAX_VALUE means "from the
 * start". Group-by details, warm-index clearing, highlighting, caching and the count mode are
 * kept but change nothing here: rows are always the matching logs and the count is exact.
 */
public class CombinedCriteria {

    /** When warm (unpacked archive) indexes are cleared after an export: there are none here. */
    public enum CLEAR_WARM_INDEX { YES, FORCE }

    final String query;
    final String[] hostIds;
    final String hostField;
    final long[] time;
    final List viewFields;
    final LuceneConstants.ResultFormat resultFormat;
    int pageLength;
    final boolean forward;
    final boolean refresh;
    int prevStartIndexId;
    int prevEndIndexId;
    Map<String, Collection<?>> accessMap;
    String additionalQuery;
    LuceneCriteria batchCriteria;
    int[] startDocRow;
    int[] endDocRow;
    int[] storedIndexDoc;
    int[] totals;
    int[] basicDocIds;
    long basicCount;
    LuceneConstants.SearchCount searchCount;
    String timeZoneID;
    String timeFormat;
    Map logTypeVsViewFields = new HashMap();
    HashSet excludeFields = new HashSet();
    Map<Long, String> formatIdVsTypeName = new HashMap<>();
    String flagId;
    boolean ascending;
    boolean highlight;
    boolean cacheEnabled;
    Long cacheId;
    boolean exportRequest;
    boolean logTypeBasedCSVExport;
    boolean findRecentResults;
    String groupByField;
    String groupByQuery;
    List<String> groupByViewFields;
    List<String> calculateFields;
    CLEAR_WARM_INDEX clearWarmIndexes;
    long partialCount;
    int partialCountPointer;
    int maxDirsForPartialCount;

    /**
     * query: Lucene query text (null: all logs); hostIds: hosts to keep (empty: any) by hostField;
     * time: {start, end} epoch ms (null: any time); viewFields: the fields of each row (empty: the
     * log type's view fields, else all but the excluded ones); hits: rows per page; forward: next
     * page (false: the page before); refresh: the same page again.
     */
    public CombinedCriteria(String query, String[] hostIds, String hostField, int prevStartIndexId, int prevEndIndexId, long[] time,
            List viewFields, LuceneConstants.ResultFormat resultFormat, int hits, boolean forward, boolean refresh) {
        this.query = query;
        this.hostIds = hostIds == null ? new String[0] : hostIds.clone();
        this.hostField = hostField;
        this.prevStartIndexId = prevStartIndexId;
        this.prevEndIndexId = prevEndIndexId;
        this.time = time == null ? null : time.clone();
        this.viewFields = viewFields == null ? new ArrayList() : viewFields;
        this.resultFormat = resultFormat;
        this.pageLength = hits;
        this.forward = forward;
        this.refresh = refresh;
    }

    /** Field name to allowed values: a log holding such a field must hold one of them (null: no limit). */
    public void setAccessMap(Map<String, Collection<?>> accessMap) {
        this.accessMap = accessMap;
    }

    /** Further query text, comma-separated clauses that must all hold. */
    public void setAdditionalQueryStr(String additionalQuery) {
        this.additionalQuery = additionalQuery;
    }

    public void setBatchSearchInputs(LuceneCriteria criteria, int[] startDocRow, int[] endDocRow, int[] storedIndexDoc, int[] totals) {
        this.batchCriteria = criteria;
        this.startDocRow = startDocRow;
        this.endDocRow = endDocRow;
        this.storedIndexDoc = storedIndexDoc;
        this.totals = totals;
    }

    public void setBasicSearchInputs(int[] basicDocIds, long basicCount, LuceneConstants.SearchCount searchCount) {
        this.basicDocIds = basicDocIds;
        this.basicCount = basicCount;
        this.searchCount = searchCount;
    }

    public void setBasicPartialCountDetails(long count, int pointer, int maxDirs) {
        partialCount = count;
        partialCountPointer = pointer;
        maxDirsForPartialCount = maxDirs;
    }

    public void setTimeZoneID(String timeZoneID) {
        this.timeZoneID = timeZoneID;
    }

    /** SimpleDateFormat pattern for TIME in the rows (null: epoch ms). */
    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    /** Log type (format id or name, lower case) to the fields its rows show. */
    public void setLogTypeVsViewFieldsMap(Map map) {
        logTypeVsViewFields = map == null ? new HashMap() : map;
    }

    public void setExcludeFields(HashSet fields) {
        excludeFields = fields == null ? new HashSet() : fields;
    }

    /** Format id to log type name, naming the type of a log with a FORMATID. */
    public void setFormatIdVsTypeNameMap(Map<Long, String> map) {
        formatIdVsTypeName = map == null ? new HashMap<>() : map;
    }

    public void setFlagId(String flagId) {
        this.flagId = flagId;
    }

    /** True: oldest first (the last page). */
    public void searchOnDocIdASC(boolean ascending) {
        this.ascending = ascending;
    }

    public void setHighLightResults(boolean highlight) {
        this.highlight = highlight;
    }

    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public void setCacheId(Long cacheId) {
        this.cacheId = cacheId;
    }

    public void setExportRequest(boolean export) {
        exportRequest = export;
    }

    /** Rows as LOGTYPE_MAP whatever the result format (CSV per log type). */
    public void setLogTypeBasedCSVExport(boolean perLogType) {
        logTypeBasedCSVExport = perLogType;
    }

    public void setFindRecentResults(boolean recent) {
        findRecentResults = recent;
    }

    public void setSingleGroupByDetails(String field, String query, List<String> viewFields) {
        groupByField = field;
        groupByQuery = query;
        groupByViewFields = viewFields;
    }

    public void setCalculateFieldDetails(List<String> fields) {
        calculateFields = fields;
    }

    public void clearWarmIndexesAfterExport(CLEAR_WARM_INDEX when) {
        clearWarmIndexes = when;
    }

    /** Rows of the next batch. */
    public void setNextSearchResultCount(int hits) {
        pageLength = hits;
    }

    public void setPrevIndexIdForNextSearch(int indexId) {
        prevEndIndexId = indexId;
    }

    /** The end pointer of the batch before: the next batch starts after it. */
    public void setPrevSearchBatchDocRowIdArr(int[] docRow) {
        endDocRow = docRow;
    }

    public void setPrevSearchBatchStoredPoints(int[] stored) {
        storedIndexDoc = stored;
    }

    public void setPrevSearchBasicDocIdArr(int[] docIds) {
        basicDocIds = docIds;
    }

    public List getViewFields() {
        return viewFields;
    }

    public int getPageLength() {
        return pageLength;
    }
}
