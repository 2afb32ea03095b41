// Stand-in for the framework's console writer (com.adventnet.mfw.ConsoleOut): prints to the console.
package com.adventnet.mfw;

public class ConsoleOut {

    public static void println(String message) {
        System.out.println(message);
    }
}
