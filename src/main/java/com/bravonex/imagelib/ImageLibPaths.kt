package com.bravonex.imagelib

import android.content.Context
import android.util.Log
import com.bravonex.app.iab.IabUtils
import java.io.File

/**
 * Paths and app hooks of the image library; the app hands its proxy in at start
 * (CollageApplication). Files live under the app's folder that the proxy names (the app's
 * private files folder until a proxy is set).
 */
object ImageLibPaths {

    @JvmStatic
    fun getRootDir(context: Context): String =
        FilterAnalytics.clientProxy?.getDefaultPath(context) ?: context.filesDir.absolutePath

    @JvmStatic
    fun getTextBackgroundDir(): String = "/.textbackground"

    @JvmStatic
    fun getWatermarkSubDir(): String = "/.watermark"

    @JvmStatic
    fun getCollageVideoDir(): String = File.separator + ".video"

    object FilterAnalytics {
        private const val TAG = "ImageLib"

        @JvmStatic
        var clientProxy: ImageClientProxy? = null

        /** The root folder with a trailing separator, so a folder name can follow it. */
        @JvmStatic
        fun getRootPath(context: Context): String = getRootDir(context) + File.separator

        @JvmStatic
        fun getFolderName(): String = ".filter" + File.separator

        @JvmStatic
        fun getTempDir(): String = File.separator + ".temp"

        @JvmStatic
        fun getFreeCropPath(): String = ".freecrop" + File.separator

        /** Premium users get paid filter packs without buying them one by one. */
        @JvmStatic
        fun isVipMode(): Boolean = IabUtils.isPremiumUser()

        @JvmStatic
        fun log(message: String) {
            Log.d(TAG, message)
        }
    }
}
