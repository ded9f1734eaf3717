/*
 * Static entry points to the header scroll code. setTag marks the header that HeaderScrollListener
 * may move, and registration goes through only while DialogUtils.isActive() returns true, doing
 * nothing otherwise.
 */
package com.bravonex.cloudlib.sns.scroll;

import android.view.View;

import com.bravonex.baselib.common.DialogUtils;

public class ScrollHeaderHelper {

  public static void setTag(View header, Object tag) {
    if (header != null) {
      header.setTag(tag);
    }
  }
          
  public static void addListener(OffsetListener listener) {
    if (DialogUtils.isActive()) {
      HeaderScrollListener.addListener(listener);

    }
  }
    
  public static void removeListener(OffsetListener listener) {
    if (DialogUtils.isActive()) {
      HeaderScrollListener.removeListener(listener);

    }
  }
    
}
