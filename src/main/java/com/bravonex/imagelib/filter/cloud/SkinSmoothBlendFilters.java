/*
 * Builds an optional chain from the extras of a cloud filter description. A filter is added only
 * when its extra is present, in this order: tone curve, skin smoothing, lookup, solid colour blend
 * and screen blend. The parameter store supplies the view size, a flag to skip the lookup and the
 * crop offsets. With no matching extras the list comes back empty. This builder uses the modified
 * tone curve class and checks each value before building its filter.
 */
package com.bravonex.imagelib.filter.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravonex.imagelib.util.BitmapLoader;
import com.bravonex.imagelib.filter.effect.BaseEffect;
import com.bravonex.imagelib.filter.effect.ParamStore;
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighPassSkinSmoothingFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendColorFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageScreenBlendFilter;
import jp.co.cyberagent.android.gpuimage.modify.PgGPUImageToneCurveFilter;

public class SkinSmoothBlendFilters extends BaseEffect {

    private final Context context;
    private final CloudFilterInfo filterInfo;

    public SkinSmoothBlendFilters(Context context, CloudFilterInfo filterInfo) {
        this.context = context;
        this.filterInfo = filterInfo;
    }

    @Override
    public List<GPUImageFilter> createFilters(ParamStore paramStore) {
        List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
        final int filterWidth = (Integer) paramStore.get(0);
        final int filterHeight = (Integer) paramStore.get(1);
        // Slot 2 is the lookup skip flag; slots 7 and 8 carry the crop offsets for the screen
        // image.
        final boolean skipLookup = (Boolean) paramStore.get(2);
        final int filterOffsetX = (Integer) paramStore.get(7);
        final int filterOffsetY = (Integer) paramStore.get(8);
        final Bundle args = filterInfo.extras;

        String acvPath = args.getString("acv");
        // The raw extra is checked before it is resolved, so an absent "acv" key adds no curve
        // filter; a missing file still adds the filter, with no curve loaded.
        if (!TextUtils.isEmpty(acvPath)) {
            acvPath = filterInfo.resolvePath(acvPath);
            PgGPUImageToneCurveFilter toneCurveFilter = new PgGPUImageToneCurveFilter();
            InputStream acvInputStream = null;
            try {
                acvInputStream = new FileInputStream(acvPath);
                toneCurveFilter.setFromCurveFileInputStream(acvInputStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (acvInputStream != null) {
                    try {
                        acvInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            filters.add(toneCurveFilter);
        }

        String blurFactorStr = args.getString("skin_smooth");
        if (!TextUtils.isEmpty(blurFactorStr)) {
            // The "skin_smooth" value becomes the smoothing filter's constructor argument, e.g.
            // "0.3" passes the same value SkinSmoothFilters hard-codes.
            float blurFactor = parseFloat(blurFactorStr);
            filters.add(new GPUImageHighPassSkinSmoothingFilter(blurFactor));
        }
        if (!skipLookup) {
            final String lookupPath = args.getString("lookup");
            if (!TextUtils.isEmpty(lookupPath)) {
                GPUImageLookupFilter gpuImageLookupFilter = new GPUImageLookupFilter();
                Bitmap lookupBitmap = BitmapLoader.load(filterInfo.resolvePath(lookupPath), filterWidth, filterHeight);
                // The lookup filter is added only when a bitmap came back and has not been
                // recycled, so a failed load drops this stage instead of adding a lookup with no
                // image.
                if (lookupBitmap != null && !lookupBitmap.isRecycled()) {
                    gpuImageLookupFilter.setBitmap(lookupBitmap);
                    filters.add(gpuImageLookupFilter);
                }
            }
        }
        String blendColorStr = args.getString("blend_color");
        String blendColorAlphStr = args.getString("blend_color_alpha");
        // Both the colour string and its alpha must be non-empty; the colour text goes to setColor
        // unparsed, and only the alpha is converted to float.
        if (!TextUtils.isEmpty(blendColorStr) && !TextUtils.isEmpty(blendColorAlphStr)) {
            GPUImageNormalBlendColorFilter gpuImageNormalBlendColorFilter = new GPUImageNormalBlendColorFilter();
            gpuImageNormalBlendColorFilter.setColor(blendColorStr, parseFloat(blendColorAlphStr));
            filters.add(gpuImageNormalBlendColorFilter);
        }
        boolean screenNoCrop;
        String screenFilePath = args.getString("screen");
        if (!TextUtils.isEmpty(screenFilePath)) {
            screenFilePath = filterInfo.resolvePath(screenFilePath);
            // The resolved path is checked again, so a "screen" value that resolves to null or
            // empty text adds no screen filter.
            if (!TextUtils.isEmpty(screenFilePath)) {
                // Only "true", in any case, skips cropping; any other value uses loadScaledBitmap
                // with the offsets.
                screenNoCrop = Boolean.parseBoolean(args.getString("screen_no_crop"));
                Bitmap bitmap = screenNoCrop ? BitmapLoader.load(screenFilePath, filterWidth, filterHeight) :
                        loadScaledBitmap(screenFilePath, filterWidth, filterHeight, filterOffsetX, filterOffsetY);
                GPUImageScreenBlendFilter gpuImageScreenBlendFilter = new GPUImageScreenBlendFilter();
                gpuImageScreenBlendFilter.setBitmap(bitmap);
                filters.add(gpuImageScreenBlendFilter);
            }
        }
        return filters;
    }
}
