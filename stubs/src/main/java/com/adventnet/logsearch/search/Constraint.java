// Stand-in for the log search framework's search condition (com.adventnet.logsearch.search.Constraint): one field condition, or a group of conditions.
package com.adventnet.logsearch.search;

import java.util.ArrayList;
import java.util.List;

/**
 * A condition on one field of a log, or a group of conditions. The codes are not explained by the
 * program's code; they are defined here from its use of them:
 * <ul>
 * <li>1: the field holds the value (a term; {@code *} and {@code ?} are wildcards). Column and
 * value {@code *} match every log.</li>
 * <li>2: the field does not hold the value (the negation of 1).</li>
 * <li>4: the field holds a term containing the value.</li>
 * <li>7: the field holds no term containing the value (the negation of 4).</li>
 * <li>8: the field holds exactly the whole value (spaces and commas included).</li>
 * <li>5 and 6 ({@link LongConstraint}): TIME at or after, at or before the value (epoch ms).</li>
 * <li>For a group: 1 all of its conditions hold (AND), 0 any of them (OR).</li>
 * </ul>
 * The column list (the stored columns of the log type) is kept for the batch search, whose result
 * rows list those columns.
 */
public class Constraint {

    static final int IS = 1;
    static final int IS_NOT = 2;
    static final int CONTAINS = 4;
    static final int NOT_CONTAINS = 7;
    static final int EXACTLY = 8;

    private static final String SPECIAL = "+-!():^[]\"{}~|&/";

    final String column;
    final Object value;
    final int condition;
    final List columns;
    private final Constraint[] group;

    public Constraint(String column, String value, int condition, List columns) {
        this(column, (Object) value, condition, columns);
        if (condition != IS && condition != IS_NOT && condition != CONTAINS && condition != NOT_CONTAINS && condition != EXACTLY) {
            throw new IllegalArgumentException("Unknown condition " + condition + " for " + column);
        }
    }

    Constraint(String column, Object value, int condition, List columns) {
        this.column = column;
        this.value = value;
        this.condition = condition;
        this.columns = columns == null ? new ArrayList() : columns;
        this.group = null;
    }

    /** A group: matchCondition 1 = all of them, 0 = any of them. Null members are left out. */
    public Constraint(Constraint[] group, int matchCondition) {
        if (matchCondition != 0 && matchCondition != 1) {
            throw new IllegalArgumentException("Unknown match condition " + matchCondition);
        }
        this.column = null;
        this.value = null;
        this.condition = matchCondition;
        this.columns = new ArrayList();
        this.group = group.clone();
    }

    /** The value (a String; a Long for a time bound); null for a group. */
    public Object getValue() {
        return value;
    }

    /** The condition as Lucene query text, e.g. {@code USERNAME:alice} or {@code NOT MSGFIELD:*cron*}. */
    public String getKeyValQueryStr() {
        if (group != null) {
            StringBuilder text = new StringBuilder();
            for (Constraint member : group) {
                if (member == null || member.getKeyValQueryStr().isEmpty()) {
                    continue;
                }
                if (text.length() > 0) {
                    text.append(condition == 1 ? " AND " : " OR ");
                }
                text.append('(').append(member.getKeyValQueryStr()).append(')');
            }
            return text.toString();
        }
        String text = (String) value;
        if ("*".equals(column) && "*".equals(text)) {
            return "*:*";
        }
        switch (condition) {
            case IS:
                return column + ":" + term(text);
            case IS_NOT:
                return "NOT " + column + ":" + term(text);
            case CONTAINS:
                return column + ":*" + term(text) + "*";
            case NOT_CONTAINS:
                return "NOT " + column + ":*" + term(text) + "*";
            default:
                return column + ":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
    }

    /**
     * The value as one query term: operators escaped (a backslash already there is kept, as in
     * "\-5"), wildcards left as they are; a value with spaces becomes a phrase, or with wildcards
     * keeps its spaces escaped.
     */
    private static String term(String value) {
        StringBuilder term = new StringBuilder();
        boolean space = false;
        boolean wildcard = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                term.append(c).append(value.charAt(++i));
                continue;
            }
            if (Character.isWhitespace(c)) {
                space = true;
                term.append('\\');
            } else if (SPECIAL.indexOf(c) >= 0) {
                term.append('\\');
            }
            wildcard = wildcard || c == '*' || c == '?';
            term.append(c);
        }
        if (space && !wildcard) {
            return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return term.toString();
    }

    public String toString() {
        return getKeyValQueryStr();
    }
}
