package com.bravonex.app.release

/** The placeholder texts of the text templates, which a text box opens empty with custom input. */
object TextDefaults {
    const val DEFAULT_TEXT_PRIMARY = "TEXT"
    const val DEFAULT_TEXT_SECONDARY = "YOUR TEXT"
    const val DEFAULT_TEXT_TERTIARY = "TEXT HERE"
}
