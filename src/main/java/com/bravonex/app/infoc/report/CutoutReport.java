package com.bravonex.app.infoc.report;

/**
 * Report values of the cut-out tool (a missing class: written from its callers). The sticker panel
 * is the one entry that opens the cut-out from the editor.
 */
public class CutoutReport {

    /** The cut-out was opened from the sticker panel. */
    public static final byte ENTRY_STICKER_PANEL = 1;

    public static byte getEntrySource() {
        return ENTRY_STICKER_PANEL;
    }
}
