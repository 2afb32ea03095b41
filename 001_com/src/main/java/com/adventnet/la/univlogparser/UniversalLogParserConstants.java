/*
 * Shared regular expressions and limits for recognising the layout of log lines: comma-separated
 * fields, a comma-separated header of word tokens, key=value pairs with optional quoted values,
 * and a whole-line fallback capture. The Pattern and NamedPattern objects are immutable, so one
 * compiled instance can serve every caller at once.
 */
package com.adventnet.la.univlogparser;

import com.google.code.regexp.NamedPattern;

import java.util.regex.Pattern;

public class UniversalLogParserConstants {
    /**
     * Anchored at the start and needs at least three non-empty comma-separated fields, so "a,b,c"
     * matches but "a,,b" fails at the empty second field.
     */
    public static final Pattern COMMA_SEPARATED_FIELDS_FIRST_LINE = Pattern.compile("^(?:[^,]+),(?:[^,]+),(?:(?:[^,]+),?)+");
    // m="Statistics,egistics logs,hsa logs,ty logs"
    public static final Pattern COMMA_SEPARATED_HEADER_MATCHER = Pattern.compile("^(?:(?:(?:\\w+(?:\\-?\\s?\\w)*)),)+(?:(?:\\w+(?:\\-?\\s?\\w)*))$");
    /**
     * Not anchored, so find() can locate three adjacent non-empty fields anywhere in a line, such
     * as "x a,b,c".
     */
    public static final Pattern COMMA_SEPARATED_FIELDS_FIRST_LINE_FIND = Pattern.compile("(?:[^,]+)(?:,(?:[^,]+)){2}");
    /**
     * Group 1 holds the key, group 2 a quoted value without its quotes, and group 3 an unquoted
     * value ending at whitespace; for name="john doe", group 2 is "john doe" and group 3 is null.
     */
    public static final Pattern KEY_VALUE_PAIR_FORMAT = Pattern.compile("(?:\\W\\d*\\W)?([^=]+)=(?:(?:\"([^\"]+)\")|([^\\s]+))");
    // :<fieldname>="<value>" :<fieldname>=<value> ;<fieldname>="<value>" ;<fieldname>=<value> <fieldname>="<value>" <fieldname>=<value>
    public static final Pattern KEY_VALUE_PAIR_MATCH = Pattern.compile("^(?:\\W\\d*\\W)?(?:(?:[^\\s]+)=(?:(?:\"(?:[^\"]+)\")|(?:[^\\s]+))\\W*)+");
    /**
     * Captures the whole line into the group RAWLOG; the dot stops at a line terminator.
     */
    public static final NamedPattern PATTERN_IF_NO_DATE_OR_TIME_EXISTS = NamedPattern.compile("(?<RAWLOG>.*)");
    
    public static final int LINES_TO_SKIP_BEFORE_MATCH_IS_MADE = 5;
    
    public static final int MAX_LINES_TO_APPEND = 750;
    
    /**
     * Each field is either a run without braces, brackets, commas or quotes, or one or more quoted
     * strings, followed by a comma; the last field is optional. So "a,b" and "a," match, while
     * "{a},b" and a line with no comma do not.
     */
    public static final Pattern NEW_CSV_PATTERN = Pattern.compile("^(([^{}\\[\\],\"]*)\\s*,\\s*|(\"[^\"]*\")+\\s*,\\s*)+(([^{}\\[\\],\"]+)|(\"[^\"]*\")+)?\\s*$");
}
