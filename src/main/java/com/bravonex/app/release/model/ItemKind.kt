/*
 * Item kinds for a categorised list, each carrying an integer code.
 */
package com.bravonex.app.release.model

sealed class ItemKind(val code: Int) {
    //分类Header
    object HeaderKind : ItemKind(1)
    //分类列表项
    object ContentKind : ItemKind(2)
}
