// Stand-in for the framework's metadata exception (com.adventnet.db.persistence.metadata.MetaDataException).
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends RuntimeException {

    public MetaDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
