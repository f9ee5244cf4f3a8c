/*
 * Text view that applies a typeface named in its layout attributes, looked up among the fonts the
 * application registered in AppController.
 */
package com.zalvinia.inweigh.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.elmevo.servicelibrary.AppController;
import com.zalvinia.inweigh.R;

public class CustomTextView extends AppCompatTextView {
    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context, attrs);
    }

    /**
     * Created from code there are no attributes, so the default typeface is kept.
     */
    public CustomTextView(Context context) {
        super(context);
        applyFont(context, null);
    }

    /**
     * The font name is index 0 of CustomFontText and must match a name registered by
     * CustomInweighApplication; recycling returns the pooled TypedArray to the system.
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
