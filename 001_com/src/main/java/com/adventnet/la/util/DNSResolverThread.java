package com.adventnet.la.util;

import java.net.InetAddress;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resolves IP addresses to host names (InetAddress reverse lookups) and caches the answers, both
 * ways, for the last 10000 addresses. Lookups that need not be waited for are done by this
 * thread, started on the first such request.
 */
public class DNSResolverThread extends Thread {

    private static final Logger LOGGER = Logger.getLogger(DNSResolverThread.class.getName());
    private static final int MAX_CACHED = 10000;
    private static DNSResolverThread instance = null;

    private final Map<String, String> nameOfAddress = Collections.synchronizedMap(new Cache());
    private final Map<String, String> addressOfName = Collections.synchronizedMap(new Cache());
    private final LinkedBlockingQueue<String> pending = new LinkedBlockingQueue<>();

    private static final class Cache extends LinkedHashMap<String, String> {
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > MAX_CACHED;
        }
    }

    private DNSResolverThread() {
        super("DNSResolverThread");
        setDaemon(true);
    }

    public static synchronized DNSResolverThread getInstance() {
        if (instance == null) {
            instance = new DNSResolverThread();
        }
        return instance;
    }

    /**
     * The host name of the address: the cached one, else with resolve a lookup now (cached), else
     * the address itself. A failed lookup gives the address.
     */
    public String getDNSName(String address, boolean resolve) {
        String name = nameOfAddress.get(address);
        if (name != null || !resolve || address == null) {
            return name != null ? name : address;
        }
        return lookUp(address);
    }

    /** As getDNSName(address, resolve); with wait false an address not cached yet is looked up by this thread later. */
    public String getDNSName(String address, boolean resolve, boolean wait) {
        if (wait || !resolve || address == null || nameOfAddress.containsKey(address)) {
            return getDNSName(address, resolve);
        }
        synchronized (this) {
            if (getState() == State.NEW) {
                start();
            }
        }
        pending.offer(address);
        return address;
    }

    /** The address that a cached host name was resolved from, else the text itself. */
    public String getSearchTextFromDNSHash(String text) {
        String address = text == null ? null : addressOfName.get(text.trim());
        return address != null ? address : text;
    }

    private String lookUp(String address) {
        try {
            String name = InetAddress.getByName(address.trim()).getCanonicalHostName();
            nameOfAddress.put(address, name);
            if (!name.equals(address)) {
                addressOfName.put(name, address);
            }
            return name;
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No host name for " + address, e);
            return address;
        }
    }

    public void run() {
        while (true) {
            try {
                String address = pending.take();
                if (!nameOfAddress.containsKey(address)) {
                    lookUp(address);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
