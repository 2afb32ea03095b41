// Stand-in for the installer utilities' port check (com.adventnet.mickey.installutils.PortCheckerUtil).
package com.adventnet.mickey.installutils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class PortCheckerUtil {

    /** Whether a server socket can bind the port: on all addresses (allAddresses), else on the loopback address. */
    public boolean checkPortAvailability(int port, boolean allAddresses) {
        try (ServerSocket socket = allAddresses ? new ServerSocket(port) : new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (IOException inUse) {
            return false;
        }
    }
}
