/*
 * Loads the glitch3 fragment shader from assets and wraps it in a GPUImageGlitch3Filter, with the
 * color mode taken from the extras. The filter comes back as a one-element list, and on any
 * exception the list comes back empty.
 */
package com.bravonex.imagelib.filter.cloud

import android.content.Context
import com.bravonex.imagelib.filter.effect.BaseEffect
import com.bravonex.imagelib.filter.effect.ParamStore
import com.bravonex.imagelib.filter.filterinfo.CloudFilterInfo
import java.io.InputStream
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageGlitch3Filter

class Glitch3FilterFactory (private val context: Context, private val filterInfo: CloudFilterInfo) : BaseEffect() {

    override fun createFilters(params: ParamStore): List<GPUImageFilter> {
        val filters = mutableListOf<GPUImageFilter>()
        var inputStream: InputStream? = null
        var fragmentShaderCode = ""
        try {
            inputStream = context.getAssets().open("glsl/glitch3_fragment_shader.glsl")
            val readBytes = inputStream.readBytes()
            fragmentShaderCode = String(readBytes)
            val colorMode = filterInfo.extras.getString("color_mode", "1")
                    .toInt()
            val filter = GPUImageGlitch3Filter(fragmentShaderCode)
            filter.colorMode = colorMode
            filters.add(filter)
        }catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs in finally, so the asset stream is closed on success and on failure alike. The
            // stream is still null if open itself threw.
            inputStream?.close()
        }

        return filters

    }
}
