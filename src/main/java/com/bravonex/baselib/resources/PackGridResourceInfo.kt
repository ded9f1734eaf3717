/*
 * Wraps a GridItemInfo as a resource record of material type 6. The item constructor copies its
 * id, version, prices, layout id, lock state and download state into base-class fields and builds
 * per-page preview paths. The no-arg constructor, which CREATOR uses, leaves item and layoutId
 * uninitialized. Most overrides return fixed values whatever the item holds.
 */
package com.bravonex.baselib.resources

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.bravonex.app.grids.GridItemInfo
import com.bravonex.baselib.storage.StoragePaths
import com.bravonex.baselib.util.PriceFormatter
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Locale

class PackGridResourceInfo: BaseResourcesInfo, com.bravonex.app.resources.CompositeResource {
    lateinit var item: GridItemInfo
    private lateinit var layoutId: String
    /**
     * Stays empty unless the item has a preview with a positive count and a non-empty base URL.
     */
    private var pageFiles: Array<String> = arrayOf()

    constructor(value: GridItemInfo) : this() {
        this.item = value
        id = item.id.toString()
        versionCode = item.version
        packageName = item.pkgName

        // An empty or null path becomes an empty string.
        archivesUrl = if (TextUtils.isEmpty(this.item.path)) {
            ""
        } else {
            this.item.path
        }
        price = item.price.toString()
        localPrice = PriceFormatter.format(price)
        // the item's points are read but not used; points stay empty
        var ipValue: Int = item.points
        try {
            ipValue = item.points
            ipValue.toString()
        } catch (e: Exception) {
        }
        points = ""
        product_id = item.productId
        layoutId = item.layoutIdOrProductId
        valueType = item.type
        logoUrl = if (TextUtils.isEmpty(item.icon)) null else item.icon
        archivesSize = item.pkg_size
        // The base-class defaults for type, archieveState and lockState stay in place unless one
        // of these conditions matches; a product type takes priority over the valueType 0 case.
        if (item.parseNewFlag() == 1) {
            type = 2
        }
        if (item.is_local == 1) {
            archieveState = 3
        }
        if (ResourceStateUtils.isProductType(this)) {
            lockState = 3
        } else {
            if (valueType == 0) {
                lockState = 2
            }
        }

        val preview = item.preview
        if (preview != null) {
            val baseUrl = preview.base_url
            val count = preview.count
            val filePrefix = item.filePrefix
            if (count > 0 && !TextUtils.isEmpty(baseUrl)) {
                var urlBase = baseUrl
                try {
                    // If the decoder rejects the charset, the raw base URL is used unchanged.
                    urlBase = URLDecoder.decode(baseUrl, "utf-8")
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
                archivesContent = arrayOfNulls(count)

                pageFiles = Array(count) { "" }
                // Indexes 0 to 8 get a two-digit page number. With urlBase "base/" and a count of
                // 12, pageFiles runs from base/01.png to base/09.png, then base/10.png to
                // base/12.png. archivesContent gets the same numbering after filePrefix instead of
                // the decoded URL.
                for (i in 0..count - 1) {
                    var symbol = "%s%d.png"
                    if (i < 9) {
                        symbol = "%s%02d.png"
                    }

                    pageFiles[i] = String.format(Locale.US, symbol, urlBase, i + 1)
                    archivesContent!![i] =
                        String.format(Locale.US, symbol, filePrefix, i + 1)
                }
            }
        }
    }

    constructor() : super(6) {

    }

    override fun isNewResource(): Boolean {
        return false
    }

    /**
     * Throws UninitializedPropertyAccessException on an instance built by the no-arg constructor,
     * including one from CREATOR, because only the item constructor sets layoutId.
     */
    fun getLayoutId(): String {
        return layoutId
    }

    override fun getDecompressedPath(): String? {
        return null
    }

    override fun addLocalResourceInfo(): Boolean {
        return true
    }

    override fun deleteResourceInfo(): Boolean {
        return true
    }

    override fun getMaterialType(): Int {
        return 6
    }

    override fun getSavePath(): String? {
        return null
    }

    override fun getResourceDisplayName(): String? {
        return if (::item.isInitialized) item.name else null
    }

    override fun getResourceBannerUrl(): String? {
        return if (::item.isInitialized) item.banner else null
    }

    override fun isDownloadedToLocal(): Boolean {
        return ::item.isInitialized && item.is_local == 1
    }

    /**
     * Builds the root path plus "/.Template/content/", then the folder name StoragePaths gives for
     * product_id, then "/"; the result does not depend on item.
     */
    override fun getResourceDownloadPath(): String? {
        val type = StoragePaths.getFolderName(product_id)
        return StoragePaths.getRootPath() + "/.Template/content/" + type + "/"
    }

    override fun isNeedToPayMaterial(): Boolean {
        return true
    }

    override fun confirmArchiveValid(mustCheckDamaged: Boolean): Int {
        return 1
    }

    /**
     * Returns a list view backed by pageFiles, not a copy.
     */
    fun getPageFiles(): List<String> {
        return pageFiles.asList()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(
        parcel: Parcel,
        flags: Int
    ) {
        // Only the base class writes to the parcel; item, layoutId and pageFiles are left out, so
        // an instance from CREATOR has no item and an empty page list.
        super.writeToParcel(parcel, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PackGridResourceInfo?> =
            object : Parcelable.Creator<PackGridResourceInfo?> {
                override fun createFromParcel(source: Parcel): PackGridResourceInfo =
                    PackGridResourceInfo().apply { baseCreateFromParcel(source) }

                override fun newArray(size: Int): Array<PackGridResourceInfo?> = arrayOfNulls(size)
            }
    }
}
