/*
 * Data binding lookup for this module's seven bound layouts. layoutIds maps a layout resource id
 * to a local constant from 1 to 7. tagLayoutIds maps a root-view tag of the form layout/<name>_0
 * back to the resource id. getDataBinder checks that the view's tag matches the requested layout
 * and builds that layout's binding class. It throws on a missing or mismatched tag and returns
 * null for layouts it does not know. collectDependencies lists the library mappers this one is
 * combined with.
 */
package com.bravonex.app;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bravonex.app.databinding.VideoThumbBindingImpl;
import com.bravonex.app.databinding.BgmPanelBindingImpl;
import com.bravonex.app.databinding.MainBindingImpl;
import com.bravonex.app.databinding.ProgressOverlayBindingImpl;
import com.bravonex.app.databinding.EditTextBindingImpl;
import com.bravonex.app.databinding.SplashBindingImpl;
import com.bravonex.app.databinding.TextToolBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ViewBinderMapper extends DataBinderMapper {
  /**
   * The local constants start at 1 because SparseIntArray.get returns 0 for an absent key, and
   * getDataBinder reads 0 as a layout that is not handled here.
   */
  private static final int LAYOUT_PHOTO_METI_BMUHT_OEDIV = 1;
  private static final int LAYOUT_PHOTO_MGB_PUPOP_OEDIV_TNEMGARF = 2;
  private static final int LAYOUT_PHOTO_NIAM = 3;
  private static final int LAYOUT_PHOTO_RABSSERGORP = 4;
  private static final int LAYOUT_PHOTO_TIDE_TXET_TNEMGARF = 5;
  private static final int LAYOUT_PHOTO_WEIV_RETUO_HSALPS_DA_EVITAN = 6;
  private static final int LAYOUT_PHOTO_WEN_TIDE_TXET_TNEMGARF = 7;
  private static final SparseIntArray layoutIds;
  static {
    // Initial capacity 7, one entry per layout below.
    layoutIds = new SparseIntArray(7);
    layoutIds.put(R.layout.photo_meti_bmuht_oediv, LAYOUT_PHOTO_METI_BMUHT_OEDIV);
    layoutIds.put(R.layout.photo_mgb_pupop_oediv_tnemgarf, LAYOUT_PHOTO_MGB_PUPOP_OEDIV_TNEMGARF);
    layoutIds.put(R.layout.photo_niam, LAYOUT_PHOTO_NIAM);
    layoutIds.put(R.layout.photo_rabssergorp, LAYOUT_PHOTO_RABSSERGORP);
    layoutIds.put(R.layout.photo_tide_txet_tnemgarf, LAYOUT_PHOTO_TIDE_TXET_TNEMGARF);
    layoutIds.put(R.layout.photo_weiv_retuo_hsalps_da_evitan, LAYOUT_PHOTO_WEIV_RETUO_HSALPS_DA_EVITAN);
    layoutIds.put(R.layout.photo_wen_tide_txet_tnemgarf, LAYOUT_PHOTO_WEN_TIDE_TXET_TNEMGARF);
  }
  private static final HashMap<String, Integer> tagLayoutIds = new HashMap<>();
  static {
    // names and ids are parallel arrays and must keep the same length and order. Each name becomes
    // the key layout/<name>_0; for example, photo_niam gives layout/photo_niam_0, mapped to
    // R.layout.photo_niam.
    String[] names = {"photo_meti_bmuht_oediv", "photo_mgb_pupop_oediv_tnemgarf", "photo_niam", "photo_rabssergorp",
        "photo_tide_txet_tnemgarf", "photo_weiv_retuo_hsalps_da_evitan", "photo_wen_tide_txet_tnemgarf"};
    int[] ids = {R.layout.photo_meti_bmuht_oediv, R.layout.photo_mgb_pupop_oediv_tnemgarf, R.layout.photo_niam,
        R.layout.photo_rabssergorp, R.layout.photo_tide_txet_tnemgarf, R.layout.photo_weiv_retuo_hsalps_da_evitan,
        R.layout.photo_wen_tide_txet_tnemgarf};
    for (int i = 0; i < names.length; i++) {
      tagLayoutIds.put("layout/" + names[i] + "_0", ids[i]);
    }
  }
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // 0 means the layout matches no case below, so the method falls through to null.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        // For a known layout a tagged root view is required, so a missing tag is an error rather
        // than a null result.
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case LAYOUT_PHOTO_METI_BMUHT_OEDIV: {
          // The tag must equal the same layout/<name>_0 string used in tagLayoutIds. A view whose
          // tag differs gets an IllegalArgumentException instead of a binding of the wrong type.
          if("layout/photo_meti_bmuht_oediv_0".equals(tag)) {
            return new VideoThumbBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for photo_meti_bmuht_oediv is invalid. Received: " + tag);
        }
        case LAYOUT_PHOTO_MGB_PUPOP_OEDIV_TNEMGARF: {
          if("layout/photo_mgb_pupop_oediv_tnemgarf_0".equals(tag)) {
            return new BgmPanelBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for photo_mgb_pupop_oediv_tnemgarf is invalid. Received: " + tag);
        }
        case LAYOUT_PHOTO_NIAM: {
          if("layout/photo_niam_0".equals(tag)) {
            return new MainBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for photo_niam is invalid. Received: " + tag);
        }
        case LAYOUT_PHOTO_RABSSERGORP: {
          if("layout/photo_rabssergorp_0".equals(tag)) {
            return new ProgressOverlayBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for photo_rabssergorp is invalid. Received: " + tag);
        }
        case LAYOUT_PHOTO_TIDE_TXET_TNEMGARF: {
          if("layout/photo_tide_txet_tnemgarf_0".equals(tag)) {
            return new EditTextBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for photo_tide_txet_tnemgarf is invalid. Received: " + tag);
        }
        case LAYOUT_PHOTO_WEIV_RETUO_HSALPS_DA_EVITAN: {
          if("layout/photo_weiv_retuo_hsalps_da_evitan_0".equals(tag)) {
            return new SplashBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for photo_weiv_retuo_hsalps_da_evitan is invalid. Received: " + tag);
        }
        case LAYOUT_PHOTO_WEN_TIDE_TXET_TNEMGARF: {
          if("layout/photo_wen_tide_txet_tnemgarf_0".equals(tag)) {
            return new TextToolBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for photo_wen_tide_txet_tnemgarf is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Null or empty arrays give null. For a known layout the first view must still carry a tag,
    // but no multi-view binding is built here, so the result is null either way.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    Integer layoutId = tag == null ? null : tagLayoutIds.get(tag);
    // A null or unknown tag gives 0, the value that stands for no layout.
    return layoutId == null ? 0 : layoutId;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // No layout here declares variables, so only BR._all (0) has a name.
    return localId == 0 ? "_all" : null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Initial capacity 3 matches the three entries added below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(3);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.bravonex.baselib.DataBinderMapperImpl());
    result.add(new com.bravonex.baselib.DataBinderMapperImpl());
    return result;
  }
}
