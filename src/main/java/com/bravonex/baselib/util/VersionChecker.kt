package com.bravonex.baselib.util

import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.prefs.AppPrefs as GlobalPrefManager
import kotlin.math.max

class VersionChecker(private val prefKeyPostfix: String, targetVersionName: String) {
    private val targetParts: List<String> = targetVersionName.split(".")
    private var storedVersion: String = GlobalPrefManager.getInstance().getAppVersionComparator(prefKeyPostfix)
    private var storedParts: List<String> = storedVersion.split(".")

    /**
     * Compares the target version with the stored version, part by part.
     *
     * @param resetAfterCompare Boolean indicating whether to update the stored version after
     * comparison.
     * @return 1 if the target version is newer, -1 if the stored version is newer, 0 if they are
     * the same.
     */
    @Synchronized
    fun compareVersions(resetAfterCompare: Boolean = false): Int {
        var result = 0
        val maxLength = max(targetParts.size, storedParts.size)
        // Runs one step past the longest list; missing or non-numeric parts count as 0, so "1.2"
        // equals "1.2.0".
        for (i in 0..maxLength) {
            // Example: target "2.10" vs stored "2.9" compares 10 to 9 and returns 1.
            val targetValue = targetParts.getOrNull(i)?.toIntOrNull() ?: 0
            val storedValue = storedParts.getOrNull(i)?.toIntOrNull() ?: 0
            if (targetValue == storedValue) continue
            result = targetValue.compareTo(storedValue)
            break
        }
        // The reset happens after the result is computed, so this call still reports the old
        // comparison.
        if (resetAfterCompare) updateStoredVersion()
        return result
    }

    fun isUpdateAvailable(): Boolean {
        return compareVersions() > 0
    }

    /**
     * If the stored version differs from the target version, stores the installed app's
     * version name instead.
     */
    @Synchronized
    fun updateStoredVersion() {
        // Nothing is written when the versions already match.
        if (compareVersions() == 0) return
        // Stores the installed version name, not the target version.
        storedVersion = DialogUtils.getAppVersionName(TheApplication.getAppContext())
        storedParts = storedVersion.split(".")
        GlobalPrefManager.getInstance().setAppVersionComparator(prefKeyPostfix, storedVersion)
    }

    companion object {
        /**
         * One checker per key; a later call with the same key but another target version gets the
         * first instance.
         */
        private val instances: MutableMap<String, VersionChecker> = LinkedHashMap()

        @JvmStatic
        fun getChecker(targetKey: String, targetVersion: String): VersionChecker {
            return instances.getOrPut(targetKey) {
                VersionChecker(targetKey, targetVersion)
            }
        }
    }
}
