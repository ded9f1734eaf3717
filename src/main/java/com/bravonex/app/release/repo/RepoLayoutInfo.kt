/*
 * Holds one repo layout entry that Gson fills through the SerializedName keys, and passes it
 * between Android components as a Parcelable. writeToParcel flattens the fields, including the
 * three GridPreview parts, in a fixed order, and CREATOR.createFromParcel reads them back in that
 * same order, so the two must change together. Null numbers are written as 0 and a null preview as
 * empty parts, so a round trip turns those nulls into zeros and an empty GridPreview. The Factory
 * also builds an instance from a GridItemInfo, and equals, hashCode and toString cover all
 * eighteen constructor values.
 */
package com.bravonex.app.release.repo

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.bravonex.app.grids.GridItemInfo
import com.bravonex.app.grids.GridPreview

class RepoLayoutInfo(
    @SerializedName("banner") val banner: String? = "",
    @SerializedName("icon") val icon: String? = "",
    @SerializedName("id") val id: String? = "",
    @SerializedName("is_local") val isLocal: Int? = 0,
    @SerializedName("is_new") val isNew: Int? = 0,
    @SerializedName("name") val name: String? = "",
    @SerializedName("path") val path: String? = "",
    @SerializedName("pkgName") val pkgName: String = "",
    @SerializedName("pkg_size") val pkgSize: Int? = 0,
    @SerializedName("points") private val _points: Int? = 0,
    @SerializedName("preview") val preview: GridPreview? = GridPreview("", 0, ""),
    @SerializedName("price") val price: Float? = 0f,
    @SerializedName("product_id") val productId: String? = "",
    @SerializedName("type") private val _type: Int? = 0,
    @SerializedName("version") val version: Int = 0,
    @SerializedName("layout_count") val layoutCount: Int = 1,
    @SerializedName("is_trending") val isTrending: Int = 0,
    @SerializedName("is_promote") val isPromote: Boolean = false,
) : Parcelable {

    /**
     * Exposes the stored integer points as a Float and falls back to 0f when the JSON left them
     * null, so 25 becomes 25.0f.
     */
    val points get() = _points?.toFloat() ?: 0f

    /**
     * Returns the stored type, or 0 when it is null; the raw field stays private, so callers never
     * see the null.
     */
    fun getType(): Int {
        return _type ?: 0
    }


    /**
     * Each write must line up with a read in createFromParcel at the same position, because
     * inserting or reordering one without the other shifts every later field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel?.let {
            it.writeString(banner)
            it.writeString(icon)
            it.writeString(id)
            // Null numbers are written as 0, so after a round trip isLocal, isNew, pkgSize, points
            // and type come back as 0 rather than null.
            it.writeInt(isLocal ?: 0)
            it.writeInt(isNew ?: 0)
            it.writeString(name)
            it.writeString(path)
            it.writeString(pkgName)
            it.writeInt(pkgSize ?: 0)
            it.writeInt(_points ?: 0)
            // The preview is flattened into base_url, count and bgcolor. A null preview is written
            // as "", 0, "" and is read back as a non-null GridPreview holding those values.
            it.writeString(preview?.base_url ?: "")
            it.writeInt(preview?.count ?: 0)
            it.writeString(preview?.bgcolor ?: "")
            it.writeFloat(price ?: 0f)
            it.writeString(productId)
            it.writeInt(_type ?: 0)
            it.writeInt(version)
            it.writeInt(layoutCount)
            it.writeInt(isTrending)
            // writeValue tags the Boolean with its type, so the reader must use readValue rather
            // than readInt at this position.
            it.writeValue(isPromote)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Compares the private raw points and type rather than their defaulted getters, so null points
     * and 0 points count as different.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RepoLayoutInfo) return false

        if (banner != other.banner) return false
        if (icon != other.icon) return false
        if (id != other.id) return false
        if (isLocal != other.isLocal) return false
        if (isNew != other.isNew) return false
        if (name != other.name) return false
        if (path != other.path) return false
        if (pkgName != other.pkgName) return false
        if (pkgSize != other.pkgSize) return false
        if (_points != other._points) return false
        if (preview != other.preview) return false
        if (price != other.price) return false
        if (productId != other.productId) return false
        if (_type != other._type) return false
        if (version != other.version) return false
        if (layoutCount != other.layoutCount) return false
        if (isTrending != other.isTrending) return false
        if (isPromote != other.isPromote) return false

        return true
    }

    override fun hashCode(): Int {
        // Calling hashCode on a nullable value gives 0 for null, so null fields hash without
        // throwing; the fields match those used in equals, so equal objects get equal hashes.
        var result = banner.hashCode()
        result = 31 * result + icon.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + isLocal.hashCode()
        result = 31 * result + isNew.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + path.hashCode()
        result = 31 * result + pkgName.hashCode()
        result = 31 * result + pkgSize.hashCode()
        result = 31 * result + _points.hashCode()
        result = 31 * result + preview.hashCode()
        result = 31 * result + price.hashCode()
        result = 31 * result + productId.hashCode()
        result = 31 * result + _type.hashCode()
        result = 31 * result + version
        result = 31 * result + layoutCount
        result = 31 * result + isTrending
        result = 31 * result + if (isPromote) 1 else 0
        return result
    }

    override fun toString(): String {
        return "RepoLayoutInfo(banner=$banner, icon=$icon, id=$id, isLocal=$isLocal, isNew=$isNew, name=$name, path=$path, pkgName=$pkgName, pkgSize=$pkgSize, _points=$_points, preview=$preview, price=$price, productId=$productId, _type=$_type, version=$version, layoutCount=$layoutCount, isTrending=$isTrending, isPromote=$isPromote)"
    }

    companion object Factory {

        @JvmStatic
        fun create(gridItemInfo: GridItemInfo): RepoLayoutInfo {
            return RepoLayoutInfo(
                gridItemInfo.banner,
                gridItemInfo.icon,
                gridItemInfo.id.toString(),
                gridItemInfo.is_local,
                gridItemInfo.parseNewFlag(),
                gridItemInfo.name,
                gridItemInfo.path,
                gridItemInfo.pkgName,
                gridItemInfo.pkg_size,
                gridItemInfo.points,
                gridItemInfo.preview,
                gridItemInfo.price,
                gridItemInfo.layoutIdOrProductId,
                gridItemInfo.type,
                gridItemInfo.version,
                gridItemInfo.imageCount,
                gridItemInfo.rowIndex,
                gridItemInfo.isSelected
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<RepoLayoutInfo> = object : Parcelable.Creator<RepoLayoutInfo> {
            override fun createFromParcel(source: Parcel): RepoLayoutInfo {
                return RepoLayoutInfo(
                    source.readString() ?: "",
                    source.readString() ?: "",
                    source.readString(),
                    source.readInt(),
                    source.readInt(),
                    source.readString() ?: "",
                    source.readString() ?: "",
                    source.readString() ?: "",
                    source.readInt(),
                    source.readInt(),
                    GridPreview(
                        source.readString()?: "",
                        source.readInt(),
                        source.readString() ?: ""
                    ),
                    source.readFloat(),
                    source.readString() ?: "",
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readValue(Boolean::class.java.classLoader) as Boolean
                )
            }

            override fun newArray(size: Int): Array<RepoLayoutInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
