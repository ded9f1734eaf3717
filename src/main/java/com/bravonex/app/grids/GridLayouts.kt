/*
 * Wraps a mutable list of grid layout entries, answering lookups by position or id, random picks
 * and the next layout a user may use. Bad positions never throw: an empty list yields emptyLayout,
 * and an out-of-range index yields the first entry. applyLayoutOrder reorders the list in place at
 * most once per instance.
 */
package com.bravonex.app.grids

import com.bravonex.baselib.resources.ResourceStateUtils

class GridLayouts(val layouts: ArrayList<GridItemInfo>) : Iterable<GridItemInfo> {

    companion object {
        /**
         * Shared instance returned by every lookup on an empty list.
         */
        val emptyLayout = GridItemInfo()

        private val momentTwoPhotosList = hashMapOf("com.gallevio.photogrid.layout.moment/2/old_05" to 3)
        /**
         * Targets are list positions; moves run in HashMap order, and a target past the shortened
         * list size throws.
         */
        private val memoryFourPhotosList = hashMapOf("com.gallevio.photogrid.layout.memory/4/4photos_a" to 4,
                "com.gallevio.photogrid.layout.awesome/4/4photos_f" to 3
        )
        // photo count -> (layout id -> target position)
        private val layoutModifyList = hashMapOf(2 to momentTwoPhotosList, 4 to memoryFourPhotosList)
    }

    var freeLayouts: List<String>
    private var reordered = false

    init {
        // Ids of entries whose type is not paid, captured once at construction; reordering does
        // not change which ids it holds.
        freeLayouts = layouts.filter { !ResourceStateUtils.isPaidState(it.type) }.map { it.layoutIdOrProductId }
    }

    val size get() = layouts.size

    override fun iterator(): Iterator<GridItemInfo> {
        return LayoutIterator()
    }

    /**
     * Runs only on the first call, whatever photoCount is; the flag is set before moving, so a
     * failed pass is not retried. Example: X at position 4 with target 3 gives [A,B,C,D] after
     * removeAt, then [A,B,C,X,D]. Exceptions are printed and swallowed, and any moves already made
     * are kept.
     */
    fun applyLayoutOrder(photoCount: Int): GridLayouts {
        if (!reordered) {
            reordered = true
            try {
                layoutModifyList[photoCount]?.forEach {
                    val original = indexOfLayout(it.key)
                    if (original != -1 && it.value != original) {
                        val layout = layouts.removeAt(original)
                        layouts.add(it.value, layout)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return this
    }

    private fun indexOfLayout(layoutId: String): Int {
        if (layouts.size == 0) {
            return -1
        }
        var index = -1
        // There is no early exit, so the last entry with the id wins; the result is -1 when none
        // matches.
        layouts.forEachIndexed { i, layout ->
            if (layout.layoutIdOrProductId == layoutId) {
                index = i
            }
        }
        return index
    }

    /**
     * Returns purchased ids, then free ids; an entry both purchased and free appears twice, and a
     * null set counts as none owned.
     */
    fun getAvailableLayouts(productIds: Set<String>?): List<String> {
        val purchased: Collection<String> = productIds ?: arrayListOf()
        val list = layouts
                .filter { purchased.contains(it.productId) }
                .map { it.layoutIdOrProductId }
                .toMutableList()
        list.addAll(freeLayouts)
        return list
    }

    fun getLayout(index: Int): GridItemInfo {
        if (!isNotEmpty()) {
            return emptyLayout
        }

        if (!isValidIndex(index)) {
            return layouts[0]
        }

        return layouts[index]
    }


    fun getRandomLayout(): GridItemInfo {
        if (!isNotEmpty()) {
            return emptyLayout
        }

        if (!isValidIndex(0)) {
            return layouts[0]
        }

        return layouts.random()
    }

    fun getLayoutAt(index: Int): GridItemInfo {
        if (!isNotEmpty()) {
            return emptyLayout
        }

        if (!isValidIndex(index)) {
            return layouts[0]
        }

        return layouts[index] ?: layouts[0]
    }

    /**
     * Unknown or empty ids resolve to the first entry, because indexOfPackage returns 0 for them.
     */
    fun getLayoutByPackage(pkg: String?): GridItemInfo? {
        if (!isNotEmpty()) {
            return emptyLayout
        }

        if (!isValidIndex(0)) {
            return layouts[0]
        }

        if (pkg != null) {
            return getLayoutAt(indexOfPackage(pkg))
        }

        return layouts[0]
    }

    fun getLayoutOrFirst(pkgName: String): GridItemInfo {
        if (!isNotEmpty()) {
            return emptyLayout
        }

        if (!isValidIndex(0)) {
            return layouts[0]
        }

        return getLayoutByPackage(pkgName) ?: layouts[0]
    }

    /**
     * The first match wins; DEFAULT_LAYOUT_PKG, an empty id, an empty list or no match all give 0,
     * which cannot be told apart from a match at 0.
     */
    fun indexOfPackage(pkg: String): Int {
        val size = layouts.size
        if (pkg == "DEFAULT_LAYOUT_PKG" || size == 0) {
            return 0
        }

        for (index in 0 until size) {
            if (pkg.isNotEmpty() && pkg == layouts[index]?.layoutIdOrProductId) {
                return index
            }
        }

        return 0
    }

    fun getNextLayoutOf(pkgName: String, productIds: Set<String>?, hasPackagePurchased: Boolean): GridItemInfo {
        if (!isNotEmpty()) {
            return emptyLayout
        }

        if (!isValidIndex(0)) {
            return layouts[0]
        }

        val current = indexOfPackage(pkgName)
        return findNextLayout(current, productIds, hasPackagePurchased)
    }

    private fun findNextLayout(index: Int, productIds: Set<String>?, hasPackagePurchased: Boolean): GridItemInfo {
        if (!isNotEmpty()) {
            return emptyLayout
        }

        if (!isValidIndex(index)) {
            return layouts[0]
        }

        // Walks circularly from index+1, skipping paid entries the user does not own unless
        // hasPackagePurchased. Example: size 4, index 2, entries 3 and 0 locked, 1 free: returns
        // entry 1. If all others are locked, it stops back at index and returns the last one
        // examined, just before index.
        var nextIndex = (index + 1) % layouts.size
        var next = layouts[0]

        while (nextIndex != index) {
            next = layouts[nextIndex]
            if (!hasPackagePurchased && ResourceStateUtils.isPaidState(next.type) && (productIds == null || !productIds.contains(next.productId))) {
                nextIndex = (nextIndex + 1) % layouts.size
            } else {
                break
            }
        }
        return next
    }

    private fun isValidIndex(index: Int) = index in layouts.indices

    private fun isNotEmpty() = layouts.size != 0

    private inner class LayoutIterator : Iterator<GridItemInfo> {
        private var index = 0

        fun nextOrEmpty(): GridItemInfo {
            return if (hasNext()) {
                layouts[index++]
            } else {
                emptyLayout
            }
        }

        override fun hasNext(): Boolean {
            return index < layouts.size
        }

        override fun next(): GridItemInfo {
            return nextOrEmpty()
        }
    }
}
