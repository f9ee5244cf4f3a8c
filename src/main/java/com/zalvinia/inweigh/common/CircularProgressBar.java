/*
 * Draws a value as a circular arc, with the value and a unit label in the middle. setProgress
 * stores the value for the text at once and, after a 250 ms delay, animates animatedProgress from
 * the current sweep to the new one; each frame invalidates, and onDraw redraws the arc from
 * animatedProgress. Zero progress jumps straight to an empty arc and bumps resetCount, which
 * silences every animation set up before it. The setters change the paints or flags and
 * invalidate, so changes show on the next draw.
 */
package com.zalvinia.inweigh.common;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.elmevo.servicelibrary.AppController;
import com.zalvinia.inweigh.R;

public class CircularProgressBar extends View {
    private final Paint progressPaint, valuePaint, unitPaint, innerPaint, backgroundPaint;
    private Paint innerBorderPaint;
    /**
     * Canvas angles run clockwise from three o'clock, so -90 starts the arc at the top.
     */
    private final float startAngle = -90;
    private int viewWidth;
    private int viewHeight;
    /**
     * Current sweep of the progress arc in degrees, moved by the animator; a NaN value is drawn as
     * 0.
     */
    private double animatedProgress = 0;
    /**
     * Sweep in degrees at full progress; with maxProgress 100, progress 25 maps to 90 degrees.
     */
    private float sweepAngle = 360;
    private int strokeWidth = 20;
    private int topOffset = 20;
    private int animationDuration = 400;
    private double maxProgress = 100;
    private boolean textVisible = true;
    private boolean roundCap = true;
    private int progressColor = Color.BLACK;
    private int textColor = Color.BLACK;
    private boolean innerCircle = true;
    private boolean arcBackground = false;
    /**
     * Applied only by setTextSize; initPaints sizes the value text from a dimension resource.
     */
    private float textSize = 58.0f;
    private float unitOffset;
    private String unitText = "Kgs";
    private double progressValue = 0;
    private boolean valueHidden = false;
    /**
     * Counts the resets to zero. An animation set up before the latest reset leaves the arc alone.
     */
    private int resetCount = 0;


    public CircularProgressBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        initPaints();
    }

    public CircularProgressBar(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
        initPaints();
    }

    /**
     * Applies the current fields to every paint; the text paints take fonts from AppController and
     * sizes from dimension resources.
     */
    private void initPaints() {
        progressPaint.setColor(progressColor);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeCap(roundCap ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        progressPaint.setStyle(Paint.Style.STROKE);

        backgroundPaint.setColor(Color.parseColor("#F1F1F1"));
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);

        innerPaint.setColor(Color.parseColor("#F9F9F9"));
        innerPaint.setAntiAlias(true);
        innerPaint.setStyle(Paint.Style.FILL);

        innerBorderPaint.setColor(Color.parseColor("#F5F5F5"));
        innerBorderPaint.setStrokeWidth(5.0f);
        innerBorderPaint.setAntiAlias(true);
        innerBorderPaint.setStyle(Paint.Style.STROKE);

        valuePaint.setTypeface(AppController.getTypeface(getResources().getString(R.string.regular_font)));
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setStrokeWidth(0);
        valuePaint.setColor(textColor);
        valuePaint.setTextSize(getResources().getDimension(R.dimen.common_30sp));

        unitPaint.setTypeface(AppController.getTypeface(getResources().getString(R.string.light_font)));
        unitPaint.setTextAlign(Paint.Align.CENTER);
        unitPaint.setStrokeWidth(0);
        unitPaint.setColor(textColor);
        unitPaint.setTextSize(getResources().getDimension(R.dimen.common_20sp));

        unitOffset = getResources().getDimension(R.dimen.common_30dp);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        updateSize();
        drawProgress(canvas);
        if (textVisible) {
            drawText(canvas);
        }
    }

    private void updateSize() {
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();
    }

    private void drawProgress(final Canvas canvas) {
        // The arc's bounds come from the smaller view side: for a 300 by 400 view with stroke
        // width 20, min is 300, width and height are 260, and the rectangle runs from (30, 22) to
        // (260, 260).
        final int min = Math.min(viewWidth, viewHeight);
        final int width = min - 2 * strokeWidth;
        final int height = min - 2 * strokeWidth;

        final RectF rectF = new RectF(10 + strokeWidth, topOffset + 2, width, height);

        /** Background arc */
        if (this.arcBackground)
            canvas.drawArc(rectF, -90, 360, false, backgroundPaint);
        /** Inner circles */
        if (this.innerCircle) {
            // Border and fill share one centre, offset slightly from the view centre by dimension
            // values, and a radius of half the arc width minus 30dp; the fill is drawn second and
            // covers the inner half of the 5 px border stroke.
            canvas.drawCircle(viewWidth / 2 + getResources().getDimension(R.dimen.common_01dp),
                    viewHeight / 2 + getResources().getDimension(R.dimen.common_03dp),
                    width / 2 - getResources().getDimension(R.dimen.common_30dp), innerBorderPaint);

            canvas.drawCircle(viewWidth / 2 + getResources().getDimension(R.dimen.common_01dp),
                    viewHeight / 2 + getResources().getDimension(R.dimen.common_03dp),
                    width / 2 - getResources().getDimension(R.dimen.common_30dp), innerPaint);
        }
        /** Progress */
        canvas.drawArc(rectF, startAngle, (float) (Float.isNaN((float) animatedProgress) ? 0 : animatedProgress), false, progressPaint);
    }

    private void drawText(final Canvas canvas) {
        final int xPos = canvas.getWidth() / 2;
        // Subtracting half of descent plus ascent (ascent is negative) moves the baseline so the
        // value text is vertically centred on the canvas.
        final int yPos = (int) ((canvas.getHeight() / 2) - ((valuePaint.descent() + valuePaint.ascent()) / 2));

        // Hiding the value keeps the unit label. String.valueOf on a double prints a decimal part,
        // so 72 is shown as 72.0.
        if (!valueHidden)
            canvas.drawText(String.valueOf(progressValue), xPos, yPos, valuePaint);

        // The unit sits unitOffset below the value baseline, shifted 2dp right.
        canvas.drawText(unitText, xPos + getResources().getDimension(R.dimen.common_02dp), yPos + unitOffset, unitPaint);
    }

    public void setUnitTypeHeight(int height) {
        unitOffset = height;
        this.invalidate();
    }

    private double toSweepAngle(final double progress) {
        return (sweepAngle / maxProgress) * progress;
    }

    /**
     * Set the progress to a specific value
     */
    public void setProgress(final double progressV) {
        // Zero progress, or a zero maximum whose sweep would not be finite, clears the arc at once
        // without animation.
        if (progressV == 0 || maxProgress == 0) {
            resetCount++;
            animatedProgress = 0;
            invalidate();
        } else {
            // Snapshot of resetCount; if a reset happens before or during the animation, the
            // update listener discards every frame and the arc stays at zero.
            final int resets = resetCount;
            // new Handler() binds to the calling thread's looper, so this must be called on a
            // thread that has one, normally the main thread.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Starts from the arc as drawn when the delayed task runs, so a newer value
                    // continues from wherever an earlier animation had reached.
                    final ValueAnimator animator = ValueAnimator.ofFloat(Float.isNaN((float) animatedProgress) ? 0 : (float) animatedProgress, (float) toSweepAngle(progressV));
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.setDuration(animationDuration);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(final ValueAnimator animation) {
                            if (resets != resetCount) {
                                return;
                            }
                            animatedProgress = (double) (float) animation.getAnimatedValue();
                            invalidate();
                        }
                    });
                    animator.start();

                }
            }, 250);
        }

        // The text changes immediately while the arc waits 250 ms and then animates.
        progressValue = progressV;
    }

    /**
     * Get the current progress value
     */
    public double getProgress() {
        return progressValue;
    }

    /**
     * Set the color of the progress for the circular progressbar
     */
    public void setProgressColor(final int color) {
        progressColor = color;
        progressPaint.setColor(progressColor);
        invalidate();
    }

    /**
     * Set the width of the progress bar (in pixels)
     */
    public void setProgressWidth(final int width) {
        // drawProgress also insets the arc rectangle by strokeWidth, so a wider stroke shrinks the
        // arc.
        strokeWidth = width;
        progressPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    /**
     * Set the maximum progress of this progress circular
     */
    public void setMaxProgress(final double max) {
        // The arc already drawn keeps its sweep, since animatedProgress holds degrees; the new
        // maximum applies from the next setProgress.
        maxProgress = max;
        invalidate();
    }

    /**
     * Set the text Color of text having in the center of the circular progressbar
     */
    public void setTextColor(final int textColor) {
        this.textColor = textColor;
        valuePaint.setColor(textColor);
        unitPaint.setColor(textColor);
        invalidate();
    }

    /**
     * Set visible or gone of text having in center of the circular progressbar
     */
    public void setTextVisible(boolean visible) {
        this.textVisible = visible;
        invalidate();
    }

    /**
     * Set cap style as round or flat
     */
    public void setRoundCap(boolean round) {
        roundCap = round;
        progressPaint.setStrokeCap(roundCap ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        invalidate();
    }

    public void setInnerCircle(boolean visible) {
        innerCircle = visible;
        invalidate();
    }

    public void setTextSize(float size) {
        textSize = size;
        valuePaint.setTextSize(textSize);
        invalidate();
    }

    public void setArcBackground(boolean state) {
        arcBackground = state;
        invalidate();
    }

    /**
     * Type 1 selects str_kgs; any other value selects str_lbs.
     */
    public void setUnitType(int type) {
        if (1 == type)
            unitText = getContext().getString(R.string.str_kgs);
        else
            unitText = getContext().getString(R.string.str_lbs);
        invalidate();
    }

    public void setValueHidden(boolean value) {
        valueHidden = value;
        invalidate();
    }
}
