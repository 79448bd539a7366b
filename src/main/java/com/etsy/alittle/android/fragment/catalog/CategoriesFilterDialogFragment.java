/*
 * A dialog that lets the user pick a category up to three levels deep, one pager page per level,
 * then fetches the sizes for the chosen path before reporting it. selectNextCategoriesFilter moves
 * to the next page. submitSelectedCategoriesFilter builds the id list from the stored parents plus
 * the picked category and shows a loading dialog. Once that dialog is displayed it requests sizes,
 * setting status 4 on success or 0 on failure. On dismissal with status 4, the ids and sizes go to
 * the listener and this dialog closes. onBackPressed steps back one page, or dismisses from the
 * first.
 */
package com.etsy.alittle.android.fragment.catalog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.common.SimpleItem;
import com.etsy.alittle.android.entity.metadata.Category;
import com.etsy.alittle.android.entity.product.Sizes;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.LoadingDialogFragment;
import com.etsy.alittle.android.fragment.common.TrackingAbstractBaseDialogFragment;
import com.etsy.alittle.android.listener.LoadingDialogListener;
import com.etsy.alittle.android.listener.OnCategoriesChangedListener;
import com.etsy.alittle.android.listener.OnFinishListener;
import com.etsy.alittle.android.service.CatalogService;
import com.etsy.alittle.android.ui.view.WrapViewPager;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Categories filters container fragment
 *
 */
public class CategoriesFilterDialogFragment extends TrackingAbstractBaseDialogFragment {

    private static final String TAG = CategoriesFilterDialogFragment.class.getSimpleName();

    /**
     * The three injected pages are returned by the pager adapter at positions 0, 1 and 2, one per
     * category level.
     */
    @Inject
    private CategoriesFilterFragment mCategoriesFragment;

    @Inject
    private CategoriesFirstFilterFragment mCategoriesFirstFragment;

    @Inject
    private CategoriesSecondFilterFragment mCategoriesSecondFragment;

    @InjectView(R.id.dialog_pager)
    private WrapViewPager mViewPager;

    private CategoriesFilterDialogPagerAdapter mViewPagerAdapter;

    @Inject
    private LoadingDialogFragment mLoadingDialog;

    /**
     * Must be set before submitting: while it is null, submitSelectedCategoriesFilter never shows
     * the loading dialog and nothing is reported.
     */
    protected OnCategoriesChangedListener onCategoriesChangedListener;
    public void setOnCategoriesChangedListener(OnCategoriesChangedListener onCategoriesChangedListener) {
        this.onCategoriesChangedListener = onCategoriesChangedListener;
    }

    /**
     * mCategories is stored by submit and read by the sizes request; mSizes is filled by that
     * request's response and passed on at dismissal.
     */
    private List<String> mCategories;
    private List<SimpleItem> mSizes;

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_categories_filter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The sizes request starts only once the loading dialog is displayed, by which time submit
        // has already stored mCategories.
        mLoadingDialog.setOnDialogStateChangedListener(new LoadingDialogListener() {
            @Override
            public void onLoadingDialogDisplayed() {
                // Get all available sizes for the selected category
                CatalogService.getSizes(mCategories, new DAOCallback<Sizes>() {
                    @Override
                    public Fragment getSourceFragment() {
                        return CategoriesFilterDialogFragment.this;
                    }

                    @Override
                    public void onResponse(Sizes data) {
                        mSizes = data.getSizesList();
                        // Success status
                        mLoadingDialog.setStatus(4);
                    }

                    @Override
                    public void onAPIError(ApiException e) {
                        // Error status
                        mLoadingDialog.setStatus(0);
                    }

                    @Override
                    public void onRequestError(VolleyError error) {
                        // Error status
                        mLoadingDialog.setStatus(0);
                    }
                });
            }

            @Override
            public void onLoadingDialogDismissed() {
                // Only status 4, set in onResponse, reports and closes; after an error sets 0,
                // this dialog stays open on the current page so the user can choose again.
                if (mLoadingDialog.getStatus() == 4) {
                    onCategoriesChangedListener.categoriesChanged(mCategories, mSizes);
                    dismiss();
                }
            }
        });

        mViewPagerAdapter = new CategoriesFilterDialogPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);

        // Trigger only when layout dimensions are available
        CompatUtil.addOnGlobalLayoutListener(mViewPager, new OnFinishListener() {
            @Override
            public void onFinish() {
                // Trigger only adapter update not page update
                mViewPager.setCurrentItem(0, false);
            }
        });
    }

    /**
     * Proceed to the next step
     *
     * @param category
     */
    public void selectNextCategoriesFilter(Category category) {
        // Page 0 stores the picked category in the second-level page and moves to page 1. Page 1
        // stores it in the third-level page and moves to page 2. Page 2 is the last level, so
        // nothing happens there, and any other index is treated like page 0.
        switch (mViewPager.getCurrentItem()) {
            case 1:
                mCategoriesSecondFragment.setCategory(category);
                mViewPager.setCurrentItem(2, true);
                break;
            case 2:
                break;
            case 0:
            default:
                mCategoriesFirstFragment.setCategory(category);
                mViewPager.setCurrentItem(1, true);
                break;
        }
    }

    /**
     * Submit selected filters
     *
     * @param category
     */
    public void submitSelectedCategoriesFilter(Category category) {
        List<String> categories = new ArrayList<>();
        // Ids are listed root first; on page 2 with parent A, child B and picked C, the list
        // becomes [A, B, C], while on page 0 it is just the picked id.
        switch (mViewPager.getCurrentItem()) {
            case 2:
                categories.add(mCategoriesFirstFragment.getCategory().getId());
                categories.add(mCategoriesSecondFragment.getCategory().getId());
                categories.add(category.getId());
                break;
            case 1:
                categories.add(mCategoriesFirstFragment.getCategory().getId());
                categories.add(category.getId());
                break;
            case 0:
            default:
                categories.add(category.getId());
                break;
        }

        // If change occurred
        if (onCategoriesChangedListener != null && !categories.isEmpty()) {
            mCategories = categories;

            // Show loading dialog
            mLoadingDialog.show(getChildFragmentManager(), "CatalogFilterDialog");
        }
    }

    /**
     * Back to the previous step
     */
    public void onBackPressed() {
        // Each back press moves one level up with animation; at the first level it closes the
        // dialog.
        switch (mViewPager.getCurrentItem()) {
            case 2:
                mViewPager.setCurrentItem(1, true);
                break;
            case 1:
                mViewPager.setCurrentItem(0, true);
                break;
            case 0:
            default:
                dismiss();
                break;
        }
    }


    /**
     * Fixed three-page adapter that hands out the injected fragments; any position other than 1 or
     * 2 yields the root category list.
     */
    private class CategoriesFilterDialogPagerAdapter extends FragmentPagerAdapter {

        public CategoriesFilterDialogPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return position == 2 ? mCategoriesSecondFragment :
                    position == 1 ? mCategoriesFirstFragment :
                            mCategoriesFragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
