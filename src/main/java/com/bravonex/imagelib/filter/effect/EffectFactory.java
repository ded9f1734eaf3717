/*
 * Contract for building GPUImage filter lists from a parameter store.
 */
package com.bravonex.imagelib.filter.effect;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public interface EffectFactory {
    List<GPUImageFilter> createFilters(ParamStore store);
}
