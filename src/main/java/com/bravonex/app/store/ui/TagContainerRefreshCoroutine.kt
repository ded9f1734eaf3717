package com.bravonex.app.store.ui

import com.google.android.material.tabs.TabLayout
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Waits briefly, then acts on the tab currently held by [tab] on the main thread.
 */
internal suspend fun refreshTagContainer(tab: Ref.ObjectRef<TabLayout.Tab?>) {
    // Waits 100 ms before touching the tab on the main thread; a null tab is skipped.
    delay(100)
    withContext(Dispatchers.Main) {
        tab.element?.select()
    }
}
