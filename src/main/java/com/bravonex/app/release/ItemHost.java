/*
 * Declares a container of editable items: adding, deleting by guid or all at once, bringing to
 * front, counting by Mode, clearing selection, and access to its photo view and layout.
 */
package com.bravonex.app.release;

import android.view.ViewGroup;

import java.util.List;

public interface ItemHost {
    void addItem(BaseItem photoItem);
    List<BaseItem> getDeconItems();
    PhotoView getPhotoView();
    void clearSelectedStatus();
    int getItemsCount(Mode type);
    void invalidate();
    int getWidth();
    ViewGroup.LayoutParams getLayoutParams();
    void delStickerItem(String guid);
    void bringItemToFront(BaseItem item);
    void delDecoItems();
}
