package com.bravonex.app.release.sticker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bravonex.app.R;
import com.bravonex.baselib.config.Logger;
import com.bravonex.cloudlib.common.UIUtils;

/**
 * Row of 4dp dots; child ids equal their index, so setChecked(i) can find the dot by position.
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
  public void setIndicatorNumber(int i) {
    this.indicatorNumber = i;
    initIndicators();
    Logger.debug("set indicator num  = " + i);
  }

  /**
   * Does nothing when no dot has that id, for example when i is outside 0..count-1.
   */
  public void setChecked(int i) {
    RadioButton radioButton = (RadioButton) findViewById(i);
    if (radioButton == null) {
      return;
    }
    radioButton.setChecked(true);
    Logger.debug("setchecked = " + i);
  }

  // Rebuilds one dot per indicator; the first one starts checked.
  private void initIndicators() {
    removeAllViews();
    for (int i2 = 0; i2 < this.indicatorNumber; i2++) {
      RadioButton radioButton = new RadioButton(getContext());
      // Ids start at 0 and match the position that setChecked receives.
      radioButton.setId(i2);
      LayoutParams layoutParams = new LayoutParams(UIUtils.dpToPx(getResources(), 4.0f), UIUtils.dpToPx(getResources(), 4.0f));
      // Gravity value 17 is center in both directions.
      layoutParams.gravity = 17;
      radioButton.setButtonDrawable(null);
      radioButton.setBackgroundResource(R.drawable.photo_ffffff_rotacidni_epahs);
      if (i2 == 0) {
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
