/*
 * Task2 with a fixed name, priority and enabled flag. Its execute does nothing and always returns
 * false.
 */
package com.bravonex.app.rating.task;

public class DefaultTask implements Task2 {
    String name;
    int priority;
    boolean enabled;

    public DefaultTask(String name, int priority, boolean enabled) {
        this.name = name;
        this.priority = priority;
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public boolean execute(Object payload) {
        return false;
    }
}
