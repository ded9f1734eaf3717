/*
 * Loads, caches and stores watermark item lists and their per-item attributes as Gson JSON, and
 * builds default lists when stored data cannot be parsed. The init block calls loadAttribRepos,
 * which reads four attribute maps (logo, name, social, original) into memory. After that, each
 * save method updates its map and serializes the whole map again, and each get method returns a
 * copy rather than the cached object. Logo, name and social item lists are parsed on every load
 * and written back whole on every save. persistAndReset filters saved items by premium status,
 * clears logo and name content, and rebuilds the maps.
 */
package com.bravonex.app.watermark.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravonex.app.R
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.pref.PrefClassProperty
import com.bravonex.app.release.attribute.AlphaItemAttrib
import com.bravonex.app.release.model2.LayerParams
import com.bravonex.app.release.attribute.TextItemAttrib
import com.bravonex.app.watermark.model.WaterMarkSaveItem
import com.bravonex.app.watermark.model2.ImageItem
import com.bravonex.app.watermark.model2.ItemType
import com.bravonex.app.watermark.model2.ResourceItem
import com.bravonex.app.watermark.model2.StickerItem2
import com.bravonex.app.watermark.model2.TextItem2
import com.bravonex.app.watermark.model2.WatermarkIds
import com.bravonex.baselib.isNull
import com.bravonex.baselib.watermark.WatermarkInfo

/**
 * As a Kotlin object, the cached maps and lists here form one instance shared by every caller in
 * the process.
 */
object WatermarkRepository {
    /**
     * Holds exactly one entry in every branch, so index 0 is always present for
     * createWatermarkInfo. Both mode checks return false as written, so the last branch, with
     * scale 0.26, is the one built.
     */
    private val defaultInfos: ArrayList<ResourceItem> by lazy {
        if (isLimitedMode()) {
            arrayListOf(
                ResourceItem(
                    999,
                    R.drawable.photo_enon_kramretaw_gp_gmi,
                    R.drawable.photo_enon_kramretaw_gp_gmi,
                    0.13f
                )
            )
        } else if (isTrialMode()) {
            arrayListOf(
                ResourceItem(
                    999,
                    R.drawable.photo_enon_kramretaw_gp_gmi,
                    R.drawable.photo_enon_kramretaw_gp_gmi,
                    0.21f
                )
            )
        } else {
            arrayListOf(
                ResourceItem(
                    999,
                    R.drawable.photo_enon_kramretaw_gp_gmi,
                    R.drawable.photo_enon_kramretaw_gp_gmi,
                    0.26f
                )
            )
        }
    }

    /**
     * Copies id, thumbnail, resource and scale from the single default entry into a new
     * WatermarkInfo.
     */
    fun createWatermarkInfo(): WatermarkInfo {
        return WatermarkInfo(
            defaultInfos[0].id,
            defaultInfos[0].thumbResId,
            defaultInfos[0].resId,
            defaultInfos[0].scale
        )
    }

    // social item ids that stay available to non-premium users
    private val defaultIds: ArrayList<Int> by lazy {
        arrayListOf(
            4002,
            4009,
            4004,
            4008,
            4010,
            4011
        )
    }

    /**
     * Returns a new list, but it holds the same ResourceItem objects, so changing an element
     * changes the shared default.
     */
    fun copyWatermarkInfos(): ArrayList<ResourceItem> {
        val out: ArrayList<ResourceItem> = arrayListOf()
        defaultInfos.forEach {
            out.add(it)
        }

        return out
    }

    /**
     * Stored social items get their resId refreshed from this list in loadSocialItems. Its order
     * is display order, not id order.
     */
    private val defaultSocialItems: ArrayList<StickerItem2> by lazy {
        arrayListOf(
            StickerItem2(4009, "", R.drawable.photo_kotkit_mw, "", 0.3f),
            StickerItem2(4001, "", R.drawable.photo_20_margatsni_mw, "", 0.3f),
            StickerItem2(4000, "", R.drawable.photo_10_margatsni_mw, "", 0.3f),
            StickerItem2(4010, "", R.drawable.photo_enil_mw, "", 0.3f),
            StickerItem2(4011, "", R.drawable.photo_tahcew_mw, "", 0.3f),
            StickerItem2(4003, "", R.drawable.photo_ppastahw_mw, "", 0.3f),
            StickerItem2(4005, "", R.drawable.photo_koobecaf_mw, "", 0.3f),
            StickerItem2(4006, "", R.drawable.photo_ebutuoy_mw, "", 0.3f),
            StickerItem2(4007, "", R.drawable.photo_rettiwt_mw, "", 0.3f),
            StickerItem2(4004, "", R.drawable.photo_enohp_mw, "", 0.3f),
            StickerItem2(4008, "", R.drawable.photo_liam_mw, "", 0.3f)
        )
    }

    fun persistAndReset() {
        // drop saved items a non-premium user may not keep
        val saved = loadSavedItems()
        val pro = IabUtils.isPremiumUser()
        val newSaved: ArrayList<WaterMarkSaveItem> = arrayListOf()
        saved?.forEach {
            // For a non-premium user, a sticker is kept only when isLockedId is true for its id,
            // meaning the id is in defaultIds. For example, 4009 is kept and 4001 is dropped.
            if (!pro && it.style == ItemType.Sticker && !isLockedId(it.itemId)) {
                return@forEach
            }
            // A non-premium user keeps only the two text items with secondaryId or altId.
            if (!pro && (it.style == ItemType.Text) && (it.itemId != WatermarkIds.secondaryId) && (it.itemId != WatermarkIds.altId)) {
                return@forEach
            }
            // An image is kept for a non-premium user only in limited mode and only with id 5000.
            // Since isLimitedMode returns false, no image survives here.
            if (!pro && (it.style == ItemType.Image) && (!isLimitedMode() || it.itemId != 5000)) {
                return@forEach
            }

            //otherwise add it
            newSaved.add(it)
        }

        saveSavedItems(newSaved)

        // Passing false means the stored list is returned as parsed, with no positions blanked.
        val logoItems = loadLogoItems(false, arrayListOf())
        logoItems?.forEach {
            if (isLimitedMode() && it.id == 5000) {
                return@forEach
            }
            // Clears the image paths and resets the attribute for every logo except 5000 in
            // limited mode. saveLogoAttrib serializes the whole logo map once per item.
            it.imagePath = ""
            it.thumbImagePath = ""
            saveLogoAttrib(it.id, AlphaItemAttrib())
        }
        saveLogoItems(logoItems)

        val nameItems = loadNameItems()
        nameItems?.forEach {
            // Names with secondaryId or altId keep their text and attributes. All other names are
            // blanked and given a fresh TextItemAttrib.
            if (it.isSecondaryId() || it.isAltId()) {
                //do nothing
            } else {
                it.name = ""
                it.thumbImagePath = ""
                saveNameAttrib(it.id, TextItemAttrib())
            }
        }
        saveNameItems(nameItems)

        // Overwrites both the social attribute string and the social item list.
        setSocialWaterMarkAttribString2("")
        socialNameJsonString = ""

        // Nulling the repos first matters because loadAttribRepos only assigns a repo when parsing
        // succeeds. Without this, a failed parse would keep the old map instead of falling back to
        // an empty one. originalRepo is not nulled, so it keeps its old map if its parse throws.
        logoRepo = null
        nameRepo = null
        socialRepo = null
        loadAttribRepos()
    }

    /**
     * Relies on the init block having run loadAttribRepos, so the repos are non-null. The new
     * default attribute replaces any existing one and is saved at once.
     */
    fun initLogoAttrib(itemId: Int) {
        logoRepo!!.data[itemId] = AlphaItemAttrib()

        saveLogoAttrib(itemId, logoRepo!!.data[itemId]!!)
    }

    fun initSocialAttrib(itemId: Int) {
        socialRepo!!.data[itemId] = TextItemAttrib()

        saveSocialAttrib(itemId, socialRepo!!.data[itemId]!!)
    }

    fun initNameAttrib(itemId: Int) {
        nameRepo!!.data[itemId] = TextItemAttrib()

        saveNameAttrib(itemId, nameRepo!!.data[itemId]!!)

    }

    /**
     * The map is changed before serializing, so the in-memory value is set even when toJson throws
     * and the exception is swallowed.
     */
    fun saveSocialAttrib(itemId: Int, attrib: TextItemAttrib) {

        socialRepo!!.data[itemId] = attrib
        try {
            setSocialWaterMarkAttribString2(Gson().toJson(socialRepo!!))
        } catch (ex: Exception) {

        }
    }

    fun getSocialAttrib(itemId: Int): TextItemAttrib? {
        // The is-check returns null both for a missing id and for a value of another type. The
        // copy means a caller's edits reach the map only through saveSocialAttrib.
        if (socialRepo!!.data[itemId] is TextItemAttrib) {
            // hand out a copy made by a JSON round trip
            val stored = socialRepo!!.data[itemId] as TextItemAttrib as LayerParams
            val gson = Gson()
            val json = gson.toJson(stored)
            val copy: LayerParams = gson.fromJson(json, TextItemAttrib::class.java)
            return copy as TextItemAttrib
        }

        return null
    }

    /**
     * Assigned only by loadAttribRepos and nulled in persistAndReset; every non-null assertion
     * below depends on that.
     */
    private var socialRepo: WaterMarkStyleMapResponseV2? = null
    private val socialNameJsonDelegate = PrefClassProperty(
        WatermarkRepository::class.java,
        String::class.java,
        ""
    )
    private var socialNameJsonString by socialNameJsonDelegate

    fun saveNameAttrib(itemId: Int, attrib: TextItemAttrib) {

        nameRepo!!.data[itemId] = attrib
        try {
            setNameWaterMarkAttribString2(Gson().toJson(nameRepo!!))
        } catch (ex: Exception) {

        }
    }

    fun getNameAttrib(itemId: Int): TextItemAttrib? {
        if (nameRepo!!.data[itemId] is TextItemAttrib) {
            // hand out a copy made by a JSON round trip
            val stored = nameRepo!!.data[itemId] as TextItemAttrib as LayerParams
            val gson = Gson()
            val json = gson.toJson(stored)
            val copy: LayerParams = gson.fromJson(json, TextItemAttrib::class.java)
            return copy as TextItemAttrib
        }

        return null
    }

    /**
     * Same pattern as saveSocialAttrib: set the map entry, then serialize the whole logo map.
     */
    fun saveLogoAttrib(itemId: Int, attrib: AlphaItemAttrib) {

        logoRepo!!.data[itemId] = attrib
        try {
            setLogoWaterMarkAttribString2(Gson().toJson(logoRepo!!))
        } catch (ex: Exception) {

        }
    }

    fun getLogoAttrib(itemId: Int): AlphaItemAttrib? {
        if (logoRepo!!.data[itemId] is AlphaItemAttrib) {
            // hand out a copy made by a JSON round trip
            val stored = logoRepo!!.data[itemId] as AlphaItemAttrib as LayerParams
            val gson = Gson()
            val json = gson.toJson(stored)
            val copy: LayerParams = gson.fromJson(json, AlphaItemAttrib::class.java)

            return (copy as AlphaItemAttrib)
        }

        return null
    }

    fun saveOriginalAttrib(itemId: Int, attrib: AlphaItemAttrib) {

        originalRepo!!.data[itemId] = attrib
        try {
            setOriginalWaterMarkAttribString2(Gson().toJson(originalRepo!!))
        } catch (ex: Exception) {

        }
    }

    /**
     * Reads originalRepo, which persistAndReset never clears, so its entries survive a reset
     * unless its stored string changes.
     */
    fun getOriginalAttrib(itemId: Int): AlphaItemAttrib? {
        if (originalRepo!!.data[itemId] is AlphaItemAttrib) {
            // hand out a copy made by a JSON round trip
            val stored = originalRepo!!.data[itemId] as AlphaItemAttrib as LayerParams
            val gson = Gson()
            val json = gson.toJson(stored)
            val copy: LayerParams = gson.fromJson(json, AlphaItemAttrib::class.java)
            return (copy as AlphaItemAttrib)
        }

        return null
    }

    private var logoRepo: WaterMarkTextMapResponse? = null


    private val logoJsonDelegate = PrefClassProperty(
        WatermarkRepository::class.java,
        String::class.java,
        ""
    )
    private var logoJsonString by logoJsonDelegate

    private var originalRepo: WaterMarkTextMapResponseV2? = null

    private var nameRepo: WaterMarkStyleMapResponse? = null
    private val nameJsonDelegate = PrefClassProperty(
        WatermarkRepository::class.java,
        String::class.java,
        ""
    )
    private var nameJsonString by nameJsonDelegate

    /**
     * This must stay below the repo declarations. Property initializers and init blocks run in
     * textual order, so a later `= null` initializer would wipe the loaded maps.
     */
    init {
        loadAttribRepos()
    }

    private fun createDefaultLogoItems(): ArrayList<ImageItem> {
        val out: ArrayList<ImageItem> = arrayListOf()
        // Builds ten empty logos with ids 5000 through 5009.
        for (i in 0..9) {
            out.add(
                ImageItem(
                    i + 5000
                )
            )
        }

        return out
    }

    private fun createDefaultNameItems(): ArrayList<TextItem2> {
        val out: ArrayList<TextItem2> = arrayListOf()

        for (i in 0..9) {
            val item = TextItem2(i)

            // Position 0 gets secondaryId, position 1 gets altId, and positions 2 through 9 get
            // primaryId+2 through primaryId+9, so primaryId+0 and primaryId+1 are never assigned.
            // Every item gets the same scale.
            if (i == 0) {
                item.id = WatermarkIds.secondaryId
                item.scale = 0.03889f
            } else if (i == 1) {
                item.id = WatermarkIds.altId
                item.scale = 0.03889f
            } else {
                item.id = WatermarkIds.primaryId + i
                item.scale = 0.03889f
            }
            out.add(item)
        }

        return out
    }

    fun copySocialItems(): ArrayList<StickerItem2> {
        val out: ArrayList<StickerItem2> = arrayListOf()

        defaultSocialItems.forEach {
            out.add(it)
        }

        return out
    }

    /**
     * Ids below 4000 return null early. Any other id with no match, such as 4012, also returns
     * null.
     */
    fun findSocialItem(itemId: Int): StickerItem2? {
        // Looks up by id, since defaultSocialItems is not in id order from 4000; for example
        // 4009 is first.
        val id = itemId - 4000
        if (id < 0) {
            return null
        }

        return defaultSocialItems.firstOrNull { it.id == itemId }
    }

    fun loadLogoItems(
        expectedMatchCount: Boolean,
        notEmptyListIndex: ArrayList<Int>
    ): ArrayList<ImageItem> {

        // An empty index list with expectedMatchCount set returns fresh defaults without reading
        // storage.
        if (expectedMatchCount && notEmptyListIndex.size == 0) {
            return createDefaultLogoItems()
        }

        val type = object : TypeToken<ArrayList<ImageItem>>() {}.type
        try {
            val items: ArrayList<ImageItem> = Gson().fromJson(logoJsonString, type)
            val out: ArrayList<ImageItem> = arrayListOf()
            for (i in 0 until items.size) {
                val item = items[i]
                // Ids are reassigned from position, so stored ids are ignored. For example, the
                // third stored entry always becomes 5002.
                item.id = 5000 + i
                // With expectedMatchCount set, any position not in notEmptyListIndex is replaced
                // by a blank item. For example, three stored items with index list [1] give blank
                // 5000, stored 5001 and blank 5002.
                if (expectedMatchCount && !notEmptyListIndex.contains(i)) {
                    out.add(ImageItem(item.id))
                } else {
                    out.add(item)
                }
            }

            return out
        } catch (ex: Exception) {
            // On any exception the defaults are written back, so the next load parses them instead
            // of failing again.
            val items = createDefaultLogoItems()

            val itemString = Gson().toJson(items)
            logoJsonString = itemString

            return items
        }
    }

    fun saveLogoItems(items: ArrayList<ImageItem>) {
        try {
            val itemString = Gson().toJson(items)
            logoJsonString = itemString
        } catch (ex: Exception) {

        }
    }

    fun loadNameItems(
        expectedMatchCount: Boolean = false
    ): ArrayList<TextItem2> {

        // True returns defaults and leaves the stored name list untouched.
        if (expectedMatchCount) {
            return createDefaultNameItems()
        }

        val type = object : TypeToken<ArrayList<TextItem2>>() {}.type
        try {
            val items: ArrayList<TextItem2> = Gson().fromJson(nameJsonString, type)
            return items
        } catch (ex: Exception) {
            val items = createDefaultNameItems()

            val itemString = Gson().toJson(items)
            nameJsonString = itemString

            return items
        }
    }

    fun saveNameItems(items: ArrayList<TextItem2>) {
        try {
            val itemString = Gson().toJson(items)
            nameJsonString = itemString
        } catch (ex: Exception) {

        }
    }

    fun loadSocialItems(
        expectedMatchCount: Boolean = false
    ): ArrayList<StickerItem2> {

        if (expectedMatchCount) {
            return copySocialItems()
        }

        val type = object : TypeToken<ArrayList<StickerItem2>>() {}.type
        try {
            val items: ArrayList<StickerItem2> = Gson().fromJson(socialNameJsonString, type)
            // Items whose id matches no default keep the stored resId. The inner loop has no
            // break, so with duplicate default ids the last match would win.
            for (i in 0 until items.size) {
                val item = items[i]
                // take the resource id from the current default item
                for (j in 0 until defaultSocialItems.size) {
                    val default = defaultSocialItems[j]
                    if (default.id == item.id) {
                        item.resId = default.resId
                    }
                }
            }

            return items
        } catch (ex: Exception) {
            val items = copySocialItems()

            val itemString = Gson().toJson(items)
            socialNameJsonString = itemString

            return items
        }
    }

    fun saveSocialItems(items: ArrayList<StickerItem2>) {
        try {
            val itemString = Gson().toJson(items)
            socialNameJsonString = itemString
        } catch (ex: Exception) {

        }
    }

    /**
     * Checks membership in defaultIds. For example, 4004 gives true and 4000 gives false.
     */
    fun isLockedId(id: Int): Boolean {
        return defaultIds.contains(id)
    }

    fun isLimitedMode(): Boolean {
        return false
    }

    fun isTrialMode(): Boolean {
        return false
    }

    fun saveSavedItems(items: ArrayList<WaterMarkSaveItem>) {
        try {
            // The list is wrapped in WaterMarkListResponse so that loadSavedItems can parse the
            // same shape back.
            val container = WaterMarkListResponse(items)
            val json = Gson().toJson(container)
            setWaterMarkSavedItemsString2(json)
        } catch (ex: java.lang.Exception) {

        }
    }

    fun loadSavedItems(): ArrayList<WaterMarkSaveItem>? {

        val type = object : TypeToken<WaterMarkListResponse>() {}.type
        return try {
            val container: WaterMarkListResponse =
                Gson().fromJson(getWaterMarkSavedItemsString2(), type)

            // Each attribute string is decoded by id range: 4000–4999 as text, 5000–5999 as alpha,
            // primaryId through primaryId+999 as text, and everything else as alpha. The earlier
            // ranges are checked first, so they win if they overlap the primaryId range. For
            // example, 4009 yields a TextItemAttrib and 5003 an AlphaItemAttrib.
            container.data?.forEach {
                // A bad attribute string for one item is swallowed, so that item keeps whatever
                // attrib it was parsed with and the rest still load.
                try {
                    if (it.itemId >= 4000 && it.itemId <= 4999) {
                        it.attrib = Gson().fromJson(it.attribString, TextItemAttrib::class.java)
                    } else if (it.itemId >= 5000 && it.itemId <= 5999) {
                        it.attrib = Gson().fromJson(it.attribString, AlphaItemAttrib::class.java)
                    } else {
                        if (it.itemId >= WatermarkIds.primaryId && it.itemId <= WatermarkIds.primaryId + 999) {
                            it.attrib =
                                Gson().fromJson(it.attribString, TextItemAttrib::class.java)

                        } else {
                            it.attrib =
                                Gson().fromJson(it.attribString, AlphaItemAttrib::class.java)
                        }
                    }
                } catch (ex: java.lang.Exception) {

                }
            }

            // This can return null when the parsed container has no data list. Only a failure of
            // the whole parse gives an empty list.
            container.data
        } catch (ex: java.lang.Exception) {
            arrayListOf()
        }
    }

    private fun loadAttribRepos() {
        //key- itemId, value - attrib
        val type = object : TypeToken<WaterMarkTextMapResponse>() {}.type
        try {
            logoRepo =
                Gson().fromJson(getLogoWaterMarkAttribString2(), type)
        } catch (ex: java.lang.Exception) {

        }
        // A repo is replaced by an empty map when isNull() reports it missing, for example after a
        // parse exception left it null.
        if (logoRepo.isNull()) {
            logoRepo =
                WaterMarkTextMapResponse(hashMapOf())
        }

        val type2 = object : TypeToken<WaterMarkStyleMapResponse>() {}.type
        try {
            nameRepo =
                Gson().fromJson(getNameWaterMarkAttribString2(), type2)

        } catch (ex: java.lang.Exception) {

        }
        if (nameRepo.isNull()) {
            nameRepo =
                WaterMarkStyleMapResponse(hashMapOf())
        }

        val type3 = object : TypeToken<WaterMarkStyleMapResponseV2>() {}.type
        try {
            socialRepo =
                Gson().fromJson(getSocialWaterMarkAttribString2(), type3)
        } catch (ex: java.lang.Exception) {

        }
        if (socialRepo.isNull()) {
            socialRepo =
                WaterMarkStyleMapResponseV2(hashMapOf())
        }

        val type4 = object : TypeToken<WaterMarkTextMapResponseV2>() {}.type
        try {
            originalRepo =
                Gson().fromJson(getOriginalWaterMarkAttribString2(), type4)
        } catch (ex: java.lang.Exception) {

        }
        if (originalRepo.isNull()) {
            originalRepo = WaterMarkTextMapResponseV2(hashMapOf())
        }
    }
}
