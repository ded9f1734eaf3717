package com.bravonex.imagelib.filter;

import android.content.Context;
import android.graphics.Bitmap;

import com.bravonex.imagelib.core.state.FilterState;
import com.bravonex.imagelib.filter.cloud.CloudFilterFactory;
import com.bravonex.imagelib.filter.cloud.Glitch2FilterFactory;
import com.bravonex.imagelib.filter.cloud.Glitch3FilterFactory;
import com.bravonex.imagelib.filter.cloud.GlitchFilterFactory;
import com.bravonex.imagelib.filter.cloud.MappedCloudFilters;
import com.bravonex.imagelib.filter.cloud.MotionBlurNoiseFilters;
import com.bravonex.imagelib.filter.cloud.NormalOverlayHueFilters;
import com.bravonex.imagelib.filter.cloud.ScreenSaturationFilters;
import com.bravonex.imagelib.filter.cloud.ScreenToneCurveFilters;
import com.bravonex.imagelib.filter.cloud.SkinSmoothBlendFilters;
import com.bravonex.imagelib.filter.cloud.SkinSmoothFilters;
import com.bravonex.imagelib.filter.cloud.SkyBlendFilterFactory;
import com.bravonex.imagelib.filter.effect.EffectFactory;
import com.bravonex.imagelib.filter.effect.ParamStore;
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageColorComboFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGlitch2Filter;
import jp.co.cyberagent.android.gpuimage.GPUImageGlitch3Filter;
import jp.co.cyberagent.android.gpuimage.GPUImageGlitchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDissolveBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Turns the chosen filter into the GPU filter chain that renders it. A built-in filter is a colour
 * look (brightness, contrast, saturation, hue, sharpness) of its group's family, made stronger
 * along the group; a downloaded filter is built by the factory its type names. The strength
 * (alpha blend, 0-100) mixes the result back with the original image.
 */
public class FilterProvider {
    /** Downloaded filter types: the factory that builds each. */
    public static final int CLOUD_CHAIN = 1;
    public static final int CLOUD_SCREEN_GRAYLINE = 2;
    public static final int CLOUD_SCREEN_TONE_CURVE = 3;
    public static final int CLOUD_SCREEN_SATURATION = 4;
    public static final int CLOUD_NORMAL_OVERLAY_HUE = 5;
    public static final int CLOUD_SKIN_SMOOTH = 6;
    public static final int CLOUD_SKIN_SMOOTH_BLEND = 7;
    public static final int CLOUD_MOTION_BLUR_NOISE = 8;
    public static final int CLOUD_GLITCH = 9;
    public static final int CLOUD_GLITCH2 = 10;
    public static final int CLOUD_GLITCH3 = 11;
    public static final int CLOUD_SKY_BLEND = 12;

    /** Family looks by group id: brightness, contrast, saturation, hue (90 keeps), sharpness. */
    private static final int[] LOOK_GROUPS = {20, 22, 21, 1, 2, 4, 5, 6, 3};
    private static final float[][] LOOKS = {
            {0.00f, 1.05f, 1.10f, 75f, 0.0f},   // bluebell: cooler
            {0.02f, 1.15f, 0.85f, 90f, 0.2f},   // record: film contrast, muted
            {0.03f, 1.00f, 1.30f, 100f, 0.0f},  // taffy: sweet, warm
            {0.06f, 0.95f, 1.05f, 92f, 0.0f},   // beauty: bright, soft
            {0.03f, 1.00f, 1.15f, 105f, 0.0f},  // pink
            {0.00f, 1.10f, 0.70f, 98f, 0.0f},   // vintage: faded, warm
            {0.00f, 1.10f, 1.35f, 88f, 0.3f},   // landscape: vivid, crisp
            {0.08f, 0.90f, 1.00f, 90f, 0.0f},   // halo: glow
            {0.00f, 1.20f, 0.00f, 90f, 0.1f},   // black and white
    };
    private static final float[] NEUTRAL = {0f, 1f, 1f, 90f, 0f};

    private final Context context;
    private IFilterInfo filterInfo;
    private FilterState state;
    private int alphaBlend = 100;
    private final ValueStore<EffectParam.ParamKey> values = new ValueStore<>();
    private boolean prepared;
    private boolean fromGroup;

    public FilterProvider(Context context) {
        this.context = context;
        values.setValue(EffectParam.ParamKey.GLITCH_OFFSET, 87.5f);
        values.setValue(EffectParam.ParamKey.GLITCH2_OFFSET, 51.875f);
        values.setValue(EffectParam.ParamKey.GLITCH3_OFFSET, 77.77f);
    }

    public void setFilterInfo(IFilterInfo filterInfo) {
        this.filterInfo = filterInfo;
    }

    public void setState(FilterState state) {
        this.state = state;
    }

    public void setAlphaBlend(int alphaBlend) {
        this.alphaBlend = alphaBlend;
    }

    public void setValue(EffectParam.ParamKey key, Number value) {
        if (value != null) values.setValue(key, value);
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public void setFromGroup(boolean fromGroup) {
        this.fromGroup = fromGroup;
    }

    /** A saturation step of the packs (-100..100) as a saturation factor (0..2, 1 keeps). */
    public static float toSaturation(int interval) {
        return Math.max(0f, Math.min(2f, 1f + interval / 100f));
    }

    /**
     * The look of a built-in filter: its family's saturation and hue, with brightness, contrast
     * and sharpness from half to 1.4 times the family's step as its type's last digit (0 to 9) grows.
     */
    public static float[] lookOf(IFilterInfo info) {
        int group = FilterCatalog.getGroupIdOfFilter(info.getCategory());
        float[] look = NEUTRAL;
        for (int i = 0; i < LOOK_GROUPS.length; i++) {
            if (LOOK_GROUPS[i] == group) look = LOOKS[i];
        }
        float amount = 0.5f + (info.getType() % 10) / 10f;
        float[] result = new float[NEUTRAL.length];
        for (int i = 0; i < result.length; i++) {
            boolean colour = i == 2 || i == 3;
            result[i] = colour ? look[i] : NEUTRAL[i] + (look[i] - NEUTRAL[i]) * amount;
        }
        return result;
    }

    /**
     * The chain for an image of this size; empty when no filter (type 0) is chosen. original is
     * the image the strength mixes back in.
     */
    public List<GPUImageFilter> createFilters(Bitmap original) {
        List<GPUImageFilter> filters = new ArrayList<>();
        if (filterInfo == null || filterInfo.getType() == 0 || original == null) return filters;

        if (filterInfo instanceof CloudFilterInfo) {
            EffectFactory factory = cloudFactory((CloudFilterInfo) filterInfo);
            if (factory != null) {
                ParamStore params = new ParamStore();
                params.put(0, original.getWidth());
                params.put(1, original.getHeight());
                params.put(2, false);
                params.put(7, original.getWidth());
                params.put(8, original.getHeight());
                List<GPUImageFilter> made = factory.createFilters(params);
                if (made != null) filters.addAll(made);
            }
            applyGlitchOffsets(filters);
        } else {
            float[] look = lookOf(filterInfo);
            filters.add(new GPUImageColorComboFilter(look[0], look[1], look[2], look[3], look[4]));
        }

        if (!filters.isEmpty() && alphaBlend < 100) {
            GPUImageDissolveBlendFilter strength = new GPUImageDissolveBlendFilter(1f - Math.max(0, alphaBlend) / 100f);
            strength.setBitmap(original);
            filters.add(strength);
        }
        return filters;
    }

    private EffectFactory cloudFactory(CloudFilterInfo info) {
        if (info.entries != null && !info.entries.isEmpty()) {
            return new MappedCloudFilters(this, context, info);
        }
        switch (info.type) {
            case CLOUD_CHAIN: return new MappedCloudFilters(this, context, info);
            case CLOUD_SCREEN_GRAYLINE: return new CloudFilterFactory(context, info);
            case CLOUD_SCREEN_TONE_CURVE: return new ScreenToneCurveFilters(this, context, info);
            case CLOUD_SCREEN_SATURATION: return new ScreenSaturationFilters(this, context, info);
            case CLOUD_NORMAL_OVERLAY_HUE: return new NormalOverlayHueFilters(this, context, info);
            case CLOUD_SKIN_SMOOTH: return new SkinSmoothFilters(true);
            case CLOUD_SKIN_SMOOTH_BLEND: return new SkinSmoothBlendFilters(context, info);
            case CLOUD_MOTION_BLUR_NOISE: return new MotionBlurNoiseFilters(info);
            case CLOUD_GLITCH: return new GlitchFilterFactory(context, info);
            case CLOUD_GLITCH2: return new Glitch2FilterFactory(context, info);
            case CLOUD_GLITCH3: return new Glitch3FilterFactory(context, info);
            case CLOUD_SKY_BLEND: return new SkyBlendFilterFactory(info, alphaBlend / 100f);
            default: return null;
        }
    }

    /** The glitch slider (0-100) sets the glitch filters' offset (0-1). */
    private void applyGlitchOffsets(List<GPUImageFilter> filters) {
        for (GPUImageFilter f : filters) {
            if (f instanceof GPUImageGlitchFilter) {
                ((GPUImageGlitchFilter) f).setOffset(offset(EffectParam.ParamKey.GLITCH_OFFSET));
            } else if (f instanceof GPUImageGlitch2Filter) {
                ((GPUImageGlitch2Filter) f).setOffset(offset(EffectParam.ParamKey.GLITCH2_OFFSET));
            } else if (f instanceof GPUImageGlitch3Filter) {
                ((GPUImageGlitch3Filter) f).setOffset(offset(EffectParam.ParamKey.GLITCH3_OFFSET));
            }
        }
    }

    private float offset(EffectParam.ParamKey key) {
        return values.<Number>getValue(key).floatValue() / 100f;
    }
}
