/*
 * Coroutine exception handler whose context key is chosen by the caller; every exception handed to
 * it is logged at debug level with a fixed prefix and otherwise dropped.
 */
package com.bravonex.app.cloud.fontlist

import com.bravonex.baselib.config.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class CoroutineErrorHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Logger.debug(
            "FontListRepository coroutine got ex " + exception
        )
    }
}
