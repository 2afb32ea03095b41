/*
 * Turns a report's LAExpression rows into one condition and splices it into the outermost clauses
 * of the SQL. handleSQL groups the conditions by table.column and builds each one with
 * condition(). It then uses outerText to find the top-level WHERE, GROUP BY, ORDER BY and LIMIT,
 * so keywords inside subqueries or string literals are not matched. condition reads the DBType
 * system property to decide how backslashes are written.
 */
package com.adventnet.la;

import com.adventnet.la.util.nf.Op;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The default rewriter of a block's SQL for a report (SQLGenerator): the report's filter
 * expressions (LAExpression rows) on a table the SQL names become conditions of its WHERE clause,
 * conditions on one column joined by OR, different columns by AND. Without such expressions the
 * SQL stays as it is.
 */
public class QueryHandlerImpl implements QueryHandler {

    @Override
    public StringBuffer handleSQL(StringBuffer sql, DataObject filters, Map reportCtxt) {
        // With no filters the same buffer comes back, not a copy.
        if (filters == null || !filters.containsTable("LAExpression")) {
            return sql;
        }
        // A LinkedHashMap keeps the columns in the order their first rows appear, so the criteria
        // follow row order.
        Map<String, List<String>> byColumn = new LinkedHashMap<>();
        for (Iterator it = filters.getRows("LAExpression"); it.hasNext();) {
            Row row = (Row) it.next();
            String table = (String) row.get("TABLE_NAME");
            String column = (String) row.get("COLUMN_NAME");
            // The column is written into the SQL unquoted, so it must be word characters only. The
            // table must appear in the SQL as a whole word, in any case; Pattern.quote makes regex
            // characters in its name literal.
            if (table == null || column == null || !column.matches("\\w+")
                    || !Pattern.compile("(?i)\\b" + Pattern.quote(table) + "\\b").matcher(sql).find()) {
                continue;
            }
            String name = table + "." + column;
            // For example, rows Resources.NAME = a and Resources.NAME = b give (Resources.NAME =
            // 'a' OR Resources.NAME = 'b').
            byColumn.computeIfAbsent(name, k -> new ArrayList<>()).add(condition(name, (String) row.get("COMPARATOR"), (String) row.get("VALUE")));
        }
        if (byColumn.isEmpty()) {
            return sql;
        }
        StringBuilder criteria = new StringBuilder();
        for (List<String> conditions : byColumn.values()) {
            criteria.append(criteria.length() > 0 ? " AND " : "").append("(").append(String.join(" OR ", conditions)).append(")");
        }
        // Each character is replaced one for one, so indexes in this text are indexes in sql.
        String lower = outerText(sql.toString());
        int end = sql.length();
        // end becomes the earliest top-level clause; without one it stays at the end of the SQL.
        for (String clause : new String[] {" group by ", " order by ", " limit "}) {
            int index = lower.indexOf(clause);
            if (index > 0 && index < end) {
                end = index;
            }
        }
        int where = lower.indexOf(" where ");
        if (where < 0 || where > end) {
            // "select * from T order by B" becomes "select * from T WHERE (...) order by B".
            return new StringBuffer(sql).insert(end, " WHERE " + criteria);
        }
        // The later position is filled first, so the index of where is still valid for the second
        // insert. For example, "select * from T where A=1 order by B" becomes "select * from T
        // where (A=1) AND (...) order by B". The brackets keep an OR in the existing condition
        // from escaping the AND.
        return new StringBuffer(sql).insert(end, ") AND " + criteria).insert(where + 7, "(");
    }

    /** The SQL in lower case, with what stands inside brackets or quotes blanked out. */
    private static String outerText(String sql) {
        StringBuilder outer = new StringBuilder(sql.toLowerCase().replaceAll("\\s", " "));
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < outer.length(); i++) {
            char c = outer.charAt(i);
            // A doubled quote toggles twice, so the text after it still counts as inside the
            // literal.
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
                // Closing brackets are left in place; only the text between the brackets is
                // blanked.
                continue;
            }
            if (quoted || depth > 0) {
                outer.setCharAt(i, '_');
            }
        }
        return outer.toString();
    }

    private static String condition(String column, String comparator, String value) {
        // Doubling single quotes keeps the value one literal; a null value becomes an empty
        // string.
        String text = value == null ? "" : value.replace("'", "''");
        // Only MySQL reads a backslash in a literal as an escape; PostgreSQL and MSSQL keep it as is.
        String dbType = System.getProperty("DBType", "mysql");
        if (!"mssql".equals(dbType) && !"postgres".equals(dbType)) {
            text = text.replace("\\", "\\\\");
        }
        // Any comparator not matched by a case below gives an equality test.
        switch (Op.op(comparator)) {
            case Op.NOT_EQUAL:
            case Op.IS_NOT:
                return column + " <> '" + text + "'";
            case Op.GREATER:
                return column + " > '" + text + "'";
            case Op.LESS:
                return column + " < '" + text + "'";
            case Op.LESS_EQUAL:
                return column + " <= '" + text + "'";
            case Op.GREATER_EQUAL:
                return column + " >= '" + text + "'";
            case Op.STARTS_WITH:
                // For example, a value of web gives T.C LIKE 'web%'.
                return column + " LIKE '" + text + "%'";
            case Op.ENDS_WITH:
                return column + " LIKE '%" + text + "'";
            case Op.CONTAINS:
                return column + " LIKE '%" + text + "%'";
            case Op.NOT_CONTAINS:
                return column + " NOT LIKE '%" + text + "%'";
            default:
                return column + " = '" + text + "'";
        }
    }
}
