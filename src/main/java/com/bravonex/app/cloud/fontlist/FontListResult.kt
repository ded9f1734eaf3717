/*
 * Outcome of a font list query, tagged with the caller's sessionId so observers can match it to
 * their request. Success holds the decoded FontData list and the preview URL prefix, and Error
 * holds the code and its ApiException. Each subclass writes equals, hashCode and toString by hand
 * over all its fields, as a data class would.
 */
package com.bravonex.app.cloud.fontlist

import com.bravonex.app.api.error.ApiException
import com.bravonex.app.release.font.FontData

sealed class FontListResult {

    class Success(
        val result: ArrayList<FontData>,
        val archiveUrlPrefix: String?,
        val sessionId: String
    ) : FontListResult() {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // Equality needs the same list elements in the same order, the same prefix (two nulls
            // also match) and the same session.
            if (other !is Success) return false
            return result == other.result &&
                    archiveUrlPrefix == other.archiveUrlPrefix &&
                    sessionId == other.sessionId
        }

        override fun hashCode(): Int {
            var hash = result.hashCode()
            // A null prefix adds 0, so objects that equals treats as equal also get equal hashes.
            hash = 31 * hash + (archiveUrlPrefix?.hashCode() ?: 0)
            hash = 31 * hash + sessionId.hashCode()
            return hash
        }

        override fun toString() =
                "SUCCESS(result=$result, archiveUrlPrefix=$archiveUrlPrefix, sessionId=$sessionId)"
    }

    class Error(
        val errorCode: Int,
        val errorException: ApiException,
        val sessionId: String
    ) : FontListResult() {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Error) return false
            return errorCode == other.errorCode &&
                    errorException == other.errorException &&
                    sessionId == other.sessionId
        }

        override fun hashCode(): Int {
            var result = errorCode
            result = 31 * result + errorException.hashCode()
            result = 31 * result + sessionId.hashCode()
            return result
        }

        override fun toString() =
                "ERROR(errorCode=$errorCode, errorException=$errorException, sessionId=$sessionId)"
    }

}
