package com.bravonex.app.store.ui

import com.b.a.a.a.s
import com.b.a.a.a.w
import java.io.File

/**
 * Ignores both arguments and always points the download at the same file built from path.
 */
internal class FontFileProvider(private val path: String) : (w, s) -> File {
    override fun invoke(response: w, request: s) = File(path)
}
