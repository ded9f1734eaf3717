/*
 * Process-wide map guarded by a read-write lock, where put and remove both take the write lock so
 * changes are serialized; the object is also a CoroutineScope backed by MainScope.
 */
package com.bravonex.app.release.text

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.write

object TextCache : CoroutineScope by MainScope() {
  private val cache = HashMap<String, Any>()
  private val lock = ReentrantReadWriteLock()
  fun put(key: String, data: Any):Unit {
    lock.write {
      cache[key] = data
    }
  }
  fun remove(key: String) {
    lock.write {
      if(cache.containsKey(key)) cache.remove(key)
    }
  }
}
