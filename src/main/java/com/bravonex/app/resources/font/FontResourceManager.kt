/*
 * Keeps the singleton list of downloaded fonts for the base ResourcesManager, built from the JSON
 * cache file named in FontConstants. The list is read once, in the constructor; nothing reloads it
 * later, since initCache does nothing. accept takes a font only when its stored archive state is
 * 2, with no new check on disk.
 */
package com.bravonex.app.resources.font

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravonex.app.resources.ResourceUtils
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.storage.StoragePaths
import com.bravonex.baselib.resources.ResourcesManager
import com.bravonex.baselib.resources.JsonInitializable
import java.io.File
import java.util.LinkedList
import com.bravonex.baselib.resources.ResourceUtils as BaseResourceUtils

class FontResourceManager : ResourcesManager<FontResourceInfo, JsonInitializable>(FontConstants.downloadedListFileName) {

    init {
        // The fonts downloaded before, from the cache file; an empty or unparsable file leaves items null.
        try {
            items = Gson().fromJson<LinkedList<FontResourceInfo>>(StoragePaths.readFileToString(cacheFile, "UTF-8"),
                object : TypeToken<LinkedList<FontResourceInfo>>() {}.type)
        } catch (e: Exception) {
        }
    }

    public override fun getItems(): LinkedList<FontResourceInfo>? {
        // Returns whatever the base class holds (the cache file's list, loaded on construction); it may be null.
        return items
    }

    override fun getDefaultUrl(): String {
        return fontType
    }

    override fun getUrlFormat(): String? {
        return null
    }

    override fun getPrefKeyPrefix(): String {
        return checkCycleKey
    }

    override fun accept(info: FontResourceInfo, z: Boolean): Boolean {
        // Only reads the state already set on the info; it does not recompute it, and z is
        // ignored.
        return info.archieveState == 2
    }

    override fun getFileForType(index: Int): File {
        // Index 3, for example, gives the app file "font_info3".
        return TheApplication.getApplication().getFileStreamPath("$fontInfoPrefix$index")
    }

    override fun getItemPath(info: FontResourceInfo): String {
        // Download path plus packageName and a trailing separator, so the result always ends with
        // a separator.
        return ResourceUtils.getDownloadPath(info) + info.packageName + File.separator
    }

    override fun initCache() {}

    private val fontInfoPrefix = "font_info"

    private val checkCycleKey = "font_check_cycle"

    private val fontType = "font"

    companion object {
        /**
         * Volatile, so the double-checked creation in getInstance publishes a fully built manager
         * to other threads.
         */
        @Volatile
        private var instance: FontResourceManager? = null

        private val fontDirPath = BaseResourceUtils.resourcesRoot + "/.Fonts/"

        fun getInstance(): FontResourceManager {
            if (instance == null) {
                synchronized(FontResourceManager::class.java) {
                    if (instance == null) {
                        instance = FontResourceManager()
                    }
                }
            }
            return instance!!
        }
    }
}
