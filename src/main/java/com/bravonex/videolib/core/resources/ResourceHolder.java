package com.bravonex.videolib.core.resources;

/**
 * A native or codec resource of the video library that must be released when its screen goes.
 */
public interface ResourceHolder {
    void release();
}
