package com.bravonex.app.release;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decoded photos by display name, so a restored editor does not decode them again. The least
 * recently used entries go first once MAX_ENTRIES is passed. A null entry is kept too.
 */
public class BitmapCache {
    private static final int MAX_ENTRIES = 16;
    private static BitmapCache instance;

    private final Map<String, Bitmap> map = new LinkedHashMap<String, Bitmap>(MAX_ENTRIES, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    public synchronized Bitmap get(String key) {
        Bitmap bitmap = map.get(key);
        return bitmap != null && bitmap.isRecycled() ? null : bitmap;
    }

    public synchronized void put(String key, Bitmap bitmap) {
        map.put(key, bitmap);
    }

    public synchronized void clear() {
        map.clear();
    }
}
