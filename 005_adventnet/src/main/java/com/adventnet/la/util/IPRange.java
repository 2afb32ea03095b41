package com.adventnet.la.util;

/** IPv4 addresses in dotted form and as numbers (the form the cloud repository keeps its ranges in). */
public class IPRange {

    /** The number of a dotted IPv4 address, e.g. 10.1.1.1 gives 167837953. */
    public static long getAddrLong(String address) {
        String[] parts = address.trim().split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + address);
        }
        long number = 0;
        for (String part : parts) {
            int octet = Integer.parseInt(part);
            if (octet < 0 || octet > 255) {
                throw new IllegalArgumentException("Not an IPv4 address: " + address);
            }
            number = (number << 8) | octet;
        }
        return number;
    }

    /** The dotted IPv4 address of a number, e.g. 167837953 gives 10.1.1.1. */
    public static String convertAddr(long number) {
        return ((number >> 24) & 255) + "." + ((number >> 16) & 255) + "." + ((number >> 8) & 255) + "." + (number & 255);
    }
}
