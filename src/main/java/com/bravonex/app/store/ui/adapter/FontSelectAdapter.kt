/*
 * Resource adapter for font entries that also holds a mutable SparseArray of fonts keyed by int.
 */
package com.bravonex.app.store.ui.adapter

import android.content.Context
import android.util.SparseArray
import com.bravonex.app.resources.font.FontResourceInfo

class FontSelectAdapter(context: Context) :
    BaseResourcesAdapter<FontResourceInfo>(context) {

    var fonts: SparseArray<FontResourceInfo> = SparseArray()
}
