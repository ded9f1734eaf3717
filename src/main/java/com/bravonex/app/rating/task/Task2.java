/*
 * Contract for a prioritized, switchable unit of work taking an untyped payload.
 */
package com.bravonex.app.rating.task;

public interface Task2 {
    boolean isEnabled();
    boolean execute(Object payload);
    int getPriority();
}
