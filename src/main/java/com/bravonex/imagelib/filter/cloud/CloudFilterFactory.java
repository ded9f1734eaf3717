/*
 * Builds the filter chain for a downloaded cloud filter: a screen-blend filter fed by an image
 * from the filter's own folder, an optional gray-line filter whose fragment shader is read from
 * the app assets, and a centered black vignette. Filters are added in that order, so the list
 * holds two or three filters. The image name and mix amount come from the extras of the
 * CloudFilterInfo passed to the constructor. The sizes used to load the image come from the
 * ParamStore passed to createFilters.
 */
package com.bravonex.imagelib.filter.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravonex.baselib.storage.StoragePaths;
import com.bravonex.imagelib.filter.effect.BaseEffect;
import com.bravonex.imagelib.filter.effect.ParamStore;
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayLineFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageScreenBlend2Filter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;

public class CloudFilterFactory extends BaseEffect {
    private final Context context;
    private final CloudFilterInfo info;

    public CloudFilterFactory(Context context, CloudFilterInfo info) {
        this.context = context;
        this.info = info;
    }

    @Override
    public List<GPUImageFilter> createFilters(ParamStore params) {
        List<GPUImageFilter> list = new ArrayList<>();

        // Slots 0 and 1 hold the output size and slots 7 and 8 the largest allowed size; each must
        // hold an Integer, because the casts unbox and a missing or non-Integer value throws.
        int outputWidth = (Integer) params.get(0);
        int outputHeight = (Integer) params.get(1);
        int maxWidth = (Integer) params.get(7);
        int maxHeight = (Integer) params.get(8);

        Bundle extras = info.extras;
        GPUImageScreenBlend2Filter blendFilter = new GPUImageScreenBlend2Filter();
        // The "screen" extra is checked before it is appended to the group directory, so an absent
        // extra sets no bitmap.
        String screenName = extras.getString("screen");
        if (!TextUtils.isEmpty(screenName)) {
            String screenPath = info.resolvePath(screenName);
            Bitmap bitmap = loadScaledBitmap(screenPath, outputWidth, outputHeight, maxWidth, maxHeight);
            blendFilter.setBitmap(bitmap);
            String mixStr = extras.getString("mix");
            // A mix extra of "0.3" gives a mix of 0.3; an absent or empty one falls back to 0.6.
            if (!TextUtils.isEmpty(mixStr)) {
                blendFilter.setMix(parseFloat(mixStr));
            } else {
                blendFilter.setMix(0.6f);
            }
        }
        // The blend filter is added even when no screen image is named, so it is always the first
        // filter.
        list.add(blendFilter);

        String fragmentShader = null;
        InputStream inputStream = null;
        // An IOException while opening or reading the shader is printed and leaves fragmentShader
        // null, which drops the gray-line filter instead of failing the chain.
        try {
            inputStream = context.getAssets().open("glsl/grayline_fragment_shader.glsl");
            fragmentShader = StoragePaths.readText(inputStream, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the asset stream whether or not reading succeeded.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!TextUtils.isEmpty(fragmentShader)) {
            list.add(new GPUImageGrayLineFilter(fragmentShader));
        }

        PointF center = new PointF(0.5f, 0.5f);
        float[] vignetteColor = {0.0f, 0.0f, 0.0f};
        float vStart = 0.5f;
        float vEnd = 0.75f;
        // The vignette is centered at (0.5, 0.5) in normalized coordinates and is black, with
        // start 0.5 and end 0.75.
        list.add(new GPUImageVignetteFilter(center, vignetteColor, vStart, vEnd));

        return list;
    }

}
