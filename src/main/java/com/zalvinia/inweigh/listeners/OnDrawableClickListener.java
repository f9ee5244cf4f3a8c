/*
 * Receives taps on a view's compound drawables, identified by side.
 */
package com.zalvinia.inweigh.listeners;

import android.view.View;

public interface OnDrawableClickListener {
    public enum DrawableSide {
        TOP, BOTTOM, LEFT, RIGHT
    }
    public void onDrawableClick(View view, DrawableSide target);
}
