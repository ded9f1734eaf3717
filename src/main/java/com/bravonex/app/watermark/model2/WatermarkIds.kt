/*
 * Fixed special watermark item ids, kept as private constants and exposed only through read-only
 * getters.
 */
package com.bravonex.app.watermark.model2

// Special watermark item ids.
object WatermarkIds {
private const val PRIMARY_ID: Int = 2000

private const val SECONDARY_ID: Int = 2000

private const val ALT_ID: Int = 2001


val primaryId: Int
    get() = PRIMARY_ID

val secondaryId: Int
    get() = SECONDARY_ID

val altId: Int
    get() = ALT_ID
}
