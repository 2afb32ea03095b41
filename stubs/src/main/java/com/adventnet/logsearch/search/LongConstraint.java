// Stand-in for the log search framework's numeric condition (com.adventnet.logsearch.search.LongConstraint): a bound on the time of a log.
package com.adventnet.logsearch.search;

import java.util.List;

/** Code 5: the field (TIME, epoch ms) is at or after the value; 6: at or before it. */
public class LongConstraint extends Constraint {

    static final int FROM = 5;
    static final int TO = 6;

    public LongConstraint(String column, long value, int condition, List columns) {
        super(column, (Object) Long.valueOf(value), condition, columns);
        if (condition != FROM && condition != TO) {
            throw new IllegalArgumentException("Unknown condition " + condition + " for " + column);
        }
    }

    public String getKeyValQueryStr() {
        return condition == FROM ? column + ":[" + value + " TO *]" : column + ":[* TO " + value + "]";
    }
}
