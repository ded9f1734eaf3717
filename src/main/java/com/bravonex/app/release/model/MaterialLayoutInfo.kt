/*
 * Turns a repository layout record into a downloadable, payable layout resource and makes it
 * parcelable. The public constructor runs create, which copies ids, prices, icons and lock or
 * archive state into the base fields. It then derives one page image URL and one archive entry
 * name per preview page. The layout resource manager supplies paths and handles download checks,
 * local registration and deletion. writeToParcel and the parcel constructor move the base fields
 * first and then this class's own six fields, in the same order.
 */
package com.bravonex.app.release.model

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import com.bravonex.app.release.repo.RepoLayoutInfo
import com.bravonex.app.resources.CompositeResource
import com.bravonex.app.resources.layout.LayoutResourceManager
import com.bravonex.app.resources.sticker.StickerUtils
import com.bravonex.baselib.resources.BaseResourcesInfo
import com.bravonex.baselib.resources.ResourceStateUtils
import com.bravonex.baselib.util.PriceFormatter
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Locale

class MaterialLayoutInfo : BaseResourcesInfo, CompositeResource {

    var backgroundColor = 0xFFFFFF
        private set

    var layoutPaths = emptyArray<String>()
        private set
    var pageCount = 1
        private set
    var numericId = 0
        private set
    var previewUrl: String? = null
        private set
    private var displayName: String? = null

    override fun getSavePath(): String {
        return ""
    }

    override fun getResourceDownloadPath(): String {
        return LayoutResourceManager.layoutDirPath
    }

    override fun isNewResource(): Boolean {
        return type == 2
    }

    override fun getResourceDisplayName(): String {
        return displayName ?:"LayoutName $id"
    }

    override fun getResourceBannerUrl(): String {
        return previewUrl ?:""
    }

    override fun isNeedToPayMaterial(): Boolean {
        return true
    }

    override fun getDecompressedPath(): String {
        return ""
    }

    override fun isDownloadedToLocal(): Boolean {
        return LayoutResourceManager.getInstance().isDownloaded(this)
    }

    override fun deleteResourceInfo(): Boolean {
        return LayoutResourceManager.getInstance().removeAndDelete(this)
    }

    override fun addLocalResourceInfo(): Boolean {
        return LayoutResourceManager.getInstance().addLocalResource(this)
    }

    override fun getMaterialType(): Int {
        return 7
    }

    override fun confirmArchiveValid(zipValid: Boolean): Int {
        // The archive state comes from the version, download path and expected archive entries;
        // the passed flag is not consulted.
        return StickerUtils.getArchiveState(versionCode, resourceDownloadPath, archivesContent)
    }

    private fun create(info: RepoLayoutInfo): MaterialLayoutInfo {
        id = info.id.toString()
        try {
            // A non-numeric id leaves numericId at 0.
            numericId = id.toInt()
        } catch (ex: Exception) {
        }
        versionCode = info.version
        // With no package name, one is built from the id, such as custom_layout_42 for id 42;
        // product_id reuses it below.
        packageName = if (info.pkgName.isNullOrEmpty())  "custom_layout_$id" else info.pkgName
        archivesUrl = if (info.path.isNullOrEmpty()) "" else info.path
        price = info.price?.toString() ?: "0.998"
        localPrice = if (price.isNullOrEmpty() || price == "0") "" else String.format(
            "USD $ %s",
            price
        )
        localPrice = PriceFormatter.format(price)
        // A non-zero point value is truncated, so 12.7 becomes "12".
        points = if (info.points == 0f) "" else info.points.toInt().toString()
        product_id = packageName

        valueType = info.getType()
        if (info.isNew == 1) {
            // Type 2 is what isNewResource reports as new.
            type = 2
        }
        // The three branches are exclusive: a local entry gets archive state 3 and keeps its lock
        // state. Otherwise a product-type entry gets lock state 3, and a free value type 0 gets
        // lock state 2.
        if (info.isLocal == 1) {
            archieveState = 3
        } else if (ResourceStateUtils.isProductType(this)) {
            lockState = 3
        } else if (valueType == 0) {
            lockState = 2
        }
        logoUrl = if (info.icon.isNullOrEmpty()) "" else info.icon
        if (nativeIconId > 0) logoUrl = ""
        // The preview falls back from banner to icon, and to an empty string when both are
        // missing.
        previewUrl = if (info.banner.isNullOrEmpty()) {
            if (info.icon.isNullOrEmpty()) "" else info.icon
        } else {
            info.banner
        }
        archivesSize = info.pkgSize ?: 0

        displayName = info.name

        info.preview?.run {
            // Any colour string that fails to parse, including a missing one, falls back to
            // 0xFFFFFF.
            backgroundColor = try {
                Color.parseColor(this.bgColor)
            } catch (ex: Exception) {
                0xFFFFFF
            }
            val count = this.count
            val baseUrl = this.baseUrl
            if (count > 0) {
                if (!baseUrl.isNullOrEmpty()) {
                    // If decoding fails, the raw base URL is used as the prefix.
                    val urlPrefix = try {
                        URLDecoder.decode(baseUrl, "utf-8")
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                        baseUrl
                    }

                    // Both arrays are sized to the page count and filled in parallel, and they
                    // stay untouched when count is 0 or the base URL is empty.
                    archivesContent = Array(count) { "" }
                    layoutPaths = Array(count) { "" }
                    for (i in 0 until count) {
                        // Pages are numbered from 1 and padded to two digits. With prefix "a/b/",
                        // i=0 gives "a/b/01.png" and i=9 gives "a/b/10.png".
                        val numberFormat = if (i < 9) "%02d" else "%d"
                        val formatString = "%s$numberFormat.png"
                        val pagePath = String.format(Locale.US, formatString, urlPrefix, i + 1)
                        layoutPaths[i] = pagePath
                        // The archive entry is the path after its first slash, so "a/b/01.png"
                        // yields "b/01.png". Without a slash, indexOf gives -1 and the whole path
                        // is kept.
                        val prefixIndex = layoutPaths[i].indexOf("/") + 1
                        val pagePrefix = layoutPaths[i].substring(prefixIndex)
                        archivesContent[i] = pagePrefix
                    }
                }
            }
        }
        archivesPath = LayoutResourceManager.getInstance().getInfoDirPath(this)
        try {
            // The state is only computed while it is still -1, so the 3 given to local entries
            // above is kept. Any failure leaves the state as it was.
            if (archieveState == -1) {
                archieveState =
                    StickerUtils.getArchiveState(versionCode, archivesPath, archivesContent)
            }
        } catch (ex: Exception) {
        }
        return this
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The parcel constructor reads these fields back in exactly this order, so any added field
        // must go into both at the same position.
        super.writeToParcel(dest, flags)
        dest.writeInt(backgroundColor)
        dest.writeStringArray(layoutPaths)
        dest.writeInt(pageCount)
        dest.writeInt(numericId)
        dest.writeString(previewUrl)
        dest.writeString(displayName)
    }

    /**
     * Reads the base fields, then this class's own, in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(null) {
        baseCreateFromParcel(parcel)
        backgroundColor = parcel.readInt()
        layoutPaths = parcel.createStringArray() ?: emptyArray()
        pageCount = parcel.readInt()
        numericId = parcel.readInt()
        previewUrl = parcel.readString()
        displayName = parcel.readString()
    }

    /**
     * With a null info, only the base initialisation with the layout resource kind takes place.
     */
    constructor(info: RepoLayoutInfo?) : super(BaseResourcesInfo.RESOURCE_KIND_LAYOUT) {
        info?.let {
            create(it)
        }
    }

    override fun describeContents() = 0

    /**
     * Android looks up a Parcelable's creator by the name CREATOR, which is why the companion
     * object carries it.
     */
    companion object CREATOR : Parcelable.Creator<MaterialLayoutInfo> {
        override fun createFromParcel(parcel: Parcel): MaterialLayoutInfo {
            return MaterialLayoutInfo(parcel)
        }

        override fun newArray(size: Int): Array<MaterialLayoutInfo?> {
            return arrayOfNulls(size)
        }
    }
}
