// Stand-in for the framework's query builder (com.adventnet.persistence.QueryConstructor): criteria from rows, and selects over tables joined by their foreign keys.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.List;

public class QueryConstructor {

    /** Equality on each set value of the row (generated keys not yet known are left out). */
    public static Criteria formCriteria(Row row) {
        Criteria criteria = null;
        for (Object column : row.getColumns()) {
            Object value = row.get((String) column);
            if (value != null && !Row.isPlaceholder(value)) {
                Criteria equal = new Criteria(new Column(row.getTableName(), (String) column), value, 0);
                criteria = criteria == null ? equal : criteria.and(equal);
            }
        }
        return criteria;
    }

    /** Any of the rows. */
    public static Criteria formCriteria(List rows) {
        Criteria criteria = null;
        for (Object row : rows) {
            Criteria one = formCriteria((Row) row);
            criteria = criteria == null ? one : criteria.or(one);
        }
        return criteria;
    }

    /**
     * All columns of the tables, each table after the first joined to the nearest earlier table it
     * has a foreign key with; leftJoins[i] makes table i's join a left join.
     */
    public static SelectQuery get(List tableNames, boolean[] leftJoins, Criteria criteria) {
        SelectQuery query = new SelectQueryImpl(new Table((String) tableNames.get(0)));
        query.addSelectColumn(new Column((String) tableNames.get(0), "*"));
        for (int i = 1; i < tableNames.size(); i++) {
            String table = (String) tableNames.get(i);
            Join join = null;
            for (int j = i - 1; j >= 0 && join == null; j--) {
                join = join((String) tableNames.get(j), table, leftJoins[i] ? 1 : 2);
            }
            if (join == null) {
                throw new QueryConstructionException("No foreign key joins " + table + " to the tables before it");
            }
            query.addJoin(join);
            query.addSelectColumn(new Column(table, "*"));
        }
        query.setCriteria(criteria);
        return query;
    }

    private static Join join(String present, String added, int type) {
        TableDefinition presentDef = MetaDataUtil.getTableDefinitionByName(present);
        TableDefinition addedDef = MetaDataUtil.getTableDefinitionByName(added);
        for (TableDefinition.ForeignKey key : addedDef.getForeignKeys()) {
            if (key.refTable.equalsIgnoreCase(presentDef.getSQLName())) {
                return new Join(new Table(present), new Table(added), key.refColumns.toArray(new String[0]), key.columns.toArray(new String[0]), type);
            }
        }
        for (TableDefinition.ForeignKey key : presentDef.getForeignKeys()) {
            if (key.refTable.equalsIgnoreCase(addedDef.getSQLName())) {
                return new Join(new Table(present), new Table(added), key.columns.toArray(new String[0]), key.refColumns.toArray(new String[0]), type);
            }
        }
        return null;
    }
}
