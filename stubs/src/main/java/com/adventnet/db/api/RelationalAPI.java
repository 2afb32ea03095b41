// Stand-in for the framework's JDBC access (com.adventnet.db.api.RelationalAPI): connections from conf/database_params.conf.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.ELAPostgresDBAdapter;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(PersistenceInitializer.getURL(), PersistenceInitializer.getUserName(),
                PersistenceInitializer.getPassword());
    }

    /** The adapter of the database the stand-in runs on (PostgreSQL). */
    public DBAdapter getDBAdapter() {
        return new ELAPostgresDBAdapter();
    }

    /** The query's SQL, with its values in place of the parameters (for logs). */
    public String getSelectSQL(SelectQueryImpl query) {
        List<Object> params = new ArrayList<>();
        String sql = query.toSQL(params);
        for (Object param : params) {
            String text = param instanceof Number || param instanceof Boolean ? String.valueOf(param)
                    : "'" + String.valueOf(param).replace("'", "''") + "'";
            sql = sql.replaceFirst("\\?", java.util.regex.Matcher.quoteReplacement(text));
        }
        return sql;
    }

    public DataSet executeQuery(SelectQueryImpl query, Connection connection) throws SQLException {
        List<Object> params = new ArrayList<>();
        PreparedStatement statement = connection.prepareStatement(query.toSQL(params));
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
        return new DataSet(statement, statement.executeQuery());
    }
}
