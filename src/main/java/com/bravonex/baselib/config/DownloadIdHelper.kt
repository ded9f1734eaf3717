package com.bravonex.baselib.config

/**
 * The key under which a material's download runs (a missing class: written from its callers):
 * one key a product, so a second request for a product already downloading joins it.
 */
object DownloadIdHelper {
    @JvmStatic
    fun getDownloadId(productId: String?): String = "download_" + (productId ?: "")
}
