/*
 * Check box whose typeface is looked up through AppController.getTypeface from the first attribute
 * of the CustomFontText styleable; when no attribute set is given the default typeface stays.
 */
package com.zalvinia.inweigh.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.elmevo.servicelibrary.AppController;
import com.zalvinia.inweigh.R;

public class CustomCheckBox extends AppCompatCheckBox {

    public CustomCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyFont(context, attrs);
    }

    private void applyFont(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomFontText);
            String fontName = a.getString(0);
            setTypeface(AppController.getTypeface(fontName));

            // The TypedArray is recycled once read, as Android requires.
            a.recycle();
        }
    }
}
