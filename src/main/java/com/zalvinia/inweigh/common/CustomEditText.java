/*
 * Edit text with a custom font, a SanitizingFilter among its input filters, long-click turned off
 * and tap detection on its compound drawables. Every compound-drawable setter first records the
 * drawables in the four side fields, swapping start and end by layout alignment, then passes them
 * to the superclass. onTouchEvent tests a released touch against those fields and reports the side
 * hit to the OnDrawableClickListener. setFilters appends a SanitizingFilter to any array that
 * lacks one.
 */
package com.zalvinia.inweigh.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.elmevo.servicelibrary.AppController;
import com.zalvinia.inweigh.R;
import com.zalvinia.inweigh.listeners.OnDrawableClickListener;

import java.util.Arrays;

public class CustomEditText extends AppCompatEditText {
	int touchX, touchY;

	private OnDrawableClickListener drawableClickListener;
	private Drawable topDrawable, bottomDrawable, leftDrawable, rightDrawable;
	/**
	 * Only the most recently added watcher is kept; earlier ones stay registered but are not
	 * returned by getTextWatcher.
	 */
	private TextWatcher textWatcher;

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(context, attrs);
	}

	private void applyFont(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomFontText);
			String fontName = a.getString(0);
			setTypeface(AppController.getTypeface(fontName));
			a.recycle();
		}

        // Replaces whatever filters the superclass already set with the sanitizing one alone.
        setFilters(new InputFilter[]{new SanitizingFilter()});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public void setLongClickable(boolean longClickable) {
		super.setLongClickable(false);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Alignment code 34 keeps start on the left, and any other code swaps start and end. The
	 * absolute left/right setters pass through the same mapping. Null arguments leave the stored
	 * field unchanged.
	 */
	private void setDrawables(Drawable start, Drawable top, Drawable end, Drawable bottom) {
		if (CommonUtils.getInstance().getAlignmentCode(getContext()) == 34) {
			if (start != null) leftDrawable = start;
			if (end != null) rightDrawable = end;
		} else {
			if (start != null) rightDrawable = start;
			if (end != null) leftDrawable = end;
		}

		if (top != null) topDrawable = top;
		if (bottom != null) bottomDrawable = bottom;
	}

	@Override
	public void setCompoundDrawablesRelative(Drawable start, Drawable top, Drawable end, Drawable bottom) {
		setDrawables(start, top, end, bottom);
		super.setCompoundDrawablesRelative(start, top, end, bottom);
	}

	@Override
	public void setCompoundDrawablesRelativeWithIntrinsicBounds(Drawable start, Drawable top, Drawable end, Drawable bottom) {
		setDrawables(start, top, end, bottom);
		super.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
	}

	@Override
	public void setCompoundDrawablesRelativeWithIntrinsicBounds(int start, int top, int end, int bottom) {
		setDrawables(AppCompatResources.getDrawable(getContext(), start), AppCompatResources.getDrawable(getContext(), top), AppCompatResources.getDrawable(getContext(), end), AppCompatResources.getDrawable(getContext(), bottom));
		super.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
	}

	@Override
	public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		setDrawables(left, top, right, bottom);
		super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
	}

	@Override
	public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
		setDrawables(AppCompatResources.getDrawable(getContext(), left), AppCompatResources.getDrawable(getContext(), top), AppCompatResources.getDrawable(getContext(), right), AppCompatResources.getDrawable(getContext(), bottom));
		super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a touch release is checked; every other action goes straight to the superclass.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			touchX = (int) event.getX();
			touchY = (int) event.getY();
			// A bottom or top hit notifies the listener, if there is one, and still passes the
			// event to the superclass.
			if (bottomDrawable != null && bottomDrawable.getBounds().contains(touchX, touchY)) {
				if (drawableClickListener != null)
					drawableClickListener.onDrawableClick(this, OnDrawableClickListener.DrawableSide.BOTTOM);
				return super.onTouchEvent(event);
			} else if (topDrawable != null && topDrawable.getBounds().contains(touchX, touchY)) {
				if (drawableClickListener != null)
					drawableClickListener.onDrawableClick(this, OnDrawableClickListener.DrawableSide.TOP);
				return super.onTouchEvent(event);
			} else if (leftDrawable != null) {
				final Rect leftRect = leftDrawable.getBounds();
				// This is 25dp in pixels plus 2.5 before truncation: at density 2 it is (int) 52.5
				// = 52.
				final int leftTargetArea = (int) (25 * getResources().getDisplayMetrics().density + 2.5);
				int touchLeftCornerX = touchX - leftTargetArea;
				int touchLeftCornerY = touchY - leftTargetArea;

				// A shifted coordinate at zero or below reverts to the raw touch value, then Y
				// drops to X when X is smaller: touch (60, 30) with area 52 gives X 8 and Y 30, so
				// the probe is (8, 8).
				if (touchLeftCornerX <= 0) touchLeftCornerX = touchX;
				if (touchLeftCornerY <= 0) touchLeftCornerY = touchY;
				if (touchLeftCornerX < touchLeftCornerY) touchLeftCornerY = touchLeftCornerX;

				// A left hit with a listener set cancels the event and returns false; without a
				// listener, or on a miss, control continues to the right-side check.
				if (leftRect.contains(touchX, touchY) || leftRect.contains(touchLeftCornerX, touchLeftCornerY)) {
					if (drawableClickListener != null) {
						drawableClickListener.onDrawableClick(this, OnDrawableClickListener.DrawableSide.LEFT);
						event.setAction(MotionEvent.ACTION_CANCEL);//Cancel the awaiting touch events.
						return false;
					}
				}
			}
			if (rightDrawable != null) {
				final Rect rightRect = rightDrawable.getBounds();
				final int rightTargetArea = (int) (25 * getResources().getDisplayMetrics().density + 2.5);
				int touchRightCornerX = touchX + rightTargetArea;
				int touchRightCornerY = touchY - rightTargetArea;

				// The X probe is mirrored from the right edge, and the area is added back when it
				// reaches zero or below. For width 400, touchX 380 and area 52, X goes 432, then
				// -32, then 20, and touchY 100 gives Y 48.
				touchRightCornerX = getWidth() - touchRightCornerX;
				if (touchRightCornerX <= 0)
					touchRightCornerX += rightTargetArea;
				if (touchRightCornerY <= 0)
					touchRightCornerY = touchY;

				if (rightRect.contains(touchRightCornerX, touchRightCornerY)) {
					if (drawableClickListener != null) {
						drawableClickListener.onDrawableClick(this, OnDrawableClickListener.DrawableSide.RIGHT);
						event.setAction(MotionEvent.ACTION_CANCEL);
						return false;
					}
				}
				
				return super.onTouchEvent(event);
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void setFilters(InputFilter[] filters) {
		// Appends one SanitizingFilter to a copy of the array when none is present; an existing
		// one keeps its place, and an empty array becomes a one-element array.
		boolean exists = false;

        for (int i = 0, len = filters.length; i < len; i++)
            if (filters[i] instanceof SanitizingFilter) {
                exists = true;
                break;
            }
		if (!exists) {
            int len = filters.length;
            filters = Arrays.copyOf(filters, len + 1);
            filters[len] = new SanitizingFilter();
        }

		super.setFilters(filters);
	}

	@Override
	protected void finalize() throws Throwable {
		rightDrawable = null;
		bottomDrawable = null;
		leftDrawable = null;
		topDrawable = null;
		super.finalize();
	}

	@Override
	public void addTextChangedListener(TextWatcher watcher) {
		super.addTextChangedListener(watcher);
		textWatcher = watcher;
	}

	public TextWatcher getTextWatcher() {
		return textWatcher;
	}

	/**
	 * Without a listener, left and right hits are not consumed.
	 */
	public void setOnDrawableClickListener(OnDrawableClickListener listener) {
		this.drawableClickListener = listener;
	}
}
