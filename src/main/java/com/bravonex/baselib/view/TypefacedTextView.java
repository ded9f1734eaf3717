/*
 * A TextView with the same constructor-time font and all-caps rules as TypefacedButton. It adds a
 * checked flag that feeds the drawable state and a callback after each layout pass. It also
 * records the values last passed to setSingleLine and setMaxLines, which TextView does not expose
 * in this form.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

import com.bravonex.baselib.R;
import com.bravonex.baselib.config.TypefaceCache;
import com.bravonex.baselib.ui.AllCapsTransformationMethod;

import java.util.Locale;

public class TypefacedTextView extends TextView implements Checkable {

    private static final String defaultFont = null;
    /**
     * Merged into the drawable state while checked, so state-list drawables can show a checked
     * look.
     */
    private static final int[] CHECKED_STATE_SET = {
        android.R.attr.state_checked
    };

    private int robotoFont = 0;
    private boolean bold;
    private boolean checked;
    private String fontName;
    /**
     * Called after every layout pass, not only the first one.
     */
    private OnLayoutListener onLayoutListener = null;

    private boolean singleLine;
    /**
     * Neither this field nor singleLine has an initializer. If the superclass constructor calls
     * the overrides below, the values they store survive field initialization.
     */
    private int maxLines;

    public TypefacedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /** init TypefacedTextView */
    public TypefacedTextView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray arr = context.obtainStyledAttributes(attrs,
                R.styleable.TypefacedTextView, defStyle, 0);

        fontName = arr.getString(R.styleable.TypefacedTextView_text_font);
        if (TextUtils.isEmpty(fontName)) {
            fontName = defaultFont;
        }

        robotoFont = arr.getInt(R.styleable.TypefacedTextView_roboto_font, 0);
        bold = arr.getBoolean(R.styleable.TypefacedTextView_text_bold, false);
        
        if (TypefacedTextView.isEnglishLocale(context)
                && arr.getBoolean(R.styleable.TypefacedTextView_all_caps, false)) {
            setTransformationMethod(new AllCapsTransformationMethod(context));
        }

        // The font is applied before recycle because applyFont reads fields that were filled from
        // the array.
        applyFont();
        arr.recycle();
    }
    
    private void applyFont() {
        if (!TextUtils.isEmpty(fontName)) {
            try {
                Typeface typeface = TypefaceCache.getTypeface(getContext(), fontName);
                if (typeface != null) {
                    setTypeface(typeface);
                }
            } catch (Exception e) {
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    Typeface typeface = null;
                    typeface = bold ? TypefaceCache.createFontFamilyTypeface(robotoFont, Typeface.BOLD) :
                            TypefaceCache.createFontFamilyTypeface(robotoFont, Typeface.NORMAL);
                    setTypeface(typeface);
                } catch (Exception e) {
                }
            } else {
                getPaint().setFakeBoldText(bold);
            }
        }
    }

    /**
     * Only the language is compared, so any English regional locale counts as English. A null
     * locale gives false.
     */
    public static boolean isEnglishLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale != null ? (Locale.ENGLISH.getLanguage().equals(locale.getLanguage())) : false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (onLayoutListener != null) {
            onLayoutListener.onLayoutFinished(this);
        }
    }

    public interface OnLayoutListener {
        void onLayoutFinished(TypefacedTextView view);
    }

    public void setOnLayoutListener(OnLayoutListener onLayout) {
        this.onLayoutListener = onLayout;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved because mergeDrawableStates writes into free space at the end
        // of the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        this.singleLine = singleLine;
    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        this.maxLines = maxlines;
    }
    
    /**
     * Returns the last value passed through setMaxLines above.
     */
    public int getMaxLinesInternal() {
        return maxLines;
    }
}
