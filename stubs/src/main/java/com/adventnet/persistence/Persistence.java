// Stand-in for the framework's persistence service (com.adventnet.persistence.Persistence): reads and writes data objects over JDBC.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.LongSequenceGenerator;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * get runs a SelectQuery on a JDBC connection from RelationalAPI and splits each result row by
 * table alias into Rows; it skips groups whose values are all null and rows already seen by
 * primary key, or by all values when the key is not selected. update(DataObject) writes the
 * pending inserts, with referenced tables first, then the updates and deletes in one transaction,
 * and rolls back on failure. After the commit it marks the rows stored, clears the pending lists
 * and only then calls the listeners. A generated key column takes its value from a
 * LongSequenceGenerator per table and column, whose class may come from the SequenceGenerator
 * configuration value. Query-based updates and deletes read the keys of the affected rows first,
 * only when notifying and a listener watches the table, so the listeners can be told after the
 * statement runs.
 */
public class Persistence {

    /** Told of each row a notifying persistence updates or deletes, after the change is written. */
    public interface ChangeListener {
        /** Whether the listener is told of the table's changes. */
        boolean isWatched(String tableName);

        void rowUpdated(String tableName, Map<String, Object> key, Map<String, Object> changes);

        void rowDeleted(String tableName, Map<String, Object> key);
    }

    private static final Map<String, LongSequenceGenerator> GENERATORS = new HashMap<>();
    private static final List<ChangeListener> LISTENERS = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** False for the lite persistence, whose changes are not told to the listeners. */
    private final boolean notifying;

    public Persistence() {
        this(true);
    }

    public Persistence(boolean notifying) {
        this.notifying = notifying;
    }

    public static void addChangeListener(ChangeListener listener) {
        LISTENERS.add(listener);
    }

    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    public DataObject get(SelectQuery query) {
        List<Object> params = new ArrayList<>();
        String sql = query.toSQL(params);
        List<Column> columns = query.getSelectColumns();
        Map<String, String> tableNames = new HashMap<>();
        for (Table table : query.getTableList()) {
            tableNames.put(table.getTableAlias().toLowerCase(), table.getTableName());
        }
        DataObject result = new WritableDataObject();
        result.joins.addAll(query.getJoins());
        Map<String, Set<List<Object>>> seen = new HashMap<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = prepare(connection, sql, params);
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                Map<String, LinkedHashMap<String, Object>> byTable = new LinkedHashMap<>();
                for (int i = 0; i < columns.size(); i++) {
                    Column column = columns.get(i);
                    byTable.computeIfAbsent(column.getTableAlias(), k -> new LinkedHashMap<>())
                            .put(column.getColumnAlias().toUpperCase(), rs.getObject(i + 1));
                }
                for (Map.Entry<String, LinkedHashMap<String, Object>> entry : byTable.entrySet()) {
                    LinkedHashMap<String, Object> values = entry.getValue();
                    if (values.values().stream().allMatch(v -> v == null)) {
                        continue;
                    }
                    String tableName = tableNames.getOrDefault(entry.getKey().toLowerCase(), entry.getKey());
                    if (seen.computeIfAbsent(entry.getKey(), k -> new java.util.HashSet<>()).add(identity(tableName, values))) {
                        result.addFetched(new Row(entry.getKey(), values));
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Unable to run " + sql + ": " + e.getMessage(), e);
        }
        return result;
    }

    /** The primary key values when all are selected, else all values. */
    private static List<Object> identity(String tableName, Map<String, Object> values) {
        TableDefinition def = MetaDataUtil.getTableDefinitionByName(tableName);
        List pk = def == null ? List.of() : def.getPrimaryKey().getColumnList();
        if (!pk.isEmpty() && values.keySet().containsAll(pk)) {
            List<Object> key = new ArrayList<>();
            for (Object column : pk) {
                key.add(values.get(column));
            }
            return key;
        }
        return new ArrayList<>(values.values());
    }

    public DataObject get(String tableName, Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.addSelectColumn(new Column(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    public DataObject get(String tableName, Row condition) {
        return get(tableName, QueryConstructor.formCriteria(condition));
    }

    /** The tables joined through their foreign keys (left joins after the first table). */
    public DataObject get(List tableNames, Criteria criteria) {
        boolean[] leftJoins = new boolean[tableNames.size()];
        Arrays.fill(leftJoins, true);
        return get(QueryConstructor.get(tableNames, leftJoins, criteria));
    }

    public DataObject get(List tableNames, Row condition) {
        return get(tableNames, QueryConstructor.formCriteria(condition));
    }

    /** Inserts the data object's rows; generated keys are written back into the rows. */
    public DataObject add(DataObject dataObject) {
        return update(dataObject);
    }

    /** Applies the data object's pending inserts, updates and deletes in one transaction. */
    public DataObject update(DataObject dataObject) {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            connection.setAutoCommit(false);
            try {
                for (Row row : insertOrder(dataObject.inserts)) {
                    insert(connection, row);
                }
                for (Row row : dataObject.updates) {
                    updateRow(connection, row);
                }
                for (Row row : dataObject.deletes) {
                    deleteRow(connection, row);
                }
                connection.commit();
            } catch (SQLException | RuntimeException e) {
                connection.rollback();
                throw e;
            }
            List<Runnable> notices = new ArrayList<>();
            for (Row row : notifying ? dataObject.updates : List.<Row>of()) {
                Map<String, Object> key = key(row);
                Map<String, Object> changes = new LinkedHashMap<>();
                for (Object column : row.getColumns()) {
                    Object value = row.get((String) column);
                    if (row.getStoredValues() == null || !java.util.Objects.equals(value, row.getStoredValues().get(column))) {
                        changes.put((String) column, value);
                    }
                }
                notices.add(() -> LISTENERS.forEach(l -> l.rowUpdated(row.getTableName(), key, changes)));
            }
            for (Row row : notifying ? dataObject.deletes : List.<Row>of()) {
                Map<String, Object> key = key(row);
                notices.add(() -> LISTENERS.forEach(l -> l.rowDeleted(row.getTableName(), key)));
            }
            for (Row row : dataObject.inserts) {
                row.markStored();
            }
            for (Row row : dataObject.updates) {
                row.markStored();
            }
            dataObject.clearChanges();
            notices.forEach(Runnable::run);
        } catch (SQLException e) {
            throw new DataAccessException("Unable to write " + dataObject + ": " + e.getMessage(), e);
        }
        return dataObject;
    }

    public DataObject update(UpdateQuery query) {
        List<Map<String, Object>> keys = query instanceof UpdateQueryImpl ? affected(((UpdateQueryImpl) query).getTableName(), List.of(), ((UpdateQueryImpl) query).getCriteria()) : List.of();
        List<Object> params = new ArrayList<>();
        execute(query.toSQL(params), params);
        for (Map<String, Object> key : keys) {
            LISTENERS.forEach(l -> l.rowUpdated(((UpdateQueryImpl) query).getTableName(), key, ((UpdateQueryImpl) query).getUpdateColumns()));
        }
        return new WritableDataObject();
    }

    public DataObject update(List queries) {
        for (Object query : queries) {
            update((UpdateQuery) query);
        }
        return new WritableDataObject();
    }

    public void delete(Criteria criteria) {
        DeleteQuery query = new DeleteQueryImpl(criteria.getTableAlias());
        query.setCriteria(criteria);
        delete(query);
    }

    public void delete(String tableName, Criteria criteria) {
        DeleteQuery query = new DeleteQueryImpl(tableName);
        query.setCriteria(criteria);
        delete(query);
    }

    public void delete(DeleteQuery query) {
        DeleteQueryImpl delete = query instanceof DeleteQueryImpl ? (DeleteQueryImpl) query : null;
        List<Map<String, Object>> keys = delete != null ? affected(delete.getTableName(), delete.getJoins(), delete.getCriteria()) : List.of();
        List<Object> params = new ArrayList<>();
        execute(query.toSQL(params), params);
        for (Map<String, Object> key : keys) {
            LISTENERS.forEach(l -> l.rowDeleted(delete.getTableName(), key));
        }
    }

    public void delete(Row row) {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            deleteRow(connection, row);
        } catch (SQLException e) {
            throw new DataAccessException("Unable to delete " + row + ": " + e.getMessage(), e);
        }
        if (notifying) {
            Map<String, Object> key = key(row);
            LISTENERS.forEach(l -> l.rowDeleted(row.getTableName(), key));
        }
    }

    /** The primary key (else all values) of the row as stored. */
    private static Map<String, Object> key(Row row) {
        TableDefinition def = definition(row.getTableName());
        Map<String, Object> stored = row.isStored() ? row.getStoredValues() : null;
        List pk = def.getPrimaryKey().getColumnList();
        Map<String, Object> key = new LinkedHashMap<>();
        for (Object column : pk.isEmpty() ? row.getColumns() : pk) {
            key.put((String) column, stored != null ? stored.get(column) : row.get((String) column));
        }
        return key;
    }

    /** The keys of the rows a query on the table would change, when listeners are to be told. */
    private List<Map<String, Object>> affected(String tableName, List<com.adventnet.ds.query.Join> joins, Criteria criteria) {
        List<Map<String, Object>> keys = new ArrayList<>();
        if (!notifying || LISTENERS.stream().noneMatch(l -> l.isWatched(tableName))) {
            return keys;
        }
        SelectQuery select = new SelectQueryImpl(new Table(tableName));
        select.addSelectColumn(new Column(tableName, "*"));
        joins.forEach(select::addJoin);
        select.setCriteria(criteria);
        for (java.util.Iterator rows = get(select).getRows(tableName); rows.hasNext();) {
            keys.add(key((Row) rows.next()));
        }
        return keys;
    }

    public void dropTable(String tableName) {
        execute("DROP TABLE " + Table.quote(definition(tableName).getSQLName()), new ArrayList<>());
        MetaDataUtil.clearCache();
    }

    private static void execute(String sql, List<Object> params) {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = prepare(connection, sql, params)) {
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException("Unable to run " + sql + ": " + e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object value = Row.resolve(params.get(i));
            if (value instanceof InputStream) {
                statement.setBinaryStream(i + 1, (InputStream) value);
            } else {
                statement.setObject(i + 1, value);
            }
        }
        return statement;
    }

    private static TableDefinition definition(String tableName) {
        TableDefinition def = MetaDataUtil.getTableDefinitionByName(tableName);
        if (def == null) {
            throw new DataAccessException("Unknown table " + tableName);
        }
        return def;
    }

    /** Rows of referenced tables come before the rows that refer to them. */
    private static List<Row> insertOrder(List<Row> rows) {
        List<String> tables = new ArrayList<>();
        for (Row row : rows) {
            if (!tables.contains(row.getTableName().toLowerCase())) {
                tables.add(row.getTableName().toLowerCase());
            }
        }
        List<String> ordered = new ArrayList<>();
        while (ordered.size() < tables.size()) {
            String next = null;
            for (String table : tables) {
                if (!ordered.contains(table) && next == null) {
                    boolean ready = true;
                    for (TableDefinition.ForeignKey key : definition(table).getForeignKeys()) {
                        String parent = key.refTable.toLowerCase();
                        ready = ready && (parent.equals(table) || !tables.contains(parent) || ordered.contains(parent));
                    }
                    next = ready ? table : null;
                }
            }
            if (next == null) {
                for (String table : tables) {
                    if (!ordered.contains(table)) {
                        next = table;
                        break;
                    }
                }
            }
            ordered.add(next);
        }
        List<Row> result = new ArrayList<>();
        for (String table : ordered) {
            for (Row row : rows) {
                if (row.getTableName().equalsIgnoreCase(table)) {
                    result.add(row);
                }
            }
        }
        return result;
    }

    private static void insert(Connection connection, Row row) throws SQLException {
        TableDefinition def = definition(row.getTableName());
        String generated = def.getGeneratedColumn();
        if (generated != null) {
            Object raw = row.getRaw(generated);
            if (raw == null || Row.resolve(raw) == raw && Row.isPlaceholder(raw)) {
                Long key = nextValue(row.getTableName() + "." + generated);
                if (raw != null) {
                    Row.resolved(raw, key);
                }
                row.set(generated, key);
            }
        }
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (Object column : row.getColumns()) {
            Object value = row.get((String) column);
            if (value != null && def.getColumnDefinitionByName((String) column) != null) {
                columns.append(columns.length() > 0 ? ", " : "").append(Table.quote((String) column));
                marks.append(marks.length() > 0 ? ", " : "").append('?');
                params.add(value);
            }
        }
        String sql = "INSERT INTO " + Table.quote(def.getSQLName()) + " (" + columns + ") VALUES (" + marks + ")";
        try (PreparedStatement statement = prepare(connection, sql, params)) {
            statement.executeUpdate();
        }
    }

    private static synchronized Long nextValue(String sequenceName) {
        LongSequenceGenerator generator = GENERATORS.get(sequenceName);
        if (generator == null) {
            String className = PersistenceInitializer.getConfigurationValue("SequenceGenerator");
            try {
                generator = className == null ? new LongSequenceGenerator()
                        : (LongSequenceGenerator) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new DataAccessException("Unable to create the sequence generator " + className, e);
            }
            generator.init(sequenceName);
            GENERATORS.put(sequenceName, generator);
        }
        return generator.nextValue();
    }

    /** WHERE clause matching the row as stored: its primary key, else all its stored values. */
    private static String where(TableDefinition def, Row row, List<Object> params) {
        Map<String, Object> stored = row.isStored() ? row.getStoredValues() : null;
        List pk = def.getPrimaryKey().getColumnList();
        List<Object> columns = new ArrayList<>(pk.isEmpty() ? row.getColumns() : pk);
        StringBuilder sql = new StringBuilder();
        for (Object column : columns) {
            Object value = stored != null ? stored.get(column) : row.get((String) column);
            sql.append(sql.length() > 0 ? " AND " : "").append(Table.quote((String) column));
            if (value == null) {
                sql.append(" IS NULL");
            } else {
                sql.append(" = ?");
                params.add(value);
            }
        }
        return sql.toString();
    }

    private static void updateRow(Connection connection, Row row) throws SQLException {
        TableDefinition def = definition(row.getTableName());
        StringBuilder set = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (Object column : row.getColumns()) {
            if (def.getColumnDefinitionByName((String) column) != null) {
                set.append(set.length() > 0 ? ", " : "").append(Table.quote((String) column)).append(" = ?");
                params.add(row.get((String) column));
            }
        }
        String sql = "UPDATE " + Table.quote(def.getSQLName()) + " SET " + set + " WHERE " + where(def, row, params);
        try (PreparedStatement statement = prepare(connection, sql, params)) {
            statement.executeUpdate();
        }
    }

    private static void deleteRow(Connection connection, Row row) throws SQLException {
        TableDefinition def = definition(row.getTableName());
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + Table.quote(def.getSQLName()) + " WHERE " + where(def, row, params);
        try (PreparedStatement statement = prepare(connection, sql, params)) {
            statement.executeUpdate();
        }
    }
}
