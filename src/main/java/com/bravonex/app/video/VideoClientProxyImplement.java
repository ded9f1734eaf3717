package com.bravonex.app.video;

import com.bravonex.videolib.VideoClientProxy;

/**
 * The app's side of the video library.
 */
public class VideoClientProxyImplement implements VideoClientProxy {
}
