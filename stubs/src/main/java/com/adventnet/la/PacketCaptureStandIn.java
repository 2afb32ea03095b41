// Stand-in for the packet-capture library behind the natives of com.adventnet.la.packetCapture (stubs/native/packetCapture.c forwards here).
package com.adventnet.la;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sees the syslog datagrams sent to this machine, not raw traffic: a capture is opened on a filter
 * such as {@code udp and (dst port 514 or dst port 5514) and src 10.0.0.5} by binding a UDP socket
 * on each port at each IPv4 address of this machine. One thread hands each datagram (from the
 * filter's source only, when it names one) to {@code handlePacket} as source address, destination
 * address, destination port and message.
 */
public class PacketCaptureStandIn {

    private static final Pattern PORT = Pattern.compile("dst port (\\d+)");
    private static final Pattern SOURCE = Pattern.compile("\\bsrc (?:host )?(\\S+)");

    private static Selector selector;
    private static Thread reader;

    public static void init() {
    }

    /** Null when the capture is open, else the error text. */
    public static synchronized String openLive(packetCapture pcap, int snaplen, int promisc, int timeoutMs, String filter) {
        close();
        if (filter == null || !filter.trim().toLowerCase().startsWith("udp")) {
            return "Only UDP capture is supported: " + filter;
        }
        List<Integer> ports = new ArrayList<>();
        for (Matcher m = PORT.matcher(filter); m.find();) {
            ports.add(Integer.valueOf(m.group(1)));
        }
        if (ports.isEmpty()) {
            return "No destination port in the filter: " + filter;
        }
        Matcher source = SOURCE.matcher(filter);
        try {
            InetAddress from = source.find() ? InetAddress.getByName(source.group(1)) : null;
            selector = Selector.open();
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (address instanceof Inet4Address && nic.isUp()) {
                        for (int port : ports) {
                            DatagramChannel channel = DatagramChannel.open().bind(new InetSocketAddress(address, port));
                            channel.configureBlocking(false).register(selector, SelectionKey.OP_READ);
                        }
                    }
                }
            }
            Selector open = selector;
            reader = new Thread(() -> read(pcap, open, from, snaplen), "PacketCapture");
            reader.setDaemon(true);
            reader.start();
            return null;
        } catch (IOException e) {
            close();
            return e.getMessage() + " (UDP " + ports + ")";
        }
    }

    private static void read(packetCapture pcap, Selector open, InetAddress from, int snaplen) {
        ByteBuffer buffer = ByteBuffer.allocate(Math.min(Math.max(snaplen, 1), 65535));
        try {
            while (open.isOpen()) {
                open.select();
                for (SelectionKey key : open.selectedKeys()) {
                    DatagramChannel channel = (DatagramChannel) key.channel();
                    buffer.clear();
                    InetSocketAddress sender = (InetSocketAddress) channel.receive(buffer);
                    if (sender == null || (from != null && !from.equals(sender.getAddress()))) {
                        continue;
                    }
                    InetSocketAddress local = (InetSocketAddress) channel.getLocalAddress();
                    buffer.flip();
                    pcap.handlePacket(new String[] {sender.getAddress().getHostAddress(), local.getAddress().getHostAddress(),
                        String.valueOf(local.getPort()), StandardCharsets.UTF_8.decode(buffer).toString()});
                }
                open.selectedKeys().clear();
            }
        } catch (Exception e) {
            // closed by close()
        }
    }

    /** Closes the capture; null. */
    public static synchronized String close() {
        if (selector != null) {
            try {
                for (SelectionKey key : selector.keys()) {
                    key.channel().close();
                }
                selector.close();
            } catch (IOException e) {
                return e.getMessage();
            }
            selector = null;
        }
        return null;
    }

    /** 1 while a capture is open, else 0. */
    public static synchronized int getPcapStatus() {
        return selector != null && selector.isOpen() ? 1 : 0;
    }

    public static void delete() {
        close();
    }
}
