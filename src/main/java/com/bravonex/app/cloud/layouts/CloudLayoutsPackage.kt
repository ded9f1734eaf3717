/*
 * Converts one server layout package into the app's grid and repository models, and converts a
 * grid item back. toGridItemInfo and fromGridItemInfo form a round trip through reused
 * GridItemInfo fields: status travels as position, isTrending as rowIndex and isPromote as
 * isSelected, so changing the mapping on one side breaks the other. toRepoLayoutInfo fills
 * RepoLayoutInfo positionally with the package values and empty strings or zeros elsewhere.
 */
package com.bravonex.app.cloud.layouts

import com.google.gson.annotations.SerializedName
import com.bravonex.app.grids.GridItemInfo
import com.bravonex.app.grids.GridPreview
import com.bravonex.app.grids.LegacyGridLayout
import com.bravonex.app.release.repo.RepoLayoutInfo

data class CloudLayoutsPackage(
    @SerializedName("id") var id: Int = 0,
    @SerializedName("type") var type: Int = 0,
    @SerializedName("status") var status: Int = 0,
    @SerializedName("is_trending") var isTrending: Int = 0,

    @SerializedName("icon") var icon: String = "",
    @SerializedName("path") var path: String = "",
    @SerializedName("layout_count") var layoutCount: Int = 0,

    @SerializedName("is_promote") var isPromote: Boolean = false
) {
    fun toGridItemInfo(): GridItemInfo {
        // The layout count goes both into the preview and into imageCount.
        val gridItemInfo = GridItemInfo(
            icon = icon,
            id = id,
            path = path,
            type = type,
            preview = GridPreview(
                icon,
                layoutCount,
                ""
            ),
            imageCount = layoutCount
        )
        // These three fields are what fromGridItemInfo reads back, so status, trending and promote
        // values survive a trip to GridItemInfo and back.
        gridItemInfo.isSelected = isPromote
        gridItemInfo.position = status
        gridItemInfo.rowIndex = isTrending
        return gridItemInfo
    }

    /**
     * The id is passed as a string, e.g. id 42 becomes "42"; every argument is positional, so the
     * order must match RepoLayoutInfo's constructor.
     */
    fun toRepoLayoutInfo(): RepoLayoutInfo {
        return RepoLayoutInfo(
            "",
            icon,
            "$id",
            0,
            0,
            "",
            path,
            "",
            0,
            0,
            GridPreview(
                icon,
                layoutCount,
                ""
            ),
            0f,
            "",
            type,
            0,
            layoutCount,
            0,
            isPromote
        )
    }

    companion object {
        @JvmStatic
        fun fromGridItemInfo(info: GridItemInfo): CloudLayoutsPackage {
            // Arguments are positional and must follow the constructor order: id, type, status,
            // isTrending, icon, path, layoutCount, isPromote. A missing preview gives a
            // layout count of 0.
            return CloudLayoutsPackage(
                info.id,
                info.type,
                info.position,
                info.rowIndex,
                info.icon,
                info.path,
                info.preview?.count ?: 0,
                info.isSelected
            )
        }
    }
}
