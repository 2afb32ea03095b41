// Stand-in for the framework's console writer (com.adventnet.tools.prevalent.ConsoleOut): prints to the console.
package com.adventnet.tools.prevalent;

public class ConsoleOut {

    public static void println(String message) {
        System.out.println(message);
    }
}
