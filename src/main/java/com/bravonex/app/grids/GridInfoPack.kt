/*
 * Bundles a pack key with string-keyed item info maps and integer-keyed image and video layout
 * collections.
 */
package com.bravonex.app.grids

data class GridInfoPack(
        val packages: HashMap<String, GridItemInfo>,
        val image: HashMap<Int, GridLayouts>,
        val video: HashMap<Int, GridLayouts>,
        val layouts: HashMap<String, GridItemInfo>,
        val packKey: String
)
