/*
 * Moves a view upward as a snackbar slides in, and back down when the snackbar is removed. If a
 * pair of views was given through setViews, that pair moves instead of the view the behavior is
 * attached to.
 */
package com.elmevo.custombehavior;

import android.content.Context;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

public class SnackbarMoveUpwardBehavior extends CoordinatorLayout.Behavior<View> {

    /**
     * View translation properties need API 11, so on older versions no snackbar dependency is
     * declared.
     */
    private static final boolean SUPPORTS_SNACKBAR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    private View topView, bottomView;

    public SnackbarMoveUpwardBehavior() {
        super();
    }

    public SnackbarMoveUpwardBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent,
                                   View child, View dependency) {
        return SUPPORTS_SNACKBAR && dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        if (topView != null && bottomView != null) {
            topView.setTranslationY(0);
            bottomView.setTranslationY(0);
        } else
            child.setTranslationY(0);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent,
                                          View child, View dependency) {
        // A 48 px snackbar still 48 px below its rest gives min(0, 0) = 0; fully shown at 0 it
        // gives -48, so the views rise by its height.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        // setViews must get both views non-null; otherwise the attached child moves instead.
        if (topView != null && bottomView != null) {
            topView.setTranslationY(translationY);
            bottomView.setTranslationY(translationY);
        } else
            child.setTranslationY(translationY);
        return true;
    }

    public void setViews(View topView, View bottomView) {
        this.topView = topView;
        this.bottomView = bottomView;
    }

}
