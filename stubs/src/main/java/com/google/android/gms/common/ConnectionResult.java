// Stand-in for Google Play services' ConnectionResult: the outcome code of a connection or availability check.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
