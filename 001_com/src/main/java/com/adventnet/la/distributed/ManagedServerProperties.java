/*
 * Builds, for each collector ID, an object holding the collector's user name, access key and base
 * URL, read from its collector row. Instances are created lazily and cached in a static map, and
 * that map can be cleared as a whole or for a single collector.
 */
package com.adventnet.la.distributed;

import com.adventnet.persistence.Row;

import java.util.concurrent.ConcurrentHashMap;

public class ManagedServerProperties {
    /**
     * This field is not final because `reinitialize()` replaces the whole map.
     */
    private static ConcurrentHashMap<Long, ManagedServerProperties> collectorValues = new ConcurrentHashMap<Long, ManagedServerProperties>();

    private String userName;
    private String accessKey;
    private String baseURL;

    /**
     * The method is synchronized so that concurrent first calls build only one instance per ID. If
     * the constructor throws, nothing is cached and the next call tries again.
     */
    static synchronized ManagedServerProperties getManagedServerProperties(Long collectorID) throws DistributedSystemException.ManagedServerNotFoundException {
        if (ManagedServerProperties.collectorValues.get(collectorID) == null) {
            ManagedServerProperties.collectorValues.put(collectorID, new ManagedServerProperties(collectorID));
        }
        return ManagedServerProperties.collectorValues.get(collectorID);
    }

    /**
     * Callers that already hold an instance keep using it; only lookups made after this call
     * rebuild from the database.
     */
    public static void reinitialize() {
        ManagedServerProperties.collectorValues = new ConcurrentHashMap<Long, ManagedServerProperties>();
    }

    public static void reinitialize(Long collectorID) {
        ManagedServerProperties.collectorValues.remove(collectorID);
    }

    private ManagedServerProperties(Long collectorID) throws DistributedSystemException.ManagedServerNotFoundException {
        Row collectorRow = DistributedSystemUtil.AdminServerUtil.getCollectorRow(collectorID);
        if (collectorRow == null) {
            throw new DistributedSystemException.ManagedServerNotFoundException("Collector row not found for collectorID : " + collectorID);
        }
        boolean useHTTPS = Boolean.valueOf((collectorRow.get("USEHTTPS")).toString());
        String hostName = (collectorRow.get("HOSTNAME")).toString();
        String portNumber = (collectorRow.get("WEBSERVERPORT")).toString();
        this.userName = (collectorRow.get("USERNAME")).toString();
        this.accessKey = (collectorRow.get("ACCESS_KEY")).toString();

        // composing '<scheme>://<host>:<port>/<application context>'
        this.baseURL = (useHTTPS ? "https://" : "http://") + hostName + ":" + portNumber + "/" + DistributedSystemProperties.getInstance().getApplicationContext();
    }

    String getUserName() {
        return this.userName;
    }

    String getAccessKey() {
        return this.accessKey;
    }

    String getBaseURL() {
        return this.baseURL;
    }

    String getServletURL() {
        return getBaseURL() + "/servlet/distributed";
    }

    /**
     * The given path is appended to the base URL as is, so it must begin with "/".
     */
    String getServletURL(String servletURL) {
        if (servletURL == null) {
            return getServletURL();
        }

        return getBaseURL() + servletURL;
    }
}
