// Stand-in for the startup framework's MemoryManagement (com.calvodex.ads.startup.util): the machine's RAM size.
package com.calvodex.ads.startup.util;

import java.lang.management.ManagementFactory;

public class MemoryManagement {

    public static long getSystemRamSizeinMB() {
        return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize() / (1024 * 1024);
    }
}
