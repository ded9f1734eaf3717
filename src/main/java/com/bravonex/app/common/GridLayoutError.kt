package com.bravonex.app.common

/**
 * Why a grid layout package cannot be read (a missing class: written from its caller).
 */
sealed class GridLayoutError(message: String) : Exception(message) {
    /** A pack shape layout was asked for without its pack. */
    object MissingPack : GridLayoutError("the shape's pack is missing")
}
