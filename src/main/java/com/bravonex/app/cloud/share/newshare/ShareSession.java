/*
 * Keeps one process-wide share session with a random id, a step number, status flags and a start
 * time. getInstance creates it lazily under the class lock, and reset discards it so the next call
 * starts a new one.
 */
package com.bravonex.app.cloud.share.newshare;

import java.util.UUID;

/**
 * Singleton that tracks the state of the current share operation.
 */
public class ShareSession {

    private static ShareSession instance;

    private UUID sessionId;
    private int step;

    private boolean active;
    private boolean saved;
    private boolean finished;
    private boolean cancelled;

    private long startTime = System.currentTimeMillis();


    public ShareSession() {
        sessionId = UUID.randomUUID();
    }

    public static synchronized ShareSession getInstance() {
        if (instance == null) {
            instance = new ShareSession();
        }

        return instance;
    }

    /**
     * Drops the current session.
     */
    synchronized void reset() {
        // Only the static reference is cleared; callers holding the old object still see its
        // state, and the next getInstance gives a new id and start time.
        instance = null;
    }

    /**
     * Measured from when this object was created.
     */
    public long getElapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }

    public boolean isActive() {
        return active;
    }

    public void markFinished() {
        this.finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getStep() {
        return step;
    }

    public void markSaved() {
        this.saved = true;
    }

    public boolean isSaved() {
        return saved;
    }
}
