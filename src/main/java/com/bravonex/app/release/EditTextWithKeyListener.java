package com.bravonex.app.release;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Edit field that hands key events to a listener before the input method sees them, so the text
 * tool can react to back while the keyboard is up.
 */
public class EditTextWithKeyListener extends AppCompatEditText {
    private KeyImeChangeListener keyImeChangeListener;

    public EditTextWithKeyListener(Context context) {
        super(context);
    }

    public EditTextWithKeyListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyImeChangeListener(KeyImeChangeListener listener) {
        keyImeChangeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyImeChangeListener != null && keyImeChangeListener.onKeyPreIme(keyCode, event)) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public interface KeyImeChangeListener {
        boolean onKeyPreIme(int keyCode, KeyEvent event);
    }
}
