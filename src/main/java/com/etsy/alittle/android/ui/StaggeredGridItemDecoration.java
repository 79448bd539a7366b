package com.etsy.alittle.android.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.etsy.alittle.android.adapter.RecyclerEntityAdapter;

/**
 * Padding elements in a recycler view with a StaggeredGrid
 * item spacing and edge spacing
 */
public class StaggeredGridItemDecoration extends RecyclerView.ItemDecoration {

    private int space;
    private int halfSpace;

    public StaggeredGridItemDecoration(int space) {
        this.space = space;
        halfSpace = space / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        StaggeredGridLayoutManager.LayoutParams lp =
                (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
        int position = parent.getChildAdapterPosition(view);
        boolean isFullSpan = lp.isFullSpan();

        // Applying padding to the global layout (only RecyclerEntityAdapter)
        if (position == 0 && parent.getPaddingLeft() != space
                && !((RecyclerEntityAdapter) parent.getAdapter()).hasHeader()) {
            parent.setPadding(space, space, space, space);
        }

        // Applying padding to items, except a full-span header
        if (!(isFullSpan && ((RecyclerEntityAdapter) parent.getAdapter()).hasHeader())) {
            outRect.left = halfSpace;
            outRect.top = halfSpace;
            outRect.right = halfSpace;
            outRect.bottom = halfSpace;
        }
    }
}
