package com.bravonex.app.release.sticker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bravonex.app.R;
import com.bravonex.baselib.config.Logger;
import com.bravonex.cloudlib.common.UIUtils;

/**
 * Row of 4dp dots; child ids equal their index, so setChecked(index) can find the dot by position.
 */
public class StickerIndicatorView extends RadioGroup {

  private int indicatorNumber = 0;

  public StickerIndicatorView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    initIndicators();
  }

  /**
   * Rebuilds all dots, so the checked state resets to the first dot; a count of zero or less
   * leaves the group empty.
   */
  public void setIndicatorNumber(int count) {
    this.indicatorNumber = count;
    initIndicators();
    Logger.debug("set indicator num  = " + count);
  }

  /**
   * Does nothing when no dot has that id, for example when index is outside 0..count-1.
   */
  public void setChecked(int index) {
    RadioButton radioButton = findViewById(index);
    if (radioButton == null) {
      return;
    }
    radioButton.setChecked(true);
    Logger.debug("setchecked = " + index);
  }

  // Rebuilds one dot per indicator; the first one starts checked.
  private void initIndicators() {
    removeAllViews();
    for (int i = 0; i < this.indicatorNumber; i++) {
      RadioButton radioButton = new RadioButton(getContext());
      // Ids start at 0 and match the position that setChecked receives.
      radioButton.setId(i);
      LayoutParams layoutParams = new LayoutParams(UIUtils.dpToPx(getResources(), 4.0f), UIUtils.dpToPx(getResources(), 4.0f));
      layoutParams.gravity = Gravity.CENTER;
      radioButton.setButtonDrawable(null);
      radioButton.setBackgroundResource(R.drawable.photo_ffffff_rotacidni_epahs);
      if (i == 0) {
        radioButton.setChecked(true);
      } else {
        // Every dot after the first gets an 8dp left gap; the first stays flush.
        layoutParams.setMargins(UIUtils.dpToPx(getResources(), 8.0f), 0, 0, 0);
      }
      radioButton.setLayoutParams(layoutParams);
      addView(radioButton);
    }
  }
}
