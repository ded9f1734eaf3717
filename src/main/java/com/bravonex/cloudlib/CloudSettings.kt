package com.bravonex.cloudlib

/**
 * The cloud library's settings (a missing class: written from its caller): what this app
 * supports of the cloud content. It has the filter module, so templates with filters are
 * supported.
 */
class CloudSettings {
    class Config {
        fun isSupportFilter() = true
    }

    val config = Config()

    companion object {
        @JvmField
        val instance = CloudSettings()
    }
}
