// Stand-in for the network scanner's address type (com.zoho.za.ns.ip.IP).
package com.zoho.za.ns.ip;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IP {

    private final InetAddress address;

    public IP(String address) throws UnknownHostException {
        this.address = InetAddress.getByName(address);
    }

    public InetAddress getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return address.getHostAddress();
    }
}
