// Stand-in for the framework's persistence exception (com.adventnet.persistence.PersistenceException).
package com.adventnet.persistence;

public class PersistenceException extends RuntimeException {

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
