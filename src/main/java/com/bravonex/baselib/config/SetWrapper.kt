package com.bravonex.baselib.config

/**
 * Delegates everything to backingSet; size is recomputed with count() instead of being forwarded.
 */
class SetWrapper<T>(val backingSet: MutableSet<T> = mutableSetOf()) : MutableSet<T> by backingSet {
    override val size get() = backingSet.count()
}
