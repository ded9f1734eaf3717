/*
 * Empty event class with no fields and, unlike ResourceEvent, no creation timestamp.
 */
package com.bravonex.baselib.event.model;

@SuppressWarnings("unused")
public class SimpleEvent {
}
