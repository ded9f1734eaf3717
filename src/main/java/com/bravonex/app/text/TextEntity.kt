/*
 * Mutable text record holding a time range, text content and font name.
 */
package com.bravonex.app.text

class TextEntity {
    var startTime: Long = 0
    var endTime: Long = 0
    var text = ""
    var fontName = ""

    companion object {

    }
}
