// Stand-in for the framework's select query (com.adventnet.ds.query.SelectQueryImpl), rendered as PostgreSQL.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectQueryImpl implements SelectQuery, Serializable {

    private final Table baseTable;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;
    private GroupByClause groupBy;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void addSortColumns(List<SortColumn> sortColumns) {
        this.sortColumns.addAll(sortColumns);
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public void setGroupByClause(GroupByClause groupBy) {
        this.groupBy = groupBy;
    }

    public List<Join> getJoins() {
        return joins;
    }

    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>();
        tables.add(baseTable);
        for (Join join : joins) {
            for (Table table : new Table[] {join.getBaseTable(), join.getReferenceTable()}) {
                if (find(tables, table.getTableAlias()) == null) {
                    tables.add(table);
                }
            }
        }
        return tables;
    }

    private static Table find(List<Table> tables, String alias) {
        for (Table table : tables) {
            if (table.getTableAlias().equalsIgnoreCase(alias)) {
                return table;
            }
        }
        return null;
    }

    public List<Column> getSelectColumns() {
        List<Table> tables = getTableList();
        List<Column> columns = new ArrayList<>();
        List<Column> requested = selectColumns.isEmpty() ? List.of(new Column(baseTable.getTableAlias(), "*")) : selectColumns;
        for (Column column : requested) {
            if (!"*".equals(column.getColumnName()) || column.isCount()) {
                columns.add(column);
                continue;
            }
            // A "*" of no table stands for the columns of every table of the query.
            for (Table of : column.getTableAlias() == null ? tables : Collections.singletonList(find(tables, column.getTableAlias()))) {
                String alias = of != null ? of.getTableAlias() : column.getTableAlias();
                TableDefinition def = MetaDataUtil.getTableDefinitionByName(of != null ? of.getTableName() : alias);
                if (def == null) {
                    throw new QueryConstructionException("Unknown table " + alias);
                }
                for (String name : def.getColumnNames()) {
                    columns.add(new Column(alias, name));
                }
            }
        }
        return columns;
    }

    public String toSQL(List<Object> params) {
        StringBuilder sql = new StringBuilder("SELECT ");
        List<Column> columns = getSelectColumns();
        for (int i = 0; i < columns.size(); i++) {
            Column column = columns.get(i);
            sql.append(i > 0 ? ", " : "").append(column.toSQL());
            if (!column.getColumnAlias().equals(column.getColumnName())) {
                sql.append(" AS ").append(Table.quote(column.getColumnAlias()));
            }
        }
        sql.append(" FROM ").append(fromClause(baseTable, joins));
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        if (groupBy != null) {
            sql.append(groupBy.toSQL());
        }
        for (int i = 0; i < sortColumns.size(); i++) {
            sql.append(i == 0 ? " ORDER BY " : ", ").append(sortColumns.get(i).toSQL());
        }
        if (range != null) {
            sql.append(range.toSQL());
        }
        return sql.toString();
    }

    /** The base table followed by the joins, each placed once one of its tables is present. */
    static String fromClause(Table baseTable, List<Join> joins) {
        StringBuilder sql = new StringBuilder(baseTable.toSQL());
        List<Table> present = new ArrayList<>();
        present.add(baseTable);
        List<Join> pending = new ArrayList<>(joins);
        while (!pending.isEmpty()) {
            boolean placed = false;
            for (Join join : new ArrayList<>(pending)) {
                Table newTable = null;
                if (find(present, join.getBaseTable().getTableAlias()) != null) {
                    newTable = join.getReferenceTable();
                } else if (find(present, join.getReferenceTable().getTableAlias()) != null) {
                    newTable = join.getBaseTable();
                }
                if (newTable != null) {
                    sql.append(join.toSQL(newTable));
                    present.add(newTable);
                    pending.remove(join);
                    placed = true;
                }
            }
            if (!placed) {
                throw new QueryConstructionException("Join not connected to the query's tables: " + pending.get(0).getReferenceTable());
            }
        }
        return sql.toString();
    }

    public String toString() {
        return toSQL(new ArrayList<>());
    }
}
