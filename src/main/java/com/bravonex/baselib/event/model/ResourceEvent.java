/*
 * Marker event for resource posts; it carries only the inherited creation timestamp.
 */
package com.bravonex.baselib.event.model;

import com.bravonex.baselib.event.BaseEvent;

public class ResourceEvent extends BaseEvent {
}
