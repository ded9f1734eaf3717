/*
 * Maps this module's single layout, photo_rab_eltit_tnemgarf, to its generated LayoutBinding, and
 * hands other layouts to the base adapters mapper returned by collectDependencies. A view is
 * accepted only when its tag equals the layout's tag string, and getLayoutId does the reverse
 * lookup from that tag.
 */
package com.bravonex.baselib;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final SparseIntArray LAYOUT_IDS = new SparseIntArray(1);
  static {
    LAYOUT_IDS.put(com.bravonex.baselib.R.layout.photo_rab_eltit_tnemgarf, 1);
  }
  
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // SparseIntArray.get returns 0 for an unknown layout id, so any layout other than the one put
    // in the static block skips the switch and yields null.
    int localizedLayoutId = LAYOUT_IDS.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
          case  1: {
            if ("layout/photo_rab_eltit_tnemgarf_0".equals(tag)) {
              return new com.bravonex.baselib.databinding.LayoutBinding(component, view);
            }
            throw new IllegalArgumentException("The tag for photo_rab_eltit_tnemgarf is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  /**
   * The multi-root variant only checks the first view's tag for the known layout and returns null
   * in every case, because no multi-root binding is mapped here.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = LAYOUT_IDS.get(layoutId);
    if(localizedLayoutId > 0) {
      if(views[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    return "layout/photo_rab_eltit_tnemgarf_0".equals(tag) ? com.bravonex.baselib.R.layout.photo_rab_eltit_tnemgarf : 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only id 0 has a name, "_all"; every other id maps to null.
    return localId == 0 ? "_all" : null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
}
