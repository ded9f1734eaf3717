/*
 * Builds one GPUImageSkyBlendFilter from the cloud filter's extras: an optional texture bitmap, a
 * temperature and a gamma, plus the strength given at construction. The params store must hold the
 * width and height as Int in slots 0 and 1.
 */
package com.bravonex.imagelib.filter.cloud

import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import com.bravonex.imagelib.util.BitmapLoader
import com.bravonex.imagelib.filter.effect.BaseEffect
import com.bravonex.imagelib.filter.effect.ParamStore
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageSkyBlendFilter

class SkyBlendFilterFactory(private val filterInfo: CloudFilterInfo, private var strength: Float) : BaseEffect() {

    override fun createFilters(params: ParamStore) : List<GPUImageFilter> {
        val filters = mutableListOf<GPUImageFilter>()
        // A non-Int or absent entry fails the cast here. These two values are used only to bound
        // the texture load below.
        val width = params.get(0) as Int
        val height = params.get(1) as Int
        var texture: Bitmap? = null
        var temperature: Float
        var gamma: Float
        val extras : Bundle = filterInfo.extras
        val path = extras.getString("texture")
        // With no texture entry, or an empty one, texture stays null and setBitmap receives null.
        if(!TextUtils.isEmpty(path)) {
            texture = BitmapLoader.load(filterInfo.resolvePath(path),width,height)
        }

        val strTemperature = extras.getString("temperature")
        val strGamma = extras.getString("gamma")
        // An absent key gives 5000f for temperature and 1f for gamma.
        temperature = if(strTemperature != null) parseFloat(strTemperature) else 5000f
        gamma = if(strGamma != null) parseFloat(strGamma) else 1f
        val skyBlendFilter = GPUImageSkyBlendFilter(1.0f, temperature, gamma, strength)
        skyBlendFilter.setBitmap(texture)
        filters.add(skyBlendFilter)

        return filters
    }
}
