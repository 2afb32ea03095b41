/*
 * Checks the installer and client helper programs, which run as separate JVMs against a scratch
 * server home. LAClientUtil reports through its exit code whether the server is up and which web
 * port it uses; LAInstallUtil rewrites the Connector elements of conf/server.xml for a new web
 * port and for HTTPS; isPortUsable is called directly to tell a port held open by another socket
 * from a free one. connectors reduces server.xml to a short string so each rewrite is checked in a
 * single comparison.
 */
package com.adventnet.la.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import testsupport.ServerHome;

class InstallUtilsTest {

    /** port and redirectPort of each Connector of the home's conf/server.xml, by scheme. */
    private static String connectors(ServerHome home) throws Exception {
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(home.file("conf/server.xml").toFile())
                .getElementsByTagName("Connector");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getLength(); i++) {
            Element c = (Element) list.item(i);
            text.append(c.getAttribute("scheme")).append(' ').append(c.getAttribute("port")).append(' ').append(c.getAttribute("redirectPort")).append(';');
        }
        return text.toString();
    }

    @Test
    void clientUtilExitsWithTheWebPortWhileTheServerRunsAndMinusTwoWhenDown() throws Exception {
        try (ServerHome home = new ServerHome()) {
            // Before the server starts the tool exits with -2, read as 254; once it runs, the tool
            // exits with the web port, and only its low byte survives, so a port of 8400 would
            // read as 208.
            assertEquals(-2 & 0xff, ServerHome.waitFor(home.java("com.adventnet.la.util.LAClientUtil", "conf/server.xml", "10")));
            home.startServer();
            assertEquals(home.port & 0xff, ServerHome.waitFor(home.java("com.adventnet.la.util.LAClientUtil", "conf/server.xml", "10")));
        }
    }

    @Test
    void installUtilSetsTheWebPortAndTheHttpsConnector() throws Exception {
        try (ServerHome home = new ServerHome()) {
            // Setting WEBSERVER=9090 moves the http connector to 9090 and leaves its redirectPort
            // at 8443.
            assertEquals(0, ServerHome.waitFor(home.java("com.adventnet.la.util.LAInstallUtil", "conf/server.xml", "WEBSERVER=9090")));
            assertEquals("http 9090 8443;", connectors(home));

            // Replaces server.xml with one http connector on 8400 and one https connector on 8443,
            // so the HTTPS rewrite starts from a known layout.
            home.write("conf/server.xml", "<Server><Service name=\"WebServer\">"
                    + "<Connector port=\"8400\" scheme=\"http\" redirectPort=\"8443\"/>"
                    + "<Connector port=\"8443\" scheme=\"https\" secure=\"true\"/></Service></Server>");
            // With PROTOCOL=HTTPS the https connector takes the given web port 8400, while the
            // http connector moves to the next port, 8401, and redirects to 8400.
            assertEquals(0, ServerHome.waitFor(home.java("com.adventnet.la.util.LAInstallUtil", "conf/server.xml", "PROTOCOL=HTTPS", "WEBSERVER=8400")));
            assertEquals("http 8401 8400;https 8400 ;", connectors(home));
        }
    }

    @Test
    void portInUseIsReported() throws Exception {
        int port;
        // The socket stays open inside the try, so the port counts as taken by another process;
        // once the socket is closed, the same port reports NO_PROBLEM.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
            assertEquals(LAInstallUtil.PORT_OCCUPIED_BY_OTHERS, LAInstallUtil.isPortUsable("" + port, "true"));
        }
        assertEquals(LAInstallUtil.NO_PROBLEM, LAInstallUtil.isPortUsable("" + port, "true"));
    }
}
