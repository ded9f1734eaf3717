package com.bravonex.baselib.resources;

import com.bravonex.baselib.event.model.ResourceEvent;

/** Posted when a resource pack has been downloaded: the pack and where its archive lies. */
public class ResourceDownloadedEvent extends ResourceEvent {
    public final BaseResourcesInfo resource;
    public final String path;

    public ResourceDownloadedEvent(BaseResourcesInfo resource, String path) {
        this.resource = resource;
        this.path = path;
    }
}
