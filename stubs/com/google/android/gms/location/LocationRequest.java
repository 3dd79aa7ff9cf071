package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationRequest: how often and how precisely fixes are wanted.
 */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000;
    private long fastestInterval = 600000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    /**
     * Fixes come from the best provider that is on, whatever the priority.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getFastestInterval() {
        return Math.min(fastestInterval, interval);
    }
}
