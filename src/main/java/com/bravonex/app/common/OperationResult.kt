/*
 * Sealed result type whose only shown case, FAIL, holds an error code and an optional cause.
 */
package com.bravonex.app.common

sealed class OperationResult {
    data class FAIL(val errorCode: Int, val exception: Throwable?) : OperationResult() {
        override fun toString(): String {
            return "FAIL(errorCode=$errorCode, exception=$exception)"
        }
    }
}
