/*
 * Base event that stamps each instance with its creation time in epoch milliseconds.
 */
package com.bravonex.baselib.event;

public abstract class BaseEvent {
    public long timestamp;

    public BaseEvent() {
        timestamp = System.currentTimeMillis();
    }

}
