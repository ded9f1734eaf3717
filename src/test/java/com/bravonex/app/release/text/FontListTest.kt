/*
 * Queries the listed fonts for "s1" and downloads the first one into the font root. After a
 * reload, the downloaded font must come before built-in Pacifico, and the ids, the typefaces and
 * the downloaded-font table must follow that order.
 */
package com.bravonex.app.release.text

import android.provider.Settings
import com.bravonex.app.cloud.fontlist.FontListRepository
import com.bravonex.app.cloud.fontlist.FontListResult
import com.bravonex.app.release.TextTypefaceUtils
import com.bravonex.baselib.common.TheApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URL

/** The downloadable fonts the app server lists, and the font list a downloaded font joins. */
@RunWith(RobolectricTestRunner::class)
class FontListTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun listedFontDownloadsAndComesFirstBeforeTheBuiltInFonts() {
        TheApplication.init(app)
        Settings.System.putString(app.contentResolver, Settings.System.ANDROID_ID, "android-1")
        val result = runBlocking { FontListRepository().queryFontListCo(app, "s1") }
        result as FontListResult.Success
        assertEquals(listOf("DejaVuSansMono-Oblique.ttf", "DejaVuSansMono-BoldOblique.ttf"), result.result.map { it.name })
        assertEquals(listOf(0, 1), result.result.map { it.type })
        assertTrue(result.result.all { (it.size ?: 0) > 0 })

        val fonts = TextTypefaceUtils.getInstance(app)
        File(fonts.rootPath).mkdirs()
        val name = result.result[0].name!!
        // The download URL is the returned prefix joined with the file name, and the file is
        // written under rootPath before reload reads that folder.
        File(fonts.rootPath, name).writeBytes(URL(result.archiveUrlPrefix + name).readBytes())
        fonts.reload()

        assertEquals(listOf("DejaVuSansMono-Oblique", "Pacifico"), fonts.fontList)
        // Pacifico is second in fontList but has id 2, and getTypeface(1) is typefaces[0], so
        // these ids run one above the list indexes.
        assertEquals(2, fonts.getTypefaceId("Pacifico"))
        assertEquals(fonts.typefaces[0], fonts.getTypeface(1))
        // Three parallel lists: names without extension, extensions and full paths.
        assertEquals(listOf(listOf("DejaVuSansMono-Oblique"), listOf("ttf"), listOf(File(fonts.rootPath, name).path)),
            fonts.downloadedFonts)
    }
}
