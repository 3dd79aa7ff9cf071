package com.google.android.gms.maps.model;

/**
 * Plain stand-in for Google Play services' map bounds: the rectangle from the south-west to the
 * north-east corner, which may cross the 180th meridian.
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        double latitude = (southwest.latitude + northeast.latitude) / 2;
        double east = northeast.longitude;

        // Bounds crossing the 180th meridian have their east edge west of their west edge.
        if (east < southwest.longitude) {
            east += 360;
        }

        double longitude = (southwest.longitude + east) / 2;

        if (longitude > 180) {
            longitude -= 360;
        }

        return new LatLng(latitude, longitude);
    }
}
