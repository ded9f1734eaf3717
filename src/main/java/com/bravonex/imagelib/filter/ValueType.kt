/*
 * Marks the numeric kind that a setting value is registered with.
 */
package com.bravonex.imagelib.filter

sealed class ValueType {
    object IntType: ValueType()
    object LongType: ValueType()
    object FLOAT: ValueType()
    object DoubleType: ValueType()
}
