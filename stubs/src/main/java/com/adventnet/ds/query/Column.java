// Stand-in for the framework's query column (com.adventnet.ds.query.Column).
package com.adventnet.ds.query;

import java.io.Serializable;

public class Column implements Serializable {

    private final String tableAlias;
    private final String columnName;
    private String columnAlias;
    private boolean count;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    /** The count of this column's values. */
    public Column count() {
        Column counted = new Column(tableAlias, columnName);
        counted.count = true;
        return counted;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The name the selected value is read under: the alias, else the column name. */
    public String getColumnAlias() {
        return columnAlias != null ? columnAlias : columnName;
    }

    public boolean isCount() {
        return count;
    }

    /** The column reference (no alias). */
    public String toSQL() {
        String ref = "*".equals(columnName) ? (tableAlias == null ? "*" : Table.quote(tableAlias) + ".*")
                : Table.quote(tableAlias) + "." + Table.quote(columnName);
        return count ? "COUNT(" + ref + ")" : ref;
    }

    public String toString() {
        return (count ? "COUNT(" : "") + tableAlias + "." + columnName + (count ? ")" : "")
                + (columnAlias != null ? " " + columnAlias : "");
    }
}
