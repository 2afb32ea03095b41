package com.adventnet.la.fieldgen;

/**
 * A CharSequence for regex matching that can be stopped: once the reading thread is interrupted
 * (TimedPatternValidator interrupts a match that runs past its time), the next charAt throws,
 * which ends the match.
 */
public class InterruptibleCharSequence implements CharSequence {

    private final CharSequence inner;

    public InterruptibleCharSequence(String text) {
        this((CharSequence) text);
    }

    private InterruptibleCharSequence(CharSequence inner) {
        this.inner = inner;
    }

    @Override
    public char charAt(int index) {
        if (Thread.currentThread().isInterrupted()) {
            throw new RuntimeException(new InterruptedException("Pattern matching interrupted"));
        }
        return inner.charAt(index);
    }

    @Override
    public int length() {
        return inner.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return new InterruptibleCharSequence(inner.subSequence(start, end));
    }

    @Override
    public String toString() {
        return inner.toString();
    }
}
