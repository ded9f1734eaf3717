/*
 * Keeps the last new impression value for each integer key in preferences, stored as "key,value"
 * strings and loaded when the object is built.
 */
package com.bravonex.app.release.layoutpreview

import com.bravonex.baselib.util.PrefMapStore

class LayoutImpressionRecord : PrefMapStore<Int, Int>("layout_preview_item_impression_record") {

    private val impressionSets = mutableMapOf<Int, MutableSet<Int>>()

    init {
        load()
    }

    override fun formatEntry(key: Int, value: Int): String {
        return "$key,$value"
    }

    override fun parseEntry(dataString: String): Pair<Int, Int>? {
        val split = dataString.split(',')
        if (split.size >= 2) {
            return Pair(split[0].toInt(), split[1].toInt())
        }
        return null
    }

    fun getRecordedValue(key: Int): Int {
        return entries[key]?: -1
    }

    fun recordImpression(key: Int, value: Int) {
        // impressionSets lives only in memory, so a value saves once per key for this instance;
        // after a reload a seen value saves again. Unknown keys read back as -1.
        val set = impressionSets[key] ?: mutableSetOf()
        if (!set.contains(value)) {
            set.add(value)
            impressionSets[key] = set

            entries[key] = value
            save()
        }
    }
}
