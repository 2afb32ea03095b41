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

    /** The user type of the licence: "U" (unlicensed), never "R" (registered). */
    public String getUserType() {
        return "U";
    }

    /** Checks a new licence file against the installation: every licence is refused. */
    public boolean doValidation(String installDir, String user, String licenseFile, boolean showMessages, boolean isUpgrade) {
        return false;
    }

    /** Applies a validated licence to the product; with no licence accepted there is nothing to apply. */
    public void validateInvoke(String productName, boolean showMessages) {
    }
}
