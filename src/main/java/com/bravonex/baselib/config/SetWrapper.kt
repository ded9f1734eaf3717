package com.bravonex.baselib.config

/**
 * Delegates everything to lhm; size is recomputed with count() instead of being forwarded.
 */
class SetWrapper<T>(val lhm: MutableSet<T> = mutableSetOf()) : MutableSet<T> by lhm {
    override val size get() = lhm.count()
}
