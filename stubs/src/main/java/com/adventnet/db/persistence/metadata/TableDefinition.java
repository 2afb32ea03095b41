// Stand-in for the framework's table metadata (com.adventnet.db.persistence.metadata.TableDefinition), read from the live database.
package com.adventnet.db.persistence.metadata;

import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableDefinition {

    /** A foreign key of this table: its columns refer to refColumns of refTable. */
    public static class ForeignKey {
        public final List<String> columns = new ArrayList<>();
        public final String refTable;
        public final List<String> refColumns = new ArrayList<>();

        ForeignKey(String refTable) {
            this.refTable = refTable;
        }
    }

    private final String sqlName;
    private final Map<String, ColumnDefinition> columns = new LinkedHashMap<>();
    private final List<String> pkColumns = new ArrayList<>();
    private final Map<String, ForeignKey> foreignKeys = new LinkedHashMap<>();

    public TableDefinition(String sqlName) {
        this.sqlName = sqlName;
    }

    /** The table's name in the database catalog. */
    public String getSQLName() {
        return sqlName;
    }

    public void addColumn(String name, int sqlType) {
        columns.put(name.toUpperCase(), new ColumnDefinition(name.toUpperCase(), sqlType));
    }

    public void addPrimaryKeyColumn(String name) {
        pkColumns.add(name.toUpperCase());
    }

    public void addForeignKeyColumn(String keyName, String refTable, String column, String refColumn) {
        ForeignKey key = foreignKeys.computeIfAbsent(keyName, k -> new ForeignKey(refTable));
        key.columns.add(column.toUpperCase());
        key.refColumns.add(refColumn.toUpperCase());
    }

    public ColumnDefinition getColumnDefinitionByName(String name) {
        return columns.get(name.toUpperCase());
    }

    public List<String> getColumnNames() {
        return new ArrayList<>(columns.keySet());
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return new PrimaryKeyDefinition(new ArrayList<>(pkColumns));
    }

    public List<ForeignKey> getForeignKeys() {
        return new ArrayList<>(foreignKeys.values());
    }

    /**
     * The column whose values the sequence generator gives: a one-column BIGINT primary key that
     * is not also a foreign key; null when the table has none.
     */
    public String getGeneratedColumn() {
        if (pkColumns.size() != 1) {
            return null;
        }
        String pk = pkColumns.get(0);
        if (columns.get(pk).getSQLType() != Types.BIGINT) {
            return null;
        }
        for (ForeignKey key : foreignKeys.values()) {
            if (key.columns.contains(pk)) {
                return null;
            }
        }
        return pk;
    }
}
