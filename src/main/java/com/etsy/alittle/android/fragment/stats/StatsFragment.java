/*
 * Hosts the stats section. It has a tab row with one tab per configured period and a two-page
 * pager: page 0 is the overview and page 1 is the details. A horizontal overview is also placed in
 * its own container when the layout has one. Setup is lazy and runs once, only for sellers, after
 * the fragment is both visible and has its view. It reads the periods from config, builds the
 * pager, tabs and stat listener, then selects the default tab. Picking a tab saves the period and
 * reloads the overview, while picking a stat loads the details page for the current period.
 */
package com.etsy.alittle.android.fragment.stats;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.etsy.alittle.android.adapter.RecyclerStatsOverviewAdapter;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.config.ConfigService;
import com.etsy.alittle.android.entity.stats.Stats;
import com.etsy.alittle.android.fragment.common.AbstractInfiniteLoadingVerticalFragment;
import com.etsy.alittle.android.fragment.common.TrackingAbstractBaseFragment;
import com.etsy.alittle.android.service.AccountService;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.ui.view.NoSwipeViewPager;
import com.etsy.alittle.android.ui.view.StyledTabLayout;
import com.etsy.alittle.android.util.SharedPreferencesUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Entry point for the Stats section
 */
public class StatsFragment extends TrackingAbstractBaseFragment {

    @SuppressWarnings("unused")
    private static final String TAG = StatsFragment.class.getSimpleName();

    @InjectView(R.id.stats_pager)
    protected NoSwipeViewPager mViewPager;

    @InjectView(R.id.stats_tabs)
    protected StyledTabLayout mTabLayout;
    protected PagerAdapter mPagerAdapter;

    private SharedPreferencesUtil mSharedPrefs;
    private List<Integer> mPeriods;
    private RecyclerStatsOverviewAdapter.OnStatSelectedListener mOnStatSelected;
    /**
     * Stays false while selectDefaultTab selects a tab from code, so the "period_changed"
     * analytics event is only sent for selections the user makes.
     */
    private boolean mDefaultSelected = false;
    /**
     * Guards loadData so the pager, tabs and listeners are built a single time, even though both
     * setUserVisibleHint and onViewCreated can call it.
     */
    private boolean hasLoadedOnce = false;

    /**
     * Non-null only when the layout has the horizontal overview container. When set, overview
     * loads go to it instead of the pager page, and the back button no longer pages back.
     */
    private StatsHorizontalOverviewFragment mStatsOverviewFragment;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        //lazy load the data
        if(isVisibleToUser && isAdded() && !hasLoadedOnce){
            // Covers the case where the fragment becomes visible after its view exists;
            // onViewCreated covers the case where the view is created while already visible.
            loadData();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_stats;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs before loadData so that mStatsOverviewFragment is already set when loadOverView
        // picks which overview to load.
        loadStatsHorizontalOverviewFragment(view);

        if(getUserVisibleHint() && !hasLoadedOnce){
            loadData();
        }
    }

    private void loadStatsHorizontalOverviewFragment(View view) {
        if(view.findViewById(R.id.container_stats_horizontal_overview) != null) {
            mStatsOverviewFragment = new StatsHorizontalOverviewFragment();
            mStatsOverviewFragment.setTrackingName("stats_overview");

            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_stats_horizontal_overview, mStatsOverviewFragment);
            // This commit is allowed after the activity state has been saved, at the cost of the
            // transaction possibly not being restored with that state.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void loadData(){
        // A null mViewPager means the views have not been injected yet; hasLoadedOnce stays false
        // so a later call can retry.
        if(AccountService.userIsSeller() && !hasLoadedOnce && mViewPager != null) {
            hasLoadedOnce = true;
            mSharedPrefs = new SharedPreferencesUtil(AppInstance.getContext(), "prefs_stats");

            // Tab order follows this list, and getSelectedPeriod maps a tab position back to a
            // period by index.
            mPeriods = ConfigService.getConfigByKeys("Stats", "periods").getIntList();

            mPagerAdapter = new PagerAdapter(getChildFragmentManager());
            mViewPager.setAdapter(mPagerAdapter);
            // With only two pages, a limit of 1 keeps both the overview and details fragments
            // alive while switching.
            mViewPager.setOffscreenPageLimit(1);
            mViewPager.setCurrentItem(0);

            initTabLayout();
            // The listener must exist before selectDefaultTab triggers an overview load, because
            // loadOverView hands mOnStatSelected to the overview fragment.
            initStatSelected();

            selectDefaultTab();
        }
    }

    private void initStatSelected() {

        mOnStatSelected = new RecyclerStatsOverviewAdapter.OnStatSelectedListener() {
            @Override
            public void onStatSelected(Stats.Results.Stat stat, boolean select) {

                ArrayList<String> stats = new ArrayList<>();
                stats.add(stat.getKey());

                // Revenue and sales each bring one companion stat into the details page, and any
                // other key is shown alone. For example, "seller.sales" loads ["seller.sales",
                // "seller.most_visited_items"].
                switch (stat.getKey()) {

                    case "seller.revenue":
                        stats.add("seller.avg_cart_amount");
                        break;
                    case "seller.sales":
                        stats.add("seller.most_visited_items");
                        break;
                }

                mPagerAdapter.loadDetails(getSelectedPeriod(), select, stats.toArray(new String[stats.size()]));
            }
        };
    }

    private void initTabLayout() {
        //add one tab per configured period
        if (mPeriods != null) {
            for (Integer periodInt : mPeriods) {
                mTabLayout.addTab(mTabLayout.newTab().setText(getTitleForPeriod(periodInt)));
            }
        }

        // The listener is attached after the tabs are added, so selecting the first tab does not
        // go through it. For that reason selectDefaultTab reloads directly when the default
        // position is 0.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                if (mDefaultSelected) {
                    AnalyticsService.sendEvent(AnalyticsService.Category.STATS, "period_changed", AnalyticsService.Gesture.TAP, String.valueOf(tab.getText()));
                }

                int selectedPeriod = getSelectedPeriod();
                // Stored under the key that selectDefaultTab reads, so the section reopens on the
                // last chosen period.
                mSharedPrefs.putInt("prefs_stats", selectedPeriod);
                mPagerAdapter.reload(getSelectedPeriod());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

        });

        mViewPager.setCurrentItem(0);
    }

    private int getSelectedPeriod() {

        int tabPosition = mTabLayout.getSelectedTabPosition();
        // Maps a tab position to its configured period, falling back to the first period when the
        // position is past the end of the list. For example, periods [1, 7, 30] with tab 2
        // selected give 30.
        return mPeriods.size() > tabPosition ? mPeriods.get(tabPosition) : mPeriods.get(0);
    }

    private String getTitleForPeriod(int periodInt) {
        // A period of 1 gets the "yesterday" label, and any other value fills the days_period
        // pattern, e.g. 7.
        return periodInt == 1 ?
                getString(R.string.yesterday) :
                StringUtil.format(getString(R.string.days_period), periodInt);
    }

    //find and select default shown tab
    private void selectDefaultTab() {

        int position = 0;
        int selectedPeriod;

        // latest period selection in shared prefs
        SharedPreferencesUtil prefsUtil = new SharedPreferencesUtil(AppInstance.getContext(), "prefs_stats");
        // 0 is the default when nothing has been saved yet.
        selectedPeriod = prefsUtil.getInt("prefs_stats", 0);

        // log visit to the latest period
        if (selectedPeriod != 0) {
            AnalyticsService.sendEvent(AnalyticsService.Category.STATS, "latest_period", AnalyticsService.Gesture.NONE, getTitleForPeriod(selectedPeriod));
        }

        // Falls back to the configured default when nothing was saved or the saved period is no
        // longer configured. For example, with saved 14, periods [1, 7, 30] and default 7, the
        // result is tab 1. If the default is not in the list either, position stays 0.
        if (selectedPeriod == 0 || !mPeriods.contains(selectedPeriod)) {
            selectedPeriod = ConfigService.getConfigByKeys("Stats", "defaultPeriod").getIntValue();
        }

        if (mPeriods.contains(selectedPeriod)) {
            position = mPeriods.indexOf(selectedPeriod);
        }

        TabLayout.Tab defaultTab = mTabLayout.getTabAt(position);

        if (defaultTab != null) {
            // The first tab is already selected, so calling select() would not reach
            // onTabSelected; reload directly instead.
            if (position == 0) {
                mPagerAdapter.reload(getSelectedPeriod());
            } else {
                // select() runs onTabSelected, which saves the period and reloads the overview.
                // Because mDefaultSelected is still false here, no analytics event is sent.
                defaultTab.select();
            }
        }

        mDefaultSelected = true;
    }

    /**
     * Returns true when it consumed the back press by moving from the details page back to the
     * overview. It never pages back when the separate horizontal overview exists. The pager is
     * looked up again from the activity.
     */
    public boolean onBackPressed(FragmentActivity fragmentActivity) {

        mViewPager = (NoSwipeViewPager) fragmentActivity.findViewById(R.id.stats_pager);

        if (mViewPager != null) {

            int currPage = mViewPager.getCurrentItem();

            if (currPage > 0 && mStatsOverviewFragment == null) {

                mViewPager.setCurrentItem(currPage - 1);
                return true;

            }

        }

        return false;
    }

    /**
     * Creates the two page fragments once and hands out the same instances from getItem, so
     * loadOverView and loadDetails can call them directly.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {

        private StatsOverviewFragment statsOverviewFragment;
        private StatsDetailsFragment statsDetailsFragment;

        public PagerAdapter(FragmentManager fm) {
            super(fm);

            statsDetailsFragment = new StatsDetailsFragment();
            statsOverviewFragment = new StatsOverviewFragment();
        }

        /**
         * Sends the overview load to the horizontal overview when it exists, otherwise to the
         * pager's overview page.
         */
        public void loadOverView(int period) {
            if(mStatsOverviewFragment != null){
                mStatsOverviewFragment.loadData(period, mOnStatSelected);
            } else {
                statsOverviewFragment.loadData(period, mOnStatSelected);
            }
        }

        /**
         * select moves the pager to the details page at index 1 after starting the load.
         */
        public void loadDetails(int period, boolean select, String... stats) {

            statsDetailsFragment.loadData(period, stats);

            if (select) {
                mViewPager.setCurrentItem(1);
            }

        }

        /**
         * Only the overview reloads on a period change; the details page keeps its last rows until
         * another stat is selected.
         */
        public void reload(int period) {
            loadOverView(period);
        }

        @Override
        public Fragment getItem(int position) {

            AbstractInfiniteLoadingVerticalFragment fragment;

            // Position 1 is the details page, and every other position returns the overview;
            // getCount limits positions to 0 and 1.
            switch (position) {
                case 1:
                    statsDetailsFragment.setTrackingName("stats_details");
                    fragment = statsDetailsFragment;
                    break;

                default:
                    statsOverviewFragment.setTrackingName("stats_overview");
                    fragment = statsOverviewFragment;
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

    }
}
