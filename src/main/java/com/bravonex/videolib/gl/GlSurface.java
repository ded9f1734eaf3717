package com.bravonex.videolib.gl;

import java.nio.ByteBuffer;

import jp.co.cyberagent.android.gpuimage.ResourceKey;

/** What a video effect draws from: its textures and buffers, and the raw resources it names. */
public interface GlSurface {
    boolean isValid();

    int[] getIds();

    /** The raw resource id for the key, 0 when the surface has none. */
    int getRawResourceId(ResourceKey key);

    ByteBuffer[] getBuffers();

    /** The texture to draw, -1 when there is none. */
    int getTexture();
}
