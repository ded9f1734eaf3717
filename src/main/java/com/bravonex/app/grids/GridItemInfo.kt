/*
 * Holds one grid item read from JSON through Gson's SerializedName keys, plus mutable selection
 * and placement state kept outside the constructor. The item is Parcelable: writeToParcel writes
 * each field in a fixed order and the Parcel constructor reads them back in that same order. A
 * field added to one must be added at the same position in the other. A few getters expose
 * snake_case fields under camelCase names.
 */
package com.bravonex.app.grids

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class GridItemInfo(
    @SerializedName("banner") val banner: String = "",
    @SerializedName("icon") val icon: String = "",
    @SerializedName("id") val id: Int = 0,
    @SerializedName("is_local") val is_local: Int = 0,
    @SerializedName("is_new") val _is_new: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("path") val path: String = "",
    @SerializedName("pkgName") val pkgName: String = "",
    @SerializedName("pkg_size") val pkg_size: Int = 0,
    @SerializedName("points") val points: Int = 0,
    @SerializedName("price") val price: Float = 0f,
    @SerializedName("product_id") val product_id: String = "",
    @SerializedName("resource_type") val resource_type: Int = 0,
    @SerializedName("small_banner") val small_banner: String = "",
    @SerializedName("type") val type: Int = 0,
    @SerializedName("version") val version: Int = 0,

    @SerializedName("res_path") val res_path: String = "",

    @SerializedName("layout_id") val _layout_id: String = "",

    @SerializedName("preview") val preview: GridPreview? = GridPreview("", 0, ""),

    @SerializedName("file_prefix") val filePrefix: String = "",

    @SerializedName("data_hh") val data_hh: String = "",

    @SerializedName("legacy") val legacy: LegacyGridLayout? = LegacyGridLayout(0, ""),

    @SerializedName("image_count") val imageCount: Int = 0,
    @SerializedName("custom_grid") val custom_grid: Int = 0
) : Parcelable {
    /**
     * These four fields are declared in the body, so the data class's equals, hashCode, copy and
     * toString ignore them.
     */
    var isSelected: Boolean = false
    var position: Int = 0
    var rowIndex: Int = 0
    /**
     * Not parcelled, so an unparcelled item always has slot -1.
     */
    var slot: Int = -1

    // 优先使用_layout_id，如果为空则使用product_id
    val layoutIdOrProductId: String
        get() = if (_layout_id.isNotEmpty()) _layout_id else product_id

    /**
     * These are camelCase aliases of the snake_case fields, with no conversion.
     */
    val productId: String
        get() = product_id

    val smallBanner: String
        get() = small_banner

    val resourceType: Int
        get() = resource_type

    // 将_is_new解析为整数，解析失败时返回0
    fun parseNewFlag(): Int {
        // For example, "3" gives 3, while "x" throws NumberFormatException and gives 0.
        return try {
            _is_new.toInt()
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Reads exactly in writeToParcel's order; readString can return null, so each string falls
     * back to an empty one.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt(),
        parcel.readFloat(),
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        GridPreview(
            parcel.readString() ?: "",
            parcel.readInt(),
            parcel.readString() ?: ""
        ),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        LegacyGridLayout(
            parcel.readInt(),
            parcel.readString() ?: ""
        ),
        parcel.readInt(),
        parcel.readInt(),

        ) {
        // Paired with writeValue(isSelected); the three body fields come after every constructor
        // field.
        isSelected = parcel.readValue(Boolean::class.java.classLoader) as Boolean
        position = parcel.readInt()
        rowIndex = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel?.apply {
            writeString(banner)
            writeString(icon)
            writeInt(id)
            writeInt(is_local)
            writeString(_is_new)
            writeString(name)
            writeString(path)
            writeString(pkgName)
            writeInt(pkg_size)
            writeInt(points)
            writeFloat(price)
            writeString(product_id)
            writeInt(resource_type)
            writeString(small_banner)
            writeInt(type)
            writeInt(version)

            writeString(res_path)

            writeString(_layout_id)

            // A null preview is written as "", 0, "", so it comes back as an object rather than
            // null; legacy below is handled the same way.
            writeString(preview?.base_url ?: "")
            writeInt(preview?.count ?: 0)
            writeString(preview?.bgcolor ?: "")

            writeString(filePrefix)
            writeString(data_hh)
            writeInt(legacy?.id ?: 0)
            writeString(legacy?.templateName ?: "")

            writeInt(imageCount)
            writeInt(custom_grid)
            writeValue(isSelected)
            writeInt(position)
            writeInt(rowIndex)
        }
    }

    /**
     * 0 means no file descriptors are flattened into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the companion compiles to the static CREATOR field that Parcelable
     * requires.
     */
    companion object CREATOR : Parcelable.Creator<GridItemInfo> {
        override fun createFromParcel(source: Parcel): GridItemInfo {
            return GridItemInfo(source)
        }

        /**
         * Returns a null-filled array of the requested size for the framework to fill.
         */
        override fun newArray(size: Int): Array<GridItemInfo?> {
            return arrayOfNulls(size)
        }
    }
}
