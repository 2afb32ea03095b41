// Stand-in for the startup framework's PatchHandler (com.calvodex.ads.startup.util): applies the startup patch, the files under patch/startup, over the server home.
package com.calvodex.ads.startup.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PatchHandler {

    public static void loadStartupPatch() throws IOException {
        Path home = Paths.get(System.getProperty("server.home", "."));
        Path patch = home.resolve("patch").resolve("startup");
        if (!Files.isDirectory(patch)) {
            System.out.println("No startup patch in " + patch);
            return;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(patch)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            Path target = home.resolve(patch.relativize(file).toString());
            Files.createDirectories(target.getParent());
            Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
        }
        System.out.println("Startup patch loaded: " + files.size() + " file(s)");
    }
}
