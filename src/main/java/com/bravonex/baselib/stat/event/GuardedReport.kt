/*
 * Forwards send and flush to StatReporter behind a local enable flag, which is set to null when
 * false so that the let block skips the super call.
 */
package com.bravonex.baselib.stat.event

import com.bravonex.baselib.stat.StatReporter

abstract class GuardedReport : StatReporter() {
    override fun send() {
        var enable: Boolean? = true
        // The flag starts true, so this branch is not taken and the super call goes ahead.
        if (enable == false) {
            enable = null
        }
        enable?.let {
            super.send()
        }
    }

    override fun flush() {
        var enable: Boolean? = true
        if (enable == false) {
            enable = null
        }
        enable?.let {
            super.flush()
        }
    }
}
