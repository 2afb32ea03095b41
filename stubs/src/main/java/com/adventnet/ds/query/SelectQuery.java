// Stand-in for the framework's select query (com.adventnet.ds.query.SelectQuery).
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void addSelectColumn(Column column);

    void addJoin(Join join);

    void addSortColumn(SortColumn sortColumn);

    void addSortColumns(List<SortColumn> sortColumns);

    Criteria getCriteria();

    void setCriteria(Criteria criteria);

    void setRange(Range range);

    void setGroupByClause(GroupByClause groupByClause);

    /** The selected columns, '*' expanded to each column of its table. */
    List<Column> getSelectColumns();

    List<Join> getJoins();

    /** The base table and the joined tables. */
    List<Table> getTableList();

    /** SQL text; its values are appended to params in order. */
    String toSQL(List<Object> params);
}
