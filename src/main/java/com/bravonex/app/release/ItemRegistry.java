/*
 * Keeps one shared set of item lists, split into five kinds, which register replaces all together
 * while it holds the instance's lock.
 */
package com.bravonex.app.release;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the item lists of the PhotoView shown, by kind.
 */
public class ItemRegistry {
    private static ItemRegistry instance;
    private List<BaseItem> picItems = new ArrayList<>();
    private List<BaseItem> textItems = new ArrayList<>();
    private List<BaseItem> decoItems = new ArrayList<>();
    private List<BaseItem> watermarkItems = new ArrayList<>();
    private List<BaseItem> customGridItems = new ArrayList<>();

    /**
     * Creates the single instance on first use; the class lock stops two threads from each
     * building one.
     */
    public static synchronized ItemRegistry getInstance() {
        if (instance == null) {
            instance = new ItemRegistry();
        }
        return instance;
    }

    public synchronized void register(List<BaseItem> picItems, List<BaseItem> textItems, List<BaseItem> decoItems,
                                      List<BaseItem> watermarkItems, List<BaseItem> customGridItems) {
        // The caller's list objects are stored as given, so a null argument replaces the empty
        // default with null.
        this.picItems = picItems;
        this.textItems = textItems;
        this.decoItems = decoItems;
        this.watermarkItems = watermarkItems;
        this.customGridItems = customGridItems;
    }
}
