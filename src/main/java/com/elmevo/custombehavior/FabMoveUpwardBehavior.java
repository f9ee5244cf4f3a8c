/*
 * Lifts a floating action button above an anchor view during vertical nested scrolls. While some
 * of the anchor is visible, the button moves up by the anchor's visible height plus 12 px;
 * otherwise it goes back to its resting position.
 */
package com.elmevo.custombehavior;

import android.content.Context;
import android.graphics.Rect;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

@SuppressWarnings("unused")
public class FabMoveUpwardBehavior extends FloatingActionButton.Behavior {

    private View anchor = null;

    /**
     * CoordinatorLayout builds behaviors named in layout XML through this two-argument
     * constructor; the arguments are unused.
     */
    public FabMoveUpwardBehavior(Context context, AttributeSet attrs) {

    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
                                       FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedScroll(final CoordinatorLayout coordinatorLayout,
                               final FloatingActionButton child, final View target, final int dxConsumed,
                               final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed) {


        if (anchor != null) {
            final Rect anchorRect = new Rect();
            anchor.getGlobalVisibleRect(anchorRect);

            final Rect targetRect = new Rect();
            target.getGlobalVisibleRect(targetRect);
            if (anchor.getLocalVisibleRect(targetRect)) {
                // top - bottom is minus the visible height, so an anchor with 40 px visible gives
                // min(0, -40) - 12 = -52.
                child.setTranslationY(Math.min(0,
                        anchorRect.top - anchorRect.bottom) - 12);
            } else
                child.setTranslationY(0);
        } else
            child.setTranslationY(0);
    }


}
