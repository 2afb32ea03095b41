// Stand-in for the data engine's log indexer (com.zoho.za.dae.elastic.LogIndexer): the names of the log indices.
package com.zoho.za.dae.elastic;

import java.util.HashSet;

import org.elasticsearch.cluster.metadata.IndexMetaData;

public class LogIndexer {

    /** The index names of the log index node that start with logs_ (open or closed). */
    public static HashSet<String> getLogIndicesSet() {
        HashSet<String> names = new HashSet<>();
        for (IndexMetaData index : Node.getClient().admin().cluster().prepareState().get().getState().getMetaData()) {
            if (index.getIndex().getName().startsWith("logs_")) {
                names.add(index.getIndex().getName());
            }
        }
        return names;
    }
}
