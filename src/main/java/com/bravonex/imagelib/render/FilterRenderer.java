package com.bravonex.imagelib.render;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;

import com.bravonex.imagelib.filter.FilterProvider;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

/**
 * Renders a provider's filter chain over a bitmap with GPUImage (OpenGL ES 2). Where the device
 * has no OpenGL ES 2 (as on a JVM host) the image is handed back as it is.
 */
public class FilterRenderer {
    private final Context context;
    private final FilterProvider provider;

    public FilterRenderer(Context context, FilterProvider provider) {
        this.context = context;
        this.provider = provider;
    }

    public FilterProvider getProvider() {
        return provider;
    }

    /** A new filtered bitmap, or image itself when there is nothing to apply or no GL. */
    public Bitmap apply(Bitmap image) {
        if (image == null || provider == null) return image;
        List<GPUImageFilter> filters = provider.createFilters(image);
        if (filters.isEmpty() || !hasGles2(context)) return image;
        GPUImage gpuImage = new GPUImage(context);
        gpuImage.setFilter(filters.size() == 1 ? filters.get(0) : new GPUImageFilterGroup(filters));
        return gpuImage.getBitmapWithFilterApplied(image);
    }

    private static boolean hasGles2(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am == null ? null : am.getDeviceConfigurationInfo();
        return info != null && info.reqGlEsVersion >= 0x20000;
    }
}
