// Stand-in for the log search framework's index writer holder (com.adventnet.logsearch.index.api.LogIndexer): one Lucene IndexWriter on one index folder.
package com.adventnet.logsearch.index.api;

import com.adventnet.logsearch.LogSearchException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.store.FSDirectory;

/** The writer is opened on the first document and again after closeAllWriters. */
public class LogIndexer {

    private final File folder;
    private IndexWriter writer;

    LogIndexer(File folder) {
        this.folder = folder;
    }

    synchronized void addDocument(Document document, Analyzer analyzer, int maxBufferedDocs, int mergeFactor) {
        try {
            if (writer == null) {
                IndexWriterConfig config = new IndexWriterConfig(analyzer);
                config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
                if (maxBufferedDocs >= 2) {
                    config.setMaxBufferedDocs(maxBufferedDocs);
                }
                if (mergeFactor >= 2) {
                    LogByteSizeMergePolicy policy = new LogByteSizeMergePolicy();
                    policy.setMergeFactor(mergeFactor);
                    config.setMergePolicy(policy);
                }
                writer = new IndexWriter(FSDirectory.open(Paths.get(folder.getPath())), config);
            }
            writer.addDocument(document);
        } catch (IOException e) {
            throw new LogSearchException("Unable to add a document to the index " + folder, e);
        }
    }

    /** Commits the documents added so far: readers opened afterwards see them. */
    synchronized void commit() {
        if (writer != null) {
            try {
                writer.commit();
            } catch (IOException e) {
                throw new LogSearchException("Unable to commit the index " + folder, e);
            }
        }
    }

    /** Commits and closes the writer (and its folder); the next document opens a new one. */
    public synchronized void closeAllWriters() {
        if (writer != null) {
            try {
                writer.close();
                writer.getDirectory().close();
            } catch (IOException e) {
                throw new LogSearchException("Unable to close the index " + folder, e);
            } finally {
                writer = null;
            }
        }
    }
}
