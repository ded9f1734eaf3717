/*
 * Sealed outcome of a layouts query: Success holds the package list, while Error pairs a code with
 * its ApiException.
 */
package com.bravonex.app.cloud.layouts

import com.bravonex.app.api.error.ApiException

sealed class CloudLayoutsResult {
    data class Success(var result: List<CloudLayoutsPackage>) : CloudLayoutsResult()
    data class Error(val errorCode: Int, val errorException: ApiException) : CloudLayoutsResult()
}
