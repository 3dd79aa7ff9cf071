package com.google.android.gms.maps.model;

/**
 * Plain stand-in for Google Play services' map marker, as GoogleMap.addMarker records it.
 */
public final class Marker {

    private final LatLng position;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }
}
