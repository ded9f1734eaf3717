package com.bravonex.baselib.common

import com.bravonex.baselib.AppConfig

/** Whether this is a debug build; the same flag as AppConfig.isDebug. */
fun isDebug(): Boolean = AppConfig.isDebug()
