/*
 * A password field whose right compound icon toggles masking when tapped. Setting an icon also
 * sets the input type, so the icon and the masking always change together.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.bravonex.baselib.R;

public class ShowPasswordEditText extends EditText {

    private Drawable currentDrawable;
    private Drawable showDrawable;
    private Drawable hideDrawable;
    private static final int showIconRes = R.drawable.photo_drowssapedih_noci;
    private static final int hideIconRes = R.drawable.photo_drowssapwohs_noci;

    public ShowPasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawables();
    }

    public ShowPasswordEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDrawables();
    }

    private void initDrawables() {
        showDrawable = getContext().getResources().getDrawable(showIconRes);
        hideDrawable = getContext().getResources().getDrawable(hideIconRes);
        // The field starts with showDrawable, which pairs with masked password input.
        setCurrentDrawable(showDrawable);
    }

    private void setCurrentDrawable(Drawable drawable) {
        // Setting the same drawable again does nothing. If the right slot already holds it, the
        // input type is not reset.
        if (currentDrawable != drawable) {
            currentDrawable = drawable;

            Drawable[] drawables = getCompoundDrawables();
            if (currentDrawable != drawables[2]) {
                setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], currentDrawable, drawables[3]);
                if (currentDrawable == showDrawable) {
                    setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (currentDrawable != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {

                float x = event.getX();
                float y = event.getY();

                // The tap area is a box the size of the icon, anchored at the bottom-right corner
                // inside the padding; taps on its edges do not count.
                int right = getWidth() - getPaddingRight();
                int bottom = getHeight() - getPaddingBottom();

                boolean touchable = x < right && x > right - currentDrawable.getIntrinsicWidth() &&
                        y < bottom && y > bottom - currentDrawable.getIntrinsicHeight();

                if (touchable) {
                    // The event still goes to super below, so normal text handling runs for the
                    // same tap.
                    setCurrentDrawable(currentDrawable == showDrawable ? hideDrawable : showDrawable);
                }
            }
        }

        return super.onTouchEvent(event);
    }
}
