// Stand-in for the framework's metadata lookup (com.adventnet.db.persistence.metadata.util.MetaDataUtil): reads table definitions from the live database.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil {

    private static final Map<String, TableDefinition> CACHE = new ConcurrentHashMap<>();

    /** The table's definition, or null when the database has no such table. */
    public static TableDefinition getTableDefinitionByName(String tableName) {
        String key = tableName.toLowerCase();
        TableDefinition def = CACHE.get(key);
        if (def != null) {
            return def;
        }
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            def = read(connection, key);
            if (def == null) {
                def = read(connection, tableName);
            }
        } catch (SQLException e) {
            throw new MetaDataException("Unable to read the definition of " + tableName, e);
        }
        if (def != null) {
            CACHE.put(key, def);
        }
        return def;
    }

    /** Forgets the cached definitions, after tables were created, changed or dropped. */
    public static void clearCache() {
        CACHE.clear();
    }

    private static TableDefinition read(Connection connection, String sqlName) throws SQLException {
        DatabaseMetaData meta = connection.getMetaData();
        String schema = connection.getSchema();
        String escape = meta.getSearchStringEscape();
        String pattern = sqlName.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
        TableDefinition def = null;
        try (ResultSet rs = meta.getColumns(null, schema, pattern, null)) {
            while (rs.next()) {
                if (def == null) {
                    def = new TableDefinition(sqlName);
                }
                def.addColumn(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
            }
        }
        if (def == null) {
            return null;
        }
        try (ResultSet rs = meta.getPrimaryKeys(null, schema, sqlName)) {
            String[] pk = new String[64];
            int count = 0;
            while (rs.next()) {
                pk[rs.getInt("KEY_SEQ") - 1] = rs.getString("COLUMN_NAME");
                count++;
            }
            for (int i = 0; i < count; i++) {
                def.addPrimaryKeyColumn(pk[i]);
            }
        }
        try (ResultSet rs = meta.getImportedKeys(null, schema, sqlName)) {
            while (rs.next()) {
                def.addForeignKeyColumn(rs.getString("FK_NAME"), rs.getString("PKTABLE_NAME"),
                        rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME"));
            }
        }
        return def;
    }
}
