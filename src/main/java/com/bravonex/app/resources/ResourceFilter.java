package com.bravonex.app.resources;

/**
 * Decides whether a resource info is accepted, given a realTime flag.
 */
public interface ResourceFilter<T> {
    boolean accept(T info, boolean realTime);
}
