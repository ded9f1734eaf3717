/*
 * A BaseEvent carrying a name and a visibility flag, both public and set by the constructor.
 */
package com.bravonex.app.store.item;

import com.bravonex.baselib.event.BaseEvent;

public class StoreResourceInfo extends BaseEvent{
    public String name;
    public boolean visible;

    /**
     * The visibility flag comes first, before the name.
     */
    public StoreResourceInfo(boolean visible,String name){
        this.name = name;
        this.visible = visible;
    }
}
