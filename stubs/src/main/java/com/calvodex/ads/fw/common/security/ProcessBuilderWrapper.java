// Stand-in for the framework's ProcessBuilderWrapper (com.calvodex.ads.fw.common.security): runs a command with its arguments.
package com.calvodex.ads.fw.common.security;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProcessBuilderWrapper {

    public static Process executeCommand(String command, ArrayList<String> arguments) throws IOException {
        return executeCommand(command, arguments, null, null);
    }

    /** Runs the command in the directory (null: the current one), with the variables added to the environment. */
    public static Process executeCommand(String command, ArrayList<String> arguments, Map<String, String> environment, File directory) throws IOException {
        List<String> line = new ArrayList<>();
        line.add(command);
        line.addAll(arguments);
        ProcessBuilder builder = new ProcessBuilder(line).directory(directory).redirectErrorStream(true);
        if (environment != null) {
            builder.environment().putAll(environment);
        }
        return builder.start();
    }
}
