package com.bravonex.baselib.download;

import com.bravonex.baselib.network.DownloadTask;
import com.bravonex.baselib.resources.BaseResourcesInfo;

/**
 * Downloads a resource pack's archive beside its folder and unpacks it there, on a thread of its
 * own; the callback hears progress and the result.
 */
public final class ResourceDownloader {
    private ResourceDownloader() {
    }

    public static DownloadTask download(BaseResourcesInfo resource, DownloadTask.Callback callback) {
        DownloadTask task = new DownloadTask(resource.archivesUrl, resource.getSavePath(),
                resource.getDecompressedPath(), callback);
        new Thread(task, "ResourceDownloader").start();
        return task;
    }
}
