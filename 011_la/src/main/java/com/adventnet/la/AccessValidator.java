package com.adventnet.la;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps, per user, what the user may access; a change to a user's role or devices makes the kept
 * answers stale, so the user editor clears them.
 */
public class AccessValidator {

    private static final AccessValidator INSTANCE = new AccessValidator();

    private final Map<Long, Map<String, ?>> accessByUser = new ConcurrentHashMap<>();

    public static AccessValidator getInstance() {
        return INSTANCE;
    }

    public void clearCache() {
        accessByUser.clear();
    }
}
