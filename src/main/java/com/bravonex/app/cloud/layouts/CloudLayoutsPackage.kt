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
    /**
     * This mapping is undone by fromGridItemInfo, so both must change together.
     */
    fun toGridItemInfo(): GridItemInfo {
        val gridItemInfo = GridItemInfo(
            title = "",
            iconname = icon,
            id = id,
            downloads = 0,
            url = "",
            iconurl = "",
            preview = path,
            route = "",
            star = 0,
            download_in_pkg = 0,
            rank = 0f,
            md5 = "",
            type = type,
            support_size = "",
            group = type,
            level = 0,
            param = "",
            key = "custom_layout_$id",
            preview_resource = GridPreview(
                icon,
                layoutCount,
                ""
            ),
            headerTitle = "",
            mb_cartoon = "",
            link_param = LegacyGridLayout(0, ""),
            layout_count = layoutCount,
            shuffle_count = 0
        )
        // GridItemInfo has no fields for these, so promote, status and trending ride in selected,
        // position and rowIndex. fromGridItemInfo reads them back from the same places.
        gridItemInfo.setSelected(isPromote)
        gridItemInfo.setPosition(status)
        gridItemInfo.setRowIndex(isTrending)
        return gridItemInfo
    }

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
            // isTrending, icon, path, layoutCount, isPromote. A missing preview_resource gives a
            // layout count of 0.
            return CloudLayoutsPackage(
                info.id,
                info.type,
                info.position,
                info.rowIndex,
                info.iconname,
                info.preview,
                info.preview_resource?.count ?: 0,
                info.isSelected
            )
        }
    }
}
