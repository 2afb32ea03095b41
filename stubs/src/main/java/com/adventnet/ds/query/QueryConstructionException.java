// Stand-in for the framework's query construction exception (com.adventnet.ds.query.QueryConstructionException).
package com.adventnet.ds.query;

public class QueryConstructionException extends RuntimeException {

    public QueryConstructionException(String message) {
        super(message);
    }
}
