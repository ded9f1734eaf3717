/*
 * Turns a ResourceListener callback into the result of a suspended coroutine. Each listener event
 * ends the waiting Continuation: only a non-null success result resumes it normally, and every
 * other path resumes it with an exception.
 */
package com.bravonex.imagelib.filter

import com.bravonex.baselib.config.Logger
import com.bravonex.baselib.resources.ResourceListener
import com.bravonex.baselib.util.alsoIfNotNull
import com.bravonex.baselib.util.letIfNull
import com.bravonex.imagelib.resources.filter.FilterGroupList
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class FilterLoaderCallback(private val continuation: Continuation<FilterGroupList>) : ResourceListener<FilterGroupList> {
    override fun onSuccess(result: FilterGroupList?) {
        Logger.debugWithThread("loadFilter 4")
        // The non-null branch resumes with the list itself, and a null result falls through to the
        // exception on the next statement.
        result.alsoIfNotNull { continuation.resume(result!!) }
        result.letIfNull {
            continuation.resumeWithException(Throwable("failed"))
        }
    }

    override fun onError(errorCode: Int, exception: Exception?) {
        Logger.debugWithThread("loadFilter 5")
        continuation.resumeWithException(Throwable("failed"))
    }

    override fun onFinish() {
        Logger.debugWithThread("loadFilter 6")
        continuation.resumeWithException(Throwable("failed"))
    }

}
