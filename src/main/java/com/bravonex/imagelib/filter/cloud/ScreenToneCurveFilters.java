/*
 * Produces a two-filter chain, a screen blend followed by a tone curve, from the extras of a cloud
 * filter description. The screen image is optional and is either scaled to the view or cropped
 * with the offsets in parameter slots 7 and 8. The curve is read from the resolved "acv" path, and
 * the stream is closed afterwards.
 */
package com.bravonex.imagelib.filter.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravonex.imagelib.util.BitmapLoader;
import com.bravonex.imagelib.filter.FilterProvider;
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
import jp.co.cyberagent.android.gpuimage.filter.GPUImageScreenBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;

public class ScreenToneCurveFilters extends BaseEffect {

    private final Context context;
    private final CloudFilterInfo filterInfo;
    private FilterProvider filterProvider;
    public ScreenToneCurveFilters(FilterProvider filterProvider, Context context, CloudFilterInfo filterInfo) {
        this.context = context;
        this.filterInfo = filterInfo;
        this.filterProvider = filterProvider;
    }

    @Override
    public List<GPUImageFilter> createFilters(ParamStore paramStore) {
        List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
        // Slots 0 and 1 give the target size, and slots 7 and 8 give the crop offsets used by
        // loadScaledBitmap.
        int filterWidth = (Integer) paramStore.get(0);
        int filterHeight = (Integer) paramStore.get(1);
        int filterOffsetX = (Integer) paramStore.get(7);
        int filterOffsetY = (Integer) paramStore.get(8);
        Bundle args = filterInfo.extras;
        GPUImageScreenBlendFilter gpuImageScreenBlendFilter = new GPUImageScreenBlendFilter();
        String screenFilePath = filterInfo.resolvePath(args.getString("screen"));
        if (!TextUtils.isEmpty(args.getString("screen"))) {
            // Boolean.parseBoolean returns true only for "true", ignoring case, so a missing or
            // any other "screen_no_crop" value selects the cropping loader.
            boolean screenNoCrop = Boolean.parseBoolean(args.getString("screen_no_crop"));
            Bitmap bitmap = screenNoCrop ? BitmapLoader.load(screenFilePath, filterWidth, filterHeight) :
                    loadScaledBitmap(screenFilePath, filterWidth, filterHeight, filterOffsetX, filterOffsetY);
            gpuImageScreenBlendFilter.setBitmap(bitmap);
        }

        GPUImageToneCurveFilter gpuImageToneCurveFilter = new GPUImageToneCurveFilter();
        String acvPath = filterInfo.resolvePath(args.getString("acv"));
        InputStream acvInputStream = null;
        try {
            // The curve file is read on every call, with no presence check first; a missing file
            // prints a stack trace and the filter keeps no loaded curve.
            acvInputStream = new FileInputStream(acvPath);
            gpuImageToneCurveFilter.setFromCurveFileInputStream(acvInputStream);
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
        // Both filters are always returned, loaded or not, with the screen blend first.
        filters.add(gpuImageScreenBlendFilter);
        filters.add(gpuImageToneCurveFilter);
        return filters;
    }
}
