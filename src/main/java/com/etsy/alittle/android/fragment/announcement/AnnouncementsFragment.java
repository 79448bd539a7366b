/*
 * Shows a vertical list of announcements, fetched in a single request with paging and refresh
 * flags turned off. onViewCreated installs the adapter and requests data only while the app-wide
 * empty flag in AppInstance is unset. The response callback drops entries whose ids appear in the
 * adapter's stored preferences, adds the rest, and sets that flag when nothing is left to show.
 * After every successful response, checkBlockApp resizes the list and enables or disables the
 * drawer's drag, depending on whether any shown announcement is blocking.
 */
package com.etsy.alittle.android.fragment.announcement;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.AbstractDrawerActivity;
import com.etsy.alittle.android.adapter.RecyclerAnnouncementAdapter;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.announcement.Announcements;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractInfiniteLoadingVerticalFragment;
import com.etsy.alittle.android.service.AnnouncementService;
import com.etsy.alittlemarket.android.R;

public class AnnouncementsFragment extends AbstractInfiniteLoadingVerticalFragment<Announcements.Announcement> {
    private static final String TAG = AnnouncementsFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both flags are cleared after super.onCreate so they override the base class defaults,
        // since this list is filled by one request.
        mInfiniteLoadActivated = false;
        refreshActivated = false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_announcements;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init(new RecyclerAnnouncementAdapter(this));
        // The list's height switches between wrap-content and match-parent in checkBlockApp, so
        // the RecyclerView must not assume a fixed size.
        mRecyclerView.setHasFixedSize(false);

        // The flag is app-wide and is set once a fetch leaves nothing to show, so later views skip
        // the request entirely.
        if (!AppInstance.isEmptyAnnouncements()) {
            loadData();
        }
    }

    @Override
    public void refreshData() {
        // Refresh only stops the spinner; no reload is made.
        setRefreshing(false);
    }

    @Override
    public void loadData() {
        AnnouncementService.get(new DAOCallback<Announcements>() {
            @Override
            public Fragment getSourceFragment() {
                return AnnouncementsFragment.this;
            }

            @Override
            public Request.Priority getRequestPriority() {
                return Request.Priority.IMMEDIATE;
            }

            @Override
            public void onResponse(Announcements response) {
                // Clearing first makes a repeated load replace the list instead of appending to
                // it.
                emptyItems();

                RecyclerAnnouncementAdapter currAdapter = (RecyclerAnnouncementAdapter) adapter;

                if (response.getResults() != null && !response.getResults().isEmpty()) {
                    // Drop announcements the user has already dismissed
                    for (int i = response.getResults().size() - 1; i >= 0; --i) {
                        // The loop walks backward so that remove(i) never shifts an element not
                        // yet visited. Ids are compared as strings, and entries with a null id are
                        // kept. Example: with [a, b, c] and b dismissed, i=2 keeps c, i=1 removes
                        // b, i=0 keeps a.
                        if (response.getResults().get(i).getId() != null
                             && currAdapter.getAnnouncementPreferences().contains(String.valueOf(response.getResults().get(i).getId()))) {
                            response.getResults().remove(i);
                        }
                    }

                    // The flag is also set when every result was dismissed; addItems still runs
                    // with the empty list.
                    if (response.getResults().isEmpty()) {
                        AppInstance.setEmptyAnnouncements(true);
                    }

                    addItems(response.getResults());
                } else if (response.getResults() != null) {
                    // A non-null but empty result sets the flag; a null result adds nothing and
                    // leaves the flag unchanged.
                    AppInstance.setEmptyAnnouncements(true);
                }

                // This runs even when nothing was added, so the list returns to wrap-content and
                // drawer drag is re-enabled.
                checkBlockApp();
            }

            // Errors are ignored: no items are added, the empty flag stays unset and checkBlockApp
            // does not run, so the next view requests again.
            @Override
            public void onRequestError(VolleyError error) {

            }

            @Override
            public void onAPIError(ApiException error) {

            }
        });
    }

    /**
     * Scans the adapter's items and stops at the first blocking one.
     */
    private void checkBlockApp() {
        boolean isBlocking = false;
        for (Announcements.Announcement announcement : adapter.getItems()) {
            if (announcement.isBlocking()) {
                isBlocking = true;
                break;
            }
        }

        // A blocking announcement makes the list fill its parent; otherwise the list wraps its
        // content.
        mRecyclerView.getLayoutParams().height = isBlocking ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;

        // The cast happens only when the host activity is a drawer activity; drag is turned off
        // while anything blocks.
        if (AbstractDrawerActivity.class.isAssignableFrom(getActivity().getClass())) {
            ((AbstractDrawerActivity) getActivity()).setMenuDrag(!isBlocking);
        }
    }
}
