/*
 * Holds two final values; equals and hashCode are Object's and compare identity.
 */
package com.bravonex.baselib.common;

/**
 * Two values held together.
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
