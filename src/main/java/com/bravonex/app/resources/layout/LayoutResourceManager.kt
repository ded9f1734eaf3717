/*
 * Keeps the singleton list of downloaded layouts, read with Gson from a JSON cache file and cut
 * down to the layouts whose folder exists under layoutDirPath. loadLayouts builds the list lazily,
 * from init, initCache and every getItems call, under a lock on the manager. The list stays null
 * until a non-empty file parses. accept recomputes and stores each layout's archive state from its
 * files, while hasLayoutWithId and the add and remove methods use the base ResourcesManager's
 * list.
 */
package com.bravonex.app.resources.layout

import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravonex.app.release.model.MaterialLayoutInfo
import com.bravonex.app.resources.ResourceUtils
import com.bravonex.app.resources.sticker.StickerUtils
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.config.Logger
import com.bravonex.baselib.storage.StoragePaths
import com.bravonex.baselib.resources.JsonInitializable
import com.bravonex.baselib.resources.ResourcesManager
import java.io.File
import java.util.LinkedList
import com.bravonex.baselib.resources.ResourceUtils as BaseResourceUtils

class LayoutResourceManager : ResourcesManager<MaterialLayoutInfo, JsonInitializable>(LayoutConstants.downloadedListFileName) {

    init {
        // Loads only if the base constructor has not set a list; false means a parse error does
        // not rebuild anything.
        if (items == null) {
            loadLayouts(false)
        }
    }

    override fun getPrefKeyPrefix(): String {
        return checkCycleKey
    }

    override fun getItems(): LinkedList<MaterialLayoutInfo>? {
        // After the first successful load this just returns the held list; until then each call
        // retries reading the file.
        return loadLayouts(true)
    }

    override fun getFileForType(index: Int): File {
        // Index 3, for example, gives the app file "layout_info3".
        return TheApplication.getApplication().getFileStreamPath("$infoFilePrefix$index")
    }

    override fun addItem(info: MaterialLayoutInfo): Boolean {
        return super.addItem(info)
    }

    override fun removeAndDelete(info: MaterialLayoutInfo): Boolean {
        return super.removeAndDelete(info)
    }

    override fun getDefaultUrl(): String {
        return layoutType
    }

    override fun getUrlFormat(): String {
        return StickerUtils.listUrl
    }

    override fun getItemPath(info: MaterialLayoutInfo): String {
        return ResourceUtils.getDownloadPath(info) + info.packageName + File.separator
    }

    override fun accept(info: MaterialLayoutInfo, z: Boolean): Boolean {
        // The state is stored on the info as well as tested, so later readers of archieveState see
        // this result.
        info.archieveState = StickerUtils.getArchiveState(info.versionCode, getItemPath(info), info.archivesContent)
        return info.archieveState == 2
    }

    override fun initCache() {
        loadLayouts(false)
    }

    fun getInfoDirPath(info: MaterialLayoutInfo): String {
        return ResourceUtils.getDownloadPath(info) + info.packageName + File.separator
    }

    fun clearInstance() {
        instance = null
    }

    private fun loadLayouts(reinitOnParseError: Boolean): LinkedList<MaterialLayoutInfo>? {
        // Returns null with no cache file, leaving items null.
        if (cacheFile == null) return null

        if (items == null) {
            synchronized(this) {
                if (items == null) {
                    val json = StoragePaths.readFileToString(cacheFile, "UTF-8")
                    // An empty file returns null from inside the lock and leaves items null, so
                    // the next call reads the file again.
                    if (TextUtils.isEmpty(json)) return null

                    var parsedLayouts: MutableList<MaterialLayoutInfo>? = null

                    try {
                        val type = LayoutListTypeToken().type
                        parsedLayouts = Gson().fromJson<LinkedList<MaterialLayoutInfo>>(json, type)
                    } catch (e: Exception) {
                        Log.e("StickerResourceManager", "cannot parse download file from JSON!!! Try to re-construct the file...")
                        // With reinitOnParseError true a parse failure re-enters through initCache with it false.
                        // The lock is reentrant, and the nested call cannot recurse again.
                        if (reinitOnParseError) {
                            initCache()
                        }
                    }

                    // On a parse failure parsedLayouts stays null, and items stays null as well.
                    // For example, 3 parsed layouts with one folder missing under layoutDirPath
                    // leave items with 2.
                    if (parsedLayouts != null) {
                        items = LinkedList()
                        Logger.debug(parsedLayouts.size.toString() + "")
                        for (info in parsedLayouts) {
                            if (checkInfoFolder(info, false)) {
                                items!!.add(info)
                            }
                        }
                    }
                }
            }
        }
        return items
    }

    /** Whether the layout is listed as downloaded. */
    fun isInstalled(info: MaterialLayoutInfo): Boolean {
        return containsItem(info)
    }

    /** Lists a layout whose files are in place. */
    fun addLocalResource(info: MaterialLayoutInfo): Boolean {
        return addItem(info)
    }

    /** A downloaded layout is listed, so hasLayoutWithId finds it. */
    fun onLayoutDownloaded(info: MaterialLayoutInfo) {
        addItem(info)
    }

    /**
     * Compares the decimal text of layoutId with info.id, so 42 matches only the id "42", not
     * "042". It reassigns items from getItems, which may load them first.
     */
    fun hasLayoutWithId(layoutId: Int): Boolean {
        synchronized(this) {
            items = getItems()
            items?.let {
                for (info in it) {
                    if (layoutId.toString() == info.id) {
                        return true
                    }
                }
            }
            return false
        }
    }

    /**
     * Returns false for null or for a missing folder under layoutDirPath; otherwise it returns the
     * opposite of z, so with z true every call is false. loadLayouts passes false, so layouts with
     * a folder are kept.
     */
    fun checkInfoFolder(materialLayoutInfo: MaterialLayoutInfo?, z: Boolean): Boolean {
        if (materialLayoutInfo == null) return false

        if (!StoragePaths.exists(layoutDirPath + materialLayoutInfo.packageName + File.separator, true)) {
            return false
        }
        return !z
    }

    /**
     * A concrete subclass, so the generic LinkedList type survives at runtime for Gson.
     */
    class LayoutListTypeToken : TypeToken<LinkedList<MaterialLayoutInfo?>?>()

    private val infoFilePrefix = "layout_info"

    private val checkCycleKey = "layout_check_cycle"

    private val unlockFileKey = "layout_unlock_file"

    private val actionDownloaded = "ACTION_STICKER_DOWNLOADED"

    private val actionDelete = "ACTION_STICKER_DELETE"

    private val extraProcName = "EXTRA_PROC_NAME"

    private val layoutType = "layout"

    companion object {
        @Volatile
        private var instance: LayoutResourceManager? = null

        /**
         * checkInfoFolder looks under this directory, not under the download path that getItemPath
         * and getInfoDirPath build.
         */
        val layoutDirPath = BaseResourceUtils.resourcesRoot + "/.layout/"

        /**
         * JvmStatic, so Java callers can call getInstance on the class without going through the
         * companion.
         */
        @JvmStatic
        fun getInstance(): LayoutResourceManager {
            if (instance == null) {
                synchronized(LayoutResourceManager::class.java) {
                    if (instance == null) {
                        instance = LayoutResourceManager()
                    }
                }
            }
            return instance!!
        }
    }
}
