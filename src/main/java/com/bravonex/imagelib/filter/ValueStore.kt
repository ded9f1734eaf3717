package com.bravonex.imagelib.filter

import java.util.concurrent.ConcurrentHashMap

/**
 * Numeric values keyed by R, each converted on write to the ValueType registered for its key.
 */
class ValueStore<R> {
    private val values = ConcurrentHashMap<R, Number>()

    /**
     * Register a type before the first setValue for that key, because values already stored are
     * not converted again.
     */
    private val typeMap = ConcurrentHashMap<R, ValueType>()

    fun setValueType(key: R, valueType: ValueType) {
        typeMap[key] = valueType
    }

    // Stores the value converted to the type registered for the key, FLOAT when none is registered.
    fun setValue(key: R, value: Number) {
        val valueType = typeMap[key] ?: ValueType.FLOAT
        val converted = when( valueType) {
            is ValueType.IntType -> value.toInt()
            is ValueType.LongType -> value.toLong()
            is ValueType.FLOAT -> value.toFloat()
            is ValueType.DoubleType -> value.toDouble()
        }

        values[key] = converted
    }

    // Falls back to 50 when no value was stored for the key.
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(key : R) : T {
        return (values[key] ?: 50) as T
    }
}
