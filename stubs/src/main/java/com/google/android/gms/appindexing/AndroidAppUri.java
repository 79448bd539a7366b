// Stand-in for Google Play services' AndroidAppUri: an android-app://package/... referrer URI,
// whose authority is the referring package.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class AndroidAppUri {
    private final Uri mUri;

    private AndroidAppUri(Uri uri) {
        mUri = uri;
    }

    public static AndroidAppUri newAndroidAppUri(Uri uri) {
        // Any URI is accepted here, unlike Play services, which throws IllegalArgumentException
        // when the URI is not a valid android-app URI.
        return new AndroidAppUri(uri);
    }

    public String getPackageName() {
        return mUri.getAuthority();
    }
}
