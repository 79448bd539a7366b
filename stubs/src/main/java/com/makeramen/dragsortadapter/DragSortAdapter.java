// Stand-in for makeramen's DragSortAdapter: a RecyclerView adapter whose items a ViewHolder drags;
// while the drag passes over another item, move(from, to) is asked to put it there.
package com.makeramen.dragsortadapter;

import android.graphics.Point;
import android.graphics.PointF;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

public abstract class DragSortAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final RecyclerView mRecyclerView;
    private final PointF mLastTouchPoint = new PointF();
    private long mDraggingId = RecyclerView.NO_ID;

    public DragSortAdapter(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                mLastTouchPoint.set(e.getX(), e.getY());
                return false;
            }
        });
        recyclerView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
                    View child = mRecyclerView.findChildViewUnder(event.getX(), event.getY());
                    int to = child == null ? RecyclerView.NO_POSITION : mRecyclerView.getChildAdapterPosition(child);
                    int from = getPositionForId(mDraggingId);
                    if (to != RecyclerView.NO_POSITION && from != -1 && to != from) {
                        move(from, to);
                    }
                } else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                    mDraggingId = RecyclerView.NO_ID;
                    notifyDataSetChanged();
                }
                return true;
            }
        });
    }

    public abstract int getPositionForId(long id);

    public abstract boolean move(int fromPosition, int toPosition);

    public long getDraggingId() {
        return mDraggingId;
    }

    /** The last touch point in the RecyclerView's coordinates. */
    public PointF getLastTouchPoint() {
        return new PointF(mLastTouchPoint.x, mLastTouchPoint.y);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final DragSortAdapter mAdapter;

        public ViewHolder(DragSortAdapter adapter, View itemView) {
            super(itemView);
            mAdapter = adapter;
        }

        public View.DragShadowBuilder getShadowBuilder(View itemView, Point touchPoint) {
            return new DragSortShadowBuilder(itemView, touchPoint);
        }

        public void startDrag() {
            PointF touch = mAdapter.getLastTouchPoint();
            Point touchPoint = new Point((int) (touch.x - itemView.getX()), (int) (touch.y - itemView.getY()));
            int position = getAdapterPosition();
            itemView.startDragAndDrop(null, getShadowBuilder(itemView, touchPoint), null, 0);
            mAdapter.mDraggingId = mAdapter.getItemId(position);
            mAdapter.notifyItemChanged(position);
        }
    }
}
