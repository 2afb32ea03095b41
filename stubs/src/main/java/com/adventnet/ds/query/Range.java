// Stand-in for the framework's row range (com.adventnet.ds.query.Range): numberOfObjects rows from the 1-based startIndex.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Range implements Serializable {

    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public String toSQL() {
        return (numberOfObjects > 0 ? " LIMIT " + numberOfObjects : "") + " OFFSET " + Math.max(0, startIndex - 1);
    }
}
