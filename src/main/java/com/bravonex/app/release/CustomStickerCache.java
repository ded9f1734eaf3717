package com.bravonex.app.release;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The decoded cut-out stickers, by the absolute path of their file (a missing class: written from
 * its callers). A cut-out that is deleted leaves the cache with its file.
 */
public class CustomStickerCache {
    private static CustomStickerCache instance;

    private final LruCache<String, Bitmap> cache = new LruCache<>(16);

    public static synchronized CustomStickerCache getInstance() {
        if (instance == null) {
            instance = new CustomStickerCache();
        }
        return instance;
    }

    public void remove(String path) {
        cache.remove(path);
    }
}
