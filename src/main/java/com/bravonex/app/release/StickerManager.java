package com.bravonex.app.release;

/**
 * Frees what a sticker holds once the user deletes it from the canvas.
 */
public class StickerManager {
    private static StickerManager instance;

    public static synchronized StickerManager getInstance() {
        if (instance == null) {
            instance = new StickerManager();
        }
        return instance;
    }

    public void removeSticker(StickerItem item) {
        if (item != null) {
            item.recycle();
        }
    }
}
