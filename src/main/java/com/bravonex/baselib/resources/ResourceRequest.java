/*
 * Event carrying a resource info together with a path, both set in the constructor and exposed
 * through getters.
 */
package com.bravonex.baselib.resources;

import com.bravonex.baselib.event.BaseEvent;

public class ResourceRequest extends BaseEvent{

    BaseResourcesInfo info;
    String path;

    public ResourceRequest(BaseResourcesInfo info, String path) {
        this.info = info;
        this.path = path;
    }

    public BaseResourcesInfo getInfo() {
        return info;
    }

    public String getPath() {
        return path;
    }
}
