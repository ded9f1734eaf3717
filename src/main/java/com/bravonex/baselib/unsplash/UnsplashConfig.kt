/*
 * Keeps Unsplash constants in a companion: the download folder under external storage, referral
 * query strings, the page size, and a helper that creates that folder before checking whether a
 * photo file exists.
 */
package com.bravonex.baselib.unsplash

import android.os.Environment
import java.io.File

class UnsplashConfig {

    companion object {
        val providerName = "unsplash"

        val downloadPath = "/collagemakerapp/download/unsplash/"

        val downloadDir =
            Environment.getExternalStorageDirectory().absolutePath + downloadPath

        val utmQuery = "?utm_source=photogridplus&utm_medium=referral"
        val utmParam = "&utm_source=photogridplus&utm_medium=referral"

        /**
         * Built when the companion initializes, embedding the key returned at that moment.
         */
        val clientIdQuery = "?client_id=${getAccessKey()}"

        // access key
        fun getAccessKey() : String{
            return "YOUR_UNSPLASH_ACCESS_KEY"
        }

        val pageSize = 20

        var initialized = false
        fun createDownloadDir() {
            val dir = File(downloadDir)
            if (!dir.exists()) {
                initialized = dir.mkdirs()
            }
        }

        fun isDownloaded(targetPath: String): Boolean {
            if (!initialized) {
                createDownloadDir()
            }

            val dir = File(downloadDir)
            return if (dir.exists()) {
                File(targetPath).exists()
            } else {
                dir.mkdirs()
                false
            }
        }

        /**
         * No separator is added: downloadDir ends with a slash, so id abc gives .../unsplash/abc.
         */
        fun getPhotoFilePath(unsplashId: String) = "$downloadDir$unsplashId"
    }
}
