/*
 * Hosts an event category as a two-page pager: page 0 lists the events under a header and page 1
 * shows them on a map. onViewCreated reads the category id and the showMapFirst flag from the
 * arguments and requests the category. The adapter is attached only when the response arrives, so
 * both child pages are built from the loaded Events. The response also sets the activity title,
 * shows an optional announcement banner and, if requested, moves to the map page; location updates
 * and back presses reach the pages through updatePosition and onBackPressed.
 */
package com.etsy.alittle.android.fragment.event;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.event.Events;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractLoadingFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.EventsService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.view.NoSwipeViewPager;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittlemarket.android.R;

import roboguice.inject.InjectView;

public class EventsFragment extends AbstractLoadingFragment {

    @InjectView(R.id.events_pager)
    private NoSwipeViewPager mViewPager;

    @InjectView(R.id.events_announcement_layout)
    private View mAnnouncementLayout;
    @InjectView(R.id.events_announcement)
    private TextView mAnnouncement;

    /**
     * Read from the arguments; when true, the pager moves to the map page as soon as the data has
     * loaded.
     */
    private boolean mShowMapFirst;
    private int mCategoryId;
    private Events mEvents;

    private EventsPagerAdapter mViewPagerAdapter;

    /**
     * getItem keeps each child page here after creating it, so updatePosition can reach it; both
     * fields stay null until the pager asks for that page.
     */
    private EventsInfoFragment mEventsInfoFragment;
    private EventsMapFragment mEventsMapFragment;

    public static EventsFragment newInstance(int categoryId, boolean showMapFirst) {
        Bundle bundle = new Bundle();
        EventsFragment fragment = new EventsFragment();
        bundle.putInt("categoryId", categoryId);
        bundle.putBoolean("showMapFirst", showMapFirst);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_events;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mViewToHide = mRootView;
        addMarker();

        mCategoryId = getArguments().getInt("categoryId");
        mShowMapFirst = getArguments().getBoolean("showMapFirst");

        mViewPagerAdapter = new EventsPagerAdapter(getChildFragmentManager());

        // The banner starts hidden and is shown only if the response carries an announcement.
        mAnnouncementLayout.setVisibility(View.GONE);

        loadData();
    }

    private class EventsPagerAdapter extends FragmentStatePagerAdapter {

        public EventsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            AbstractLoadingFragment fragment;

            // Position 0 is the event list and any other position is the map; since getCount
            // returns 2, only position 1 reaches the default branch.
            switch (position) {
                case 0:
                    if (mEventsInfoFragment == null) {
                        mEventsInfoFragment = EventsInfoFragment.newInstance(mEvents);
                    }

                    fragment = mEventsInfoFragment;
                    break;
                default:
                    if (mEventsMapFragment == null) {
                        mEventsMapFragment = EventsMapFragment.newInstance(mEvents);
                    }

                    fragment = mEventsMapFragment;
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    public void loadData() {
        // Results arrive in EventsEventsCallback, which fills the pager and the banner or reports
        // the error.
        EventsService.getEventsByCategory(mCategoryId, true, new EventsEventsCallback());
    }

    private class EventsEventsCallback extends DAOCallback<Events> {

        @Override
        public Fragment getSourceFragment() {
            return EventsFragment.this;
        }

        @Override
        public void onResponse(final Events response) {
            mEvents = response;
            // The adapter is attached only after mEvents is set, so getItem always builds the
            // child pages from the loaded events rather than from null.
            mViewPager.setAdapter(mViewPagerAdapter);

            getBaseActivity().setActivityTitle(mEvents.getName());

            if (response.getAnnouncement() != null) {
                mAnnouncementLayout.setVisibility(View.VISIBLE);
                mAnnouncement.setText(response.getAnnouncement().getTitle());

                // The banner is clickable only when the announcement has a URL; otherwise it just
                // shows the title.
                if (response.getAnnouncement().getUrl() != null) {
                    CompatUtil.setOnClickListener(mAnnouncementLayout, new TrackingOnClickListener() {
                        @Override
                        public void onViewClick(View v) {
                            Navigator.navigate(
                                    getContext(),
                                    response.getAnnouncement().getUrl());
                        }
                    });
                }
            }

            // The page switch has to come after setAdapter, because the pager has no pages before
            // that.
            if (mShowMapFirst) {
                showMap();
            }

            removeMarker();
        }

        @Override
        public void onAPIError(ApiException<Events> error) {
            addError(error.getStatusCode());
        }

        @Override
        public void onRequestError(VolleyError error) {
            addError(error);
        }
    }

    /**
     * A child whose page has not been created yet is still null and simply misses this update.
     */
    public void updatePosition(Location location) {
        if (mEventsInfoFragment != null) {
            mEventsInfoFragment.updatePosition(location);
        }
        if (mEventsMapFragment != null) {
            mEventsMapFragment.setCurrentLocation(location);
        }
    }

    public void showMap() {
        mViewPager.setCurrentItem(1, true);
    }

    /**
     * Returns true when the caller should leave the screen. On the map page the pager goes back to
     * the list and false is returned; on the list page the page is left as it is and true is
     * returned.
     */
    public boolean onBackPressed() {
        boolean shouldExit = false;

        if (mViewPager.getCurrentItem() == 1) {
            mViewPager.setCurrentItem(0, true);
        } else {
            shouldExit = true;
        }

        return shouldExit;
    }
}
