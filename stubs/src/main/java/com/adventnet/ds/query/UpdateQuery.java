// Stand-in for the framework's update query (com.adventnet.ds.query.UpdateQuery).
package com.adventnet.ds.query;

import java.util.List;

public interface UpdateQuery {

    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);

    /** SQL text; its values are appended to params in order. */
    String toSQL(List<Object> params);
}
