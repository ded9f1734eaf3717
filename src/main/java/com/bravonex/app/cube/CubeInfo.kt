/*
 * Holds data and section, sortable by ascending priority.
 */
package com.bravonex.app.cube

data class CubeInfo(
    var data: String? = "",
    private var func_type: Int = 0,
    var priority: Int = 0,
    var section: String? = ""
): Comparable<CubeInfo> {
    override fun compareTo(other: CubeInfo): Int {
        // For example, priority 3 versus 5 gives -2.
        return priority - other.priority
    }
}
