// Stand-in for the licensing library's settings (com.adventnet.tools.prevalent.LUtil): the licence folder, relative to the installation.
package com.adventnet.tools.prevalent;

public class LUtil {

    private static String licenseDir = "lib";

    public static void setLicenseDir(String dir) {
        licenseDir = dir;
    }

    static String getLicenseDir() {
        return licenseDir;
    }
}
