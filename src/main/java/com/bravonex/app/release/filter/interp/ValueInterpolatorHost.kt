/*
 * Maps a number linearly from one range onto another and clamps the result, all inside the
 * companion so no host instance is needed. The extension properties turn any Number into a
 * primitive. minOf and maxOf pick a primitive min or max by the receiver's runtime type, and
 * interpolate uses them to clamp its result to the target range.
 */
package com.bravonex.app.release.filter.interp

import com.bravonex.imagelib.filter.FilterCatalog
import kotlin.math.max
import kotlin.math.min

class ValueInterpolatorHost(private var filter: FilterCatalog? = null) {

    companion object ValueInterpolator {
        private val <T : Number> T.asDouble: Double
            get() = this.toDouble()

        private val <T : Number> T.asFloat: Float
            get() = this.toFloat()

        private val <T : Number> T.asInt: Int
            get() = this.toInt()

        private val <T : Number> T.asLong: Long
            get() = this.toLong()

        /**
         * Dispatches on the receiver's runtime type and casts other to that same type, so an Int
         * receiver with a Long other throws ClassCastException, and Short, Byte or any other
         * Number throws NumberFormatException.
         */
        private fun <T : Number> T.minOf(other: T): T {
            return when (this) {
                is Double -> min(this, other as Double) as T
                is Float -> min(this, other as Float) as T
                is Int -> min(this, other as Int) as T
                is Long -> min(this, other as Long) as T
                else -> throw NumberFormatException("unsupport")
            }
        }

        private fun <T : Number> T.maxOf(other: T): T {
            return when (this) {
                is Double -> max(this, other as Double) as T
                is Float -> max(this, other as Float) as T
                is Int -> max(this, other as Int) as T
                is Long -> max(this, other as Long) as T
                else -> throw NumberFormatException("unsupport")
            }
        }


        // Maps value from [start, end] onto [toStart, toEnd] in the number type of toStart,
        // clamped to the target range.
        fun <T : Number, R : Number> interpolate(start: T, end: T, value: T, toStart: R, toEnd: R): R {
            // Fraction of the way from start to end, computed in Double; a value outside [start,
            // end] gives a fraction below 0 or above 1, which the final clamp absorbs.
            val interpolator = (value.asDouble - start.asDouble) / (end.asDouble - start.asDouble)
            val diffFilterValue = when (toStart) {
                is Double -> (toEnd.asDouble - toStart.asDouble)
                is Float -> (toEnd.asFloat - toStart.asFloat)
                is Int -> (toEnd.asInt - toStart.asInt)
                is Long -> (toEnd.asLong - toStart.asLong)
                else -> throw NumberFormatException("unsupport")
            }
            // Int example: start 0, end 100, value 57, target 0..10 gives 0.57 * 10 + 0 = 5.7,
            // truncated to 5; value 150 gives 15, which minOf cuts to 10. toEnd must share
            // toStart's runtime type for the clamp casts to succeed.
            return when (toStart) {
                is Double -> interpolator * diffFilterValue.asDouble + toStart.asDouble
                is Float -> (interpolator * diffFilterValue.asFloat + toStart.asFloat).toFloat()
                is Int -> (interpolator * diffFilterValue.asInt + toStart.asInt).toInt()
                is Long -> (interpolator * diffFilterValue.asLong + toStart.asLong).toLong()
                else -> throw NumberFormatException("unsupport")
            }.minOf(toEnd).maxOf(toStart) as R
        }
    }
}
