/*
 * Reads pattern definitions from JSON files in the LocalPattern assets folder into a static map
 * keyed by pattern id, and serves single lookups and an id-descending list from it. Both readers
 * trigger a load on first use while the map is empty, and loading and reading entries lock the map
 * itself.
 */
package com.bravonex.app.release.pattern;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.bravonex.app.release.StickerItem;
import com.bravonex.app.release.pattern.model.PatternConfig;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.Logger;
import com.bravonex.baselib.storage.StoragePaths;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PatternManager {

    private static String TAG = PatternManager.class.getSimpleName();

    /**
     * Created lazily by getInstance; the constructor is public, but all instances share the static
     * map.
     */
    private static PatternManager instance = null;

    private StickerItem currentSticker;

    private float scale;
    private float offsetX;
    private float offsetY;
    /**
     * Static, so reloading from any instance replaces the data seen by all.
     */
    private static Map<Integer, PatternConfig> patternCache = new HashMap<Integer, PatternConfig>();

    public static PatternManager getInstance() {
        if (instance == null) {
            instance = new PatternManager();
        }
        return instance;
    }


    public PatternManager() {
        currentSticker = null;

        scale = 1.0f;
        offsetX = 0.0f;
        offsetY = 0.0f;
    }

    public void loadPatterns(Context context) {
        // Locking the static map stops two loads interleaving, and reads in the getters take
        // this lock too.
        synchronized (patternCache) {
            // Clearing first makes each load a full replace; a file whose id repeats overwrites
            // the earlier one.
            patternCache.clear();
            // Get asset manager
            AssetManager am = context.getAssets();
            Gson gson = new Gson();
            try {
                String folderPath = "LocalPattern";
                String[] list = am.list(folderPath);

                for (final String fileName : list) {
                    if (TextUtils.isEmpty(fileName))
                        continue;
                    InputStream in = am.open(folderPath + "/" + fileName);
                    String strContent = StoragePaths.readStream(in, "utf-8");
                    if (!TextUtils.isEmpty(strContent)) {
                        PatternConfig config = gson.fromJson(strContent, PatternConfig.class);
                        if (config != null) {
                            patternCache.put(config.getPatternId(), config);
                        }
                    }
                }

            } catch (IOException e) {
                // Log any errors
                e.printStackTrace();
                // An I/O error stops the loop, keeping configs already read and dropping the rest.
                Logger.error("Exception happens when loading pattern config!!!");
            }

        }
    }

    public PatternConfig getPattern(int patternId) {

        // If the assets yield no configs the map stays empty and every call reloads.
        if (patternCache.size() == 0) {
            loadPatterns(TheApplication.getAppContext());
        }

        PatternConfig config = null;
        if (patternCache != null) {
            synchronized (patternCache) {
                // Unknown ids return null.
                config = patternCache.get(patternId);
            }
        }
        return config;
    }

    public List<PatternConfig> getPatterns() {

        if (patternCache.size() == 0) {
            loadPatterns(TheApplication.getAppContext());
        }

        ArrayList<PatternConfig> configs;
        synchronized (patternCache) {
            // Values are copied under the lock and sorted outside it; callers get a new list they
            // can change.
            configs = new ArrayList<PatternConfig>(patternCache.values());
        }
        Collections.sort(configs, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareConfigs((PatternConfig) lhs, (PatternConfig) rhs);
            }

            public int compareConfigs(PatternConfig lhs, PatternConfig rhs) {
                // Arguments are swapped, so ids sort descending: 1, 3, 2 becomes 3, 2, 1.
                return Integer.compare(rhs.getPatternId(), lhs.getPatternId());
            }

        });

        return configs;
    }

}
