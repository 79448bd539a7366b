/*
 * Lists events with day, month, address and distance, and opens an event's page through the
 * navigator when its row is tapped. Entity rows are inflated here, and the base adapter handles
 * the header and footer placeholders. updateDistances recomputes each event's distance from a
 * location, then sorts the entity rows in place and refreshes them, so the order follows Event's
 * natural ordering after each location update.
 */
package com.etsy.alittle.android.adapter;

import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etsy.alittle.android.entity.event.Event;
import com.etsy.alittle.android.fragment.event.EventsInfoFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.GPSTracker;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;

import roboguice.inject.InjectView;

public class RecyclerEventAdapter extends RecyclerEntityAdapter<Event> {

    private static class HolderEvent  extends RecyclerBaseViewHolder {

        @InjectView(R.id.event_name)
        public TextView tvName;

        @InjectView(R.id.event_day)
        public TextView tvDay;

        @InjectView(R.id.event_month)
        public TextView tvMonth;

        @InjectView(R.id.event_address)
        public TextView tvAddress;

        @InjectView(R.id.event_distance)
        public TextView tvDistance;

        @InjectView(R.id.item_event_layout)
        public View vLayout;

        public HolderEvent(View v) {
            super(v);

        }
    }

    /**
     * Kept with the fragment's own type; the one-argument base constructor leaves the base class's
     * mFragment null.
     */
    private EventsInfoFragment mFragment;

    public RecyclerEventAdapter(EventsInfoFragment fragment) {
        super(fragment.getActivity());

        mFragment = fragment;
    }

    @Override
    public void addMarker() {
        // A blank Event is the footer placeholder; the base class sets its id to -1.
        super.addMarker(new Event());
    }

    @Override
    public void addHeaderView(View view) {
        super.addHeaderView(new Event(), view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        // Type 0 is an event row; the footer and header types are built by the base adapter.
        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_event, parent, false);

            vh = new HolderEvent(itemView);
        }
        else
            vh = super.onCreateViewHolder(parent, viewType);

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);

        if (viewHolder instanceof RecyclerEntityAdapter.Header) {
            return;
        }

        if (viewHolder instanceof RecyclerEntityAdapter.Footer) {
            return;
        }

        // position indexes items directly, which includes the header at index 0 when one is set.
        final Event event = items.get(position);
        final HolderEvent holder = (HolderEvent) viewHolder;

        holder.tvName.setText(event.getName());

        // get calendar time
        Calendar c = Calendar.getInstance();
        c.setTime(event.getStartDate());

        // Shows the day of the month and the full month name in the default locale, so a start on
        // the 5th of March shows 5 and the localised name of March.
        holder.tvDay.setText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
        holder.tvMonth.setText(new SimpleDateFormat("MMMM", Locale.getDefault()).format(event.getStartDate()));

        // The cast applies before the division, so a distance of 2750.9 becomes 2750 and shows "2
        // km"; values below 1000 show "0 km", and 0 or less shows nothing.
        if (event.getDistance() > 0) {
            holder.tvDistance.setText(StringUtil.format("%d km", (int) event.getDistance() / 1000));
        }
        else
            holder.tvDistance.setText("");

        // The city is capitalised word by word with the rest lower-cased, so "NEW TOWN" shows as
        // "New Town" after the zip code.
        holder.tvAddress.setText(String.format("%s %s", event.getZipCode(), WordUtils.capitalizeFully(event.getCity())));

        CompatUtil.setOnClickListener(holder.vLayout, new TrackingOnClickListener() {
            @Override
            public void onViewClick(View v) {
                // Fills the {id} placeholder of the route with this event's id.
                Navigator.navigate(mActivity, "alm:///events/{id}", new Navigator.Param("id", event.getId()));
            }
        });
    }

    /**
     * Events without coordinates keep their previous distance; all entity rows are then re-sorted.
     */
    public void updateDistances(Location location) {
        for (Event event : getEntityItems()) {
            updateDistanceWithLocation(event, location);
        }
        sortEvents();
    }

    private void sortEvents() {
        // getEntityItems is a view on items, so this sorts the entities in place by Event's
        // natural order without moving the header or footer, then marks getEntityItemCount rows
        // from position 1 as changed.
        Collections.sort(getEntityItems());
        notifyItemRangeChanged(1, getEntityItemCount());
    }

    private void updateDistanceWithLocation(Event event, Location location) {
        // calculate
        if (event.getCoordinates() != null) {
            // Stores the distance from the given location to the event's coordinates on the event,
            // where binding and sorting read it.
            event.setDistance(GPSTracker.getDistance(
                    location.getLatitude(),
                    location.getLongitude(),
                    event.getCoordinates().getLatitude(),
                    event.getCoordinates().getLongitude()));
        }
    }
}
