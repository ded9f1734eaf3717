/*
 * Outcome of an operation. Success carries a value of any type, and Error carries an error code
 * and an ApiException. Both also carry an optional session id.
 */
package com.bravonex.imagelib.result

import com.bravonex.app.api.error.ApiException

sealed class Result() {

    data class Success<out T>(
        val value: T,
        val sessionId: String = "") : Result() {
        override fun toString(): String = "SUCCESS(result=$value, sessionId=$sessionId)"
    }

    data class Error(
        val errorCode: Int = 0,
        val errorException: ApiException,
        val sessionId: String = "") : Result() {
        override fun toString(): String = "ERROR(" +
                "errorCode=$errorCode" +
                ", errorException=$errorException" +
                ", sessionId=$sessionId" +
                ")"
    }
}
