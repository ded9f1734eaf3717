package com.bravonex.app.release;

import java.util.ArrayList;

/**
 * The photo picker of the main page's edit, grid, scrapbook and batch jobs.
 */
public class PhotoSelectorActivity extends ImageSelectorBase {

    @Override
    protected String getLayoutStyleName() {
        return "ImageSelector";
    }

    /** The media of the tab shown, in the order the preview pages through them. */
    public ArrayList<AbstractItemHolder.ItemData> getItemList() {
        return itemsForTab(getCurrentTab());
    }
}
