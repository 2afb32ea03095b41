// Stand-in for the data engine's index archiving (com.zoho.za.dae.schedule.ArchiveManager): reopens closed daily indices.
package com.zoho.za.dae.schedule;

import com.adventnet.logsearch.index.util.LogSearchUtils;

import java.util.HashSet;
import java.util.logging.Logger;

import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.metadata.IndexMetaData;

public class ArchiveManager {

    private static final Logger LOGGER = Logger.getLogger(ArchiveManager.class.getName());

    /**
     * Opens the closed indices named {@code <prefix><yyyyMMdd>} whose day overlaps from..to (seconds);
     * with wait, returns once they are ready for searches.
     */
    public static void unArchiveIndices(Client client, long from, long to, boolean wait, String prefix) {
        HashSet<String> closed = new HashSet<>();
        for (IndexMetaData index : client.admin().cluster().prepareState().get().getState().getMetaData()) {
            if (index.getIndex().getName().startsWith(prefix) && index.getState() == IndexMetaData.State.CLOSE) {
                closed.add(index.getIndex().getName());
            }
        }
        String[] names = LogSearchUtils.getIndicesInRange(closed, from, to).toArray(new String[0]);
        if (names.length > 0) {
            LOGGER.info("opening archived indices " + String.join(",", names));
            client.admin().indices().prepareOpen(names).get();
            if (wait) {
                client.admin().cluster().prepareHealth(names).setWaitForYellowStatus().get();
            }
        }
    }
}
