package com.bravonex.app.store.ui

import com.bravonex.app.cloud.fontlist.FontListStatus

/**
 * Font list callback that ignores every status it receives.
 */
internal object EmptyFontListCallback : (FontListStatus) -> Unit {

    override fun invoke(status: FontListStatus) {
    }
}
