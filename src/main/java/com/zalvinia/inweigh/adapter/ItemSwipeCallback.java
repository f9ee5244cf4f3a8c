/*
 * Lets rows of the import-details list be swiped while moving only their foreground layout,
 * `detailsLayout`, instead of the whole row. Selection, drawing and clearing are each passed to
 * the support library's default UI helper for that layout. Selection changes, draw frames and
 * finished swipes are also sent to a `SwipeListener`, so the screen can draw behind the row or
 * remove the item. Every holder passed in must be an
 * `ImportDetailsAdapter.ImportDetailsViewHolder`, or the cast throws.
 */
package com.zalvinia.inweigh.adapter;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.RelativeLayout;

public class ItemSwipeCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * Must be non-null, because the selection, draw and swipe callbacks call it without a check.
     */
    private SwipeListener listener;

    public ItemSwipeCallback(int dragDirs, int swipeDirs, SwipeListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // viewHolder is null when a gesture ends, and that case is skipped.
        if (viewHolder != null) {
            // Only the foreground layout is marked selected, so any background views in the row
            // stay still.
            final RelativeLayout foregroundView = ((ImportDetailsAdapter.ImportDetailsViewHolder) viewHolder).detailsLayout;
            getDefaultUIUtil().onSelected(foregroundView);
            listener.onSelectedChanged(viewHolder, actionState);
        }
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Draws over the children at the same offset as `onChildDraw`, but the listener is not
        // told about this pass.
        RelativeLayout foregroundView = ((ImportDetailsAdapter.ImportDetailsViewHolder) viewHolder).detailsLayout;
        getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Resets the foreground layout's translation after the gesture ends, so a recycled row
        // does not stay shifted.
        RelativeLayout foregroundView = ((ImportDetailsAdapter.ImportDetailsViewHolder) viewHolder).detailsLayout;
        getDefaultUIUtil().clearView(foregroundView);
    }


    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        RelativeLayout foregroundView = ((ImportDetailsAdapter.ImportDetailsViewHolder) viewHolder).detailsLayout;
        getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        // The listener gets the same `dX`/`dY` that moved the foreground, so what it does follows
        // the swipe progress frame by frame.
        listener.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // A finished swipe is reported together with the adapter position at that moment.
        listener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // Only passes through to the superclass.
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Every drag is reported as a completed move, but nothing in the list is reordered here;
        // drags only occur when `dragDirs` is non-zero.
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    public interface SwipeListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);

        void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive);

        void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState);
    }
}
