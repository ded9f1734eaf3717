/*
 * Pairs an optional value with a data source code and prints itself as Gson JSON.
 */
package com.bravonex.baselib.sns.data.response

import com.google.gson.Gson

data class ResponseWithDataSource<T>(
    var value: T? = null,
    val dataSource: Int
) {
    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
}
