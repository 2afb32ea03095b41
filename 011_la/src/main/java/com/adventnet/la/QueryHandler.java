package com.adventnet.la;

import com.adventnet.persistence.DataObject;

import java.util.Map;

/**
 * Rewrites a report's SQL before it runs; LaUtil holds the one set for dynamic queries. The report
 * engine that calls it, and its default implementation, come with the report area.
 */
public interface QueryHandler {

    /** The block's SQL as it is to run for the report (its data object and context). */
    StringBuffer handleSQL(StringBuffer sql, DataObject dobj, Map reportCtxt);
}
