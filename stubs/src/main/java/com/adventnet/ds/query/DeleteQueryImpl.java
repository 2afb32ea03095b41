// Stand-in for the framework's delete query (com.adventnet.ds.query.DeleteQueryImpl), rendered as PostgreSQL.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery, Serializable {

    private final Table table;
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.table = new Table(tableName);
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public String getTableName() {
        return table.getTableName();
    }

    public List<Join> getJoins() {
        return new ArrayList<>(joins);
    }

    public Criteria getCriteria() {
        return criteria;
    }

    /** With joins, the rows are chosen by their primary key in a joined select. */
    public String toSQL(List<Object> params) {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(table.toSQL());
        if (joins.isEmpty()) {
            if (criteria != null) {
                sql.append(" WHERE ").append(criteria.toSQL(params));
            }
            return sql.toString();
        }
        TableDefinition def = MetaDataUtil.getTableDefinitionByName(table.getTableName());
        StringBuilder key = new StringBuilder();
        for (Object pk : def.getPrimaryKey().getColumnList()) {
            key.append(key.length() > 0 ? ", " : "").append(new Column(table.getTableAlias(), (String) pk).toSQL());
        }
        sql.append(" WHERE (").append(key).append(") IN (SELECT ").append(key).append(" FROM ")
                .append(SelectQueryImpl.fromClause(table, joins));
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        return sql.append(")").toString();
    }
}
