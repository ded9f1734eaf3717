package com.bravonex.baselib.util

import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Unpacks a zip stream (a missing class: written from its caller).
 */
object ZipUtil {
    /** Writes every entry under destDir; entries that would land outside it are skipped. */
    @JvmStatic
    fun unzipStream(input: InputStream?, destDir: String): Boolean {
        if (input == null) return false
        return try {
            val root = File(destDir).canonicalFile
            ZipInputStream(input).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    val out = File(root, entry.name).canonicalFile
                    if (out.toPath().startsWith(root.toPath())) {
                        if (entry.isDirectory) {
                            out.mkdirs()
                        } else {
                            out.parentFile?.mkdirs()
                            out.outputStream().use { zip.copyTo(it) }
                        }
                    }
                    entry = zip.nextEntry
                }
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
