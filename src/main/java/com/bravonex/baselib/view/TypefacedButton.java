/*
 * A button that picks its typeface once, in the constructor, from XML attributes. A non-empty font
 * name is looked up through TypefaceCache. Otherwise a font-family typeface is built from an
 * integer attribute and a bold flag. The all-caps transformation is applied only when the
 * attribute is set and the device language is English.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.bravonex.baselib.R;
import com.bravonex.baselib.config.TypefaceCache;
import com.bravonex.baselib.ui.AllCapsTransformationMethod;

public class TypefacedButton extends AppCompatButton {

    private static final String defaultFont = null;
    
    private int robotoFont = 0;
    private boolean bold;
    private String fontName;
    private int mode = 0;

    public TypefacedButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TypefacedButton(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        
        // The TypedArray is read fully and applyFont runs before recycle, because the array must
        // not be used after recycling.
        TypedArray arr = context.obtainStyledAttributes(attrs,
                R.styleable.TypefacedButton, defStyle, 0);
        
        fontName = arr.getString(R.styleable.TypefacedButton_button_font);
        if (TextUtils.isEmpty(fontName)) {
            fontName = defaultFont;
        }

        robotoFont = arr.getInt(R.styleable.TypefacedTextView_roboto_font, 0);
        bold = arr.getBoolean(R.styleable.TypefacedButton_button_bold, false);
        // Reuses the locale test from TypefacedTextView, which compares only the language code.
        if (TypefacedTextView.isEnglishLocale(context)
                && arr.getBoolean(R.styleable.TypefacedButton_all_caps, false)) {
            setTransformationMethod(new AllCapsTransformationMethod(context));
        }
        
        applyFont();
        
        arr.recycle();
    }
    
    
    /**
     * Any exception while loading a font is swallowed, so the default typeface stays in place.
     * Before Jelly Bean the font-family path is skipped, and only fake bold is applied.
     */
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
                    // The bold flag selects BOLD or NORMAL style for the same robotoFont value.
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

}
