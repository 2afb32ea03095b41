// Stand-in for the framework's row (com.adventnet.persistence.Row): column values of one table row, by name or 1-based index.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class Row implements Cloneable, Serializable {

    /**
     * A new row's generated key is a placeholder until the row is added; the placeholder may be
     * set in other rows (foreign keys) and reads as the real key once that is known.
     */
    private static final long PLACEHOLDER_BASE = Long.MIN_VALUE / 2;
    private static final AtomicLong NEXT_PLACEHOLDER = new AtomicLong(PLACEHOLDER_BASE);
    private static final Map<Long, Long> RESOLVED = new ConcurrentHashMap<>();

    private final String tableName;
    private LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    /** The values as stored in the database; null for a row not stored yet. */
    private Map<String, Object> storedValues;

    public Row(String tableName) {
        this.tableName = tableName;
        TableDefinition def = definition();
        if (def != null) {
            for (String column : def.getColumnNames()) {
                values.put(column, null);
            }
            String generated = def.getGeneratedColumn();
            if (generated != null) {
                values.put(generated, NEXT_PLACEHOLDER.getAndIncrement());
            }
        }
    }

    /** A row read from the database. */
    Row(String tableName, LinkedHashMap<String, Object> storedValues) {
        this.tableName = tableName;
        this.values = storedValues;
        markStored();
    }

    TableDefinition definition() {
        try {
            return MetaDataUtil.getTableDefinitionByName(tableName);
        } catch (RuntimeException noDatabase) {
            return null;
        }
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        return resolve(values.get(columnName.toUpperCase()));
    }

    public Object get(int index) {
        return get((String) getColumns().get(index - 1));
    }

    public void set(String columnName, Object value) {
        values.put(columnName.toUpperCase(), value);
    }

    public void set(int index, Object value) {
        set((String) getColumns().get(index - 1), value);
    }

    public List getColumns() {
        return new ArrayList<>(values.keySet());
    }

    /** The java.sql.Types code of the column at the 1-based index. */
    public int getSQLType(int index) {
        TableDefinition def = definition();
        ColumnDefinition column = def == null ? null : def.getColumnDefinitionByName((String) getColumns().get(index - 1));
        return column == null ? Types.VARCHAR : column.getSQLType();
    }

    /** The column's data type name (CHAR, BIGINT, ...). */
    public String getColumnType(String columnName) {
        TableDefinition def = definition();
        ColumnDefinition column = def == null ? null : def.getColumnDefinitionByName(columnName);
        return column == null ? "CHAR" : column.getDataType();
    }

    /** The non-null values by column name. */
    public JSONObject getAsJSON() {
        JSONObject json = new JSONObject();
        for (Object column : getColumns()) {
            json.put((String) column, get((String) column));
        }
        return json;
    }

    static boolean isPlaceholder(Object value) {
        return value instanceof Long && (Long) value >= PLACEHOLDER_BASE && (Long) value < NEXT_PLACEHOLDER.get();
    }

    static Object resolve(Object value) {
        if (isPlaceholder(value)) {
            Long real = RESOLVED.get(value);
            return real != null ? real : value;
        }
        return value;
    }

    static void resolved(Object placeholder, Long value) {
        RESOLVED.put((Long) placeholder, value);
    }

    /** The raw value, a placeholder not yet replaced by its key included. */
    Object getRaw(String columnName) {
        return values.get(columnName.toUpperCase());
    }

    boolean isStored() {
        return storedValues != null;
    }

    Map<String, Object> getStoredValues() {
        return storedValues;
    }

    void markStored() {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            entry.setValue(resolve(entry.getValue()));
        }
        storedValues = new LinkedHashMap<>(values);
    }

    public Object clone() {
        try {
            Row copy = (Row) super.clone();
            copy.values = new LinkedHashMap<>(values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        StringBuilder text = new StringBuilder(tableName).append(":{");
        for (Object column : getColumns()) {
            text.append(column).append('=').append(get((String) column)).append(' ');
        }
        return text.append('}').toString();
    }
}
