// Stand-in for Google Play services' CameraUpdate: a camera move, which the stand-in map ignores.
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
