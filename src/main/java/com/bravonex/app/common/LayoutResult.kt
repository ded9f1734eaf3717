/*
 * A sealed set of layout-loading states, where Failure carries a code and a cause.
 */
package com.bravonex.app.common

sealed class LayoutResult {

    // loading finish
    object Ready: LayoutResult()

    object Idle: LayoutResult()

    object Loading: LayoutResult()

    data class Failure(val errorCode: Int,
                    val exception: Throwable?): LayoutResult()
}
