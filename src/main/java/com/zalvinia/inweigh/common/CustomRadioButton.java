/*
 * Radio button whose typeface comes from a font name given in the layout, looked up among
 * typefaces the application registered in AppController.
 */
package com.zalvinia.inweigh.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.elmevo.servicelibrary.AppController;
import com.zalvinia.inweigh.R;

public class CustomRadioButton extends AppCompatRadioButton {
    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context, attrs);
    }

    /**
     * Reads index 0 of CustomFontText as the font name; without attributes the default typeface
     * stays, and the pooled TypedArray is recycled afterwards.
     */
    private void applyFont(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomFontText);
            String fontName = a.getString(0);
            Typeface myTypeface = AppController.getTypeface(fontName);
            setTypeface(myTypeface);
            a.recycle();
        }
    }
}
