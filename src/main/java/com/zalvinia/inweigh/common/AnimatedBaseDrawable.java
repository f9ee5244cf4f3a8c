/*
 * Base for a Drawable whose frames are driven by ValueAnimators that a subclass supplies through
 * createAnimators and paints through drawContent, using one anti-aliased white fill Paint shared
 * by every draw. start builds the animator list once, attaches any update listeners registered
 * through setAnimatorListener, starts every animator and invalidates. stop ends the animators that
 * have started and removes their listeners. Bounds changes replace the protected bounds rectangle,
 * which subclasses read for sizing.
 */
package com.zalvinia.inweigh.common;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class AnimatedBaseDrawable extends Drawable implements Animatable {

    /**
     * Listeners are kept here and not only on the animators because stopAnimators strips them from
     * each animator; startAnimators attaches them again from this map on every start.
     */
    private HashMap<ValueAnimator, ValueAnimator.AnimatorUpdateListener> updateListeners = new HashMap<>();
    private ArrayList<ValueAnimator> animators;
    /**
     * Set after the first createAnimators call even when that call returned null, so a subclass is
     * asked for animators at most once.
     */
    private boolean initialized;
    private int alpha = 255;
    /**
     * Starts as one static empty Rect shared by all instances. applyBounds assigns a new Rect
     * instead of changing this one, so the shared Rect stays empty and width and height read 0
     * until bounds are first set.
     */
    protected Rect bounds = emptyRect;
    private static final Rect emptyRect = new Rect();
    private Paint paint;

    public AnimatedBaseDrawable() {
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    public void setPaintColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    public abstract void drawContent(Canvas canvas, Paint paint);

    @Override
    public void draw(Canvas canvas) {
        drawContent(canvas, paint);
    }

    @Override
    public void start() {
        initAnimators();

        // A null list from createAnimators turns every later start into a no-op, because
        // initAnimators will not ask for the list again.
        if (animators == null) {
            return;
        }

        // Stops a second start from restarting animators that are already running. With an empty
        // list the check is false, so only the invalidate below runs.
        if (hasStartedAnimator()) {
            return;
        }

        startAnimators();
        invalidateSelf();
    }

    private void startAnimators() {
        for (int i = 0; i < animators.size(); i++) {
            ValueAnimator animator = animators.get(i);

            ValueAnimator.AnimatorUpdateListener updateListener = updateListeners.get(animator);

            if (updateListener != null) {
                animator.addUpdateListener(updateListener);
            }

            animator.start();
        }
    }

    private void stopAnimators() {
        if (animators == null) {
            return;
        }

        for (ValueAnimator animator : animators) {
            // Only animators that have started are ended. end jumps each one to its final value,
            // and because the listeners are removed first, that last update reaches no listener.
            if (animator != null && animator.isStarted()) {
                animator.removeAllUpdateListeners();
                animator.end();
            }
        }
    }

    private void initAnimators() {
        if (!initialized) {
            animators = createAnimators();
            initialized = true;
        }
    }

    @Override
    public void stop() {
        stopAnimators();
    }

    // Only the first animator's state is checked.
    private boolean hasStartedAnimator() {
        for (ValueAnimator animator : animators) {
            return animator.isStarted();
        }

        return false;
    }

    // Only the first animator's state is checked.
    @Override
    public boolean isRunning() {
        if (animators == null) {
            return false;
        }

        for (ValueAnimator animator : animators) {
            return animator.isRunning();
        }

        return false;
    }

    /**
     * A listener registered here takes effect at the next start, so an animator that is already
     * running gets it only after stop and start run again. A second call for the same animator
     * replaces the earlier listener.
     */
    public void setAnimatorListener(ValueAnimator animator, ValueAnimator.AnimatorUpdateListener updateListener) {
        updateListeners.put(animator, updateListener);
    }

    public abstract ArrayList<ValueAnimator> createAnimators();

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateBounds(bounds);
    }

    public void updateBounds(Rect bounds) {
        applyBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    public void applyBounds(int left, int top, int right, int bottom) {
        this.bounds = new Rect(left, top, right, bottom);
    }

    public void redraw() {
        invalidateSelf();
    }

    public int getBoundsWidth() {
        return bounds.width();
    }

    public int getBoundsHeight() {
        return bounds.height();
    }
}
