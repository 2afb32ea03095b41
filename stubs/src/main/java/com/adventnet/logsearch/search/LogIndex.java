// Part of the stand-in for the log search framework's search side (com.adventnet.logsearch.search): reads the Lucene log index that LogIndexingAPI writes.
package com.adventnet.logsearch.search;

import com.adventnet.logsearch.LogSearchException;
import com.adventnet.logsearch.index.api.LogIndexingAPI;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SimpleCollector;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

/**
 * Search over the index folder of {@link LogIndexingAPI#getIndexDirPath()} (no folder or no index:
 * no logs). Query text is read by the classic QueryParser: default field MSGFIELD (analysed like
 * the index analyses it), every other field as one keyword term; clauses without an operator
 * must all match (the program joins its parts with a space and means AND); leading wildcards allowed;
 * {@code TIME:[a TO b]} is a range over the epoch-ms time; an alias field (LogIndexingAPI's alias
 * map, e.g. MESSAGE) matches any of its fields; a group of only NOT clauses means all logs but
 * those. Blank text or {@code *} alone means all logs.
 */
final class LogIndex {

    static final String TIME = "TIME";
    static final String MESSAGE = "MSGFIELD";

    private LogIndex() {
    }

    /** One page of logs in time order, and how many logs matched in all. */
    static final class Page {
        final List<Document> logs;
        final long total;

        Page(List<Document> logs, long total) {
            this.logs = logs;
            this.total = total;
        }
    }

    static Query parse(String text) throws ParseException {
        if (text == null || text.trim().isEmpty() || "*".equals(text.trim())) {
            return new MatchAllDocsQuery();
        }
        return positive(new Parser().parse(text));
    }

    /** parse for callers that cannot pass the checked exception on. */
    static Query parseOrFail(String text) {
        try {
            return parse(text);
        } catch (ParseException e) {
            throw new LogSearchException("Not a search query: " + text, e);
        }
    }

    /** The logs matching query whose TIME lies in [start, end] and that the access map allows. */
    static Query window(Query query, long start, long end, Map<String, Collection<?>> access) {
        BooleanQuery.Builder all = new BooleanQuery.Builder();
        all.add(query, BooleanClause.Occur.MUST);
        all.add(LongPoint.newRangeQuery(TIME, start, end), BooleanClause.Occur.FILTER);
        if (access != null) {
            for (Map.Entry<String, Collection<?>> entry : access.entrySet()) {
                // A log without the field passes; a log with it must hold one of the values.
                List<BytesRef> values = new ArrayList<>();
                for (Object value : entry.getValue()) {
                    values.add(new BytesRef(String.valueOf(value)));
                }
                BooleanQuery.Builder without = new BooleanQuery.Builder();
                without.add(new MatchAllDocsQuery(), BooleanClause.Occur.FILTER);
                without.add(new TermRangeQuery(entry.getKey(), null, null, true, true), BooleanClause.Occur.MUST_NOT);
                BooleanQuery.Builder allowed = new BooleanQuery.Builder();
                allowed.add(new TermInSetQuery(entry.getKey(), values), BooleanClause.Occur.SHOULD);
                allowed.add(without.build(), BooleanClause.Occur.SHOULD);
                all.add(allowed.build(), BooleanClause.Occur.FILTER);
            }
        }
        return all.build();
    }

    /** Adds "all logs" to every boolean group that holds only NOT clauses. */
    private static Query positive(Query query) {
        if (!(query instanceof BooleanQuery)) {
            return query;
        }
        BooleanQuery group = (BooleanQuery) query;
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        builder.setMinimumNumberShouldMatch(group.getMinimumNumberShouldMatch());
        boolean onlyNot = true;
        for (BooleanClause clause : group.clauses()) {
            builder.add(positive(clause.getQuery()), clause.getOccur());
            onlyNot = onlyNot && clause.getOccur() == BooleanClause.Occur.MUST_NOT;
        }
        if (onlyNot) {
            builder.add(new MatchAllDocsQuery(), BooleanClause.Occur.FILTER);
        }
        return builder.build();
    }

    private static Path folder() {
        return Paths.get(LogIndexingAPI.getInstance().getIndexDirPath());
    }

    /** Logs from number from (0 = first) in TIME order, newest first unless ascending; count 0 only counts. */
    static Page search(Query query, long from, int count, boolean ascending) throws IOException {
        List<Document> logs = new ArrayList<>();
        if (!Files.isDirectory(folder())) {
            return new Page(logs, 0);
        }
        try (Directory directory = FSDirectory.open(folder())) {
            if (!DirectoryReader.indexExists(directory)) {
                return new Page(logs, 0);
            }
            try (DirectoryReader reader = DirectoryReader.open(directory)) {
                IndexSearcher searcher = new IndexSearcher(reader);
                int total = searcher.count(query);
                if (count > 0 && from < total) {
                    Sort sort = new Sort(new SortField(TIME, SortField.Type.LONG, !ascending), new SortField(null, SortField.Type.DOC, !ascending));
                    ScoreDoc[] hits = searcher.search(query, (int) Math.min(total, from + count), sort).scoreDocs;
                    for (int i = (int) from; i < hits.length; i++) {
                        logs.add(searcher.doc(hits[i].doc));
                    }
                }
                return new Page(logs, total);
            }
        }
    }

    /** Hands every matching log to each, in index order. */
    static void collect(Query query, Consumer<Document> each) throws IOException {
        if (!Files.isDirectory(folder())) {
            return;
        }
        try (Directory directory = FSDirectory.open(folder())) {
            if (!DirectoryReader.indexExists(directory)) {
                return;
            }
            try (DirectoryReader reader = DirectoryReader.open(directory)) {
                new IndexSearcher(reader).search(query, new SimpleCollector() {
                    private LeafReader leaf;

                    protected void doSetNextReader(LeafReaderContext context) {
                        leaf = context.reader();
                    }

                    public void collect(int doc) throws IOException {
                        each.accept(leaf.document(doc));
                    }

                    public boolean needsScores() {
                        return false;
                    }
                });
            }
        }
    }

    /** The fields an alias stands for (LogIndexingAPI's alias map), or the name itself. */
    static List<String> fieldsOf(String name) {
        Object fields = LogIndexingAPI.getInstance().getAliasFieldNamesMap().get(name);
        return fields == null ? Collections.singletonList(name) : new ArrayList<>((Collection<String>) fields);
    }

    /** The log's message: its first value among the fields of MESSAGE (MSGFIELD, RAWLOG when no alias is set). */
    static String message(Document log) {
        List<String> fields = fieldsOf("MESSAGE");
        if (fields.equals(Collections.singletonList("MESSAGE"))) {
            fields = Arrays.asList(MESSAGE, "RAWLOG");
        }
        for (String field : fields) {
            if (log.get(field) != null) {
                return log.get(field);
            }
        }
        return null;
    }

    /** The time of the log in epoch ms, or null. */
    static Long time(Document log) {
        Number time = log.getField(TIME) == null ? null : log.getField(TIME).numericValue();
        return time == null ? null : time.longValue();
    }

    private static final class Parser extends QueryParser {

        private interface Part {
            Query on(String field) throws ParseException;
        }

        Parser() {
            super(MESSAGE, analyzer());
            setAllowLeadingWildcard(true);
            setDefaultOperator(QueryParser.Operator.AND);
        }

        private static Analyzer analyzer() {
            return new PerFieldAnalyzerWrapper(new KeywordAnalyzer(),
                    Collections.singletonMap(MESSAGE, LogIndexingAPI.getInstance().getAnalyzer()));
        }

        /** The query on the field, or for an alias any of its fields. */
        private Query each(String field, Part part) throws ParseException {
            List<String> fields = fieldsOf(field);
            if (fields.size() == 1 && fields.get(0).equals(field)) {
                return part.on(field);
            }
            BooleanQuery.Builder any = new BooleanQuery.Builder();
            for (String target : fields) {
                Query query = part.on(target);
                if (query != null) {
                    any.add(query, BooleanClause.Occur.SHOULD);
                }
            }
            return any.build();
        }

        protected Query getFieldQuery(String field, String text, boolean quoted) throws ParseException {
            return each(field, f -> super.getFieldQuery(f, text, quoted));
        }

        protected Query getWildcardQuery(String field, String text) throws ParseException {
            return each(field, f -> super.getWildcardQuery(f, text));
        }

        protected Query getPrefixQuery(String field, String text) throws ParseException {
            return each(field, f -> super.getPrefixQuery(f, text));
        }

        protected Query getFuzzyQuery(String field, String text, float similarity) throws ParseException {
            return each(field, f -> super.getFuzzyQuery(f, text, similarity));
        }

        protected Query getRegexpQuery(String field, String text) throws ParseException {
            return each(field, f -> super.getRegexpQuery(f, text));
        }

        protected Query getRangeQuery(String field, String low, String high, boolean lowIn, boolean highIn) throws ParseException {
            if (!TIME.equals(field)) {
                return each(field, f -> super.getRangeQuery(f, low, high, lowIn, highIn));
            }
            try {
                long from = low == null ? Long.MIN_VALUE : Long.parseLong(low.trim()) + (lowIn ? 0 : 1);
                long to = high == null ? Long.MAX_VALUE : Long.parseLong(high.trim()) - (highIn ? 0 : 1);
                return LongPoint.newRangeQuery(TIME, from, to);
            } catch (NumberFormatException e) {
                throw new ParseException("TIME takes times in milliseconds: " + low + " TO " + high);
            }
        }
    }
}
