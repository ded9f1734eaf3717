/*
 * Parses a resolution string such as "1920×1080" or "1920x1080" into width and height, and flags
 * sizes of at least 4K pixel count. Both getters try the multiplication sign first and then a
 * lowercase x. They return 0 for a blank string or one with neither separator, so an uppercase "X"
 * gives 0.
 */
package com.bravonex.app.videogrid

import com.bravonex.baselib.config.CrashReporter

data class VideoBasicInfo(val duration: Int, val resolution: String) {

    fun getWidth(): Int {
        // The raw string is logged before parsing, ahead of any toInt failure.
        CrashReporter.logMessage("getWidth called, resolution : $resolution")
        var width = 0
        if (resolution.isNotBlank()) {
            if (resolution.contains("×")) {
                val splits = resolution.split("×")
                width = splits[0].trim().let {
                    // A non-numeric part makes toInt throw NumberFormatException; an empty part,
                    // as in "x1080", gives 0.
                    if (it.isNullOrEmpty()) 0 else it.toInt()
                }
            } else {
                if (resolution.contains("x")) {
                    val splits = resolution.split("x")
                    width = splits[0].trim().let {
                        if (it.isNullOrEmpty()) 0 else it.toInt()
                    }
                }
            }
        }
        return width
    }

    fun getHeight(): Int {
        var height = 0
        if (resolution.isNotBlank()) {
            if (resolution.contains("×")) {
                val splits = resolution.split("×")
                // A trailing separator, as in "1920x", leaves an empty second part and a height of
                // 0.
                height = splits[1].trim().let {
                    if (it.isNullOrEmpty()) 0 else it.toInt()
                }
            } else {
                if (resolution.contains("x")) {
                    val splits = resolution.split("x")
                    height = splits[1].trim().let {
                        if (it.isNullOrEmpty()) 0 else it.toInt()
                    }
                }
            }
        }
        return height
    }

    fun isHighResolution(): Boolean {
        // The threshold is 3840*2160 = 8,294,400 pixels; 1920×1080 gives 2,073,600, so false.
        return getWidth() * getHeight() >= 3840 * 2160
    }

    companion object {
    }
}
