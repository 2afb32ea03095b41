// Stand-in for the framework's join (com.adventnet.ds.query.Join): type 2 is an inner join, 1 a left join.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Join implements Serializable {

    private static final int LEFT_JOIN = 1;

    private final Table baseTable;
    private final Table referenceTable;
    private final String[] baseColumns;
    private final String[] referenceColumns;
    private final int joinType;

    public Join(Table baseTable, Table referenceTable, String[] baseColumns, String[] referenceColumns, int joinType) {
        this.baseTable = baseTable;
        this.referenceTable = referenceTable;
        this.baseColumns = baseColumns;
        this.referenceColumns = referenceColumns;
        this.joinType = joinType;
    }

    public Join(String baseTable, String referenceTable, String[] baseColumns, String[] referenceColumns, int joinType) {
        this(new Table(baseTable), new Table(referenceTable), baseColumns, referenceColumns, joinType);
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public Table getReferenceTable() {
        return referenceTable;
    }

    public String[] getBaseColumns() {
        return baseColumns;
    }

    public String[] getReferenceColumns() {
        return referenceColumns;
    }

    /** The JOIN clause that brings in newTable, one of the two tables. */
    public String toSQL(Table newTable) {
        StringBuilder sql = new StringBuilder(joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
        sql.append(newTable.toSQL()).append(" ON ");
        for (int i = 0; i < baseColumns.length; i++) {
            sql.append(i > 0 ? " AND " : "")
                    .append(new Column(baseTable.getTableAlias(), baseColumns[i]).toSQL()).append(" = ")
                    .append(new Column(referenceTable.getTableAlias(), referenceColumns[i]).toSQL());
        }
        return sql.toString();
    }
}
