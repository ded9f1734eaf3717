/*
 * Loads a grid layout package from disk. It reads the package's data file as JSON and parses it
 * with Gson into one CustomGridLayout. It then rewrites each custom layout entry's note to the
 * full path of its mask, which SvgMaskRenderer later reads. A parse exception is logged and
 * becomes null, while an unreadable file yields an empty list.
 */
package com.bravonex.app.usage

import android.content.Context
import com.google.gson.Gson
import com.bravonex.app.release.model3.CustomGridLayout
import com.bravonex.baselib.config.Logger
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

class CustomGridLayoutLoader {
    companion object CustomGridLayoutParser {

        @JvmStatic
        fun loadCustomGridLayout(context: Context, packagePath: String): ArrayList<CustomGridLayout>? {
            // Any exception from parsing, such as malformed JSON from Gson, is logged and reported
            // as null rather than propagated.
            return try {
                loadFromPackage(context, packagePath)
            } catch (e: Exception) {
                Logger.debugWithThread("loadCustomGridLayoutInternal parse ex $e")
                null
            }
        }

        private fun loadFromPackage(context: Context, packagePath: String): ArrayList<CustomGridLayout>? {
            // A missing or unreadable file comes back as an empty string, which Gson parses to
            // null, so the caller gets an empty list rather than null.
            val json = readFileToString("$packagePath/data")
            if (json != null) {
                Logger.debugWithThread("loadCustomGridLayoutInternal parse CustomGridLayout")
                val layouts = ArrayList<CustomGridLayout>()
                
                // 使用Gson解析为CustomGridLayout对象
                val gson = Gson()
                val customGridLayout = gson.fromJson(json, CustomGridLayout::class.java)
                
                if (customGridLayout != null) {
                    layouts.add(customGridLayout)
                }

                for (entry in layouts) {
                    entry?.let { layout ->
                        layout.customLayout?.let { customLayouts ->
                            for (customLayoutInfo in customLayouts) {
                                // Example: packagePath /x/pkg, layout.path grid1 and mask m.png
                                // give /x/pkg/grid1/m.png; a null part is written as the text
                                // null.
                                customLayoutInfo.note = packagePath + "/" + layout.path + "/" + customLayoutInfo.mask
                            }
                        }
                    }
                }
                return layouts
            }
            return null
        }

        private fun readFileToString(path: String): String? {
            var inputStream: InputStream? = null
            try {
                inputStream = BufferedInputStream(
                    FileInputStream(
                        path
                    )
                )
                val bytes = inputStream.readBytes()

                // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
                return String(bytes)
            } catch (e: Exception) {
                Logger.debugWithThread("readFileToString ex $e: $path")
                e.printStackTrace()
                return ""
            } finally {
                // Runs on success and failure alike; the stream is still null if the
                // FileInputStream constructor threw, which closeQuietly accepts.
                closeQuietly(inputStream)
            }
        }

        /**
         * Swallows only IOException from close, so a close failure never replaces the read result.
         */
        private fun closeQuietly(closeable: InputStream?) {
            try {
                closeable?.close()
            } catch (ignore: IOException) { }
        }
    }
}
