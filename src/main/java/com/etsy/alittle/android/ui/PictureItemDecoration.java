/*
 * Spaces the cells of a RecyclerView grid so every gap between columns and both outer edges get
 * the same width, with one space below each item. Both casts require the list to use a
 * GridLayoutManager.
 */
package com.etsy.alittle.android.ui;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Equal spacing between the cells of a GridLayoutManager and at its edges; a full-row item gets
 * the whole space on both sides.
 */
public class PictureItemDecoration extends RecyclerView.ItemDecoration {

    private int space;

    public PictureItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        // Each cell takes its share of the row's gaps: with 4 columns and space 16 the columns get
        // 16|4, 12|8, 8|12, 4|16, so every gap and both edges are 16.
        outRect.left = space - lp.getSpanIndex() * space / spanCount;
        // Integer division still gives each gap exactly one space. With 3 columns and space 10 the
        // cells get 10|3, 7|6 and 4|10, so the gaps are 3+7 and 6+4.
        outRect.right = (lp.getSpanIndex() + lp.getSpanSize()) * space / spanCount;
        outRect.top = parent.getChildAdapterPosition(view) == 0 ? space : 0;
        outRect.bottom = space;
    }
}
