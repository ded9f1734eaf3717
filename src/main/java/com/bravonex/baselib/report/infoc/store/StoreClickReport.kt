package com.bravonex.baselib.report.infoc.store

import com.bravonex.baselib.stat.event.BaseReport

/** A way into the store was clicked: from where (source) and which entry (entry). */
class StoreClickReport(private val source: Byte, private val entry: Byte) : BaseReport() {

    override fun toString(): String = "source=$source&entry=$entry"

    companion object {
        @JvmStatic
        fun report(source: Byte, entry: Byte) = StoreClickReport(source, entry).send()
    }
}
