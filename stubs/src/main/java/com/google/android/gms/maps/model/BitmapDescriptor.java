// Stand-in for Google Play services' BitmapDescriptor: a marker icon, here a default marker of the given hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
