package com.google.android.gms.maps.model;

/**
 * Plain stand-in for Google Play services' map coordinate: a latitude and longitude in degrees.
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    /**
     * Stores both values as given, unlike Play services, which clamps latitude and wraps longitude
     * into range.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LatLng && ((LatLng) other).latitude == latitude && ((LatLng) other).longitude == longitude;
    }

    @Override
    public int hashCode() {
        return Double.valueOf(latitude).hashCode() * 31 + Double.valueOf(longitude).hashCode();
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
