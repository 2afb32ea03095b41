// Stand-in for the data engine's Elasticsearch node (com.zoho.za.dae.elastic.Node): one in-process node, started on the first getClient().
package com.zoho.za.dae.elastic;

import com.zoho.za.dae.utils.DAEUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * The log index: a single-node cluster on 127.0.0.1 with its data under DAEUtils.getESPath() and
 * HTTP on the port of system property {@code es.http.port} (conf/system_properties.conf, default 9200).
 * Indices {@code logs_<yyyyMMdd>} get the field types of TEMPLATE.
 */
public class Node {

    private static final Logger LOGGER = Logger.getLogger(Node.class.getName());
    private static final String TEMPLATE = "{\"index_patterns\":[\"logs_*\"],"
            + "\"settings\":{\"number_of_shards\":1,\"number_of_replicas\":0},\"mappings\":{\"_doc\":{\"properties\":{"
            + "\"TIME\":{\"type\":\"date\",\"format\":\"epoch_millis\"},\"HOSTID\":{\"type\":\"keyword\"},"
            + "\"SEVERITY\":{\"type\":\"keyword\"},\"SOURCE\":{\"type\":\"keyword\"},\"TYPE\":{\"type\":\"keyword\"},"
            + "\"EVENTID\":{\"type\":\"keyword\"},\"MESSAGE\":{\"type\":\"text\"}}}}}";
    private static org.elasticsearch.node.Node node;

    private static class EmbeddedNode extends org.elasticsearch.node.Node {
        EmbeddedNode(Settings settings) {
            super(InternalSettingsPreparer.prepareEnvironment(settings, null), List.of(Netty4Plugin.class), true);
        }

        @Override
        protected void registerDerivedNodeNameWithLogger(String nodeName) {
        }
    }

    public static synchronized Client getClient() {
        if (node == null) {
            Settings settings = Settings.builder()
                    .put("path.home", DAEUtils.getESPath())
                    .put("cluster.name", "logserver")
                    .put("network.host", "127.0.0.1")
                    .put("http.port", System.getProperty("es.http.port", "9200"))
                    .put("transport.type", "netty4")
                    .put("http.type", "netty4")
                    .put("discovery.type", "single-node")
                    .build();
            org.elasticsearch.node.Node started = new EmbeddedNode(settings);
            try {
                started.start();
                started.client().admin().indices().preparePutTemplate("logs").setSource(TEMPLATE.getBytes(StandardCharsets.UTF_8), XContentType.JSON).get();
                started.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
            } catch (Exception e) {
                try {
                    started.close();
                } catch (Exception closing) {
                    e.addSuppressed(closing);
                }
                throw new IllegalStateException("log index node did not start", e);
            }
            node = started;
            Runtime.getRuntime().addShutdownHook(new Thread(Node::close, "log index shutdown"));
            LOGGER.info("log index node started, HTTP port " + settings.get("http.port"));
        }
        return node.client();
    }

    private static synchronized void close() {
        try {
            node.close();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "log index node did not close", e);
        }
    }
}
