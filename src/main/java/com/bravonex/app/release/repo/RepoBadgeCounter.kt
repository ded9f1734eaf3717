/*
 * Shares one observable badge count as LiveData; reset posts zero and can be called from any
 * thread.
 */
package com.bravonex.app.release.repo

import androidx.lifecycle.MutableLiveData

object RepoBadgeCounter {

    private val counter = MutableLiveData<Int>()

    fun getCounter() = counter

    fun reset() {
        counter.postValue(0)
    }
}
