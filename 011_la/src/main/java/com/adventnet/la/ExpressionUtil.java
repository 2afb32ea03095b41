package com.adventnet.la;

/**
 * One condition of a report filter (an LAExpression row): table, column, comparator and value.
 * Conditions on the Resources table choose the devices a report covers.
 */
public class ExpressionUtil {

    private final String tableName;
    private final String columnName;
    private final String comparator;
    private final String value;

    public ExpressionUtil(String tableName, String columnName, String comparator, String value) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.comparator = comparator;
        this.value = value;
    }

    public boolean isResourceUtil() {
        return "Resources".equals(tableName);
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getComparator() {
        return comparator;
    }

    public String getValue() {
        return value;
    }
}
