/*
 * Lets an implementor build an instance from a Context, or return null.
 */
package com.bravonex.app.release.textitem

import android.content.Context

interface Factory<T> {
    fun create(context: Context): T?
}
