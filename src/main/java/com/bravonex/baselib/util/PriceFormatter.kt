package com.bravonex.baselib.util

/**
 * The price text of a store item (a missing class: written from its callers): "" for no price or
 * a free one, else the price in dollars.
 */
object PriceFormatter {
    @JvmStatic
    fun format(price: String?): String =
            if (price.isNullOrEmpty() || price == "0") "" else String.format("USD $ %s", price)

    @JvmStatic
    fun formatPrice(price: String?): String = format(price)
}
