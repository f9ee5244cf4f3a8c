/*
 * Lays visible children out left to right and wraps onto a new line when the next child would pass
 * the right padding. onMeasure and onLayout walk the children with the same wrap test, and a new
 * line starts one vertical spacing below the lowest child bottom so far. GONE children take no
 * space.
 */
package com.zalvinia.inweigh.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zalvinia.inweigh.R;

public class CustomFlowLayout extends ViewGroup {
    /**
     * Both spacings are read from the same dimension resource in loadSpacing.
     */
    private int horizontalSpacing = 0;
    private int verticalSpacing = 0;

    public CustomFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        loadSpacing();
    }

    public CustomFlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void loadSpacing() {
        horizontalSpacing = getResources().getDimensionPixelSize(R.dimen.activity_half_horizontal_margin);
        verticalSpacing = getResources().getDimensionPixelSize(R.dimen.activity_half_horizontal_margin);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childLeft = getPaddingLeft();
        int childTop = getPaddingTop();

        // resolveSize(100, spec) gives 100 when unspecified, the spec size when exact, and the
        // smaller of 100 and the spec size when at-most.
        int widthSize = resolveSize(100, widthMeasureSpec);

        int lineHeight = 0;
        int maxBottom = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                // Children get the parent's specs with no space deducted, so a match_parent child
                // takes the parent's full width.
                child.measure(getChildMeasureSpec(widthMeasureSpec, 0, child.getLayoutParams().width),
                        getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));

                int childW = child.getMeasuredWidth();
                int childH = child.getMeasuredHeight();

                lineHeight = Math.max(childH, lineHeight);

                // Wrap to a new line below the lowest child so far
                if (childW + childLeft + getPaddingRight() > widthSize) {
                    childLeft = getPaddingLeft();
                    childTop = verticalSpacing + maxBottom;
                    lineHeight = childH;
                }

                // Spacing follows every child, including the last on a line; the wrap test does
                // not count the spacing after the child it tests.
                childLeft += childW + horizontalSpacing;

                int childBottom = childH + childTop;
                if (childBottom > maxBottom)
                    maxBottom = childBottom;
            }
        }

        // Height is the last line's top plus its tallest child plus bottom padding. With no
        // padding, spacing 8 and two 50 px children on separate lines, the second line starts at
        // 58 and the height is 108.
        setMeasuredDimension(widthSize, resolveSize(childTop + lineHeight + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childLeft = this.getPaddingLeft();
        int childTop = this.getPaddingTop();
        int layoutWidth = right - left;
        int maxBottom = 0;

        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                if (childWidth + childLeft + getPaddingRight() > layoutWidth) {
                    childLeft = getPaddingLeft();
                    childTop = verticalSpacing + maxBottom;
                }

                int childBottom = childHeight + childTop;
                child.layout(childLeft, childTop, childLeft + childWidth, childBottom);

                childLeft += childWidth + horizontalSpacing;

                if (childBottom > maxBottom)
                    maxBottom = childBottom;
            }
        }
    }
}
