/*
 * Keeps recent text entries, with their attributes serialized as JSON, in a Room database, and
 * mirrors entries it reads into TextCache. Construction starts a channel consumer first and then
 * opens the database on the IO dispatcher. Database methods block on a latch until that open has
 * finished. Saver clients send attribute events through the channel, and the consumer turns stroke
 * on for each one. Both public suspend methods run their database work through asyncWithCallback
 * and await the result.
 */
package com.bravonex.app.release.text

import androidx.lifecycle.ViewModel
import androidx.room.Room
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravonex.app.release.model2.LayerParams
import com.bravonex.app.release.attribute.TextItemAttrib
import com.bravonex.app.release.model3.TextStoreItem
import com.bravonex.app.text.TextDatabase
import com.bravonex.app.text.TextEntity
import com.bravonex.app.usage.suspendFuncWrap as asyncWithCallback
import com.bravonex.baselib.common.TheApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.resume

object TextTemplateViewModel : ViewModel(), CoroutineScope by MainScope() {
    /**
     * Assigned on an IO thread in initDb and read from other threads, which first wait on
     * dbReadyLatch.
     */
    @Volatile
    private var database: TextDatabase? = null
    /**
     * A default Channel() is a rendezvous channel, so each send suspends until the loop in
     * monitorEvent receives it.
     */
    private val channel: Channel<Any> = Channel()
    /**
     * Count of one: after initDb counts down, every later await returns at once.
     */
    private val dbReadyLatch = CountDownLatch(1)

    init {
        monitorEvent()
        initDb()
    }

    data class TextAttribSaverEvent(val id: Long, val type: Int, val attrib: TextItemAttrib)

    /**
     * Each call of the returned function launches a send tagged with the given time and type 0.
     * The cast throws for any LayerParams that is not a TextItemAttrib.
     */
    fun getWaterMarkItemSaverClient(time: Long): (LayerParams) -> Unit = {
        launch {
            channel.send(TextAttribSaverEvent(time, 0, it as TextItemAttrib))
        }
    }

    private fun initDb() {
        launch (Dispatchers.IO) {
            database = Room.databaseBuilder(
                TheApplication.getAppContext(),
                TextDatabase::class.java, "text_database"
            ).build()
            dbReadyLatch.countDown()
        }
    }

    private fun monitorEvent() {
        launch {
            for (evt in channel) {
                if (evt is TextAttribSaverEvent) {
                    // This mutates the instance the sender passed, so anyone else holding that
                    // attrib sees stroke enabled.
                    evt.attrib.apply { enableStroke = true }
                }
            }
        }
    }

    suspend fun setRecentTextItem(text: String, attrib: TextItemAttrib) {
        asyncWithCallback<Long?>(Dispatchers.IO) { _, cont ->
            dbReadyLatch.await()
            val count = database?.getTextDao()?.count()
            // Stays 0 when there is no database or no rows. For example, with 3 stored rows it
            // becomes 3.
            var startTime = 0L
            if (count != null) {
                val items = database?.getTextDao()?.getAll()
                if (items != null && items.isNotEmpty()) {
                    // with 20 or more stored entries, the last listed entry's start time is reused as the key
                    startTime = if (count >= 20) {
                        items[items.size - 1].startTime
                    } else {
                        items.size.toLong()
                    }
                }
            }
            val item = TextEntity()
            item.startTime = startTime
            item.text = text
            item.endTime = System.currentTimeMillis()
            // The attributes are stored as JSON in the fontName column and parsed back in
            // getRecentTextItems.
            item.fontName = Gson().toJson(attrib)
            try {
                val rowId = database?.getTextDao()?.insert(item)
                // Drops any cached item under this key, so the next read rebuilds it from the
                // database.
                TextCache.remove("RecentTextItems_$startTime")
                cont.resume(rowId)
            } catch (e: Exception) {
                // An insert failure resolves to -1 instead of propagating.
                cont.resume(-1L)
            }
        }.await()
    }

    suspend fun getRecentTextItems(): ArrayList<TextStoreItem> {
        val entities = asyncWithCallback<List<TextEntity>?>(Dispatchers.IO) { _, cont ->
            dbReadyLatch.await()
            database?.getTextDao()?.getIds()
            cont.resume(database?.getTextDao()?.getAll())
        }.await()
        val result = ArrayList<TextStoreItem>()
        entities?.forEach {
            val storeItem = TextStoreItem()
            storeItem.itemId = it.startTime
            storeItem.text = it.text
            val type = object : TypeToken<TextItemAttrib>() {}.type
            try {
                val attrib = Gson().fromJson<TextItemAttrib>(it.fontName, type)
                storeItem.attrib = attrib
            } catch (err: Error) {
                // the item is kept without its attributes
            }
            result.add(storeItem)
            // This is the same key format that setRecentTextItem removes.
            val cacheKey = "RecentTextItems_${storeItem.itemId}"
            TextCache.put(cacheKey, storeItem)
        }
        return result
    }

    override fun onCleared() {
        super.onCleared()
    }
}
