package com.bravonex.baselib.helper

/**
 * Callbacks that hand on a result (a missing class: written from its callers).
 */
class ResultHelper {
    interface ResultCallback {
        fun onResult(result: String)
    }
}
