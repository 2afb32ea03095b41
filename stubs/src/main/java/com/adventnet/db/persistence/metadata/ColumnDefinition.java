// Stand-in for the framework's column metadata (com.adventnet.db.persistence.metadata.ColumnDefinition), read from the live database.
package com.adventnet.db.persistence.metadata;

import java.sql.Types;

public class ColumnDefinition {

    private final String name;
    private final int sqlType;

    public ColumnDefinition(String name, int sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    /** Column name as the program spells it (upper case). */
    public String getColumnName() {
        return name;
    }

    public int getSQLType() {
        return sqlType;
    }

    /** The framework's data type names: CHAR, BOOLEAN, BIGINT, INTEGER, DATETIME, DOUBLE, BLOB. */
    public String getDataType() {
        switch (sqlType) {
            case Types.BIGINT:
                return "BIGINT";
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return "INTEGER";
            case Types.BIT:
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "DATETIME";
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return "DOUBLE";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return "BLOB";
            default:
                return "CHAR";
        }
    }
}
