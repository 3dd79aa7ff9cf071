package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationSettingsResponse: the settings allow the request.
 */
public class LocationSettingsResponse {
}
