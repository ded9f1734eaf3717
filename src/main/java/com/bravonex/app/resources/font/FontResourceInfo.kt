/*
 * Describes one downloadable font resource and how it is sent through an Android Parcel, checked
 * on disk and added to or removed from the font list. Its download path comes from
 * FontPaths.getInfoPath (typeface root plus fileName), and confirmArchiveValid hands that path to
 * FontPaths.checkArchiveState. Adding and deleting go to the FontResourceManager singleton. Parcel
 * writing and reading must keep the same field order, after the base class fields.
 */
package com.bravonex.app.resources.font

import android.os.Parcel
import android.os.Parcelable
import com.bravonex.app.release.TextTypefaceUtils
import com.bravonex.app.resources.CompositeResource
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.resources.BaseResourcesInfo
import com.bravonex.baselib.util.localUrl

class FontResourceInfo : BaseResourcesInfo(BaseResourcesInfo.RESOURCE_KIND_FONT), CompositeResource {

    var name: String? = null
    var fileName: String? = null
    var displayName: String? = null
    var category: String? = null
    var sortOrder: Int = 0
    var glyphSets: MutableList<String>? = null
    /**
     * -1 means no progress is known; only the value 100 counts as downloaded.
     */
    var downloadProgress: Int = -1

    /**
     * Compares name, fileName, displayName, category and sortOrder; glyphSets and downloadProgress
     * take no part.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other == null || javaClass != other.javaClass)
            return false

        // The class check above has already ruled out null, so the !! below cannot throw.
        val that = other as FontResourceInfo?
        if (name != that!!.name)
            return false
        if (fileName != that.fileName)
            return false
        if (displayName != that.displayName)
            return false
        if (category != that.category)
            return false
        return sortOrder == that.sortOrder

    }

    /**
     * Uses only fileName and sortOrder, both of which equals compares, so equal objects always get
     * equal hash codes.
     */
    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + (fileName?.hashCode() ?: 0)
        result = 31 * result + sortOrder
        return result
    }

    /**
     * createFromParcel reads these values back in the same order, so a field added here must be
     * added there at the same position. downloadProgress is not written, so an unparcelled copy is
     * back at -1.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(name)
        dest.writeString(fileName)
        dest.writeString(displayName)
        dest.writeString(category)
        dest.writeInt(sortOrder)
        dest.writeStringList(glyphSets)
        dest.writeString(logoUrl)
    }

    val displayNameOrEmpty: String
        get() = if (displayName == null) {
            ""
        } else displayName!!

    override fun isDownloadedToLocal(): Boolean {
        // A font at 99 or at -1 both count as not downloaded.
        return downloadProgress == 100
    }

    override fun isNeedToPayMaterial(): Boolean {
        return true
    }

    override fun deleteResourceInfo(): Boolean {
        return FontResourceManager.getInstance().removeAndDelete(this)
    }

    override fun addLocalResourceInfo(): Boolean {
        return FontResourceManager.getInstance().addItem(this)
    }

    override fun isNewResource(): Boolean {
        return false
    }

    override fun getMaterialType(): Int {
        return 5
    }

    override fun getResourceDisplayName(): String {
        return displayNameOrEmpty
    }

    override fun getSavePath(): String? {
        return null
    }

    override fun getDecompressedPath(): String? {
        return null
    }

    override fun getResourceDownloadPath(): String {
        // A font's download path and its archive directory are the same path, typeface root plus
        // fileName.
        return FontPaths.getInfoPath(this)
    }

    override fun getResourceBannerUrl(): String {
        return localUrl("https://media.fontcdn.example/fonts/$logoUrl")
    }

    /**
     * realTime is not used; the result is FontPaths' code: 2 when the directory exists and every
     * entry of archivesContent is in it, 5 when one is missing, 1 when there is no directory.
     */
    override fun confirmArchiveValid(realTime: Boolean): Int {
        return FontPaths.checkArchiveState(versionCode, resourceDownloadPath, archivesContent)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * Computed once, when the class is first loaded, from the typeface root path.
         */
        private val resourceRoot: String

        init {
            val themeResource = TextTypefaceUtils.getInstance(TheApplication.getAppContext().applicationContext)
            resourceRoot = themeResource.getRootPath()
        }

        @JvmField
        val CREATOR: Parcelable.Creator<FontResourceInfo> = object : Parcelable.Creator<FontResourceInfo> {

            override fun createFromParcel(source: Parcel): FontResourceInfo {
                val fontThemeInfo = FontResourceInfo()
                // The base fields must be read first, because writeToParcel writes them first.
                fontThemeInfo.baseCreateFromParcel(source)
                fontThemeInfo.name = source.readString()
                fontThemeInfo.fileName = source.readString()
                fontThemeInfo.displayName = source.readString()
                fontThemeInfo.category = source.readString()
                fontThemeInfo.sortOrder = source.readInt()
                fontThemeInfo.glyphSets = source.createStringArrayList()
                fontThemeInfo.logoUrl = source.readString()
                return fontThemeInfo
            }

            override fun newArray(size: Int): Array<FontResourceInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
