// Stand-in for the framework's GROUP BY clause (com.adventnet.ds.query.GroupByClause).
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupByClause implements Serializable {

    private final List<Column> columns;

    public GroupByClause(List columns) {
        this.columns = new ArrayList<Column>(columns);
    }

    public String toSQL() {
        StringBuilder sql = new StringBuilder(" GROUP BY ");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(columns.get(i).toSQL());
        }
        return sql.toString();
    }
}
