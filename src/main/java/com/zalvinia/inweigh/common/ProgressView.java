/*
 * Draws a PulseSpinner in a square centred in the view and animates it only while the view is
 * attached and shown. Size changes move its bounds, and attach, detach and visibility changes
 * start or stop it.
 */
package com.zalvinia.inweigh.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.zalvinia.inweigh.R;

/**
 * Loading indicator: a PulseSpinner in the app's primary colour, animated while the view is shown.
 */
public class ProgressView extends View {
    private final PulseSpinner spinner = new PulseSpinner();

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spinner.setPaintColor(getResources().getColor(R.color.colorPrimary));
        spinner.setCallback(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The side is the smaller padded dimension; for example, 200 by 100 with no padding gives
        // 100, placed at left 50 and top 0.
        int size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        int left = (w - size) / 2;
        int top = (h - size) / 2;
        spinner.setBounds(left, top, left + size, top + size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = canvas.save();
        // The canvas is shifted to the bounds' top-left corner and restored afterwards, so the
        // offset does not reach later drawing.
        canvas.translate(spinner.getBounds().left, spinner.getBounds().top);
        spinner.draw(canvas);
        canvas.restoreToCount(count);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, the invalidations the spinner requests through its callback would not
        // redraw this view.
        return who == spinner || super.verifyDrawable(who);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        spinner.stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    private void updateAnimation() {
        // Field initializers run after the View constructor, so an earlier call here would see
        // null.
        if (spinner == null) {
            return;
        }
        if (isAttachedToWindow() && isShown()) {
            spinner.start();
        } else {
            spinner.stop();
        }
    }
}
