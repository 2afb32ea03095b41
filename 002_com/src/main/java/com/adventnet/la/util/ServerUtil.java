package com.adventnet.la.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/** Server-wide helpers: files of the support bundle, alert wait times. */
public class ServerUtil {

    private static final Logger LOGGER = Logger.getLogger(ServerUtil.class.getName());

    /**
     * Copies the file src into the folder dest (destIsDir true, created when missing) or to the
     * path dest (false). A failed copy is logged and the caller goes on.
     */
    public static void copyFile(File src, File dest, boolean destIsDir) {
        try {
            Path target = destIsDir ? dest.toPath().resolve(src.getName()) : dest.toPath();
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            Files.copy(src.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Unable to copy " + src + " to " + dest, e);
        }
    }

    /** Deletes the folder (or file) and all it holds. */
    public static void emptyFile(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(file.toPath())) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }

    /** Copies the archive folder of the server home, if there is one, to dest/archive. */
    public static void copyArchivedFiles(String dest, String home) throws IOException {
        Path archive = Path.of(home, "archive");
        if (!Files.isDirectory(archive)) {
            return;
        }
        Path target = Path.of(dest, "archive");
        try (Stream<Path> paths = Files.walk(archive)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path copy = target.resolve(archive.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** The time in milliseconds after the given wait in minutes from now (alert profiles' ADV_NOTIFIER). */
    public static long calculateNextNotificationTime(String wait) {
        return System.currentTimeMillis() + Long.parseLong(wait.trim()) * 60 * 1000L;
    }
}
