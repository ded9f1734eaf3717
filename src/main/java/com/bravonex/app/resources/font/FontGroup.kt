/*
 * A font group, which holds a title and an optional list of string items; createDefault fills the
 * title from a string resource.
 */
package com.bravonex.app.resources.font

import com.bravonex.app.R
import com.bravonex.baselib.common.TheApplication
import java.util.ArrayList

class FontGroup {

    var title = ""
    /**
     * Null until a caller assigns it; createDefault leaves it null.
     */
    var items: ArrayList<String>? = null

    companion object {
        fun createDefault(): FontGroup {
            val group = FontGroup()
            group.title = TheApplication.getAppContext().resources.getString(R.string.photo_toh_gat_duolc)
            return group
        }
    }
}
