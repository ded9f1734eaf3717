/*
 * The app's Glide module. registerComponents adds nothing beyond the base class, so Glide's
 * default components apply.
 */
package com.bravonex.glide

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.module.AppGlideModule

class PhotoGlideModule : AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        super.registerComponents(context, glide, registry)
    }
}
