/*
 * Builds a single noise filter whose motion blur and colour finish come from the string extras of
 * the cloud filter description. Each setting is optional: an absent or empty extra keeps its
 * default, 0 for blur size and angle and 0.5 for the colour finish. The lookup image is also
 * optional and is loaded at the view size from slots 0 and 1. The returned list always holds
 * exactly one filter.
 */
package com.bravonex.imagelib.filter.cloud;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravonex.imagelib.util.BitmapLoader;
import com.bravonex.imagelib.filter.effect.BaseEffect;
import com.bravonex.imagelib.filter.effect.ParamStore;
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageNoiseFilter;

public class MotionBlurNoiseFilters extends BaseEffect {

    private final CloudFilterInfo filterInfo;

    public MotionBlurNoiseFilters(CloudFilterInfo filterInfo) {
        this.filterInfo = filterInfo;
    }

    @Override
    public List<GPUImageFilter> createFilters(ParamStore paramStore) {
        List<GPUImageFilter> filters = new ArrayList<>();
        final int filterWidth = (Integer) paramStore.get(0);
        final int filterHeight = (Integer) paramStore.get(1);
        final Bundle args = filterInfo.extras;
        final String lookupPath = args.getString("lookup");
        Bitmap lookupBitmap = null;
        // Without a "lookup" extra the noise filter is constructed with a null bitmap.
        if (!TextUtils.isEmpty(lookupPath)) {
            lookupBitmap = BitmapLoader.load(filterInfo.resolvePath(lookupPath), filterWidth, filterHeight);
        }
        final String motionBlurSizeStr = args.getString("motion_blur_size");
        final String motionBlurAngleStr = args.getString("motion_blur_angle");
        final String colorFinishStr = args.getString("color_finish");
        float motionBlurSize = 0;
        float motionBlurAngle = 0;
        float colorFinish = 0.5f;
        if (!TextUtils.isEmpty(motionBlurSizeStr)) {
            // Parsing uses the parseFloat helper inherited from BaseEffect rather than
            // Float.parseFloat.
            motionBlurSize = parseFloat(motionBlurSizeStr);
        }
        if (!TextUtils.isEmpty(motionBlurAngleStr)) {
            motionBlurAngle = parseFloat(motionBlurAngleStr);
        }
        if (!TextUtils.isEmpty(colorFinishStr)) {
            colorFinish = parseFloat(colorFinishStr);
        }
        // The finish becomes an RGBA grey with full alpha, e.g. "0.8" gives {0.8, 0.8, 0.8, 1.0},
        // and the default gives {0.5, 0.5, 0.5, 1.0}.
        float[] colorFinishAry = new float[]{colorFinish, colorFinish, colorFinish, 1.0f};
        GPUImageNoiseFilter gpuImageNoiseFilter = new GPUImageNoiseFilter(lookupBitmap);
        gpuImageNoiseFilter.setMotionBlurSize(motionBlurSize);
        gpuImageNoiseFilter.setMotionBlurAngle(motionBlurAngle);
        gpuImageNoiseFilter.setNoiseColorFinish(colorFinishAry);
        filters.add(gpuImageNoiseFilter);
        return filters;
    }
}
