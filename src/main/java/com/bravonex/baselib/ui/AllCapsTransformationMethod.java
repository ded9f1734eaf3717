/*
 * Shows text in upper case by converting it with the locale read from the context's configuration
 * once, at construction, while the view keeps its stored text unchanged.
 */
package com.bravonex.baselib.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import java.util.Locale;

public class AllCapsTransformationMethod
        implements TransformationMethod {

    private Locale locale;

    public AllCapsTransformationMethod(Context context) {
        this.locale = context.getResources().getConfiguration().locale;
    }

    @Override public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
                                         Rect previouslyFocusedRect) {
    }

    /**
     * Null gives null; otherwise a new String is returned, so any spans on the source are dropped.
     */
    @Override public CharSequence getTransformation(CharSequence source, View view) {
        if (source != null) {
            return source.toString().toUpperCase(locale);
        }
        return null;
    }
}
