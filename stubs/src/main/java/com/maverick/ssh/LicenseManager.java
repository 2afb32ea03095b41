// Stand-in for the SSH library's licence registration (com.maverick.ssh.LicenseManager): the client below needs no licence, so any text is accepted.
package com.maverick.ssh;

public class LicenseManager {

    public static void addLicense(String license) {
    }
}
