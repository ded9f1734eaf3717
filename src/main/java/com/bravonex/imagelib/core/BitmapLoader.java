package com.bravonex.imagelib.core;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

/** Image sizes for saving: the offered long-edge lengths a source image can fill. */
public final class BitmapLoader {
    private BitmapLoader() {
    }

    /**
     * The lengths (largest first, as given) no longer than the source's long edge and, when
     * minLength is positive, no shorter than it. A source smaller than every
     * length gives its own long edge; an unreadable source leaves the lengths as they are.
     */
    public static Integer[] filterSaveLengths(Context context, String srcPath, Integer[] lengths, int minLength) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, bounds);
        int longEdge = Math.max(bounds.outWidth, bounds.outHeight);
        if (longEdge <= 0) return lengths;
        List<Integer> kept = new ArrayList<>();
        for (Integer length : lengths) {
            if (length <= longEdge && (minLength <= 0 || length >= minLength)) {
                kept.add(length);
            }
        }
        if (kept.isEmpty()) kept.add(longEdge);
        return kept.toArray(new Integer[0]);
    }
}
