/*
 * Shows the list page of an event category: a header with a picture, a description and a button to
 * the map, followed by one row per event with its distance from the user. The Events object is
 * passed in through newInstance and kept in a field. onViewCreated builds the adapter, and
 * loadData then fills the header and the rows and applies the activity's current location if there
 * is one. Later locations arrive from the parent EventsFragment through updatePosition.
 */
package com.etsy.alittle.android.fragment.event;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.etsy.alittle.android.activity.EventsActivity;
import com.etsy.alittle.android.adapter.RecyclerEventAdapter;
import com.etsy.alittle.android.entity.event.Event;
import com.etsy.alittle.android.entity.event.Events;
import com.etsy.alittle.android.fragment.common.AbstractVerticalFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.ImageService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.view.DynamicHeightImageView;
import com.etsy.alittle.android.ui.view.ExcerptLayout;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

public class EventsInfoFragment extends AbstractVerticalFragment<Event> {

    private static final String TAG = EventsInfoFragment.class.getSimpleName();

    private EventsFragment mParentFragment;
    private RecyclerEventAdapter mAdapter;
    private Events mEvents;

    /**
     * The Events object is stored directly on the instance rather than in the arguments bundle.
     */
    public static EventsInfoFragment newInstance(Events events) {
        EventsInfoFragment fragment = new EventsInfoFragment();
        fragment.mEvents = events;
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast requires this fragment to sit inside an EventsFragment; the reference is used
        // by the map button in the header.
        mParentFragment = (EventsFragment) getParentFragment();

        mAdapter = new RecyclerEventAdapter(this);
        init(mAdapter);

        loadData();
    }

    @Override
    public void loadData() {
        // The header is inflated against the root view for its layout parameters but is not
        // attached, because the adapter places it as its header row.
        View header = getActivity().getLayoutInflater().inflate(
                R.layout.header_events_info,
                (ViewGroup) mRootView,
                false);

        adapter.addHeaderView(header);
        adapter.addAll(mEvents.getEvents());

        fillHeader(header);

        // The cast requires the host activity to be an EventsActivity; when no location is known
        // yet, distances are not updated here but only later through updatePosition.
        Location location = ((EventsActivity) getActivity()).getLocation();
        if (location != null) {
            mAdapter.updateDistances(location);
        }
    }

    public void updatePosition(Location location) {
        // mAdapter is null until onViewCreated, so an update that arrives before the view exists
        // is dropped.
        if (mAdapter != null) {
            mAdapter.updateDistances(location);
        }
    }

    private void fillHeader(View header) {
        final DynamicHeightImageView picture = (DynamicHeightImageView) header.findViewById(R.id.events_info_picture);
        final ExcerptLayout description = (ExcerptLayout) header.findViewById(R.id.events_info_description);
        final View descriptionLabel = header.findViewById(R.id.events_info_description_label);
        final View goToMap = header.findViewById(R.id.events_info_map);

        CompatUtil.setOnClickListener(goToMap, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                mParentFragment.showMap();

                AnalyticsService.sendEvent(AnalyticsService.Category.EVENT, "display_events_on_map", AnalyticsService.Gesture.TAP);
            }

        });

        // The picture and the description are shown only when both a presentation and a picture
        // exist; if either one is missing, the picture, the description and its label are all
        // hidden.
        if (mEvents.getPresentation() != null && mEvents.getPicture() != null) {
            picture.setVisibility(View.VISIBLE);
            ImageService.load(mEvents.getPicture(), picture);

            description.setVisibility(View.VISIBLE);
            description.setMaxLines(8);
            description.setContent(mEvents.getPresentation(), true);
            description.setAnalytics(AnalyticsService.Category.EVENT, "event_category_description_read_more");
        } else {
            picture.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            descriptionLabel.setVisibility(View.GONE);
        }

        // A non-blank category URL makes the description open the in-app web screen, passing that
        // URL and the category name as the title.
        if (!StringUtil.isNullOrBlank(mEvents.getUrl())) {
            description.setOnClickAction(new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    Navigator.navigate(
                            getContext(),
                            "alm:///web",
                            new Navigator.Param("url", mEvents.getUrl()),
                            new Navigator.Param("title", mEvents.getName()));

                    AnalyticsService.sendEvent(AnalyticsService.Category.EVENT, "event_category_description_read_more_url", AnalyticsService.Gesture.TAP);
                }

            });
        }
    }
}
