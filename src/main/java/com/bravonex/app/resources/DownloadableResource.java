package com.bravonex.app.resources;

/**
 * Declares how a resource checks its archive, records or removes its local info and reports its
 * download path.
 */
public interface DownloadableResource {

    int confirmArchiveValid(boolean realTime);

    boolean addLocalResourceInfo();
    boolean deleteResourceInfo();
    boolean isDownloadedToLocal();
    String getResourceDownloadPath();
}
