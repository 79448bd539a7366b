/*
 * Shows a multiple-choice dialog over a list of SimpleItem entries. The caller passes the selected
 * names and a maximum count through one of the show methods, which store them and copy the
 * starting selection before calling the base show. init formats the info texts, wires the delete
 * button, hands the items, selection and maximum to a RecyclerSimpleItemAdapter, and fills the
 * info line. From then on the adapter holds the live selection: submit reads it back for the
 * listener, and hasChanged compares it with the copy.
 */
package com.etsy.alittle.android.fragment.common;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.etsy.alittle.android.adapter.RecyclerSimpleItemAdapter;
import com.etsy.alittle.android.entity.common.SimpleItem;
import com.etsy.alittle.android.fragment.catalog.CatalogProductFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnTextListChangedListener;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import roboguice.inject.InjectView;

public class MultipleSimpleItemsDialogFragment extends ListDialogFragment<SimpleItem> {
    public static final String TAG = MultipleSimpleItemsDialogFragment.class.getSimpleName();
    protected CatalogProductFragment mCatalogProductFragment;

    @InjectView(R.id.delete_button)
    protected FrameLayout mDelete;
    @InjectView(R.id.dialog_info)
    protected TextView tvDialogInfo;
    protected OnTextListChangedListener onTextListChangedListener;

    protected List<String> mSelectedItems;
    /**
     * Copy of the selection taken in showDialog, separate from the list handed to the adapter, so
     * hasChanged has a fixed starting point. List.equals is order-sensitive, so the same names in
     * another order count as a change.
     */
    protected List<String> mOldSelectedItems;
    protected String maxItemText;
    protected String selectedItemsEmptyText;
    protected int mMaxItem;
    /**
     * Set by each show overload: null from the single-item one, the caller's text from the other.
     * When it is null, initView uses the maximum-count string for the empty case too.
     */
    private String mDefaultEmptyText;


    public void setOnTextListChangedListener(OnTextListChangedListener onTextListChangedListener) {
        this.onTextListChangedListener = onTextListChangedListener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_multiple_simple_items;
    }

    @Override
    protected void init() {
        // initView must run before updateInfo, which reads the two texts it formats, and
        // initAdapter must run before setAdapter so the recycler gets the adapter just built.
        initView();
        initAdapter();
        mRecyclerView.setAdapter(mAdapter);
        updateInfo(mSelectedItems);
    }

    protected void initView() {
        // The cast throws ClassCastException if the parent fragment is any other type.
        mCatalogProductFragment = (CatalogProductFragment) getParentFragment();
        selectedItemsEmptyText = StringUtil.format(mDefaultEmptyText == null ? getString(R.string.dialog_maximum_filter) : mDefaultEmptyText, mMaxItem);
        maxItemText = StringUtil.format(getString(R.string.dialog_maximum_filter), mMaxItem);
        CompatUtil.setOnClickListener(mDelete, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // Clearing goes through the adapter, which owns the live selection; the listener
                // is registered here, before initAdapter creates the adapter.
                if (mAdapter != null) {
                    ((RecyclerSimpleItemAdapter) mAdapter).clearSelectedItems();
                }
            }
        });
    }

    protected void initAdapter() {
        mAdapter = new RecyclerSimpleItemAdapter(this, mItems, mSelectedItems, mMaxItem);
    }

    public void updateInfo(List<String> selectedItems) {
        if (null == selectedItems) {
            selectedItems = new ArrayList<>();
        }

        String displayItems;
        // Up to ten selections are listed by display name with the maximum text appended, and from
        // eleven on only a count is shown. For example, names a and b whose items display as A and
        // B give "A, B (" plus maxItemText plus ")".
        if (selectedItems.size() < 11) {
            displayItems = getDisplayItems(selectedItems);
            // Empty both when nothing is selected and when no selected name matches an item, so
            // both cases show selectedItemsEmptyText.
            if (displayItems.isEmpty()) {
                displayItems = selectedItemsEmptyText;
            } else {
                displayItems = displayItems.concat(String.format(" (%s)", maxItemText));
            }
        } else {
            displayItems = StringUtil.format(
                    getString(R.string.dialog_filter_items_selected), selectedItems.size());
        }
        tvDialogInfo.setText(displayItems);
        // The delete button is visible only when at least one name is selected.
        mDelete.setVisibility(selectedItems == null || selectedItems.size() <= 0 ? View.GONE : View.VISIBLE);
    }

    protected String getDisplayItems(List<String> selectedItems) {
        List<String> displayItem = new ArrayList<>();

        if (selectedItems != null) {
            for (String item : selectedItems) {
                // Each selected name takes the display name of the first item with an equal name.
                // Names with no match are skipped, and the output keeps the selection's order.
                for (SimpleItem si : mItems) {
                    if (si.getName().equals(item)) {
                        displayItem.add(si.getDisplayName());
                        break;
                    }
                }
            }
        }

        // Joining an empty list gives an empty string, which updateInfo tests for.
        return StringUtils.join(displayItem, ", ");
    }

    private void submit(List<String> selectedItems) {
        if (null != onTextListChangedListener) {
            // An empty selection reaches the listener as null rather than as an empty list.
            onTextListChangedListener.textListChanged((null == selectedItems || selectedItems.isEmpty()) ? null : selectedItems);
        }
    }

    /**
     * Show the dialog
     *
     * @param items         List of items
     * @param selectedItems List of selected items
     * @param maxItem       The max. number of items selected
     * @param title         The title of the dialog
     * @param manager       The FragmentManager
     * @param tag           The fragment tag
     */
    private void showDialog(ArrayList<SimpleItem> items, List<String> selectedItems, int maxItem, String title, FragmentManager manager, String tag) {
        // A new list on every show, so hasChanged never sees null and the copy does not follow
        // later changes to the caller's list.
        mOldSelectedItems = new ArrayList<String>();
        if (selectedItems != null && !selectedItems.isEmpty()) {
            mOldSelectedItems.addAll(selectedItems);
        }
        // The caller's list itself goes to the adapter; updateInfo treats null as empty.
        mSelectedItems = selectedItems;
        mMaxItem = maxItem;

        // The selection and maximum are stored before the base show, since init reads them.
        super.show(items, title, manager, tag);
    }

    /**
     * Show the dialog
     *
     * @param items        List of items
     * @param selectedItem The single selected item
     * @param maxItem      The max. number of items selected
     * @param title        The title of the dialog
     * @param manager      The FragmentManager
     * @param tag          The fragment tag
     */
    public void show(ArrayList<SimpleItem> items, String selectedItem, int maxItem, String title, FragmentManager manager, String tag) {
        // Clearing any earlier custom text makes initView use the maximum-count text for the empty
        // case.
        mDefaultEmptyText = null;
        ArrayList<String> list = new ArrayList<String>();
        // A null or empty name gives an empty selection, not a list holding an empty string.
        if (selectedItem != null && !selectedItem.isEmpty()) {
            list.add(selectedItem);
        }
        showDialog(items, list, maxItem, title, manager, tag);
    }

    /**
     * Show the dialog
     *
     * @param items         List of items
     * @param selectedItems List of selected items
     * @param maxItem       The max. number of items selected
     * @param title         The title of the dialog
     * @param emptyText     Text to show when no item is selected
     * @param manager       The FragmentManager
     * @param tag           The fragment tag
     */
    public void show(ArrayList<SimpleItem> items, List<String> selectedItems, int maxItem, String title, String emptyText, FragmentManager manager, String tag) {
        mDefaultEmptyText = emptyText;
        showDialog(items, selectedItems, maxItem, title, manager, tag);
    }

    @Override
    protected void submit() {
        if (null != mAdapter) {
            // dismiss is reached only when the adapter exists; otherwise the listener is not
            // called and the dialog stays open.
            submit(((RecyclerSimpleItemAdapter) mAdapter).getSelectedItems());
            dismiss();
        }
    }

    @Override
    protected boolean hasChanged() {
        // False before the adapter exists; otherwise compares the starting copy with the adapter's
        // current selection.
        return mAdapter != null && !mOldSelectedItems.equals(((RecyclerSimpleItemAdapter) mAdapter).getSelectedItems());
    }
}
