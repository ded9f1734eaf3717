/*
 * Returns a one-element list holding a GPUImageGlitchFilter built from the direction and color
 * mode strings in the cloud filter's extras.
 */
package com.bravonex.imagelib.filter.cloud

import android.content.Context
import com.bravonex.imagelib.filter.effect.BaseEffect
import com.bravonex.imagelib.filter.effect.ParamStore
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageGlitchFilter

class GlitchFilterFactory (private val context: Context, private val filterInfo: CloudFilterInfo) : BaseEffect() {

    override fun createFilters(params: ParamStore): List<GPUImageFilter> {
        val filters = mutableListOf<GPUImageFilter>()
        // Missing keys default to 1. Unlike the shader-based factories, there is no try/catch
        // here, so a non-numeric value throws out of createFilters.
        var direction = filterInfo.extras.getString("direction", "1")
                    .toInt()
        var colorMode = filterInfo.extras.getString("color_mode", "1")
                .toInt()

        filters.add(GPUImageGlitchFilter(direction, colorMode))

        return filters

    }
}
