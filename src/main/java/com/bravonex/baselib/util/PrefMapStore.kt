/*
 * Keeps a key-value map in one preference string, with the entries joined by separator. Subclasses
 * define how one entry is parsed and formatted, and call load and save. entries keeps insertion
 * order, and save writes it back in that order.
 */
package com.bravonex.baselib.util

import com.bravonex.baselib.prefs.AppPrefs as GlobalPrefManager

abstract class PrefMapStore<K, V>(
    private val prefKey: String,
    private val separator: Char = '#'
) {
    val entries: MutableMap<K, V> = LinkedHashMap()

    abstract fun parseEntry(entry: String): Pair<K, V>?
    abstract fun formatEntry(key: K, value: V): String

    protected fun load() {
        val raw = GlobalPrefManager.getInstance().getDataMapValue(prefKey)
        // Pieces that parseEntry rejects with null are skipped, and a repeated key keeps its last
        // value; load adds to entries without clearing them first.
        raw.split(separator).forEach { entry ->
            val pair = parseEntry(entry)
            if (pair != null) entries[pair.first] = pair.second
        }
    }

    protected fun save() {
        synchronized(entries) {
            val sb = StringBuilder()
            for ((k, v) in entries) {
                sb.append(formatEntry(k, v))
                sb.append(separator)
            }
            // Drop the trailing separator; an empty map is stored as an empty string
            GlobalPrefManager.getInstance().setDataMapValue(
                prefKey,
                if (sb.isEmpty()) "" else sb.substring(0, sb.length - 1)
            )
        }
    }
}
