package com.adventnet.la.univlogparser;

import java.util.List;

/**
 * The search columns of the log type the current thread converts a query for, when one is set;
 * null otherwise, and ConvertToLuceneSyntax then searches its built-in columns. Nothing in the
 * program sets one.
 */
public class LogTypeSpecificColumnList {

    private static final ThreadLocal<List<String>> COLUMNS = new ThreadLocal<>();

    public static List<String> get() {
        return COLUMNS.get();
    }
}
