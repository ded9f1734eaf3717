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
    /** A built-in sticker's drawable. */
    public int resId;
    /** A cut-out's file, or the asset of the panel's add and delete cells. */
    public String imagePath;
    public String thumbnailUrl;
    /** A cut-out the user made, or the add and delete cells of the cut-out page. */
    public boolean isFreeCrop;
}
