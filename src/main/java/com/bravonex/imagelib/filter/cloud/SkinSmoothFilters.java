/*
 * Returns either one high-pass skin smoothing filter built with a fixed argument of 0.3 or an
 * empty list, depending on the flag given at construction. The parameter store is never read.
 */
package com.bravonex.imagelib.filter.cloud;

import java.util.ArrayList;
import java.util.List;

import com.bravonex.imagelib.filter.effect.BaseEffect;
import com.bravonex.imagelib.filter.effect.ParamStore;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighPassSkinSmoothingFilter;

public class SkinSmoothFilters extends BaseEffect {
    /**
     * Set only by the constructor; createFilters reads it on each call to decide whether the list
     * gets its single filter.
     */
    boolean skinSmooth;


    public SkinSmoothFilters(boolean enable){
        this.skinSmooth = enable;
    }

    @Override
    public List<GPUImageFilter> createFilters(ParamStore paramStore) {
        List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
        if (skinSmooth){

            filters.add(new GPUImageHighPassSkinSmoothingFilter(0.3f));
        }
        return filters;
    }
}
