/*
 * Supplies a GridLayoutManager span lookup for entity lists. Rows at or after items.size() take
 * the full span count. Other rows take getSpanByPosition, which returns the full count unless a
 * subclass narrows it.
 */
package com.etsy.alittle.android.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;

import com.etsy.alittle.android.entity.AbstractEntity;

/**
 * A Grid adapter.
 */
public abstract class RecyclerGridAdapter<T extends AbstractEntity> extends RecyclerEntityAdapter<T> {

    private static final String TAG = RecyclerGridAdapter.class.getSimpleName();

    protected GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // With 2 columns and 10 items, position 10 spans 2 columns whatever getSpanByPosition
            // returns.
            return position >= items.size() ? getSpanCount(): getSpanByPosition(position);
        }
    };

    public RecyclerGridAdapter(Activity activity, Fragment fragment) {
        super(activity, fragment);
    }

    public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return spanSizeLookup;
    }

    public abstract int getSpanCount();

    public int getSpanByPosition(int position) {
        return getSpanCount();
    }

    public static class RecyclerGridViewHolder extends RecyclerBaseViewHolder {

        public int firstListPosition = 0;

        public RecyclerGridViewHolder(View itemView) {
            super(itemView);
        }
    }
}
