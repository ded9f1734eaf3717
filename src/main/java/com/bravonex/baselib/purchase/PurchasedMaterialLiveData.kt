package com.bravonex.baselib.purchase

import androidx.lifecycle.MutableLiveData
import com.bravonex.app.iab.PurchaseState

/**
 * The purchase state the material lists watch (a missing class: written from its callers); the
 * billing side posts each new PurchaseState into it.
 */
object PurchasedMaterialLiveData {
    private val liveData = MutableLiveData<PurchaseState>()

    @JvmStatic
    fun getPurchasedMaterialLiveData(): MutableLiveData<PurchaseState> = liveData
}
