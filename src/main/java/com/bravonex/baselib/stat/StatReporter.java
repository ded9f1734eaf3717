package com.bravonex.baselib.stat;

import com.bravonex.app.infoc.InfocReporter;

import java.util.Random;

public abstract class StatReporter {

    /**
     * Returns true for about sampleRate percent of calls: nextInt(100) gives 0..99, so a rate of
     * 10 passes 0..9. A rate of 0 or less never passes, and 100 or more always does.
     */
    protected static boolean isSampled(int sampleRate) {
        Random random = new Random();
        return random.nextInt(100) < sampleRate;
    }

    /** Hands the event (its fields as toString() gives them) to the reporter, under its class name. */
    public void send() {
        InfocReporter.getInstance().report(getClass().getSimpleName(), toString());
    }

    public void flush() {
        send();
    }
}
