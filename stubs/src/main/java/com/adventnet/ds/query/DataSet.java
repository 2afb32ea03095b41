// Stand-in for the framework's query result cursor (com.adventnet.ds.query.DataSet) over a JDBC result set.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet {

    private final Statement statement;
    private final ResultSet resultSet;

    public DataSet(Statement statement, ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public int getInt(String columnAlias) throws SQLException {
        return resultSet.getInt(columnAlias);
    }

    public void close() throws SQLException {
        resultSet.close();
        statement.close();
    }
}
