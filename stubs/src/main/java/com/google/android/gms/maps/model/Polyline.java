// Stand-in for Google Play services' Polyline: a line kept by the stand-in GoogleMap in its list
// of polylines until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> mPoints;
    private final List<Polyline> mMapPolylines;

    public Polyline(PolylineOptions options, List<Polyline> mapPolylines) {
        mPoints = new ArrayList<>(options.mPoints);
        mMapPolylines = mapPolylines;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public void remove() {
        mMapPolylines.remove(this);
    }
}
