package com.bravonex.app.watermark.data

import com.bravonex.app.watermark.model2.WatermarkIds

/** Name watermarks up to this id (the two fixed ones) are free to a user who has not paid. */
fun freeNameItemLimit(): Int = WatermarkIds.altId
