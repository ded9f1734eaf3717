/*
 * Holds one named sticker group: a type value and a list of ResourceItem entries that the
 * constructor creates empty.
 */
package com.bravonex.app.release.sticker;

import com.bravonex.app.release.ResourceItem;

import java.util.ArrayList;
import java.util.List;

public class StickerCategory {

  public List<ResourceItem> items;

  public String name;

  public int type;

  public StickerCategory() {
    this.items = new ArrayList<>();
  }
}
