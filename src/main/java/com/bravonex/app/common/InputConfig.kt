package com.bravonex.app.common

/**
 * The keyboard of the text box. With custom input on, the box asks for multi-line text (with
 * capital sentence starts when capSentences is on too), a placeholder text opens empty and the
 * confirmed text moves to the top left; off (the default), the layout's keyboard is used.
 */
object InputConfig {
    @JvmStatic
    var customTextInput = false

    @JvmStatic
    var capSentences = false

    @JvmStatic
    fun isCustomTextInput(): Boolean = customTextInput

    @JvmStatic
    fun isCapSentencesInput(): Boolean = capSentences
}
