package com.bravonex.baselib.stat.event

import com.bravonex.baselib.stat.StatReporter

abstract class BaseReport : StatReporter() {
    /**
     * Both methods pass the event on to StatReporter.
     */
    override fun send() {
        super.send()
    }

    override fun flush() {
        super.flush()
    }
}
