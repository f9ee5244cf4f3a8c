/*
 * Hides a floating action button while content scrolls down and shows it again on upward scrolls.
 * This happens only when the scrolling view is the container of a fragment that implements
 * HidesFabOnScroll.
 */
package com.elmevo.custombehavior;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;

import com.elmevo.interfaces.HidesFabOnScroll;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {

    private final Context context;

    /**
     * The context must be an AppCompatActivity, since onStartNestedScroll casts it to reach the
     * fragment manager.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super();
        this.context = context;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // Looks up the fragment held in the scrolling child's container by that child's id; if
        // none is there the result is null and the scroll is ignored.
        Fragment fragment = ((AppCompatActivity) context).getSupportFragmentManager().findFragmentById(directTargetChild.getId());
        return (fragment instanceof HidesFabOnScroll) &&
                (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes));
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Only dyConsumed is checked, so a scroll that the content can't consume leaves the button
        // as it is.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            // user scrolled down and the FAB is currently visible -> hide the FAB
            child.hide();
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            // user scrolled up and the FAB is currently not visible -> show the FAB
            child.show();
        }
    }

}
