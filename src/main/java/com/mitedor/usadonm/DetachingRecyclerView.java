/*
 * RecyclerView whose constructors only pass through to the superclass; once the view is detached
 * from the window it swaps in a null adapter, so the view no longer holds the previous adapter.
 */
package com.mitedor.usadonm;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that drops its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing true has the recycler remove and recycle the existing item views rather than
        // keep them for a later adapter.
        swapAdapter(null, true);
    }
}
