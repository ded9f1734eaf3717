/*
 * Declares a BaseEvent subclass that adds no fields or behaviour.
 */
package com.bravonex.app.store.item;

import com.bravonex.baselib.event.BaseEvent;

public class EmptyResourceInfo extends BaseEvent{

}
