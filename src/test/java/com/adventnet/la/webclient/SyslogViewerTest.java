/*
 * Starts a server process, signs in and drives the syslog viewer over HTTP. Starting capture on a
 * UDP port the test already holds returns an XML error. A free port starts capture, and datagrams
 * sent over loopback show up in GetPackets.do until a stop request closes the device.
 */
package com.adventnet.la.webclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import testsupport.ServerHome;
import testsupport.WebClient;

class SyslogViewerTest {

    private static String start(WebClient browser, int port) throws Exception {
        return browser.get("/event/SyslogViewer.do?function=start&host=All&port=" + port + "&protocol=UDP");
    }

    @Test
    void capturesSyslogDatagramsOfThePortUntilStoppedAndReportsAPortInUse() throws Exception {
        // taken stays bound for the whole test, so the server's bind on its port fails; sender
        // sends from any free local port.
        try (ServerHome home = new ServerHome(); DatagramSocket taken = new DatagramSocket(0); DatagramSocket sender = new DatagramSocket()) {
            home.newDatabase();
            home.startServer();
            WebClient browser = new WebClient(home.port);
            browser.signIn("admin", "admin");

            String refused = start(browser, taken.getLocalPort());
            assertTrue(refused.contains("<response>\n<error>") && refused.contains("Address already in use"), refused);

            int port;
            // Binding port 0 and closing the socket again yields a port number that is free now,
            // which the server then binds.
            try (DatagramSocket free = new DatagramSocket(0)) {
                port = free.getLocalPort();
            }
            assertEquals("<?xml version=\"1.0\"?>\n<response>\n</response>", start(browser, port));
            // The first message carries a priority in angle brackets and comes back as |13|, with
            // & escaped as &amp;. The second has none and is counted as lost, not listed.
            for (String message : new String[] {"<13>app: a & b", "no priority"}) {
                byte[] bytes = message.getBytes();
                sender.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
            }
            // UDP delivery and capture are asynchronous, so the test waits a second before reading
            // the packets.
            Thread.sleep(1000);
            String packets = browser.get("/event/GetPackets.do");
            assertTrue(packets.contains("<device-open>true</device-open>"), packets);
            assertTrue(packets.contains("<source>127.0.0.1</source>\n<destination>127.0.0.1</destination>\n<port>" + port
                    + "</port>\n<message>|13|app: a &amp; b</message>"), packets);
            assertTrue(packets.contains("<packetCount>1</packetCount>\n<lostPacketCount>1</lostPacketCount>"), packets);

            HttpResponse<String> stop = browser.exchange("/event/SyslogViewer.do?function=stop", null, null);
            assertEquals(200, stop.statusCode());
            assertEquals("", stop.body());
            assertTrue(browser.get("/event/GetPackets.do").contains("<device-open>false</device-open>"));
        }
    }
}
