// Stand-in for the framework's static data access (com.adventnet.persistence.DataAccess): the operations of the shared Persistence.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.util.List;

/**
 * Every static method forwards to a Persistence of its own, created when the class loads and
 * separate from the one BeanUtil returns, though both share Persistence's static listeners and
 * sequence generators.
 */
public class DataAccess {

    private static final Persistence PERSISTENCE = new Persistence();


    public static DataObject constructDataObject() {
        return PERSISTENCE.constructDataObject();
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        return PERSISTENCE.get(query);
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return PERSISTENCE.get(tableName, criteria);
    }

    public static DataObject get(String tableName, Row condition) throws DataAccessException {
        return PERSISTENCE.get(tableName, condition);
    }

    public static DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
        return PERSISTENCE.get(tableNames, criteria);
    }

    public static DataObject get(List tableNames, Row condition) throws DataAccessException {
        return PERSISTENCE.get(tableNames, condition);
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return PERSISTENCE.add(dataObject);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return PERSISTENCE.update(dataObject);
    }

    public static DataObject update(UpdateQuery query) throws DataAccessException {
        return PERSISTENCE.update(query);
    }

    public static DataObject update(List queries) throws DataAccessException {
        return PERSISTENCE.update(queries);
    }

    public static void delete(Criteria criteria) throws DataAccessException {
        PERSISTENCE.delete(criteria);
    }

    public static void delete(Row row) throws DataAccessException {
        PERSISTENCE.delete(row);
    }

    public static void delete(DeleteQuery query) throws DataAccessException {
        PERSISTENCE.delete(query);
    }

    public static void delete(String tableName, Criteria criteria) throws DataAccessException {
        PERSISTENCE.delete(tableName, criteria);
    }
}
