// Stand-in for the network scanner's device discovery (com.zoho.za.ns.discovery.NetworkDevice): a reachability probe per address.
package com.zoho.za.ns.discovery;

import com.zoho.za.ns.ip.IP;

import java.io.IOException;
import java.util.Queue;
import java.util.logging.Logger;

public class NetworkDevice {

    private static final Logger LOGGER = Logger.getLogger(NetworkDevice.class.getName());

    /** Probes each address of the queue (taking it off) and logs whether it answered. */
    public static void discover(Queue<IP> addresses) {
        IP ip;
        while ((ip = addresses.poll()) != null) {
            boolean reachable;
            try {
                reachable = ip.getAddress().isReachable(2000);
            } catch (IOException e) {
                reachable = false;
            }
            LOGGER.info("discovery: " + ip + (reachable ? " reachable" : " not reachable"));
        }
    }
}
