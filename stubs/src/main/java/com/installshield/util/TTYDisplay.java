// Stand-in for the installer host's console (com.installshield.util.TTYDisplay): prints to and reads lines from the terminal.
package com.installshield.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;

public class TTYDisplay {

    private final BufferedReader in;
    private final PrintStream out;

    public TTYDisplay() {
        this(System.in, System.out);
    }

    public TTYDisplay(InputStream in, PrintStream out) {
        this.in = new BufferedReader(new InputStreamReader(in));
        this.out = out;
    }

    public void print(String text) {
        out.print(text);
        out.flush();
    }

    public void printLine() {
        out.println();
    }

    /** Prints the prompt and returns the line the user types. */
    public String prompt(String text) {
        print(text);
        try {
            String line = in.readLine();
            if (line == null) {
                throw new IllegalStateException("no more console input");
            }
            return line;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
