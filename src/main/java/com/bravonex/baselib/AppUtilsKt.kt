/*
 * Small top-level helpers, seen from Java as AppUtilsKt: dp-to-pixel conversion, null-check
 * extensions, and a bounded byte-array slice.
 */
@file:JvmName("AppUtilsKt")

package com.bravonex.baselib

import android.content.Context
import android.content.Intent
import android.content.res.Resources

fun Int.dpToPx(): Int {
    // Uses the system display density and truncates, e.g. 10 dp at density 2.75 gives 27 px.
    return (this * Resources.getSystem().displayMetrics.density).toInt()
}

fun Any?.runIfNull(block: () -> Unit) = this.also { if (it == null) block() }

fun Any?.runIfNotNull(block: () -> Unit) = this?.also { block() }

/**
 * Returns false instead of throwing when startActivity fails, such as when no activity matches.
 */
fun Context.safeStartActivity(intent: Intent) = try {
    startActivity(intent)
    true
} catch (e: Exception) {
    false
}

// Copies data from startIndex through the clamped endIndex (inclusive); returns data itself when that range is empty.
fun sliceBytes(data: ByteArray, startIndex: Int, endIndex: Int): ByteArray {
    val end = maxOf(0, minOf(data.size - 1, endIndex))
    if (end < startIndex || data.isEmpty()) return data
    return data.sliceArray(startIndex..end)
}

fun Any?.isNull() = this == null

fun Any?.isNotNull() = this != null
