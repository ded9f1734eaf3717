/*
 * Keeps one process-wide grid layout pack, built by merging a free and a payed list, and serves
 * reads from it while reporting progress through loadState. loadLayouts loads the pair of lists,
 * opens initLatch, merges them with mergeListAsync and publishes the result as gridPack. A
 * purchase observer set up in init calls recheckPurchase, which reruns the same merge with the new
 * purchase state. Both paths share one fair single-permit semaphore, so merges run one at a time.
 * Readers wait up to two seconds on layoutsLatch and then read gridPack under gridLock.
 */
package com.bravonex.app.common

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import com.bravonex.app.cloud.layouts.CloudLayoutsPackage
import com.bravonex.app.cloud.layouts.CloudLayoutsResult
import com.bravonex.app.grids.GridInfoPack
import com.bravonex.app.grids.GridItemInfo
import com.bravonex.app.grids.GridLayouts
import com.bravonex.app.iab.PremiumService
import com.bravonex.app.iab.PurchaseState
import com.bravonex.app.release.model3.CustomGridLayout
import com.bravonex.baselib.config.CrashReporter
import com.bravonex.baselib.config.Logger
import com.bravonex.baselib.purchase.PurchasedMaterialLiveData
import com.bravonex.baselib.resources.ResourceStateUtils
import com.bravonex.baselib.util.alsoIfNotNull
import com.bravonex.baselib.util.onGT0
import com.bravonex.baselib.runIfNotNull
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import java.util.ArrayList
import java.util.HashMap
import java.util.TreeSet
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/**
 * Holds the grid layout pack merged from the free and payed lists,
 * keyed by layout count, and the cloud layouts.
 * Load state is observable through live data.
 */
object LayoutResourcesViewModel : LifecycleOwner {

    /** The object as the Java callers name it. */
    @JvmField
    val instance = this


    /**
     * Latest purchased-materials value, passed to isLockedForUser during each merge; it stays null
     * until the live data holds a value.
     */
    private var purchaseInfo: PurchaseState? = null

    /**
     * lifecycle registry
     */
    private val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)

    /**
     * pair(free list, payed list)
     */
    @Volatile
    private var gridPackPair: Pair<GridInfoPack, GridInfoPack>? = null


    /**
     * Pack served to all readers. Load and recheck replace it as a whole and only after a
     * successful merge, so readers see either the old pack or the new one; before that it is an
     * empty pack keyed "EMPTY_PACK_KEY".
     */
    @Volatile
    private var gridPack: GridInfoPack = GridInfoPack(HashMap(), HashMap(), HashMap(), HashMap(), "EMPTY_PACK_KEY")


    /**
     * Fair lock taken by the read methods; waiting readers acquire it in arrival order.
     */
    private var gridLock: Lock = ReentrantLock(true)

    /**
     * Sentinel that mergeListAsync returns on failure. Callers compare it by identity (===), so it
     * must stay a separate instance from the initial gridPack.
     */
    private var defaultGridPack: GridInfoPack =
        GridInfoPack(HashMap(), HashMap(), HashMap(), HashMap(), "EMPTY_PACK_KEY")


    //observer
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    /**
     * Layouts latch
     * Make sure the valid package resource loaded
     */
    @Volatile
    private var layoutsLatch: CountDownLatch? = null


    /**
     * Opened once the first pair of lists is stored, or when the load ends with an error. The
     * merge and the recheck wait on it so they never read gridPackPair before the first load.
     */
    @Volatile
    private var initLatch: CountDownLatch = CountDownLatch(1)

    /**
     * Guards creation of layoutsLatch, so concurrent loadLayouts calls create only one latch.
     */
    private val syncLock = Object()


    /**
     * Shared empty result returned for unknown types, missing counts and interrupted reads; every
     * such caller receives this same instance.
     */
    private val EMPTY_GRID_LAYOUTS = GridLayouts(arrayListOf())
    /**
     * One fair permit: the load and every recheck run their merge and publish steps one at a time,
     * in arrival order.
     */
    private val workSemaphore = Semaphore(1, true)

    /**
     * Layout state
     */
    private val loadState = MutableLiveData<LayoutResult>()

    /**
     * Returns the mutable live data itself, so any caller can also post to it.
     */
    fun getLoadState(): MutableLiveData<LayoutResult> {
        return loadState
    }


    /**
     * Receives uncaught failures from coroutines launched in appScope; it logs them and reports
     * them instead of letting them reach the default handler.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, e ->
        Logger.error("LayoutResourcesViewModel app scope exception $e")
        CrashReporter.reportException(Throwable("LayoutResourcesViewModel app scope exception $e"))
    }

    /**
     * Independent coroutine scope not bind to UI
     */
    private val appScope: CoroutineScope = GlobalScope + exceptionHandler

    /**
     * Cloud Layouts
     */
    private val layoutsLiveData = MutableLiveData<List<CloudLayoutsPackage>>()

    /**
     * cloud layout live data
     */
    fun getLayoutsLiveData(): MutableLiveData<List<CloudLayoutsPackage>> {
        return layoutsLiveData
    }


    /**
     * LifecycleRegistry state changes and LiveData setValue must happen on the main thread, so
     * setup is launched on Dispatchers.Main.
     */
    init {
        GlobalScope.launch(Dispatchers.Main) {
            //start lifecycle
            loadState.value = LayoutResult.Idle
            // Moves through CREATED and STARTED to RESUMED one step at a time. LiveData observers
            // owned by this object only receive values while it is at least STARTED, and in this
            // code it never leaves RESUMED.
            lifecycleRegistry.currentState = Lifecycle.State.CREATED
            lifecycleRegistry.currentState = Lifecycle.State.STARTED
            lifecycleRegistry.currentState = Lifecycle.State.RESUMED
            //watch the purchased list
            observePurchasedInfo()
        }
    }


    /**
     * The latch is created only on the first call and never replaced. Later calls count down a
     * latch that is already open, so getGridLayouts stops waiting after the first load.
     */
    fun loadLayouts(context: Context) {
        synchronized(syncLock) {
            if (layoutsLatch == null) {
                layoutsLatch = CountDownLatch(1)
            }
        }
        appScope.launch(Dispatchers.Default) {
            Logger.error("LayoutResourcesViewModel start kt-co workSem: " + workSemaphore.queueLength)
            try {
                // Work that comes after the initial merge, such as a recheck that reached the
                // semaphore first, finishes before this load replaces gridPackPair.
                workSemaphore.acquire()
                //load first
                val loadResult =
                    LocalGridLayoutRepository().loadLayoutListWithDeferredAsync(context).await()
                gridPackPair = loadResult
                //store the first loaded list
                initLatch.countDown()
                loadState.postValue(LayoutResult.Loading)
                //then merge and build the grid pack
                val currentPack = mergeListAsync().await()
                // Identity check: only the defaultGridPack sentinel counts as failure. On failure
                // the current gridPack is kept and Failure(1, null) is posted.
                if (currentPack === defaultGridPack) {
                    Logger.error("LayoutResourcesViewModel kt-co invalid grid pack data result")
                    //merge fail error
                    loadState.postValue(LayoutResult.Failure(1, null))
                } else {
                    //reset current package list
                    gridPack = currentPack
                    loadState.postValue(LayoutResult.Ready)
                }
                Logger.error("LayoutResourcesViewModel kt-co done")
            } catch (e: Exception) {
                Logger.error("LayoutResourcesViewModel loadLayouts cause exception $e")
                CrashReporter.reportException(Throwable("LayoutResourcesViewModel loadLayouts cause exception $e"))
            } finally {
                // CountDownLatch ignores extra countdowns. Repeating it here opens the latch even
                // when the load threw before reaching the first countDown, so waiting rechecks
                // don't block forever.
                initLatch.countDown()
                layoutsLatch?.countDown()
                workSemaphore.release()
                Logger.error("LayoutResourcesViewModel kt-co done release semaphore")
            }
        }.invokeOnCompletion {
            Logger.error("LayoutResourcesViewModel kt-co invokeOnCompletion")
        }
    }

    /**
     * Cloud layout first loading
     */
    fun initCloudLayouts(context: Context) {
        val repository = CloudGridLayoutRepository()
        val cloudLayoutsLiveData = repository.getLayouts()
        // Only Success results are forwarded; other results leave layoutsLiveData with its
        // previous value. LiveData.observe must be called on the main thread, so callers of
        // initCloudLayouts must call it there.
        cloudLayoutsLiveData.observe(this, { layoutsResult ->
            when (layoutsResult) {
                is CloudLayoutsResult.Success -> {
                    layoutsLiveData.postValue(layoutsResult.result)
                }
                else -> {}
            }
        })
        repository.loadLayoutListWithJob(context)
    }

    /**
     * observe the purchased materials
     * If changed, store them and rebuild the grid pack
     */
    private fun observePurchasedInfo() {
        // Stores the current value first; the observer then receives that same value on
        // registration because the owner is already RESUMED, so a recheck runs at least once
        // whenever a value exists.
        purchaseInfo = PurchasedMaterialLiveData.getPurchasedMaterialLiveData().value
        PurchasedMaterialLiveData.getPurchasedMaterialLiveData().observe(this, { value ->
            purchaseInfo = value
            recheckPurchase()
        })
    }

    private fun recheckPurchase() {
        appScope.launch(Dispatchers.Default) {
            Logger.error("LayoutResourcesViewModel start recheck purchase")
            // Waits for the latch before taking the semaphore. If a recheck held the only permit
            // while waiting for the latch, loadLayouts could never acquire the permit to open it.
            initLatch.await()
            Logger.error("LayoutResourcesViewModel start recheck purchase wait done")
            try {
                workSemaphore.acquire()
                loadState.postValue(LayoutResult.Loading)
                // rebuild current list
                val currentPack = mergeListAsync().await()
                if (currentPack === defaultGridPack) {
                    Logger.error("LayoutResourcesViewModel recheck purchase invalid grid pack data result")
                    //merge fail error
                    loadState.postValue(LayoutResult.Failure(1, null))
                } else {
                    //reset current package list
                    gridPack = currentPack
                    loadState.postValue(LayoutResult.Ready)
                }
                Logger.error("LayoutResourcesViewModel recheck purchase done")
            } catch (e: Exception) {
                Logger.error("LayoutResourcesViewModel recheck purchase cause exception $e")
                CrashReporter.reportException(Throwable("LayoutResourcesViewModel recheck purchase cause exception $e"))
            } finally {
                workSemaphore.release()
                Logger.error("LayoutResourcesViewModel recheck purchase done release semaphore")
            }
        }
    }


    /**
     * Merge the free and payed lists into a new grid pack
     * key - layout count
     * value - layouts
     */
    private fun mergeListAsync() = GlobalScope.async(Dispatchers.Default) {
        // Runs in GlobalScope rather than appScope, so any exception surfaces at the caller's
        // await and is caught by that caller's catch block.
        Logger.error("LayoutResourcesViewModel kt-co mergeListWithPolicy1Async await latch")
        //waiting for the first loaded lists
        initLatch.await()
        Logger.error("LayoutResourcesViewModel kt-co mergeListWithPolicy1Async")
        // lateinit: if neither block below assigns result, reading it at the end throws, and the
        // caller's catch treats that as a failed merge.
        lateinit var result: GridInfoPack
        alsoIfNotNull(gridPackPair) {
            result = defaultGridPack
        }
        runIfNotNull {
            //order (free, payed)
            val (freeList, payedList) = gridPackPair!!
            // Each merged pack gets a fresh random string in the position where the empty packs
            // hold their key. isCurrentPack compares against that key, so every merge makes
            // earlier keys stale.
            val uuid = UUID.randomUUID().toString()
            Logger.error("LayoutResourcesViewModel kt-co mergeListWithPolicy1Async uuid $uuid")
            //build the package list
            val tempGridInfoPack = GridInfoPack(HashMap(), HashMap(), HashMap(), HashMap(), uuid)
            val filteredKeys = TreeSet<String>()
            val premiumPayInfo = PremiumService.getIns().premiumPayInfo
            // associateTo overwrites existing keys, so a payed package with the same key as a free
            // one replaces it. The same rule applies to the layouts merged below.
            freeList.packages.entries.associateTo(tempGridInfoPack.packages) { it.key to it.value }
            payedList.packages.entries.associateTo(tempGridInfoPack.packages) { it.key to it.value }
            // Collects the keys of packages that are both in a downloadable state and locked for
            // this user. Payed image items whose product_id is in this set are left out below.
            tempGridInfoPack.packages.filter {
                ResourceStateUtils.isDownloadableState(it.value.type) and
                        ResourceStateUtils.isLockedForUser(it.value.product_id, 0, purchaseInfo, premiumPayInfo)
            }.mapTo(filteredKeys) { it.key }
            freeList.layouts.entries.associateTo(tempGridInfoPack.layouts) { it.key to it.value }
            payedList.layouts.entries.associateTo(tempGridInfoPack.layouts) { it.key to it.value }
            // Walks every layout count seen in any of the four maps, so a count that exists only
            // for video still gets processed.
            for (imageCount in freeList.image.keys union payedList.image.keys union
                    freeList.video.keys union payedList.video.keys) {
                //split the free images: the first (at most 3) ones, then the rest
                val firstCount = Math.min(3, freeList.image[imageCount]?.size ?: 0)
                // Splits the free images into the first min(3, size) items and the rest. For
                // example, five free items a to e give [a, b, c] and [d, e].
                val freeImagePair: Pair<List<GridItemInfo>, List<GridItemInfo>>? =
                    freeList.image[imageCount]?.let { layouts ->
                        val first = ArrayList<GridItemInfo>()
                        val rest = ArrayList<GridItemInfo>()
                        var index = 0
                        for (info in layouts) {
                            if (index < firstCount) {
                                first.add(info)
                            } else {
                                rest.add(info)
                            }
                            index++
                        }
                        Pair(first, rest)
                    }
                val freeImages =
                    if ((freeImagePair!!.first is MutableList<*>) and (freeImagePair.second is MutableList<*>)) {
                        // Both halves are built as ArrayLists above, so this branch reuses them.
                        // The payed items added below therefore go straight into the first half's
                        // list.
                        freeImagePair as Pair<MutableList<GridItemInfo>, MutableList<GridItemInfo>>
                    } else {
                        Pair(
                            ArrayList<GridItemInfo>().apply { addAll(freeImagePair.first) },
                            ArrayList<GridItemInfo>().apply { addAll(freeImagePair.second) }
                        )
                    }
                val imageLayouts = ArrayList<GridItemInfo>()
                if (payedList.image.containsKey(imageCount)) {
                    //payed items not in the filtered keys go after the first free ones
                    val payedImagePair =
                        payedList.image[imageCount]?.partition { filteredKeys.contains(it.product_id) }
                    val unfilteredPayed = payedImagePair?.second
                    freeImages.first.addAll(unfilteredPayed!!)
                    // Order is the first free items, then the kept payed items, then the remaining
                    // free items. With free a to e and payed [p, q] where q is filtered, the
                    // result is a, b, c, p, d, e.
                    imageLayouts.addAll(freeImages.first)
                    imageLayouts.addAll(freeImages.second)
                } else {
                    imageLayouts.addAll(freeImages.first)
                    imageLayouts.addAll(freeImages.second)
                }
                imageLayouts.size.onGT0 {
                    tempGridInfoPack.image[imageCount] = GridLayouts(imageLayouts)
                }
                val freeVideoCount = freeList.video[imageCount]?.size ?: 0
                // The cut is the whole list size, so every free video lands in first and rest
                // stays empty. Video layouts keep the free list's order and no payed video items
                // are added.
                val freeVideoPair = freeList.video[imageCount]?.let { layouts ->
                    val first = ArrayList<GridItemInfo>()
                    val rest = ArrayList<GridItemInfo>()
                    var index = 0
                    for (info in layouts) {
                        if (index < freeVideoCount) {
                            first.add(info)
                        } else {
                            rest.add(info)
                        }
                        index++
                    }
                    Pair(first, rest)
                }
                val videoLayouts = ArrayList<GridItemInfo>()
                videoLayouts.addAll(freeVideoPair!!.first)
                videoLayouts.addAll(freeVideoPair.second)
                videoLayouts.size.onGT0 {
                    tempGridInfoPack.video[imageCount] = GridLayouts(videoLayouts)
                }
            }
            // Publishing happens in the caller; here the new pack is only returned.
            result = tempGridInfoPack
            result
        }
        result
    }


    /**
     * Resolve the grid info
     * if need, return the internal item info
     */
    fun resolveGridItem(itemInfo: GridItemInfo): GridItemInfo {
        try {
            gridLock.lockInterruptibly()
            var packages: Map<String, GridItemInfo> ?= null
            // Looks up by product_id. When the current pack knows the product, its own entry is
            // returned in place of the caller's copy.
            if (gridPack.packages.containsKey(itemInfo.product_id)) {
                packages = gridPack.packages
            }
            if (packages != null) {
                return packages[itemInfo.product_id]!!
            }
            return itemInfo
        } catch (e: Exception) {
            //do nothing, interrupt
            return itemInfo
        } finally {
            gridLock.unlock()
        }
    }


    /**
     * get all packages
     */
    fun getPackages(): HashMap<String, GridItemInfo> {
        try {
            gridLock.lockInterruptibly()
            // Returns the current pack's own map, not a copy. After a later merge replaces
            // gridPack, this map no longer changes.
            return gridPack.packages
        } catch (e: Exception) {
            //do nothing, interrupt
            return hashMapOf()
        } finally {
            gridLock.unlock()
        }
    }


    /**
     * check the pack is current pack
     */
    fun isCurrentPack(packKey: String): Boolean {
        try {
            gridLock.lockInterruptibly()
            // Until a merge succeeds, gridPack's key is "EMPTY_PACK_KEY", so only that exact
            // string matches.
            if(packKey == gridPack.packKey) {
                return true
            }
            return false
        } catch (e: Exception) {
            //do nothing, interrupt
            return false
        } finally {
            gridLock.unlock()
        }
    }


    /**
     * Get grid layouts by type and layout count
     * @param type - [Int] layout type
     * @param layoutsCount - [Int] layout count
     */
    fun getGridLayouts(type: Int, layoutsCount: Int): GridLayouts {
        Logger.error("LayoutResourcesViewModel getGridLayoutsWithCount $layoutsCount, waiting...valid list")
        // Blocks the calling thread for at most 2000 ms. The await result is ignored, so after a
        // timeout the method reads whatever gridPack holds, which may still be the empty initial
        // pack.
        if(null != layoutsLatch) {
            try {
                layoutsLatch?.await(2000, TimeUnit.MILLISECONDS)
            } catch (e: Exception) {
                Logger.error("LayoutResourcesViewModel getGridLayoutsWithCount $layoutsCount, waiting...valid list cause exception $e")
                CrashReporter.reportException(Throwable("LayoutResourcesViewModel getGridLayoutsWithCount $layoutsCount, waiting...valid list cause exception $e"))
            }
        } else{
            // loadLayouts has not run yet, so there is nothing to wait for; the read goes ahead at
            // once and the call is reported.
            Logger.error("LayoutResourcesViewModel getGridLayoutsWithCount not enter load layout yet...")
            CrashReporter.reportException(Throwable("LayoutResourcesViewModel getGridLayoutsWithCount not enter load layout yet"))
        }
        Logger.error("LayoutResourcesViewModel getGridLayoutsWithCount countDown valid wait done")
        var layoutResult: GridLayouts
        try {
            gridLock.lockInterruptibly()
            layoutResult =
                when (type) {
                    // Type 0 reads the image map and type 1 the video map, keyed by layout count;
                    // for example, getGridLayouts(0, 4) returns the merged image list for count 4.
                    0 -> (gridPack.image)?.get(layoutsCount) ?: EMPTY_GRID_LAYOUTS
                    1 -> (gridPack.video)?.get(layoutsCount) ?: EMPTY_GRID_LAYOUTS
                    else -> EMPTY_GRID_LAYOUTS
                }
        } catch (e: Exception) {
            //do nothing, it will return empty result
            layoutResult = EMPTY_GRID_LAYOUTS
        } finally {
            gridLock.unlock()
        }
        return layoutResult

    }

    /**
     * Custom Grid Layout Info
     */
    private val customGridLayouts = HashMap<String, CustomGridLayout>()

    /**
     * put custom grid layout info when resolving products
     */
    fun putCustomGridLayout(pkgName: String, customGridLayout: CustomGridLayout) {
        // A later put with the same pkgName replaces the earlier entry; getCustomGridLayout
        // returns null for names never put.
        customGridLayouts[pkgName] = customGridLayout;
    }

    /**
     * get custom grid layout info
     * @param pkgName - product id
     */
    fun getCustomGridLayout(pkgName: String) = customGridLayouts[pkgName]

    /**
     * Returns the count key of the first image list containing an item with the same id, or 0 when
     * none does. If the id appears under several counts, the HashMap's iteration order decides
     * which one is returned.
     */
    fun findImageCount(gridItemInfo: GridItemInfo): Int {
        gridPack.image.forEach{(key, layouts) ->
            layouts.forEach {
                if (it.id == gridItemInfo.id) {
                    return key
                }
            }
        }
        return 0
    }


}
