package com.adventnet.la.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import testsupport.ServerHome;

class DBServerStatusUtilTest {

    @Test
    void exitsZeroForPostgresAndMinusTwoWhenTheSqlServerIsUnreachable() throws Exception {
        try (ServerHome home = new ServerHome()) {
            // With the home's default PostgreSQL configuration the status tool exits with 0.
            assertEquals(0, ServerHome.waitFor(home.java("com.adventnet.la.util.DBServerStatusUtil")));

            int port;
            // Port 0 makes the OS pick a free port; the socket closes at the end of the try, so
            // nothing listens there and the connection to it is refused.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // Both the database name and the JDBC URL are switched, so the tool tries SQL Server
            // at the closed port.
            home.replace("conf/Persistence/persistence-configurations.xml", "name=\"DBName\" value=\"postgres\"", "name=\"DBName\" value=\"mssql\"");
            home.replace("conf/database_params.conf", "jdbc:postgresql://localhost:5432/logserver?stringtype=unspecified",
                    "jdbc:jtds:sqlserver://localhost:" + port + ";DatabaseName=eventlog;ssl=request");
            // Exit codes reach the parent as an unsigned byte, so a System.exit(-2) reads as 254,
            // which is what -2 & 0xff gives.
            assertEquals(-2 & 0xff, ServerHome.waitFor(home.java("com.adventnet.la.util.DBServerStatusUtil")));
        }
    }
}
