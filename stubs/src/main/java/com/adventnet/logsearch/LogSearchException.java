// Stand-in for the log search framework's exception (com.adventnet.logsearch.LogSearchException).
package com.adventnet.logsearch;

public class LogSearchException extends RuntimeException {

    public LogSearchException(String message) {
        super(message);
    }

    public LogSearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
