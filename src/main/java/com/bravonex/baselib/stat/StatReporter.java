package com.bravonex.baselib.stat;

import java.util.Random;

public abstract class StatReporter {

    /**
     * Returns true for about sampleRate percent of calls: nextInt(100) gives 0..99, so a rate of
     * 10 passes 0..9. A rate of 0 or less never passes, and 100 or more always does.
     */
    protected static boolean isSampled(int sampleRate) {
        Random r = new Random();
        return r.nextInt(100) < sampleRate;
    }

    public void send() {
    }

    public void flush() {
    }
}
