// Stand-in for the framework's data object (com.adventnet.persistence.DataObject): rows per table, with the adds, updates and deletes to apply.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Holds rows per table in a map keyed by the lowercased table name, beside lists of pending
 * inserts, updates and deletes that Persistence.update writes and then empties through
 * clearChanges. addRow, updateRow and deleteRow move a row among those lists: a row still pending
 * insert stays an insert when it is replaced, and deleting it only drops the insert instead of
 * queueing a delete. A row is found first by identity, then, if it is stored, by the string form
 * of its stored primary key values. Lookups filter in memory with Criteria.matches or a condition
 * row, and a criteria on another table follows one of the joins copied from the select query.
 * clone copies each row and points the pending lists at the copies.
 */
public class DataObject implements Cloneable, Serializable {

    private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
    List<Row> inserts = new ArrayList<>();
    List<Row> updates = new ArrayList<>();
    List<Row> deletes = new ArrayList<>();
    /** The joins of the query that read the rows: a criteria on a joined table follows them. */
    List<Join> joins = new ArrayList<>();

    private static String key(String tableName) {
        return tableName.toLowerCase();
    }

    List<Row> rows(String tableName) {
        List<Row> rows = tables.get(key(tableName));
        return rows != null ? rows : new ArrayList<>();
    }

    /** Adds a row read from the database. */
    void addFetched(Row row) {
        tables.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<>()).add(row);
    }

    /** The row is added to the database when this data object is added or updated. */
    public void addRow(Row row) {
        addFetched(row);
        inserts.add(row);
    }

    public void updateRow(Row row) {
        List<Row> rows = tables.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<>());
        int index = indexOf(rows, row);
        if (index >= 0) {
            Row old = rows.set(index, row);
            if (inserts.remove(old) || inserts.contains(row)) {
                inserts.add(row);
                return;
            }
            updates.remove(old);
        } else {
            rows.add(row);
        }
        if (row.isStored()) {
            updates.add(row);
        } else if (!inserts.contains(row)) {
            inserts.add(row);
        }
    }

    public void deleteRow(Row row) {
        List<Row> rows = rows(row.getTableName());
        int index = indexOf(rows, row);
        Row old = index >= 0 ? rows.remove(index) : row;
        if (rows.isEmpty()) {
            tables.remove(key(row.getTableName()));
        }
        if (!inserts.remove(old)) {
            updates.remove(old);
            deletes.add(old);
        }
    }

    public void deleteRows(String tableName, Criteria criteria) {
        for (Row row : filter(tableName, r -> matches(criteria, tableName, r))) {
            deleteRow(row);
        }
    }

    /** The same row object, else the stored row with the same primary key. */
    private static int indexOf(List<Row> rows, Row row) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == row) {
                return i;
            }
        }
        TableDefinition def = row.definition();
        if (def == null || def.getPrimaryKey().getColumnList().isEmpty() || !row.isStored()) {
            return -1;
        }
        for (int i = 0; i < rows.size(); i++) {
            Row other = rows.get(i);
            boolean same = other.isStored();
            for (Object pk : def.getPrimaryKey().getColumnList()) {
                same = same && String.valueOf(other.getStoredValues().get(pk)).equals(String.valueOf(row.getStoredValues().get(pk)));
            }
            if (same) {
                return i;
            }
        }
        return -1;
    }

    private List<Row> filter(String tableName, Predicate<Row> test) {
        List<Row> result = new ArrayList<>();
        for (Row row : rows(tableName)) {
            if (test.test(row)) {
                result.add(row);
            }
        }
        return result;
    }

    private static boolean matches(Criteria criteria, String tableName, Row row) {
        return criteria == null || criteria.matches(alias -> alias.equalsIgnoreCase(tableName) ? row : null);
    }

    /**
     * A condition row of the same table matches on its set values; one of another table matches
     * on the primary key columns of either table that both rows have; a null condition matches all.
     */
    static boolean matches(Row condition, Row row) {
        if (condition == null) {
            return true;
        }
        Set<String> columns = new LinkedHashSet<>();
        if (condition.getTableName().equalsIgnoreCase(row.getTableName())) {
            for (Object column : condition.getColumns()) {
                columns.add((String) column);
            }
        } else {
            for (Row side : new Row[] {condition, row}) {
                TableDefinition def = side.definition();
                if (def != null) {
                    for (Object pk : def.getPrimaryKey().getColumnList()) {
                        if (condition.getColumns().contains(pk) && row.getColumns().contains(pk)) {
                            columns.add((String) pk);
                        }
                    }
                }
            }
            if (columns.isEmpty()) {
                return false;
            }
        }
        for (String column : columns) {
            Object expected = condition.get(column);
            if (expected == null || Row.isPlaceholder(expected)) {
                continue;
            }
            Object actual = row.get(column);
            if (actual == null || Criteria.compare(actual, expected, true) != 0) {
                return false;
            }
        }
        return true;
    }

    /** Rows of tableName related through the join to a row of its other table that meets the criteria. */
    private List<Row> joined(String tableName, Criteria criteria, Join join) {
        boolean isBase = join.getBaseTable().getTableAlias().equalsIgnoreCase(tableName);
        String other = isBase ? join.getReferenceTable().getTableAlias() : join.getBaseTable().getTableAlias();
        String[] ownColumns = isBase ? join.getBaseColumns() : join.getReferenceColumns();
        String[] otherColumns = isBase ? join.getReferenceColumns() : join.getBaseColumns();
        return filter(tableName, row -> {
            for (Row otherRow : rows(other)) {
                boolean related = true;
                for (int i = 0; i < ownColumns.length; i++) {
                    Object a = row.get(ownColumns[i]);
                    Object b = otherRow.get(otherColumns[i]);
                    related = related && a != null && b != null && Criteria.compare(a, b, true) == 0;
                }
                if (related && criteria.matches(alias -> alias.equalsIgnoreCase(tableName) ? row
                        : alias.equalsIgnoreCase(other) ? otherRow : null)) {
                    return true;
                }
            }
            return false;
        });
    }

    public Iterator getRows(String tableName) {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    public Iterator getRows(String tableName, Criteria criteria) {
        String other = criteria == null ? tableName : criteria.getTableAlias();
        for (Join join : joins) {
            String base = join.getBaseTable().getTableAlias();
            String reference = join.getReferenceTable().getTableAlias();
            if (!other.equalsIgnoreCase(tableName) && (base.equalsIgnoreCase(tableName) && reference.equalsIgnoreCase(other)
                    || base.equalsIgnoreCase(other) && reference.equalsIgnoreCase(tableName))) {
                return joined(tableName, criteria, join).iterator();
            }
        }
        return filter(tableName, row -> matches(criteria, tableName, row)).iterator();
    }

    public Iterator getRows(String tableName, Row condition) {
        return filter(tableName, row -> matches(condition, row)).iterator();
    }

    public Iterator getRows(String tableName, Criteria criteria, Join join) {
        return joined(tableName, criteria, join).iterator();
    }

    private static Row first(Iterator rows) {
        return rows.hasNext() ? (Row) rows.next() : null;
    }

    public Row getRow(String tableName) {
        return first(getRows(tableName));
    }

    public Row getRow(String tableName, Criteria criteria) {
        return first(getRows(tableName, criteria));
    }

    public Row getRow(String tableName, Row condition) {
        return first(getRows(tableName, condition));
    }

    public Row getRow(String tableName, Criteria criteria, Join join) {
        return first(getRows(tableName, criteria, join));
    }

    public Row getFirstRow(String tableName) {
        return getRow(tableName);
    }

    public Row getFirstRow(String tableName, Row condition) {
        return getRow(tableName, condition);
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    public Object getFirstValue(String tableName, int columnIndex) {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnIndex);
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) {
        Row row = getRow(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    /** The column's values over the table's rows. */
    public Iterator get(String tableName, String columnName) {
        List<Object> values = new ArrayList<>();
        for (Row row : rows(tableName)) {
            values.add(row.get(columnName));
        }
        return values.iterator();
    }

    public boolean containsTable(String tableName) {
        return !rows(tableName).isEmpty();
    }

    /** The tables that hold rows, as their rows name them. */
    public List getTableNames() {
        List<String> names = new ArrayList<>();
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                names.add(rows.get(0).getTableName());
            }
        }
        return names;
    }

    public boolean isEmpty() {
        return getTableNames().isEmpty();
    }

    public int size(String tableName) {
        return rows(tableName).size();
    }

    /** Adds the other data object's rows, and its pending changes, to this one. */
    public void merge(DataObject other) {
        for (List<Row> rows : other.tables.values()) {
            for (Row row : rows) {
                if (!rows(row.getTableName()).contains(row)) {
                    addFetched(row);
                }
            }
        }
        inserts.addAll(other.inserts);
        updates.addAll(other.updates);
        deletes.addAll(other.deletes);
    }

    public void sortRows(String tableName, SortColumn[] sortColumns) {
        Comparator<Row> order = (a, b) -> 0;
        for (SortColumn sort : sortColumns) {
            String column = sort.getColumn().getColumnName();
            Comparator<Row> byColumn = (a, b) -> {
                Object x = a.get(column);
                Object y = b.get(column);
                return x == null ? (y == null ? 0 : -1) : y == null ? 1 : Criteria.compare(x, y, true);
            };
            order = order.thenComparing(sort.isAscending() ? byColumn : byColumn.reversed());
        }
        rows(tableName).sort(order);
    }

    void clearChanges() {
        inserts.clear();
        updates.clear();
        deletes.clear();
    }

    public Object clone() {
        try {
            DataObject copy = (DataObject) super.clone();
            copy.tables = new LinkedHashMap<>();
            Map<Row, Row> copies = new java.util.IdentityHashMap<>();
            for (Map.Entry<String, List<Row>> entry : tables.entrySet()) {
                List<Row> rows = new ArrayList<>();
                for (Row row : entry.getValue()) {
                    Row rowCopy = (Row) row.clone();
                    copies.put(row, rowCopy);
                    rows.add(rowCopy);
                }
                copy.tables.put(entry.getKey(), rows);
            }
            copy.inserts = copied(inserts, copies);
            copy.updates = copied(updates, copies);
            copy.deletes = copied(deletes, copies);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Row> copied(List<Row> rows, Map<Row, Row> copies) {
        List<Row> result = new ArrayList<>();
        for (Row row : rows) {
            result.add(copies.getOrDefault(row, row));
        }
        return result;
    }

    public String toString() {
        return "DataObject" + tables.values();
    }
}
