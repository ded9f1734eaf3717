/*
 * Keeps recently picked background colors as JSON in the app preferences. selectColor reads,
 * updates and writes back the list, and loadSelectedColors only reads it. Both start from an empty
 * list when the stored value is absent or fails to parse.
 */
package com.bravonex.app.release.bgcolor

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravonex.baselib.prefs.AppPrefs as GlobalPrefManager
import com.bravonex.baselib.util.letIfNull

object BgColorHelper {

fun selectColor(color: Int) {
    val typeToken = object : TypeToken<BgSelectedColor>() {}.type
    var selectedColor : BgSelectedColor? = null
    try {
        selectedColor = Gson().fromJson<BgSelectedColor>(
            GlobalPrefManager.getInstance().lastColorPickerColorListForBg,
            typeToken)
    } catch (e: Exception) {
        //ignore
    }
    selectedColor.letIfNull { selectedColor = BgSelectedColor(ArrayList()) }
    // A color already in the list leaves the stored value untouched, so picking it again does not
    // reorder anything.
    if (selectedColor?.colorList?.any{ it == color }==true) return
    when (selectedColor?.colorList?.size) {
        0 -> {
            selectedColor?.colorList?.add(color)
        }
        // With one entry [a], picking c gives [a, c], then [a, a], then [c, a], so the new color
        // leads.
        1 -> {
            selectedColor?.colorList?.add(color)
            selectedColor?.colorList?.set(1, selectedColor?.colorList?.get(0)!!)
            selectedColor?.colorList?.set(0, color)
        }
        // With two entries [a, b], picking c gives [c, a]: b is dropped and the list stays at two.
        2 -> {
            selectedColor?.colorList?.set(1, selectedColor?.colorList?.get(0)!!)
            selectedColor?.colorList?.set(0, color)
        }
        else -> {
            selectedColor?.colorList?.add(color)
        }
    }
    try {
        GlobalPrefManager.getInstance().lastColorPickerColorListForBg = Gson().toJson(selectedColor)
    } catch (e: Exception) {
        //ignore
    }
}

fun loadSelectedColors(): BgSelectedColor {
    val typeToken = object : TypeToken<BgSelectedColor>() {}.type
    var selected: BgSelectedColor? = null
    try {
        selected = Gson().fromJson<BgSelectedColor>(
            GlobalPrefManager.getInstance().lastColorPickerColorListForBg,
            typeToken
        )
    } catch (e: Exception) {
        //ignore
    }
    selected.letIfNull { selected = BgSelectedColor(ArrayList()) }
    return selected!!
}
}
