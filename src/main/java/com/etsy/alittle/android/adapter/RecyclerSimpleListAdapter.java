/*
 * Abstract base for single-choice lists of AbstractEntity rows. It holds the entity chosen at
 * start and a callback for new selections. Rows the superclass reports as type 0 are split by id:
 * -4 marks a title row (type 4, sub-header layout), and any other id marks an item row (type 3,
 * facet layout with text, image and check views). Rows of other types keep the superclass's type
 * and view holder.
 */
package com.etsy.alittle.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

public abstract class RecyclerSimpleListAdapter<T extends AbstractEntity> extends RecyclerEntityAdapter<T> {

    /**
     * Entity marked as chosen when the list opens; null when the two-argument constructor is used.
     */
    protected T mCurrentSelected;

    /**
     * Callback that receives the chosen entity through onSelect.
     */
    protected OnItemSelected<T> mOnItemSelected;

    public RecyclerSimpleListAdapter(final Fragment fragment, final OnItemSelected<T> onItemSelected) {
        this(fragment, null, onItemSelected);
    }

    public RecyclerSimpleListAdapter(final Fragment fragment, T currentSelected, final OnItemSelected<T> onItemSelected) {
        super(fragment.getActivity(), fragment);
        this.mCurrentSelected = currentSelected;
        this.mOnItemSelected = onItemSelected;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        if (viewType == 3) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_facet_item, viewGroup, false);
            viewHolder = new HolderItem(itemView);
        } else if (viewType == 4) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_simple_title_sub_header, viewGroup, false);
            viewHolder = new HolderItemTitle(itemView);
        } else {
            viewHolder = super.onCreateViewHolder(viewGroup, viewType);
        }

        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // Only type 0 rows are reclassified; other types from the superclass pass through
        // unchanged.
        int type = super.getItemViewType(position);
        if (type == 0) {
            // Comparing string forms works whatever numeric type getId returns. A null id becomes
            // "null" and is treated as an item row.
            T entity = items.get(position);
            // an id of -4 marks a title row
            if (String.valueOf(entity.getId()).equals(String.valueOf(-4))) {
                type = 4;
            } else {
                type = 3;
            }
        }
        return type;
    }

    /**
     * Views of an item row: the clickable layout, value text, picture and check mark.
     */
    protected static final class HolderItem extends RecyclerBaseViewHolder {

        @InjectView(R.id.item_facet_layout)
        public View layout;

        @InjectView(R.id.info_text)
        public TextView value;

        @InjectView(R.id.info_image)
        public View picture;

        @InjectView(R.id.btn_check)
        public View check;

        public HolderItem(View itemView) {
            super(itemView);
        }
    }

    /**
     * Title row, holding only the sub-header text.
     */
    protected static final class HolderItemTitle extends RecyclerBaseViewHolder {

        @InjectView(R.id.simple_title_sub_header_value)
        public TextView title;

        public HolderItemTitle(View itemView) {
            super(itemView);
        }
    }

    /**
     * Receives the entity the user picks.
     */
    public interface OnItemSelected<T extends AbstractEntity> {

        void onSelect(T t);
    }
}
