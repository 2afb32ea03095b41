// Stand-in for the installer host's file helpers (com.installshield.util.FileUtils).
package com.installshield.util;

import java.io.File;

public class FileUtils {

    /** The file name without its folders. */
    public static String getName(String path) {
        return new File(path).getName();
    }
}
