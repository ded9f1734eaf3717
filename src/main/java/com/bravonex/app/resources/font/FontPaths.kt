/*
 * Resolves where a font file lives under the typeface root path, and reports an archive's state as
 * a small integer code. FontResourceInfo uses getInfoPath as its download path and
 * checkArchiveState to confirm its archive.
 */
package com.bravonex.app.resources.font

import com.bravonex.app.release.TextTypefaceUtils
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.resources.ResourceUtils
import java.io.File

object FontPaths {

    fun getInfoPath(info: FontResourceInfo): String {
        val themeResource = TextTypefaceUtils.getInstance(TheApplication.getAppContext().applicationContext)
        // A null fileName is joined as the text "null" by Kotlin string concatenation, so the
        // result is never null.
        return themeResource.getRootPath() + File.separator + info.fileName
    }

    // 2 when every element exists in the directory, 5 when one is missing, 1 when there is no directory
    fun checkArchiveState(versionCode: Int, archivePath: String, elements: Array<String>): Int {
        if (File(archivePath).isDirectory) {
            // An empty elements array passes this check, so an existing directory with nothing
            // listed still yields 2.
            if (elements.all { ResourceUtils.fileExists(archivePath, it) }) {
                return 2
            }
            return 5
        }
        return 1
    }

}
