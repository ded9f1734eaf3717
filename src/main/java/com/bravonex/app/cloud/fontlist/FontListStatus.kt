/*
 * Same Success/Error split as FontListResult, but a Success carries a list of FontResourceInfo and
 * no URL prefix. Both subclasses compare, hash and print every constructor field, as a data class
 * would.
 */
package com.bravonex.app.cloud.fontlist

import com.bravonex.app.api.error.ApiException
import com.bravonex.app.resources.font.FontResourceInfo

sealed class FontListStatus {

    class Success(
        val result: List<FontResourceInfo>,
        val sessionId: String
    ) : FontListStatus() {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Success) return false
            // The lists are compared with List equality, so element order matters.
            return result == other.result &&
                    sessionId == other.sessionId
        }

        override fun hashCode(): Int {
            var hash = result.hashCode()
            hash = 31 * hash + sessionId.hashCode()
            return hash
        }

        override fun toString() =
                "SUCCESS(result=$result, sessionId=$sessionId)"
    }

    class Error(
        val errorCode: Int,
        val errorException: ApiException,
        val sessionId: String
    ) : FontListStatus() {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Error) return false
            // Error equality relies on ApiException's own equals for the exception field.
            return errorCode == other.errorCode &&
                    errorException == other.errorException &&
                    sessionId == other.sessionId
        }

        override fun hashCode(): Int {
            // The hash combines code, exception and session with the multiplier 31, using the same
            // fields that equals compares.
            var result = errorCode
            result = 31 * result + errorException.hashCode()
            result = 31 * result + sessionId.hashCode()
            return result
        }

        override fun toString() =
                "ERROR(errorCode=$errorCode, errorException=$errorException, sessionId=$sessionId)"
    }

}
