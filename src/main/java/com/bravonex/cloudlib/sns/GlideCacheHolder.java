/*
 * Gives the directory for Glide image files: a glide_images folder under the app cache directory,
 * which this method does not create.
 */
package com.bravonex.cloudlib.sns;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.LruCache;
import com.bravonex.baselib.common.TheApplication;

import java.io.File;

public class GlideCacheHolder {

    private static final LruCache<Key, String> imageCache = new LruCache<>(1000L);

    public static File getImageCacheDir() {
        return new File(TheApplication.getAppContext().getCacheDir(), "glide_images");
    }
}
