/*
 * Tabbed fragment: a ViewPager whose FragmentStatePagerAdapter holds titled child fragments,
 * linked to a StyledTabLayout. loadData runs once, at the first moment the fragment is both
 * visible and has a view, whichever of setUserVisibleHint or onViewCreated sees that first.
 * Subclasses then fill the adapter with addPages. resetTabs clears the pages and binds the pager
 * and tabs again.
 */
package com.etsy.alittle.android.fragment.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.View;

import com.etsy.alittle.android.ui.view.StyledTabLayout;
import com.etsy.alittlemarket.android.R;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public abstract class AbstractTabFragment<T extends RoboFragment> extends AbstractLoadingFragment {

    @InjectView(R.id.tabs)
    protected StyledTabLayout tabLayout;
    @InjectView(R.id.pager)
    protected ViewPager viewPager;

    protected FragmentPagerAdapter<T> adapter;
    protected boolean hasLoadedOnce = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tab;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the view exists; in that case the getView() check leaves
        // loading to onViewCreated.
        if (isVisibleToUser && getView() != null && ! hasLoadedOnce) {
            hasLoadedOnce = true;
            loadData();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child fragment manager ties the page fragments to this fragment's lifecycle.
        adapter = new FragmentPagerAdapter<>(getChildFragmentManager());
        resetTabs();

        if (getUserVisibleHint() && ! hasLoadedOnce) {
            hasLoadedOnce = true;
            loadData();
        }
    }

    public void resetTabs() {
        // Skipped while detached or before onViewCreated creates the adapter. Setting the adapter
        // and linking the tab layout again makes both rebuild from the now empty page list.
        if (isAdded() && adapter != null) {
            adapter.emptyPages();
            viewPager.removeAllViews();
            viewPager.setAdapter(adapter);
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    public String getCurrentStatus(){
        // Returns the selected page's title and needs at least one page; on an empty list, get
        // throws IndexOutOfBoundsException.
        return adapter.pages.get(viewPager.getCurrentItem()).first;
    }

    public static class FragmentPagerAdapter<T extends RoboFragment> extends FragmentStatePagerAdapter {

        /**
         * Each pair is a tab title and its page fragment; list order is tab order.
         */
        private List<Pair<String, T>> pages = new ArrayList<>();

        public FragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Appends in order, then notifies so the pager and the linked tabs pick up the new count.
         */
        public void addPages(List<Pair<String, T>> newPages) {
            pages.addAll(newPages);
            notifyDataSetChanged();
        }

        public void emptyPages() {
            pages.clear();
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position).second;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pages.get(position).first;
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }
}
