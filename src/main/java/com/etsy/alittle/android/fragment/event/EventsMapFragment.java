/*
 * Shows a list of events as markers on a Google map. When the user taps a marker and a current
 * location is known, it asks EventsService for a driving route and draws it. The map arrives
 * asynchronously: onViewCreated starts the MapView, then onMapReady sets up listeners and runs
 * loadData, which adds a marker for each event with coordinates and zooms to fit them.
 * mEventMarkers links each event to its marker and is the shared lookup for info-window navigation
 * and route requests. mCurrentRoute holds the drawn route's polylines, and drawPath clears them
 * before drawing another.
 */
package com.etsy.alittle.android.fragment.event;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.VolleyError;
import com.etsy.alittle.android.activity.EventsActivity;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.event.Event;
import com.etsy.alittle.android.entity.event.Events;
import com.etsy.alittle.android.entity.googlemap.Direction;
import com.etsy.alittle.android.error.ApiException;
import com.etsy.alittle.android.fragment.common.AbstractLoadingFragment;
import com.etsy.alittle.android.service.EventsService;
import com.etsy.alittle.android.service.Navigator;
import com.etsy.alittle.android.util.GPSTracker;
import com.etsy.alittle.android.util.Logger;
import com.etsy.alittlemarket.android.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.text.WordUtils;

import roboguice.inject.InjectView;

public class EventsMapFragment extends AbstractLoadingFragment implements OnMapReadyCallback {
    private static final String TAG = EventsMapFragment.class.getSimpleName();
    @InjectView(R.id.events_map)
    private MapView mMapView;
    /**
     * Events passed to newInstance; loadData reads them without a null check, so they must be set
     * before the map becomes ready.
     */
    private Events mEvents;
    /**
     * Markers added by addEventsMarkers, keyed by their event. Searched by marker value when an
     * info window is clicked and by position when a route is requested.
     */
    private final HashMap<Event, Marker> mEventMarkers = new HashMap<>();
    /**
     * Null until onMapReady; setCurrentLocation checks it for that reason.
     */
    private GoogleMap mGoogleMap;
    /**
     * Start point of route requests and an extra point included when zooming. The click listener
     * asks for a route only while this is non-null.
     */
    private Location mCurrentLocation;
    /**
     * Id of the last marker tapped for a route. The click listener compares it so that tapping the
     * same marker again does not send a new request while its route is drawn.
     */
    private String mSelectedMarkerId;
    /**
     * Polyline segments of the route now on the map; clearCurrentRoute removes them from the map
     * and empties this list.
     */
    private final List<Polyline> mCurrentRoute = new ArrayList<>();

    /**
     * Stores the start point for later route requests. If the map is ready and location permission
     * is granted, it also turns on the my-location layer; before onMapReady only the field
     * changes.
     */
    public void setCurrentLocation(final Location currentLocation) {
        this.mCurrentLocation = currentLocation;
        if (mGoogleMap != null && GPSTracker.checkLocationPermission()) {
            //noinspection MissingPermission
            mGoogleMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Keeps the events in a field; loadData reads them once the map is ready.
     */
    public static EventsMapFragment newInstance(final Events events) {
        EventsMapFragment fragment = new EventsMapFragment();
        fragment.mEvents = events;
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_events_map;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Casts the host to EventsActivity to read its location, so hosting this fragment in any
        // other activity throws ClassCastException.
        mCurrentLocation = ((EventsActivity) getActivity()).getLocation();
        // MapView.onCreate must run before getMapAsync; the map then comes back through
        // onMapReady.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // initMap runs before loadData, so the click listeners exist before any marker is on the
        // map.
        initMap();
        loadData();
    }

    @Override
    public void loadData() {
        addEventsMarkers(mEvents.getEvents());
        zoomOverMarkers(mEventMarkers.values());
    }

    @Override
    public void onPause() {
        // MapView needs the fragment's lifecycle events forwarded to it; these overrides pass each
        // one on.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    private void initMap() {
        MapsInitializer.initialize(getActivity());
        // Hides the built-in my-location button and uses the standard road map type.
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                // Goes on only with a known location and either a different marker or no drawn
                // route. For example, tapping the marker whose route is showing does nothing more,
                // while tapping it after a failed request (empty route) retries.
                if (mCurrentLocation != null && (!marker.getId().equals(mSelectedMarkerId) || mCurrentRoute.isEmpty())) {
                    mSelectedMarkerId = marker.getId();
                    // Removes the old route at once, so it is not left on screen while the new
                    // request is pending.
                    clearCurrentRoute();
                    // Highlights the tapped marker; showRouteToEvent then resets every other
                    // marker to the default icon.
                    marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
                    showRouteToEvent(marker.getPosition());
                }
                // Returning false keeps the map's default behavior of centering on the marker and
                // opening its info window.
                return false;
            }
        });
        mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(final Marker marker) {
                // Finds the clicked marker's event by scanning every entry, since the map is keyed
                // by event; only the first match navigates.
                for (Map.Entry<Event, Marker> eventMarkers : mEventMarkers.entrySet()) {
                    if (eventMarkers.getValue().equals(marker)) {
                        // Opens the event's detail screen through the app's route pattern, with
                        // the event id filled in.
                        Navigator.navigate(getContext(), "alm:///events/{id}",
                                new Navigator.Param("id", eventMarkers.getKey().getId()));
                        break;
                    }
                }
            }
        });
    }

    private void addEventsMarkers(final List<Event> events) {
        for (final Event event : events) {
            // Events without coordinates get no marker, so they never appear in mEventMarkers or
            // in zooms.
            if (event.getCoordinates() != null) {
                LatLng position = new LatLng(event.getCoordinates().getLatitude(), event.getCoordinates().getLongitude());
                // The snippet is the zip code, then the city with each word capitalized; for
                // example, zip 75011 and city "PARIS" give "75011 Paris".
                Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                        .position(position)
                        .title(event.getName())
                        .snippet(String.format("%s %s",
                                event.getZipCode(), WordUtils.capitalizeFully(event.getCity()))));
                mEventMarkers.put(event, marker);
            }
        }
    }

    /**
     * Moves the camera so all given markers, plus the current location when known, fit on screen.
     * An empty collection leaves the camera alone.
     */
    private void zoomOverMarkers(final Collection<Marker> markers) {
        if (!markers.isEmpty()) {
            try {
                final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                if (mCurrentLocation != null) {
                    builder.include(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
                }
                for (Marker marker : markers) {
                    builder.include(marker.getPosition());
                }
                // 200 is the padding in pixels around the bounds. If building or running this
                // update throws, for example because the map view has no size yet, the catch logs
                // it and the camera stays put.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 200);
                mGoogleMap.animateCamera(cameraUpdate);
            } catch (Exception e) {
                Logger.e(TAG, "Can't zoom over markers");
            }

        }
    }

    /**
     * Walks every marker. Each marker at eventPosition gets a driving-route request from the
     * current location. All others get the default icon and their plain snippet back, dropping any
     * distance and duration added earlier. Markers are matched by exact position, so markers
     * sharing one spot each send a request. mCurrentLocation must be non-null; the click listener
     * checks this.
     */
    private void showRouteToEvent(final LatLng eventPosition) {
        for (final Map.Entry<Event, Marker> eventMarker : mEventMarkers.entrySet()) {
            if (eventMarker.getValue().getPosition().equals(eventPosition)) {
                EventsService.getRouteToEvent(
                        new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()),
                        eventPosition, Direction.Mode.DRIVING,
                        new DAOCallback<Direction>() {
                            @Override
                            public Fragment getSourceFragment() {
                                return EventsMapFragment.this;
                            }

                            @Override
                            public void onResponse(final Direction response) {
                                // Only an "OK" status changes anything. Then the first route's
                                // overview polyline is drawn, and the first leg's distance and
                                // duration are added to the snippet in parentheses.
                                if (response.getStatus().equals("OK")) {
                                    drawPath(response.getRoutes().get(0).getOverviewPolyline().getPoints());
                                    eventMarker.getValue().setSnippet(String.format("%s %s (%s | %s)",
                                            eventMarker.getKey().getZipCode(),
                                            WordUtils.capitalizeFully(eventMarker.getKey().getCity()),
                                            response.getRoutes().get(0).getLegs().get(0).getDistance().getText(),
                                            response.getRoutes().get(0).getLegs().get(0).getDuration().getText()));
                                    // Hiding and showing the info window again makes it redraw
                                    // with the new snippet.
                                    eventMarker.getValue().hideInfoWindow();
                                    eventMarker.getValue().showInfoWindow();
                                    // Frames this marker together with the current location, so
                                    // both ends of the route are visible.
                                    zoomOverMarkers(Collections.singletonList(eventMarker.getValue()));
                                }
                            }

                            @Override
                            public void onAPIError(final ApiException<Direction> error) {
                                // On either failure the info window is still shown, with its
                                // snippet unchanged.
                                eventMarker.getValue().showInfoWindow();
                            }

                            @Override
                            public void onRequestError(final VolleyError error) {
                                eventMarker.getValue().showInfoWindow();
                            }
                        }
                );
            } else {
                eventMarker.getValue().setIcon(BitmapDescriptorFactory.defaultMarker());
                eventMarker.getValue().setSnippet(String.format("%s %s",
                        eventMarker.getKey().getZipCode(), WordUtils.capitalizeFully(eventMarker.getKey().getCity())));
            }
        }
    }

    /**
     * Draws one blue geodesic polyline for each pair of consecutive points, so n points give n-1
     * segments. Fewer than two points draw nothing but still clear the previous route.
     */
    private void drawPath(final String  result) {
        List<LatLng> list = decodePoly(result);
        clearCurrentRoute();
        for (int z = 0; z < list.size()-1; z++) {
            LatLng src = list.get(z);
            LatLng dest = list.get(z+1);
            Polyline line = mGoogleMap.addPolyline(new PolylineOptions()
                    .add(new LatLng(src.latitude, src.longitude), new LatLng(dest.latitude, dest.longitude))
                    .width(8)
                    .color(Color.BLUE)
                    .geodesic(true));
            mCurrentRoute.add(line);
        }
    }

    /**
     * Decodes an encoded polyline string. Each character, minus 63, gives 5 payload bits, shifted
     * in lowest first; a value of 0x20 or more means another character follows. The low bit of the
     * result marks a negative value. Each value is a delta added to the running latitude or
     * longitude, in units of 1e-5 degrees. For example, 'A' gives 65-63=2, no continuation, low
     * bit 0, so the delta is +1, or 0.00001 degrees. A string that ends mid-value makes charAt
     * throw.
     */
    private List<LatLng> decodePoly(final String encoded) {

        List<LatLng> poly = new ArrayList<>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // For example, result 3 has its low bit set, so dlat = ~(3>>1) = ~1 = -2.
            int dlat = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            lng += dlng;
            // lat and lng hold running sums, so each point is the previous point plus this pair of
            // deltas.
            LatLng p = new LatLng((((double) lat / 1E5)),
                    (((double) lng / 1E5)));
            poly.add(p);
        }

        return poly;
    }

    /**
     * Removes each drawn segment from the map, then forgets them, so the next drawPath starts from
     * an empty route.
     */
    private void clearCurrentRoute() {
        for (Polyline polyline : mCurrentRoute) {
            polyline.remove();
        }
        mCurrentRoute.clear();
    }
}
