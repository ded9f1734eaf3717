/*
 * Base effect factory with two helpers: one loads a bitmap cropped to a target aspect ratio, the
 * other parses floats leniently. It builds no filters itself.
 */
package com.bravonex.imagelib.filter.effect;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.text.TextUtils;

import com.bravonex.imagelib.util.BitmapLoader;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class BaseEffect implements EffectFactory {


    protected Bitmap loadScaledBitmap(String filePath, int width, int height, int target, int origin) {
        Bitmap bitmap = BitmapLoader.load(filePath, width, height);
        if (target == origin)
            return bitmap;
        if (bitmap == null)
            return null;
        // target/origin is the wanted ratio. When target >= origin the width is kept and the
        // height is cut; otherwise the height is kept and the width is cut. For example, 1200x1200
        // with target 4 and origin 3 gives 1200x900.
        int bw = target >= origin ? bitmap.getWidth():  (int) ((float) bitmap.getHeight() * target / origin);
        int bh = target >= origin ? (int) ((float) bitmap.getWidth() * origin / target) : bitmap.getHeight();
        // OPTIONS_RECYCLE_INPUT recycles the loaded bitmap, so only the returned bitmap may be
        // used afterwards.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, bw, bh,ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }

    protected float parseFloat(String value) {
        // Null, empty or unparsable text yields 0.
        if (TextUtils.isEmpty(value))
            return 0;
        float v = 0;
        try {
            v = Float.parseFloat(value);
        } catch (Exception e) {

        }
        return v;
    }

    @Override
    public List<GPUImageFilter> createFilters(ParamStore store) {
        return null;
    }
}
