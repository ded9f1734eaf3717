/*
 * Callback that receives a result object, optional none-card ids and a post-process flag.
 */
package com.bravonex.app.release

interface ResultCallback {
    fun onResult(obj: Any?, noneCardIds: IntArray?, postProcess: Boolean)
}
