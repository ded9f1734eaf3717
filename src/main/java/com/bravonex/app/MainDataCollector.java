/*
 * Sends the home page's display stats event once per process, or again when a caller forces it; a
 * synchronized flag on the shared instance keeps concurrent callers from sending twice.
 */
package com.bravonex.app;

import com.bravonex.baselib.stat.event.StatsEvent;

/**
 * Reports the main page's data once a process, or again when forced.
 */
public class MainDataCollector {
    private static final MainDataCollector INSTANCE = new MainDataCollector();
    private boolean reported;

    public static MainDataCollector getInstance() {
        return INSTANCE;
    }

    public synchronized void reportMainData(boolean force) {
        if (reported && !force) {
            return;
        }
        // Set before sending, so a send that throws still counts as reported.
        reported = true;
        new StatsEvent(StatsEvent.Module.HOME, StatsEvent.Action.DISPLAY, StatsEvent.Function.MAIN_FUNC,
                StatsEvent.Position.OTHER).send();
    }
}
