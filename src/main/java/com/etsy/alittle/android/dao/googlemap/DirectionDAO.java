/*
 * Asks the Google Maps directions endpoint for a route between two coordinates and returns the
 * decoded Direction through the caller's callback. It builds the request with GmapsRequest instead
 * of the ApiRequest the other DAOs use. Origin and destination are serialised as text pairs, and
 * the language and units are fixed in the query.
 */
package com.etsy.alittle.android.dao.googlemap;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.etsy.alittle.android.dao.AbstractDAO;
import com.etsy.alittle.android.dao.DAOCallback;
import com.etsy.alittle.android.entity.googlemap.Direction;
import com.etsy.alittle.android.request.JacksonRequest;
import com.etsy.alittle.android.request.JacksonRequestCallback;
import com.etsy.alittle.android.request.gmaps.GmapsRequest;
import com.etsy.alittle.android.util.HttpParams;
import com.fasterxml.jackson.databind.JavaType;
import com.google.android.gms.maps.model.LatLng;

/**
 * DirectionDAO
 *
 * <p>DAO for the Google Maps directions endpoint.</p>
 */
public class DirectionDAO extends AbstractDAO<Direction> {
    public void get(final LatLng from, final LatLng to, final Direction.Mode mode, final DAOCallback<Direction> callback) {
        HttpParams httpParams = new HttpParams();
        // Each point is written as "latitude,longitude" with String.valueOf, so a point at 48.85,
        // 2.35 becomes "48.85,2.35"; from and to must not be null.
        httpParams.add("origin", String.format("%s,%s", String.valueOf(from.latitude), String.valueOf(from.longitude)));
        httpParams.add("destination", String.format("%s,%s", String.valueOf(to.latitude), String.valueOf(to.longitude)));
        // The travel mode is sent as the string from mode.getValue(), so mode must not be null.
        httpParams.add("mode", mode.getValue());
        // Language and units are fixed rather than read from the device, so every route comes back
        // in French with metric distances.
        httpParams.add("language", "fr");
        httpParams.add("units", "metric");

        executeRequest(new GmapsRequest<Direction>(Request.Method.GET,
                "/directions/json",
                null,
                httpParams,
                new JacksonRequestCallback<Direction>(callback.getSourceFragment(), callback.getRequestPriority()) {
                    @Override
                    public void onResponse(Direction response, int statusCode, VolleyError e) {
                        callback(response, e, callback);
                    }

                    @Override
                    public JavaType getReturnType() {
                        // Direction.class must match the GmapsRequest type argument for the answer
                        // to decode correctly.
                        return JacksonRequest.getObjectMapper().getTypeFactory().constructType(Direction.class);
                    }
                }));
    }
}
