// Stand-in for the startup framework's FileUtil (com.calvodex.ads.startup.util): file checks and copies.
package com.calvodex.ads.startup.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

    /** True when the file or directory exists and can be read and written. */
    public static boolean isEveryThingOk(File file) {
        return file.exists() && file.canRead() && file.canWrite();
    }

    /** Copies the file into the directory under its own name; false when that fails. */
    public static boolean copy(String source, String destinationDir) {
        try {
            File from = new File(source);
            Files.copy(from.toPath(), new File(destinationDir, from.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
