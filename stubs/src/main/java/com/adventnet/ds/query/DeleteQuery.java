// Stand-in for the framework's delete query (com.adventnet.ds.query.DeleteQuery).
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery {

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    /** SQL text; its values are appended to params in order. */
    String toSQL(List<Object> params);
}
