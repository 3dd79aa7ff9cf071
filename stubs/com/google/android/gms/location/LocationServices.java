package com.google.android.gms.location;

import android.app.Activity;

/**
 * Stand-in for Google Play services' location entry point, which cannot run without the Play
 * services app: the clients below work on Android's LocationManager.
 */
public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
