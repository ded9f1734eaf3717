package com.bravonex.app.watermark.events

/** How a text edit ended, for the one waiting on it: the text was confirmed, or not. */
sealed class EditTextEvent {
    object Success : EditTextEvent()

    object Failure : EditTextEvent()
}
