/*
 * Checks the UDP record simulator against a local receiving socket. The XML gives one iteration, a
 * parameter with two comma-separated values and a packet template, and the simulator sends one
 * datagram per value with ${user} replaced and a trailing tab. Instances are kept by name in a
 * shared registry that getInstance, getSimulate and stopSimulate all use, so stopping one name
 * leaves the others running.
 */
package com.adventnet.la.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimulateRecordsTest {

    @Test
    void sendsOneRecordPerParameterValueAndEndsWhenStopped(@TempDir Path dir) throws Exception {
        Path xml = dir.resolve("sim.xml");
        Files.writeString(xml, "<simulator><simulator_config iterations=\"1\"/><param name=\"user\">alice,bob</param>"
                + "<packet id=\"p\" recordspersec=\"50\"><tag>user=${user}</tag></packet></simulator>");
        try (DatagramSocket receiver = new DatagramSocket(0)) {
            // A 5 second timeout makes a datagram that never arrives fail the receive call instead
            // of blocking the run forever.
            receiver.setSoTimeout(5000);
            // A second instance under another name is there to show that stopping "k" leaves it
            // untouched.
            SimulateRecords other = SimulateRecords.getInstance("other", InetAddress.getLoopbackAddress(), receiver.getLocalPort(), xml.toString());
            SimulateRecords simulator = SimulateRecords.getInstance("k", InetAddress.getLoopbackAddress(), receiver.getLocalPort(), xml.toString());
            // getSimulate already reports "started" after getInstance, before start is called.
            assertEquals("started", SimulateRecords.getSimulate("k"));
            simulator.start();
            for (String expected : new String[] {"user=alice\t", "user=bob\t"}) {
                // A fresh 100-byte buffer for each receive; a longer datagram would be cut to 100
                // bytes and fail the comparison.
                DatagramPacket packet = new DatagramPacket(new byte[100], 100);
                receiver.receive(packet);
                assertEquals(expected, new String(packet.getData(), 0, packet.getLength()));
            }
            SimulateRecords.stopSimulate("k");
            // After stopSimulate the name reports an empty string.
            assertEquals("", SimulateRecords.getSimulate("k"));
            assertEquals("started", SimulateRecords.getSimulate("other"));
            // getInstance with a name already registered returns the existing instance and ignores
            // the other arguments, here null, 0 and null.
            assertEquals(other, SimulateRecords.getInstance("other", null, 0, null));
        }
    }
}
