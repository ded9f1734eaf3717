/*
 * Turns each entry of a cloud filter description into a GPUImage filter and collects the results
 * in entry order. createFilters reads the view size and a lookup skip flag from the parameter
 * store. It then hands every entry map to createFilter, which picks a filter kind by comparing the
 * entry's "className" value with a library class's simple name. Entries that match no branch yield
 * null and are dropped, so the returned list can be shorter than the entry list, or empty.
 */
package com.bravonex.imagelib.filter.cloud;

import android.content.Context;
import android.graphics.Bitmap;

import com.bravonex.imagelib.util.BitmapLoader;
import com.bravonex.imagelib.filter.FilterProvider;
import com.bravonex.imagelib.filter.effect.BaseEffect;
import com.bravonex.imagelib.filter.effect.ParamStore;
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighPassSkinSmoothingFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSkinBilateralBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;

public class MappedCloudFilters extends BaseEffect {

    private final Context context;
    private final CloudFilterInfo filterInfo;
    private FilterProvider filterProvider;

    public MappedCloudFilters(FilterProvider filterProvider, Context context, CloudFilterInfo filterInfo) {
        this.context = context;
        this.filterInfo = filterInfo;
        this.filterProvider = filterProvider;
    }

    @Override
    public List<GPUImageFilter> createFilters(ParamStore paramStore) {
        List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
        // Slots 0, 1 and 2 of the store hold width, height and the lookup skip flag; the casts
        // unbox them, so a null slot throws NullPointerException here.
        final int filterWidth = (Integer) paramStore.get(0);
        final int filterHeight = (Integer) paramStore.get(1);
        final boolean skipLookup = (Boolean) paramStore.get(2);
        for (HashMap<String, String> map : filterInfo.entries) {
            GPUImageFilter filter = createFilter(map, filterWidth, filterHeight, skipLookup);
            if (filter != null) {
                filters.add(filter);
            }
        }
        return filters;
    }

    /**
     * Matching is by exact simple class name, e.g. an entry whose className is
     * "GPUImageToneCurveFilter" takes the first branch; the skip flag arrives here as slowFilter
     * and only gates the lookup branch.
     */
    private GPUImageFilter createFilter(HashMap<String, String> filterElement, int viewWidth, int viewHeight, boolean slowFilter) {
        if (GPUImageToneCurveFilter.class.getSimpleName().equals(filterElement.get("className"))) {
            GPUImageToneCurveFilter filter = new GPUImageToneCurveFilter();
            // When the "acv" key resolves to a path the curve is read from that file; if the file
            // is missing the stack trace is printed and the filter is still returned without that
            // curve.
            String acvPath = filterInfo.resolvePath(filterElement.get("acv"));
            if (acvPath != null) {
                try {
                    InputStream acvInput = new FileInputStream(acvPath);
                    filter.setFromCurveFileInputStream(acvInput);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return filter;
        } else if (GPUImageSkinBilateralBlurFilter.class.getSimpleName().equals(filterElement
                .get("className"))) {
            // A skin bilateral blur entry is served by the high-pass skin smoothing filter, not by
            // the class it names.
            return new GPUImageHighPassSkinSmoothingFilter();
        } else if (GPUImageLookupFilter.class.getSimpleName().equals(filterElement.get("className"))
                && !slowFilter) {
            GPUImageLookupFilter lookupFilter = new GPUImageLookupFilter();
            String filePath = filterInfo.resolvePath(filterElement.get("filePath"));
            Bitmap lookupBitmap = BitmapLoader.load(filePath, viewWidth, viewHeight);
            lookupFilter.setBitmap(lookupBitmap);
            // Intensity is fixed at 0.5 for every mapped lookup, whatever the entry holds.
            lookupFilter.setIntensity(0.5f);
            return lookupFilter;
        }
        return null;
    }

}
