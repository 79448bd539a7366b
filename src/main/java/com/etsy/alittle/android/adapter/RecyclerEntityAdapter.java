/*
 * Backs a RecyclerView with a single list of entities in which two placeholder entities mark extra
 * rows: an optional header with id -2 at index 0 and a progress footer with id -1 after the
 * entities. footerPosition holds the footer's index, and each insert or removal adjusts it, so
 * changes to items must go through these methods to keep the two in step. removeMarker and
 * setErrorAction do not remove the footer; they change flags that onBindViewHolder turns into the
 * visibility of the progress marker or the error view. Subclasses supply the placeholder entities
 * through addMarker() and addHeaderView(View) and inflate their own rows for view type 0.
 */
package com.etsy.alittle.android.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;

public abstract class RecyclerEntityAdapter<T extends AbstractEntity> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = RecyclerEntityAdapter.class.getSimpleName();
    /**
     * Index of the footer placeholder in items; it stays -1 until addMarker(T) has run, and
     * several methods test it to tell whether the footer exists.
     */
    protected int footerPosition;
    /**
     * Read by onBindViewHolder: footerVisible shows or collapses the footer row, and errorVisible
     * shows the error view in place of the progress marker.
     */
    protected boolean footerVisible = true;
    private boolean errorVisible = false;
    protected List<T> items;
    protected Activity mActivity;
    protected Fragment mFragment;
    private TrackingOnClickListener mErrorAction;
    /**
     * View wrapped by each Header holder; hasHeader reports whether it is set.
     */
    protected View mHeader;

    /**
     * Holder for the header row; it wraps the mHeader view as it is, without inflating anything.
     */
    public static final class Header extends RecyclerGridAdapter.RecyclerGridViewHolder {

        public Header(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for the footer row inflated from the progress layout; vMarker and vError are shown
     * one at a time, and vLayout follows footerVisible.
     */
    public static final class Footer extends RecyclerGridAdapter.RecyclerGridViewHolder {

        public Footer(View v) {
            super(v);
        }

        @InjectView(R.id.marker_progress_small_marker)
        public View vMarker;
        @InjectView(R.id.marker_progress_small_error)
        public View vError;
        @InjectView(R.id.marker_progress_small_layout)
        public View vLayout;
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Starts with only the footer placeholder: addMarker() inserts it at index 0 and
     * removeMarker() hides it, leaving items = [footer] and footerPosition 0.
     */
    public RecyclerEntityAdapter(Activity activity) {
        mActivity = activity;
        items = new ArrayList<T>();
        footerPosition = -1;

        addMarker();
        removeMarker();

        // Fills the adapter's injectable fields, such as subclass resources, without view
        // injection.
        RoboGuice.getInjector(mActivity).injectMembersWithoutViews(this);

        // Stable ids come from getItemId, so placeholders get -1 and -2 and entities get values
        // derived from their own ids.
        setHasStableIds(true);
    }

    public boolean isErrorVisible() {
        return errorVisible;
    }

    public RecyclerEntityAdapter(Activity activity, Fragment fragment) {
        this(activity);
        mFragment = fragment;
    }

    /**
     * used for cabecera after item
     */
    public abstract void addHeaderView(View view);

    /**
     * used for footer with progress
     */
    public abstract void addMarker();

    @Override
    public long getItemId (int position) {
        // A null id gives 0, a String id its hashCode, and any other id is cast to Integer; a
        // footer with id -1 therefore gets -1, and an id "abc" gets "abc".hashCode().
        T object = items.get(position);

        return object.getId() == null ? 0 : (object.getId() instanceof String ?
                ((String) object.getId()).hashCode() : (Integer) items.get(position).getId());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        // View type 1 is the footer; any other type that reaches this method gets a Header, since
        // subclasses handle type 0 themselves.
        if (viewType == 1)  {
             View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.marker_progress_small, parent, false);

            vh = new Footer(itemView);

        }
        else  {
            vh = new Header(mHeader);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Only the footer is bound here; header and entity rows are left to subclasses.
        if (viewHolder instanceof Footer) {
            Footer footer = (Footer) viewHolder;

            // hide column
            if (footerVisible == true)
                footer.itemView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            else
                footer.itemView.getLayoutParams().width = 0;

            // A width of 0 together with GONE collapses the footer so it takes no room in the
            // list.
            footer.itemView.setVisibility(footerVisible == true ? View.VISIBLE : View.GONE);
            footer.vLayout.setVisibility(footerVisible == true ? View.VISIBLE : View.GONE);

            // The error view and the progress marker exclude each other: errorVisible true shows
            // vError, and false shows vMarker.
            footer.vError.setVisibility(errorVisible == true ? View.VISIBLE : View.GONE);
            footer.vMarker.setVisibility(errorVisible == false ? View.VISIBLE : View.GONE);

            // mErrorAction is null until setErrorAction has stored a listener.
            footer.vError.setOnClickListener(mErrorAction);
        }

    }

    public void setErrorAction(TrackingOnClickListener errorAction) {
        // Does nothing before the footer exists; otherwise it stores the listener, switches the
        // footer to its visible error state and rebinds all rows.
        if (footerPosition != -1) {
            mErrorAction = errorAction;

            footerVisible = true;
            errorVisible = true;

            notifyDataSetChanged();
        }
    }

    /**
     * add footer with marker
     * @param footer
     */
    protected void addMarker(T footer) {
        // maintain only one marker to avoid errors
        if (footerPosition == -1) {
            // getItemViewType maps id -1 to the footer view type.
            footer.setId(-1);
            footerPosition = 0;
            // Index 0 is the end of the list only while items is empty, as in the constructor;
            // later entities are inserted before footerPosition.
            items.add(0, footer);

            notifyDataSetChanged();
        }
        else  {
            // Later calls do not add a second placeholder; they show the existing footer with its
            // progress marker and clear any error.
            footerVisible = true;
            errorVisible = false;
            try {
                // switch footer visibility
                notifyItemChanged(footerPosition);
            }
            catch (IllegalStateException e) {
                // RecyclerView throws IllegalStateException when notified while it computes a
                // layout or scrolls; the message is logged, and the flags still take effect on the
                // next bind.
                Logger.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * add header when is choosen
     * @param header
     */
    protected void addHeaderView(T header, View view) {
        // The view is kept for Header holders, and the placeholder with id -2 at index 0 pushes
        // the footer one place down, hence footerPosition++.
        mHeader = view;
        header.setId(-2);
        items.add(0, header);
        footerPosition++;

        // refresh all
        notifyDataSetChanged();
    }

    public boolean hasHeader() {
        return mHeader != null;
    }

    /**
     * hide footer
     */
    public void removeMarker() {
        // Hides the footer without removing it; before the footer exists this does nothing.
        if (footerPosition != -1) {
            footerVisible = false;
            errorVisible = false;
            try {
                // refresh footer visibility
                notifyDataSetChanged();
            }
            catch (IllegalStateException e) {
                Logger.e(TAG, e.getMessage());
            }
        }
    }

    public void addAll(List<T> collection) {
        addAll(collection, true);
    }

    @SuppressWarnings("unused")
    public void addAll(int position, List<T> collection) {
        // increase position if is header
        if (hasHeader())  {
            // position counts entities only: with a header it is shifted by one, so position 0
            // inserts right after the header.
            position++;
        }

        removeMarker();

        //check for repeated data
        for (int n = collection.size() - 1; n >= 0; n--) {
            // Walks the incoming list backwards so a removal does not shift entries still to be
            // checked; entries whose id matches any existing item are dropped from the caller's
            // list itself.
            for (T actual : items) {
                if (actual.getId().equals(collection.get(n).getId())) {
                    collection.remove(n);
                    break;
                }
            }
        }

        items.addAll(position, collection);
        // Uses the size of the filtered list, so dropped duplicates are not announced.
        notifyItemRangeInserted(position, collection.size());

        // increase footer
        footerPosition += collection.size();
    }

    /**
     * add all collection of data
     * @param collection
     */
    public void addAll(List<T> collection, boolean animated) {
        // Hides the footer, drops incoming entities whose id matches an existing item, then
        // inserts the rest just before the footer. Example: items [header, A(1), footer] with
        // footerPosition 2 and input ids [1, 2, 3] gives [header, A, 2, 3, footer] and
        // footerPosition 4.
        removeMarker();

        //check for repeated data
        for (int n = collection.size() - 1; n >= 0; n--) {
            for (T actual : items) {
                // Placeholders are compared too, so an incoming entity with id -1 or -2 is
                // dropped.
                if (actual.getId() != null && actual.getId().equals(collection.get(n).getId())) {
                    collection.remove(n);
                    break;
                }
            }
        }

        items.addAll(footerPosition, collection);

        // Without animation no notification is sent here, so the new rows appear only after a
        // later refresh.
        if (animated)
            notifyItemRangeInserted(footerPosition, collection.size());

        // increase footer
        footerPosition += collection.size();
    }

    /**
     * remove all data
     * @param removeHeader
     */
    public void removeAll(boolean removeHeader) {
        // Index at which the footer ends up when the header is kept.
        int headerPosition = 1;
        // Removes indexes from size-2 down to 0, or down to 1 when a header exists and is kept, so
        // the last item, the footer, survives. Example: [header, A, B, footer] with removeHeader
        // false removes B and then A, leaving [header, footer] and footerPosition 1.
        for (int n = items.size() - 2 ; n >= (removeHeader == true ? 0 : (hasHeader() ? 1 : 0)); n--) {
            items.remove(n);
        } // footer item is kept

        // This resets footerPosition, and clears mHeader when the header row was removed, so
        // hasHeader then returns false.
        footerPosition = (removeHeader == true ? 0 : (hasHeader() ? headerPosition : 0));
        if (removeHeader == true)
            mHeader = null;
        removeMarker();

        // refresh all
        try {
            notifyDataSetChanged();
        }
        catch (IllegalStateException e) {
            Logger.e(TAG, e.getMessage());
        }
    }

    @SuppressWarnings("unused")
    public void addItem(T item) {
        addItem(item, true);
    }

    /**
     * Inserts just before the footer and moves footerPosition past the new item.
     */
    public void addItem(T item, boolean animated) {
        items.add(footerPosition, item);
        if (animated)
            notifyItemInserted(footerPosition);

        // increase footer
        footerPosition++;
    }

    @SuppressWarnings("unused")
    public void addItem(int position, T item, boolean animated) {
        // position is a raw adapter index, header included, unlike in addAll(int, List);
        // footerPosition is still incremented, so the item is expected to land at or before the
        // footer.
        items.add(position, item);
        if (animated)
            notifyItemInserted(position);

        // increase footer
        footerPosition++;
    }

    public void addItem(int position, T item) {
        addItem(position, item, true);
    }

    public void removeItem(int position, boolean animated) {
        // position is a raw adapter index; footerPosition is decremented, so the removed item is
        // expected to sit before the footer.
        items.remove(position);
        if (animated)
            notifyItemRemoved(position);

        // decrease footer
        footerPosition--;
    }

    public void removeItem(int position) {
        removeItem(position, true);
    }

    public int getItemPositionById(Object id) {
        // Linear search for the first index, placeholders included, whose id equals the given one,
        // or -1; id must not be null, and ids of another type, such as Long against Integer, never
        // match.
        int pos = -1;
        for (int n = 0; n < items.size(); n++) {
            if (id.equals(items.get(n).getId())) {
                pos = n;
                break;
            }
        }

        return pos;
    }

    public boolean isEmpty() {
        // True when only placeholders remain: the footer, plus the header when one is set.
        return items.size() == (hasHeader() == true ? 2 : 1);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int getEntityItemCount() {
        // Subtracts the footer and, when one is present, the header from the row count.
        return items.size() - (hasHeader() == true ? 2 : 1);
    }

    public List<T> getEntityItems() {
        // Returns a view on items between the header and the footer, so changes to it, such as
        // sorting, reorder items itself.
        return items.subList(hasHeader() == true ? 1 : 0, items.size() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Ids are compared as strings so that Integer and String ids both work: -1 and "-1" give
        // type 1 (footer), -2 gives 2 (header), and any other id or a null id gives 0.
        int viewType = 0;
        T item = items.get(position);

        // get standard view type
        if (item.getId() != null) {
            if (String.valueOf(items.get(position).getId()).equals(String.valueOf(-1)))    // footer marker progress
                viewType = 1;
            else if (String.valueOf(items.get(position).getId()).equals(String.valueOf(-2)))    // cabecera after
                viewType = 2;
        }

        return viewType;
    }
}
