// Stand-in for the framework's criteria (com.adventnet.ds.query.Criteria): rendered as SQL with parameters, or matched against rows in memory.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Comparators as the program passes them: 0 equal (null value: IS NULL), 1 not equal, 2 like
 * ('*' matches any run), 3 not like, 4 &gt;=, 5 &gt;, 6 &lt;=, 7 &lt;, 8 in, 9 not in, 12 equal
 * ignoring case.
 */
public class Criteria implements Serializable {

    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;
    private final Criteria left;
    private final Criteria right;
    private final String operator;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        if (comparator < 0 || comparator > 12 || comparator == 10 || comparator == 11) {
            throw new QueryConstructionException("Unsupported comparator " + comparator);
        }
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive && comparator != 12;
        this.left = null;
        this.right = null;
        this.operator = null;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.caseSensitive = true;
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, "AND", other);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(this, "OR", other);
    }

    /** The table the (first) column of this criteria belongs to. */
    public String getTableAlias() {
        return operator != null ? left.getTableAlias() : column.getTableAlias();
    }

    /** SQL condition; its values are appended to params in order. */
    public String toSQL(List<Object> params) {
        if (operator != null) {
            return "(" + left.toSQL(params) + " " + operator + " " + right.toSQL(params) + ")";
        }
        String col = column.toSQL();
        if (value instanceof Column) {
            return col + " " + sqlOperator() + " " + ((Column) value).toSQL();
        }
        List<Object> values = values();
        switch (comparator) {
            case 0:
            case 1:
            case 12:
                if (value == null) {
                    return col + (comparator == 1 ? " IS NOT NULL" : " IS NULL");
                }
                if (values.size() != 1) {
                    return in(col, values, comparator == 1, params);
                }
                return compare(col, sqlOperator(), values.get(0), params);
            case 2:
            case 3:
                params.add(likePattern(String.valueOf(value)));
                return "CAST(" + col + " AS TEXT) " + (comparator == 3 ? "NOT " : "")
                        + (caseSensitive ? "LIKE" : "ILIKE") + " ? ESCAPE '\\'";
            case 8:
            case 9:
                return in(col, values, comparator == 9, params);
            default:
                return compare(col, sqlOperator(), value, params);
        }
    }

    private String compare(String col, String op, Object v, List<Object> params) {
        params.add(v);
        if (!caseSensitive && v instanceof String) {
            return "LOWER(CAST(" + col + " AS TEXT)) " + op + " LOWER(?)";
        }
        return col + " " + op + " ?";
    }

    private String in(String col, List<Object> values, boolean not, List<Object> params) {
        if (values.isEmpty()) {
            return not ? "1=1" : "1=0";
        }
        boolean lower = !caseSensitive && values.get(0) instanceof String;
        StringBuilder sql = new StringBuilder(lower ? "LOWER(CAST(" + col + " AS TEXT))" : col);
        sql.append(not ? " NOT IN (" : " IN (");
        for (int i = 0; i < values.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(lower ? "LOWER(?)" : "?");
            params.add(values.get(i));
        }
        return sql.append(")").toString();
    }

    private String sqlOperator() {
        switch (comparator) {
            case 1:
                return "<>";
            case 4:
                return ">=";
            case 5:
                return ">";
            case 6:
                return "<=";
            case 7:
                return "<";
            default:
                return "=";
        }
    }

    /** The value as a list: arrays and collections give their elements. */
    private List<Object> values() {
        List<Object> list = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else {
            list.add(value);
        }
        return list;
    }

    private static String likePattern(String text) {
        return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%');
    }

    /** Whether the rows (found by table name or alias) meet this criteria. */
    public boolean matches(Function<String, Row> rowOf) {
        if (operator != null) {
            boolean first = left.matches(rowOf);
            return "AND".equals(operator) ? first && right.matches(rowOf) : first || right.matches(rowOf);
        }
        Row row = rowOf.apply(column.getTableAlias());
        Object actual = row == null ? null : row.get(column.getColumnName());
        Object expected = value;
        if (value instanceof Column) {
            Row other = rowOf.apply(((Column) value).getTableAlias());
            expected = other == null ? null : other.get(((Column) value).getColumnName());
        }
        switch (comparator) {
            case 0:
            case 12:
                if (expected == null) {
                    return actual == null;
                }
                return actual != null && inList(actual);
            case 1:
                if (expected == null) {
                    return actual != null;
                }
                return actual != null && !inList(actual);
            case 2:
            case 3:
                boolean like = actual != null && Pattern.compile(
                        Pattern.quote(String.valueOf(expected)).replace("*", "\\E.*\\Q"),
                        caseSensitive ? 0 : Pattern.CASE_INSENSITIVE).matcher(String.valueOf(actual)).matches();
                return comparator == 2 ? like : actual != null && !like;
            case 8:
                return actual != null && inList(actual);
            case 9:
                return actual != null && !inList(actual);
            default:
                if (actual == null || expected == null) {
                    return false;
                }
                int result = compare(actual, expected, caseSensitive);
                return comparator == 4 ? result >= 0 : comparator == 5 ? result > 0 : comparator == 6 ? result <= 0 : result < 0;
        }
    }

    private boolean inList(Object actual) {
        for (Object candidate : values()) {
            if (candidate != null && compare(actual, candidate, caseSensitive) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Compares numbers by value, booleans and numbers given as text by their parsed value, and text as text. */
    public static int compare(Object a, Object b, boolean caseSensitive) {
        try {
            if (a instanceof Number || b instanceof Number) {
                return new BigDecimal(String.valueOf(a)).compareTo(new BigDecimal(String.valueOf(b)));
            }
        } catch (NumberFormatException notNumbers) {
            // compared as text below
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(Boolean.parseBoolean(String.valueOf(a)), Boolean.parseBoolean(String.valueOf(b)));
        }
        String x = String.valueOf(a);
        String y = String.valueOf(b);
        return caseSensitive ? x.compareTo(y) : x.compareToIgnoreCase(y);
    }

    public String toString() {
        if (operator != null) {
            return "(" + left + " " + operator + " " + right + ")";
        }
        return column + " " + comparator + " " + (value != null && value.getClass().isArray() ? values() : value);
    }
}
