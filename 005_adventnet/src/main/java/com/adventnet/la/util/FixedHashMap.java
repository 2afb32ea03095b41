package com.adventnet.la.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most the given number of entries: adding one more drops the eldest entry. Safe for
 * use from several threads.
 */
public class FixedHashMap extends LinkedHashMap<Object, Object> {

    private final int maxEntries;

    public FixedHashMap(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
        return size() > maxEntries;
    }

    public synchronized Object get(Object key) {
        return super.get(key);
    }

    public synchronized Object put(Object key, Object value) {
        return super.put(key, value);
    }

    public synchronized Object remove(Object key) {
        return super.remove(key);
    }
}
