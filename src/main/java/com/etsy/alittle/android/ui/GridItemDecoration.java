package com.etsy.alittle.android.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.etsy.alittle.android.adapter.RecyclerEditorialItemAdapter;
import com.etsy.alittle.android.adapter.RecyclerEntityAdapter;
import com.etsy.alittle.android.adapter.RecyclerGridAdapter;
import com.etsy.alittle.android.adapter.RecyclerProductAdapter;

/**
 * margin between items in the grid layout RecyclerView
 * item spacing and edge spacing
 */
public class GridItemDecoration extends RecyclerView.ItemDecoration {

    private static final String TAG = GridItemDecoration.class.getSimpleName();

    private int space;
    private int spanCount;

    public GridItemDecoration(int space, int spanCount) {
        this.space = space;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        boolean hasHeader = ((RecyclerGridAdapter) parent.getAdapter()).hasHeader();

        int pos = parent.getChildAdapterPosition(view);

        final int startSpan = ((RecyclerGridAdapter) parent.getAdapter()).getSpanByPosition(pos);
        // Sublist positions are counted from the holder's first list position; when that is 0 and
        // a header occupies position 0, the sublist starts at 1.
        int startPos = ((RecyclerGridAdapter.RecyclerGridViewHolder) viewHolder).firstListPosition;
        if (startPos == 0 && hasHeader) {
            startPos = 1;
        }

        // Items per row for this sublist; startSpan must be non-zero and should divide spanCount
        // (spanCount 4, startSpan 2 gives 2 per row; startSpan 3 gives 1).
        final int spanCountByRow = spanCount / startSpan;
        int posInSubList = pos - startPos;
        // Column index within the row, e.g. 2 per row and posInSubList 5 gives column 1, the right
        // edge.
        int posInRow = posInSubList % spanCountByRow;

        // don't add padding if one entry per row
        if (startSpan != spanCount) {

            // don't add padding for 1st subList row
            if (posInSubList >= spanCountByRow) {
                outRect.top = space / 2;
            }

            // Even row width gets quarter gaps inside and full space at the outer edges; so 2
            // columns with space 16 put 16 at each edge and 4+4=8 in the middle.
            if (spanCountByRow % 2 == 0) {
                // even item per row
                outRect.left = space / 4;
                outRect.right = space / 4;
                // override for first column (for left side)
                if (posInRow == 0) {
                    outRect.left = space;
                }
                // override for last column (for right side)
                if (posInRow == spanCountByRow - 1) {
                    outRect.right = space;
                }
            } else if (spanCountByRow % 3 == 0) {
                // odd item per row
                if (posInRow == 0) {
                    outRect.left = space;
                } else if (posInRow == spanCountByRow - 1) {
                    outRect.right = space;
                } else {
                    outRect.left = space / 2;
                    outRect.right = space / 2;
                }
            }
        } else {
            // add padding for product with one entry per row
            if (viewHolder instanceof RecyclerProductAdapter.HolderProduct) {
                outRect.left = space;
                outRect.right = space;
                outRect.top = space / 2;
            }
        }

        // Adding top padding to the first row (headers excluded)
        if ((pos < spanCountByRow + (hasHeader ? 1 : 0)) && !(viewHolder instanceof RecyclerEntityAdapter.Header)
                && !(parent.getAdapter() instanceof RecyclerEditorialItemAdapter)) {
            outRect.top = space;
        }
    }
}
