package com.adventnet.la.fieldgen;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * StateFullCharSequence which holds the information from <code>CharSequence</code> which is been passed to Matcher object
 */

public class StateFulCharSequence implements CharSequence, Runnable {

    /**
     * Every charAt checks the timeout flag. Once the flag is set, the next character read throws,
     * which aborts a regex match reading this sequence.
     */
    private CharSequence inner;
    private static final Logger LOGGER = Logger.getLogger(StateFulCharSequence.class.getName());
    private volatile boolean isTimedOut = false;

    public StateFulCharSequence(CharSequence inner) {
        this.inner = inner;
    }


    /**
     * @param index index of the char which to be retried from <code>inner</code>
     * @return char present at the passed index from <code>inner</code>
     */
    @Override
    public char charAt(int index) {
        if(isTimedOut) {
            LOGGER.log(Level.FINE,"Pattern matching stopped due to timeout for log {0}",inner);
            throw new RuntimeException();
        }

        return inner.charAt(index);
    }


    /**
     * Returns the length of <code>inner</code> charSequence
     * @return length of <code>inner</code> charSequence
     */

    @Override
    public int length() {
        // length and toString do not check the flag and keep working after a timeout.
        return inner.length();
    }


    /**
     * Returns the subSequence for the passed start and end index from <code>inner</code> charSequence
     * @param start start index of the charSequence
     * @param end end index of charSequence
     * @return subSequence for the passed start and end index from <code>inner</code> charSequence
     */
    @Override
    public CharSequence subSequence(int start, int end) {
        // Each sub-sequence is a new instance with its own flag, so a later timeout on this object
        // is not seen by it.
        return new StateFulCharSequence(inner.subSequence(start, end));
    }


    /**
     * Returns string formation for <code>inner</code> charSequence
     * @return string formation for <code>inner</code>
     */
    @Override
    public String toString() {
        return inner.toString();
    }

    /**
     * Sets the state of <code>isTimedOut</code> flag which indicates time out occur in matcher
     */
    public void setTimedOut() {
        this.isTimedOut = true;
    }

    /*
    Marks the sequence as timed out when run by the scheduler after the time limit
     */
    @Override
    public void run(){
        // Same effect as setTimedOut. The flag is never cleared, so an instance serves a single
        // match.
        isTimedOut = true;
    }

}
