// Stand-in for the data engine's Elasticsearch helpers (com.zoho.za.dae.utils.ElasticUtils): the fields a log's message text is kept in.
package com.zoho.za.dae.utils;

public class ElasticUtils {

    /** The fields searched for a MESSAGE criterion, in order (as JSONCriteriaHandler's MESSAGE fallback). */
    public static final String[] DEFAULT_MESSAGE_FIELDS = {"RAWLOG", "MSGFIELD"};
}
