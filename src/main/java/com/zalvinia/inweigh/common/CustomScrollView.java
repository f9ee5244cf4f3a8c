/*
 * Scroll view that hides the soft keyboard whenever it is touched, while still scrolling normally.
 */
package com.zalvinia.inweigh.common;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView implements View.OnTouchListener {
    public CustomScrollView(Context context, AttributeSet attr) {
        super(context, attr);
        setupTouchListener();
    }

    private void setupTouchListener() {
        setOnTouchListener(this);
    }

    /**
     * The hide call is posted to a handler on the current thread's looper, so it runs after this
     * touch has been dispatched; returning false leaves the event to ScrollView's own handling, so
     * scrolling still works.
     */
    @Override
    public boolean onTouch(final View view, MotionEvent motionEvent) {
        (new Handler()).post(new Runnable() {
            @Override
            public void run() {
                CommonUtils.getInstance().hideKeyboard(getContext(), view);
            }
        });
        return false;
    }
}
