/*
 * An AppCompatEditText that adds nothing of its own; both constructors pass straight to the
 * parent, so it behaves as a plain edit field.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Edit field of the text-entry bar (EditTextBinding).
 */
public class ClearEditText extends AppCompatEditText {
    public ClearEditText(Context context) {
        super(context);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
