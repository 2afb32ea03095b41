// Stand-in for the framework's update query (com.adventnet.ds.query.UpdateQueryImpl), rendered as PostgreSQL.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery, Serializable {

    private final String tableName;
    private final Map<String, Object> updates = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setUpdateColumn(String columnName, Object value) {
        updates.put(columnName, value);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public String getTableName() {
        return tableName;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    /** The new values by column name. */
    public Map<String, Object> getUpdateColumns() {
        return new LinkedHashMap<>(updates);
    }

    public String toSQL(List<Object> params) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(new Table(tableName).toSQL()).append(" SET ");
        int i = 0;
        for (Map.Entry<String, Object> update : updates.entrySet()) {
            sql.append(i++ > 0 ? ", " : "").append(Table.quote(update.getKey())).append(" = ?");
            params.add(update.getValue());
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        return sql.toString();
    }
}
