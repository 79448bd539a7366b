/*
 * Edits a product's pictures in a four-column grid, starting from the list given to newInstance
 * and returning the edited list to CatalogPhotoActivity. loadData pads the list to at least five
 * entries, tags entries without variances with a temporary id and places everything in the
 * adapter. New photos arrive through onActivityResult and fill the first empty slot. Validating
 * returns only entries that have variances. Going back compares the trimmed lists to choose
 * between an unsaved-changes warning and a plain exit.
 */
package com.etsy.alittle.android.fragment.catalog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.etsy.alittle.android.activity.CatalogPhotoActivity;
import com.etsy.alittle.android.adapter.RecyclerPictureAdapter;
import com.etsy.alittle.android.entity.product.ProductStates;
import com.etsy.alittle.android.fragment.common.AbstractLoadingFragment;
import com.etsy.alittle.android.fragment.common.InfoDialogFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.listener.OnImageLoadedListener;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.LoaderUtil;
import com.etsy.alittle.android.ui.PictureItemDecoration;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.Dialog;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class CatalogPhotoFragment extends AbstractLoadingFragment {
    private static final String TAG = CatalogPhotoFragment.class.getSimpleName();

    @InjectView(R.id.photo_form_submit_button)
    private TextView validateBtn;

    @InjectView(R.id.photo_recycler_view)
    private RecyclerView mRecyclerView;

    @InjectView(R.id.photo_advice)
    private TextView tvAdvice;

    @InjectResource(R.string.catalog_photo_advice)
    protected String adviceContentString;

    @InjectResource(R.string.catalog_photo_advice_title)
    protected String adviceTitleString;

    private RecyclerPictureAdapter adapter;

    private CatalogPhotoActivity mCatalogPhotoActivity;

    private List<ProductStates.Picture> mPictures;

    private MaterialDialog mExitDialog;

    @Inject
    protected InfoDialogFragment mInfoDialog;

    /**
     * The list is kept as given; addItems later pads this same object in place when it has fewer
     * than five entries.
     */
    public static CatalogPhotoFragment newInstance(List<ProductStates.Picture> pictures) {
        CatalogPhotoFragment fragment = new CatalogPhotoFragment();
        fragment.mPictures = pictures;
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_catalog_photo;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCatalogPhotoActivity = (CatalogPhotoActivity) getActivity();
        mViewToHide = mRootView;

        // Built once here and shown by onActionBack when the pictures differ from the starting
        // list.
        mExitDialog = Dialog.createWarningUnsavedDialog(mCatalogPhotoActivity);

        CompatUtil.setOnClickListener(tvAdvice, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                mInfoDialog.show(adviceTitleString, adviceContentString, getChildFragmentManager(), "infoEditTextDialog");
            }
        });

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Every view type other than 1 takes one of the four columns, so four such pictures fit
        // per row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 1 spans the whole row
                switch (adapter.getItemViewType(position)) {
                    case 1:
                        return 4;
                    default:
                        return 1;
                }
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new PictureItemDecoration(getResources().getDimensionPixelSize(R.dimen.space_normal)));
        // The span lookup reads this field while rows are laid out, so it must be assigned before
        // the adapter is attached on the next line.
        adapter = new RecyclerPictureAdapter(this, mRecyclerView);
        mRecyclerView.setAdapter(adapter);

        CompatUtil.setOnClickListener(validateBtn, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // Nothing is returned while the adapter is empty; otherwise entries without
                // variances are dropped and the rest goes back as an array under "data" with
                // RESULT_OK.
                if (adapter.getItems() != null && !adapter.getItems().isEmpty()) {
                    List<ProductStates.Picture> res = trimPictureList(adapter.getItems());
                    Navigator.navigateBackToResult(
                            mCatalogPhotoActivity,
                            Activity.RESULT_OK,
                            new Navigator.Param("data", res.toArray(new ProductStates.Picture[res.size()]))
                    );
                }
            }
        });

        loadData();
    }

    /**
     * Keeps only pictures whose variances are set, in their original order; a null input yields an
     * empty list rather than null.
     */
    private List<ProductStates.Picture> trimPictureList(List<ProductStates.Picture> pictures) {
        List<ProductStates.Picture> pics = new ArrayList<>();

        if (pictures != null) {
            for (ProductStates.Picture p : pictures) {
                if (p.getVariances() != null) {
                    pics.add(p);
                }
            }
        }

        return pics;
    }

    /**
     * Uses List.equals on the trimmed lists, so order matters and entries without variances are
     * ignored.
     */
    private boolean equals(List<ProductStates.Picture> pictures, List<ProductStates.Picture> otherPictures) {
        return trimPictureList(pictures).equals(trimPictureList(otherPictures));
    }

    public void onActionBack() {
        // If the trimmed adapter items differ from the trimmed starting list, the warning dialog
        // opens; otherwise the activity's default back runs. Before the view exists adapter is
        // null, so back goes straight through.
        if (adapter != null && !equals(adapter.getItems(), mPictures)) {
            mExitDialog.show();
        } else if (mCatalogPhotoActivity != null) {
            mCatalogPhotoActivity.onSuperBackPressed();
        }
    }

    protected void emptyItems() {
        LoaderUtil.removePlaceholder(mViewToHide);
        adapter.getItems().clear();
    }

    /**
     * Pads to five entries: two pictures become five by adding three new Picture objects. Then
     * every entry whose variances are null gets its list index as temp id, for example 2, 3 and 4
     * for the added ones if they have none. A null input is replaced by a fresh list, so mPictures
     * itself stays null.
     */
    public void addItems(List<ProductStates.Picture> items) {
        if (items == null) items = new ArrayList<>();
        if (items.size() < 5) {
            for (int i = items.size(); i < 5; i++) {
                items.add(new ProductStates.Picture());
            }
        }

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getVariances() == null) {
                items.get(i).setTempId(i);
            }
        }
        // The adapter's own list is cleared and refilled with references to the same Picture
        // objects, which is why edits also show up in mPictures.
        adapter.getItems().clear();
        adapter.getItems().addAll(items);
    }

    @Override
    public void loadData() {
        addMarker();

        // emptyItems also removes any placeholder view from mViewToHide before the list is rebuilt
        // from mPictures and redrawn.
        if (adapter != null) {
            emptyItems();
            addItems(mPictures);
            adapter.notifyDataSetChanged();
        } else {
            addItems(mPictures);
        }

        removeMarker();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // The adapter's photo helper handles the result and reports an image path, which then
        // fills the first empty picture slot.
        adapter.getPhotoUtil().onActivityResult(requestCode, resultCode, data, new OnImageLoadedListener() {
            @Override
            public void imageLoaded(String path) {
                adapter.updateFirstEmptyPicture(path);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        adapter.getPhotoUtil().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
