package com.bravonex.baselib.util

/**
 * Runs [block] with [obj] when it is not null and returns [obj].
 */
fun <T, R> alsoIfNotNull(
    obj: T?,
    block: (T) -> R

): T? {
    obj?.run {
        block(this)
        // Returns from the whole function with the non-null object.
        return this
    }

    return null
}

/** The same as [alsoIfNotNull] with the receiver as the object, the form its callers use. */
@JvmName("alsoIfNotNullOnReceiver")
fun <T, R> T?.alsoIfNotNull(block: (T) -> R): T? = alsoIfNotNull(this, block)

/**
 * Runs [block] when [obj] is null. Always returns null.
 */
fun <T, R> alsoIfNull(
    obj: T?,
    block: (T?) -> R
): T? {
    if (obj == null) {
        block(obj)
    }
    // Returns null even when obj was non-null.
    return null
}

/**
 * Runs [block] when [obj] is null and returns [obj].
 */
fun <T, R> letIfNull(
    obj: T?,
    block: (T?) -> R
): T? {
    obj?.run {
        return this
    }
    // Reached only when obj is null, so block always receives null.
    block(obj)
    return null
}

/**
 * Runs [block] with [obj] when it is not null. Always returns null.
 */
fun <T, R> letIfNotNull(
    obj: T?,
    block: (T) -> R
): T? {
    obj?.run {
        block(this)
    }
    return null
}


/**
 * Runs [block] and returns its result when the number is a Long, Int, Byte or Short greater
 * than zero; otherwise returns null.
 */
inline fun <T : Number, R> T.onGT0(block: () -> R): R? {
    // Other Number types such as Double or Float always yield null.
    when (this) {
        is Long -> if (this > 0L) return block()
        is Int -> if (this > 0) return block()
        is Byte -> if (this > 0) return block()
        is Short -> if (this > 0) return block()
    }
    return null
}

// ============== Collections =================

/**
 * Returns a random element of [list]; throws if the list is empty.
 */
fun <T> randomElement(list: Collection<T>): T {
    // Picks a random element via Collection.random(), not the largest one.
    return list.random()
}

/** Receiver form of [letIfNull]: `value.letIfNull { ... }`. */
@JvmName("letIfNullExt")
fun <T, R> T?.letIfNull(block: (T?) -> R): T? = letIfNull(this, block)
