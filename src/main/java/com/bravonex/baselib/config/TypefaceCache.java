/*
 * Loads typefaces from the app's font assets through a process-wide cache, and maps a family index
 * to a system sans-serif family name. getTypeface keys the cache by file name, so later calls for
 * a name that loaded once reuse the stored typeface.
 */
package com.bravonex.baselib.config;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import java.util.Hashtable;

public class TypefaceCache {

    private static Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static Typeface getTypeface(Context context, String fileName) {
        if (cache == null) return Typeface.DEFAULT;
        Typeface tf = cache.get(fileName);
        if (tf == null) {
            try {
                // Looks under the assets folder "fonts/", e.g. "a.ttf" loads "fonts/a.ttf".
                tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + fileName);
            } catch (Exception e) {
                // A load failure returns null, not Typeface.DEFAULT, and nothing is cached, so the
                // next call tries again.
                return null;
            }
            if (tf != null) {
                cache.put(fileName, tf);
            }
        }
        return tf == null ? Typeface.DEFAULT : tf;
    }

    public static Typeface createFontFamilyTypeface(int familyIndex, int style) {
        // Returns null below API 16.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return null;
        }

        String familyName = "sans-serif";
        // Indices 1 and 3 both give the light family; any index outside 0 to 5 uses the name
        // "fallback".
        switch (familyIndex) {
            case 0:
                familyName = "sans-serif";
                break;
            case 1:
                familyName = "sans-serif-light";
                break;
            case 2:
                familyName = "sans-serif-condensed";
                break;
            case 3:
                familyName = "sans-serif-light";
                break;
            case 4:
                familyName = "sans-serif-black";
                break;
            case 5:
                familyName = "sans-serif-medium";
                break;
            default:
                familyName = "fallback";
                break;
        }

        return Typeface.create(familyName, style);
    }
}
