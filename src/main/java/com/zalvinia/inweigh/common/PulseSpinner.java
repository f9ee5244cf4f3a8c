/*
 * Draws an animated spinner: a filled circle that pulses about the centre, and two opposite arcs
 * that shrink and grow while they turn. drawContent reads three scale and angle fields, and
 * createAnimators returns three endlessly repeating one-second animators whose listeners write
 * those fields and call redraw. The animators are the only writers of that state, so each frame
 * shows the latest values of all three.
 */
package com.zalvinia.inweigh.common;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;

public class PulseSpinner extends AnimatedBaseDrawable {

    /**
     * These are the current animated values, written by the listeners in createAnimators and read
     * by drawContent; they start at 0 until the first update arrives.
     */
    float pulseScale;
    float innerScale;
    float rotation;

    @Override
    public void drawContent(Canvas canvas, Paint paint) {
        float maxX = getBoundsWidth() / 2;
        float maxY = getBoundsHeight() / 2;

        canvas.save();
        canvas.translate(maxX, maxY);
        canvas.scale(pulseScale, pulseScale);
        paint.setStyle(Paint.Style.FILL);
        // The radius is a fixed fraction of the half width: 100 px wide bounds give 50 / 2.5 = 20,
        // which shrinks to 6 at the 0.3 low point of the pulse.
        canvas.drawCircle(0, 0, maxX / 2.5f, paint);
        // Restoring here drops the pulse scale, so the arcs below get only their own scale and
        // rotation.
        canvas.restore();

        canvas.translate(maxX, maxY);
        canvas.scale(innerScale, innerScale);
        canvas.rotate(rotation);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);

        // The two 90 degree arcs start 180 degrees apart and are inset 12 px from the bounds, so
        // rotating them turns a broken ring.
        float[] arcs = {225, 45};
        float arcLength = 90f;
        float offset = 12f;
        for (float arc : arcs) {
            canvas.drawArc(new RectF(-maxX + offset, -maxY + offset, maxX - offset, maxY - offset), arc, arcLength, false, paint);
        }
    }

    @Override
    public ArrayList<ValueAnimator> createAnimators() {
        // The value goes out and back within one cycle, so each repeat starts where the last one
        // ended with no jump; rotation runs from 0 to 360 the same way.
        ValueAnimator pulseAnim = ValueAnimator.ofFloat(1.0f, 0.3f, 1.0f);
        pulseAnim.setDuration(1000);
        pulseAnim.setRepeatCount(ValueAnimator.INFINITE);
        setAnimatorListener(pulseAnim, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                pulseScale = (float) animation.getAnimatedValue();
                redraw();
            }
        });

        ValueAnimator innerAnim = ValueAnimator.ofFloat(1.0f, 0.6f, 1.0f);
        innerAnim.setDuration(1000);
        innerAnim.setRepeatCount(ValueAnimator.INFINITE);
        setAnimatorListener(innerAnim, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                innerScale = (float) animation.getAnimatedValue();
                redraw();
            }
        });

        ValueAnimator rotateAnim = ValueAnimator.ofFloat(0f, 180f, 360f);
        rotateAnim.setDuration(1000);
        rotateAnim.setRepeatCount(ValueAnimator.INFINITE);
        setAnimatorListener(rotateAnim, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                rotation = (float) animation.getAnimatedValue();
                redraw();
            }
        });

        ArrayList<ValueAnimator> animators = new ArrayList<>();
        animators.add(pulseAnim);
        animators.add(innerAnim);
        animators.add(rotateAnim);
        return animators;
    }

}
