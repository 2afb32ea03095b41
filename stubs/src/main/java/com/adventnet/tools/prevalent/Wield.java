// Stand-in for the licensing library's licence reader (com.adventnet.tools.prevalent.Wield): no licence is ever installed, so it always answers as for an unlicensed installation.
package com.adventnet.tools.prevalent;

public class Wield {

    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance() {
        return INSTANCE;
    }

    public String getLicenseTypeString() {
        return "Unlicensed";
    }
}
