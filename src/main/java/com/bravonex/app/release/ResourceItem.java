package com.bravonex.app.release;

import com.bravonex.app.resources.sticker.StickerInfo;

/**
 * One sticker image of a pack as the sticker lists show it (a missing class: written from its
 * callers): the pack, the image's path or URL and its place in the pack.
 */
public class ResourceItem {
    public String packageName;
    public String imageUrl;
    public StickerInfo stickerInfo;
    public int index;
    public boolean hasStickerInfo;
    public int sourceType;
    public boolean isOnline;
}
