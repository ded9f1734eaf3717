/*
 * Builds a content event serialized as position, content type, act, page and content id query
 * pairs; without equals or hashCode overrides, two events compare by identity.
 */
package com.bravonex.baselib.stat.event

import com.bravonex.baselib.stat.StatReporter

class ContentEvent(
    private val position: Byte,
    private val contentType: Byte,
    private val act: Byte,
    private val page: Byte,
    private val contentId: String) : StatReporter() {

    override fun toString(): String {
        return "position=$position&content_type=$contentType&act=$act&page=$page&content_id=$contentId"
    }

    companion object
}
