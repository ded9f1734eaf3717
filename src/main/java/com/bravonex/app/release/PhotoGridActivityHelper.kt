/*
 * Loads the template detail for a shape grid item from a local layout repository, either directly
 * or through a coroutine that reports back via a PackageCallback. Both async entry points work the
 * same way. A null item reports onEmpty at once on the caller's thread. Otherwise a coroutine on
 * the main dispatcher awaits the repository's deferred result and calls onResult with a non-null
 * detail or onEmpty with null. Each call builds its own repository, so calls share no state.
 */
package com.bravonex.app.release

import android.content.Context
import com.bravonex.app.common.LocalGridLayoutRepository
import com.bravonex.app.grids.GridItemInfo
import com.bravonex.baselib.config.Logger
import com.bravonex.cloudlib.template.TemplateDetail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Runs the load on the caller's thread and returns its result directly; plItem is passed through
 * and may be null.
 */
fun getShapeGridPackage(context: Context, item: GridItemInfo, plItem: GridItemInfo?): TemplateDetail? {
    val repo = LocalGridLayoutRepository()
    return repo.loadShapeLayoutPackageInternal(context, item, plItem)
}

fun loadShapeGridPackage(context: Context, item: GridItemInfo?, plItem: GridItemInfo?, callback: PackageCallback?){
    item ?: run {
        callback?.onEmpty()
        return
    }

    // GlobalScope ties the job to no caller lifecycle. Dispatchers.Main means await suspends
    // without blocking the UI thread, and both callbacks run on the main thread.
    val job = GlobalScope.launch(Dispatchers.Main) {
        Logger.debugWithThread("loadShapeGridPackage start kt-co")
        val repo = LocalGridLayoutRepository()
        val detail: TemplateDetail? = repo.loadShapeLayoutPackageDeferredAsync(
            context,
            item, plItem).await()
        Logger.debugWithThread("loadShapeGridPackage end kt-co")
        detail?.let {
            callback?.onResult(it)
        } ?: let {
            callback?.onEmpty()
        }

        Logger.debugWithThread("loadShapeGridPackage kt-co done $detail")

    }
    // Runs when the job ends for any reason, including cancellation or failure, so this log line
    // appears even if no callback fired.
    job.invokeOnCompletion {
        Logger.debugWithThread("loadShapeGridPackage kt-co invokeOnCompletion ")
    }
}

fun loadPackShapeGridPackage(context: Context, item: GridItemInfo?, plItem: GridItemInfo?, callback: PackageCallback?, customIds: HashSet<String>?){
    item ?: run {
        callback?.onEmpty()
        return
    }

    val job = GlobalScope.launch(Dispatchers.Main) {
        Logger.debugWithThread("loadPackShapeGridPackage start kt-co")
        val repo = LocalGridLayoutRepository()
        // Follows the same flow as loadShapeGridPackage but calls the pack variant of the
        // repository load.
        val detail: TemplateDetail? = repo.loadPackShapeLayoutPackageDeferredAsync(
            context,
            item, plItem).await()
        Logger.debugWithThread("loadPackShapeGridPackage end kt-co")
        detail?.let {
            callback?.onResult(it)
        } ?: let {
            callback?.onEmpty()
        }

        Logger.debugWithThread("loadPackShapeGridPackage kt-co done $detail")

    }
    job.invokeOnCompletion {
        Logger.debugWithThread("loadPackShapeGridPackage kt-co invokeOnCompletion ")
    }
}
