/*
 * Supplies the current EditorView and item host, with listener, full-screen, busy and state-reset
 * controls.
 */
package com.bravonex.app.release;

public interface EditorViewProvider {
    EditorView getEditorView();
    void setListener(ResourceItem listener);
    void setFullScreen(boolean fullScreen);
    ItemHost getItemHost();
    boolean isBusy();
    void clearState();
}
