/*
 * Builds a one-filter list for a glitch effect: it reads a GLSL fragment shader from the app
 * assets, wraps its text in a GPUImageGlitch2Filter, and sets the filter's color mode from the
 * cloud filter's extras. A failure while reading the asset or parsing the extras is caught and
 * logged, so the caller then gets an empty list and no exception.
 */
package com.bravonex.imagelib.filter.cloud

import android.content.Context
import com.bravonex.imagelib.filter.effect.BaseEffect
import com.bravonex.imagelib.filter.effect.ParamStore
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo
import java.io.InputStream
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageGlitch2Filter

class Glitch2FilterFactory (private val context: Context, private val filterInfo: CloudFilterInfo) : BaseEffect() {

    override fun createFilters(params: ParamStore): List<GPUImageFilter> {
        val filters = mutableListOf<GPUImageFilter>()
        var inputStream: InputStream? = null
        var fragmentShaderCode = ""
        try {
            inputStream = context.getAssets().open("glsl/glitch2_fragment_shader.glsl")
            val readBytes = inputStream.readBytes()
            fragmentShaderCode = String(readBytes)
            // parsed but not used by this filter
            val direction = filterInfo.extras.getString("direction", "1")
                    .toInt()
            // A missing key falls back to "1". A non-numeric value throws here and is caught
            // below, before the filter is added.
            val colorMode = filterInfo.extras.getString("color_mode", "1")
                    .toInt()
            val filter = GPUImageGlitch2Filter(fragmentShaderCode)
            filter.colorMode = colorMode
            filters.add(filter)
        }catch (e: Exception) {
            e.printStackTrace()
        } finally {
            inputStream?.close()
        }


        return filters

    }
}
