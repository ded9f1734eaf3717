/*
 * Bridges a callback-style block into a Deferred started in GlobalScope with the given context, so
 * it is not cancelled with the caller's scope.
 */
package com.bravonex.app.usage

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.suspendCoroutine

// 将回调式函数包装为在指定上下文中异步执行的 Deferred
suspend fun <T> suspendFuncWrap(
    context: CoroutineContext,
    block: (CoroutineContext, Continuation<T>) -> Unit
): Deferred<T> = GlobalScope.async(context) {
    // Suspends until the block resumes the continuation; if it never does, the Deferred never
    // completes.
    suspendCoroutine<T> { continuation ->
        block(context, continuation)
    }
}
