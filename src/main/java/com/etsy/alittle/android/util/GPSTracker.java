/*
 * Gets the device location for an activity and forwards fixes to a caller-supplied listener.
 * Although it extends Service, it is built directly with an activity and used as the
 * LocationListener registered with LocationManager. startGps checks permission, prefers the
 * network provider and falls back to GPS, storing the last known fix and marking the tracker
 * activated; later updates flow through onLocationChanged to the listener until stopGPS
 * unregisters them. A settings dialog can send the user to location settings, and a static helper
 * measures distances.
 */
package com.etsy.alittle.android.util;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.etsy.alittle.android.app.AppInstance;
import com.etsy.alittlemarket.android.R;

public class GPSTracker extends Service implements LocationListener {

    public interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    private static final String TAG = GPSTracker.class.getSimpleName();

    /**
     * True once startGps has obtained a location, false again after stopGPS.
     */
    private boolean activated = false;
    /**
     * Allows showSettingsAlert to show its dialog; cleared after each showing until setShowDialog
     * re-enables it.
     */
    protected boolean showDialog = true;

    private OnLocationChangedListener mOnLocationChangedListener;

    /**
     * Last fix read by startGps; it persists across calls, so a non-null value from an earlier
     * call also skips the GPS lookup.
     */
    private Location location; // GPS location
    private MaterialDialog mSettingsDialog;
    private final Activity mActivity;
    private LocationManager mLocationManager;

    public Location getLocation() {
        return location;
    }

    public GPSTracker(Activity activity, OnLocationChangedListener onLocationChangedListener) {
        super();
        this.mActivity = activity;
        this.mOnLocationChangedListener = onLocationChangedListener;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    public Location startGps(boolean returnLocation, boolean forceAction) {

        try {
            // With forceAction and no permission the runtime request is made and no provider is
            // queried, so the previous location, if any, is returned.
            if (forceAction && !checkLocationPermission()) {
                requestLocationPermission();
            } else {
                mLocationManager = (LocationManager) mActivity.getSystemService(LOCATION_SERVICE);

                // getting GPS status
                boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                // getting network status
                boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                if (isGPSEnabled || isNetworkEnabled) {
                    // try to get the faster location by network...
                    if (isNetworkEnabled && mLocationManager != null && checkLocationPermission()) {
                        // Registers this tracker for updates at least 300000 ms and 10 m apart,
                        // then takes the provider's last known fix at once.
                        mLocationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                300000,
                                10,
                                this
                        );
                        location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                    // ...else by gps
                    if (isGPSEnabled && location == null && mLocationManager != null && checkLocationPermission()) {
                        mLocationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                300000,
                                10,
                                this
                        );
                        location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is only logged; the method then carries on and returns the stored
            // location.
            Logger.e(TAG, e.getMessage());
        }

        if (location != null) {
            activated = true;
            // With returnLocation false the fix is returned but the listener is not told.
            if (returnLocation)
                mOnLocationChangedListener.onLocationChanged(location);
        }
        return location;
    }

    public void startGps() {
        startGps(true, true);
    }

    /**
     * Stop using GPS listener Calling this function will stop using GPS in your
     * app
     */
    public void stopGPS() {
        // Without permission the updates are not removed and activated stays unchanged.
        if (mLocationManager != null && checkLocationPermission()) {
            activated = false;
            mLocationManager.removeUpdates(GPSTracker.this);
        }
    }

    /**
     * Function to check whether a location can be obtained
     *
     * @return boolean
     */
    public boolean canLocate() {
        // Not a passive check: it runs startGps, which may request permission and registers for
        // updates without notifying the listener.
        return (startGps(false, true) != null) ? true : false;
    }

    /**
     * Function to show settings alert dialog On pressing Settings button will
     * lauch Settings Options
     */
    public void showSettingsAlert() {
        if (showDialog) {
            // Built once and reused on later calls; the positive button opens the system location
            // settings screen.
            if (mSettingsDialog == null) {
                mSettingsDialog = new MaterialDialog.Builder(mActivity)
                        .title(R.string.gps_settings_dialog_title)
                        .content(R.string.gps_settings_dialog_content)
                        .positiveText(R.string.gps_settings_dialog_positive)
                        .negativeText(R.string.all_cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                mActivity.startActivity(intent);
                                dialog.dismiss();
                            }
                        }).build();
            }
            mSettingsDialog.show();
            // Shows at most once until setShowDialog(true) is called again.
            showDialog = false;
        }
    }

    public void hideSettingsAlert() {
        if (mSettingsDialog != null) {
            mSettingsDialog.dismiss();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Forwards every provider update registered by startGps to the caller's listener.
        mOnLocationChangedListener.onLocationChanged(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returns null, so the tracker cannot be bound as a service.
        return null;
    }


    /**
     * Checks fine and coarse location through PermissionUtil with the application context, so it
     * needs no activity.
     */
    public static boolean checkLocationPermission() {
        return PermissionUtil.checkPermissions(
                AppInstance.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        );
    }

    public void requestLocationPermission() {
        PermissionUtil.requestPermissions(
                mActivity,
                42,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        );
        if (CompatUtil.IS_AT_LEAST_MARSHMALLOW) {
            hideSettingsAlert();
        }
    }

    public static float getDistance(double latitudeFrom, double longitudeFrom, double latitudeTo, double longitudeTo) {
        // latitudeFrom, longitudeFrom: coordinates of the starting point
        // latitudeTo, longitudeTo: coordinates of the ending point
        float[] results = new float[1];
        // A one-element array receives only the distance in meters, not the bearings; e.g. points
        // one degree of latitude apart give about 111000.
        android.location.Location.distanceBetween(latitudeFrom, longitudeFrom, latitudeTo, longitudeTo, results);
        // Return distance in meters
        return results[0];
    }
}
