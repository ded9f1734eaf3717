/*
 * Runs the inline text editor for watermark name and social items. Each start method launches a
 * main-thread coroutine that builds a text item from the host and seeds it with the current text.
 * It then suspends until the host dialog completes, reads the text back and strips line breaks.
 * Non-empty text is written into the item, posted to the host as an event and offered on
 * eventChannel. onCleared cancels the scope, dropping pending edits.
 */
package com.bravonex.app.watermark.viewmodel

import androidx.lifecycle.ViewModel
import com.bravonex.app.release.EditorHost
import com.bravonex.app.release.Mode
import com.bravonex.app.release.textitem.TextItem2
import com.bravonex.app.usage.suspendFuncWrap as suspendWrap
import com.bravonex.app.watermark.createTextItemFromView
import com.bravonex.app.watermark.stripLineBreaks
import com.bravonex.app.watermark.model.WaterMarkNameItem
import com.bravonex.app.watermark.model.WaterMarkSocialItem
import com.bravonex.app.watermark.model2.ItemType
import com.bravonex.app.watermark.events.EditTextEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class WaterMarkUIViewModel : ViewModel(), CoroutineScope by MainScope() {

    /**
     * Carries (type code, item kind, new text). offer does not suspend, and on this unbuffered
     * channel a triple is delivered only if a receiver is already waiting.
     */
    val eventChannel= Channel<Triple<Int, ItemType, String>>()

    fun startNameItemTextEditor(item: WaterMarkNameItem, photoViewContainer: EditorHost) {

        launch {
            // A null text item ends the coroutine with no edit and no event.
            val textItem = createTextItemFromView(item.context, photoViewContainer)
                ?: return@launch

            textItem.setText(item.watermarkName)


            // The returned event is ignored; the edited text is read from textItem itself.
            awaitEditorResult(textItem, photoViewContainer).await()
            val result = textItem.text
            val textWithoutLineBreaks = stripLineBreaks(result)
            if (!textWithoutLineBreaks.isNullOrEmpty()){
                //Name updattion
                item.updateText(textWithoutLineBreaks)
                item.watermarkName = textWithoutLineBreaks
            }


            // Style is reapplied even when the edit came back empty.
            item.applyStyle()
            if (!textWithoutLineBreaks.isNullOrEmpty())
            {
                //Name updattion
                photoViewContainer.postEvent(12289,item)
                eventChannel.offer(Triple(item.watermarkType,ItemType.Text,textWithoutLineBreaks))
            }


        }


    }

    fun startSocialItemTextEditor(item: WaterMarkSocialItem, photoViewContainer: EditorHost) {

        launch {
            val textItem =
                createTextItemFromView(item.context, photoViewContainer)
                    ?: return@launch

            textItem.setText(item.labelText)


            awaitEditorResult(textItem, photoViewContainer).await()
            val result = textItem.text
            val textWithoutLineBreaks = stripLineBreaks(result)
            // Unlike the name editor, style is applied before the new label is written.
            item.applyStyle()
            if (!textWithoutLineBreaks.isNullOrEmpty()){
                item.labelText = textWithoutLineBreaks
                item.setFontPath(item.labelText)
                item.applyWatermark(false,4000,null)
                item.updateTransform()
            }

            if (!textWithoutLineBreaks.isNullOrEmpty())
            {
                photoViewContainer.postEvent(12290,item)
                eventChannel.offer(Triple(item.infoType,ItemType.Sticker,item.labelText))
            }

        }

    }

    private suspend fun awaitEditorResult(
        textItem: TextItem2,
        photoViewContainer: EditorHost?
    ): Deferred<EditTextEvent> = suspendWrap(this.coroutineContext) { _, cont ->
            photoViewContainer?.showDialog(textItem,cont, false, Mode.Failed)

    }

    override fun onCleared() {
        super.onCleared()
        // The scope is a separate MainScope, not tied to the ViewModel lifecycle, so without this
        // cancel launched editor coroutines would outlive the ViewModel.
        cancel()
    }

}
