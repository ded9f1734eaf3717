/*
 * Reads file references and numbers from the extras and turns them into five GPUImage filters,
 * returned in a fixed order: saturation, hue, tone curve, overlay, normal blend. Each image or
 * curve file is optional; when its key does not resolve to a path the filter is still added with
 * nothing loaded into it. The hue and saturation extras are parsed directly, so they must be
 * present and numeric, because parsing throws otherwise.
 */
package com.bravonex.imagelib.filter.cloud;

import android.content.Context;
import android.os.Bundle;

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
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageNormalBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageOverlayBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;

/**
 * Builds a saturation, hue, curve, overlay and normal-blend chain from the extras.
 */
public class NormalOverlayHueFilters extends BaseEffect {

    private final Context context;
    private final CloudFilterInfo filterInfo;
    private FilterProvider filterProvider;

    public NormalOverlayHueFilters(FilterProvider filterProvider, Context context, CloudFilterInfo filterInfo) {
        this.context = context;
        this.filterInfo = filterInfo;
        this.filterProvider = filterProvider;
    }

    @Override
    public List<GPUImageFilter> createFilters(ParamStore paramStore) {
        List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
        // Slots 7 and 8 of the parameter store hold the crop offsets, which only the normal blend
        // image uses.
        final int filterWidth = (Integer) paramStore.get(0);
        final int filterHeight = (Integer) paramStore.get(1);
        final int filterOffsetX = (Integer) paramStore.get(7);
        final int filterOffsetY = (Integer) paramStore.get(8);
        Bundle args = filterInfo.extras;
        GPUImageNormalBlendFilter normalFilter = new GPUImageNormalBlendFilter();
        String normalFilePath = filterInfo.resolvePath(args.getString("normal"));
        if (normalFilePath != null) {
            // The normal image goes through loadScaledBitmap with the offsets, while the overlay
            // below uses plain BitmapLoader.load at the view size.
            normalFilter.setBitmap(loadScaledBitmap(normalFilePath, filterWidth, filterHeight, filterOffsetX, filterOffsetY));
        }
        GPUImageOverlayBlendFilter overlayBlendFilter = new GPUImageOverlayBlendFilter();
        String overlayPath = filterInfo.resolvePath(args.getString("overlay"));
        if (overlayPath != null) {
            overlayBlendFilter.setBitmap(BitmapLoader.load(overlayPath, filterWidth, filterHeight));
        }
        GPUImageToneCurveFilter gpuImageToneCurveFilter = new GPUImageToneCurveFilter();
        String acvPath = filterInfo.resolvePath(args.getString("acv"));
        if (acvPath != null) {
            // The stream is closed in finally once the curve is read; a missing file only prints a
            // stack trace and leaves the curve filter without that curve.
            InputStream acvInputStream = null;
            try {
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
        }
        GPUImageHueFilter gpuImageHueFilter = new GPUImageHueFilter();
        // Float.parseFloat throws on a null or non-numeric "hue" extra, so this extra is required.
        gpuImageHueFilter.setHue(Float.parseFloat(args.getString("hue")));
        // The saturation extra is an integer step that FilterProvider.toSaturation maps to the
        // float the saturation filter takes; Integer.parseInt throws if it is missing or not an
        // integer.
        int interval = Integer.parseInt(args.getString("saturation"));
        float sat = FilterProvider.toSaturation(interval);
        GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter();
        saturationFilter.setSaturation(sat);
        // The colour adjustments come first in the list and the two blends last, and callers
        // receive the filters in exactly this sequence.
        filters.add(saturationFilter);
        filters.add(gpuImageHueFilter);
        filters.add(gpuImageToneCurveFilter);
        filters.add(overlayBlendFilter);
        filters.add(normalFilter);
        return filters;
    }
}
