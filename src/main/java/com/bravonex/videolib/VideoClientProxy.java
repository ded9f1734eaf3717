package com.bravonex.videolib;

/**
 * What the video library asks of the app.
 */
public interface VideoClientProxy {
}
