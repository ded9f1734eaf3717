package com.bravonex.cloudlib

/**
 * The template library's access to app services (a missing class: written from its caller,
 * TemplateUnlockDialog).
 */
object CloudModule {
    private val premiumHelper = PremiumHelper()

    fun getPremiumHelper(): PremiumHelper = premiumHelper
}
