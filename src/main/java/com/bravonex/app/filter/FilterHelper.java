/*
 * Builds a FilterRenderer from the filter selection held by the FilterManager singleton and
 * applies it to bitmaps. createCurrentFilter reads the group, state, blend and three glitch
 * offsets and passes them through buildFilter. createSingleFilter copies the same values from the
 * manager's single filter info. applyFilter recycles the input bitmap whenever a different output
 * comes back, so callers must use only the returned bitmap afterwards.
 */
package com.bravonex.app.filter;

import android.content.Context;
import android.graphics.Bitmap;

import com.bravonex.app.release.ImageParams;
import com.bravonex.imagelib.core.state.FilterState;
import com.bravonex.imagelib.filter.EffectParam;
import com.bravonex.imagelib.filter.FilterManager;
import com.bravonex.imagelib.filter.FilterProvider;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.render.FilterRenderer;
import com.bravonex.imagelib.resources.filter.FilterFileUtils;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

public class FilterHelper {

	public static FilterRenderer createCurrentFilter(Context appContext) {
		if (!FilterManager.INSTANCE.hasActiveFilter())
			return null;

		FilterGroupInfo group = FilterManager.INSTANCE.getGroupInfo();
		// If the group is cloud data whose files are not present, the manager is reset, so later
		// calls see no active filter and this call returns null.
		if (!FilterFileUtils.isGroupDownloaded(group) && group != null && group.isCloudData()) {
			// cloud filter not downloaded, so reset filter and return no filter.
			FilterManager.INSTANCE.reset();
			return null;
		}

		// Each glitch value is cast to Float. A missing value arrives as null, and buildFilter
		// then leaves that parameter unset.
		FilterProvider provider = buildFilter(appContext, group,
				FilterManager.INSTANCE.getState(),
				FilterManager.INSTANCE.getAlphaBlend(),
				(Float) FilterManager.INSTANCE.getValue(EffectParam.ParamKey.GLITCH_OFFSET),
				(Float) FilterManager.INSTANCE.getValue(EffectParam.ParamKey.GLITCH2_OFFSET),
				(Float) FilterManager.INSTANCE.getValue(EffectParam.ParamKey.GLITCH3_OFFSET));

		return new FilterRenderer(appContext, provider);
	}

	/**
	 * Builds a prepared provider from explicit values, so it works without the manager. A null
	 * state, blend or offset is skipped and the provider keeps its own value. A null group sets a
	 * null filter info.
	 */
	public static FilterProvider buildFilter(
			Context appContext,
			FilterGroupInfo group,
			FilterState state,
			Integer alphaBlend,
			Float glitchOffset,
			Float glitch2Offset,
			Float glitch3Offset) {
		FilterProvider provider = new FilterProvider(appContext);

		if (group != null) {
			provider.setFilterInfo(group.getSelFilterInfo());
		} else {
			provider.setFilterInfo(null);
		}

		if (state != null)
			provider.setState(state);

		if (alphaBlend != null)
			provider.setAlphaBlend(alphaBlend);

		if (glitchOffset != null)
			provider.setValue(EffectParam.ParamKey.GLITCH_OFFSET, glitchOffset);

		if (glitch2Offset != null)
			provider.setValue(EffectParam.ParamKey.GLITCH2_OFFSET, glitch2Offset);

		if (glitch3Offset != null)
			provider.setValue(EffectParam.ParamKey.GLITCH3_OFFSET, glitch3Offset);
		provider.setPrepared(true);

		// Marks the provider as coming from a group; createSingleFilter never sets this flag.
		provider.setFromGroup(true);
		return provider;
	}

	public static FilterRenderer createSingleFilter(Context appContext) {
		if (!FilterManager.INSTANCE.hasActiveFilter())
			return null;

		FilterProvider provider = new FilterProvider(appContext);

		IFilterInfo filterInfo = FilterManager.INSTANCE.getFilterInfo();
		if (filterInfo != null) {
			provider.setFilterInfo(filterInfo);
		} else {
			provider.setFilterInfo(null);
		}

		// Unlike buildFilter, these values are copied from the manager without null checks.
		provider.setState(FilterManager.INSTANCE.getState());
		provider.setAlphaBlend(FilterManager.INSTANCE.getAlphaBlend());
		provider.setValue(EffectParam.ParamKey.GLITCH_OFFSET,
				(Number) FilterManager.INSTANCE.getValue(EffectParam.ParamKey.GLITCH_OFFSET));
		provider.setValue(EffectParam.ParamKey.GLITCH2_OFFSET,
				(Number) FilterManager.INSTANCE.getValue(EffectParam.ParamKey.GLITCH2_OFFSET));
		provider.setValue(EffectParam.ParamKey.GLITCH3_OFFSET,
				(Number) FilterManager.INSTANCE.getValue(EffectParam.ParamKey.GLITCH3_OFFSET));
		provider.setPrepared(true);

		return new FilterRenderer(appContext, provider);
	}

	public static Bitmap applyFilter(FilterRenderer filter, Bitmap image, ImageParams currentParams) {
		// Returns the input unchanged when there is no renderer or the params report a custom
		// name. currentParams must not be null.
		if (filter == null || currentParams.hasCustomName())
			return image;

		Bitmap modImage = filter.apply(image);
		// The input is recycled only when a distinct, non-null bitmap comes back, so the result
		// itself is never freed. A null result returns the original image.
		if (modImage != null && modImage != image) {
			if (image != null && !image.isRecycled()) {
				image.recycle();
			}
			return modImage;
		}
		return image;
	}

}
