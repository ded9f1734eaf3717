/*
 * Releases a static ResourceHolder, then clears it so later calls do nothing.
 */
package com.bravonex.videolib.cache;

import com.bravonex.videolib.core.resources.ResourceHolder;

public class CacheReleaser {

    private static ResourceHolder session;

    /**
     * Idempotent: the null check plus clearing after release means a second call is a no-op.
     */
    public static void release() {

        if (session != null) {
            session.release();
            session = null;
        }
    }
}
