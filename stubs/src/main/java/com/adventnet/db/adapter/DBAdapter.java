// Stand-in for the framework's database adapter (com.adventnet.db.adapter.DBAdapter): database and table names read through JDBC metadata.
package com.adventnet.db.adapter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class DBAdapter {

    /** The database part of the connection's URL, with any "?properties" it carries. */
    public String getDefaultDB(Connection connection) throws SQLException {
        String url = connection.getMetaData().getURL();
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public String getDBName(Connection connection) throws SQLException {
        return connection.getCatalog();
    }

    /** Names of the tables of the connection's database whose names match the LIKE pattern. */
    public List getTables(Connection connection, String pattern) throws SQLException {
        List<String> tables = new ArrayList<>();
        try (ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), connection.getSchema(), pattern, new String[] {"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        return tables;
    }
}
