// Stand-in for the licensing library's licence installer (com.adventnet.tools.prevalent.Validation).
package com.adventnet.tools.prevalent;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Validation {

    private static final Validation INSTANCE = new Validation();

    public static Validation getInstance() {
        return INSTANCE;
    }

    /** Copies the licence file into the licence folder (LUtil) of the installation. */
    public void copyLicenseFile(String installDir, String licenseFile) {
        File source = new File(licenseFile);
        File target = new File(new File(installDir, LUtil.getLicenseDir()), source.getName());
        try {
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
