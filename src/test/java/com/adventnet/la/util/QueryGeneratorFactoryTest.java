/*
 * Checks that on a fresh PostgreSQL database the query generator factory returns the PostgreSQL
 * generator, and that the SQL built by getTablesLike lists only the tables whose names match a
 * pattern. The query runs through the persistence layer's connection, and its first column is
 * collected as the table names.
 */
package com.adventnet.la.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import testsupport.ServerHome;

class QueryGeneratorFactoryTest {

    @Test
    void postgresGeneratorListsMatchingTablesOfTheDatabase() throws Exception {
        try (ServerHome home = new ServerHome()) {
            home.newDatabase();
            home.useInProcess();
            PersistenceInitializer.createSchema();
            QueryGenerator generator = QueryGeneratorFactory.getInstance().getQueryGenerator();
            assertEquals(PostGreSQLQueryGenerator.class, generator.getClass());
            List<String> tables = new ArrayList<>();
            try (Connection connection = RelationalAPI.getInstance().getConnection();
                 ResultSet rs = connection.createStatement().executeQuery(generator.getTablesLike("seqgen%"))) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            // Sorting with a null comparator uses natural String order, so the check does not
            // depend on the row order the database returns.
            tables.sort(null);
            assertEquals(List.of("seqgenstate"), tables);
        }
    }
}
