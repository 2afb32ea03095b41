package com.adventnet.la;

/**
 * Rewrites a report's SQL before it runs; LaUtil holds the one set for dynamic queries. The report
 * engine that calls it, and its default implementation, come with the report area.
 */
public interface QueryHandler {
}
