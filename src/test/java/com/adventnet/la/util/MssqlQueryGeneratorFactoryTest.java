/*
 * Checks that the query generator factory picks the SQL Server generator once the home's
 * persistence configuration names mssql as its database; the file is edited before the in-process
 * setup is applied.
 */
package com.adventnet.la.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import testsupport.ServerHome;

class MssqlQueryGeneratorFactoryTest {

    @Test
    void mssqlDatabaseGetsTheMssqlGenerator() throws Exception {
        try (ServerHome home = new ServerHome()) {
            home.replace("conf/Persistence/persistence-configurations.xml", "name=\"DBName\" value=\"postgres\"", "name=\"DBName\" value=\"mssql\"");
            home.useInProcess();
            assertEquals(MSSQLQueryGenerator.class, QueryGeneratorFactory.getInstance().getQueryGenerator().getClass());
        }
    }
}
