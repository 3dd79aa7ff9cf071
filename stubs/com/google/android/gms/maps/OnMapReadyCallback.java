package com.google.android.gms.maps;

/**
 * Plain stand-in for Google Play services' map-ready callback (see SupportMapFragment).
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
