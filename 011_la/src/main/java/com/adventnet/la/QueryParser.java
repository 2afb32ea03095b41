package com.adventnet.la;

/** The query parser, one per server; LaUtil holds the instance and calls nothing on it yet. */
public class QueryParser {

    private static final QueryParser INSTANCE = new QueryParser();

    private QueryParser() {
    }

    public static QueryParser getInstance() {
        return INSTANCE;
    }
}
