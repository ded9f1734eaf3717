package com.bravonex.app.release.repo

import androidx.lifecycle.t

object RepoBadgeCounter {

    private val counter = t<Int>()

    /**
     * The counter lives on a singleton object, so every caller shares one instance.
     */
    fun getCounter() = counter

    fun reset() {
        counter.a(0)
    }
}
