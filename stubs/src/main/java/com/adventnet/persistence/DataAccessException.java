// Stand-in for the framework's data access exception (com.adventnet.persistence.DataAccessException).
package com.adventnet.persistence;

public class DataAccessException extends RuntimeException {

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
