package com.bravonex.baselib.premium

import androidx.lifecycle.LiveData
import com.bravonex.app.iab.PurchaseState
import com.bravonex.baselib.purchase.PurchasedMaterialLiveData

/**
 * The purchase state the layout panels watch (a missing class: written from its callers): the
 * one the material lists watch, which the billing side posts into.
 */
object PremiumStateProvider {
    @JvmStatic
    fun get(): LiveData<PurchaseState> = PurchasedMaterialLiveData.getPurchasedMaterialLiveData()
}
