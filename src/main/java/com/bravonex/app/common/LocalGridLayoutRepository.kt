/*
 * Loads collage grid layout catalogues and templates from bundled assets.
 * loadLayoutListWithDeferredAsync reads two JSON lists in the background, and
 * loadLocalLayoutListInternal turns each one into a GridInfoPack whose image and video maps merge
 * shared list entries. The shape-package loaders unzip a template asset under
 * StoragePaths.getRootDir() and hand its data file to TemplateUtils. The public loaders log and
 * report their failures and return empty results instead of throwing.
 */
package com.bravonex.app.common

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.bravonex.app.grids.BasicGeometryGridLayout
import com.bravonex.app.grids.GridInfoPack
import com.bravonex.app.grids.GridItemInfo
import com.bravonex.app.grids.GridLayouts
import com.bravonex.app.grids.GridShapeType
import com.bravonex.baselib.config.CrashReporter
import com.bravonex.baselib.config.Logger
import com.bravonex.baselib.storage.StoragePaths
import com.bravonex.baselib.util.HashAlgorithm
import com.bravonex.baselib.util.HashUtil
import com.bravonex.baselib.util.ZipUtil
import com.bravonex.baselib.util.letIfNull
import com.bravonex.cloudlib.template.TemplateDetail
import com.bravonex.cloudlib.template.TemplateUtils
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class LocalGridLayoutRepository {
    private val stateLiveData: MutableLiveData<OperationResult> = MutableLiveData<OperationResult>()
    /**
     * Both lists load one after the other in one GlobalScope coroutine on Dispatchers.Default, so
     * the job is not bound to a caller's lifecycle; parse failures come back as empty packs, not
     * exceptions.
     */
    fun loadLayoutListWithDeferredAsync(context: Context): Deferred<Pair<GridInfoPack, GridInfoPack>> {
        return GlobalScope.async(Dispatchers.Default) {
            val pay = loadLocalLayoutListInternal(
                context,
                "gridsLayouts/com_collagemaker_materialeditor.resource.grid.list.p"
            )
            val free = loadLocalLayoutListInternal(
                context,
                "gridsLayouts/com_collagemaker_materialeditor.resource.grid.list.f"
            )
            Logger.debugWithThread("loadLayoutList launchLoadLayout pay $pay")
            Logger.debugWithThread("loadLayoutList launchLoadLayout freeList $free")
            // The pair is (.f list, .p list), the reverse of the loading order above.
            return@async Pair(free, pay)
        }
    }

    /**
     * Returns an empty pack keyed EMPTY_PACK_KEY when the asset cannot be opened, when Gson yields
     * null, or when any step throws; a parsed pack gets the same key.
     */
    private suspend fun loadLocalLayoutListInternal(context: Context, file: String): GridInfoPack {
        Logger.debugWithThread("loadLayoutList start loadLocalPayedLayoutListInternal $file")
        var gridListFile: InputStream? = null
        return try {
            gridListFile = getAssetInputStream(context, file)
            var gridInfoPack: GridInfoPack? = null
            gridListFile?.run {
                val hash = HashUtil.hashStream(
                    this,
                    HashAlgorithm.Sha256
                )
                // The digest is rotated: its first ten characters move to the end after an
                // underscore, so 0123456789abcdef becomes abcdef_0123456789, and that text is
                // hashed again; the result is only logged.
                val data = "${hash.substring(10, hash.length)}_${hash.substring(0, 10)}"
                val hashData = HashUtil.hashText(
                    data,
                    HashAlgorithm.Sha256
                )
                Logger.debugWithThread("loadLayoutList start hash for  $file is $hashData")
                val gridInfoPackTypeToken: java.lang.reflect.Type =
                    object : TypeToken<GridInfoPackInternal>() {}.type
                // the stream was consumed by hashing, rewind before parsing
                this.reset()
                // A null result from Gson, such as for empty input, leaves gridInfoPack null, so
                // the empty pack below is returned.
                val gridInfoPackInternal: GridInfoPackInternal? = Gson().fromJson(
                    BufferedReader(
                        InputStreamReader(this, Charsets.UTF_8)
                    ),
                    gridInfoPackTypeToken
                )
                var imageLayouts: HashMap<Int, GridLayouts>?
                var videoLayouts: HashMap<Int, GridLayouts>?
                gridInfoPackInternal?.run {
                    imageLayouts = HashMap<Int, GridLayouts>()
                    videoLayouts = HashMap<Int, GridLayouts>()
                    // "image" entries seed the image map and "video" entries seed the video map.
                    image?.forEach { entry ->
                        imageLayouts?.put(entry.key, GridLayouts(entry.value))
                    }
                    video?.forEach { entry ->
                        videoLayouts?.put(entry.key, GridLayouts(entry.value))
                    }
                    // Each lists entry is shared by both media types: it is appended to the
                    // existing GridLayouts for its key, or wrapped as a new one, first in the
                    // image map and then in the video map. Example: image {1:[a]}, video {} and
                    // lists {1:[b]} give image {1:[a,b]} and video {1:[b]}.
                    lists?.forEach { entry ->
                        imageLayouts?.get(entry.key)?.run {
                            this.layouts.addAll(entry.value)
                        } ?: run {
                            imageLayouts?.put(entry.key, GridLayouts(entry.value))
                        }
                        videoLayouts?.get(entry.key)?.run {
                            this.layouts.addAll(entry.value)
                        } ?: run {
                            videoLayouts?.put(entry.key, GridLayouts(entry.value))
                        }
                    }
                    // Missing packages or layouts sections become empty maps; the two merged maps
                    // were created at the top of this block, so they are never null here.
                    gridInfoPack = GridInfoPack(
                        this.packages ?: hashMapOf(),
                        imageLayouts,
                        videoLayouts,
                        this.layouts ?: hashMapOf(),
                        "EMPTY_PACK_KEY"
                    )
                }
            }
            gridInfoPack ?: GridInfoPack(
                hashMapOf(),
                hashMapOf(),
                hashMapOf(),
                hashMapOf(),
                "EMPTY_PACK_KEY"
            )
        } catch (ex: Exception) {
            // Any failure, a Gson syntax error included, is logged, reported and answered with an
            // empty pack, so a broken asset shows up as an empty catalogue.
            ex.printStackTrace()
            Logger.debugWithThread("loadLayoutList start loadLayoutListInternal ex $ex, $file")
            CrashReporter.reportException(Throwable("loadLayoutList start loadLayoutListInternal ex $ex, $file"))
            return GridInfoPack(
                hashMapOf(),
                hashMapOf(),
                hashMapOf(),
                hashMapOf(),
                "EMPTY_PACK_KEY"
            )
        } finally {
            closeQuietly(gridListFile)
        }

    }

    /**
     * Reads gridsLayouts/basic/<item.path> as a JSON array of BasicGeometryGridLayout; an open or
     * parse failure gives an empty list.
     */
    fun loadBasicGridLayoutItems(
        context: Context,
        item: GridItemInfo?
    ): ArrayList<BasicGeometryGridLayout> {
        var basicShapeDataFile: InputStream? = null
        return try {
            basicShapeDataFile = context.assets.open(
                "gridsLayouts/basic/${item?.path}"
            )
            // The elvis fallback also catches a null result from Gson, not only a null stream.
            basicShapeDataFile?.run {
                this.reset()
                Gson().fromJson<ArrayList<BasicGeometryGridLayout>>(
                    BufferedReader(
                        InputStreamReader(
                            this,
                            Charsets.UTF_8
                        )
                    ),
                    object : TypeToken<ArrayList<BasicGeometryGridLayout>>() {}.type
                )
            } ?: run { ArrayList<BasicGeometryGridLayout>() }
        } catch (ex: Exception) {
            Logger.debugWithThread("loadBasicGridLayoutItem ex $ex : file $basicShapeDataFile")
            CrashReporter.reportException(Throwable("loadBasicGridLayoutItem ex $ex : item: $item, file ${item?.path}: layout: ${item?.layoutIdOrProductId}"))
            ex.printStackTrace()
            ArrayList()
        } finally {
            closeQuietly(basicShapeDataFile)
        }
    }

    /**
     * The result is null only when a pack item's entry cannot be parsed; other failures give an
     * empty TemplateDetail.
     */
    fun loadShapeLayoutPackageDeferredAsync(
        context: Context,
        item: GridItemInfo,
        pack: GridItemInfo?
    ): Deferred<TemplateDetail?> =
        GlobalScope.async(Dispatchers.Default) {
            loadShapeLayoutPackageInternal(
                context,
                item,
                pack
            )
        }

    /**
     * This does the same work as loadShapeLayoutPackageDeferredAsync: item.resource_type decides
     * pack handling, not the choice of entry point.
     */
    fun loadPackShapeLayoutPackageDeferredAsync(
        context: Context,
        item: GridItemInfo,
        pack: GridItemInfo?
    ): Deferred<TemplateDetail?> =
        GlobalScope.async(Dispatchers.Default) {
            loadShapeLayoutPackageInternal(context, item, pack)
        }


    /**
     * Reads the whole file into memory as UTF-8; failures give an empty string instead of an
     * exception.
     */
    private fun readFileToString(filePath: String): String {
        var fis: BufferedInputStream? = null
        return try {
            fis = BufferedInputStream(FileInputStream(filePath))
            val data = fis.readBytes()
            String(data, charset = Charsets.UTF_8)
        } catch (ex: Exception) {
            Logger.debugWithThread("readFileToString ex $ex: $filePath")
            ex.printStackTrace()
            ""
        } finally {
            closeQuietly(fis)
        }
    }

    /**
     * Unzips the item's asset into .Template/content/<toDirName(productId)>/ under the storage
     * root, then parses the unzipped data file. Pack-shape items come from the localp/ subfolder
     * and need a non-null pack.
     */
    fun loadShapeLayoutPackageInternal(
        context: Context,
        item: GridItemInfo,
        pack: GridItemInfo?
    ): TemplateDetail? {
        Logger.debugWithThread("loadShapeLayoutPackageInternal start item $item")
        val currentProduct =
            StoragePaths.toDirName(item.productId)
        val unzipRootPath = "${StoragePaths.getRootDir()}/.Template/content/"
        val templateUnzipFolderPath = unzipRootPath + currentProduct + "/"
        var templateFile: InputStream? = null
        return try {
            val isShapePack = GridShapeType.PACK_SHAPE.value == item.resource_type
            templateFile = context.assets.open(
                "gridsLayouts/${
                    (if (isShapePack) "localp/" else "")
                }${item.path}"
            )
            if (!ZipUtil.unzipStream(templateFile, templateUnzipFolderPath)) return TemplateDetail()
            val data =
                readFileToString(templateUnzipFolderPath + "/data")
            var shape: TemplateDetail? = null
            data?.run {
                Logger.debugWithThread("loadShapeLayoutPackageInternal parse data")
                shape = if (isShapePack) {
                    // A thrown GridLayoutError.MissingPack is caught below like any other failure
                    // and ends as an empty TemplateDetail.
                    letIfNull(pack) {
                        throw GridLayoutError.MissingPack
                    }
                    parsePackShapePackageInfo(
                        this,
                        templateUnzipFolderPath,
                        item,
                        pack
                    )
                } else {
                    TemplateUtils.parseCollageTemplate(this, templateUnzipFolderPath)
                }
            }
            // Callers must handle both null, from a failed pack-entry parse or a null parser
            // result, and an empty TemplateDetail.
            shape
        } catch (ex: Exception) {
            Logger.debugWithThread("loadShapeLayoutPackageInternal parse data ex $ex, $item")
            ex.printStackTrace()
            CrashReporter.reportException(Throwable("loadShapeLayoutPackageInternal parse data ex $ex, $item"))
            TemplateDetail()
        } finally {
            closeQuietly(templateFile)
        }
    }

    /**
     * Expects data shaped as {"items": {<res_path>: {...}}}; the chosen entry is re-serialized and
     * parsed as a template whose assets sit in the res_path subfolder.
     */
    private fun parsePackShapePackageInfo(
        data: String,
        unzipRootPath: String,
        item: GridItemInfo,
        pack: GridItemInfo?
    ): TemplateDetail? {
        // Parsing is outside the try, so malformed JSON reaches the caller's catch and gives an
        // empty TemplateDetail; a missing items or res_path key is caught here and gives null.
        val json = JsonParser().parse(data)
        return try {
            val items = json.asJsonObject["items"]
            val itemData = items.asJsonObject[item.res_path]
            TemplateUtils.parseCollageTemplate(
                itemData.toString(),
                unzipRootPath + item.res_path + "/"
            )
        } catch (ex: Exception) {
            Logger.debugWithThread("loadShapeLayoutPackageInternal parsePackShapePackageInfo $ex, $item, $unzipRootPath")
            ex.printStackTrace()
            null
        }
    }

    /**
     * Only an IOException from close is swallowed.
     */
    private fun closeQuietly(closeable: InputStream?) =
        try {
            closeable?.close()
        } catch (ignored: IOException) {
            // do nothing
        }

    /**
     * Gson target for the list assets; every field is nullable because absent JSON keys stay null,
     * and the Int-keyed maps take their keys from JSON object names.
     */
    private data class GridInfoPackInternal(
        @SerializedName("packages")
        val packages: HashMap<String, GridItemInfo>?,
        @SerializedName("lists")
        val lists: HashMap<Int, ArrayList<GridItemInfo>>?,
        @SerializedName("image")
        val image: HashMap<Int, ArrayList<GridItemInfo>>?,
        @SerializedName("video")
        val video: HashMap<Int, ArrayList<GridItemInfo>>?,
        @SerializedName("layouts")
        val layouts: HashMap<String, GridItemInfo>?
    )

    /**
     * Any open failure is logged and turned into null, which makes loadLocalLayoutListInternal
     * return its empty pack.
     */
    private fun getAssetInputStream(context: Context, file: String): InputStream? =
        try {
            context.assets.open(file)
        } catch (ex: Exception) {
            Logger.debugWithThread("loadShapeLayoutPackageInternal getAssetInputStream $ex, $file")
            ex.printStackTrace()
            null
        }
}
