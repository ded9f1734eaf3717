/*
 * Gives a download a fixed destination file and ignores the response and the request.
 */
package com.bravonex.app.store.ui

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import java.io.File

internal class FontFileProvider(private val path: String) : (Response, Request) -> File {
    override fun invoke(response: Response, request: Request) = File(path)
}
