// Stand-in for the framework's query table (com.adventnet.ds.query.Table).
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.Serializable;

public class Table implements Serializable {

    private final String tableName;
    private final String tableAlias;

    public Table(String tableName) {
        this(tableName, null);
    }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public String getTableName() {
        return tableName;
    }

    /** The name columns use to refer to this table: its alias, else its name. */
    public String getTableAlias() {
        return tableAlias != null ? tableAlias : tableName;
    }

    /** FROM-clause form: the catalog name with the reference name as alias. */
    public String toSQL() {
        return quote(sqlName(tableName)) + " " + quote(getTableAlias());
    }

    static String sqlName(String tableName) {
        TableDefinition def = MetaDataUtil.getTableDefinitionByName(tableName);
        return def != null ? def.getSQLName() : tableName.toLowerCase();
    }

    /** An identifier quoted in lower case, as PostgreSQL folds unquoted names. */
    public static String quote(String identifier) {
        return "\"" + identifier.toLowerCase().replace("\"", "\"\"") + "\"";
    }

    public String toString() {
        return tableAlias != null ? tableName + " " + tableAlias : tableName;
    }
}
