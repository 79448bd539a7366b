/*
 * Shows one event's detail screen: its name, the date or date range with optional opening hours,
 * the address, a static map preview, the participant count and the description. The event id comes
 * from the arguments bundle written by newInstance; onViewCreated reads it, creates the MapView
 * and asks for the map asynchronously. Only when onMapReady fires does loadData request the event,
 * so mGoogleMap is already set by the time fillData reaches showOnMap. The response callback
 * stores the name and URL for the getters, fills the views and removes the loading marker, while
 * the fragment lifecycle callbacks are forwarded to the MapView.
 */
package com.etsy.alittle.android.fragment.event;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.event.Event;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractLoadingFragment;
import com.etsy.alittle.android.lib.logger.TrackingOnClickListener;
import com.etsy.alittle.android.service.AnalyticsService;
import com.etsy.alittle.android.service.EventsService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.ui.LoaderUtil;
import com.etsy.alittle.android.ui.view.ExcerptLayout;
import com.etsy.alittle.android.ui.view.TypefaceSpan;
import com.etsy.alittle.android.util.CompatUtil;
import com.etsy.alittle.android.util.StringUtil;
import com.etsy.alittlemarket.android.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;

import roboguice.inject.InjectView;

public class EventFragment extends AbstractLoadingFragment implements OnMapReadyCallback {

    @InjectView(R.id.event_name)
    private TextView mEventName;
    @InjectView(R.id.event_date)
    private TextView mEventDate;
    @InjectView(R.id.event_address_layout)
    private View mEventAddressLayout;
    @InjectView(R.id.event_address)
    private TextView mEventAddress;
    @InjectView(R.id.event_zip_country)
    private TextView mEventZipCodeCountry;
    @InjectView(R.id.event_participants_top_layout)
    private View mEventParticipantsTopLayout;
    @InjectView(R.id.event_description)
    private ExcerptLayout mEventDescription;
    @InjectView(R.id.event_participants)
    private TextView mEventParticipants;
    @InjectView(R.id.event_participants_layout)
    private View mEventParticipantsLayout;

    @InjectView(R.id.event_map)
    private MapView mEventMap;

    /**
     * Set from the loaded event in onResponse; this and eventName stay null until the request
     * succeeds, so callers of the getters must allow for null.
     */
    private String eventUrl;
    private String eventName;
    private int mEventId;
    private GoogleMap mGoogleMap;
    /**
     * Set from outside through setCurrentLocation and read only when the address row is clicked,
     * so a location that arrives after the data has loaded is still used; when null, the
     * directions link uses the event coordinates alone.
     */
    private Location currentLocation;

    public void setCurrentLocation(Location location) {
        currentLocation = location;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventUrl() {
        return eventUrl;
    }

    /**
     * The id is stored in the arguments bundle under eventId so that it survives the fragment
     * being recreated; onViewCreated reads it back with the same key.
     */
    public static EventFragment newInstance(int eventId) {
        EventFragment fragment = new EventFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("eventId", eventId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_event;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The whole root view is set as the part to hide while loading, and the loading marker is
        // added before anything is requested.
        mViewToHide = mRootView;
        addMarker();

        mEventId = getArguments().getInt("eventId");

        // MapView needs onCreate with the saved state before getMapAsync; this fragment is then
        // called back through onMapReady.
        mEventMap.onCreate(savedInstanceState);
        mEventMap.getMapAsync(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mEventMap.onResume();
    }

    @Override
    public void onPause() {
        // The map is paused before the superclass, mirroring onResume where it resumes after it.
        mEventMap.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mEventMap.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mEventMap.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is set up before loadData so that fillData can place a marker; requesting the
        // event any earlier could reach showOnMap while mGoogleMap is still null.
        initMap(googleMap);

        loadData();
    }

    @Override
    public void loadData() {
        EventsService.getEvent(mEventId, new EventsEventCallback());
    }

    /**
     * Routes the event request result: on success it fills the screen, API errors pass their
     * status code to addError, and network errors pass the Volley error itself.
     */
    private class EventsEventCallback extends DAOCallback<Event> {

        @Override
        public Fragment getSourceFragment() {
            return EventFragment.this;
        }

        @Override
        public void onResponse(Event response) {
            eventName = response.getName();
            eventUrl = response.getUrl();

            fillData(response);
            LoaderUtil.removeLoadingMarker(mRootView);
        }

        @Override
        public void onAPIError(ApiException<Event> error) {
            addError(error.getStatusCode());
        }

        @Override
        public void onRequestError(VolleyError error) {
            addError(error);
        }
    }

    private void fillData(final Event event) {
        final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("d MMMM", Locale.getDefault());
        final Calendar startDate = Calendar.getInstance();
        final Calendar endDate = Calendar.getInstance();

        mEventName.setText(event.getName());

        startDate.setTime(event.getStartDate());
        endDate.setTime(event.getEndDate());

        String date;

        // Calendar.equals compares the exact instant along with the calendar settings. For
        // example, a start and end both at 3 May 10:00 take the single form with "3 May", while 3
        // May to 5 May takes the range form with "3 May" and "5 May" in an English locale.
        if (startDate.equals(endDate)) {
            date = StringUtil.format(getString(R.string.event_date_single), dayMonthFormat.format(startDate.getTime()));
        } else {
            date = StringUtil.format(getString(R.string.event_date), dayMonthFormat.format(startDate.getTime()), dayMonthFormat.format(endDate.getTime()));
        }

        if (event.getOpeningHours() != null) {
            // The opening hours go on a second line. The span covers indices 0 up to
            // date.length(), so with a date of "3 May" the semibold typeface applies to characters
            // 0 to 4 and the hours line keeps the default font.
            final SpannableString spannable = new SpannableString(date + "\r\n" + event.getOpeningHours());

            spannable.setSpan(
                    new TypefaceSpan(getActivity(), getString(R.string.font_OpenSans_Semibold).substring(6)),
                    0,
                    date.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            mEventDate.setText(spannable);
        } else {
            mEventDate.setText(date);
        }

        mEventAddress.setText(event.getAddress());

        // capitalizeFully lowercases each whitespace-separated word and then capitalizes its first
        // letter, so a city given as "SAINT DENIS" is shown as "Saint Denis" in the zip, city and
        // county line.
        mEventZipCodeCountry.setText(String.format(
                "%s %s (%s)",
                event.getZipCode(),
                WordUtils.capitalizeFully(event.getCity()),
                WordUtils.capitalizeFully(event.getCounty())));

        // Without coordinates the map gets no marker and the address row gets no click listener.
        if (event.getCoordinates() != null) {
            showOnMap(event);

            CompatUtil.setOnClickListener(mEventAddressLayout, new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    // Locale.US keeps the decimal separator a dot whatever the device locale, and
                    // %f prints six decimals of each float-cast coordinate. With a known current
                    // location the link carries both saddr and daddr; otherwise it carries only
                    // the event coordinates, as saddr.
                    Navigator.navigate(
                            getContext(),
                            currentLocation != null
                                    ? String.format(
                                    Locale.US,
                                    "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
                                    (float) currentLocation.getLatitude(),
                                    (float) currentLocation.getLongitude(),
                                    (float) event.getCoordinates().getLatitude(),
                                    (float) event.getCoordinates().getLongitude())
                                    : String.format(
                                    Locale.US,
                                    "http://maps.google.com/maps?saddr=%f,%f",
                                    (float) event.getCoordinates().getLatitude(),
                                    (float) event.getCoordinates().getLongitude()));

                    AnalyticsService.sendEvent(AnalyticsService.Category.EVENT, "show_location_on_external_application", AnalyticsService.Gesture.TAP);
                }
            });
        }

        // A participant count of zero or less hides the whole block, so the link to the
        // participants screen exists only when there is someone to list.
        if (event.getParticipantCount() > 0) {
            mEventParticipantsTopLayout.setVisibility(View.VISIBLE);

            CompatUtil.setOnClickListener(mEventParticipantsLayout, new TrackingOnClickListener() {
                @Override
                public void onViewClick(View v) {
                    Navigator.navigate(getContext(), "alm:///events/{id}/participants", new Navigator.Param("id", event.getId()));
                }
            });

            mEventParticipants.setText(StringUtil.format(getString(R.string.event_participants), event.getParticipantCount()));
        } else {
            mEventParticipantsTopLayout.setVisibility(View.GONE);
        }

        // ExcerptLayout is limited to six lines before its content is set.
        mEventDescription.setMaxLines(6);
        mEventDescription.setContent(event.getPresentation());
    }

    /**
     * Turns the map into a static preview: all gestures and on-map controls are disabled, and the
     * marker click listener is cleared.
     */
    private void initMap(GoogleMap googleMap) {
        mGoogleMap = googleMap;

        // Default setup
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mGoogleMap.setOnMarkerClickListener(null);

        // UI Settings
        mGoogleMap.getUiSettings().setAllGesturesEnabled(false);
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
        mGoogleMap.getUiSettings().setCompassEnabled(false);
        mGoogleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
    }

    private void showOnMap(Event event) {
        Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                .position(new LatLng(
                        event.getCoordinates().getLatitude(),
                        event.getCoordinates().getLongitude()))
        );

        // The camera centres on the marker's position at zoom level 8, without animation.
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 8));
    }

}
