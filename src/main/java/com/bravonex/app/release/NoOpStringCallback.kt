/*
 * Accepts a string result callback and discards the result without acting on it.
 */
package com.bravonex.app.release

import com.bravonex.baselib.helper.ResultHelper

internal object NoOpStringCallback : ResultHelper.ResultCallback {
    override fun onResult(result: String) {

    }
}
