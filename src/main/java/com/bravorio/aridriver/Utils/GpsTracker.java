package com.bravorio.aridriver.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.bravorio.aridriver.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * The device's last known location, read once when the tracker is made. canGetLocation is true
 * when the GPS or network provider is on; without a known location both coordinates are 0.
 */
public class GpsTracker {

    private final Context mContext;
    private boolean canGetLocation = false;
    private Location location;

    public GpsTracker(Context context) {
        mContext = context;
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // GPS is tried first. Network only supplies the location when GPS is off or has no
            // last fix.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    // Set for any enabled provider, even one without a last fix, so this can be
                    // true while both coordinates read 0.
                    canGetLocation = true;
                    if (location == null) {
                        location = locationManager.getLastKnownLocation(provider);
                    }
                }
            }
        } catch (Exception e) {
            // A failure, such as missing location permission, is only recorded. Whatever was set
            // before it stays.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        // 0 without a fix cannot be told apart from a real reading of 0.
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    /**
     * Asks the driver to turn location on, offering the system's location settings.
     */
    public void showSettingsAlert() {
        // mContext must be a context that can show a dialog and start an activity, such as an
        // Activity.
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.LocationDisabled)
                .setMessage(R.string.EnableLocation)
                .setPositiveButton(R.string.Settings, (dialog, which) ->
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }
}
