package com.bravonex.baselib.stat.event

import com.bravonex.baselib.stat.StatReporter

abstract class BaseReport : StatReporter() {
    /**
     * Both methods do nothing, so events built on this class never reach StatReporter.
     */
    override fun send() {

    }

    override fun flush() {

    }
}
