/*
 * Finds a video's duration and resolution by its path and stores the answer in a map held by one
 * shared instance. A lookup checks the map first. It then tries the media store's external video
 * table, and last reads the file itself with MediaMetadataRetriever. Whichever step answers first
 * is stored in the map. The same instance also remembers screen dimensions read from an Activity.
 */
package com.bravonex.app.release

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import android.text.TextUtils
import android.util.DisplayMetrics
import com.bravonex.app.videogrid.VideoBasicInfo
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.config.CrashReporter
import com.bravonex.baselib.config.Logger
import java.util.concurrent.ConcurrentHashMap

/**
 * Used to cache information about video from the video file
 */

class VideoInfoCache {
    private var screenWidth = 0
    private var screenHeight = 0
    /**
     * Keyed by the exact path string. Nothing in this class removes entries, and the fallback
     * values from a failed file read are cached too, so that file is not read again.
     */
    val infoCache = ConcurrentHashMap<String, VideoBasicInfo>()

    companion object {
        const val CACHE_LIMIT = 5

        val instance: VideoInfoCache
            get() = Holder.instance

        fun getInfoCache(): VideoInfoCache = instance
    }

    // Holds the single instance, created on first access
    private object Holder {
        val instance = VideoInfoCache()
    }

    /**
     * An empty path returns duration 0 and an empty resolution, and nothing is cached. Two
     * concurrent misses for the same path may both do the lookup, and the later put wins.
     */
    fun getVideoInfo(path: String): VideoBasicInfo {
        val defaultDuration = 0
        val defaultResolution = ""
        if (TextUtils.isEmpty(path)) return VideoBasicInfo(defaultDuration, defaultResolution)
        val cachedInfo = infoCache[path]
        if (cachedInfo != null) return cachedInfo

        try {
            val projection = arrayOf(MediaStore.MediaColumns.DATA, MediaStore.Video.VideoColumns.RESOLUTION, MediaStore.Video.VideoColumns.DURATION)
            // Matches the media store row whose DATA column equals path exactly. A null cursor
            // leaves info null, so the code falls through to reading the file.
            val cursor: Cursor? = TheApplication.getAppContext().contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, "${MediaStore.MediaColumns.DATA} = ?", arrayOf(path), null)
            val info = try {
                cursor?.moveToFirst()
                cursor?.let {
                    val duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION))
                    val resolution = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.RESOLUTION))
                    VideoBasicInfo(duration, resolution)
                }
            } finally {
                // Closing in finally releases the cursor even when a column read throws. The outer
                // catch then prints the exception and the file read runs.
                cursor?.close()
            }
            if (info != null) {
                infoCache[path] = info
                return info
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Fallback used when the media store gives no answer.
        val retriever = MediaMetadataRetriever()
        var duration = defaultDuration
        var width: String? = ""
        var height: String? = ""
        var retrievalException: RuntimeException? = null
        try {
            retriever.setDataSource(path)
            val gotDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            // Parsing comes last, so a missing or malformed duration keeps the width and height
            // already read. That failure, or any other RuntimeException, is logged and reported,
            // and duration stays 0.
            duration = Integer.parseInt(gotDuration)
        } catch (e: RuntimeException) {
            retrievalException = e
        } finally {
            retrievalException?.also {
                Logger.debugWithThrowable("MediaMetadataRetriever failed to get duration for $path", it)
                CrashReporter.reportException(it)
            }
            // MediaMetadataRetriever.release() sometimes throws a runtime exception
            try {
                retriever.release()
            } catch (e: RuntimeException) {
                // ignore
            }
        }
        // For example, width "1920" and height "1080" give "1920x1080". If setDataSource fails,
        // both stay empty and the result is "x". A key that returns null contributes "null".
        val resultInfo = VideoBasicInfo(duration, "${width}x${height}")
        infoCache[path] = resultInfo
        return resultInfo
    }

    /**
     * Re-reads the display metrics from an Activity while either cached size is 0. Any other
     * context just gets the cached pair, which is 0 to 0 until an Activity has been seen.
     */
    fun getScreenSize(ctx: Context): Pair<Int, Int> {
        if (ctx is Activity) {
            if (screenWidth == 0 || screenHeight == 0) {
                val metrics = DisplayMetrics()
                ctx.windowManager?.defaultDisplay?.getMetrics(metrics)
                screenWidth = metrics.widthPixels
                screenHeight = metrics.heightPixels
            }
        }
        return screenWidth to screenHeight
    }
}
