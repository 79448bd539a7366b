/*
 * Lists a user's evaluations page by page, along with their seller satisfaction rating and a title
 * showing the total count. The arguments from newInstance give the user id and whether to
 * highlight the shop evaluations drawer entry. loadData fetches the current page through
 * EvaluationService, appends the results and advances currentPage. The inherited isLoading and
 * noPageLeft flags keep requests to one at a time. The total from each response feeds
 * setActivityTitle, which also runs when the fragment becomes visible.
 */
package com.etsy.alittle.android.fragment.evaluation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RatingBar;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.AbstractDrawerActivity;
import com.etsy.alittle.android.adapter.RecyclerEvaluationAdapter;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.evaluation.Evaluation;
import com.etsy.alittle.android.entity.evaluation.Evaluations;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractInfiniteLoadingVerticalFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.EvaluationService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.util.RatingBarUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

public class EvaluationsFragment extends AbstractInfiniteLoadingVerticalFragment<Evaluation> {

    private int mUserId;
    private boolean mMenuSelected = false;
    private RatingBar mRatingBar;
    /**
     * Total evaluation count from the last good response. It stays -1 until one arrives, which
     * keeps the title from being set.
     */
    private int mTotal = -1;

    public static EvaluationsFragment newInstance(int userId, boolean isMenuSelected) {
        EvaluationsFragment fragment = new EvaluationsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("userId", userId);
        // The menu flag is stored under the key "data" and read back in onViewCreated, defaulting
        // to false.
        bundle.putBoolean("data", isMenuSelected);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility can change before or after data loads, so the title is set from both places.
        setActivityTitle();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mUserId = getArguments().getInt("userId");
        mMenuSelected = getArguments().getBoolean("data", false);

        // The activity is cast to AbstractDrawerActivity, so this flag needs an activity of that
        // type.
        if(mMenuSelected && getActivity() != null) {
            ((AbstractDrawerActivity)getActivity()).selectShopEvaluationsPage();
        }
        // Evaluation pages are counted from 1.
        mFirstPage = 1;
        setPlaceholder(R.drawable.ic_evaluation, getString(R.string.evaluations_placeholder_title),
                getString(R.string.evaluations_placeholder_subtitle), getString(R.string.evaluations_placeholder_action),
                new TrackingOnClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        // The placeholder action opens the seller page of the user whose
                        // evaluations are shown.
                        Navigator.navigate(getContext(), "alm:///sellers/{seller_id}",
                                new Navigator.Param("seller_id", mUserId));
                    }
                });
        mRatingBar = (RatingBar) view.findViewById(R.id.evaluations_main_rating_bar);
        RatingBarUtil.setRatingBarColors(getContext(), mRatingBar);
        init(new RecyclerEvaluationAdapter(getActivity(), this));
        loadData();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_evaluations;
    }

    @Override
    public void refreshData() {
        // A refresh is resetData followed by a normal load. The response handler empties the old
        // items when isRefreshing reports true.
        resetData();
        loadData();
    }

    @Override
    public void loadData() {
        // The call is skipped while a page is in flight or when no page remains. Every callback
        // path below clears isLoading; otherwise no further page could load.
        if (!isLoading && !noPageLeft) {
            addMarker();
            isLoading = true;
            EvaluationService.get(mUserId, currentPage, new DAOCallback<Evaluations>() {
                @Override
                public Fragment getSourceFragment() {
                    return EvaluationsFragment.this;
                }

                @Override
                public void onResponse(Evaluations response) {
                    if (response != null && response.getMeta() != null) {
                        if (isRefreshing()) {
                            emptyItems();
                        }
                        // Items are appended along with the page size from EvaluationService.
                        addItems(response.getEvaluations(), EvaluationService.getHitsPerPage());
                        mRatingBar.setRating(response.getMeta().getSatisfactionRateAsSeller());
                        mTotal = response.getMeta().getTotal();
                        setActivityTitle();
                        removeMarker();
                        handlePlaceholder();
                        // The page number advances only after a usable response, so the next
                        // loadData asks for a failed page again.
                        currentPage++;
                        isLoading = false;
                    } else {
                        isLoading = false;
                        removeMarker();
                        // A response without meta is reported as an error with status code 0.
                        addError(0);
                    }
                }

                @Override
                public void onAPIError(ApiException<Evaluations> error) {
                    isLoading = false;
                    removeMarker();
                    addError(error.getStatusCode());
                }

                @Override
                public void onRequestError(VolleyError error) {
                    isLoading = false;
                    removeMarker();
                    addError(error);
                }
            });
        }
    }

    private void setActivityTitle() {
        // Example: with a total of 12, the title becomes the evaluations title string followed by
        // " (12)".
        if(getUserVisibleHint() && getBaseActivity() != null && mTotal != -1) {
            getBaseActivity().setActivityTitle(StringUtil.format("%s (%d)", getString(R.string.evaluations_title), mTotal));
        }
    }
}
