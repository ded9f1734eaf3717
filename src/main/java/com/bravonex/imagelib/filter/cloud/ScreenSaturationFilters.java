/*
 * Assembles screen blend, normal blend, overlay, tone curve and saturation filters from the extras
 * of a cloud filter description and returns them in that order. Image files are loaded at the view
 * size from parameter slots 0 and 1. The screen image is also cropped with the offsets from slots
 * 7 and 8. The curve is read through filterInfo.openFile with the context rather than from a
 * resolved file path.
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

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageNormalBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageOverlayBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageScreenBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;

public class ScreenSaturationFilters extends BaseEffect {
	
	private final Context context;
	private final CloudFilterInfo filterInfo;
	private FilterProvider filterProvider;

	public ScreenSaturationFilters(FilterProvider filterProvider, Context context, CloudFilterInfo filterInfo) {
		this.context = context;
		this.filterInfo = filterInfo;
		this.filterProvider = filterProvider;
	}

	@Override
	public List<GPUImageFilter> createFilters(ParamStore paramStore) {
		List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
		final int filterWidth = (Integer) paramStore.get(0);
        final int filterHeight = (Integer) paramStore.get(1);
        final int filterOffsetX = (Integer) paramStore.get(7);
        final int filterOffsetY = (Integer) paramStore.get(8);
		final Bundle args = filterInfo.extras;

		GPUImageScreenBlendFilter gpuImageScreenBlendFilter = new GPUImageScreenBlendFilter();
		// The path is resolved before the emptiness check, and the check tests the raw "screen"
		// extra; the screen filter is added to the list even when no image was set.
		String screenFilePath = filterInfo.resolvePath(args.getString("screen"));
		if (!TextUtils.isEmpty(args.getString("screen"))) {
			Bitmap bitmap = loadScaledBitmap(screenFilePath, filterWidth, filterHeight, filterOffsetX, filterOffsetY);
			gpuImageScreenBlendFilter.setBitmap(bitmap);
		}
		GPUImageToneCurveFilter curveFilter = new GPUImageToneCurveFilter();
		// If openFile returns null, the curve filter is still added with no curve loaded.
		InputStream acvInputStream = filterInfo.openFile(context, args.getString("acv"));
		if (acvInputStream != null) {
			curveFilter.setFromCurveFileInputStream(acvInputStream);
		}
		GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter();
		// The saturation extra must be an integer string, since Integer.parseInt throws on null or
		// non-numeric text; toSaturation maps that step to the filter's float value.
		int interval = Integer.parseInt(args.getString("saturation"));
		float sat = FilterProvider.toSaturation(interval);
		saturationFilter.setSaturation(sat);
		GPUImageOverlayBlendFilter overlayFilter = new GPUImageOverlayBlendFilter();
        String overlayPath = filterInfo.resolvePath(args.getString("overlay"));
        if (overlayPath != null) {
            overlayFilter.setBitmap(BitmapLoader.load(overlayPath, filterWidth, filterHeight));
        }

        GPUImageNormalBlendFilter normalFilter = new GPUImageNormalBlendFilter();
        String nPath =  filterInfo.resolvePath(args.getString("normal"));
        if (nPath != null) {
            // The normal image is loaded with BitmapLoader.load, without the crop offsets that are
            // applied to the screen image.
            normalFilter.setBitmap(BitmapLoader.load(nPath, filterWidth, filterHeight));
        }

		// All five filters are added whether or not their image or curve was loaded.
		filters.add(gpuImageScreenBlendFilter);
		filters.add(normalFilter);
		filters.add(overlayFilter);
		filters.add(curveFilter);
		filters.add(saturationFilter);
		return filters;
	}

}
