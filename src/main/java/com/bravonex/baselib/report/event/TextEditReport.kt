package com.bravonex.baselib.report.event

import com.bravonex.baselib.stat.event.BaseReport

/** A change made in a text panel: the panel (source) and what changed (action). */
class TextEditReport(private val source: Byte, private val action: Byte) : BaseReport() {

    override fun toString(): String = "source=$source&act=$action"

    fun report() = send()
}
