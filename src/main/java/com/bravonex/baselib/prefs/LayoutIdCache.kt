/*
 * Keeps a thread-safe in-memory map from layout type to layout id, seeded once from the
 * decoyLocalLayoutIdForPremium preference when the object is first used. setLayoutId updates the
 * map and writes the pair back to the preference; clearLayoutIds empties both.
 */
package com.bravonex.baselib.prefs

import com.bravonex.baselib.prefs.AppPrefs as GlobalPrefManager
import java.util.concurrent.ConcurrentHashMap

object LayoutIdCache {
    private val layoutIdMap = ConcurrentHashMap<Int, String>()

    init {
        val prefs = GlobalPrefManager.getInstance()
        // stored as "<layoutType>#<layoutId>"
        prefs.decoyLocalLayoutIdForPremium?.let { value ->
            value.split('#').let { parts ->
                if (parts.size >= 2) {
                    // Reached only when a '#' was present, so the empty value that clearLayoutIds
                    // stores loads nothing; a non-numeric first part is skipped by toIntOrNull.
                    parts[0].toIntOrNull()?.let { layoutId ->
                        layoutIdMap[layoutId] = parts[1]
                    }
                }
            }

        }
    }

    fun getLayoutId(layoutType: Int): String? = layoutIdMap[layoutType]

    fun setLayoutId(layoutType: Int, layoutId: String) {
        layoutIdMap[layoutType] = layoutId
        // write to prefs
        GlobalPrefManager.getInstance().decoyLocalLayoutIdForPremium = "$layoutType#$layoutId"
    }

    fun clearLayoutIds() {
        layoutIdMap.clear()
        GlobalPrefManager.getInstance().decoyLocalLayoutIdForPremium = ""
    }
}
