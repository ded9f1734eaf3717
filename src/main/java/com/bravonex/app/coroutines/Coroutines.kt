package com.bravonex.app.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.suspendCoroutine

/**
 * Runs a callback-style call as a coroutine of this scope: block starts the call on context and
 * resumes the continuation once with the answer, which the returned Deferred then holds.
 */
fun <T> CoroutineScope.suspendAsync(
    context: CoroutineContext,
    block: (CoroutineContext, Continuation<T>) -> Unit
): Deferred<T> = async(context) {
    suspendCoroutine<T> { cont -> block(context, cont) }
}
