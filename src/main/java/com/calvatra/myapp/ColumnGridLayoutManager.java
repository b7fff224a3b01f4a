package com.calvatra.myapp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that re-calculates the number of columns from the width of its RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    // Store a reference to the recylclerView and the span count set by the user
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * This holds the last value given to setSpanCount. Computed counts go to the superclass
     * only, so each recalculation starts from the count the user asked for.
     */
    protected int spanCount;

    /**
     *
     * @param context - context of the layout manager
     */
    public ColumnGridLayoutManager(Context context, int desiredColumns) {
        super(context, desiredColumns);
    }

    /**
     *
     * @param desiredColumns - number of columns to try to be created
     */
    protected final int computeSpanCount(final int desiredColumns) {
        final RecyclerView recyclerView = recyclerViewRef.get();

        // check to make sure the recyclerView is present and not null
        if (recyclerView == null) {
            // With no attached view the requested count is kept unchanged.
            return desiredColumns;
        }

        // check to see if the size of the recyclerView has already been measured
        if (recyclerView.getWidth() == 0) {
            // create a new ViewTreeObserver that will recalculate the number of columns when it knows the size of the container
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new RecalcSpanListener(recyclerView));
            // A width of 0 means the view has not been laid out yet. Each such call adds a
            // listener that recomputes once after layout.
            return desiredColumns;
        }

        // perform the calculations to determine how many columns can fit in the space
        final Context context = recyclerView.getContext();
        if (DisplayUtils.isGridEnabled(context)) {
            final int containerWidth = recyclerView.getWidth();

            // desired width of a single column
            final int desiredColumnWidth = DisplayUtils.getReferenceWidth(context) / desiredColumns;

            // calculate the actual column count to be used based on the space provided
            int lastActualDiff = Integer.MAX_VALUE;
            int actualDiff = Integer.MAX_VALUE;
            int actualColumnCount = desiredColumns;

            // try the desired number of columns and up to eight more, keeping the count whose column width is closest to the desired one
            for (int i=desiredColumns; i < desiredColumns + 9; i++) {
                actualDiff = Math.abs(containerWidth / i - desiredColumnWidth);

                if (actualDiff < lastActualDiff) {
                    lastActualDiff = actualDiff;
                    actualColumnCount = i;
                } else if (actualDiff > lastActualDiff) {
                    // if adding more columns will not help then return the column count that is computed.
                    return actualColumnCount;
                }
            }
            return actualColumnCount;
        }
        return desiredColumns;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        // set the weak reference to the recyclerView and recalculate the span count
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // The span count is recomputed each time the view is attached, since its width may have
        // changed.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Clearing the reference keeps a detached view from being used by later calculations.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int desiredSpanCount) {
        //store the desired span
        super.setSpanCount(desiredSpanCount);
        this.spanCount = desiredSpanCount;
    }

    protected final class RecalcSpanListener implements ViewTreeObserver.OnGlobalLayoutListener {

        // Store a reference to the recylclerView
        private RecyclerView recyclerView;

        /**
         * Create a ViewTreeObserver handler to recalculate the ColumnGridLayoutManager's span count
         *
         * @param recyclerView - this views dimensions to compute the span count against
         */
        public RecalcSpanListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        /**
         * Remove this listener and recalculate the number of spans.
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Before API 16 only the deprecated removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The listener is removed first, so the recalculation runs once per registration. It
            // is applied to the view's current layout manager.
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            final int desiredColumns = computeSpanCount(spanCount);
            if (layoutManager == ColumnGridLayoutManager.this) {
                ColumnGridLayoutManager.super.setSpanCount(desiredColumns);
            } else {
                layoutManager.setSpanCount(desiredColumns);
            }
        }
    }
}
